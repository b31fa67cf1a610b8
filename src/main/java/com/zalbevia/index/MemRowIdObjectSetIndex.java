package com.zalbevia.index;

import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.persist.PersistentStore;

/**
 * Orders rows only by row position. lessThan and compare never look at row contents, and compare
 * matches against the Context keyValue instead of a row.
 */
public class MemRowIdObjectSetIndex extends MemObjectSetIndex {
    public MemRowIdObjectSetIndex(RowComparator rowComparator, int capacity, PersistentStore store, int spaceType) {

        super(rowComparator, capacity, store, spaceType);

        indexType = MEM_ROWID_INDEX;
    }

    void add(Row row) {
        keys[count] = row;
        count++;
        sorted     = false;
    }

    boolean addSorted(Session session, Row row) {

        if (count == 0 || compare(session, count - 1) >= 0) {
            keys[count] = row;
            count++;
            return true;
        }

        return false;
    }

    boolean lessThan(Session session, int a, int b) {
        return keys[a].getPos() < keys[b].getPos();
    }

    int compare(Session session, int i) {
        Context context = Context.get(session);

        int nodePos = (int)keys[i].getPos();
        if (context.keyValue > nodePos) {
            return 1;
        } else if (context.keyValue < nodePos) {
            return -1;
        }

        return 0;
    }
}
