/*
 * Holds one page of an index in keys, in comparator order, with a parallel indexKeys array of
 * child pages on non-leaf pages. add appends rows unsorted, and fastQuickSort later orders them
 * through lessThan. addSorted, addAndSort and insertSorted place rows at positions found by
 * compare, which tests them against the row set in the session's Context. Slot i of keys and
 * indexKeys belongs to one entry, so the methods here that move or clear entries update both at
 * that slot. Only row positions are written to storage.
 */
package com.zalbevia.index;

import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowOutputInterface;

public class MemObjectSetIndex extends BaseIndex {

    /** fast access data arrays */
    Row[]           keys;
    CachedObject[]  indexKeys; // keys can be disk based sub-indexes

    public MemObjectSetIndex(RowComparator rowComparator, int capacity, PersistentStore store, int spaceType) {

        version          = thisVersion;
        indexType        = MEM_OBJECT_INDEX;
        pageType         = (byte) spaceType;
        this.rowComparator          = rowComparator;
        this.store       = store;
        this.table     = store.getTable();
        this.capacity    = capacity;
        defaultCapacity  = capacity;
        // Leaf pages (spaceType PAGE_LEAF) get no indexKeys array, so indexKeys stays null on
        // them.
        hasIndexList     = spaceType != PAGE_LEAF;
        keys             = new Row[this.capacity];
        keysArray        = keys;

        if (hasIndexList) {
            indexKeys      = new CachedObject[this.capacity];
            indexKeysArray = indexKeys;
        }

        sorted          = true;
        hasChanged      = true;
    }

    void add(Row row) {

        hasChanged = true;
        keys[count] = row;
        count++;
        // Order is no longer known after an append, so addAndSort and insertSorted sort the page
        // before relying on positions.
        sorted     = false;
    }

    boolean canRead(Session session, int i) {
        return store.canRead(session, keys[i], 0, null);
    }

    int addUnique(Session session, Row row, boolean hasNull) {

        // BaseIndex chooses the slot; a negative result leaves keys untouched here.
        int result = super.addUniqueRow(session, row, hasNull);

        if (result >= 0){
            keys[result] = row;
        }

        return result;
    }

    boolean addSorted(Session session, Row row) {

        // The test uses Context.get(session), not row, so the context must already describe row.
        // The row is appended only if it is not below the last row.
        if (count == 0 || compare(session, count - 1) >= 0) {
            hasChanged = true;
            keys[count] = row;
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
            // Entries from the found slot to count-1 move up one to open the slot; for example,
            // count 3 and slot 3 move nothing and append.
            int nextInsertPos = binarySlotSearch(session);

            if (count != nextInsertPos) {
                moveRows(nextInsertPos, nextInsertPos + 1,
                        count - nextInsertPos);
            }
            keys[nextInsertPos] = row;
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
        count++;
    }

    void setFromMaxKey(BaseIndex other, int i) {

        hasChanged = true;

        if (count == 0) {
            count = 1;
        }
        // With an empty source page, slot i keeps its old key. Otherwise slot i takes the source's
        // last, largest entry, which is read from its Row array or fetched from the source's store
        // by its int position.
        if (other.count == 0)
            return;
        // the other index may hold rows or int row positions
        Row row = other.keysArray instanceof Row[] ?
            ((Row[])other.keysArray)[other.count - 1]
            : (Row)other.store.get(((int[])other.keysArray)[other.count - 1]);

        ((Object[])keysArray)[i] = row;
    }

    /**
     * With insert, entries from i up move one slot, the source page itself becomes the child at i,
     * and count grows. Without insert, only the key at i changes. The key is the source's last
     * entry, or null when the source is empty, and the source must be a MemObjectSetIndex.
     */
    void setFromMaxKeyOld(BaseIndex other, int i, boolean insert) {

        hasChanged = true;

        if (insert) {
            moveRows(i, i + 1, count - i);

            if (hasIndexList) {
                indexKeys[i] = other;
            }

            count++;
        } else if (count == 0) {
            count = 1;
        }
        keys[i] = other.count == 0 ? null :
                  ((MemObjectSetIndex) other).keys[other.count - 1];
    }

    void remove(int i) {

        hasChanged = true;

        // Entries after i move down one, then the freed last slot is cleared; for example, count 3
        // and i 0 move slots 1 and 2 to 0 and 1.
        moveRows(i + 1, i, count - i - 1);

        count--;
        keys[count]   = null;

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
        // Returns the row position cut to an int, the same value write stores.
        return (int) keys[i].getPos();
    }

    void moveAndInsertRow(int src, int dest) {

        Row row = keys[src];
        CachedObject index = hasIndexList ? indexKeys[src] : null;

        // moveRows overwrites src, so the row and its child are saved first. This requires
        // dest <= src.
        moveRows(dest, dest + 1, src - dest);
        keys[dest] = row;

        if (hasIndexList) {
            indexKeys[dest] = index;
        }
    }

    boolean lessThan(Session session, int a, int b) {
        // Ties give false, so sorting never treats equal rows as out of order.
        return (rowComparator.compare(session, keys[a] , keys[b]) < 0);
    }

    int compare(Session session, int index) {
        Context context = Context.get(session);

        // Ordering depends entirely on the comparator and object placed in the session's Context
        // by the caller.
        return context.comparator.compare(session,
            context.object, keys[index]);
    }

    void swap(int i, int j) {

        // Used while sorting; the child entry travels with its row.
        Row n    = keys[i];

        keys[i]  = keys[j];
        keys[j]  = n;

        if (hasIndexList) {
            CachedObject i1 = indexKeys[i];

            indexKeys[i] = indexKeys[j];
            indexKeys[j] = i1;
        }
    }

    void clearRows(int i, int j) {

        ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_OBJECT, keys, i, j);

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
        // 100 gives 800.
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

    /**
     * Access counting does nothing here: updates are dropped and the count always reads 0.
     */
    public void updateAccessCount(int count) {}

    public int getAccessCount() {
        return 0;
    }

    //--------------------------------------------------------------------

    public void write(RowOutputInterface out) {

        // Writes the storage size, capacity, defaultCapacity and count, then one int row position
        // per entry; child links are not written, and hasChanged is cleared afterwards.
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
        // Reads indexKeys, which is null on leaf pages; store and keep are not used.
        return (BaseIndex) indexKeys[i];
    }
}
