/*
 * Orders a page purely by row position: lessThan and compare look only at keys and the Context
 * keyValue, never at row contents, while storage, writing and the other page operations come from
 * DiskObjectSetIndex.
 */
package com.zalbevia.index;

import java.io.IOException;

import org.hsqldb.HsqlException;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;

public class DiskRowIdObjectSetIndex extends DiskObjectSetIndex {

	public DiskRowIdObjectSetIndex(RowComparator comparator, int defaultCapacity, PersistentStore store, int type) {
		super(comparator, defaultCapacity, store, type);
	}

	public DiskRowIdObjectSetIndex(RowComparator comparator, RowInputInterface rowIn, PersistentStore store) throws IOException, HsqlException {
		super(comparator, comparator, rowIn, store);
	}

	@Override
	void add(Row row) {
		hasChanged = true;
		keys[count] = (int) row.getPos();
		count++;
		sorted = false;
	}

	@Override
	boolean addSorted(Session session, Row row) {
		// Through compare, a row is accepted only when the Context keyValue is not below the last
		// stored position.
		if ((count != 0) && (compare(session, count - 1) < 0)) {
			return false;
		}
		hasChanged = true;
		keys[count] = (int) row.getPos();
		count++;
		return true;
	}

	@Override
	boolean lessThan(Session session, int i, int j) {
		// The smaller position sorts first, so a sorted page holds positions in ascending order.
		return keys[i] < keys[j];
	}

	/**
	 * Compares the Context keyValue against the stored position, ignoring the comparator and
	 * column values.
	 */
	@Override
	int compare(Session session, int i) {
		Context context = Context.get(session);

		int val = keys[i];

		if (context.keyValue > val) {
			return 1;
		}
		if (context.keyValue < val) {
			return -1;
		}
		return 0;
	}

	@Override
	BaseIndex getIndex(PersistentStore store, int position,
					   boolean keep) {
		return (BaseIndex) store.get(indexKeys[position], keep);
	}
}
