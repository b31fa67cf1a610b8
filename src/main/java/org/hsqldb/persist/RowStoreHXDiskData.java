/*
 * Text-table variant of the disk row store, whose cache is cast to TextCache when rows are read.
 * Rows are sized with the shared cache.rowOut under the cache write lock, and inserted rows are
 * saved to the file only at commit. Commit and rollback unindex and evict rows, but release no
 * table space and use no position-keyed action map. The cache and table space arrive through
 * setCache rather than the constructor.
 */
package org.hsqldb.persist;

import java.io.IOException;

import org.hsqldb.HsqlException;
import org.hsqldb.Row;
import org.hsqldb.RowAction;
import org.hsqldb.RowHXDiskData;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.TransactionManager;
import org.hsqldb.error.Error;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.rowio.RowInputInterface;

public class RowStoreHXDiskData extends RowStoreHXDisk {

    public RowStoreHXDiskData(PersistentStoreCollection manager, Table table) {
        super(manager, table);
    }

    /**
     * Unlike the parent, the storage size is the real size with no storage rounding. The cache
     * write lock is held because cache.rowOut is shared.
     */
    public void add(Session session, CachedObject row, boolean tx) {

        cache.writeLock.lock();

        try {
            int rowSize = row.getRealSize(cache.rowOut);

            row.setStorageSize(rowSize);
            row.setPos(tableSpace.getFilePosition(rowSize, false));

            if (tx) {
                // The insert action is recorded only when tx is true; no position-keyed
                // map is involved.
                RowAction.addInsertAction(session, table, (Row) row);
            }

            cache.add(row);
        } finally {
            cache.writeLock.unlock();
        }
    }

    public CachedObject get(RowInputInterface in) {

        try {
            // The row takes its position and size from the input and is marked unchanged, since it
            // matches the file. It is then registered with the text cache.
            RowHXDiskData r = new RowHXDiskData(this, table, in);

            r.setPos(in.getPos());
            r.setStorageSize(in.getSize());
            r.setChanged(false);

            ((TextCache) cache).addInit(r);

            return r;
        } catch (IOException e) {
            throw Error.error(ErrorCode.TEXT_FILE_IO, e);
        }
    }

    /**
     * Refills the data of an existing row object in place instead of building a new one.
     */
    public CachedObject get(CachedObject object, RowInputInterface in) {

        try {
            RowHXDiskData r = (RowHXDiskData) object;

            r.setData(RowHXDiskData.getRowData(table, in));

            return r;
        } catch (IOException e) {
            throw Error.error(ErrorCode.TEXT_FILE_IO, e);
        }
    }

    public CachedObject getNewCachedObject(Session session, Object object,
                                           boolean tx) {

        CachedObject row = new RowHXDiskData(this, table, (Object[]) object);

        add(session, row, tx);

        return row;
    }

    public void indexRow(Session session, Row row) {
        super.indexRow(session, row);
    }

    public void set(CachedObject object) {}

    public void removeAll() {

        elementCount.set(0);
        ArrayUtil.fillArray(accessorList, null);
    }

    public void remove(CachedObject object) {
        cache.remove(object);
    }

    /**
     * An HsqlException from saveRow is caught and not rethrown, so the commit goes on.
     */
    public void commitPersistence(CachedObject row) {

        try {
            cache.saveRow(row);
        } catch (HsqlException e) {}
    }

    public void commitRow(Session session, Row row, int changeAction, int txModel) {

        // An insert is written to the file at commit, and a delete is removed from the file.
        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                commitPersistence(row);
                break;

            case RowAction.ACTION_DELETE :
                cache.removePersistence(row);
                break;

            case RowAction.ACTION_DELETE_FINAL :
                // Comes only outside LOCKS, where the deleted row is still indexed.
                if (txModel != TransactionManager.LOCKS) {
                    delete(session, row);
                    remove(row);
                }
                break;

            case RowAction.ACTION_INSERT_DELETE :
                if (txModel == TransactionManager.LOCKS) {
                    remove(row);
                } else {
                    delete(session, row);       // memory cleanup of indexes
                    remove(row);
                }
                break;
        }
    }

    /**
     * Outside LOCKS, rolling back an insert or a delete does nothing here.
     */
    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                if (txModel == TransactionManager.LOCKS) {
                    delete(session, row);
                    remove(row);
                }
                break;

            case RowAction.ACTION_DELETE :
                if (txModel == TransactionManager.LOCKS) {
                    indexRow(session, row);
                }
                break;

            case RowAction.ACTION_INSERT_DELETE :
                if (txModel == TransactionManager.LOCKS) {
                    remove(row);
                } else {
                    delete(session, row);       // memory cleanup of indexes
                    remove(row);
                }

                break;
        }
    }

    public void setCache(DataFileCache cache) {

        this.cache      = cache;
        // Uses the default table space id, not the table's own space id.
        this.tableSpace = cache.spaceManager.getTableSpace(DataSpaceManager.tableIdDefault);
    }

    /**
     * Closes the table's text cache through the logger. Unlike the parent, it makes no store count
     * change.
     */
    public void release() {

        ArrayUtil.fillArray(accessorList, null);
        table.database.logger.closeTextCache((Table) table);

        cache = null;
    }
}
