/*
 * Provides row iterators over a paged index whose entries are addressed by a master position,
 * which picks a sub index, and a sub position within it. Each multi-row iterator links itself into
 * a circular doubly linked list that starts at a sentinel. The paged index can then shift the
 * positions of every open iterator when entries are inserted or deleted or a page is split.
 * getNextRow returns a row loaded in advance and then advances under the read lock, skipping
 * entries the session cannot read. removeCurrent deletes the last returned row under the write
 * lock, and release unlinks the iterator. EmptyRowIterator is a shared iterator that yields no
 * rows.
 */
package com.zalbevia.index;

import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.lib.DoubleIntIndex;
import org.hsqldb.navigator.RowIterator;

public class IndexIterators {

	public static final RowIterator emptyIterator = new EmptyRowIterator();

	PagedObjectSetIndex pagedIndex;
	IndexRowIterator updatableIterators;

	static public final class EmptyRowIterator implements RowIterator {

		public Row next() {
			return null;
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public boolean setRowColumns(boolean[] rowColumn) {
			return false;
		}

		public long getPos() {
			return -1;
		}

		public int getStorageSize() {
			return 0;
		}

		@Override
		public void release() {
		}

		@Override
		public void removeCurrent() {
		}

		@Override
		public Row getNextRow() {
			return next();
		}

		@Override
		public Object[] getNext() {
			return null;
		}

		@Override
		public long getRowId() {
			return 0;
		}
	}

	IndexIterators(PagedObjectSetIndex pagedIndex) {

		this.pagedIndex = pagedIndex;
		updatableIterators = new IndexRowIterator();
		// Pointing the sentinel at itself both ways makes an empty ring, so the update loops stop
		// when they come back to it.
		updatableIterators.next = updatableIterators.last = updatableIterators;
	}

	/**
	 * Adjusts the positions of all linked iterators after a change to the
	 * master or sub indexes.
	 */
	void updateForInsert(int master, int sub) {

		// Walks from the first linked iterator until it reaches the sentinel again. The other
		// update methods and releaseAll walk the same way.
		IndexRowIterator current = updatableIterators.next;

		while (current != updatableIterators) {
			current.updateForInsert(master, sub);
			current = current.next;
		}
	}

	void updateForDelete(int master, int sub) {

		IndexRowIterator current = updatableIterators.next;

		while (current != updatableIterators) {
			current.updateForDelete(master, sub);
			current = current.next;
		}
	}

	void updateForDelete(int master) {

		IndexRowIterator current = updatableIterators.next;

		while (current != updatableIterators) {
			current.updateForDelete(master);
			current = current.next;
		}
	}

	void updateForDivide(int master, int sub) {

		IndexRowIterator current = updatableIterators.next;

		while (current != updatableIterators) {
			current.updateForDivide(master, sub);
			current = current.next;
		}
	}

	void releaseAll() {

		IndexRowIterator current = updatableIterators.next;

		while (current != updatableIterators) {
			current.release();
			current = current.next;
		}
	}

	public class IndexRowIterator implements RowIterator {

		final Session session;
		final boolean isSingleRow;
		final boolean isCoveringColumn;
		final boolean isReversed;
		/**
		 * Stays -1 until the first getNextRow and becomes -1 when its row is deleted; removeCurrent
		 * refuses while it is -1. Inserts, deletes and page splits move it as they move the current
		 * position.
		 */
		int lastMasterPosition = -1;
		int lastSubPosition = -1;
		int masterPosition;
		int subPosition;
		int distinctCount;
		Row currentRow;

		protected IndexRowIterator last;
		protected IndexRowIterator next;
		DoubleIntIndex positions;

		/**
		 * The first row is loaded right away so that getNextRow can return it before advancing.
		 * Single-row iterators never advance, so they are not linked for updates.
		 */
		IndexRowIterator(Session session, BaseIndex index, int masterPosition, int subPosition, int compareType,
				int distinctCount, boolean isSingleRow, boolean isCoveringColumn, boolean isReversed) {

			this.session = session;
			this.masterPosition = masterPosition;
			this.subPosition = subPosition;
			this.distinctCount = distinctCount;
			this.isSingleRow = isSingleRow;
			this.isCoveringColumn = isCoveringColumn;
			this.isReversed = isReversed;

			if (isCoveringColumn) {
				currentRow = index.getIncomplete(subPosition);
			} else {
				currentRow = index.get(subPosition);
			}

			if (!isSingleRow) {
				synchronized (updatableIterators) {
					updatableIterators.link(this);
				}
			}
		}

		/**
		 * Builds the sentinel. Decrementing from 0 leaves both positions at -1, so the sentinel
		 * always looks exhausted.
		 */
		IndexRowIterator() {

			session = null;
			isSingleRow = false;
			isCoveringColumn = false;
			isReversed = false;
			subPosition--;
			masterPosition--;
		}

		@Override
		public Row getNextRow() {

			// A masterPosition of -1 marks an exhausted iterator.
			if (masterPosition == -1) {
				return null;
			}

			// The positions of the row about to be returned are kept for removeCurrent and
			// adjusted by the update methods.
			lastMasterPosition = masterPosition;
			lastSubPosition = subPosition;

			if (isSingleRow) {
				subPosition = -1;
				masterPosition = -1;

				return currentRow;
			}

			// The next row is fetched before returning, so currentRow always holds the row for the
			// following call.
			Row returnRow = currentRow;

			pagedIndex.readLock.lock();

			try {
				if (distinctCount == 0) {
					nextPosition();
				} else {
					nextDistinct();
				}
			} finally {
				pagedIndex.readLock.unlock();
			}

			return returnRow;
		}

		@Override
		public boolean hasNext() {
			return masterPosition != -1;
		}

		@Override
		public boolean setRowColumns(boolean[] rowColumn) {
			return false;
		}

		@Override
		public void removeCurrent() {

			pagedIndex.writeLock.lock();

			try {
				if (lastMasterPosition == -1) {
					throw org.hsqldb.error.Error.error(ErrorCode.X_24504);
				}

				BaseIndex subIndex = pagedIndex.indexAccessor.getSubIndex(lastMasterPosition);
				Row row = subIndex.get(lastSubPosition);

				pagedIndex.rowStore.delete(session, row);
				pagedIndex.rowStore.remove(row);

				// Resetting the last position makes a second removeCurrent without a new
				// getNextRow throw.
				lastSubPosition = -1;
				lastMasterPosition = -1;
			} finally {
				pagedIndex.writeLock.unlock();
			}
		}

		@Override
		public void release() {

			// A null last means this iterator was never linked or is already released, so repeat
			// calls do nothing. The test is repeated inside the lock for a concurrent release.
			if (last == null) {
				return;
			}

			synchronized (updatableIterators) {
				if (last != null) {
					last.next = next;
				}

				if (next != null) {
					next.last = last;
				}

				last = null;
			}
		}

		public int getStorageSize() {
			return masterPosition == -1 ? 0 : pagedIndex.indexAccessor.getSubIndex(masterPosition)
					.getStorageSize(subPosition);
		}

		public long getPos() {

			if (masterPosition == -1) {
				return -1;
			}

			return pagedIndex.indexAccessor.getSubIndex(masterPosition).getIntKey(subPosition);
		}

		void updateForDelete(int master, int sub) {

			// Where the current entry is the one removed, the call below moves the last position.
			if (master == lastMasterPosition && (master != masterPosition || sub != subPosition)) {
				if (sub == lastSubPosition) {
					lastMasterPosition = -1;
				} else if (sub < lastSubPosition) {
					lastSubPosition--;
				}
			}

			if (master < 0 || masterPosition < 0) {
				return;
			}

			// Removing the current entry moves on to the next one, and the repeated call then
			// adjusts the last position. A deletion before the current entry shifts it down one,
			// so position 5 becomes 4 after entry 2 is removed.
			if (master == masterPosition) {
				if (sub == subPosition) {
					nextPosition();
					updateForDelete(master, sub);
				} else if (sub < subPosition) {
					subPosition--;
				}
			}
		}

		void updateForInsert(int master, int sub) {

			if (master == lastMasterPosition && sub <= lastSubPosition) {
				lastSubPosition++;
			}

			if (master < 0 || masterPosition < 0) {
				return;
			}

			// An insert at or before the current entry shifts it up, so the iterator still points
			// at the same entry. An insert at 3 moves position 3 to 4.
			if (master == masterPosition) {
				if (sub <= subPosition) {
					subPosition++;
				}
			}
		}

		/**
		 * Removing a whole page before the current one shifts the master position down. Removing
		 * the current page ends the iteration.
		 */
		void updateForDelete(int master) {

			if (master < lastMasterPosition) {
				lastMasterPosition--;
			}

			if (master < 0 || masterPosition < 0) {
				return;
			}

			if (master < masterPosition) {
				masterPosition--;
			} else if (master == masterPosition) {
				masterPosition = -1;
			}
		}

		/**
		 * A split of page master at sub moves the entries from sub onward to the start of page
		 * master + 1. With sub 10, position 12 becomes position 2 on the next page. Pages after
		 * the split page move up one.
		 */
		void updateForDivide(int master, int sub) {

			if (master == lastMasterPosition && sub <= lastSubPosition) {
				lastSubPosition -= sub;
				lastMasterPosition++;
			} else if (master < lastMasterPosition) {
				lastMasterPosition++;
			}

			if (master < 0 || masterPosition < 0) {
				return;
			}

			if (master == masterPosition) {
				if (sub <= subPosition) {
					subPosition -= sub;

					masterPosition++;
				}
			} else if (master < masterPosition) {
				masterPosition++;
			}
		}

		/**
		 * Inserts element right after this one, which for the list is the sentinel.
		 */
		void link(IndexRowIterator element) {

			synchronized (updatableIterators) {
				element.next = next;
				next.last = element;
				element.last = this;
				next = element;
			}
		}

		/**
		 * findNextDistinct moves the positions past the entries that match the current row's data.
		 * If the session cannot read the entry found, nextPosition takes the next readable entry
		 * instead.
		 */
		private void nextDistinct() {

			Object[] rowData = currentRow.getData();

			pagedIndex.findNextDistinct(session, this, rowData);

			if (masterPosition == -1) {
				return;
			}

			BaseIndex subIndex = pagedIndex.indexAccessor.getSubIndex(masterPosition);

			if (session == null || subIndex.canRead(session, subPosition)) {
				if (isCoveringColumn) {
					currentRow = subIndex.getIncomplete(subPosition);
				} else {
					currentRow = subIndex.get(subPosition);
				}

				return;
			}

			nextPosition();
		}

		/**
		 * Needs a valid masterPosition to fetch the starting sub index. The walk crosses into the
		 * previous or next page when the sub position leaves the current one, and sets both
		 * positions to -1 when no page is left. A null session accepts every entry.
		 */
		void nextPosition() {

			BaseIndex subIndex = pagedIndex.indexAccessor.getSubIndex(masterPosition);

			if (isReversed) {
				while (true) {
					subPosition--;

					if (subPosition < 0) {
						masterPosition--;

						if (masterPosition < 0) {
							masterPosition = -1;
							subPosition = -1;

							return;
						}

						subIndex = pagedIndex.indexAccessor.getSubIndex(masterPosition);
						subPosition = subIndex.size() - 1;
					}

					if (session == null) {
						break;
					}

					if (subIndex.canRead(session, subPosition)) {
						break;
					}
				}
			} else {
				while (true) {
					subPosition++;

					if (subPosition >= subIndex.count) {
						masterPosition++;

						if (masterPosition >= pagedIndex.indexAccessor.size()) {
							masterPosition = -1;
							subPosition = -1;

							return;
						}

						subIndex = pagedIndex.indexAccessor.getSubIndex(masterPosition);
						subPosition = 0;
					}

					if (session == null) {
						break;
					}

					if (subIndex.canRead(session, subPosition)) {
						break;
					}
				}
			}

			if (isCoveringColumn) {
				currentRow = subIndex.getIncomplete(subPosition);
			} else {
				currentRow = subIndex.get(subPosition);
			}
		}

		@Override
		public Object[] getNext() {
			return getNextRow().getData();
		}

		@Override
		public long getRowId() {
			return 0;
		}
	}
}
