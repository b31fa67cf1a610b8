/*
 * Keeps a table's rows in a disk data file cache, with one paged index root per index held in
 * accessorList. Adding a row sizes it, takes a file position from the table space and puts it in
 * the cache. When the transaction manager uses multiversion rows, each pending RowAction is kept
 * in rowActionMap under the row's file position, and the map's write lock guards it. Commit and
 * rollback log changes, unindex rows, drop their actions and free their space. moveDataToSpace
 * rewrites rows and then index pages at new positions, maps old positions to new ones, and reloads
 * the roots from there.
 */
package org.hsqldb.persist;

import com.zalbevia.index.BaseIndex;
import com.zalbevia.index.PagedBaseIndex;
import com.zalbevia.index.PagedObjectSetIndex;

import java.io.IOException;

import org.hsqldb.HsqlException;
import org.hsqldb.Row;
import org.hsqldb.RowAction;
import org.hsqldb.RowHXDisk;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.TransactionManager;
import org.hsqldb.error.Error;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.index.Index;
import org.hsqldb.index.IndexHX;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.DoubleIntIndex;
import org.hsqldb.lib.LongKeyHashMap;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.navigator.RowIterator;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

/**
 * Disk based RowStore whose indexes are paged HX index structures.
 */
public class RowStoreHXDisk extends RowStoreBase {

    /**
     * Bound by the public constructor and set to null by release. The cache's store count goes up
     * by one on binding and down by one on release.
     */
    DataFileCache      cache;
    /**
     * A duplicate of the cache's row output, used only in add to size rows. It is separate from
     * cache.rowOut, which moveDataToSpace resets and fills.
     */
    RowOutputInterface rowOut;

    /**
     * Maps a row's file position to its pending RowAction. Entries are added only when isMVRows()
     * is true. Its write lock is the store's writeLock.
     */
    public LongKeyHashMap rowActionMap;

    /**
     * Runs the protected constructor first, which sets the table, the index arrays and
     * registration. It then binds the cache, the row sizer and the table space for the table's
     * space id.
     */
    public RowStoreHXDisk(PersistentStoreCollection manager,
                        DataFileCache cache, Table table) {

        this(manager, table);

        this.cache = cache;

        rowOut = cache.rowOut.duplicate();

        cache.adjustStoreCount(1);

        tableSpace = cache.spaceManager.getTableSpace(table.getSpaceID());

        rowActionMap = new LongKeyHashMap(8);
    }

    /**
     * Sets no cache, rowOut, tableSpace or rowActionMap. Anything built through this constructor
     * must supply those itself, as the subclass does through setCache.
     */
    protected RowStoreHXDisk(PersistentStoreCollection manager,
                           Table table) {

        database   = table.database;
        this.manager    = manager;
        this.table = table;
        indexList      = table.getIndexList();
        // One slot per index, holding that index's root wrapper. Slots are filled by setAccessor
        // and cleared by removeAll and release.
        accessorList   = new CachedObject[indexList.length];
        accessorStore  = new PersistentStore[indexList.length];

        manager.setStore(table, this);
    }

    public boolean isMemory() {
        return false;
    }

    public int getAccessCount() {
        return cache.getAccessCount();
    }

    public void set(CachedObject object) {

        // When a row is loaded into memory, this reattaches any pending action stored for its
        // position. With no entry, rowAction becomes null.
        if (database.txManager.isMVRows()) {
            RowAction action =
                (RowAction) rowActionMap.get(object.getPos());

            ((Row) object).rowAction = action;
        }
    }

    public CachedObject get(long pos) {
        return cache.get(pos, this, false);
    }

    public CachedObject get(long pos, boolean keep) {
        return cache.get(pos, this, keep);
    }

    public CachedObject get(CachedObject object, boolean keep) {
        return cache.get(object, this, keep);
    }

    public void add(Session session, CachedObject object,
                    boolean tx) {

        // getRealSize measures the serialised row, and getStorageSize turns that into the size
        // actually reserved in the file.
        int rowSize = object.getRealSize(rowOut);
        int size    = rowOut.getStorageSize(rowSize);

        object.setStorageSize(size);
        // The position must be set before the action is stored, because the map is keyed by
        // row.getPos().
        object.setPos(tableSpace.getFilePosition(size, false));

        if (tx) {
            Row row = (Row) object;
            RowAction action = new RowAction(session, table, RowAction.ACTION_INSERT, row, null);
            row.rowAction = action;

            if (database.txManager.isMVRows()) {
                rowActionMap.put(row.getPos(), action);
            }
        }

        cache.add(object);
    }

    /**
     * A position with no map entry has no pending change, so it is readable by every session.
     * colMap is not consulted here.
     */
    public boolean canRead(Session session, long pos, int mode,
                           int[] colMap) {

        if (database.txManager.isMVRows()) {
            RowAction action = (RowAction)rowActionMap.get(pos);
            return action == null ? true : action.canRead(session, mode);
        }

        return true;
    }

    /**
     * A row that cannot be read is a data file error.
     */
    public CachedObject get(RowInputInterface in) {

        // An HsqlException from row construction passes through unchanged. Only an IOException is
        // wrapped as a data file error.
        try {
            return new RowHXDisk(table, in);
        } catch (HsqlException e) {
            throw e;
        } catch (IOException io) {
            throw Error.error(ErrorCode.DATA_FILE_ERROR, io);
        }
    }

    public CachedObject getNewCachedObject(Session session, Object object,
            boolean tx) {

        CachedObject row = new RowHXDisk(table, (Object[]) object);
        add(session, row, tx);

        return row;
    }

    public void indexRow(Session session, Row row) {

        // If indexing throws, the insert action that add stored for this position is dropped, so
        // no map entry is left for an unindexed row. The exception is then rethrown.
        try {
            super.indexRow(session, row);
        } catch (HsqlException e) {
            if (database.txManager.isMVRows()) {
                rowActionMap.remove(row.getPos());
            }
            throw e;
        }
    }

    /**
     * Resets the count and the roots without evicting rows one by one. The table's whole space is
     * freed in a single call.
     */
    public void removeAll() {

        elementCount.set(0);
        ArrayUtil.fillArray(accessorList, null);

        cache.spaceManager.freeTableSpace(tableSpace.getSpaceID());
    }

    /**
     * Needs the position and storage size still set, since the space release uses both.
     */
    public void remove(CachedObject object) {

        cache.remove(object);
        tableSpace.release(object.getPos(), object.getStorageSize());
    }

    public void commitPersistence(CachedObject row) {}

    /**
     * Inserts and deletes are logged as statements. Under LOCKS a deleted row's space is freed at
     * commit. Under other models it stays until ACTION_DELETE_FINAL.
     */
    public void commitRow(Session session, Row row, int changeAction, int txModel) {

        Object[] data = row.getData();

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                database.logger.writeInsertStatement(session, row, (Table) table);
                break;

            case RowAction.ACTION_DELETE :
                database.logger.writeDeleteStatement(session, (Table) table, data);

                if (txModel == TransactionManager.LOCKS) {
                    remove(row);
                }
                break;

            case RowAction.ACTION_DELETE_FINAL :
                // The deleted row is visible to no transaction now. It is unindexed, its action
                // dropped, and its space freed, with index removal before remove.
                delete(session, row);

                if (database.txManager.isMVRows()) {
                    rowActionMap.remove(row.getPos());
                }

                remove(row);

                break;

            case RowAction.ACTION_INSERT_DELETE :
                if (txModel == TransactionManager.LOCKS) {
                    remove(row);
                }
                break;
        }
    }

    /**
     * Undoing an insert unindexes the row, drops its action and frees its space. Undoing a delete
     * matters only under LOCKS, where the row was unindexed at delete time.
     */
    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                delete(session, row);

                if (database.txManager.isMVRows()) {
                    rowActionMap.remove(row.getPos());
                }

                remove(row);

                break;

            case RowAction.ACTION_DELETE :
                if (txModel == TransactionManager.LOCKS) {
                    // The row is fetched with keep set to true, so an in-memory copy is pinned.
                    // The pin is released before the row goes back into the indexes.
                    row = (Row) get(row, true);
                    row.keepInMemory(false);
                    indexRow(session, row);
                }
                break;

            case RowAction.ACTION_INSERT_DELETE :
                // Outside LOCKS the row is still indexed and still has an action entry. Both are
                // removed before its space is freed. Under LOCKS only the space is freed.
                if (txModel != TransactionManager.LOCKS) {
                    delete(session, row);

                    if (database.txManager.isMVRows()) {
                        rowActionMap.remove(row.getPos());
                    }
                }

                remove(row);
                break;
        }
    }

    /**
     * Runs under the map write lock and the row's monitor. With no entry,
     * RowAction.addDeleteAction creates an action, which is stored under its own position unless
     * it is null. With an entry, that action is first attached to the row so addDeleteAction
     * extends it. The result of addDeleteAction is returned either way.
     */
    public RowAction addDeleteActionToRow(Session session, Row row, int[] colMap) {

        RowAction action = null;

        writeLock();

        try {
            synchronized (row) {
                action = (RowAction)rowActionMap.get(row.getPos());

                if (action == null) {
                    action = RowAction.addDeleteAction(session, table, row, colMap);

                    if (action != null) {
                        rowActionMap.put(action.getPos(), action);
                    }

                } else {
                    row.rowAction = action;

                    action = RowAction.addDeleteAction(session, table, row, colMap);
                }
            }
        } finally {
            writeUnlock();
        }

        return action;
    }

    /**
     * An entry is dropped only once its action type has become ACTION_NONE. Locking on the action
     * keeps the type steady between the check and the removal.
     */
    public void postCommitAction(Session session, RowAction action) {

        if (database.txManager.isMVRows()) {
            writeLock();

            try {
                synchronized (action) {
                    if (action.getType() == RowAction.ACTION_NONE) {
                        rowActionMap.remove(action.getPos());
                    }
                }
            } finally {
                writeUnlock();
            }
        }
    }

    public DataFileCache getCache() {
        return cache;
    }

    /**
     * Always throws, so the cache stays the one bound in the constructor.
     */
    public void setCache(DataFileCache cache) {

        throw Error.runtimeError(ErrorCode.U_S0500, "RowStoreAVLDisk");
    }

    /**
     * Each index store that exists gets the same manager, so index pages and rows draw space from
     * one table space.
     */
    public void setSpaceManager(TableSpaceManager manager) {

        tableSpace = manager;

        for (int i = 0; i < accessorStore.length; i++) {
            if (accessorStore[i] != null) {
                accessorStore[i].setSpaceManager(manager);
            }
        }
    }

    /**
     * After this, cache is null and the store count is one lower, so no method that uses the cache
     * can run.
     */
    public void release() {

        ArrayUtil.fillArray(accessorList, null);

        cache.adjustStoreCount(-1);

        cache = null;

        elementCount.set(0);
    }

    public void setAccessor(Index key, CachedObject object) {
        accessorList[key.getPosition()] = object;
    }

    /**
     * The old root is evicted from the cache first. An accessor of -1 means the index has no root.
     * Any other value is loaded pinned through the index's store and wrapped.
     */
    public void setAccessor(Index key, long accessor) {

        PagedObjectSetIndex oldAccessorObjectSetIndex = (PagedObjectSetIndex) getAccessor(key);
        if (oldAccessorObjectSetIndex != null) {
            BaseIndex root = oldAccessorObjectSetIndex.getRootIndex();
            cache.remove(root);
        }

        if (accessor == -1) {
            setAccessor(key, null);
        } else {
            IndexHX.IndexStore store = (IndexHX.IndexStore) getAccessorStore(key);
            BaseIndex page = (BaseIndex) cache.get(accessor, store, true);
            PagedObjectSetIndex wrapper = store.getWrapper(page, false);

            accessorList[key.getPosition()] = wrapper;
        }
    }

    public void resetAccessorKeys(Session session, Index[] keys) {
        super.resetAccessorKeys(session, keys);
    }

    /**
     * Only count is kept. The key and aggregateCount are ignored.
     */
    public void setElementCount(Index key, long count,
                                long aggregateCount) {
        elementCount.set(count);
    }

    /**
     * Holds the cache write lock throughout. The overload writes everything to new positions, and
     * each root is then reloaded from the position the lookup gives for its old one. A missing
     * mapping raises a data file error. Old rows and index components are evicted before the swap,
     * because the eviction walks the old roots.
     */
    public void moveDataToSpace() {

        Table table = (Table) this.table;
        long  count = elementCount();

        if (count == 0) {
            return;
        }

        // Starts at the row count and grows to take the positions of the index pages too.
        LongLookup lookup = new DoubleIntIndex((int) count, false);

        cache.writeLock.lock();

        try {
            moveDataToSpace(cache, lookup);

            CachedObject[] newAccessors = new CachedObject[accessorList.length];

            // load the index roots from their new file positions
            for (int i = 0; i < accessorList.length; i++) {
                // The lookup maps an old position to its new one, and returns -1 when the old
                // position was never recorded.
                long pos = lookup.lookup(accessorList[i].getPos());

                if (pos == -1) {
                    throw Error.error(ErrorCode.DATA_FILE_ERROR);
                }

                // The roots are loaded from their new positions, pinned and wrapped through the
                // index store as setAccessor does. newAccessors replaces accessorList at the end.
                IndexHX.IndexStore store = (IndexHX.IndexStore) getAccessorStore(indexList[i]);

                newAccessors[i] = store.getWrapper((BaseIndex) cache.get(pos, store, true), false);
            }

            // drop the rows and index components at their old positions from the cache
            RowIterator it = rowIterator();

            while (it.hasNext()) {
                Row row = it.getNextRow();

                cache.remove(row);
            }

            for (int i = 0; i < accessorList.length; i++) {
                PagedBaseIndex.IndexComponentIterator ccit = ((PagedObjectSetIndex)accessorList[i]).componentIterator();

                while (ccit.hasNext()) {
                    CachedObject accessor = ccit.next();
                    cache.remove(accessor);
                }
            }

            accessorList = newAccessors;
        } finally {
            cache.writeLock.unlock();
        }

        database.logger.logDetailEvent("table written " + table.getName().name);
    }

    /**
     * For each index, space of its total storage size is requested. Only the first index's
     * position is kept, converted to bytes, as the start for writing index pages. Each row then
     * gets a new position, recorded as old to new in the lookup, and is written with the lookup so
     * its references are translated.
     */
    public void moveDataToSpace(DataFileCache dfc, LongLookup lookup) {

        long   position    = 0;
        Index[] indexes    = getAccessorKeys();
        int    indexCount  = indexes.length;
        int    spaceId     = table.getSpaceID();
        TableSpaceManager rowSpace = dfc.spaceManager.getTableSpace(spaceId);

        for (int i = 0; i < indexCount; i++) {
            long size = getIndexStorageSize(i);

            // getFilePosition returns a position in units of the file scale. Multiplying gives
            // bytes, so position 10 with scale 16 becomes byte 160.
            long storagePosition =
                rowSpace.getFilePosition(size, true) *
                    dfc.getDataFileScale();

            if (i == 0) {
                position = storagePosition;
            }
        }

        RowIterator it = rowIterator();

        while (it.hasNext()) {
            CachedObject row = it.getNextRow();
            long pos = rowSpace.getFilePosition(row.getStorageSize(), false);

            lookup.addUnsorted(row.getPos(), pos);

            dfc.rowOut.reset();
            row.write(dfc.rowOut, lookup);
            dfc.saveRowOutput(pos);
        }

        writeTableIndexes(dfc, lookup, position);
    }

    /**
     * Works in two passes. The first gives every index component a new byte position and records
     * it in scale units. The second serialises each component with the lookup, so links between
     * pages resolve to new positions. This needs every position to be assigned before any page is
     * written.
     */
    void writeTableIndexes(DataFileCache dfc, LongLookup lookup,
                             final long position) {

        Index[]     indexes = getAccessorKeys();
        long        pos     = position;

        for (int i = 0; i < indexes.length; i++) {
            PagedObjectSetIndex accessor = (PagedObjectSetIndex)
                getAccessor(indexes[i]);

            if (accessor == null) {
                return;
            }

            // set positions

            PagedBaseIndex.IndexComponentIterator it = accessor.componentIterator();
            while (it.hasNext()) {
                CachedObject objectIn = it.next();

                int oldPos = ( int ) objectIn.getPos();

                // Block components start and end on 4096-byte boundaries. For example, pos 5000
                // with a block of 8192 bytes is raised to 8192 and recorded as 8192 divided by the
                // scale. pos then becomes 16384, which is already aligned.
                if (objectIn.isBlock()) {
                    pos = ArrayUtil.getBinaryMultipleCeiling(pos, 4096);
                }

                lookup.add(oldPos, pos / dfc.getDataFileScale());

                pos += objectIn.getStorageSize();

                if (objectIn.isBlock()) {
                    pos = ArrayUtil.getBinaryMultipleCeiling(pos, 4096);
                }
            }
        }

        pos = position;

        // write out
        for (int i = 0; i < indexes.length; i++) {
            PagedObjectSetIndex accessor = (PagedObjectSetIndex)
                getAccessor(indexes[i]);

            PagedBaseIndex.IndexComponentIterator it = accessor.componentIterator();

            while (it.hasNext()) {
                CachedObject objectIn = it.next();

                long currentPos = lookup.lookup(objectIn.getPos());

                dfc.rowOut.reset();
                objectIn.write(dfc.rowOut, lookup);
                dfc.saveRowOutput(currentPos);
            }
        }
    }

    /**
     * Returns the combined storage size of every component of one index, or 0 when the index has
     * no root.
     */
    long getIndexStorageSize(final int indexNo) {

        Index        index   = getAccessorKeys()[indexNo];
        PagedObjectSetIndex accessor = (PagedObjectSetIndex) getAccessor(
            index);

        if (accessor == null) {
            return 0;
        }

        return (int) accessor.getTotalStorageSize();
    }

    /**
     * Multiplies the first row's size plus 8 bytes per index by the row count. For example, a
     * 100-byte row, 3 indexes and 1000 rows give (100 + 24) * 1000 = 124000. An empty store gives
     * 4096.
     */
    long getStorageSizeEstimate() {

        RowIterator it = rowIterator();

        if (it.hasNext()) {
            return (it.getNextRow().getStorageSize()
                   + indexList.length * 8) * elementCount();
        }

        return 4 * 1024L;
    }

    /**
     * Locks the action map's own write lock. The same lock guards addDeleteActionToRow and
     * postCommitAction.
     */
    public void writeLock(){
        rowActionMap.getWriteLock().lock();
    }

    public void writeUnlock(){
        rowActionMap.getWriteLock().unlock();
    }
}
