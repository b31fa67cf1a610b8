package org.hsqldb.persist;

import org.hsqldb.HsqlException;
import org.hsqldb.Session;
import org.hsqldb.TransactionManager;
import org.hsqldb.index.Index;
import org.hsqldb.index.IndexHX;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.navigator.RowIterator;

/**
 * Base of the row stores whose indexes are IndexHX. The host's store keeps the row count and the
 * index and accessor lists; the members that walk AVL nodes are replaced here by ones that work
 * through each index's own paged accessor. accessorStore holds, by index position, the store of
 * that index's pages.
 */
public abstract class RowStoreBase extends RowStoreAVL {

    PersistentStore[] accessorStore = PersistentStore.emptyArray;

    /**
     * The store of the index's pages, made on first use and kept by index position.
     */
    public PersistentStore getAccessorStore(Index index) {

        PersistentStore store = accessorStore[index.getPosition()];

        if (store == null) {
            store = ((IndexHX) index).new IndexStore(this);

            accessorStore[index.getPosition()] = store;
        }

        return store;
    }

    /**
     * Outside LOCKS, the count is of the rows the session can read.
     */
    public long elementCount(Session session) {

        if (session != null && indexList.length > 0
                && session.database.txManager.getTransactionControl()
                   != TransactionManager.LOCKS) {
            return ((IndexHX) indexList[0]).getNodeCount(session, this);
        }

        return elementCount();
    }

    /**
     * Keeps the accessors of the indexes that stay, drops those of the indexes that go, and fills
     * each new index from the rows of the primary index.
     */
    public void resetAccessorKeys(Session session, Index[] keys) {

        if (indexList == keys) {
            return;
        }

        Index[]           oldKeys      = indexList;
        CachedObject[]    oldAccessors = accessorList;
        PersistentStore[] oldStores    = accessorStore;
        boolean           isEmpty = indexList.length == 0 || accessorList[0] == null;

        indexList     = keys;
        accessorList  = new CachedObject[keys.length];
        accessorStore = new PersistentStore[keys.length];
        searchCost    = null;

        if (isEmpty) {
            return;
        }

        for (int i = 0; i < keys.length; i++) {
            int j = ArrayUtil.find(oldKeys, keys[i]);

            if (j >= 0) {
                accessorList[i]  = oldAccessors[j];
                accessorStore[i] = oldStores[j];
            }
        }

        try {
            for (int i = 0; i < keys.length; i++) {
                if (accessorList[i] == null) {
                    fillIndex(session, keys[i], rowIterator());
                }
            }
        } catch (HsqlException e) {
            indexList     = oldKeys;
            accessorList  = oldAccessors;
            accessorStore = oldStores;

            throw e;
        }
    }

    /**
     * Builds the index anew, with a page store of its own, from the rows of the primary index. The
     * iterator is made first, so it walks the old pages even where the index is the primary one.
     */
    public void reindex(Session session, Index index) {

        RowIterator it = rowIterator();

        accessorList[index.getPosition()]  = null;
        accessorStore[index.getPosition()] = null;
        searchCost                         = null;

        fillIndex(session, index, it);
    }

    private void fillIndex(Session session, Index index, RowIterator it) {

        try {
            while (it.hasNext()) {
                index.insert(session, this, it.getNextRow());
            }
        } finally {
            it.release();
        }
    }
}
