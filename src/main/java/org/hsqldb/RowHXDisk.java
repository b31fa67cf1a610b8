package org.hsqldb;

import java.io.IOException;

import org.hsqldb.error.Error;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.lib.LongLookup;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

/**
 * Row of a cached table whose indexes are IndexHX. The index pages refer to the row by its file
 * position, so the row holds only its data: a size field followed by the column values.
 */
public class RowHXDisk extends Row {

    int              storageSize;
    int              keepCount;
    volatile boolean isInMemory;
    int              accessCount;
    boolean          isNew;
    boolean          hasDataChanged;

    public RowHXDisk(TableBase table, Object[] data) {

        super(table, data);

        isNew          = true;
        hasDataChanged = true;
    }

    public RowHXDisk(TableBase table, RowInputInterface in) throws IOException {

        super(table, null);

        position    = in.getPos();
        storageSize = in.getSize();
        rowData     = in.readData(table.getColumnTypes());
    }

    public boolean isMemory() {
        return false;
    }

    public int getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(int size) {
        storageSize = size;
    }

    public boolean isNew() {
        return isNew;
    }

    public synchronized boolean hasChanged() {
        return hasDataChanged;
    }

    public synchronized void setChanged(boolean changed) {
        hasDataChanged = changed;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public void updateAccessCount(int count) {
        accessCount = count;
    }

    public synchronized boolean isKeepInMemory() {
        return keepCount > 0;
    }

    /**
     * Returns false, and counts nothing, while the row is out of the cache.
     */
    public synchronized boolean keepInMemory(boolean keep) {

        if (!isInMemory) {
            return false;
        }

        if (keep) {
            keepCount++;
        } else {
            keepCount--;

            if (keepCount < 0) {
                throw Error.runtimeError(ErrorCode.U_S0500,
                                         "RowHXDisk - keep count");
            }
        }

        return true;
    }

    public synchronized boolean isInMemory() {
        return isInMemory;
    }

    public synchronized void setInMemory(boolean in) {
        isInMemory = in;
    }

    public int getRealSize(RowOutputInterface out) {
        return out.getSize(this);
    }

    public void write(RowOutputInterface out) {

        write(out, null);

        hasDataChanged = false;
        isNew          = false;
    }

    /**
     * The row refers to no other position, so it is written as it is.
     */
    public void write(RowOutputInterface out, LongLookup lookup) {

        out.writeSize(storageSize);
        out.writeData(this, table.getColumnTypes());
        out.writeEnd();
    }
}
