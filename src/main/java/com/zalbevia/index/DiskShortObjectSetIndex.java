/*
 * Stores one page of a disk-backed index, where each entry pairs an int row position in keys with
 * a short copy of the indexed column in values, and non-leaf pages also hold child page positions
 * in indexKeys. The three arrays are kept in step by every insert, shift, swap and clear.
 * Comparisons first order by the short values and load rows from the store only on a tie or a
 * Short.MIN_VALUE. Entries may be appended unordered and are sorted lazily before any binary
 * search. As a cached object, it writes fixed-capacity arrays padded with zeros, in the layout the
 * reading constructor expects, and hasChanged stays set until a plain write.
 */
package com.zalbevia.index;

import java.io.IOException;

import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.map.ValuePool;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

public class DiskShortObjectSetIndex extends BaseIndex implements CachedObject {

	/** subtracted from the default capacity to get the entry capacity */
	static final int nominalSizeReduction = 6;
	/**
	 * These flags are copied from the comparator once so that compare can test them on every call
	 * without asking it again.
	 */
	final boolean singleColumn;
	final boolean uniqueColumn;
	final boolean notNullColumn;
	final boolean descColumn;
	final boolean descXorNullsLast;

	/* keys */
	int[] keys;

	/** short values */
	short[] values;

	/** Indexes of child indexes when used as a root index */
	int[] indexKeys;

	/** Column count of incomplete rows in this index */
	int rowColumnCount;
	/**
	 * Set only for a primitive single-column comparator, and used by getIncomplete to size the
	 * partial row and place its one value.
	 */
	int rowColumnIndex;

	/**
	 * Creates an empty, sorted page. The entry capacity is the given capacity less
	 * nominalSizeReduction, so 100 gives 94 entries. keepCount starts at 1, so a new page reports
	 * itself as one to keep in memory.
	 */
	public DiskShortObjectSetIndex(RowComparator c, int capacity, PersistentStore store, int pageType) {

		version = thisVersion;
		indexType = DISK_SHORT_INDEX;
		this.pageType = (byte) pageType;
		rowComparator = c;
		singleColumn = c.isPrimitiveSingleColumnCompare();
		uniqueColumn = c.isColUnique();
		notNullColumn = c.isColNotNull();
		descColumn = c.isColDesc();
		descXorNullsLast = c.isColDescXorNullsLast();
		this.store = store;
		table = store.getTable();
		// Only PAGE_LEAF has no index list; any other type also allocates indexKeys.
		hasIndexList = pageType != PAGE_LEAF;
		defaultCapacity = capacity;
		this.capacity = capacity - nominalSizeReduction;
		keys = new int[this.capacity];
		values = new short[this.capacity];
		keysArray = keys;
		valuesArray = values;

		if (hasIndexList) {
			indexKeys = new int[this.capacity];
			indexKeysArray = indexKeys;
		}

		sorted = true;
		hasChanged = true;
		keepCount = 1;

		setIncompleteRowParams();
	}

	/**
	 * Rebuilds a page from storage. readCommonData must run first because it supplies capacity and
	 * hasIndexList, which size the arrays read next.
	 */
	public DiskShortObjectSetIndex(RowComparator c, RowComparator comparator, RowInputInterface rowIn,
			PersistentStore store) throws IOException {

		rowComparator = c;
		singleColumn = c.isPrimitiveSingleColumnCompare();
		uniqueColumn = c.isColUnique();
		notNullColumn = c.isColNotNull();
		descColumn = c.isColDesc();
		descXorNullsLast = c.isColDescXorNullsLast();
		this.store = store;

		readCommonData(rowIn);

		keys = new int[capacity];
		values = new short[capacity];
		keysArray = keys;
		valuesArray = values;
		sorted = true;

		// The read order (all keys, then all values, then child keys) must match write, which pads
		// each array to capacity.
		for (int j = 0; j < capacity; j++) {
			keys[j] = rowIn.readInt();
		}

		for (int j = 0; j < capacity; j++) {
			values[j] = rowIn.readShort();
		}

		if (hasIndexList) {
			indexKeys = new int[capacity];
			indexKeysArray = indexKeys;

			for (int j = 0; j < capacity; j++) {
				indexKeys[j] = rowIn.readInt();
			}
		}

		// Freshly read data matches disk, so the page starts clean.
		hasChanged = false;

		setIncompleteRowParams();
	}

	private void setIncompleteRowParams() {
		if (rowComparator.isPrimitiveSingleColumnCompare()) {
			rowColumnCount = rowComparator.getIndexKeyCheck().length;
			rowColumnIndex = rowComparator.getFirstColumnIndex();
		}
	}

	/**
	 * Appends at count without keeping order and clears sorted, so the next search sorts first. A
	 * full page (count equal to capacity) makes the array store throw.
	 */
	@Override
	void add(Row row) {

		hasChanged = true;
		keys[count] = (int) row.getPos();
		values[count] = rowComparator.getShortColValue(row);

		count++;
		sorted = false;
	}

	@Override
	boolean canRead(Session session, int i) {
		return store.canRead(session, keys[i], 0, null);
	}

	/**
	 * The inherited method picks the slot. A negative result means no insert, so the entry is
	 * filled only for a slot of zero or more.
	 */
	@Override
	int addUnique(Session session, Row row, boolean hasNull) {

		int i = super.addUniqueRow(session, row, hasNull);

		if (i >= 0) {
			keys[i] = (int) row.getPos();
			values[i] = rowComparator.getShortColValue(row);
		}

		return i;
	}

	@Override
	public int addUnique(int key, int value) {

		// value is cut to a short, e.g. 70000 is stored as 4464.
		int i = binaryEmptySlotSearch(null);

		if (i == -1) {
			return i;
		}

		hasChanged = true;

		if (count != i) {
			moveRows(i, i + 1, count - i);
		}

		keys[i] = key;
		values[i] = (short)value;

		count++;

		return i;
	}

	@Override
	int findFirstGreaterEqualKey(Session session) {
		// Binary search needs ordered entries, so a page left unsorted by add is sorted here
		// first.
		if (!sorted) {
			fastQuickSort(session);
		}

		return binaryGreaterEqualSearch(session);
	}

	@Override
	public int findFirstEqualKey(Session session) {
		if (!sorted) {
			fastQuickSort(session);
		}

		return binaryFirstSearch(session);
	}

	@Override
	boolean addSorted(Session session, Row row) {

		// Compares against Context.get(session), which must already describe row. Refuses when
		// it sorts before the last entry, so appending cannot break the order.
		if (count != 0) {
			if (compare(session, count - 1) < 0) {
				return false;
			}
		}

		hasChanged = true;
		keys[count] = (int) row.getPos();
		values[count] = rowComparator.getShortColValue(row);

		count++;

		return true;
	}

	/**
	 * An unsorted page gets the row appended and then a full sort. Otherwise binarySlotSearch
	 * gives the insertion point and the tail moves up one. For example, with count 5 and i 2,
	 * moveRows(2, 3, 3) moves entries 2 to 4 into 3 to 5.
	 */
	@Override
	void addAndSort(Session session, Row row) {

		hasChanged = true;

		if (!sorted) {
			add(row);
			fastQuickSort(session);

			return;
		}

		int i = binarySlotSearch(session);

		if (count != i) {
			moveRows(i, i + 1, count - i);
		}

		keys[i] = (int) row.getPos();
		values[i] = rowComparator.getShortColValue(row);

		count++;
	}

	@Override
	void insertSorted(Session session, Row row, int i) {

		hasChanged = true;

		// Sorts before shifting so that i refers to a position in sorted order.
		if (!sorted) {
			fastQuickSort(session);
		}

		if (count != i) {
			moveRows(i, i + 1, count - i);
		}

		keys[i] = (int) row.getPos();
		values[i] = rowComparator.getShortColValue(row);

		count++;
	}

	/**
	 * Copies the other page's last entry, its largest in sorted order, into slot i, or zeros when
	 * the other page is empty. An empty page is given count 1 so that slot 0 counts as used.
	 */
	@Override
	void setFromMaxKey(BaseIndex other, int i) {

		hasChanged = true;

		if (count == 0) {
			count = 1;
		}

		keys[i] = ((other.count == 0) ? 0
				: ((DiskShortObjectSetIndex) other).keys[other.count - 1]);
		values[i] = ((other.count == 0) ? 0
				: ((DiskShortObjectSetIndex) other).values[other.count - 1]);
	}

	/**
	 * Shifts the entries after i down one and zeroes the freed last slot. For example, with count
	 * 5 and i 1, moveRows(2, 1, 3) moves entries 2 to 4 into 1 to 3.
	 */
	@Override
	void remove(int i) {

		hasChanged = true;

		moveRows(i + 1, i, count - i - 1);

		count--;

		keys[count] = 0;
		values[count] = 0;

		if (hasIndexList && count != 0) {
			indexKeys[count] = 0;
		}
	}

	@Override
	Row get(int i) {
		return (Row) store.get(keys[i]);
	}

	@Override
	Row getIncomplete(int i) {

		// A stored Short.MIN_VALUE loads the full row. Any other value builds a row holding only the
		// indexed column, with its position set.
		if (values[i] == Short.MIN_VALUE) {
			return (Row) store.get(keys[i]);
		}

		Object[] data = new Object[rowColumnCount];

		// ValuePool.getInt boxes the short as an Integer for the row's single column.
		data[rowColumnIndex] = ValuePool.getInt(values[i]);

		Row row = new Row(table, data);

		row.setPos(keys[i]);

		return row;
	}

	@Override
	int getIntKey(int i) {
		return keys[i];
	}

	/**
	 * Saves the entry at fromRow, shifts toRow to fromRow - 1 up one, and puts the saved entry at
	 * toRow, which requires toRow <= fromRow. For example, moving 4 to 1 calls moveRows(1, 2, 3).
	 */
	@Override
	void moveAndInsertRow(int fromRow, int toRow) {

		int tempKey = keys[fromRow];
		short tempValue = values[fromRow];
		int tempIndexKey = hasIndexList ? indexKeys[fromRow] : 0;

		moveRows(toRow, toRow + 1, fromRow - toRow);

		keys[toRow] = tempKey;
		values[toRow] = tempValue;
		if (hasIndexList) {
			indexKeys[toRow] = tempIndexKey;
		}
	}

	@Override
	boolean lessThan(Session session, int i, int j) {

		// Orders by short value first, as compare does: inverted for a descending column and not
		// for Short.MIN_VALUE. Only the other cases load both rows for a full compare.
		if (values[i] != Short.MIN_VALUE && values[j] != Short.MIN_VALUE) {
			if (values[i] < values[j]) {
				return !descColumn;
			} else if (values[i] > values[j]) {
				return descColumn;
			}
		}

		return rowComparator.compare(session, store.get(keys[i]), store.get(keys[j])) < 0;
	}

	int compareX(Session session, int i) {

		short v1 = Context.get(session).shortValue;

		if (Context.get(session).comparator.isColDescXorNullsLast()) {
			return Context.get(session).comparator.compare(session, Context.get(session).object,
					store.get(keys[i]));
		}

		if (v1 > values[i]) {
			return 1;
		} else if (v1 < values[i]) {
			return -1;
		}

		if (Context.get(session).comparator.isPrimitiveSingleColumnCompare()) {
			if (Context.get(session).comparator == rowComparator) {
				if (!uniqueColumn || (session != null && session.database.txManager.isMVRows())) {
					if (v1 != Short.MIN_VALUE) {
						if (Context.get(session).keyValue > keys[i]) {
							return 1;
						} else if (Context.get(session).keyValue < keys[i]) {
							return -1;
						}

						return 0;
					}
				} else if (notNullColumn || v1 != Short.MIN_VALUE) {
					return 0;
				}
			} else if (v1 != Short.MIN_VALUE) {
				return 0;
			}
		}

		return Context.get(session).comparator.compare(session, Context.get(session).object, store.get(keys[i]));
	}

	/**
	 * Compares the search context against entry i. For example, a context short of 7 against a
	 * stored 3 returns 1 on an ascending column and -1 on a descending one.
	 */
	@Override
	int compare(Session session, int i) {
		Context context = Context.get(session);

		// Short.MIN_VALUE on either side disables the short shortcut.
		if (context.shortValue == Short.MIN_VALUE || values[i] == Short.MIN_VALUE) {
			return context.comparator.compare(session, context.object,
					store.get(keys[i]));
		}

		if (context.shortValue > values[i]) {
			return descColumn ? -1 : 1;
		} else if (context.shortValue < values[i]) {
			return descColumn ? 1 : -1;
		}

		// Equal shorts settle the order only for a single-column compare. A different comparator
		// treats them as equal. A non-unique column breaks ties by row position, which gives
		// duplicates a fixed order. A unique column returns 0 unless the transaction manager uses
		// MV rows, which needs the full row compare.
		if (singleColumn) {
			if (context.comparator != rowComparator) {
				return 0;
			}

			if (!uniqueColumn) {
				if (context.keyValue > keys[i]) {
					return 1;
				} else if (context.keyValue < keys[i]) {
					return -1;
				}

				return 0;
			} else if (session == null || !session.database.txManager.isMVRows()) {
				return 0;
			}
		}

		return context.comparator.compare(session, context.object, store.get(keys[i]));
	}

	/**
	 * Swaps the entry in all arrays together so that keys, values and child keys stay aligned
	 * during sorting.
	 */
	@Override
	void swap(int i, int j) {

		int tempKey = keys[i];
		short tempValue = values[i];

		keys[i] = keys[j];
		values[i] = values[j];
		keys[j] = tempKey;
		values[j] = tempValue;

		if (hasIndexList) {
			int k = indexKeys[i];

			indexKeys[i] = indexKeys[j];
			indexKeys[j] = k;
		}
	}

	@Override
	void clearRows(int offset, int limit) {

		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, keys, offset, limit);
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_SHORT, values, offset, limit);

		if (hasIndexList) {
			ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, indexKeys, offset, limit);
		}
	}

	/**
	 * @return position of out of order row, or -1 if ordered
	 */
	@Override
	int getUnsorted(Session session) {

		// Loads each adjacent pair of rows. Equal neighbours count as out of order because the
		// test is >= 0.
		for (int i = 1; i < count; i++) {
			Row r0 = (Row) store.get(keys[i - 1]);
			Row r1 = (Row) store.get(keys[i]);

			if (rowComparator.compare(session, r0, r1) >= 0) {
				return i;
			}
		}

		return -1;
	}

	// Cached
	@Override
	public int getRealSize(RowOutputInterface out) {
		// The size comes from defaultCapacity, not the reduced capacity. For a defaultCapacity of
		// 100, a leaf gives (4 + 2) * 100 = 600 bytes, and a page with an index list gives (8 + 2)
		// * 100 = 1000.
		int dEntrySize = hasIndexList ? 2 : 1;
		return (dEntrySize * Integer.BYTES + Short.BYTES) * defaultCapacity;
	}

	@Override
	public boolean isKeepInMemory() {
		return keepCount > 0;
	}

	@Override
	public boolean isInMemory() {
		return isInMemory;
	}

	@Override
	public void setInMemory(boolean value) {
		isInMemory = value;
	}

	/**
	 * Writes only count live entries and pads the rest with zeros, so every record has the same
	 * capacity-sized layout that the reading constructor expects.
	 */
	@Override
	public void write(RowOutputInterface out) {

		writeCommonData(out);

		int i = 0;

		for (; i < count; i++) {
			out.writeInt(keys[i]);
		}

		for (; i < capacity; i++) {
			out.writeInt(0);
		}

		for (i = 0; i < count; i++) {
			out.writeShort(values[i]);
		}

		for (; i < capacity; i++) {
			out.writeShort(0);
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
	 * Writes like write, but maps each row position and each non-zero child position through
	 * lookup. A zero child key stays zero.
	 */
	@Override
	public void write(RowOutputInterface out, LongLookup lookup) {

		writeCommonData(out);

		int i = 0;

		for (; i < count; i++) {
			out.writeInt((int) lookup.lookup(keys[i]));
		}

		for (; i < capacity; i++) {
			out.writeInt(0);
		}

		for (i = 0; i < count; i++) {
			out.writeShort(values[i]);
		}

		for (; i < capacity; i++) {
			out.writeShort(0);
		}

		if (hasIndexList) {
			for (i = 0; i < capacity; i++) {
				int k = indexKeys[i];

				if (k != 0) {
					k = (int) lookup.lookup(k);
				}

				out.writeInt(k);
			}
		}

		out.writeEnd();
	}

	@Override
	public boolean isMemory() {
		return false;
	}

	/**
	 * Loads the child page whose position is stored at slot i of indexKeys.
	 */
	@Override
	BaseIndex getIndex(PersistentStore store, int i, boolean keep) {
		return (BaseIndex) store.get(indexKeys[i], keep);
	}
}
