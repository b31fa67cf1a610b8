/*
 * Presents one logical index made of a root BaseIndex page that lists sub-index pages, reached
 * through indexAccessor, with the stores that create and remove those pages. divideIndex splits a
 * sub-index in two and registers the new half, first growing the root when its slots are full. As
 * a CachedObject, the wrapper reports zero size and always-in-memory, and its read, write and
 * lifecycle calls do nothing; position and default capacity come from the root page.
 * IndexComponentIterator yields the root and then each sub-index, and getTotalStorageSize sums
 * their sizes. The constructor leaves indexAccessor unset, so it must be assigned before the other
 * methods run.
 */
package com.zalbevia.index;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.hsqldb.HsqlException;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.persist.CachedObject;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

public abstract class PagedBaseIndex implements CachedObject,Cloneable{
	
	final boolean          isPersistent;
    final PersistentStore  rowStore;
    /**
     * selfStore creates and removes root pages, and subIndexStore creates sub-index pages.
     */
    final PersistentStore  selfStore;
    final PersistentStore  subIndexStore;
    final PersistentStore  objectListStore;
    PagedIndexAccessor indexAccessor;
    final RowComparator		rowComparator;
    final RowComparator    dataComparator;      // for data compares         
    final RowComparator    objectComparator;
    ReadWriteLock lock = new ReentrantReadWriteLock();
    Lock          readLock = lock.readLock();
    Lock          writeLock = lock.writeLock();

    PagedBaseIndex(RowComparator rowComparator,
                   RowComparator dataComparator, RowComparator objectComparator,
                   PersistentStore selfStore, PersistentStore rowStore,
                   PersistentStore subIndexStore, PersistentStore objectListStore,
                   boolean isPersistent) {
    	this.rowComparator=rowComparator;
        this.dataComparator=dataComparator;
        this.objectComparator=objectComparator;
        this.selfStore        = selfStore;
        this.rowStore         = rowStore;
        this.subIndexStore    = subIndexStore;
        this.objectListStore  = objectListStore;
        this.isPersistent     = isPersistent;
    }
    
    /**
     * Splits the sub-index at currentPosition and returns the size the original keeps. The last
     * sub-index uses count/8*7 rather than half; for example, count 81 gives splitCount 70 at the
     * end and 40 elsewhere. Both halves are then released from keep-in-memory.
     */
    int divideIndex(int currentPosition) throws HsqlException {
        // Growth happens first, because inserting the new sub-index takes another root slot.
        doubleCapacityIfRequired();
        BaseIndex currentIndex = indexAccessor.getSubIndex(currentPosition,true);
        BaseIndex newIndex   = (BaseIndex) subIndexStore.getNewInstance(currentIndex.getDefaultCapacity());
        int       splitCount = currentPosition == indexAccessor.size() - 1 ? currentIndex.count / 8 * 7
                                                                      : currentIndex.count / 2;

        currentIndex.divide(newIndex, splitCount);
        currentIndex.keepInMemory(false);
        newIndex.keepInMemory(false);
        indexAccessor.insertNewDividedIndex(currentIndex, newIndex, currentPosition);
        return currentIndex.size();
    }
    
    private void doubleCapacityIfRequired() throws HsqlException {

        // When every root slot is used, a root with twice the default capacity is created (for
        // example, 64 becomes 128). It receives the row totals and a copy of the old root, and the
        // old root is then removed from selfStore.
        if (indexAccessor.size() == indexAccessor.capacity()) {

            int        newCapacity  = indexAccessor.defaultCapacity() * 2;
            BaseIndex newIndex = (BaseIndex) selfStore.getNewInstance(newCapacity);
            newIndex.totalRowCount = indexAccessor.getRootIndex().totalRowCount;
            newIndex.totalRowCountUnique = indexAccessor.getRootIndex().totalRowCountUnique;
            indexAccessor.getRootIndex().copy(newIndex,0);
            selfStore.remove(indexAccessor.getRootIndex());
            indexAccessor.rootIndex = newIndex;
        }
    }

    public BaseIndex newSubIndex() throws HsqlException{
    	return (BaseIndex)subIndexStore.getNewInstance(subIndexStore.getDefaultObjectSize());
    }
    
	public long getRowCount() {
		return indexAccessor.getRootIndex().totalRowCount;
	}

	public void mergeIndexes() {
		indexAccessor.mergeIndexes();
	}
	
	public long getTotalStorageSize() {
        long size = 0;
        // Non-persistent indexes report 0 without visiting components.
        if(!isPersistent) return size;
        IndexComponentIterator it = componentIterator();

        while (it.hasNext()) {
            CachedObject co = it.next();

            // Block components start and end on a 4096-byte boundary; for example, a running size
            // of 5000 rounds up to 8192 before the block's own size is added.
            if (co.isBlock()) {
                size = ArrayUtil.getBinaryMultipleCeiling(size,
                        4096L);
            }

            size += co.getStorageSize();

            if (co.isBlock()) {
                size = ArrayUtil.getBinaryMultipleCeiling(size,
                        4096L);
            }
        }

        return size;
    }
	public BaseIndex getRootIndex(){
		return indexAccessor.getRootIndex();
	}

	public int getComponentCount() {
		// Counts the root plus one per sub-index, the same number of components
		// IndexComponentIterator visits.
		return this.indexAccessor.size()+1;
	}
	
	public IndexComponentIterator componentIterator(){
		return new IndexComponentIterator();
	}
	//--------------------------------------------------------------
    // CachedObject
    //
    //--------------------------------------------------------------
	@Override
	public int getRealSize(RowOutputInterface out) {
		// The wrapper has no storage of its own, so its sizes read 0 and it is never a block.
		return 0;
	}

	@Override
	public void setStorageSize(int size) {}

	@Override
	public int getStorageSize() {
		return 0;
	}

	@Override
	public final boolean isBlock() {
		return false;
	}
	 public int getDefaultCapacity() {
		 return this.indexAccessor.getRootIndex().getDefaultCapacity();
	 }
	@Override
	public long getPos() {
		// Uses the root page's position, so the wrapper is located through its root.
		return this.indexAccessor.getRootIndex().getPos();
	}
	@Override
	public void setPos(long pos) {
	}
	@Override
	public boolean hasChanged() {
		return false;
	}
	@Override
	public boolean isKeepInMemory() {
		return true;
	}
	@Override
	public boolean keepInMemory(boolean keep) {
		return true;
	}
	@Override
	public boolean isInMemory() {
		return true;
	}
	@Override
	public void setInMemory(boolean in) {
	}
	@Override
	public boolean isNew() {
		return false;
	}
	@Override
	public int getAccessCount() {
		return 0;
	}
	@Override
	public void updateAccessCount(int count) {
	}
	@Override
	public void restore() {
	}
	@Override
	public void destroy() {
	}
	@Override
	public void read(RowInputInterface in) {
	}
	@Override
	public void write(RowOutputInterface out) {
	}
	@Override
	public void write(RowOutputInterface out, LongLookup lookup) {
	}
	
	
	//--------------------------------------------------------------
    // Inner Class
    //--------------------------------------------------------------
	 public class IndexComponentIterator {
		 // State
		 boolean isOnMaster    = true;
		 boolean isOnIndexKeys = false;
		 int     currentIndex  = 0;
	     /**
	      * The first call returns the root, later calls return sub-indexes 0 to size-1 fetched
	      * with keep false, and then null. size is read on each call, so sub-indexes added during
	      * iteration are also visited.
	      */
	     public CachedObject next() {
	    	 if(isOnMaster) {
	    		 isOnMaster    = false;
	    		 isOnIndexKeys = true;
	    		 return PagedBaseIndex.this.indexAccessor.getRootIndex();
	    	 }else if(currentIndex < PagedBaseIndex.this.indexAccessor.size()) {
	    		 BaseIndex subIndex = PagedBaseIndex.this.indexAccessor.getSubIndex(currentIndex,false);
	    		 currentIndex++;
	    		 return subIndex;
	    	 }else {
	    		 return null;
	    	 }
	     }
	     public boolean hasNext() {
	    	 if(isOnMaster) {
	    		 return true;
	    	 }else if(currentIndex < PagedBaseIndex.this.indexAccessor.size()) {
	    		 return true;
	    	 }else {
	    		 return false;
	    	 }
	     }
	 }
	@Override
	public boolean isMemory() {
		return false;
	}
	@Override
	public int hashCode() {
		// Every instance hashes to 0.
		return 0;
	}
	
}
