/*
 * Keeps one page of an index sorted by a RowComparator, and stores beside each row in keys the int
 * column value taken from it in values, so most comparisons read an int instead of the row. Slot i
 * of keys, values and, on non-leaf pages, indexKeys all belong to one entry, and every method here
 * that moves or clears entries updates each array at that slot. add appends rows unsorted, and
 * fastQuickSort later orders them through lessThan. addSorted, addAndSort and insertSorted place
 * rows at positions found by compare, which tests them against the row described in the session's
 * Context. Only row positions are written to storage.
 */
package com.zalbevia.index;

import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowOutputInterface;

public class MemIntObjectSetIndex extends BaseIndex {

	/**
	 * Column traits are read once from the comparator, so compare can choose its int shortcut
	 * without asking the comparator on each call.
	 */
	final boolean		 singleColumn;
	final boolean		 uniqueColumn;
	final boolean		 notNullColumn;
	final boolean		 descColumn;
	final boolean		 descXorNullsLast;

	// fast access data arrays
	Row[]				keys;
	/**
	 * values[i] is the cached int column value of keys[i]; Integer.MIN_VALUE in a slot makes
	 * compare and lessThan skip the cached path for that slot.
	 */
	int [ ]				values;
	CachedObject []		indexKeys;     // keys can be disk based sub-indexes

	public MemIntObjectSetIndex(RowComparator rowComparator, int capacity, PersistentStore store, int spaceType) {
		version = thisVersion;
		indexType = MEM_INT_INDEX;
		pageType = (byte)spaceType;
		this.rowComparator = rowComparator;
		this.store = store;

		singleColumn     = rowComparator.isPrimitiveSingleColumnCompare();
		uniqueColumn     = rowComparator.isColUnique();
		notNullColumn    = rowComparator.isColNotNull();
		descColumn       = rowComparator.isColDesc();
		descXorNullsLast = rowComparator.isColDescXorNullsLast();
		this.capacity = capacity;
		defaultCapacity = capacity;
		// indexKeys is allocated only when spaceType is not PAGE_LEAF, so every indexKeys access below is
		// guarded by hasIndexList.
		hasIndexList	= spaceType != PAGE_LEAF;
		// All arrays share one capacity; add and the insert methods write at slot count, so count
		// must be below capacity before each call.
		keys   = new Row[this.capacity];
		values = new int[this.capacity];
		keysArray   = keys;
		valuesArray = values;
		if(hasIndexList) {
			indexKeys = new CachedObject[this.capacity];
			indexKeysArray = indexKeys;
		}
		// An empty page counts as sorted, so the first addAndSort takes the binary-search path and
		// not a quicksort.
		sorted  = true;
		hasChanged = true;
	}

	void add(Row row) {
		hasChanged = true;
		keys[count] = row;
		// The cached value is stored at the same slot as the row, so values stays in step with
		// keys; sorted goes false because the append ignores order.
		this.values[count] = rowComparator.getIntColValue(row);
		count++;
		sorted = false;
	}

	boolean canRead(Session session, int i) {
		return store.canRead(session, keys[i], 0, null);
	}

	int addUnique(Session session, Row row, boolean hasNull) {
		// BaseIndex chooses the slot; a negative result leaves keys and values untouched here.
		int result = super.addUniqueRow(session, row, hasNull);
		if (result >= 0){
			keys[result] = row;
			this.values[result] = rowComparator.getIntColValue(row);
		}
		return result;
	}

	boolean addSorted(Session session, Row row) {
		// The test uses Context.get(session), not row, so the context must already describe row.
		// The row is appended only if it is not below the current last row.
		if (count == 0 || compare(session, count - 1) >= 0) {
			hasChanged = true;
			keys[count] = row;
			this.values[count] = rowComparator.getIntColValue(row);
			count++;
			return true;
		}
		return false;
	}

	void addAndSort(Session session, Row row) {
		hasChanged = true;
		if (!sorted) {
			add(row);
			fastQuickSort(session);
		} else {
			// binarySlotSearch finds the slot from the session Context, and entries from there to
			// count-1 move up one; for example, count 5 and slot 2 move three entries into slots 3
			// to 5.
			int nextInsertPos = binarySlotSearch(session);
			if (count != nextInsertPos) {
				moveRows(nextInsertPos, nextInsertPos + 1,
						count - nextInsertPos);
			}
			keys[nextInsertPos] = row;
			this.values[nextInsertPos] = rowComparator.getIntColValue(row);
			count++;
		}
	}

	void insertSorted(Session session, Row row, int i) {
		hasChanged = true;
		// The page is sorted before the shift, so i must refer to a position in the sorted order.
		if (!sorted) {
			fastQuickSort(session);
		}
		if (count != i) {
			moveRows(i, i + 1, count - i);
		}
		keys[i]   = row;
		this.values[i] = rowComparator.getIntColValue(row);
		count++;
	}

	void setFromMaxKey(BaseIndex index, int i) {

		hasChanged = true;
		if (count == 0) {
			count = 1;
		}
		// Slot i takes the last, and so largest, entry of the other page, or null and 0 when that
		// page is empty; the cast requires the other page to be a MemIntObjectSetIndex.
		keys[i] = index.count == 0 ? null :
		          ((MemIntObjectSetIndex) index).keys[index.count - 1];
		this.values[i] = index.count == 0 ? 0 :
			((MemIntObjectSetIndex) index).values[index.count - 1];
	}

	void remove(int i) {
		hasChanged = true;
		// Entries after i move down one; for example, count 4 and i 1 move slots 2 and 3 to 1 and
		// 2. The freed last slot is then cleared so that it holds no stale row.
		moveRows(i + 1, i, count - i - 1);
		count--;
		keys[count]   = null;
		this.values[count] = 0;
		if (hasIndexList && count != 0) {
			indexKeys[count] = null;
		}
	}

	Row get(int i) {
		return keys[i];
	}

	Row getIncomplete(int i) {
		return keys[i];
	}

	public int getIntKey(int i) {
		// Returns the row position cut to an int, the same value write stores for the entry.
		return (int) keys[i].getPos();
	}

	void moveAndInsertRow(int src, int dest) {

		Row row = keys[src];
		int value = this.values[src];
		CachedObject index = hasIndexList ? indexKeys[src] : null;

		// moveRows shifts dest..src-1 up one slot and overwrites src, so the row, its cached
		// value and its child are saved first. This requires dest <= src.
		moveRows(dest, dest + 1, src - dest);
		keys[dest] = row;
		this.values[dest] = value;
		if (hasIndexList) {
			indexKeys[dest] = index;
		}
	}

	boolean lessThan(Session session, int a, int b) {
		// cached int column values first, inverted for a descending column as in compare; full
		// row compare on ties and for Integer.MIN_VALUE
		if(this.values[a] != Integer.MIN_VALUE && this.values[b] != Integer.MIN_VALUE){
			// For an ascending column, cached values 3 and 7 give true; for a descending column
			// they give false, so larger values come first.
			if(this.values[a] < this.values[b]){
				return !descColumn;
			}else if(this.values[a] > this.values[b]){
				return descColumn;
			}
		}
		return (rowComparator.compare(session, keys[a] , keys[b]) < 0);
	}

	/**
	 * Returns a positive result when the Context row sorts after slot index. Differing cached
	 * values decide at once, with the sign inverted on a descending column; for example, Context 9
	 * against slot 4 gives 1 ascending and -1 descending.
	 */
	int compare(Session session, int index) {
		Context context = Context.get(session);

		int nodeKey;

		if (context.intValue != Integer.MIN_VALUE && this.values[index] != Integer.MIN_VALUE) {
			if (context.intValue > this.values[index]) {
				return descColumn ? -1
									 : 1;
			} else if (context.intValue < this.values[index]) {
				return descColumn ? 1
		 							 : -1;
			} else {
				// When cached values are equal on a single-column index, a different comparator in
				// the Context returns 0 without reading the row. A unique column outside
				// multi-version row mode also returns 0.
				if (singleColumn) {
					if (context.comparator != rowComparator) {
						return 0;
					}
					if (uniqueColumn) {
						if (session == null || !session.database.txManager.isMVRows()) {
							return 0;
						}
					} else {
						// On a non-unique column, equal values are ordered by row position against
						// the Context keyValue.
						nodeKey = (int) keys[index].getPos();

						if (context.keyValue > nodeKey) {
							return 1;
						} else if (context.keyValue < nodeKey) {
							return -1;
						} else {
							return 0;
						}
					}
				}
			}

			// Other ties, and any Integer.MIN_VALUE in the Context or the slot, are decided by the
			// Context comparator on the full row.
			return context.comparator.compare(session,
				context.object, keys[index]);
		}
		return context.comparator.compare(session,
															context.object, keys[index]);
	}


	void swap(int i, int j) {

		// Used while sorting; the cached value and the child entry travel with their row.
		Row n    = keys[i];
		int value = this.values[i];
		keys[i]  = keys[j];
		this.values[i] = this.values[j];
		keys[j]  = n;
		this.values[j] = value;

		if (hasIndexList) {
			CachedObject i1 = indexKeys[i];

			indexKeys[i] = indexKeys[j];
			indexKeys[j] = i1;
		}
	}

	void clearRows(int i, int j) {
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_OBJECT, keys, i, j);
        ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, this.values, i, j);
		if (hasIndexList) {
			ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_OBJECT, indexKeys, i, j);
		}
	}

	int getUnsorted(Session session) {

		// Returns the first i whose row is not strictly greater than the one before it, so a
		// duplicate counts as unsorted; -1 means strictly ascending.
		for (int i = 1; i < count; i++) {
			Row n  = keys[i - 1];
			Row n1 = keys[i];

			if (rowComparator.compare(session, n, n1) >= 0) {
				return i;
			}
		}

		return -1;
	}

	public int getRealSize(RowOutputInterface out) {
		// Reports 8 bytes per slot of defaultCapacity, whatever count is; for example, capacity
		// 256 gives 2048.
		return defaultCapacity * 2 * 4;
	}

	/**
	 * The page always reports itself as held in memory, and the keep and in-memory setters below
	 * change nothing.
	 */
	public boolean isMemory() {
		return true;
	}

	//--------------------------------------------------------------------
	public boolean isKeepInMemory() {
		return true;
	}

	public boolean keepInMemory(boolean keep) {
		return true;
	}

	public boolean isInMemory() {
		return true;
	}

	public void setInMemory(boolean in) {}

	//--------------------------------------------------------------------
	public void write(RowOutputInterface out) {
		// Writes the storage size, capacity, defaultCapacity and count, then one int row position
		// per entry; cached values and child links are not written, and hasChanged is cleared
		// afterwards.
		out.writeSize(storageSize);
		out.writeInt(capacity);
		out.writeInt(defaultCapacity);
		out.writeInt(count);

		for (int i = 0; i < count; i++) {
			out.writeInt((int) keys[i].getPos());
		}

		out.writeEnd();
		hasChanged = false;
	}

	public void write(RowOutputInterface out, LongLookup lookup) {
		// The lookup is ignored, so the output matches write(out).
		write(out);
	}

	BaseIndex getIndex(PersistentStore store, int i, boolean keep) {
		// Reads indexKeys, which exists only on non-leaf pages; store and keep are not used.
		return (BaseIndex) indexKeys[i];
	}
}
