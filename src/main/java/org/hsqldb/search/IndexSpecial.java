/*
 * Describes an index on table columns that works through a DataIndexer and is never unique. Its
 * schema, catalog and owner all come from its own name, with the catalog taken as the schema
 * name's schema. getSQL rebuilds the CREATE INDEX statement from the table, the column positions
 * and the indexer's name.
 */
package org.hsqldb.search;

import org.hsqldb.HsqlNameManager;
import org.hsqldb.Row;
import org.hsqldb.SchemaObject;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.TableBase;
import org.hsqldb.index.IndexBase;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rights.Grantee;
import org.hsqldb.types.Type;

/**
 * Index defined on table columns using a DataIndexer. Inserts and deletes
 * are no-ops.
 */
public class IndexSpecial implements IndexBase {

    /**
     * Shared zero-length array for callers that need an empty IndexSpecial list.
     */
    public static final IndexSpecial[] emptyArray = new IndexSpecial[]{};

    HsqlNameManager.HsqlName name;
    long        changeTimestamp;
    Table       table;
    DataIndexer dataIndexer;
    /**
     * Positions of the indexed columns in the table; getColumns returns this array itself, not a
     * copy.
     */
    int[]       colIndex;
    Type[]      columnTypes;

    public int getType() {
        return SchemaObject.INDEX;
    }

    public HsqlNameManager.HsqlName getName() {
        return name;
    }

    public HsqlNameManager.HsqlName getSchemaName() {
        return name.schema;
    }

    public HsqlNameManager.HsqlName getCatalogName() {
        // The catalog is read as the schema name's own schema.
        return name.schema.schema;
    }

    public Grantee getOwner() {
        return name.owner;
    }

    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {}

    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    public String getSQL() {

        // For example, this gives CREATE INDEX I ON S.T followed by the table's column list for
        // colIndex, then USING and the indexer name.
        StringBuffer sb = new StringBuffer(64);

        sb.append("CREATE").append(' ');
        sb.append("INDEX").append(' ');
        sb.append(getName().statementName);
        sb.append(' ').append("ON").append(' ');
        sb.append(table.getName().getSchemaQualifiedStatementName());
        sb.append(table.getColumnListSQL(colIndex, colIndex.length));
        sb.append(' ').append("USING").append(' ');
        sb.append(dataIndexer.getName().getStatementName());

        return sb.toString();
    }

    public boolean isUnique() {
        return false;
    }

    public int[] getColumns() {
        return colIndex;
    }

    public int getColumnCount() {
        return colIndex.length;
    }

    public Type[] getColumnTypes() {
        return columnTypes;
    }

    public void setTable(TableBase t) {
        // The argument must be a Table, otherwise the cast throws ClassCastException.
        table = (Table) t;
    }

    public void insert(Session session, PersistentStore store, Row row) {}

    public void delete(Session session, PersistentStore store, Row row) {}
}
