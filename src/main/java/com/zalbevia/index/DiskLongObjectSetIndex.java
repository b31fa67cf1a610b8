/*
 * Keeps one page of a disk-backed index as parallel arrays: row positions in keys, each row's long
 * column value in values, and, on pages that are not leaves, child page positions in indexKeys.
 * Inserts either append and mark the page unsorted, or find a slot by binary search and shift
 * later entries up. The two find methods sort the page first when it is unsorted. Comparisons use
 * the cached long values where these decide the order, and load the row from the store only on a
 * tie or when a value is Long.MIN_VALUE. Stored pages hold capacity slots for keys and values
 * whether or not they are used.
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

public class DiskLongObjectSetIndex extends BaseIndex implements CachedObject {

	/**
	 * Subtracted from defaultCapacity to get the slot count; for example, a defaultCapacity of 100
	 * gives 96 slots in each array.
	 */
	final static int nominalSizeReduction = 4;
	final boolean     singleColumn;
	final boolean     uniqueColumn;
	final boolean notNullColumn;
	final boolean descColumn;
	final boolean descXorNullsLast;
	int[]             keys;
	/**
	 * Long column value of the row whose position is in the same slot of keys; Long.MIN_VALUE in a
	 * slot makes compare, lessThan and getIncomplete fall back to the stored row.
	 */
	long[]            values;
	/**
	 * Allocated only when the page is not a leaf; swap and moveAndInsertRow move its entries
	 * together with keys and values so a slot stays consistent.
	 */
	int[]             indexKeys;
	/**
	 * Length of the data array and slot of the indexed column that getIncomplete uses to build a
	 * partial row; both are set only for a primitive single-column comparator and stay 0
	 * otherwise.
	 */
	int               rowColumnCount;
	int               rowColumnIndex;

	public DiskLongObjectSetIndex(RowComparator rowComparator, int defaultCapacity, PersistentStore store, int type) {
		// A new page starts as changed and sorted, and keepCount of 1 makes isKeepInMemory return
		// true.
		version = thisVersion;
		indexType = DISK_LONG_INDEX;
		pageType = (byte) type;
		this.rowComparator = rowComparator;
		singleColumn = rowComparator.isPrimitiveSingleColumnCompare();
		uniqueColumn = rowComparator.isColUnique();
		notNullColumn = rowComparator.isColNotNull();
		descColumn = rowComparator.isColDesc();
		descXorNullsLast = rowComparator.isColDescXorNullsLast();
		this.store = store;
		table = store.getTable();
		// Leaf pages keep no child positions, so indexKeys stays null for them and every use of it
		// is guarded by hasIndexList.
		hasIndexList = (type != PAGE_LEAF);
		this.defaultCapacity = defaultCapacity;
		capacity = defaultCapacity - nominalSizeReduction;
		keys = new int[capacity];
		values = new long[capacity];
		keysArray = keys;
		valuesArray = values;

		if (hasIndexList) {
			indexKeys = new int[capacity];
			indexKeysArray = indexKeys;
		}
		sorted = true;
		hasChanged = true;
		keepCount = 1;
		setIncompleteRowParams();
	}

	public DiskLongObjectSetIndex(RowComparator rowComparator, RowComparator comparator,
								  RowInputInterface rowIn, PersistentStore store) throws IOException {
		this.rowComparator = rowComparator;
		singleColumn = rowComparator.isPrimitiveSingleColumnCompare();
		uniqueColumn = rowComparator.isColUnique();
		notNullColumn = rowComparator.isColNotNull();
		descColumn = rowComparator.isColDesc();
		descXorNullsLast = rowComparator.isColDescXorNullsLast();
		this.store = store;
		table = store.getTable();

		// Must run before the arrays are built, because they are sized from capacity and
		// hasIndexList, which this constructor does not set itself.
		readCommonData(rowIn);
		keys = new int[capacity];
		values = new long[capacity];
		keysArray = keys;
		valuesArray = values;
		sorted = true;

		// Reads every slot up to capacity rather than count, since write pads the unused slots
		// with zeros; the order keys, values, child positions matches write.
		for (int i = 0; i < capacity; i++) {
			keys[i] = rowIn.readInt();
		}

		for (int i = 0; i < capacity; i++) {
			values[i] = rowIn.readLong();
		}

		if (hasIndexList) {
			indexKeys = new int[capacity];
			indexKeysArray = indexKeys;

			for (int i = 0; i < capacity; i++) {
				indexKeys[i] = rowIn.readInt();
			}
		}
		// A page just read matches its stored form, so it is not marked changed.
		hasChanged = false;
		setIncompleteRowParams();
	}

	private void setIncompleteRowParams() {
		if (rowComparator.isPrimitiveSingleColumnCompare()) {
			rowColumnCount = rowComparator.getIndexKeyCheck().length;
			rowColumnIndex = rowComparator.getFirstColumnIndex();
		}
	}

	@Override
	void add(Row row) {
		hasChanged = true;
		// Appends without ordering and clears sorted, so the next find sorts the page first; there
		// is no bound check, so count must be below capacity.
		keys[count] = (int) row.getPos();
		values[count] = rowComparator.getLongColValue(row);
		count++;
		sorted = false;
	}

	@Override
	boolean canRead(Session session, int i) {
		return store.canRead(session, keys[i], 0, null);
	}

	@Override
	int addUnique(Session session, Row row, boolean hasNull) {
		int i = super.addUniqueRow(session, row, hasNull);
		// A non-negative result is used as this row's slot; a negative one leaves the arrays
		// untouched and is passed back.
		if (i >= 0) {
			keys[i] = (int) row.getPos();
			values[i] = rowComparator.getLongColValue(row);
		}
		return i;
	}

	@Override
	int addUnique(int key, int value) {
		int i = binaryEmptySlotSearch(null);
		// A result of -1 from binaryEmptySlotSearch is returned without changing the page.
		if (i == -1) {
			return i;
		}
		hasChanged = true;
		if (count != i) {
			// Shifts the entries from i up by one; for example, count 5 and i 2 moves 3 entries
			// from slots 2 to 4 into slots 3 to 5. The int value is widened to long when stored.
			moveRows(i, i + 1, count - i);
		}
		keys[i] = key;
		values[i] = value;
		count++;
		return i;
	}

	@Override
	int findFirstGreaterEqualKey(Session session) {
		// Binary search needs ordered entries, so an unsorted page is sorted first.
		if (!sorted) {
			fastQuickSort(session);
		}
		return binaryGreaterEqualSearch(session);
	}

	@Override
	int findFirstEqualKey(Session session) {
		if (!sorted) {
			fastQuickSort(session);
		}
		return binaryFirstSearch(session);
	}

	@Override
	boolean addSorted(Session session, Row row) {
		// Only a row that sorts at or after the current last entry is accepted; the Context
		// must already describe the row.
		if ((count != 0) && (compare(session, count - 1) < 0)) {
			return false;
		}
		hasChanged = true;
		keys[count] = (int) row.getPos();
		values[count] = rowComparator.getLongColValue(row);
		count++;
		return true;
	}

	@Override
	void addAndSort(Session session, Row row) {
		hasChanged = true;
		// An unsorted page takes the row at the end and is sorted in full. Otherwise a binary
		// search finds the slot and later entries shift up, so the page stays sorted.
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
		values[i] = rowComparator.getLongColValue(row);
		count++;
	}

	@Override
	void insertSorted(Session session, Row row, int i) {
		hasChanged = true;
		// The caller chooses slot i; sorting first means i is applied to a sorted page.
		if (!sorted) {
			fastQuickSort(session);
		}
		if (count != i) {
			moveRows(i, i + 1, count - i);
		}
		keys[i] = (int) row.getPos();
		values[i] = rowComparator.getLongColValue(row);
		count++;
	}

	@Override
	void setFromMaxKey(BaseIndex other, int i) {
		hasChanged = true;
		// An empty page gets count 1, so the entry copied into slot i is counted; a page with
		// entries keeps its count.
		if (count == 0) {
			count = 1;
		}
		// Copies the last entry of other; if other is empty, position and value are 0.
		keys[i] = ((other.count == 0) ? 0 : ((DiskLongObjectSetIndex) other).keys[other.count - 1]);
		values[i] = ((other.count == 0) ? 0 : ((DiskLongObjectSetIndex) other).values[other.count - 1]);
	}

	@Override
	void remove(int i) {
		hasChanged = true;
		// Shifts the entries after i down one and zeroes the freed last slot; for example, count 5
		// and i 1 moves slots 2 to 4 into 1 to 3 and clears slot 4.
		moveRows(i + 1, i, count - i - 1);
		count--;
		keys[count] = 0;
		values[count] = 0;
		if ((hasIndexList) && (count != 0)) {
			indexKeys[count] = 0;
		}
	}

	@Override
	Row get(int i) {
		return (Row) store.get(keys[i]);
	}

	@Override
	Row getIncomplete(int pos) {
		// A cached value other than Long.MIN_VALUE is enough to build a row that holds only the
		// indexed column and the stored position, without reading the store; otherwise the full
		// row is loaded.
		if (values[pos] != Long.MIN_VALUE) {
			Object[] data = new Object[rowColumnCount];
			data[rowColumnIndex] = ValuePool.getLong(values[pos]);
			Row row = new Row(table, data);

			row.setPos(keys[pos]);

			return row;
		}
		return (Row) store.get(keys[pos]);
	}

	@Override
	int getIntKey(int i) {
		return keys[i];
	}

	@Override
	void moveAndInsertRow(int source, int dest) {
		// Saves the source entry, shifts slots dest to source-1 up by one, then writes the saved
		// entry at dest; source must not be less than dest. For example, source 5 and dest 2 moves
		// slots 2 to 4 into 3 to 5.
		int key = keys[source];
		long value = values[source];
		int indKey = hasIndexList ? indexKeys[source] : 0;
		moveRows(dest, dest + 1, source - dest);
		keys[dest] = key;
		values[dest] = value;
		if (hasIndexList) {
			indexKeys[dest] = indKey;
		}
	}

	@Override
	boolean lessThan(Session session, int i, int j) {
		// Compares cached values first, in the order of compare: inverted for a descending column
		// and not used for Long.MIN_VALUE. Rows are loaded only when the values give no order.
		if (values[i] != Long.MIN_VALUE && values[j] != Long.MIN_VALUE) {
			if (values[i] < values[j]) {
				return !descColumn;
			}
			if (values[i] > values[j]) {
				return descColumn;
			}
		}
		return rowComparator.compare(session, store.get(keys[i]),
				store.get(keys[j])) < 0;
	}

	int compareX(Session session, int i) {
		long colValue = Context.get(session).longValue;
		if (Context.get(session).comparator.isColDescXorNullsLast()) {
			return Context.get(session).comparator.compare(session, Context.get(session).object,
					store.get(keys[i]));
		}
		if (colValue > values[i]) {
			return 1;
		}
		if (colValue < values[i]) {
			return -1;
		}
		if (Context.get(session).comparator.isPrimitiveSingleColumnRetrieve()) {
			if (Context.get(session).comparator == rowComparator) {
				if ((!(uniqueColumn))
						|| ((session != null) && (session.database.txManager.isMVRows()))) {
					if (colValue != Long.MIN_VALUE) {
						if (Context.get(session).keyValue > keys[i]) {
							return 1;
						}
						if (Context.get(session).keyValue < keys[i]) {
							return -1;
						}
						return 0;
					}
				} else if ((notNullColumn) || (colValue != Long.MIN_VALUE)) {
					return 0;
				}
			} else if (colValue != Long.MIN_VALUE) {
				return 0;
			}
		}
		return Context.get(session).comparator.compare(session,
				Context.get(session).object, store.get(keys[i]));
	}

	@Override
	int compare(Session session, int i) {
		Context context = Context.get(session);

		// Either value being Long.MIN_VALUE sends the comparison to the full comparator. Otherwise
		// the long values decide, inverted for a descending column; for example, a context value
		// of 7 against a stored 3 gives 1, or -1 when descColumn is set.
		if ((context.longValue == Long.MIN_VALUE)
				|| (values[i] == Long.MIN_VALUE)) {
			return context.comparator.compare(session,
					context.object, store.get(keys[i]));
		}
		if (context.longValue > values[i]) {
			return (descColumn) ? -1 : 1;
		}
		if (context.longValue < values[i]) {
			return (descColumn) ? 1 : -1;
		}
		// On equal values of a single primitive column, a different comparator counts them as
		// equal. A non-unique column breaks the tie by row position, so duplicates keep a fixed
		// order. A unique column counts as equal unless the transaction manager keeps MV rows.
		// Every other case uses the full comparator.
		if (singleColumn) {
			if (context.comparator != rowComparator) {
				return 0;
			}
			if (!(uniqueColumn)) {
				if (context.keyValue > keys[i]) {
					return 1;
				}
				if (context.keyValue < keys[i]) {
					return -1;
				}
				return 0;
			}
			if ((session == null) || (!(session.database.txManager.isMVRows()))) {
				return 0;
			}
		}
		return context.comparator.compare(session,
				context.object, store.get(keys[i]));
	}

	@Override
	void swap(int i, int j) {
		// Swaps the position, the value and, on non-leaf pages, the child position together, so no
		// slot mixes data from two entries.
		int key = keys[i];
		long value = values[i];
		keys[i] = keys[j];
		values[i] = values[j];
		keys[j] = key;
		values[j] = value;
		if (hasIndexList) {
			int indKey = indexKeys[i];
			indexKeys[i] = indexKeys[j];
			indexKeys[j] = indKey;
		}
	}

	@Override
	void clearRows(int from, int limit) {
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, keys, from, limit);
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_LONG, values, from, limit);

		if (hasIndexList) {
			ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, indexKeys, from, limit);
		}
	}

	@Override
	int getUnsorted(Session session) {
		// Loads both neighbouring rows for each pair; a pair that compares equal counts as
		// unsorted, so equal rows in slots 2 and 3 return 3. Returns -1 when every pair is in
		// strict order.
		for (int i = 1; i < count; i++) {
			Row firstRow = (Row) store.get(keys[(i - 1)]);
			Row secondRow = (Row) store.get(keys[i]);
			if (rowComparator.compare(session, firstRow, secondRow) >= 0) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getRealSize(RowOutputInterface out) {

		// A slot takes 4 bytes for the position and 8 for the long, counted as 3 ints, plus one
		// int for a child position; defaultCapacity 100 on a non-leaf page gives 100 * 4 * 4 =
		// 1600.
		int elementSize = hasIndexList ? 4 : 3;

		return defaultCapacity * elementSize * 4;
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
	public void setInMemory(boolean in) {
		isInMemory = in;
	}

	@Override
	public void write(RowOutputInterface out) {
		// The count live entries are followed by zero padding up to capacity for keys and then for
		// values, then all capacity child positions; this is the layout the reading constructor
		// expects. hasChanged is cleared at the end.
		writeCommonData(out);
		int i = 0;
		for (; i < count; i++) {
			out.writeInt(keys[i]);
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
		}
		i = 0;
		for (; i < count; i++) {
			out.writeLong(values[i]);
		}
		for (; i < capacity; i++) {
			out.writeLong(0L);
		}

		if (hasIndexList) {
			for (i = 0; i < capacity; i++) {
				out.writeInt(indexKeys[i]);
			}
		}

		out.writeEnd();
		hasChanged = false;
	}

	@Override
	public void write(RowOutputInterface out, LongLookup lookup) {
		// Same layout as write, but row and child positions pass through lookup to their new
		// positions; a zero child position is written as zero without a lookup, and hasChanged is
		// left as it was.
		writeCommonData(out);
		int i = 0;
		for (; i < count; i++) {
			out.writeInt((int) lookup.lookup(keys[i]));
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
		}

		i = 0;
		for (; i < count; i++) {
			out.writeLong(values[i]);
		}
		for (; i < capacity; i++) {
			out.writeLong(0L);
		}
		if (hasIndexList) {
			for (i = 0; i < capacity; i++) {
				int indKey = indexKeys[i];
				if (indKey != 0) {
					indKey = (int) lookup.lookup(indKey);
				}
				out.writeInt(indKey);
			}
		}

		out.writeEnd();
	}

	@Override
	public boolean isMemory() {
		return false;
	}

	@Override
	BaseIndex getIndex(PersistentStore store, int position, boolean keep) {
		// Loads the child page stored at that slot, passing keep on to the store.
		return (BaseIndex) store.get(indexKeys[position], keep);
	}
}
