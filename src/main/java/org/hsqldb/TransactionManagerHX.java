package org.hsqldb;

import org.hsqldb.persist.PersistentStore;
import org.hsqldb.persist.RowStoreHXDisk;
import org.hsqldb.persist.RowStoreRowSet;

/**
 * Transaction managers of a database whose tables use the HX stores. Under MVCC the action of a
 * delete on a row of a memory or cached table is added through the row's store, which keeps it by
 * position for every later read of the row; the engine's MVCC manager would keep it on the row
 * object alone. A change of transaction control makes the engine's manager for the new mode, so
 * the HX managers put the HX one of that mode in its place.
 */
public final class TransactionManagerHX {

    private TransactionManagerHX() {}

    /**
     * Puts the HX manager in the place of the engine's LOCKS or MVCC manager of the database.
     */
    public static void install(Database database) {

        TransactionManagerCommon current =
            (TransactionManagerCommon) database.txManager;
        TransactionManagerCommon manager;

        if (current.getClass() == TransactionManager2PL.class) {
            manager = new Locks(database);
        } else if (current.getClass() == TransactionManagerMVCC.class) {
            manager = new MVCC(database);
        } else {
            return;
        }

        manager.liveTransactionTimestamps = current.liveTransactionTimestamps;
        manager.globalChangeTimestamp     = current.globalChangeTimestamp;
        manager.transactionCount          = current.transactionCount;
        database.txManager                = (TransactionManager) manager;
    }

    static class Locks extends TransactionManager2PL {

        Locks(Database database) {
            super(database);
        }

        public void setTransactionControl(Session session, int mode) {

            super.setTransactionControl(session, mode);
            install(database);
        }
    }

    static class MVCC extends TransactionManagerMVCC {

        MVCC(Database database) {
            super(database);
        }

        public void setTransactionControl(Session session, int mode) {

            super.setTransactionControl(session, mode);
            install(database);
        }

        RowAction addDeleteActionToRow(Session session, Table table,
                                       PersistentStore store, Row row,
                                       int[] colMap) {

            if (table.getTableType() == TableBase.MEMORY_TABLE
                    && store instanceof RowStoreRowSet) {
                return ((RowStoreRowSet) store).addDeleteActionToRow(session,
                        row, colMap);
            }

            if (table.getTableType() == TableBase.CACHED_TABLE
                    && store instanceof RowStoreHXDisk) {
                return ((RowStoreHXDisk) store).addDeleteActionToRow(session,
                        row, colMap);
            }

            return super.addDeleteActionToRow(session, table, store, row,
                                              colMap);
        }
    }
}
