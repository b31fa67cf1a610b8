package com.zalbevia.index;

import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.types.Type;

/**
 * Row data of a memory table, kept by position. The index pages of the table hold these positions
 * as ints, so a position stays with its row until the row is removed; the positions of removed
 * rows are given out again.
 */
public class RowSet {

    Object[][] rows          = new Object[64][];
    int        limit;
    int[]      freePositions = new int[16];
    int        freeCount;

    /**
     * Rows are kept as the data arrays the table gives, whatever their column types.
     */
    public RowSet(Type[] columnTypes, boolean[] columnNotNull) {}

    /**
     * Returns the position of the added row.
     */
    public long addRowData(Object[] data) {

        int pos;

        if (freeCount > 0) {
            pos = freePositions[--freeCount];
        } else {
            if (limit == rows.length) {
                rows = (Object[][]) ArrayUtil.resizeArray(rows, limit * 2);
            }

            pos = limit++;
        }

        rows[pos] = data;

        return pos;
    }

    public Object[] getRowData(long pos) {
        return rows[(int) pos];
    }

    public void remove(long pos) {

        if (rows[(int) pos] == null) {
            return;
        }

        rows[(int) pos] = null;

        if (freeCount == freePositions.length) {
            freePositions = (int[]) ArrayUtil.resizeArray(freePositions,
                    freeCount * 2);
        }

        freePositions[freeCount++] = (int) pos;
    }

    public void removeAll() {

        ArrayUtil.fillArray(rows, null);

        limit     = 0;
        freeCount = 0;
    }
}
