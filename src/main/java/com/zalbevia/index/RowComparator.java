/*
 * Declares the key comparison the paged indexes use: comparing a search object with a stored row,
 * exposing the key column map and reading primitive column values.
 */
package com.zalbevia.index;

import org.hsqldb.Session;
import org.hsqldb.index.IndexHX;
import org.hsqldb.persist.CachedObject;

public interface RowComparator {

    /**
     * The paged code treats a positive result as the first argument sorting after the row, as
     * checkKeySlot does.
     */
    int compare(Session session, Object t1, CachedObject row);

    boolean isUnique();

    boolean[] getIndexKeyCheck();

    void setKeyMap(IndexHX index, int[] dataColIndex, int fullColCount, int compareType, boolean isReversed);

    int[] getKeyMap();

    boolean isNullColValue(Object colValue);

    short getShortColValue(Object colValue);

    int getIntColValue(Object colValue);

    long getLongColValue(Object colValue);

    long getLongKeyValue(Object key);

    boolean isPrimitiveSingleColumnCompare();
    boolean isPrimitiveSingleColumnRetrieve();

    int getFirstColumnIndex();

    boolean isColUnique();

    boolean isColNotNull();

    boolean isColDesc();

    boolean isColDescXorNullsLast();

    int getCompareMode();
}
