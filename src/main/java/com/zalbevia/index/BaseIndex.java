/*
 * Abstract index page that keeps its entries in parallel arrays (keys, optional values, optional
 * child-page references) and answers ordered searches over them. Each search first sorts the page
 * through fastQuickSort when sorted is false. It then runs a binary search steered by the sign of
 * the abstract compare(session, i). Insert, split (divide/copy), merge and insertNewDividedIndex
 * shift the arrays together through moveRows and set hasChanged, which marks the page as needing
 * to be saved. The page header is read and written in one fixed field order, and the CachedObject
 * methods track file position, size and in-memory keep counts.
 */
package com.zalbevia.index;

import java.io.IOException;

import org.hsqldb.OpTypes;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.TableBase;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

public abstract class BaseIndex implements Cloneable, CachedObject {

    /**
     * Number of live entries: entries 0..count-1 of each array are in use, and every binary search
     * uses count as its one-past-end bound.
     */
    int count = 0;
    /**
     * Slot limit of the arrays, which merge uses to decide how many entries fit; defaultCapacity
     * is the base that getReducedCapacity doubles from.
     */
    int capacity;
    int defaultCapacity;
    /**
     * Derived by readCommonData as true for every page type except PAGE_LEAF; copy moves the child
     * list only when it is set.
     */
    boolean hasIndexList;
    boolean      isRoot;
    byte         version;
    byte         indexType;
    public byte  pageType;
    long         tableId;
    long         totalRowCount;
    long         totalRowCountUnique;
    PagedObjectSetIndex rootIndex;
    boolean sorted;           // searches sort the array first if it is not sorted
    boolean hasChanged;       // if the row indexes have changed

    public static final byte    thisVersion           = 0x1e;

    /**
     * Index type codes; each DISK_ code for rowid, object and int is the matching MEM_ code plus
     * 16.
     */
    public static final int     MEM_ROWID_INDEX     = 1;
    public static final int     MEM_OBJECT_INDEX    = 2;
    public static final int     MEM_INT_INDEX       = 4;
    public static final int     DISK_ROWID_INDEX    = 17;
    public static final int     DISK_OBJECT_INDEX   = 18;
    public static final int     DISK_SHORT_INDEX    = 19;
    public static final int     DISK_INT_INDEX      = 20;
    public static final int     DISK_LONG_INDEX     = 21;
    /**
     * Page kinds; each PAGE_ROOT_WITH_ code is its page code plus 16. Only PAGE_LEAF itself
     * changes the header layout, so a PAGE_ROOT_WITH_LEAF header still carries the row totals.
     */
    public static final int     PAGE_LEAF           = 1;
    public static final int     PAGE_MID            = 2;
    public static final int     PAGE_BASE           = 3;
    public static final int     PAGE_ROOT_WITH_LEAF = 17;
    public static final int     PAGE_ROOT_WITH_MID  = 18;
    public static final int     PAGE_ROOT_WITH_BASE = 19;

    RowComparator rowComparator;
    /**
     * Parallel arrays indexed by entry: moveRows, merge and copy move the same range in all of
     * them at once. valuesArray and indexKeysArray may be null. indexKeysArray holds either child
     * page objects or their int file positions, as setIndex shows.
     */
    Object        keysArray;
    Object        valuesArray;
    Object        indexKeysArray;

    TableBase      table;
    int           accessCount;    // used for caching
    
    long iPos;             // file position - not counting size of the length field
    PersistentStore store;
    int storageSize;    // storage size - including the length field
    /**
     * Number of keepInMemory(true) calls not yet undone; isKeepInMemory reports true while it is
     * above zero.
     */
    int keepCount;
    boolean       isInMemory;

    /**
     * Field order must match writeCommonData exactly. Leaf pages (PAGE_LEAF) carry no child list
     * and no row totals. An IOException is turned into a database error.
     */
    void readCommonData(RowInputInterface input) {
        try {
            // Position and size come from the input's own state rather than from header fields
            // read here.
            iPos        = input.getPos();
            storageSize = input.getSize();
            pageType    = input.readByte();
            indexType   = input.readByte();
            hasIndexList      = pageType != PAGE_LEAF;

            //read spare
            input.readByte();

            version   = input.readByte();
            capacity  = input.readInt();
            defaultCapacity = input.readInt();
            count     = input.readInt();
            tableId   = input.readLong();

            if (pageType != PAGE_LEAF) {
                totalRowCount       = input.readLong();
                totalRowCountUnique = input.readLong();
            }
        } catch (IOException e) {
            throw org.hsqldb.error.Error.error(ErrorCode.GENERAL_IO_ERROR, e);
        }
    }

    /**
     * Writes the common header of the index page to the output stream.
     */
    void writeCommonData(RowOutputInterface output) {

        // Size first, then the same field order that readCommonData reads. Changing the order or
        // the leaf condition in one method alone breaks reading of pages written by the other.
        output.writeSize(storageSize);
        output.writeByte(pageType);
        output.writeByte(indexType);
        output.writeByte(0);
        output.writeByte(version);
        output.writeInt(capacity);
        output.writeInt(defaultCapacity);
        output.writeInt(count);
        output.writeLong(tableId);

        if (pageType != PAGE_LEAF) {
            output.writeLong(totalRowCount);
            output.writeLong(totalRowCountUnique);
        }
    }

    /**
     * True only when a comparator is set and reports its column unique.
     */
    boolean isFirstUnique() {
        return rowComparator != null && rowComparator.isColUnique();
    }

    int size() {
        return count;
    }

    int capacity() {
        return capacity;
    }

    abstract void add(Row row);

    abstract int addUnique(Session session, Row row,
                           boolean hasNull);

    /**
     * Opens the sorted slot for a new entry and returns its index; the row itself is not stored
     * here. Only the unique branch can return -1, when an equal key already exists. The other
     * branch takes the lower-bound position from binarySlotSearch, which is never -1.
     */
    int addUniqueRow(Session session, Row row,
                            boolean hasNull) {

        if (!sorted) {
            fastQuickSort(session);
        }
        int i;
        if (!hasNull || !rowComparator.isUnique()) {
            i = binarySlotSearch(session);
        } else {
            // Row-id comparison is switched off for the search so that an equal key makes
            // binaryEmptySlotSearch return -1, then switched back on.
            Context.get(session).compareRowID(false);
            i = binaryEmptySlotSearch(session);
            Context.get(session).compareRowID(true);
        }

        if (i == -1) {
            return -1;
        }
        hasChanged = true;

        // Shifts entries i..count-1 up by one; with count 5 and i 2, three entries move to 3..5.
        // The arrays need room for count + 1 entries.
        if (count != i) {
            moveRows(i, i + 1, count - i);
        }
        count++;
        return i;
    }

    int addUnique(int key, int value) {
        throw new RuntimeException();
    }

    int findFirstGreaterEqualKey(Session session) {
    	throw new RuntimeException();
    }
    
    int findFirstEqualKey(Session session) {
    	throw new RuntimeException();
    }

    abstract boolean addSorted(Session session, Row row);

    abstract void addAndSort(Session session, Row row);

    abstract void insertSorted(Session session, Row row, int i);

    /**
     * Makes room at i and stores mainIndex as child i+1, as an object or as its int position to
     * match the array kind. setFromMaxKey then fills entry i from newIndex. Each array needs one
     * free slot.
     */
    void insertNewDividedIndex(BaseIndex newIndex, BaseIndex mainIndex, int i) {
        hasChanged = true;
        moveRows(i, i + 1, count - i);
        if (indexKeysArray instanceof Object[]) {
            ((Object[]) indexKeysArray)[i + 1] = mainIndex;
        } else {
            ((int[]) indexKeysArray)[i + 1] = (int) mainIndex.getPos();
        }
        count++;

        setFromMaxKey(newIndex, i);
    }

    abstract void setFromMaxKey(BaseIndex other, int i);

    abstract void remove(int i);

    /**
     * Clears every entry through the subclass's clearRows, then resets count; capacity is
     * untouched.
     */
    void removeAll() {
        hasChanged = true;
        clearRows(0, count);
        count = 0;
    }

    abstract Row get(int i);

    abstract Row getIncomplete(int i);

    abstract int getIntKey(int i);

    int getStorageSize(int i) {
        Row row = get(i);

        return row.getStorageSize();
    }

    /**
     * Exact search: returns some index with an equal key, not necessarily the first, or -1.
     */
    int find(Session session) {
        if (!sorted) {
            fastQuickSort(session);
        }
        return binarySearch(session);
    }

    /**
     * Returns an entry index, or -1 when no entry qualifies. For EQUAL, reversed selects the last
     * equal entry and otherwise the first. Unknown codes throw.
     */
    int findFirst(Session session, int match, boolean reversed) {
        if (!sorted) {
            fastQuickSort(session);
        }
        // For keys [10,20,20,30] and key 20: SMALLER gives 0, SMALLER_EQUAL 2, GREATER_EQUAL 1,
        // GREATER 3, and EQUAL gives 1, or 2 when reversed.
        switch (match) {
            case OpTypes.SMALLER :
                return binarySmallerSearch(session);
            case OpTypes.SMALLER_EQUAL :
                return binarySmallerEqualSearch(session);
            case OpTypes.GREATER_EQUAL :
            case OpTypes.GREATER_EQUAL_PRE :
                return binaryGreaterEqualSearch(session);

            case OpTypes.GREATER :
                return binaryGreaterSearch(session);
            case OpTypes.EQUAL :
                if (reversed) {
                    return binaryLastSearch(session);
                } else {
                    return binaryFirstSearch(session);
                }
            default :
                throw new RuntimeException();
        }
    }

    /**
     * Index of the first equal entry, or -1.
     */
    int findFirst(Session session) {
        if (!sorted) {
            fastQuickSort(session);
        }
        return binaryFirstSearch(session);
    }

    /**
     * Returns insert positions rather than entries. For GREATER it returns count, the append
     * position, when nothing is greater.
     */
    int findSlot(Session session, int match, boolean reversed) {
        if (!sorted) {
            fastQuickSort(session);
        }
        // For keys [10,20,20,30] and key 20, EQUAL gives 1, or 3 when reversed, the position after
        // the last equal entry. Key 40 with GREATER gives 4.
        switch (match) {
            case OpTypes.SMALLER :
                return binarySmallerSearch(session);
            case OpTypes.SMALLER_EQUAL :
                return binarySmallerEqualSearch(session);
            case OpTypes.GREATER_EQUAL :
            case OpTypes.GREATER_EQUAL_PRE :
                return binarySlotSearch(session);
            case OpTypes.GREATER :
                int i = binaryGreaterSearch(session);
                return i == -1 ? count
                               : i;
            case OpTypes.EQUAL :
                if (reversed) {
                    return binaryTopSlotSearch(session);
                } else {
                    return binarySlotSearch(session);
                }
            default :
                throw new RuntimeException();
        }
    }

    int findSlot(Session session) {
        if (!sorted) {
            fastQuickSort(session);
        }
        return binarySlotSearch(session);
    }

    /**
     * Insert position for a key that must not already exist, or -1 when it does.
     */
    int findEmptySlot(Session session) {
        if (!sorted) {
            fastQuickSort(session);
        }
        return binaryEmptySlotSearch(session);
    }

    /**
     * Walks left from i-1 and right from i while entries compare equal, and returns true at the
     * first equal entry that canRead accepts. Each walk stops at the first unequal entry, so i
     * must lie inside or at the edge of the run of equal keys, as a slot search gives.
     */
    boolean hasEqualKey(Session session, int i) {
        boolean res = false;

        for (int j = i - 1; j >= 0; j--) {
            if (compare(session, j) == 0) {
                if (canRead(session, j)) {
                    res = true;
                    break;
                }
            } else {
                break;
            }
        }

        for (int j = i; j < count; j++) {
            if (compare(session, j) == 0) {
                if (canRead(session, j)) {
                    res = true;
                    break;
                }
            } else {
                break;
            }
        }

        return res;
    }

    /**
     * Pulls entries from the front of right onto the end of this page, as many as free slots
     * allow, and shifts right's remainder down to 0. With capacity 8, count 6 and right.count 5,
     * two entries move and right keeps three. Every path returns true, including when no slot is
     * free or right is empty.
     */
    boolean merge(BaseIndex right) {

        int i = capacity - count;

        if (i > right.count) {
            i = right.count;
        }
        if (i == 0) {
            return true;
        }
        System.arraycopy(right.keysArray, 0, keysArray, count, i);
        if (valuesArray != null) {
            System.arraycopy(right.valuesArray, 0, valuesArray, count, i);
        }
        if (indexKeysArray != null) {
            System.arraycopy(right.indexKeysArray, 0, indexKeysArray, count, i);
        }
        right.moveRows(i, 0, right.count - i);
        count       += i;
        right.count -= i;

        hasChanged = true;
        right.hasChanged = true;
        return true;
    }

    /**
     * compare(session, i) is negative when the search key sorts before entry i and positive when
     * it sorts after. Every binary search here relies on that sign and on the entries being
     * sorted.
     */
    int binarySearch(Session session) {

        int low  = 0;
        int high = count;

        while (low < high) {
            int mid = (low + high) / 2;
            int c   = compare(session, mid);

            if (c < 0) {
                high = mid;
            } else if (c > 0) {
                low = mid + 1;
            } else {

                // key found
                return mid;
            }
        }

        // Key not found
        return -1;
    }

    /**
     * Finds the leftmost equal entry: on a match it records mid and keeps searching left, and
     * result starts at count as the not-found mark. For keys [10,20,20,30] and key 20 it probes 2,
     * then 1, then 0, and returns 1.
     */
    int binaryFirstSearch(Session session) {

        int low    = 0;
        int high   = count;
        int mid    = 0;
        int result = count;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c < 0) {
                high = mid;
            } else if (c > 0) {
                low = mid + 1;
            } else {
                result = mid;
                high   = mid;
            }
        }

        return result == count ? -1
                               : result;
    }

    /**
     * Mirror of binaryFirstSearch: a match moves low past mid, so the rightmost equal entry wins;
     * the same keys return 2.
     */
    int binaryLastSearch(Session session) {

        int low    = 0;
        int high   = count;
        int mid    = 0;
        int result = count;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c < 0) {
                high = mid;
            } else if (c > 0) {
                low = mid + 1;
            } else {
                result = mid;
                low    = mid + 1;
            }
        }
        return result == count ? -1
                               : result;
    }

    /**
     * Finds the first entry strictly greater than the key, or -1 when none: equal entries push low
     * to the right. Key 20 over [10,20,20,30] returns 3.
     */
    int binaryGreaterSearch(Session session) {

        int low    = 0;
        int high   = count;
        int mid    = 0;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c < 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low == count ? -1
                            : low;
    }

    /**
     * low ends at the first entry not smaller than the key, so low-1 is the last smaller entry, or
     * -1 when none; key 20 gives 0.
     */
    int binarySmallerSearch(Session session) {

        int low    = 0;
        int high   = count;
        int mid    = 0;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c <= 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low == 0 ? -1
                        : low - 1;
    }

    /**
     * low ends at the first entry greater than the key, so low-1 is the last entry less than or
     * equal to it. Key 20 gives 2 and key 5 gives -1.
     */
    int binarySmallerEqualSearch(Session session) {

        int low    = 0;
        int high   = count;
        int mid    = 0;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c < 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low == 0 ? -1
                        : low - 1;
    }

    /**
     * Takes the lower-bound position and maps it to -1 when it is past the end.
     */
    int binaryGreaterEqualSearch(Session session) {

        int result = binarySlotSearch(session);

        return result == count ? -1
                               : result;
    }

    // returns where a row should go in the slot
    int binarySlotSearch(Session session) {

        // Lower bound: the first entry not smaller than the key, or count when all are smaller.
        // Keys [10,20,20,30] give 1 for 20, 3 for 25 and 4 for 40.
        int low    = 0;
        int high   = count;
        int mid    = 0;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c <= 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    /**
     * Upper bound: the position after the last entry equal to the key, or count; key 20 gives 3.
     */
    int binaryTopSlotSearch(Session session) {
        int low    = 0;
        int high   = count;
        int mid    = 0;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c < 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    // returns where a row should go in the slot, or -1 if the key is already present
    int binaryEmptySlotSearch(Session session) {
        // Returns -1 on the first equal probe, which need not be the first equal entry. Keys that
        // match nothing end at the lower-bound position.
        int low    = 0;
        int high   = count;
        int mid    = 0;

        while (low < high) {
            mid = (low + high) / 2;
            int c = compare(session, mid);
            if (c < 0) {
                high = mid;
            } else if (c > 0) {
                low = mid + 1;
            } else {

                // key found
                return -1;
            }
        }
        return low;
    }


    /**
     * Quicksort leaves only ranges of five or fewer entries unsorted, and the insertion pass over
     * the whole array finishes them. With count 0 or 1, both calls do nothing.
     */
    void fastQuickSort(Session session) {

        quickSort(session, 0, count - 1);
        insertionSort(session, 0, count  - 1);
        sorted = true;
    }

    /**
     * Only ranges longer than five entries are partitioned; shorter ones are left for
     * insertionSort.
     */
    void quickSort(Session session, int l, int r) {

        if (r - l > 4) {
            int i = (r + l) / 2;

            // Orders entries l, middle and r so that l <= middle <= r; the median is then the
            // pivot.
            if (lessThan(session, i, l)) {
                swap(l, i);
            }
            if (lessThan(session, r, l)) {
                swap(l, r);
            }
            if (lessThan(session, r, i)) {
                swap(i, r);
            }
            int j = r - 1;

            // The pivot is parked at r-1 as v. Entry l (not greater) and entry r-1 (the pivot)
            // stop the two inner scans, so they need no bounds checks.
            swap(i, j);
            i      = l;
            int v = j;

            // i scans right for an entry not less than the pivot, and j scans left for one the
            // pivot is not less than. When they cross, the partition is done.
            while (true) {
                while (lessThan(session, ++i, v)) {
                    ;
                }

                while (lessThan(session, v, --j)) {
                    ;
                }

                if (j < i) {
                    break;
                }
                swap(i, j);
            }
            // Puts the pivot back at i, its final place; l..j and i+1..r are then sorted
            // separately.
            swap(i, r - 1);
            quickSort(session, l, j);
            quickSort(session, i + 1, r);
        }
    }

    /**
     * The scan compares against i, which stays in place until moveAndInsertRow shifts the
     * block in a single step.
     */
    void insertionSort(Session session, int l, int r) {

        // For each i, finds the leftmost j whose predecessor is not greater than entry i. Because
        // lessThan is strict, equal entries keep their order.
        for (int i = l + 1; i <= r; i++) {
            int j;

            for (j = i;
                    j > l && lessThan(session, i, j - 1);
                    j--) {
                ;
            }

            if (i != j) {
                moveAndInsertRow(i, j);
            }
        }
    }

    abstract void moveAndInsertRow(int from, int to);

    abstract boolean lessThan(Session session, int a, int b);

    abstract boolean canRead(Session session, int i);

    abstract int compare(Session session, int i);

    abstract void swap(int i, int j);

    abstract void clearRows(int i, int j);

    /**
     * Copies step entries from start to limit in every array present. System.arraycopy copies
     * overlapping ranges correctly in either direction, so both the upward shift of inserts and
     * the downward shift in merge work.
     */
    void moveRows(int start, int limit, int step) {
        System.arraycopy(keysArray, start, keysArray, limit, step);

        if (valuesArray != null) {
            System.arraycopy(valuesArray, start, valuesArray, limit, step);
        }
        if (indexKeysArray != null) {
            System.arraycopy(indexKeysArray, start, indexKeysArray, limit,
                             step);
        }
    }

    /**
     * Splits the page at separator: entries separator..count-1 go to right starting at 0 and are
     * then cleared here. With count 10 and separator 6, right gets four entries and this page
     * keeps six.
     */
    void divide(BaseIndex right, int separator) {

        // copy the part from separator on to right
        copy(right, separator);

        // remove the moved part from this
        clearRows(separator, count);

        count      = separator;
        hasChanged = true;
    }

    void copy(BaseIndex other, int from) {
        // Overwrites other's count and its first entries, so its arrays must hold count - from
        // entries.
        other.count = count - from;
        System.arraycopy(keysArray, from, other.keysArray, 0, other.count);
        if (valuesArray != null) {
            System.arraycopy(valuesArray, from, other.valuesArray, 0,
                             other.count);
        }
        if (hasIndexList) {
            System.arraycopy(indexKeysArray, from, other.indexKeysArray, 0,
                             other.count);
        }
        // Marking other sorted lets its next search skip fastQuickSort; marking it changed lets it
        // be saved.
        other.sorted     = true;
        other.hasChanged = true;
    }

    int getReducedCapacity() {
        // Doubles from defaultCapacity until the result reaches count: a default of 16 and count
        // 40 give 64, and any count up to 16 gives 16.
        int newCap = defaultCapacity;
        for (; newCap < count; newCap *= 2){
			;
		}
        return newCap;
    }

    abstract int getUnsorted(Session session);

    abstract BaseIndex getIndex(PersistentStore store, int i, boolean keep);

    public void setIndex(BaseIndex index, int startAt) {
        // Stores the child at startAt, as its position cast to int when the list holds positions.
        if (indexKeysArray instanceof int[]) {
            ((int[]) indexKeysArray)[startAt] = (int) index.getPos();
        } else {
            ((CachedObject[]) indexKeysArray)[startAt] = index;
        }
    }

    /**
     * Returns the default capacity
     */
    public int getDefaultCapacity() {
        return this.defaultCapacity;
    }

    /**
     * Sets the size
     */
    public final void setStorageSize(int size) {
        storageSize = size;
    }

    /**
     * Returns the storage size
     */
    public final int getStorageSize() {
        return storageSize;
    }

    /**
     * Returns the storage type
     */
    public final boolean isBlock() {
        return true;
    }

    /**
     * Returns the file position not counting the length field
     */
    public final long getPos() {
        return iPos;
    }

    /**
     * Sets the file position
     */
    public final void setPos(long pos) {
        this.iPos = pos;
    }

    /**
     * Returns true if this object needs to be saved
     */
    public final boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Returns true if this object needs to be kept in Memory.
     */
    public boolean isKeepInMemory() {
        return keepCount > 0;
    }

    /**
     * Increases/decreases keep in memory usage
     *
     * @param keep
     */
    public boolean keepInMemory(boolean keep) {

        // A page outside the cache cannot be kept; false reports that nothing changed.
        if (!isInMemory) {
            return false;
        }
        if (keep) {
            keepCount++;
        } else {
            keepCount--;

            // More releases than keeps raises a runtime error.
            if (keepCount < 0) {
                throw org.hsqldb.error.Error.runtimeError(ErrorCode.U_S0500,
                                         "BaseIndex keep count");
            }
        }
        return true;
    }

    /**
     * Returns true if this object is currently in the Cache.
     */
    public boolean isInMemory() {
        return isInMemory;
    }

    /**
     * Sets the in-memory status tag to indicate this object is currently in
     * the Cache.
     */
    public void setInMemory(boolean in) {
        isInMemory = in;
    }

    /**
     * Returns false.
     */
    public boolean isNew() {
        return false;
    }

    /**
     * Returns hash code of file position.
     */
    public int hashCode() {
        return (int) iPos;
    }

    public void updateAccessCount(int count) {
        this.accessCount = count;
    }

    public int getAccessCount() {
        return this.accessCount;
    }

    public void restore() {}

    public void destroy() {}

    public void write(RowOutputInterface out, LongLookup lookup) {
    }

    public void read(RowInputInterface in) {
    }

    public PagedObjectSetIndex getRootIndex() {
        return rootIndex;
    }

}
