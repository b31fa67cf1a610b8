/*
 * Wraps a root BaseIndex that holds one row per slot, the last row of that slot's sub-index, and
 * forwards slot searches, edits and sizes to it, loading sub-indexes from subIndexStore by slot.
 * findSlot turns the search key already set in the session into the slot of the sub-index to
 * search, with corrections for reversed searches. searchCost samples the root keys to estimate
 * rows per distinct value. mergeIndexes compacts sub-indexes, and checkIndexes and checkKeySlot
 * test ordering. rootIndex is assigned by the owner after newMasterIndex, so it must be set before
 * any delegating method is called.
 */
package com.zalbevia.index;

import java.util.Arrays;

import org.hsqldb.OpTypes;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.index.IndexHX;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowOutputInterface;

public class PagedIndexAccessor {

    /**
     * Source from which getIndex loads a sub-index for a given slot.
     */
    PersistentStore subIndexStore;
    PersistentStore objectListStore;
    /**
     * Stays null until the owner assigns it after newMasterIndex.
     */
    BaseIndex       rootIndex;


    /**
     * Leaves rootIndex unset; the caller must assign it before using the accessor.
     */
    public static PagedIndexAccessor newMasterIndex(PersistentStore subIndexStore, PersistentStore objectListStore){
        PagedIndexAccessor index = new PagedIndexAccessor();
        index.subIndexStore = subIndexStore;
        index.objectListStore = objectListStore;
        return index;
    }

    PagedIndexAccessor(){
    }

    public BaseIndex getRootIndex(){
        return rootIndex;
    }

    public void insertNewDividedIndex(BaseIndex index1, BaseIndex index2, int pos){
        rootIndex.insertNewDividedIndex(index1, index2, pos);
    }

    public int findSlot(Session session){
        return rootIndex.findSlot(session);
    }

    /**
     * The result is a slot index; a value equal to size() means there is no slot to search, and
     * callers treat it as no match.
     */
    public int findSlot(Session session, int compare, boolean reversed){
        int pos =  rootIndex.findSlot(session, compare, reversed);
        // For a reversed EQUAL search, when the sub-index at the found slot holds
        // no match, the search steps back one slot. Past the last root key it steps back to the
        // last slot, which holds the greatest keys; slot 0 is returned as found.
        if (reversed && compare == OpTypes.EQUAL) {
            // With 4 slots, a reversed EQUAL search that lands on slot 4 returns 3.
            if (pos > 0 && pos == this.size()) {
                return pos - 1;
            }

            if (pos > 0 && pos < this.size()) {
                BaseIndex subIndex = this.getSubIndex(pos);
                int subPos = subIndex.findFirst(session, compare, reversed);

                if (subPos < 0) {
                    return pos- 1;
                }
            }
        }

        // For a reversed SMALLER or SMALLER_EQUAL search the found slot is the last one whose
        // root key is below the key; the slot after it can still start with entries below the key,
        // and then the search begins there. With no entry below the key the past-the-end slot is
        // returned.
        if (reversed && (compare == OpTypes.SMALLER || compare == OpTypes.SMALLER_EQUAL)) {
            if (pos + 1 < this.size()
                    && this.getSubIndex(pos + 1).findFirst(session, compare, reversed) >= 0) {
                return pos + 1;
            }

            if (pos < 0) {
                return this.size();
            }
        }

        return pos;
    }

    public int findFirstGreaterEqualKey(Session session){
        return rootIndex.findFirstGreaterEqualKey(session);
    }

    public void setFromMaxKey(BaseIndex subIndex, int pos){
         rootIndex.setFromMaxKey(subIndex, pos);
    }

    public void remove(int pos){
        rootIndex.remove(pos);
    }

    /**
     * The row counters live on the root index, so they are zeroed together with its entries.
     */
    void removeAll() {
        rootIndex.removeAll();
        rootIndex.totalRowCount = 0;
        rootIndex.totalRowCountUnique = 0;
    }

    BaseIndex getSubIndex(int pos){
        return rootIndex.getIndex(subIndexStore, pos, false);
    }

    /**
     * With keep true the sub-index stays in memory until keepInMemory(false) is called on it, as
     * the insert and remove paths do after each edit.
     */
    BaseIndex getSubIndex(int pos, boolean keep){
        return rootIndex.getIndex(subIndexStore, pos,  keep);
    }
    void copy(PagedIndexAccessor other,  int pos){
        rootIndex.copy(other.rootIndex,  pos);
    }

    public int defaultCapacity() {
        return rootIndex.defaultCapacity;
    }

    public int capacity(){
        return rootIndex.capacity;
    }

    public int size(){
        return rootIndex.size();
    }

    public int getRealSize(RowOutputInterface out) {
        return 0;
    }

    public void write(RowOutputInterface out) {
    }

    public void write(RowOutputInterface out, LongLookup lookup) {
    }

    /**
     * Returns true whatever the root does with the flag.
     */
    public boolean keepInMemory(boolean keep) {
        rootIndex.keepInMemory(keep);
        return true;
    }


    /**
     * Estimates, for each index column, the average number of rows per distinct value. It counts
     * key changes between sampled root keys, scales that count to the whole index, and divides the
     * row count by it.
     */
    public double[] searchCost(Session session, IndexHX index) {
        long rowCount = getRootIndex().totalRowCount;
        // An index emptied by deletes has no root keys to sample: one row per value.
        if (size() == 0) {
            double[] counts = new double[index.getColumnCount()];
            Arrays.fill(counts, 1.0);
            return counts;
        }
        // At most about 64 root keys are sampled: with 640 slots jump is 10, so every tenth root
        // key is compared with the one before it.
        double jump = size() <= 64 ? 1 : size() / 64.0;
        double[] counts = getChanges(session, index, 0, this.size(), jump);
        // For sparse sampling a second, denser pass runs from slot jump to 5*jump at step jump/4.
        // For example, with jump 10 it covers slots 10 to 50 at step 2.5; with 64000 rows in 640
        // slots the factor is 100*10/16 = 62.5. A zero count from the first pass is raised to 1 so
        // the product is not lost.
        if (jump >= 4) {
            double[] counts2 = getChanges(session, index, (int) jump, (int) jump * 5, jump / 4.0);
            double factor = rowCount/ this.size() * jump / 16.0;
            for (int i = 0; i < counts.length; i++) {
                if(counts[i] == 0){
                    counts[i] = 1.0;
                }
                counts[i] *= counts2[i] * factor;
            }
        } else {
            // One sampled change stands for every row between two samples. For example, 3200 rows
            // in 32 slots with jump 1 gives factor 100.
            double factor = rowCount/ this.size() * jump;
            for (int i = 0; i < counts.length; i++) {
                counts[i] *= factor;
            }
        }
        // A change count becomes rows per value. With no change counted, all rows share one value.
        // Continuing the example, 10 changes scaled to 1000 give 3200/1000 = 3.2, and no result
        // falls below 1.
        for (int i = 0; i < counts.length; i++) {
            if(counts[i] == 0){
                counts[i] = rowCount;
            }else{
                counts[i] = rowCount / counts[i];
            }

            if(counts[i] < 1.0){
                counts[i] = 1.0;
            }
        }
        return counts;
    }

    /**
     * Compares each sampled root key with the previous sample and lets compareRowForChange update
     * counts from the two rows' data. The step is at least 1 and positions are truncated, so start
     * 0, end 10 and jump 2.5 sample slots 0, 2, 5 and 7.
     */
    private double[] getChanges(Session session, IndexHX index, int start, int end, double jump) {
        double[] counts = new double[index.getColumnCount()];
        if (jump < 1.0) {
            jump = 1;
        }
        Row last= rootIndex.get(start);
        for (double t=start+jump; (int) t < end; t += jump) {
            Row next=this.getRootIndex().get((int) t);
            index.compareRowForChange(session, last.getData(), next.getData(), counts);
            last=next;
        }
        return counts;
    }

    /**
     * Compacts sub-indexes by merging each later one into the one at finalSize, which advances
     * once it is full. slot stays put while its sub-index still holds rows, so that sub-index is
     * drained over several passes. Trailing empty slots are then dropped and every root key is
     * refreshed.
     */
    public void mergeIndexes() {

        int finalSize = 0;
        // Zero or one sub-index leaves nothing to merge into.
        if (rootIndex.size() <= 1) {
            return;
        }
        for (int slot = 1; slot < rootIndex.size(); ) {
            BaseIndex index1 = rootIndex.getIndex(subIndexStore, finalSize,  true);
            BaseIndex index2 = rootIndex.getIndex(subIndexStore, slot,  true);

            // Both sub-indexes were fetched with keep true, so both are released right after the
            // merge.
            index1.merge(index2);
            index1.keepInMemory(false);
            index2.keepInMemory(false);

            // A full target is finished, and later merges go to the next slot.
            if (index1.count == index1.capacity) {
                finalSize++;
            }

            // While index2 still holds rows and has not become the target itself, the loop repeats
            // with the same slot.
            if (index2.count != 0 && finalSize != slot) {
                continue;
            }

            slot++;
        }

        // finalSize has counted only full targets; a partly filled last target also stays.
        if (rootIndex.getIndex(subIndexStore, finalSize,  false).count != 0) {
            finalSize++;
        }

        while (finalSize < rootIndex.size()) {
            rootIndex.remove(finalSize);
        }

        // Merging moves rows between slots, so each slot's root key must be rebuilt from its
        // sub-index's current last row.
        for (int i = 0; i < rootIndex.size(); i++) {
            BaseIndex index = rootIndex.getIndex(subIndexStore, i,  false);

            rootIndex.setFromMaxKey(index, i);
        }
    }

    /**
     * Returns true when each sub-index reports -1 from getUnsorted, its last row is the same Row
     * object as its slot's root key, and its first row sorts after the previous sub-index's last
     * row. The loop stops at the first failed check.
     */
    boolean checkIndexes(Session session) {

        int unsorted = -1;
        boolean check = true;
        boolean order = true;
        boolean rowOrder = true;

        for (int i = 0; i < rootIndex.size(); i++) {
            BaseIndex index = rootIndex.getIndex(subIndexStore, i, false);

            unsorted = index.getUnsorted(session);
            // The last row and the root key are compared by reference, not by key value.
            check     = index.get(index.count - 1) == rootIndex.get(i);

            if (i != 0) {
                BaseIndex prev = rootIndex.getIndex(subIndexStore, i - 1, false);
                order = rootIndex.rowComparator.compare(session, index.get(0),
                        prev.get(prev.count - 1)) > 0;
            }

            if (unsorted != -1 || !check || !order || !rowOrder) {
                break;
            }
        }

        return unsorted == -1 && check && order && rowOrder;
    }

    /**
     * Tells whether key falls strictly between root keys i-1 and i. Slot 0 has no lower bound and
     * slot size() has no upper bound, so a key equal to a root key fails. For example, with root
     * keys 10 and 20, key 15 passes for i=1.
     */
    boolean checkKeySlot(Session session, Row key, int i) {

        boolean less          = i == 0;
        boolean more;
        if (!less) {
            Row lastKey = rootIndex.get(i - 1);
            less = rootIndex.rowComparator.compare(session, key, lastKey) > 0;
        }

        more = i == rootIndex.size();
        if (!more) {
            Row nextKey = rootIndex.get(i);
            more = rootIndex.rowComparator.compare(session, key, nextKey) < 0;
        }

        return less && more;
    }
}
