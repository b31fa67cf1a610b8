/*
 * Stores rows in a paged index whose PagedIndexAccessor root keeps one max key per sub-index. The
 * insert paths find a slot, divide a full sub-index and retry by recursion, then refresh the root
 * key and the total row count under the write lock. Divides, unique inserts and removals report
 * their positions to IndexIterators for the open iterators. The query paths take the read lock,
 * locate a slot and a position, and pass them to findRow, which checks the match, skips rows
 * canRead rejects and crosses sub-index boundaries. searchCost delegates to the accessor's
 * sampling.
 */
package com.zalbevia.index;

import org.hsqldb.OpTypes;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.index.IndexHX;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.navigator.RowIterator;
import org.hsqldb.persist.PersistentStore;

/**
 * Rows live in sub-indexes of bounded capacity, and the root index keeps each sub-index's max key.
 * Lookups set the session's Context first, because findSlot and the sub-index searches read
 * the key from it.
 */
public class PagedObjectSetIndex extends PagedBaseIndex {

    /**
     * Passed to every Context.setCompare and to searchCost. Its uniqueness and column count also
     * decide fixedMatch.
     */
    IndexHX         metaIndex;
    /**
     * Builds the row iterators and is told of each divide, insert and delete.
     */
    IndexIterators iterators;

    /**
     * Result codes of addUniqueShared; addUniqueX turns the retry code into a full addUnique call.
     */
    private final static int sharedOpFailure = 0;
    private final static int sharedOpSuccess = 1;
    private final static int sharedOpRetry   = 2;

    public PagedObjectSetIndex(IndexHX metaIndex, RowComparator rowComparator,
                               RowComparator dataComparator, RowComparator objectComparator,
                               PersistentStore selfStore, PersistentStore rowStore, PersistentStore subIndexStore,
                               PersistentStore objectListStore, boolean persistent,
                               BaseIndex rootIndex, boolean addIndex
    ) {

        super(rowComparator, dataComparator, objectComparator, selfStore, rowStore, subIndexStore, objectListStore, persistent);

        this.metaIndex = metaIndex;

        this.iterators = new IndexIterators(this);

        // The root index comes from the caller. With addIndex set, an empty sub-index is placed at
        // slot 0, so the insert paths have a sub-index to fetch.
        indexAccessor = PagedIndexAccessor.newMasterIndex(subIndexStore, objectListStore);
        indexAccessor.rootIndex = rootIndex;

        if(addIndex){
            BaseIndex baseIndex = newSubIndex();
            baseIndex.keepInMemory(false);
            indexAccessor.getRootIndex().setIndex(baseIndex, 0);
        }
    }

    //--------- insert into index
    public boolean addSorted(Session session, Row rowToAdd) {

        writeLock.lock();

        try {
            int lastPos = indexAccessor.size() - 1;
            BaseIndex baseIndex = indexAccessor.getSubIndex(lastPos, true);

            if (baseIndex.count == baseIndex.capacity) {
                baseIndex.keepInMemory(false);
                // divideIndex returns the slot of the new sub-index, which updateForDivide needs
                // along with the old slot to remap iterators.
                int newPos = divideIndex(lastPos);
                iterators.updateForDivide(lastPos, newPos);
                // retry now that the full sub-index has been divided
                return addSorted(session, rowToAdd);
            }

            boolean success = baseIndex.addSorted(session, rowToAdd);
            baseIndex.keepInMemory(false);
            if (!success) {
                return addUnique(session, rowToAdd);
            }
            // setFromMaxKey refreshes this slot's root key after the row went in.
            indexAccessor.setFromMaxKey(baseIndex, lastPos);
            indexAccessor.getRootIndex().totalRowCount++;

            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds the row at its sorted position, dividing the target sub-index when it is full.
     */
    public void add(Session session, Row row) {

        // findSlot below reads this row's key from the session's Context.
        Context.get(session).setCompare(metaIndex, rowComparator, row);
        writeLock.lock();

        try {
            int pos = indexAccessor.findSlot(session);
            if (pos == indexAccessor.size() && indexAccessor.size() != 0
            ) { // past the last key: add to the last sub-index
                pos--;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, true);

            if (baseIndex.count == baseIndex.capacity) { // full: divide and retry
                baseIndex.keepInMemory(false);
                int newPos = divideIndex(pos);
                iterators.updateForDivide(pos, newPos);
                add(session, row);
                return;
            }

            // This path does not pass through insertIntoIndex, so no equal-key test is made here.
            baseIndex.add(row);
            baseIndex.keepInMemory(false);
            // Any row may raise the slot's max, so the root key is refreshed on every add.
            // addUnique refreshes it only when the row landed last.
            indexAccessor.setFromMaxKey(baseIndex, pos);
            indexAccessor.getRootIndex().totalRowCount++;
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Tries the insert through addUniqueShared first. It falls back to addUnique only when the
     * shared path cannot place the row.
     */
    public boolean addUniqueX(Session session, Row row) {

        // addUniqueShared searches without setting the Context itself; addUnique sets it again on
        // the retry path.
        Context.get(session).setCompare(metaIndex, rowComparator, row);

        int result = addUniqueShared(session, row);
        if (result == sharedOpRetry) {
            return addUnique(session, row);
        }

        return result == sharedOpSuccess;
    }

    /**
     * Never divides a sub-index or rewrites a root key. Any case that would need either returns
     * sharedOpRetry: fewer than two sub-indexes, a key past the last root key, or a full target.
     * It changes a sub-index and the row count, so it holds the write lock.
     */
    public int addUniqueShared(Session session, Row row) {

        writeLock.lock();

        try {
            if (indexAccessor.size() < 2) {
                return sharedOpRetry;
            }

            int pos = indexAccessor.findSlot(session);
            if (pos == indexAccessor.size()) {
                return sharedOpRetry;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, true);
            if (baseIndex.count == baseIndex.capacity) {
                baseIndex.keepInMemory(false);
                return sharedOpRetry;
            }

            // nullInKey is passed as false here. A negative position is a refusal by
            // insertIntoIndex and is reported as failure, not as a retry.
            int insertPos = insertIntoIndex(session, row, baseIndex, false);
            if (insertPos < 0) {
                return sharedOpFailure;
            }

            iterators.updateForInsert(pos, insertPos);

            indexAccessor.getRootIndex().totalRowCount++;

            return sharedOpSuccess;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Inserts the row unless the unique check finds an equal key, and returns false when the row
     * is refused. On a unique comparator, a key with any null column skips that check.
     */
    public boolean addUnique(Session session, Row row) {

        // The comparison context is set here and used to enforce the unique constraint.
        Context.get(session).setCompare(metaIndex, rowComparator, row);

        writeLock.lock();

        try {
            // For example, with key map {2, 5} and row data whose column 5 is null, nullInKey
            // becomes true and insertIntoIndex skips the equal-key test.
            boolean nullInKey = false;
            if (rowComparator.isUnique()) {
                int[] columns = rowComparator.getKeyMap();
                Object[] rowData = row.getData();
                for (int i = 0; i < columns.length; i++) {
                    if (rowData[columns[i]] == null) {
                        nullInKey = true;
                        break;
                    }
                }
            }
            int pos = indexAccessor.findSlot(session);
            if (pos == indexAccessor.size()
                    && indexAccessor.size() != 0) { // past the last key: add to the last sub-index
                pos--;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, true);

            if (baseIndex.count == baseIndex.capacity) { // full: divide and retry
                baseIndex.keepInMemory(false);
                int newPos = divideIndex(pos);
                iterators.updateForDivide(pos, newPos);
                // The recursive call runs again while the write lock is still held by this call.
                return addUnique(session, row);
            }

            int insertPos = insertIntoIndex(session, row, baseIndex, nullInKey);
            if (insertPos < 0) {
                return false;
            }

            // Only a row inserted at the end can change the slot's max key, so the root key is
            // rewritten only in that case.
            boolean addedLast    = insertPos == baseIndex.count - 1;

            iterators.updateForInsert(pos, insertPos);

            if (addedLast) {
                indexAccessor.setFromMaxKey(baseIndex, pos);
            }

            indexAccessor.getRootIndex().totalRowCount++;

            return true;
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * Returns the insert position, or -1 when the row is refused. With multiversion rows it does
     * its own binary search and equal-key test and then calls insertSorted; otherwise it defers to
     * the sub-index's addUnique. Both branches release the sub-index from memory.
     */
    private int insertIntoIndex(Session session, Row rowToAdd, BaseIndex baseIndex, boolean nullInKey) {

        // A null session never reaches the transaction manager and takes the sub-index's own
        // addUnique.
        if (session != null && session.database.txManager.isMVRows()) {
            int position  = baseIndex.binarySlotSearch(session);
            boolean canInsert = true;

            if (rowComparator.isUnique() && !nullInKey) {
                // Row-ID comparison is switched off only around hasEqualKey and is switched back
                // on before the insert.
                Context.get(session).compareRowID(false);

                if (baseIndex.hasEqualKey(session, position)) {
                    canInsert = false;
                }

                Context.get(session).compareRowID(true);
            }

            if (canInsert) {
                baseIndex.insertSorted(session, rowToAdd, position);
            }

            baseIndex.keepInMemory(false);

            if (canInsert) {
                return position;
            }

            return -1;
        }else{
            int position = baseIndex.addUnique(session, rowToAdd, true);
            baseIndex.keepInMemory(false);
            return position;
        }

    }

    /**
     * Finds the row's slot and exact position and removes it. Returns false when the key is past
     * the last slot or the sub-index has no matching entry.
     */
    public boolean remove(Session session, Row row) {
        Context.get(session).setCompare(metaIndex, rowComparator, row);

        writeLock.lock();

        try {
            int pos = indexAccessor.findSlot(session);
            if (pos == indexAccessor.size()) {
                return false;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, true);
            int position = baseIndex.find(session);
            if (position == -1) {
                baseIndex.keepInMemory(false);
                return false;
            }

            // Removing the last row lowers the slot's max key, so the root key is refreshed only
            // then.
            boolean wasLast = position == baseIndex.count - 1;
            baseIndex.remove(position);
            iterators.updateForDelete(pos, position);
            baseIndex.keepInMemory(false);
            if (wasLast) {
                indexAccessor.setFromMaxKey(baseIndex, pos);
            }

            // An emptied sub-index is dropped from the root, and the iterators are told its slot
            // is gone.
            if (baseIndex.count == 0) {
                indexAccessor.remove(pos);
                iterators.updateForDelete(pos);
            }

            indexAccessor.getRootIndex().totalRowCount--;
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    //--------- query by index
    public RowIterator first(Session session, int match) {

        readLock.lock();

        try {
            if (getRowCount() == 0) {
                return IndexIterators.emptyIterator;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(0, false);

            // A null session skips findRow, so the iterator is built at the first row without
            // calling canRead.
            if (session == null) {
                return iterators.new IndexRowIterator(session, baseIndex, 0, 0, 0, 0, false, false, false);
            } else {
                return findRow(session, baseIndex, 0, 0, 0, match, 0, false, false, false);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Starts at the last position of the last sub-index, and findRow walks backwards because
     * reversed is passed as true.
     */
    public RowIterator last(Session session, int match) {

        readLock.lock();

        try {
            if (getRowCount() == 0) {
                return IndexIterators.emptyIterator;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(indexAccessor.size() - 1, false);
            int rBound = baseIndex.size();

            if (rBound == 0) {
                return IndexIterators.emptyIterator;
            }

            return findRow(session, baseIndex, indexAccessor.size() - 1, rBound - 1, 0, match, 0, false, false,
                    true);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Row IDs are left out of comparisons during the search, and each return path switches them
     * back on.
     */
    public RowIterator findFirst(Session session, Row row) {

        Context.get(session).setCompare(metaIndex, rowComparator, row);
        Context.get(session).compareRowID(false);

        readLock.lock();

        try {
            int pos = indexAccessor.findSlot(session);
            if (pos == indexAccessor.size()) {
                Context.get(session).compareRowID(true);
                return IndexIterators.emptyIterator;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, false);
            int position = baseIndex.findFirst(session);

            Context.get(session).compareRowID(true);


            if (position == -1) {
                return IndexIterators.emptyIterator;
            }

            return iterators.new IndexRowIterator(session, baseIndex, pos, position, 0, 0, false, false, false);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Searches by the first count entries of cols with compareType and direction, and passes the
     * found slot and position to findRow, which applies the match and canRead checks.
     */
    public RowIterator findFirst(Session session, Object[] data, int[] cols, int count, int match, int compareType, boolean[] rowColMap, boolean reversed) {

        Context.get(session).setCompare(metaIndex, data, cols, count, compareType, reversed);

        readLock.lock();

        try {
            // Uses the accessor's direction-aware findSlot, which corrects the slot for reversed
            // EQUAL and SMALLER searches.
            int pos = indexAccessor.findSlot(session, compareType, reversed);
            if (pos == indexAccessor.size()) {
                return IndexIterators.emptyIterator;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, false);
            int position        = baseIndex.findFirst(session, compareType, reversed);

            if (position == -1) {
                return IndexIterators.emptyIterator;
            }


            // fixedMatch holds only for EQUAL on a unique index with every index column
            // given, none of them null: a unique index holds any number of null keys.
            boolean fixedMatch = compareType == OpTypes.EQUAL && metaIndex.isUnique()
                    && (count
                    == metaIndex.getColumnCount()) && !ArrayUtil.hasNull(data, cols);
            // True only when the requested columns are limited to the comparator's single
            // primitive column.
            boolean primitiveRetrieve = hasRowColumns(rowColMap);
            // SMALLER and SMALLER_EQUAL are accepted only for reversed searches.
            if ((compareType == OpTypes.SMALLER || compareType == OpTypes.SMALLER_EQUAL) && !reversed) {

                throw org.hsqldb.error.Error.runtimeError(ErrorCode.U_S0500, "POSIDX param mismatch");

            }

            return findRow(session, baseIndex, pos, position, count, match, compareType, fixedMatch,
                    primitiveRetrieve, reversed);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Moves the iterator past its current group of leading values, looking first inside its
     * current sub-index and then through a new slot search. data holds the current key, and
     * distinctCount says how many index columns form it; for example, a forward iterator with
     * distinctCount 1 looks for the first row whose first column is greater. On failure both
     * iterator positions become -1.
     */
    public boolean findNextDistinct(Session session, IndexIterators.IndexRowIterator iterator, Object[] data) {

        int compareType;

        if (iterator.isReversed) {
            compareType = OpTypes.SMALLER;
        } else {
            compareType = OpTypes.GREATER;
        }

        Context.get(session).setCompare(metaIndex, data, metaIndex.getColumns(),
                iterator.distinctCount, compareType, iterator.isReversed);

        BaseIndex index = indexAccessor.getSubIndex(iterator.masterPosition, false);
        // Searching the current sub-index first avoids a root search when the next value is on the
        // same page.
        int pos = index.findFirst(session, compareType, iterator.isReversed);

        if (pos >= 0) {
            iterator.subPosition = pos;

            return true;
        }

        int slot = indexAccessor.findSlot(session, compareType, iterator.isReversed);

        if (slot == indexAccessor.size()) {
            iterator.masterPosition = -1;
            iterator.subPosition = -1;

            return false;
        }

        index = indexAccessor.getSubIndex(slot, false);
        pos = index.findFirst(session, compareType, iterator.isReversed);

        if (pos == -1) {
            iterator.masterPosition = -1;
            iterator.subPosition = -1;

            return false;
        }

        iterator.masterPosition = slot;
        iterator.subPosition = pos;

        return true;
    }

    /**
     * Finds the first row from base at position that canRead accepts, stepping by one in the
     * chosen direction and moving to neighbouring slots at each sub-index boundary. When count is
     * positive each visited row must match the first count columns, or the search ends empty. For
     * example, GREATER with count 2 checks only the first column.
     */
    private RowIterator findRow(Session session, BaseIndex base, int pos,
                                      int position, int count, int matchCount, int compareType,
                                      boolean fixedMatch, boolean primitiveRetrieve, boolean reversed) {

        // For compare types other than EQUAL and IS_NULL, one column fewer is checked for equality.
        if (compareType != OpTypes.EQUAL && compareType != OpTypes.IS_NULL) {
            count--;
        }

        // bound is one step past the end in the walking direction: -1 when reversed, size() when
        // forward.
        int increment = reversed ? -1
                : 1;
        int bound = reversed ? -1
                : base.size();

        // The start can already sit on the bound, for example position 0 in an empty sub-index
        // going forward; then the walk begins at the next slot.
        while (position == bound) {
            pos += increment;

            if (pos < 0 || pos == indexAccessor.size()) {
                return IndexIterators.emptyIterator;
            }

            base = indexAccessor.getSubIndex(pos, false);
            position = reversed ? base.size() - 1
                    : 0;
            bound = reversed ? -1
                    : base.size();
        }

        while (position != bound) {
            if (count > 0) {
                // setEqualityMatchCount limits base.compare to the first count columns. Because
                // rows are sorted, the first mismatch ends the matching range.
                Context.get(session).setEqualityMatchCount(count);

                if(base.compare(session, position) != 0){
                    return IndexIterators.emptyIterator;
                }
            }

            // Rows that canRead rejects for this session are skipped instead of ending the search.
            if (base.canRead(session, position)) {
                return iterators.new IndexRowIterator(session, base, pos, position, compareType, matchCount,
                        fixedMatch, primitiveRetrieve, reversed);
            }

            position += increment;
            while (position == bound) {
                pos += increment;

                if (pos < 0 || pos == indexAccessor.size()) {
                    return IndexIterators.emptyIterator;
                }

                base = indexAccessor.getSubIndex(pos, false);
                position = reversed ? base.size() - 1
                        : 0;
                bound = reversed ? -1
                        : base.size();
            }
        }

        return IndexIterators.emptyIterator;
    }

    /**
     * Compares with the given index instead of metaIndex, always EQUAL on every column in cols,
     * and returns true as soon as the found sub-index holds a matching entry.
     */
    public boolean exists(Session session, IndexHX index, Object[] data, int[] cols) {
        Context.get(session).setCompare(index, data, cols, cols.length, OpTypes.EQUAL, false);

        readLock.lock();

        try {
            int pos = indexAccessor.findSlot(session);

            if (pos == indexAccessor.size()) {
                return false;
            }

            BaseIndex baseIndex = indexAccessor.getSubIndex(pos, false);
            int position = baseIndex.find(session);
            if (position == -1) {
                return false;
            }

            return true;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * True only for a persistent index whose comparator allows single-column primitive retrieval
     * and whose rowColMap requests no column except that first column. A map that requests no
     * column at all also passes.
     */
    public boolean hasRowColumns(boolean[] rowColMap) {

        if (rowColMap == null) {
            return false;
        }

        if (isPersistent && rowComparator.isPrimitiveSingleColumnRetrieve()) {
            int col = rowComparator.getFirstColumnIndex();

            for (int i = 0; i < rowColMap.length; i++) {
                if (rowColMap[i] && i != col) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }



    /**
     * Returns one estimate per metaIndex column, as computed by the accessor.
     */
    public double[] searchCost(Session session) {
        return indexAccessor.searchCost(session, metaIndex);
    }

}
