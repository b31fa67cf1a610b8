/*
 * Per-session search state for the index code: the key being searched for, its column map, the
 * comparator in use, a copy of the key's column value at the width the index compares, and a
 * row-id flag. Context.get looks the state up in a weak map keyed by session, creating it on first
 * use, and a one-entry cache spares repeated map lookups. A search fills the state through one of
 * the setCompare variants before comparing. BaseIndex.addUniqueRow toggles the row-id flag around
 * its duplicate check.
 */
package com.zalbevia.index;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.hsqldb.OpTypes;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.index.IndexHX;

public class Context {

	    private static final Map<Session, Context> contexts =
	        Collections.synchronizedMap(new WeakHashMap<Session, Context>());

	    /**
	     * The session and context of the last lookup. Every compare of an index search asks for
	     * the context of the same session, so most lookups end here without locking the map.
	     */
	    private static volatile Object[] last = new Object[2];

	    /**
	     * The search state of the given session, made on its first use and dropped with the
	     * session.
	     */
	    public static Context get(Session session) {

	        // A single read of last yields a matched session and context pair, even when another
	        // thread replaces the array meanwhile. A null session never hits this cache and goes
	        // through the map.
	        Object[] entry = last;

	        if (session != null && entry[0] == session) {
	            return (Context) entry[1];
	        }

	        Context context = contexts.get(session);

	        if (context == null) {
	            context = new Context();

	            contexts.put(session, context);
	        }

	        // Writing a new array, rather than two slots, keeps the pair consistent for readers.
	        last = new Object[] { session, context };

	        return context;
	    }

	 public IndexHX        metaIndex;
	    public Object        object;
	    public int[]         colMap;
	    public RowComparator comparator;
	    public RowComparator dataComparator =
	        new IndexHX.IndexSessionDataComparator();
	    /**
	     * Set by the row variant of setCompare, cleared by setCompare(RowComparator) and left
	     * unchanged by the column-key variant; compareRowID sets it directly.
	     */
	    public boolean useIdForComparison;
	    public long    keyValue;
	    public short   shortValue;
	    public int  intValue;
	    public long    longValue;

	    /**
	     * Points the search at a column key: this context's own dataComparator is configured with
	     * the key map, match count, operator and direction.
	     */
	    public void setCompare(IndexHX metaIndex,Object[] object, int[] colMap,
	                           int matchCount, int opType,
	                           boolean isReversed) {

	        this.metaIndex = metaIndex;
	        this.object     = object;
	        this.colMap     = colMap;
	        this.comparator = dataComparator;

	        this.comparator.setKeyMap(metaIndex, colMap, matchCount, opType,
	                                  isReversed);

	        // Caches the key's column value by getCompareValueWidth: 64 goes to longValue, 32 to
	        // intValue, and 16 to both shortValue and intValue. Any other width caches nothing,
	        // and values from an earlier search remain.
	        switch (metaIndex.getCompareValueWidth()) {

	            case 64 :
	                longValue = comparator.getLongColValue(this.object);
	                break;
	            case 32 :
	                intValue = comparator.getIntColValue(this.object);
	                break;
	            case 16 :
	                shortValue = comparator.getShortColValue(this.object);
	                intValue = comparator.getIntColValue(this.object);
	                break;
	            default :
	                break;
	        }
	    }

	    /**
	     * Narrows the last column-key search to matchCount columns with EQUAL, reusing metaIndex
	     * and colMap, so the column-key setCompare must have run first.
	     */
	    public void setEqualityMatchCount(int matchCount) {
	        this.comparator.setKeyMap(metaIndex, colMap,
	                                  matchCount, OpTypes.EQUAL, false);
	    }

	    /**
	     * Points the search at a whole row and keeps its file position in keyValue; the value
	     * caching follows the same widths as the column-key variant.
	     */
	    public void setCompare(IndexHX index,
	                           RowComparator c, Row row) {
	        object     = row;
	        comparator = c;
	        keyValue   = row.getPos();

	        useIdForComparison = true;

	        switch (index.getCompareValueWidth()) {

	            case 64 :
	                longValue = comparator.getLongColValue(object);
	                break;
	            case 32 :
	                intValue = comparator.getIntColValue(object);
	                break;
	            case 16 :
	                shortValue = comparator.getShortColValue(object);
	                intValue = comparator.getIntColValue(object);
	                break;
	            default :
	                break;
	        }
	    }

	    public void setCompare(RowComparator c) {
	        comparator = c;
	        useIdForComparison = false;
	    }

	    public void compareRowID(boolean status) {
	        useIdForComparison = status;
	    }

}
