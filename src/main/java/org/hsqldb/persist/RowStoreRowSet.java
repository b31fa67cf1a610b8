/*
 * Keeps a table's rows in memory inside a RowSet and builds Row objects on demand from the stored
 * data and the long position the RowSet returns. For non-temporary stores, a LongKeyHashMap keyed
 * by that position holds each row's RowAction when the transaction manager uses MV rows, and the
 * map's write lock guards adds, removals and action updates. Temporary stores create no map, so
 * locking and action tracking are skipped. The RowSet is created lazily by getNewCachedObject, so
 * get, add and remove depend on that call having happened first. commitRow and rollbackRow choose,
 * by action type and transaction model, whether to log, unindex, reindex or drop the row data.
 */
package org.hsqldb.persist;

import com.zalbevia.index.RowSet;

import org.hsqldb.HsqlException;
import org.hsqldb.Row;
import org.hsqldb.RowAction;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.TransactionManager;
import org.hsqldb.index.Index;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongKeyHashMap;
import org.hsqldb.rowio.RowInputInterface;

/**
 * Memory based implementation of PersistentStore that keeps the row data
 * in a RowSet. For non-temporary tables, row actions are tracked by row
 * position.
 */
public class RowStoreRowSet extends RowStoreBase {

    /**
     * When true, no rowActionMap exists, nothing is logged and writeLock and writeUnlock do
     * nothing.
     */
    boolean       isTemp;
    /**
     * Null until the first getNewCachedObject call; removeAll checks for null, but get, add and
     * remove do not.
     */
    RowSet        rowSet;
    /**
     * Maps row position to RowAction; it stays null for temporary stores, so every use is guarded
     * by isTemp.
     */
    public LongKeyHashMap rowActionMap;

    public RowStoreRowSet(PersistentStoreCollection manager, Table table,
                          boolean isTemp) {

        this.isTemp       = isTemp;
        database          = table.database;
        this.manager      = manager;
        this.table        = table;
        indexList         = table.getIndexList();
        accessorList      = new CachedObject[indexList.length];
        accessorStore     = new PersistentStore[indexList.length];

        // Registers this store so the collection returns it for this table.
        manager.setStore(table, this);

        if (!isTemp) {
            rowActionMap = new LongKeyHashMap(8);
        }
    }

    public boolean isMemory() {
        return true;
    }

    public int getAccessCount() {
        return 0;
    }

    public void set(CachedObject object) {}

    /**
     * Builds a new Row from the stored data on every call, so two calls for one position give two
     * distinct Row objects.
     */
    public CachedObject get(long i) {

        Object[] data    = rowSet.getRowData(i);
        Row      newrow  = new Row(table, data);

        newrow.setPos(i);

        // The action is looked up by position only under MV rows; otherwise the returned row
        // carries no action.
        if (!isTemp && database.txManager.isMVRows()) {
            newrow.rowAction = (RowAction) rowActionMap.get(newrow.getPos());
        }

        return newrow;
    }

    /**
     * The keep flag has no effect here, because rows are rebuilt from the RowSet on each call.
     */
    public CachedObject get(long i, boolean keep) {
        return get(i);
    }

    public CachedObject get(CachedObject po, boolean keep) {
        return po;
    }

    /**
     * Stores the data, gives the row its RowSet position and, when tx is set, attaches an insert
     * action that is also mapped by position so canRead and get can find it.
     */
    public void add(Session session, CachedObject object, boolean tx) {

        writeLock();

        try {
            Row row = (Row) object;
            long     i      = rowSet.addRowData(row.getData());

            row.setPos(i);

            if (tx) {
                RowAction rowAction =
                    new RowAction(session, table, RowAction.ACTION_INSERT,
                                  row, null);

                row.rowAction = rowAction;

                if (!isTemp && database.txManager.isMVRows()) {
                    rowActionMap.put(i, rowAction);
                }
            }
        } finally {
            writeUnlock();
        }
    }

    public boolean canRead(Session session, long pos, int mode,
                           int[] colMap) {

        // A position with no recorded action is visible to every session; colMap is ignored.
        if (isTemp) {
            return true;
        }

        // Without MV rows, this store treats every position as readable.
        if (database.txManager.isMVRows()) {
            RowAction action = (RowAction) rowActionMap.get(pos);

            if (action == null) {
                return true;
            }

            return action.canRead(session, mode);
        }

        return true;
    }

    public CachedObject get(RowInputInterface in) {
        return null;
    }

    public CachedObject getNewInstance(int size) {
        return null;
    }

    /**
     * Creates the RowSet on first use from the table's column types and not-null flags; o must be
     * an Object[] row array.
     */
    public CachedObject getNewCachedObject(Session session, Object o,
                                           boolean tx) {

        if (rowSet == null) {
            rowSet = new RowSet(table.getColumnTypes(),
                                table.getColumnNotNull());
        }

        CachedObject object = new Row(table, (Object[]) o);

        add(session, object, tx);

        return object;
    }

    /**
     * Indexes the row in all indexes; on failure the row action is
     * dropped before the exception is rethrown.
     */
    public void indexRow(Session session, Row row) {

        try {
            super.indexRow(session, row);
        } catch (HsqlException e) {
            // Only the action entry is dropped; the row data stays in the RowSet.
            if (!isTemp) {
                rowActionMap.remove(row.getPos());
            }

            throw e;
        }
    }

    /**
     * Clears all rows, accessors and row actions.
     */
    public void removeAll() {

        // Resets the row count before the accessors, row data and actions are cleared.
        elementCount.set(0);
        ArrayUtil.fillArray(accessorList, null);

        if (rowSet != null) {
            rowSet.removeAll();
        }

        if (!isTemp) {
            rowActionMap.clear();
        }
    }

    /**
     * Drops only the data at the row's position; indexes and the action map are handled by callers
     * such as commitRow.
     */
    public void remove(CachedObject object) {

        writeLock();

        try {
            rowSet.remove(object.getPos());
        } finally {
            writeUnlock();
        }
    }

    public void delete(Session session, Row row) {
        super.delete(session, row);
    }

    public void commitPersistence(CachedObject object) {}

    public void commitRow(Session session, Row row, int changeAction,
                          int txModel) {

        Object[] data = row.getData();

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                // An insert is logged and leaves the row in place.
                if (!isTemp) {
                    database.logger.writeInsertStatement(session, row,
                                                         (Table) table);
                }
                break;

            case RowAction.ACTION_DELETE :
                if (!isTemp) {
                    database.logger.writeDeleteStatement(session,
                                                         (Table) table, data);
                }

                // The row data is kept unless the store is temporary or txModel is LOCKS.
                if (isTemp || txModel == TransactionManager.LOCKS) {
                    remove(row);
                }
                break;

            // Unindexes the row, drops its mapped action under MV rows, and only then frees its
            // data.
            case RowAction.ACTION_DELETE_FINAL :
                delete(session, row);

                if (!isTemp && database.txManager.isMVRows()) {
                    rowActionMap.remove(row.getPos());
                }

                remove(row);

                break;

            // An insert deleted within its own transaction is never logged; its data is freed only
            // in the same cases as a committed delete.
            case RowAction.ACTION_INSERT_DELETE :
                if (isTemp || txModel == TransactionManager.LOCKS) {
                    remove(row);
                }
                break;

            default :
                break;
        }
    }

    public void rollbackRow(Session session, Row row, int changeAction,
                            int txModel) {

        switch (changeAction) {

            // A rolled-back insert is removed from the indexes and its data is freed.
            case RowAction.ACTION_INSERT :
                delete(session, row);
                remove(row);
                break;

            case RowAction.ACTION_DELETE :
                // Re-indexes under the same condition that commitRow uses for ACTION_DELETE.
                if (isTemp || txModel == TransactionManager.LOCKS) {
                    indexRow(session, row);
                }
                break;

            // Unlike in commitRow, the data is freed whatever the transaction model is.
            case RowAction.ACTION_INSERT_DELETE :
                remove(row);
                break;

            default :
                break;
        }
    }

    /**
     * Returns the action produced by RowAction.addDeleteAction, which may be null.
     */
    public RowAction addDeleteActionToRow(Session session, Row row,
                                          int[] colMap) {

        RowAction action = null;

        writeLock();

        try {
            // Locks the store and then the row, so a concurrent delete on the same row sees the
            // action added here. A temporary store keeps no map, so the action stays on the row.
            synchronized (row) {
                RowAction rowact = isTemp ? null
                                          : (RowAction) rowActionMap.get(row.getPos());

                if (rowact == null) {
                    action =
                        RowAction.addDeleteAction(session, table, row,
                                                  colMap);

                    // Only a newly created action is put in the map; in the other branch the
                    // existing entry stays as it is.
                    if (action != null && !isTemp) {
                        rowActionMap.put(action.getPos(), action);
                    }
                } else {
                    // An existing mapped action is set on the row first, so addDeleteAction works
                    // from that action and not from whatever the row carried before.
                    row.rowAction = rowact;
                    action        =
                        RowAction.addDeleteAction(session, table, row, colMap);
                }
            }
        } finally {
            writeUnlock();
        }

        return action;
    }

    public void postCommitAction(Session session, RowAction action) {

        // Temporary stores keep no map, so there is nothing to prune.
        if (isTemp) {
            return;
        }

        writeLock();

        try {
            synchronized (action) {
                // Only actions whose type is ACTION_NONE leave the map; others remain after commit.
                if (action.getType() == RowAction.ACTION_NONE) {
                    rowActionMap.remove(action.getPos());
                }
            }
        } finally {
            writeUnlock();
        }
    }

    public DataFileCache getCache() {
        return null;
    }

    public void setCache(DataFileCache cache) {}

    public void setSpaceManager(TableSpaceManager manager) {}

    /**
     * Unlike removeAll, this clears accessors, actions and the count but leaves the RowSet data in
     * place.
     */
    public void release() {

        ArrayUtil.fillArray(accessorList, null);

        if (!isTemp) {
            rowActionMap.clear();
        }

        elementCount.set(0);
    }

    public void setAccessor(Index key, CachedObject accessor) {
        // The slot is the index's position in the table's index list, which also sized
        // accessorList in the constructor.
        accessorList[key.getPosition()] = accessor;
    }

    /**
     * The long-position form of the accessor is ignored in this store.
     */
    public void setAccessor(Index key, long accessor) {}

    public void setElementCount(Index index, long size, long uniqueSize) {
        // Only size is kept; the index and uniqueSize are ignored.
        elementCount.set(size);
    }

    public void moveDataToSpace() {}

    /**
     * The lock belongs to rowActionMap, so one lock guards both RowSet and map changes; temporary
     * stores run these sections unlocked.
     */
    public void writeLock() {
        if (!isTemp) {
            rowActionMap.getWriteLock().lock();
        }
    }

    public void writeUnlock() {
        if (!isTemp) {
            rowActionMap.getWriteLock().unlock();
        }
    }
}
