/*
 * Keeps one page of a disk-backed index as an array of row positions in keys, plus child page
 * positions in indexKeys on pages that are not leaves. No column values are cached, so every
 * comparison loads rows from the store and orders them with a comparator. Inserts either append
 * and mark the page unsorted, or place the row at a searched or given slot by shifting later
 * entries up. write pads unused slots with zeros up to capacity, so a stored page has a fixed
 * number of slots.
 */
package com.zalbevia.index;

import java.io.IOException;

import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

public class DiskObjectSetIndex extends BaseIndex implements CachedObject {

	/**
	 * With 8 subtracted, a defaultCapacity of 100 leaves 92 slots per array.
	 */
	final static int nominalSizeReduction = 8;
	int[]            keys;
	int[]            indexKeys;

	public DiskObjectSetIndex(RowComparator rowComparator, int defaultCapacity, PersistentStore store, int type) {
		version = thisVersion;
		indexType = DISK_OBJECT_INDEX;
		pageType = (byte) type;
		this.rowComparator = rowComparator;
		this.store = store;
		table = store.getTable();
		hasIndexList = (type != PAGE_LEAF);
		this.defaultCapacity = defaultCapacity;
		capacity = defaultCapacity - nominalSizeReduction;
		keys = new int[capacity];
		keysArray = keys;
		if (hasIndexList) {
			indexKeys = new int[capacity];
			indexKeysArray = indexKeys;
		}
		sorted = true;
		hasChanged = true;
		keepCount = 1;
	}

	public DiskObjectSetIndex(RowComparator rowComparator, RowComparator comparator, RowInputInterface rowIn, PersistentStore store) throws IOException {
		this.store = store;
		table = store.getTable();

		// Must come first, because keys and indexKeys are sized from capacity and hasIndexList,
		// which this constructor does not set itself.
		readCommonData(rowIn);
		keys = new int[capacity];
		keysArray = keys;

		// Reads all capacity slots, matching the zero padding that write emits after the live
		// entries.
		for (int i = 0; i < capacity; i++) {
			keys[i] = rowIn.readInt();
		}
		if (hasIndexList) {
			indexKeys = new int[capacity];
			indexKeysArray = indexKeys;
			for (int i = 0; i < capacity; i++) {
				indexKeys[i] = rowIn.readInt();
			}
		}
		this.rowComparator = rowComparator;
		sorted = true;
	}

	@Override
	void add(Row row) {
		hasChanged = true;
		// Appends without ordering and clears sorted; count must be below capacity, since there is
		// no bound check.
		keys[count] = (int) row.getPos();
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
		// Only a non-negative slot from addUniqueRow receives the position; a negative result is
		// passed back unchanged.
		if (i >= 0) {
			keys[i] = (int) row.getPos();
		}
		return i;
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
		count++;
		return true;
	}

	@Override
	void addAndSort(Session session, Row row) {
		hasChanged = true;
		// An unsorted page takes the row at the end and is sorted in full; a sorted page gets a
		// binary-searched slot, with later entries shifted up.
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
		count++;
	}

	@Override
	void insertSorted(Session session, Row row, int i) {
		hasChanged = true;
		// Sorting first makes the caller's slot i apply to ordered entries.
		if (!sorted) {
			fastQuickSort(session);
		}
		if (count != i) {
			moveRows(i, i + 1, count - i);
		}
		keys[i] = (int) row.getPos();
		count++;
	}

	@Override
	void setFromMaxKey(BaseIndex other, int i) {
		hasChanged = true;
		// An empty page gets count 1 so the copied slot is counted.
		if (count == 0) {
			count = 1;
		}
		// Copies other's last position; if other is empty, the result is 0.
		keys[i] = ((other.count == 0) ? 0 : ((DiskObjectSetIndex) other).keys[other.count - 1]);
	}

	@Override
	void remove(int i) {
		hasChanged = true;
		// Shifts the entries after i down one; for example, count 4 and i 0 moves slots 1 to 3
		// into 0 to 2 and zeroes slot 3.
		moveRows(i + 1, i, count - i - 1);
		count--;
		keys[count] = 0;
		if ((hasIndexList) && (count != 0)) {
			indexKeys[count] = 0;
		}
	}

	@Override
	Row get(int i) {
		return (Row) store.get(keys[i]);
	}

	@Override
	Row getIncomplete(int pos) { return (Row) store.get(keys[pos]); }

	@Override
	int getIntKey(int i) {
		return keys[i];
	}

	Row getMaxRow() {
		// Loads the last entry's row, which is the largest one once the page is sorted; count must
		// be at least 1.
		return (Row) store.get(keys[count - 1]);
	}

	@Override
	void moveAndInsertRow(int source, int dest) {
		// Shifts slots dest to source-1 up one and places the saved entry at dest; source must not
		// be less than dest.
		int key = keys[source];
		int indKey = hasIndexList ? indexKeys[source] : 0;
		moveRows(dest, dest + 1, source - dest);
		keys[dest] = key;
		if (hasIndexList) {
			indexKeys[dest] = indKey;
		}
	}

	@Override
	boolean lessThan(Session session, int i, int j) {
		// Loads both rows from the store on every call, since no values are cached.
		return rowComparator.compare(session, store.get(keys[i]),
				store.get(keys[j])) < 0;
	}

	@Override
	int compare(Session session, int i) {
		Context context = Context.get(session);

		return context.comparator.compare(session,
				context.object, store.get(keys[i]));
	}

	@Override
	void swap(int i, int j) {
		int key = keys[i];
		keys[i] = keys[j];
		keys[j] = key;
		if (hasIndexList) {
			int indKey = indexKeys[i];
			indexKeys[i] = indexKeys[j];
			indexKeys[j] = indKey;
		}
	}

	@Override
	void clearRows(int from, int limit) {
		ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, keys, from, limit);

		if (hasIndexList) {
			ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, indexKeys, from, limit);
		}
	}

	@Override
	int getUnsorted(Session session) {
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

		// One 4-byte int per slot, or two on non-leaf pages; defaultCapacity 100 on a leaf gives
		// 400.
		int elementSize = hasIndexList ? 2 : 1;

		return defaultCapacity * elementSize * 4;
	}

	@Override
	public void write(RowOutputInterface out) {
		// Live positions are followed by zeros up to capacity, then all child positions, in the
		// order the reading constructor reads them; hasChanged is cleared at the end.
		writeCommonData(out);
		int i = 0;
		for (; i < count; i++) {
			out.writeInt(keys[i]);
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

	@Override
	public void write(RowOutputInterface out, LongLookup lookup) {
		// Row positions, and non-zero child positions, are mapped through lookup; zero child
		// positions stay zero, and hasChanged is not touched.
		writeCommonData(out);
		int i = 0;
		for (; i < count; i++) {
			out.writeInt((int) lookup.lookup(keys[i]));
		}
		for (; i < capacity; i++) {
			out.writeInt(0);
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
		return (BaseIndex) store.get(indexKeys[position], keep);
	}
}
