/*
 * Keeps one page of an int-keyed index as parallel int arrays: row positions in keys, the indexed
 * column's int value in values, and, on non-leaf pages, child page positions in indexKeys. Entries
 * are ordered by value, reversed for descending columns, with ties settled by the row comparator
 * or by row position. That order is restored lazily by fastQuickSort before any binary search.
 * Insert and remove methods shift whole slots through moveRows and set hasChanged. Comparisons
 * read the search target from the session's Context, which must describe the target before
 * compare, addSorted or hasEqualKey run.
 */
package com.zalbevia.index;

import java.io.IOException;

import org.hsqldb.OpTypes;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.index.IndexHX;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.map.ValuePool;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

public class DiskIntObjectSetIndex extends BaseIndex implements CachedObject{

	/**
	 * Slots held back from defaultCapacity: a page created with defaultCapacity 64 gets arrays of
	 * 60 entries, while getRealSize still counts all 64.
	 */
	static final int nominalSizeReduction = 4;
	/**
	 * Shared by every page built through the short constructors, so the identity test
	 * context.comparator != rowComparator in compare sees the same instance.
	 */
	static final RowComparator singleColumnComparator = new SingleColumnComparator();
    
    /**
     * Row positions, truncated from the long returned by Row.getPos; slot i pairs with values[i]
     * and, on non-leaf pages, indexKeys[i].
     */
    int[] keys;
    int[] values;
    /**
     * Child page positions; stays null on leaf pages.
     */
    int[] indexKeys;

    /**
     * Set only for primitive single-column comparators; getIncomplete uses them to size the
     * partial row and place the value in it.
     */
    int rowColumnCount;
    int rowColumnIndex;

    public DiskIntObjectSetIndex(int defaultCapacityValue,final PersistentStore store) 
    {
    	this(singleColumnComparator,defaultCapacityValue,store,PAGE_LEAF);
	}
    
    public DiskIntObjectSetIndex(final RowComparator rowComparator,final int defaultCapacity,final PersistentStore store,final int type) 
    {
    	// The single-comparator constructor passes PAGE_LEAF, so those pages never get an indexKeys
    	// array.
    	this.version			= thisVersion;
		this.indexType			= DISK_INT_INDEX;
		this.pageType			= (byte) type;
		this.rowComparator		= rowComparator;
		this.store				= store;
		this.table				= store.getTable();
		// Only non-leaf pages carry indexKeys.
		this.hasIndexList		= type!=PAGE_LEAF;
		this.defaultCapacity	= defaultCapacity;
		this.capacity			= defaultCapacity - DiskIntObjectSetIndex.nominalSizeReduction;
		this.keys				= new int[capacity];
		this.values				= new int[capacity];
		// The base class works on these same arrays through keysArray and valuesArray.
		this.keysArray			= keys;
		this.valuesArray		= values;
		if (hasIndexList) {
			this.indexKeys = new int[capacity];
			indexKeysArray = indexKeys;
		}
		sorted = true;
		// A new page has no disk image yet, so it starts changed; keepCount 1 makes isKeepInMemory
		// true.
		hasChanged = true;
		keepCount = 1;

		setIncompleteRowParams();
    }

    public DiskIntObjectSetIndex(final RowInputInterface rowInput,final PersistentStore store) throws IOException 
    {
        this(singleColumnComparator,singleColumnComparator,rowInput,store);
    }

    public DiskIntObjectSetIndex(final RowComparator rowComparator,final RowComparator unused,final RowInputInterface rowInput,final PersistentStore store) throws IOException 
    {
        this.rowComparator = rowComparator;
        this.store         = store;
        this.table         = store.getTable();
        
        // Must run first: it fills capacity and hasIndexList, which size and gate the array reads
        // below. The read order matches write: keys, values, then indexKeys.
        readCommonData(rowInput);
        
        keys	       = new int[capacity];
        values		   = new int[capacity];
        this.keysArray = keys;
        this.valuesArray= values;
        sorted         = true;        
        
        for (int count = 0; count < capacity; ++count) {
        	keys[count] = rowInput.readInt();
		}
        
        for (int count = 0; count < capacity; ++count) {
        	values[count] = rowInput.readInt();
		}

        if (hasIndexList) {
            indexKeys = new int[capacity];
            indexKeysArray = indexKeys;
            
			for (int i = 0; i < capacity; i++) {
				indexKeys[i] = rowInput.readInt();
			}
        }
        // The arrays now match what is on disk.
        hasChanged = false;
        setIncompleteRowParams();
    }

    private void setIncompleteRowParams() 
    {
        if (rowComparator.isPrimitiveSingleColumnCompare()) {

            this.rowColumnCount = this.rowComparator.getIndexKeyCheck().length;
            this.rowColumnIndex = this.rowComparator.getFirstColumnIndex();
        }
    }

    /**
     * Appends at count without a capacity check, so the caller must ensure count < capacity; the
     * page is marked unsorted and gets sorted on the next search.
     */
    @Override
	void add(final Row row) 
    {
    	hasChanged = true;
		keys[count] = (int)row.getPos();
		values[count] = rowComparator.getIntColValue(row);
		
		++count;
		sorted = false;
	}

	@Override
	boolean canRead(final Session session, final int index) 
	{
		return store.canRead(session, keys[index],0,null);
	}

	/**
	 * addUniqueRow picks the slot; a negative result is passed back and nothing is written,
	 * otherwise the row's position and int value fill that slot.
	 */
	@Override
	int addUnique(final Session session, final Row row, final boolean hasNull) 
	{
		int position = addUniqueRow(session, row, hasNull);
		if (position >= 0) {
			keys[position] = (int)row.getPos();
			values[position] = rowComparator.getIntColValue(row);
		}
		return position;
	}

	/**
	 * Scans outward from position, first backward and then forward, over entries whose value
	 * equals context.intValue; each scan stops at a differing value or, for non-primitive
	 * comparators, at the first entry compare does not match. Returns true if the session can read
	 * any matched entry. Example: values 3,5,5,5,8, position 2, intValue 5 checks slot 1, stops at
	 * slot 0, then checks slots 2 and 3 and stops at 8.
	 */
	@Override
	boolean hasEqualKey(final Session session, final int position) 
	{
		Context context = Context.get(session);

		boolean found = false;

		for (int i = position - 1; i >= 0; i--) {
			if (context.intValue != values[i]) {
				break;
			}
			if (rowComparator.isPrimitiveSingleColumnCompare() || compare(session, i) == 0) {
				if (canRead(session, i)) {
					found = true;
					break;
				}
			} else {
				break;
			}
		}
		for (int i = position; i < count; i++) {
			if (context.intValue != values[i]) {
				break;
			}
			if (rowComparator.isPrimitiveSingleColumnCompare() || compare(session, i) == 0) {
				if (canRead(session, i)) {
					found = true;
					break;
				}
			} else {
				break;
			}
		}
		return found;
	}

	/**
	 * binaryEmptySlotSearch gets no session; -1 means no slot and leaves the page untouched.
	 * Otherwise entries from the slot onward shift right by one to make room.
	 */
	@Override
	public int addUnique(final int key, final int value) 
	{
		final int slot = binaryEmptySlotSearch(null);
		if (slot == -1) {
			return slot;
		}
		hasChanged = true;
		if (count != slot) {
			moveRows(slot, slot + 1, count - slot);
		}
		keys[slot] = key;
		values[slot] = value;
		++count;		
		return slot;
	}

	/**
	 * Binary search needs sorted order, so an unsorted page is sorted first.
	 */
	@Override
	int findFirstGreaterEqualKey(final Session session) 
	{
		if (!sorted) {
			fastQuickSort(session);
		}
		return binaryGreaterEqualSearch(session);
	}

	@Override
	public int findFirstEqualKey(final Session session) 
	{
		if (!sorted) {
			fastQuickSort(session);
		}
		return binaryFirstSearch(session);
	}

	@Override
	boolean addSorted(final Session session, final Row row) 
	{
		// compare reads Context.get(session), so it must already describe the row. Out-of-order
		// rows are refused rather than appended.
		if (count != 0 && compare(session, count - 1) < 0) {
			return false;
		}
		hasChanged = true;
		keys[count] = (int)row.getPos();
		values[count] = rowComparator.getIntColValue(row);
		
		++count;		
		return true;
	}

	/**
	 * An unsorted page has no valid insertion point, so the row is appended and the whole page
	 * sorted; a sorted page takes the row at the binary-searched slot.
	 */
	@Override
	void addAndSort(final Session session, final Row row) 
	{
		hasChanged = true;
		if (!sorted) {
			add(row);
			fastQuickSort(session);
			return;
		}
		final int position = binarySlotSearch(session);
		if (count != position) {
			moveRows(position, position + 1, count - position);
		}
		keys[position] = (int)row.getPos();
		values[position] = rowComparator.getIntColValue(row);
		
		++count;		
	}

	/**
	 * position comes from the caller; entries from it onward shift right by one.
	 */
	@Override
	void insertSorted(final Session session, final Row row, final int position) 
	{
		hasChanged = true;
		if (!sorted) {
			fastQuickSort(session);
		}
		if (count != position) {
			moveRows(position, position + 1, count - position);
		}
		keys[position] = (int)row.getPos();
		values[position] = rowComparator.getIntColValue(row);
		
		++count;		
	}

	/**
	 * Copies the last, largest entry of other into slot i, without any indexKeys entry. An empty
	 * page is raised to count 1 first.
	 */
	@Override
	void setFromMaxKey(final BaseIndex other, final int i) 
	{
		hasChanged = true;
		if (count == 0) {
			++count;
		}
		// An empty other yields 0 for both key and value.
		keys[i] = other.count == 0 ? 0 : ((DiskIntObjectSetIndex) other).keys[other.count - 1];
		values[i] = other.count == 0 ? 0 : ((DiskIntObjectSetIndex) other).values[other.count - 1];
	}

	/**
	 * Shifts the entries after position left by one and zeroes the freed last slot, so slots past
	 * count stay zero. Example: count 4, position 1 moves slots 2..3 to 1..2 and clears slot 3.
	 */
	@Override
	void remove(final int position) 
	{
		hasChanged = true;
		moveRows(position + 1, position, count - position - 1);
		--count;		
        keys[count] = 0;
        values[count] = 0;
        
		if (hasIndexList && count != 0) {
			indexKeys[count] = 0;
		}
	}

	/**
	 * Loads the full row from the store by its position.
	 */
	@Override
	Row get(final int position) 
	{
		return (Row)store.get(keys[position]);
	}

	@Override
	Row getIncomplete(final int position) 
	{
		// Integer.MIN_VALUE marks a value that is not held in the index, so the full row is loaded
		if (values[position] == Integer.MIN_VALUE) {
			return (Row)store.get(keys[position]);
		}
		// Otherwise builds a partial Row holding only the indexed column, boxed through ValuePool,
		// with the stored position, so the store is not read.
		final Object[] data = new Object[rowColumnCount];

		data[rowColumnIndex] = ValuePool.getInt(values[position]);
		final Row row = new Row(table, data);

		row.setPos(keys[position]);
		return row;
	}

	@Override
	int getIntKey(final int position) 
	{
		return keys[position];
	}

	/**
	 * Moves the entry at fromPos down to toPos, shifting the entries between up by one; toPos must
	 * not exceed fromPos. Example: fromPos 5, toPos 2 moves slots 2..4 to 3..5 and puts the saved
	 * entry at 2.
	 */
	@Override
	void moveAndInsertRow(final int fromPos, final int toPos) 
	{
		final int key = keys[fromPos];
		final int value = values[fromPos];
		final int indexKey = hasIndexList ? indexKeys[fromPos] : 0;
		moveRows(toPos, toPos + 1, fromPos - toPos);
		keys[toPos] = key;
		values[toPos] = value;
		if (hasIndexList) {
			indexKeys[toPos] = indexKey;
		}
	}

	@Override
	boolean lessThan(final Session session, final int i, final int j) 
	{
		// Rows are loaded only when the int values tie. As in compare, a descending column
		// inverts the order of the values.
		if (values[i] < values[j]) {
			return !rowComparator.isColDesc();
		} else if (values[i] > values[j]) {
			return rowComparator.isColDesc();
		}
		return rowComparator.compare(session, store.get(keys[i]), store.get(keys[j])) < 0;
	}

	/**
	 * Returns the sign of the Context target against entry index in index order. Example: intValue
	 * 7 against stored 5 gives +1 ascending, -1 descending. Only equal values go further.
	 */
	@Override
    int compare(final Session session,final int index)
    {
    	Context context = Context.get(session);

    	final int intKey = values[index];
    	if(context.intValue > intKey)
    	{
    		return rowComparator.isColDesc() ? -1:+1;
    	}
    	if(context.intValue < intKey)
    	{
    		return rowComparator.isColDesc() ? +1:-1;
    	}
    	// Ties at Integer.MIN_VALUE are settled by the full row comparison.
    	if(context.intValue == Integer.MIN_VALUE)
    	{
            return context.comparator.compare(session, context.object, store.get(keys[index]));
    	}
		// On a primitive tie, a different comparator, or a unique column without multiversion
		// rows, counts as equal; otherwise non-unique columns always, and unique ones when the
		// context asks, order by row position.
		if (context.comparator.isPrimitiveSingleColumnCompare()) {
			if (context.comparator != rowComparator) {
				return 0;
			}
			if (rowComparator.isColUnique() && !session.database.txManager.isMVRows()) {
				return 0;
			}
			final boolean useID = rowComparator.isColUnique() ? context.useIdForComparison : true;
            if(useID)
	    	{
            	if(context.keyValue > keys[index]){
					return 1;
				}else if (context.keyValue < keys[index]) {
					return -1;
				}else{
					return 0;
		        }
	    	}
			return context.comparator.compare(session, context.object, store.get(keys[index]));
		}
		return context.comparator.compare(session, context.object, store.get(keys[index]));
    }
    
	/**
	 * All parallel arrays swap together so each slot stays aligned.
	 */
	@Override
	void swap(final int a, final int b) 
	{
		final int tempKey = keys[a];
		final int tempValue = values[a];
		keys[a] = keys[b];
		values[a] = values[b];
		keys[b] = tempKey;
		values[b] = tempValue;
		if (hasIndexList) {
			final int tempIndexKey = indexKeys[a];
			indexKeys[a] = indexKeys[b];
			indexKeys[b] = tempIndexKey;
		}
	}

	/**
	 * Zeroes the slots from from up to limit in each array.
	 */
	@Override
	void clearRows(final int from, final int limit) 
	{
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, keys, from, limit);
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, values, from, limit);
		if (this.hasIndexList) {
			ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, indexKeys, from, limit);
		}
	}

	/**
	 * Returns the first i whose row is not strictly greater than row i-1, loading both rows from
	 * the store; -1 when rows are strictly ascending, including pages with fewer than two entries.
	 */
	@Override
	int getUnsorted(final Session session) 
	{
		for (int i = 1; i < count; i++) {
			final Row row1 = (Row)store.get(keys[i - 1]);

			if (rowComparator.compare(session, row1,store.get(keys[i])) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Example: defaultCapacity 64 on a leaf page gives 64 * 2 * 4 = 512 bytes; a non-leaf page
	 * counts a third array, 768 bytes.
	 */
	@Override
	public int getRealSize(final RowOutputInterface out) 
	{
    	final int factor = hasIndexList ? 3 : 2;    	
		return defaultCapacity * factor * Integer.BYTES;
	}

	@Override
	public boolean isKeepInMemory() 
	{
		return keepCount > 0;
	}

	@Override
	public boolean isInMemory() 
	{
		return isInMemory;
	}

	@Override
	public void setInMemory(final boolean in) 
	{
		isInMemory = in;
	}

	@Override
	public void restore() 
	{
	}

	@Override 
	public void destroy() 
	{
	}

	/**
	 * Writes the count live entries then zeros up to capacity for keys and values, and all
	 * capacity indexKeys slots, giving the fixed layout the reading constructor expects. Clears
	 * hasChanged afterwards.
	 */
	@Override
	public void write(final RowOutputInterface out) 
	{
		writeCommonData(out);

		int i = 0;
		for (; i < count; i++) {
			out.writeInt(keys[i]);
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
		}
		for (i = 0; i < count; i++) {
			out.writeInt(values[i]);
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
		}
        if (hasIndexList) {
            for (i = 0; i < capacity; i++) {
                out.writeInt(indexKeys[i]);
            }
        }		
		out.writeEnd();
		hasChanged = false;
	}

	/**
	 * Same layout as write, but each row position and each nonzero child position is mapped
	 * through lookup; zero child slots stay zero. hasChanged is left as is.
	 */
	@Override
	public void write(final RowOutputInterface out, final LongLookup lookup) 
	{
		writeCommonData(out);

		int i = 0;
		for (; i < count; i++) {
			out.writeInt((int)lookup.lookup(keys[i]));
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
		}
		for (i = 0; i < count; i++) {
			out.writeInt(values[i]);
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
		}
        if (hasIndexList) {
            for (i = 0; i < capacity; i++) {
    			int indexKey = indexKeys[i];
    			if (indexKey != 0) {
    				indexKey = (int)lookup.lookup(indexKey);
    			}
                out.writeInt(indexKey);
            }
        }				
        out.writeEnd();
	}

    /**
     * Reports a unique, not-null, ascending primitive key at column 0 and throws from each method
     * that would read a row or key value, so pages using it are handled through their stored ints.
     */
    public static class SingleColumnComparator implements RowComparator 
	{
		@Override
		public int compare(final Session session, final Object leftObj, final CachedObject row) 
		{
			throw new RuntimeException();
		}

		@Override
		public boolean[] getIndexKeyCheck() 
		{
			return new boolean[]{};
		}

		@Override
		public void setKeyMap(final IndexHX index, final int[] dataColIndex, final int fullColCount, final int compareType, final boolean isReversed) 
		{
			throw new RuntimeException();
		}

		@Override
		public int[] getKeyMap() 
		{
			throw new RuntimeException();
		}

		@Override
		public boolean isNullColValue(final Object key) 
		{
			throw new RuntimeException();
		}

		@Override
		public short getShortColValue(final Object index) 
		{
			throw new RuntimeException();
		}

		@Override
		public int getIntColValue(final Object key) 
		{
			throw new RuntimeException();
		}

		@Override
		public long getLongColValue(final Object key) 
		{
			throw new RuntimeException();
		}

		@Override
		public boolean isPrimitiveSingleColumnCompare() 
		{
			return true;
		}

		@Override
		public boolean isPrimitiveSingleColumnRetrieve() 
		{
			return true;
		}

		@Override
		public int getFirstColumnIndex() 
		{
			return 0;
		}

		@Override
		public boolean isColUnique() 
		{
			return true;
		}

		@Override
		public boolean isColNotNull() 
		{
			return true;
		}

		@Override
		public boolean isColDesc() 
		{
			return false;
		}

		@Override
		public long getLongKeyValue(final Object key) 
		{
			throw new RuntimeException();
		}

		@Override
		public boolean isColDescXorNullsLast() 
		{
			return false;
		}

		@Override
		public boolean isUnique() 
		{
			return false;
		}

		@Override
		public int getCompareMode() 
		{
			return OpTypes.EQUAL;
		}
	}

	@Override
	public boolean isMemory() 
	{
		return false;
	}

	/**
	 * Loads the child page at slot pos, passing keep to the store; only pages with hasIndexList
	 * have indexKeys.
	 */
	@Override
	BaseIndex getIndex(final PersistentStore store, final int pos, boolean keep) 
	{
		return (BaseIndex)store.get(indexKeys[pos],keep);
	}
}
