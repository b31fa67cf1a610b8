/*
 * Implements a table index that keeps its rows in a paged object-set accessor held per store,
 * while the index object itself holds only the column layout, sort flags and comparators. Insert,
 * delete, search and iteration go to the accessor that store.getAccessor(this) returns, and most
 * lookups return the shared empty iterator until an accessor exists. The first insert creates that
 * accessor through an IndexStore, which wraps a base page built by a SubIndexStore. SubIndexStore
 * picks a memory or disk page class from the table type and from compareValueWidth, a primitive
 * key width derived from the first column's type. IndexRowComparator orders rows against rows, and
 * the two data comparators order search-key arrays against rows.
 */
package org.hsqldb.index;

import com.zalbevia.index.BaseIndex;
import com.zalbevia.index.Context;
import com.zalbevia.index.DiskIntObjectSetIndex;
import com.zalbevia.index.DiskLongObjectSetIndex;
import com.zalbevia.index.DiskObjectSetIndex;
import com.zalbevia.index.DiskRowIdObjectSetIndex;
import com.zalbevia.index.DiskShortObjectSetIndex;
import com.zalbevia.index.IndexIterators;
import com.zalbevia.index.MemIntObjectSetIndex;
import com.zalbevia.index.MemObjectSetIndex;
import com.zalbevia.index.MemRowIdObjectSetIndex;
import com.zalbevia.index.PagedObjectSetIndex;
import com.zalbevia.index.RowComparator;

import java.io.IOException;

import org.hsqldb.Constraint;
import org.hsqldb.HsqlException;
import org.hsqldb.HsqlNameManager;
import org.hsqldb.OpTypes;
import org.hsqldb.Row;
import org.hsqldb.SchemaObject;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.TableBase;
import org.hsqldb.error.Error;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.navigator.RowIterator;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.persist.RowStoreRowSet;
import org.hsqldb.persist.SimpleStore;
import org.hsqldb.persist.TableSpaceManager;
import org.hsqldb.rights.Grantee;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.types.Collation;
import org.hsqldb.types.CollationHX;
import org.hsqldb.types.IntervalMonthData;
import org.hsqldb.types.IntervalSecondData;
import org.hsqldb.types.TimeData;
import org.hsqldb.types.TimestampData;
import org.hsqldb.types.Type;
import org.hsqldb.types.Types;

/**
 * Index for memory and disk tables, backed by paged object set indexes.
 */
public class IndexHX implements Index {

    public static final int MEMORY_INDEX = 0;
    public static final int DISK_INDEX    = 1;
    public static final int POINTER_INDEX = 2;

    private final long   persistenceId;
    private final HsqlNameManager.HsqlName name;
    /**
     * One flag per table column, set true for each indexed column in the constructor, and handed
     * out by IndexRowComparator.getIndexKeyCheck.
     */
    private final boolean[] colCheck;
    /**
     * Table column positions of the indexed columns in key order; colTypes, colDesc and nullsLast
     * are parallel to it by key position j.
     */
    private final int[]  colIndex;
    /**
     * Identity map 0..n-1, used when search data is already laid out in index-column order rather
     * than table order.
     */
    private final int[]  defaultColMap;
    private final Type[] colTypes;
    private final boolean[] colDesc;
    private final boolean[] nullsLast;
    /**
     * True only when there is at least one column and no column is descending or nulls-last, so
     * that compareRow can return the raw type comparison.
     */
    final boolean            isSimpleOrder;
    final boolean            isSimple;
    private final boolean    isPK;
    private final boolean    isUnique;
    private boolean isConstraint;
    public final boolean             isForward;
    private boolean          isClustered;
    private TableBase table;
    private int              position;
    private IndexUse[]      asArray;
    /**
     * One null per index column; serves as the search key for the first row whose leading column
     * is not null.
     */
    Object[]                nullData;
    /**
     * 16, 32 or 64 when the first column's value fits a primitive of that many bits, otherwise 0;
     * it selects page classes and default page sizes in SubIndexStore.
     */
    private int              compareValueWidth;
    /**
     * Set to a space when the first column's collation pads with spaces, otherwise it keeps the
     * default 0.
     */
    private int              padCharacter;
    private IndexRowComparator rowComparator;
    /**
     * Stays null for an index with no columns, which uses row-id pages that take only
     * rowComparator.
     */
    private IndexDataComparator rowIdComparator;

    public IndexHX(HsqlNameManager.HsqlName name, long id, TableBase table,
                     int[] column, boolean[] descending,
                     boolean[] nullsLastSet,
                     Type[] columnTypes, boolean pk, boolean unique,
                     boolean constraint, boolean forward) {

        this.persistenceId = id;
        this.name          = name;
        colIndex        = column;
        colTypes        = columnTypes;
        // A null array means every column is ascending, because a new boolean array is all false;
        // nullsLast uses the same default.
        colDesc            = descending == null ? new boolean[column.length]
                                                : descending;
        nullsLast          = nullsLastSet == null ? new boolean[column.length]
                                                  : nullsLastSet;
        isPK               = pk;
        isUnique           = unique;
        isConstraint       = constraint;
        isForward          = forward;

        this.table           = table;
        // The check list is sized by the table, so the table argument must not be null here.
        colCheck          = table.getNewColumnCheckList();
        asArray           = new IndexUse[] {
            new IndexUse(this, colIndex.length)
        };

        // Marks each indexed position; for example, colIndex {1,3} on a four-column table gives
        // {false,true,false,true}.
        ArrayUtil.intIndexesToBooleanArray(colIndex, colCheck);

        this.defaultColMap = new int[column.length];

        // Fills 0..n-1; for three columns this gives {0,1,2}.
        ArrayUtil.fillSequence(defaultColMap);

        // Starting from false when there are no columns means an index with no columns is never
        // treated as simply ordered.
        boolean simpleOrder = colIndex.length > 0;

        // A single descending or nulls-last column clears the flag; for example, colDesc
        // {false,true} gives false.
        for (int i = 0; i < colDesc.length; i++) {
            if (this.colDesc[i] || this.nullsLast[i]) {
                simpleOrder = false;

                break;
            }
        }

        this.isSimpleOrder = simpleOrder;
        // Simple means exactly one ascending, nulls-first column.
        this.isSimple      = isSimpleOrder && colIndex.length == 1;
        // Both comparators read colDesc, nullsLast, colIndex and colTypes in their constructors,
        // so they must be built after those fields are set.
        this.rowComparator = new IndexHX.IndexRowComparator();

        if (this.colIndex.length != 0) {
            this.rowIdComparator = new IndexHX.IndexDataComparator();
        }

        this.nullData = new Object[colIndex.length];

        // Must run after colTypes is assigned, since it switches on the first column type.
        setCompareValueWidth();

        if (colTypes.length > 0) {
            Collation collation = colTypes[0].getCollation();
            if (collation != null && collation.isPadSpace()) {
                this.padCharacter = ' ';
            }
        }
    }

    public int getType() {
        return SchemaObject.INDEX;
    }

    public HsqlNameManager.HsqlName getName() {
        return name;
    }

    public HsqlNameManager.HsqlName getCatalogName() {
        // The catalog name is taken as the schema field of the schema name.
        return name.schema.schema;
    }

    public HsqlNameManager.HsqlName getSchemaName() {
        return name.schema;
    }

    public Grantee getOwner() {
        return name.schema.owner;
    }

    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject){}

    /**
     * Builds "CREATE [UNIQUE] INDEX name ON schema.table" followed by the column list that the
     * table renders; the table is cast to Table, so this needs a Table rather than a bare
     * TableBase.
     */
    public String getSQL() {

        StringBuffer sb = new StringBuffer(64);

        sb.append("CREATE").append(' ');

        if (isUnique()) {
            sb.append("UNIQUE").append(' ');
        }

        sb.append("INDEX").append(' ');
        sb.append(getName().statementName);

        sb.append(' ').append("ON").append(' ');
        sb.append(((Table) table).getName().getSchemaQualifiedStatementName());

        int[] cols    = getColumns();
        int   colSize = getColumnCount();

        sb.append(((Table) table).getColumnListSQL(cols, colSize));

        return sb.toString();
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public IndexUse[] asArray() {
        return asArray;
    }

    public RowIterator emptyIterator() {
        return IndexIterators.emptyIterator;
    }

    /**
     * Position within table array of indexes
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getPersistenceId() {
        return persistenceId;
    }

    /**
     * Return the number of columns in the index.
     */
    public int getColumnCount() {
        return colIndex.length;
    }

    /**
     * Does this index enforce a UNIQUE constraint ?
     */
    public boolean isUnique() {
        return isUnique;
    }

    /**
     * Is the index part of a UNIQUE or PRIMAY KEY constraint ?
     */
    public boolean isConstraint() {
        return isConstraint;
    }

    /**
     * Return an array of column indexes of the indexed columns
     *  in the main table
     */
    public int[] getColumns() {
        return colIndex;
    }

    /**
     * Return an array of column types of the indexed columns
     *  in the main table
     */
    public Type[] getColumnTypes() {
        return colTypes;
    }

    public boolean[] getColumnDesc() {
        return colDesc;
    }

    public int[] getDefaultColumnMap() {
        return defaultColMap;
    }

    /**
     * Ranks the index: 0 for a primary key or a unique constraint that is not forward, 1 for a
     * non-unique constraint that is not forward, 4 for a forward constraint and 2 for a plain
     * index.
     */
    public int getIndexOrderValue() {

        if (isPK) {
            return 0;
        } else if (isConstraint) {
            return isForward ? 4
                             : (isUnique ? 0
                                         : 1);
        } else {
            return 2;
        }
    }

    public boolean isForward() {
        return isForward;
    }

    public void setTable(TableBase table) {
        this.table = table;
    }

    public void setClustered(boolean clustered) {
        this.isClustered = clustered;
    }

    public boolean isClustered() {
        return isClustered;
    }

    public long size(Session session, PersistentStore store) {

        // Counts the elements of the store, not the rows of this index's accessor.
        return store.elementCount(session);
    }

    public long sizeUnique(PersistentStore store) {
        return store.elementCountUnique(this);
    }

    /**
     * Returns the search cost from the accessor, or 1 for each column when
     * the store has no accessor yet.
     */
    public double[] searchCost(Session session, PersistentStore store) {

        // Without an accessor, every column costs 1; a three-column index gets {1,1,1}.
        PagedObjectSetIndex accessor = (PagedObjectSetIndex)store.getAccessor(this);

        if (accessor == null) {
            double[] defaultValue = new double[colIndex.length];

            for (int i = 0; i < defaultValue.length; i++) {
                defaultValue[i] = 1;
            }

            return defaultValue;
        }

        return accessor.searchCost(session);
    }

    /**
     * Returns the node count. <p>
     *
     * Without a session the accessor's row count is used, otherwise the
     * rows are counted by iteration.
     */
    public long getNodeCount(Session session,
                             PersistentStore store) {

        // With no session, this relies on the store already holding an accessor, because the
        // result is cast and used with no null check.
        if (session == null) {
            return ((PagedObjectSetIndex) store.getAccessor(this)).getRowCount();
        }

        long count = 0;
        // With a session, it counts by walking the rows from the first one, so the cost grows with
        // the row count.
        RowIterator it = firstRow(session, store, 0);

        while (it.hasNext()) {
            it.getNextRow();

            count++;
        }

        return count;
    }

    public boolean isEmpty(PersistentStore store) {
        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);

        // A store that has no accessor yet counts as empty.
        return accessor == null || accessor.getRowCount() == 0;
    }

    public void checkIndex(PersistentStore store) {
    }

    /**
     * Compare the indexed columns of a with the mapped columns of b
     */
    public int compareRowNonUnique(Session session, final Object[] a,
                                   final Object[] b, final int[] rowColMap) {

        // Reads a at the index's table positions and b at the rowColMap positions, so the length
        // of the map sets how many key columns take part. For example, colIndex {2,5} with
        // rowColMap {0,1} compares a[2] with b[0], then a[5] with b[1]. Descending and nulls-last
        // flags are not applied.
        final int fieldCount = rowColMap.length;

        for (int j = 0; j < fieldCount; j++) {
            final int i = colTypes[j].compare(session,
                                                  a[colIndex[j]],
                                                  b[rowColMap[j]]);

            if (i != 0) {
                return i;
            }
        }

        return 0;
    }

    public int compareRowNonUnique(Session session, final Object[] a,
                                   final Object[] b, final int[] rowColMap,
                                   final int fieldCount) {

        // fieldCount limits the comparison to a key prefix and must not exceed the length of
        // rowColMap or colIndex.
        for (int j = 0; j < fieldCount; j++) {
            final int i = colTypes[j].compare(session,
                                                  a[colIndex[j]],
                                                  b[rowColMap[j]]);

            if (i != 0) {
                return i;
            }
        }

        return 0;
    }

    public void compareRowForChange(Session session, final Object[] a,
                                   final Object[] b, double[] costs) {

        // Finds the first index column whose values differ and adds 1 to that column's cost and to
        // every later one. With three columns that first differ at column 1, costs[1] and costs[2]
        // each gain 1 and costs[0] is unchanged. When all values are equal, nothing is added;
        // costs must hold at least one entry per column.
        for (int j = 0; j < colIndex.length; j++) {
            final int i = colTypes[j].compare(session,
                                                  a[colIndex[j]],
                                                  b[colIndex[j]]);

            if (i != 0) {
                while(j < colIndex.length) {
                    costs[j++] += 1;
                }
                break;
            }
        }
    }

    public int compareRowNonUnique(Session session, final Object[] a,
                                   final Object[] b, final int fieldCount) {

        // Both arrays are in table layout, and only the first fieldCount key columns are compared,
        // without sort flags.
        for (int j = 0; j < fieldCount; j++) {
            final int i = colTypes[j].compare(session,
                                                  a[colIndex[j]],
                                                  b[colIndex[j]]);

            if (i != 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Compare two rows of the table for the index.
     */
    public int compareRow(Session session, final Object[] a,
                          final Object[] b) {

        // The first column that differs decides the result; later columns are read only on ties.
        for (int j = 0; j < colIndex.length; j++) {
        	int i = colTypes[j].compare(session,
                                                  a[colIndex[j]],
                                                  b[colIndex[j]]);

            if (i == 0) {
            	continue;
            }

            // With no descending or nulls-last column, the type comparison already gives the index
            // order.
            if (isSimpleOrder) {
                return i;
            }

            // Records whether either side is null, because the sort flags treat nulls differently.
            int nulls = ((a[colIndex[j]] == null || b[colIndex[j]] == null)
                         ? 1
                         : 0);

            // Descending reverses only comparisons of two non-null values, so nulls keep the place
            // the type comparison gives them.
            if (colDesc[j] && nulls == 0) {
                i = -i;
            }

            // Nulls-last reverses only comparisons that involve a null, so a null that the type
            // puts first is moved after the values.
            if (nullsLast[j] && nulls != 0) {
                i = i == 0 ? 0
                           : -i;
            }

            return i;
        }

        return 0;
    }

    public void insert(Session session, PersistentStore store, Row row) {

        // Double-checked creation: the accessor is read again under the lock, so two first inserts
        // that race cannot each install their own accessor.
        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);

        if (accessor == null) {
        	synchronized(this) {
        		accessor = (PagedObjectSetIndex) store.getAccessor(this);
        		if (accessor == null) {

        			// The store's accessor store must be an IndexStore; a base page of size 128 is
        			// created and wrapped with cached set to true.
        			IndexStore ist = (IndexStore) store.getAccessorStore(this);
        			accessor = ist.getWrapper((BaseIndex)ist.getNewInstance(128), true);

        			store.setAccessor(this, accessor);
        		}
        	}
        }

        // A false result is reported as a unique violation.
        boolean result = accessor.addUnique(session, row);

        if( !result) {
            accessor.addUnique(session, row);
            Constraint c   = null;
            // A constraint-specific error is used only when the index belongs to a constraint and
            // the table returns a unique constraint for it; otherwise the generic X_23505 error
            // names the index.
            if (isConstraint) {
                c = ((Table) this.table).getUniqueConstraintForIndex(this);
            }
            if( c == null )
                throw Error.error(ErrorCode.X_23505, name.statementName);
            else
                throw c.getException(row.getData());
        }
    }

    public void delete(Session session, PersistentStore store, Row row) {

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);

        // With no accessor, no row was ever inserted, so there is nothing to remove.
        if (accessor != null) {
            accessor.remove(session, row);
        }
    }

    boolean hasNull(Object[] data) {

        // Returns true as soon as any element is null; an empty array gives false.
        for (int j = 0; j < data.length; j++) {
            if (data[j] == null) {
                return true;
            }
        }

        return false;
    }

    public boolean existsParent(
    		Session session, PersistentStore store, 
    		final Object[] data, int[] rowColMap) throws HsqlException {

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);

        // Without an accessor, no parent row can exist; otherwise the accessor matches data
        // through rowColMap against this index.
        return accessor == null
        		? false
        		: accessor.exists(session, this, data, rowColMap);
    }

    public RowIterator findFirstRow(Session session, 
                                    PersistentStore store,
                                    Object[] rowdata, 
                                    int match, 
                                    int boundary, 
                                    int compare, 
                                    boolean reversed,
                                    boolean[] fullRowColMask) {

        // some search types are mapped onto supported ones, others are reported
        switch (compare) {

            case OpTypes.EQUAL :
            case OpTypes.GREATER_EQUAL :
            case OpTypes.GREATER_EQUAL_PRE :
            case OpTypes.GREATER :
            case OpTypes.SMALLER :
            case OpTypes.SMALLER_EQUAL :
                break;
            // IS_NULL is searched as equality, so the key positions in rowdata are expected to
            // hold nulls.
            case OpTypes.IS_NULL :
                compare = OpTypes.EQUAL;
                break;
            // NOT becomes GREATER; findFirstRowNotNull uses it with an all-null key to start just
            // past the nulls.
            case OpTypes.NOT :
                compare = OpTypes.GREATER;
                break;
            // MAX ignores rowdata and the other arguments and iterates from the last row.
            case OpTypes.MAX :
                return lastRow(session, store, 0);

            default :
                // Any other operation raises a runtime error, so no search is attempted for it.
                Error.runtimeError(
                    ErrorCode.U_S0500,
                    "IndexHX");
                break;
        }

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);
        if (accessor == null) {
            return IndexIterators.emptyIterator;
        }
        // defaultColMap is passed, so rowdata here is in index-column order, not table order.
        return accessor.findFirst(session, rowdata, defaultColMap, match, boundary, compare,
        		fullRowColMask, reversed);
    }

    public RowIterator findFirstRow(Session session, 
                                    PersistentStore store,
    		Object[] rowdata) {

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);
        if (accessor == null) {
            return IndexIterators.emptyIterator;
        }

        // rowdata is in table layout and mapped through colIndex, with every index column matched
        // for equality.
        return accessor.findFirst(session, rowdata, colIndex,
        		colIndex.length, 0, OpTypes.EQUAL, null, false);
    }

    public RowIterator findFirstRow(Session session, PersistentStore store,
                                    Object[] data, int[] rowColMap)
                                    throws HsqlException {
    	
    	PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);
        if (accessor == null) {
            return IndexIterators.emptyIterator;
        }
        // The number of matched columns is the length of rowColMap, so a shorter map searches on a
        // key prefix.
        return accessor.findFirst(session, data, rowColMap, rowColMap.length, 0, OpTypes.EQUAL, null, false);
    }

    public RowIterator findFirstRowNotNull(Session session, PersistentStore store) {

        // nullData has one null per index column. NOT becomes GREATER in findFirstRow.
        return findFirstRow(session, store, nullData, 1, 0, OpTypes.NOT, false,
        		null);
    }


    public RowIterator firstRow(Session session, 
    		PersistentStore store, int defaultColumnCount) {

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);
        return accessor == null ? IndexIterators.emptyIterator
                : accessor.first(session, defaultColumnCount);
    }
    public RowIterator firstRow(Session session) {

        // The store is looked up from the table for this session instead of being passed in.
        PagedObjectSetIndex accessor = (PagedObjectSetIndex) table.getRowStore(session).getAccessor(this);
        return accessor == null ? IndexIterators.emptyIterator
                : accessor.first(session, 0);
    }

    public RowIterator firstRow(PersistentStore store) {

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);
        if (accessor == null) {
            return IndexIterators.emptyIterator;
        }
        // The accessor is iterated with a null session.
        return accessor.first(null, 0);
    }

    public RowIterator lastRow(Session session, 
    		PersistentStore store,
            int defaultColumnCount) {

        PagedObjectSetIndex accessor = (PagedObjectSetIndex) store.getAccessor(this);
        return accessor == null ? IndexIterators.emptyIterator
                : accessor.last(session, defaultColumnCount);
    }

    /**
     * Identifies one or more simple types for which the column value can be
     * stored in a primitive type variable.
     * NUMERIC and DECIMAL without scale, INTEGER, SMALLINT, BIGINT,
     * datetime and interval types without scale
     *
     */
    boolean isPrimitiveSingleColumnInCompare(Type type) {

        // For example, NUMERIC(10,0) passes, while NUMERIC(20,0) and DECIMAL(10,2) fail; datetime
        // and interval types pass only with scale 0, so TIMESTAMP(0) passes and TIMESTAMP(6)
        // fails.
        if (type.isNumberType()) {
            switch (type.typeCode) {

                case Types.SQL_NUMERIC :
                case Types.SQL_DECIMAL :
                    return type.scale == 0 && type.precision <= 19;

                case Types.SQL_INTEGER :
                case Types.SQL_SMALLINT :
                case Types.SQL_BIGINT :
                    return true;

                default :
                    return false;
            }
        } else if (type.isDateTimeType()) {
            return type.scale == 0;
        } else if (type.isIntervalType()) {
            return type.scale == 0;
        }

        return false;
    }

    /**
     * Identifies one or more simple types for which the column value can be
     * stored in a primitive type variable.
     * INTEGER, SMALLINT, BIGINT
     *
     */
    boolean isPrimitiveSingleColumnInRetrieve(Type type) {

        // Only INTEGER, SMALLINT and BIGINT pass; datetime types and every other type give false.
        if (type.isNumberType()) {
            switch (type.typeCode) {
                case Types.SQL_INTEGER :
                case Types.SQL_SMALLINT :
                case Types.SQL_BIGINT :
                    return true;
                default :
                    return false;
            }
        } else if (type.isDateTimeType()) {
            return false;
        }

        return false;
    }

    private void setCompareValueWidth() {

        // An index with no columns has no primitive key.
        if (colTypes.length == 0) {
            compareValueWidth = 0;

            return;
        }

        switch (colTypes[0].typeCode) {

            case Types.SQL_CHAR :
            case Types.SQL_VARCHAR :
                // CHAR and VARCHAR get a 64-bit key only when their collation supports key
                // comparison.
                if (CollationHX.isKeyCompare(colTypes[0].getCollation())) {
                    compareValueWidth = 64;
                } else {
                    compareValueWidth = 0;
                }
                break;

            case Types.SQL_NUMERIC :
            case Types.SQL_DECIMAL :
            	// The rule matches isPrimitiveSingleColumnInCompare: scale 0 and precision up to
            	// 19.
            	if( colTypes[0].scale == 0 && colTypes[0].precision <= 19)
            		compareValueWidth = 64;
            	else 
            		compareValueWidth = 0;
                break;
            case Types.SQL_INTEGER :
                compareValueWidth = 32;
                break;
            case Types.SQL_SMALLINT :
                compareValueWidth = 16;
                break;
            case Types.SQL_BIGINT :
            // DATE and the timestamp types get 64 bits whatever their scale.
            case Types.SQL_DATE :
            case Types.SQL_TIMESTAMP :
            case Types.SQL_TIMESTAMP_WITH_TIME_ZONE :
                compareValueWidth = 64;
                break;

            default :
                // Interval types are found by comparison group, since their type codes vary.
                switch (colTypes[0].typeComparisonGroup) {
                    case Types.SQL_INTERVAL_MONTH :
                    case Types.SQL_INTERVAL_SECOND :
                        compareValueWidth = 64;
                        break;

                    default :
                        // Every other type gets 0, which leads to the generic page classes.
                        compareValueWidth = 0;
                }
        }
    }

    public int getCompareValueWidth() {
        return compareValueWidth;
    }


    /**
     * Maps a first-column key to the long that 64-bit pages store.
     */
    long getLongColumnValue(Object key, int compareMode) {

        // Null maps to the lowest long value.
        if (key == null) {
            return Long.MIN_VALUE;
        }

        switch (colTypes[0].typeCode) {

            case Types.SQL_CHAR :
            case Types.SQL_VARCHAR :
                // Character keys give 0 when the collation has no key form.
                if (compareValueWidth == 0) {
                    return 0;
                }
                return CollationHX.getLongKey(colTypes[0].getCollation(), (String) key);

            case Types.SQL_NUMERIC :
            case Types.SQL_DECIMAL :
            	// longValue drops any fraction, but a width of 64 is chosen only for scale 0, so
            	// whole numbers are exact.
            	return ((Number) key).longValue();
            case Types.SQL_BIGINT :
                return ((Number) key).longValue();
            case Types.SQL_TIMESTAMP_WITH_TIME_ZONE :
            case Types.SQL_DATE :
            case Types.SQL_TIMESTAMP :
                // Date and timestamp keys are reduced to their whole seconds.
                return ((TimestampData) key).getSeconds();

            default :
                switch (colTypes[0].typeComparisonGroup) {
                    case Types.SQL_INTERVAL_MONTH :
                        // Month intervals use their unit count and second intervals their seconds;
                        // any other type gives 0.
                        return ((IntervalMonthData) key).units;
                    case Types.SQL_INTERVAL_SECOND :
                        return ((IntervalSecondData) key).getSeconds();
                }
        }

        return 0;
    }

	public PersistentStore getIndexStore(PersistentStore store) {		
		return null;
	}
	
	/**
     * In-memory or disk based store of ObjectList or ObjectSet.
     */
    public class SubIndexStore extends SimpleStore implements PersistentStore {

        /**
         * The row store that the pages point into; the cache and space manager come from it.
         */
        PersistentStore elementStore;
        /**
         * Selects mid pages for object lists and leaf pages for object sets.
         */
        boolean isObjectList;

        SubIndexStore(PersistentStore elementStore, boolean isObjectList) {

            this.cache        = elementStore.getCache();
            this.spaceManager = elementStore.getSpaceManager();
            this.elementStore = elementStore;
            this.isObjectList = isObjectList;

            // With no cache, as for a memory table, pages default to 512; otherwise the size
            // follows the key width: 16 gives 682, 32 gives 512, 64 gives 682 and 0 gives 1024.
            if (cache == null) {
                defaultObjectSize = 512;
            } else {
                switch (compareValueWidth) {

                    case 16 :
                        defaultObjectSize = 682;
                        break;
                    case 32 :
                        defaultObjectSize = 512;
                        break;
                    case 64 :
                        defaultObjectSize = 682;
                        break;
                    default :
                        defaultObjectSize = 1024;
                }
            }
        }

        public void add(Session session, CachedObject object,
                        boolean tx) {

            // Without a cache, nothing is written and the object gets no file position.
            if (cache == null) {
                return;
            }

            spaceManager.getSpaceID();
            // The storage size is set before the file position is requested, so the space
            // allocated matches the size rounded by the row output; the object is then registered
            // in the cache.
            int  size = object.getRealSize(cache.rowOut);

            size=cache.rowOut.getStorageSize(size);
            object.setStorageSize(size);
            long pos = spaceManager.getFilePosition(size, true);

            object.setPos(pos);
            cache.add(object);
        }

        /**
         * Returns null for non-cached tables. A page that cannot be read is a data file error.
         */
        public CachedObject get(RowInputInterface rowIn) {

            try {
                // Only cached tables have pages on disk to read.
                if (table.getTableType() != TableBase.CACHED_TABLE) {
                    return null;
                }

                if (colIndex.length == 0) {
                    return new DiskRowIdObjectSetIndex(rowComparator, rowIn, elementStore);
                }

                // For cached tables this uses the same width switch as getNewInstance, so a page
                // read back gets the class it was written with.
                switch (compareValueWidth) {

                    case 16 :
                        return new DiskShortObjectSetIndex(rowComparator,rowIdComparator,
                                                          rowIn, elementStore);
                    case 32 :
                        return new DiskIntObjectSetIndex(rowComparator, rowIdComparator,
                                                          rowIn, elementStore);
                    case 64 :
                        return new DiskLongObjectSetIndex(rowComparator, rowIdComparator,
                                                          rowIn, elementStore);
                    default :
                        return new DiskObjectSetIndex(rowComparator, rowIdComparator, rowIn, elementStore);
                }
            } catch (HsqlException e) {
                throw e;
            } catch (IOException e) {
                throw Error.error(ErrorCode.DATA_FILE_ERROR, e);
            }
        }

        /**
         * PAGE_MID builds an object list and PAGE_LEAF an object set. Memory classes are used for
         * non-cached tables, except for a set over a RowStoreRowSet element store, which falls
         * through to the disk classes. A disk accessor gets its file position at once through add.
         */
        public CachedObject getNewInstance(int size) {

            // mid pages for object lists, leaf pages for object sets
            int type = isObjectList
                       ? BaseIndex.PAGE_MID
                       : BaseIndex.PAGE_LEAF;
            // A RowStoreRowSet element store changes the page class chosen below.
            boolean rowSetStore = elementStore instanceof RowStoreRowSet;

            // The memory classes are used when the table is not cached, except for a leaf set over
            // a RowStoreRowSet, which goes on to the disk classes.
            if (table.getTableType() != TableBase.CACHED_TABLE
                    && (!rowSetStore || type != BaseIndex.PAGE_LEAF)) {
                if (colIndex.length == 0) {
                    return new MemRowIdObjectSetIndex(
                        rowComparator, size, elementStore, type);
                }
                // A first column of INTEGER, SMALLINT or TINYINT gets int pages, unless the
                // element store is a RowStoreRowSet.
                if (colTypes[0].typeCode == Types.SQL_INTEGER || colTypes[0].typeCode == Types.SQL_SMALLINT || colTypes[0].typeCode == Types.TINYINT) {
                	if( rowSetStore ) {
            			return new MemObjectSetIndex(rowComparator, size, elementStore, type);
                	}else{
                		return new MemIntObjectSetIndex(rowComparator, size, elementStore, type);
                	}
                }
                return new MemObjectSetIndex(rowComparator, size, elementStore, type);
            }

            CachedObject accessor;

            // An index with no columns uses row-id pages whatever the key width.
            if (colIndex.length == 0) {
                accessor = new DiskRowIdObjectSetIndex(rowComparator, size,
                        elementStore, type);
            } else {
                switch (compareValueWidth) {

                    case 16 :
                        accessor = new DiskShortObjectSetIndex(rowComparator, size,
                                                          elementStore,type);
                        break;
                    case 32 :
                        accessor = new DiskIntObjectSetIndex(rowComparator, size,
                                                          elementStore,type);
                        break;
                    case 64 :
                        accessor = new DiskLongObjectSetIndex(rowComparator, size,
                                                          elementStore,type);
                        break;
                    default :
                        accessor = new DiskObjectSetIndex(rowComparator, size, elementStore, type);
                }
            }

            // Registers the new page at once with a null session, so a cached page has its file
            // position before it is returned.
            add(null, accessor, false);

            return accessor;
        }
    }

    /**
     * Implementation of PersistentStore for item indexes.
     */
    public class IndexStore extends SimpleStore implements PersistentStore {

        /**
         * List and set stores are both built over the row store and share its cache and space
         * manager.
         */
        PersistentStore objectListStore;
        PersistentStore subIndexStore;
        PersistentStore rowStore;

        public IndexStore(PersistentStore dataStore) {

            this.cache           = dataStore.getCache();
            this.spaceManager   = dataStore.getSpaceManager();
            this.rowStore = dataStore;
            // Set pages (leaf) and list pages (mid) come from two separate SubIndexStore
            // instances.
            subIndexStore = new SubIndexStore(rowStore, false);
            objectListStore =  new SubIndexStore(rowStore, true);
        }

        public PagedObjectSetIndex getWrapper(BaseIndex accessor, boolean cached) {
        	// The disk flag comes from the table type, while cached is passed through from the
        	// caller.
        	boolean isDiskTable = table.getTableType() == TableBase.CACHED_TABLE;
        	return new PagedObjectSetIndex(IndexHX.this, rowComparator, rowIdComparator,
        			null, this, rowStore, subIndexStore, objectListStore, isDiskTable, accessor, cached);
        }
        
        

        public void add(Session session, CachedObject object,
                        boolean tx) {

            // Only cached tables get file space; the position here is requested with false,
            // whereas SubIndexStore.add passes true.
            if (table.getTableType() == TableBase.CACHED_TABLE) {
                int size = object.getRealSize(cache.rowOut);

                size=cache.rowOut.getStorageSize(size);
                object.setStorageSize(size);
                long pos = spaceManager.getFilePosition(size, false);

                object.setPos(pos);
                cache.add(object);
            }
        }

        public CachedObject get(RowInputInterface rowIn) {

            // Every page read through this store is built by the list store's get.
            return objectListStore.get(rowIn);
        }

        public CachedObject getNewInstance(int size){

        	// Index list pages come from the list store and are tagged with PAGE_BASE.
        	BaseIndex indexLists = (BaseIndex)objectListStore.getNewInstance(size);
        	// On the disk path, the list store has already given the page a file position before
        	// it is retagged.
        	indexLists.pageType = BaseIndex.PAGE_BASE;
            return indexLists;
        }
        
        public void setSpaceManager(TableSpaceManager manager) {

            this.spaceManager   = manager;


            // Passing the manager on keeps all three stores allocating from the same manager;
            // setting it on a sub-store alone would leave them out of step.
            subIndexStore.setSpaceManager(manager);
            objectListStore.setSpaceManager(manager);
        }
    }

    /**
     * Compares search key data arrays with the rows of this index.
     */
    public class IndexDataComparator implements RowComparator{

        final boolean isPrimitiveSingleColumn;
        final boolean isPrimitiveSingleColumnRetrieve;
        /**
         * Position in the key array for each index column; it starts as defaultColMap until
         * setKeyMap replaces it.
         */
        int[]             dataColIndex;
        /**
         * Starts at 0, so compare returns 0 for every row until setKeyMap sets a count.
         */
        int               dataColIndexCount;
        int               compareType;
        Session session;

        public IndexDataComparator() {

            isPrimitiveSingleColumn = colIndex.length == 1
                    && isPrimitiveSingleColumnInCompare(colTypes[0]);
            isPrimitiveSingleColumnRetrieve = colIndex.length == 1
                    && isPrimitiveSingleColumnInRetrieve(colTypes[0]);
            dataColIndex            = defaultColMap;
        }

        public boolean isUnique(){
        	return isUnique;
        }
        public int compare(Session session, Object a, CachedObject b) {

            Object[] rowData1 = (Object[]) a;
            Object[] rowData2 = ((Row) b).getData();

            for (int j = 0; j < dataColIndexCount; j++) {
            	// Skips the type comparison when both sides hold the same reference, including
            	// when both are null.
            	if( 	rowData1[dataColIndex[j]] != rowData2[ colIndex[j] ])
            	{
		            // Compares the row value with the key value and returns the negation, giving
		            // the key's order relative to the row. For example, key 3 against row 5 gives
		            // a positive compare and a negative result. Sort flags are not applied.
		            final int i = colTypes[j].compare(session,
		                                                  rowData2[colIndex[j]],
		                                                  rowData1[dataColIndex[j]]);

		            if (i != 0) {
		            	return -i;
		            }
            	}
            }
            return 0;
        }

        public boolean[] getIndexKeyCheck(){ 
        	throw Error.runtimeError(ErrorCode.U_S0500, "IHX"); 
        }
        
        /**
         * One instance serves the whole index, so the map and mode set here stay in effect for
         * later compares until set again; the index and isReversed arguments are ignored.
         */
        public void setKeyMap(IndexHX index,int[] dataColIndex, int fullColCount, int compareType, boolean isReversed )
        {
            this.dataColIndex  = dataColIndex;
            dataColIndexCount = fullColCount;
            this.compareType = compareType;
        }
        public int[] getKeyMap(){
            return dataColIndex;
        }
        @Override
        public boolean isPrimitiveSingleColumnCompare() {
            return isPrimitiveSingleColumn;
        }

        @Override
        public boolean isPrimitiveSingleColumnRetrieve() {
            return isPrimitiveSingleColumnRetrieve;
        }

        @Override
        public int getFirstColumnIndex() {
            return colIndex[0];
        }

        @Override
        public boolean isColUnique() {
            // Unique single-column keys count as unique only when the column passes the primitive
            // compare test.
            return isUnique && isPrimitiveSingleColumn;
        }

        @Override
        public boolean isColNotNull() {
        	return isPK;
        }

        @Override
        public boolean isColDesc() {
            return false;
        }
        @Override
        public int getCompareMode(){
        	return compareType;
        }

        @Override
        public boolean isNullColValue(Object key) {
			// Reads the first mapped key position, not the first position of the array.
			return (((Object[]) key)[dataColIndex[0]] == null);
		}

        @Override
		public int getIntColValue(Object key){

			
				// Null maps to Integer.MIN_VALUE and time values to their seconds; any other value
				// must be an Integer because of the cast.
				Object o = ((Object[]) key)[dataColIndex[0]];
				if (o == null)
	                return Integer.MIN_VALUE;
	            if (o instanceof TimeData) {
	                return ((TimeData) o).getSeconds();
	            }
				else{
				return (Integer) o;
				
			}
			
		}
		@Override
		public short getShortColValue(Object key){
			
			// The value is cast to Integer, and null maps to Short.MIN_VALUE.
			Integer value = (Integer) ((Object[]) key)[dataColIndex[0]];

			return value == null ? Short.MIN_VALUE : value.shortValue();
		}
		@Override
        public long getLongColValue(Object key){
			Object o = ((Object[]) key)[dataColIndex[0]];
			// Goes through the shared long mapping of the index, so nulls become Long.MIN_VALUE.
			return getLongColumnValue(o, compareType);
		}

        @Override
        public long getLongKeyValue(Object key){
        	return 0;
        }
		@Override
		public boolean isColDescXorNullsLast() {
			return false;
		}
    }

    /**
     * Compares search key data arrays with the rows of a given index,
     * using the compare mode set with the key map.
     */
    public static class IndexSessionDataComparator
            implements RowComparator {

        IndexHX index;
        Session session;
        boolean                  isPrimitiveSingleColumn;
        boolean                  isPrimitiveSingleColumnRetrieve;
        boolean                  isReversed;
        int[]             dataColIndex;
        int               dataColIndexCount;
        int               compareType;

        public boolean isUnique(){
        	return index.isUnique;
        }
        public int compare(Session session, Object a, CachedObject b) {

            Object[] rowData1 = (Object[]) a;
            Object[] rowData2 = ((Row) b).getData();

            for (int j = 0; j < dataColIndexCount; j++) {
            	if( rowData1[dataColIndex[j]] != rowData2[ index.colIndex[j] ])
            	{
		            // Unlike IndexDataComparator, this passes the stored compare mode on to the
		            // type comparison.
		            final int i = index.colTypes[j].compare(session,
		                                                  rowData2[index.colIndex[j]],
		                                                  rowData1[dataColIndex[j]], compareType);

		            if (i != 0) {
		                return -i;
		            }
            	}
            }
            return 0;
        }
        
        public boolean[] getIndexKeyCheck(){ 
        	
        	throw Error.runtimeError(ErrorCode.U_S0500, "IHX"); 
        }
        
        public void setKeyMap(IndexHX index,int[] dataColIndex, int fullColCount, int compareType, boolean isReversed)
        {
        	this.index = index;
            this.dataColIndex  = dataColIndex;
            this.dataColIndexCount = fullColCount;
            this.compareType = compareType;
            this.isReversed = isReversed;
            // The primitive flags are recomputed from the given index on each call, so one
            // comparator can be moved between indexes.
            this.isPrimitiveSingleColumn = index.colIndex.length == 1
                    && index.isPrimitiveSingleColumnInCompare(index.colTypes[0]);
            this.isPrimitiveSingleColumnRetrieve = index.colIndex.length == 1
                	    && index.isPrimitiveSingleColumnInRetrieve(index.colTypes[0]);
        }
        public int[] getKeyMap(){
            return dataColIndex;
        }
        @Override
        public boolean isPrimitiveSingleColumnCompare() {
            return isPrimitiveSingleColumn;
        }

        @Override
        public boolean isPrimitiveSingleColumnRetrieve() {
            return isPrimitiveSingleColumnRetrieve;
        }

        @Override
        public int getFirstColumnIndex() {
            return index.colIndex[0];
        }

        @Override
        public boolean isColUnique() {
            return index.isUnique && isPrimitiveSingleColumn;
        }

        @Override
        public boolean isColNotNull() {
        	return index.isPK;
        }

        @Override
        public boolean isColDesc() {
            return false;
        }
        @Override
        public int getCompareMode(){
        	return compareType;
        }

        @Override
        public boolean isNullColValue(Object key) {
			return (((Object[]) key)[dataColIndex[0]] == null);
		}

        @Override
		public int getIntColValue(Object key){

			
				Object o = ((Object[]) key)[dataColIndex[0]];
				if (o == null)
	                return Integer.MIN_VALUE;
	            if (o instanceof TimeData) {
	                return ((TimeData) o).getSeconds();
	            }
				else{
				// Any Number is accepted and narrowed with intValue; for example, a Long of 7
				// gives 7.
				return ((Number) o).intValue();
				
			}
			
		}
		@Override
		public short getShortColValue(Object key){
			
			// Any Number is narrowed to a short; null maps to Short.MIN_VALUE.
			Number value = (Number) ((Object[]) key)[dataColIndex[0]];

			return value == null ? Short.MIN_VALUE : value.shortValue();
		}
		@Override
        public long getLongColValue(Object key){
			Object o = ((Object[]) key)[dataColIndex[0]];

			return index.getLongColumnValue(o, compareType);
		}

        @Override
        public long getLongKeyValue(Object key){
        	return 0;
        }
		@Override
		public boolean isColDescXorNullsLast() {
			return false;
		}
    }
    /**
     * Compares two rows by the indexed columns, then by row position when
     * ids are used for comparison or a null was met.
     */
    public class IndexRowComparator implements RowComparator{

        /**
         * True when exactly one of descending and nulls-last is set on the first column:
         * descending alone gives true, and both set gives false.
         */
        final boolean useComparatorOnly;
        final boolean isPrimitiveSingleColumn;
        final boolean isPrimitiveSingleColumnRetrieve;
        final boolean isColDesc;
        final boolean isColNullsLast;

        IndexRowComparator() {

            // With no columns, both first-column flags are false.
            isColDesc      = colDesc.length > 0 && colDesc[0];
            isColNullsLast = nullsLast.length > 0 && nullsLast[0];
            isPrimitiveSingleColumn = colIndex.length == 1
                    && isPrimitiveSingleColumnInCompare(colTypes[0]);
            isPrimitiveSingleColumnRetrieve = colIndex.length == 1
                    && isPrimitiveSingleColumnInRetrieve(colTypes[0]);
            useComparatorOnly = isColDesc ^ isColNullsLast;
        }

        public boolean isUnique(){
        	return isUnique;
        }
        public int compare(Session session, Object a, CachedObject b) {

            Object[] rowdata1 = ((Row) a).getData();
            Object[] rowdata2 = ((Row) b).getData();
            int                   tieByPosition = 0;
            final int fieldCount = colIndex.length;

            for (int j = 0; j < fieldCount; j++) {
            	// Compares b's value with a's, so the final negation gives a's order relative to
            	// b.
            	int i = colTypes[j].compare(session,
                        rowdata2[colIndex[j]],
                        rowdata1[colIndex[j]]);
            	final int nulls = ((rowdata1[colIndex[j]] == null
                                || rowdata2[colIndex[j]] == null) ? 1
                                                                  : 0);
                // Remembers whether a null appeared in any column compared so far.
                tieByPosition |= nulls;
                if (i != 0) {
                    // Descending reverses only comparisons of two non-null values, and nulls-last
                    // reverses only comparisons that involve a null. For an ascending column with
                    // a=2 and b=7, compare(7,2) is positive and the result is negative, so a comes
                    // first.
                    if (colDesc[j] && nulls == 0) {
                        i = -i;
                    }
                    if (nullsLast[j] && nulls != 0) {
                        i = -i;
                    }
                	return -i;

                }
            }
                // When the session context asks for id comparison, position always breaks ties;
                // otherwise it does so only after a null, so rows with equal non-null keys compare
                // as 0.
                tieByPosition = Context.get(session).useIdForComparison ? 1 : tieByPosition;
            if(tieByPosition != 0 )
            {
            	// The row with the lower position comes first; equal keys at positions 100 and 200
            	// give -1.
            	if(((Row) a).getPos() > ((Row) b).getPos() )
            	{
            		return 1;
            	}else
            		if( ((Row) a).getPos() < ((Row) b).getPos() )
            		{
            			return -1;
            		}
            }
            return 0;

        }
        public boolean[] getIndexKeyCheck(){ 
        	
        	// Returns the index's own column check array, not a copy.
        	return colCheck; 
        }
        
        /**
         * Rows are always compared in table layout, so no key map is needed.
         */
        public void setKeyMap(IndexHX index,int[] dataColIndex, int fullColCount, int compareType, boolean isReversed)
        {
        }
        public int[] getKeyMap(){
        	return colIndex;
        }
        @Override
        public boolean isPrimitiveSingleColumnCompare() {
            return isPrimitiveSingleColumn;
        }

        @Override
        public boolean isPrimitiveSingleColumnRetrieve() {
            return isPrimitiveSingleColumnRetrieve;
        }

        @Override
        public int getFirstColumnIndex() {
            return colIndex[0];
        }

        @Override
        public boolean isColUnique() {
            return isUnique && isPrimitiveSingleColumn;
        }

        @Override
        public boolean isColNotNull() {
        	// Unlike the data comparators, which use the primary-key flag alone, this requires
        	// both unique and primary key.
        	return isUnique && isPK;
        }

        @Override
        public boolean isColDesc() {
            return isColDesc;
        }
        @Override
        public int getCompareMode(){
        	// Ordering rows against rows always uses equality mode.
        	return OpTypes.EQUAL;
        }

        @Override
        public boolean isNullColValue(Object key) {
			return (((Row) key).getData()[colIndex[0]] == null);
		}

        @Override
		public int getIntColValue(Object key){

			
				// No TimeData branch here: a non-null first-column value must be an Integer.
				Object o = ((Row) key).getData()[colIndex[0]];
				if (o == null)
	                return Integer.MIN_VALUE;
				else{
				return (Integer) o;
				
			}
			
		}
		@Override
		public short getShortColValue(Object key){
			
			Number value = (Number) ((Row) key).getData()[colIndex[0]];

			return value == null ? Short.MIN_VALUE : value.shortValue();
		}
		@Override
        public long getLongColValue(Object key){
			Object o = ((Row) key).getData()[colIndex[0]];

			// Uses equality mode for the long mapping of the first column.
			return getLongColumnValue(o, OpTypes.EQUAL);
		}

        @Override
        public long getLongKeyValue(Object key){
        	// The row position serves as the long key value.
        	return ((Row) key).getPos();
        }
		@Override
		public boolean isColDescXorNullsLast() {
			// Reports whether exactly one of descending and nulls-last is set on the first column.
			return useComparatorOnly;
		}
    }
}
