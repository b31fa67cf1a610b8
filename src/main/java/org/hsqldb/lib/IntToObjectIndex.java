package org.hsqldb.lib;

import java.util.NoSuchElementException;

/**
 * Holds int keys and object values in parallel arrays; entries 0 to count - 1 are live. When
 * sorted is true the keys are in nondecreasing order, and every search sorts first if needed.
 */
public class IntToObjectIndex {

    protected int     count = 0;
    protected int     capacity;
    /**
     * An empty index counts as sorted.
     */
    protected boolean sorted  = true;
    protected boolean hasChanged;
    protected final boolean fixedSize;
    protected int[]      keys;
    protected Object[]   objectValues;

    /**
     * With fixedSize true, the add methods return false on a full index instead of growing the
     * arrays.
     */
    public IntToObjectIndex(int initialCapacity, boolean fixedSize) {
        capacity     = initialCapacity;
        keys         = new int[capacity];
        objectValues = new Object[capacity];
        this.fixedSize = fixedSize;
        hasChanged   = true;
    }

    public synchronized int getKey(int i) {

        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException();
        }

        return keys[i];
    }

    public synchronized Object getValue(int i) {

        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException();
        }

        return objectValues[i];
    }

    public synchronized void setKey(int i, int key) {

        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException();
        }

        // Clearing sorted makes the next search or keyed add re-sort before it uses binary search.
        sorted = false;
        keys[i] = key;
    }

    public synchronized void setValue(int i, Object value) {

        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException();
        }

        sorted          = false;
        objectValues[i] = value;
    }

    public synchronized int size() {
        return count;
    }

    public synchronized int capacity() {
        return capacity;
    }

    /**
     * If there's space in the array, adds the given
     * (key, value) pair and returns true, otherwise
     * it returns false.
     *
     * This method sets "sorted" to false when the new key is
     * smaller than the last key.
     */
    public synchronized boolean addUnsorted(int newKey, Object newValue) {

        if (count == capacity) {
            if (fixedSize) {
                return false;
            }

            doubleCapacity();
        }

        // Only a key smaller than the last one clears sorted, because equal keys keep the order
        // nondecreasing. With keys 3, 5, adding 5 keeps sorted and adding 4 clears it.
        if (sorted && count != 0 && newKey < keys[count - 1]) {
            sorted = false;
        }

        hasChanged      = true;
        keys[count]     = newKey;
        objectValues[count] = newValue;

        count++;

        return true;
    }

    /**
     * Only for an index that has been built from a sorted list of
     * keys and values
     */
    public synchronized boolean addSorted(int newKey, Object newValue) {

        if (count == capacity) {
            if (fixedSize) {
                return false;
            }

            doubleCapacity();
        }

        // A key below the last one is rejected with false and not stored, although the arrays may
        // already have grown above.
        if (count != 0 && newKey < keys[count - 1]) {
            return false;
        }

        hasChanged      = true;
        keys[count]     = newKey;
        objectValues[count] = newValue;

        count++;

        return true;
    }

    public synchronized boolean addUnique(int newKey, Object newValue) {

        if (count == capacity) {
            if (fixedSize) {
                return false;
            }

            doubleCapacity();
        }

        // The binary search below is only valid on sorted keys.
        if (!sorted) {
            fastQuickSort();
        }

        targetSearchValue    = newKey;
        // This is -1 when the key is already present, so a duplicate key adds nothing and returns
        // false.
        int startIndex = binaryEmptySlotSearch();

        if (startIndex == -1) {
            return false;
        }

        hasChanged = true;

        if (count != startIndex) {
            // Shifts the tail up one slot to open startIndex. The capacity check above leaves room
            // for it, and arraycopy handles the overlapping ranges.
            moveRows(startIndex, startIndex + 1, count - startIndex);
        }

        keys[startIndex]     = newKey;
        objectValues[startIndex] = newValue;

        count++;

        return true;
    }

    /**
     * This method performs sorting if necessary.
     */
    public synchronized boolean add(int newKey, Object newValue) {

        if (count == capacity) {
            if (fixedSize) {
                return false;
            }

            doubleCapacity();
        }

        if (!sorted) {
            fastQuickSort();
        }

        targetSearchValue = newKey;

        int startIndex = binarySlotSearch();

        // The slot search returns the first index whose key is at least newKey. Stepping past
        // equal keys puts the new entry after existing duplicates. For keys 1, 3, 3, 7, adding 3
        // goes to index 3.
        while (startIndex < count && keys[startIndex] == newKey) {
            startIndex++;
        }

        hasChanged = true;

        if (count != startIndex) {
            moveRows(startIndex, startIndex + 1, count - startIndex);
        }

        keys[startIndex]     = newKey;
        objectValues[startIndex] = newValue;

        count++;

        return true;
    }

    public Object lookupFirstEqual(int key) throws NoSuchElementException {

        int i = findFirstEqualKeyIndex(key);

        if (i == -1) {
            throw new NoSuchElementException();
        }

        return getValue(i);
    }

    public Object lookupFirstGreaterEqual(int key)
    throws NoSuchElementException {

        int i = findFirstGreaterEqualKeyIndex(key);

        if (i == -1) {
            throw new NoSuchElementException();
        }

        return getValue(i);
    }

    public synchronized int findFirstGreaterEqualKeyIndex(int key) {

        int i = findFirstGreaterEqualSlotIndex(key);

        // A slot equal to count means every key is smaller, so no entry qualifies.
        return i == count ? -1
                          : i;
    }

    /**
     *  Sets the targetSearchValue attribute and searches for the
     *  first equal key
     *
     * @param  key : key
     * @return  the index, or -1 if not found
     */
    public synchronized int findFirstEqualKeyIndex(int key) {

        if (!sorted) {
            fastQuickSort();
        }

        targetSearchValue = key;

        return binaryFirstSearch();
    }

    /**
     * Sets the targetSearchValue attribute and searches for the
     * first slot with a key greater or equal
     *
     * @param  key : key
     *
     * @return  int : index
     */
    public synchronized int findFirstGreaterEqualSlotIndex(int key) {

        if (!sorted) {
            fastQuickSort();
        }

        targetSearchValue = key;

        return binarySlotSearch();
    }

    // find first index with key == targetSearchValue when arrays are sorted
    private int binaryFirstSearch() {

        int  begin = 0;
        int  left  = 0;
        int  right = count;
        int     j   = count;
        int     i   = count;

        while (left < right) {
            begin = (left + right) / 2;
            i     = compare(begin);

            if (i < 0) {
                right = begin;
            } else if (i > 0) {
                left = begin + 1;
            } else {
                // On a match the search keeps going left, so it finds the lowest index among
                // duplicates. For keys 2, 4, 4, 4 and target 4 it returns 1.
                right = begin;
                j     = begin;
            }
        }

        return j == count ? -1
                          : j;
    }

    // find first index with key > targetSearchValue when arrays are sorted
    private int binaryGreaterSearch() {

        int begin;
        int left  = 0;
        int right = count;

        int i = count;

        while (left < right) {
            begin = (left + right) / 2;
            i     = compare(begin);

            if (i < 0) {
                right = begin;
            } else {
                // Equal keys also move left past them, so the result is the first key strictly
                // greater, or -1 if there is none.
                left = begin + 1;
            }
        }

        return left == count ? -1
                             : left;
    }

    // find first slot index with key >= targetSearchValue when arrays are sorted
    private int binarySlotSearch() {

        int begin;
        int left  = 0;
        int right = count;

        int i = count;

        while (left < right) {
            begin = (left + right) / 2;
            i     = compare(begin);

            // This gives the lower bound: the first key that is at least the target, or count if
            // all keys are smaller.
            if (i <= 0) {
                right = begin;
            } else {
                left = begin + 1;
            }
        }

        return left;
    }

    // find insertion slot for targetSearchValue, or -1 if the key exists
    private int binaryEmptySlotSearch() {

        int begin;
        int left  = 0;
        int right = count;

        int i = count;

        while (left < right) {
            begin = (left + right) / 2;
            i     = compare(begin);

            if (i < 0){
                right = begin;
            } else if (i > 0) {
                left = begin + 1;
            } else {
               return -1;
            }
        }

        return left;
    }

    private synchronized void fastQuickSort() {

        // quickSort leaves ranges of 17 or fewer elements unsorted, and this insertion pass over
        // the whole range finishes them. When count is 0 both calls do nothing.
        quickSort(0, count - 1);
        insertionSort(0, count - 1);

        sorted = true;
    }

    private void quickSort(int l, int r) {

        if (r - l > 16) {
            int i = (r + l) / 2;

            // put median of  l, i, r into i
            if (lessThan(i, l)) {
                swap(l, i);
            }

            // always have < pivot at l
            if (lessThan(r,l)) {
                swap(l, r);
            }

            // always have pivot < r
            if (lessThan(r, i)) {
                swap(i, r);
            }

            // After the median-of-three step, key l <= pivot <= key r, so the two inner scans stop
            // without bounds checks. The pivot stays at r - 1 during partitioning.
            int j = r - 1;

            // move pivot to next-to-end
            swap(i, j);

            i = l;

            int pivotindex = j;

            for (;;) {
                while (lessThan(++i,pivotindex))
                    ;

                while (lessThan(pivotindex,--j))
                    ;

                if (j < i) {
                    break;
                }

                swap(i, j);
            }

            // put pivot back
            swap(i, r - 1);

            quickSort(l, j);
            quickSort(i + 1, r);
        }
    }

    /**
     * insertion sort for elements from l to r
     */
    private void insertionSort(int l, int r) {

        for (int i = l + 1; i <= r; i++) {
            int j;

            // The scan stops at the first earlier key that is not greater, so equal keys keep
            // their relative order.
            for (j = i; j > l && lessThan(i,j-1); j--) {}

            // move the element to be greater than all smaller elements
            if (i != j) {
                moveAndInsertRow(i, j);
            }
        }
    }

    // move  element 'from' to index 'to' and insert
    protected void moveAndInsertRow(int from, int to) {

        // The entry is saved before moveRows shifts to..from - 1 up one slot over it. This needs
        // to <= from.
        int    savedKey   = keys[from];
        Object savedValue = objectValues[from];

        moveRows(to, to + 1, from - to);

        keys[to]     = savedKey;
        objectValues[to] = savedValue;
    }

    protected void swap(int i, int j) {

        int    tempKey = keys[i];
        Object tempValue = objectValues[i];

        keys[i]     = keys[j];
        objectValues[i] = objectValues[j];
        keys[j]     = tempKey;
        objectValues[j] = tempValue;
    }

    private int targetSearchValue;

    /**
     * Compares the key at index with targetSearchValue
     *
     * @param index index of the key
     * @return the comparison result
     */
    protected int compare(int index) {

        // Compares without subtracting, so a target of Integer.MIN_VALUE against key 1 cannot
        // overflow.
        if (targetSearchValue > keys[index]) {
            return 1;
        } else if (targetSearchValue < keys[index]) {
            return -1;
        }

        return 0;
    }

    /**
     *  Returns true if the key at i is smaller than the key at j
     *
     * @param  i int
     * @param  j int
     * @return  boolean
     */
    protected boolean lessThan(int i, int j) {

        if (keys[i] < keys[j]) {
            return true;
        }

        return false;
    }

    protected void moveRows(int start, int newstart, int limit) {
        System.arraycopy(keys, start, keys, newstart, limit);
        System.arraycopy(objectValues, start, objectValues, newstart, limit);
    }

    /**
     * Doubles the capacity of the arrays.
     */
    protected void doubleCapacity() {

        // Both arrays grow to the same length, so keys and values stay paired by index.
        keys = (int[]) ArrayUtil.resizeArray(keys,capacity * 2);
        objectValues = (Object[]) ArrayUtil.resizeArray(objectValues,capacity * 2);
        capacity *= 2;
    }

    public void removeRange(int start, int limit) {

        // Removes entries start to limit - 1 by moving the tail down. With count 10, start 2 and
        // limit 5, five entries move from index 5 to index 2 and count becomes 7.
        moveRows(limit, start, count - limit);

        count -= limit - start;
    }

    public void removeAll() {

        hasChanged = true;

        // Only the live slots 0 to count - 1 are cleared.
        ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_INT, keys, 0, count);
        ArrayUtil.clearArray(ArrayUtil.CLASS_CODE_OBJECT, objectValues, 0, count);

        count = 0;
    }

    public final synchronized void remove(int i) {

        hasChanged = true;

        moveRows(i + 1, i, count - i - 1);

        count--;
        // Clears the vacated last slot so its value is no longer referenced.
        keys[count]         = 0;
        objectValues[count] = null;
    }
}
