/*
 * Builds a row either from a data array, marked changed so it will be written, or from a row
 * reader, taking the column values and the position and size the reader reports. write emits the
 * stored size, the values by the table's column types and an end mark, then clears the changed
 * flag.
 */
package org.hsqldb;

import java.io.IOException;

import org.hsqldb.persist.PersistentStore;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

/**
 * Row of a text table whose indexes are IndexHX. The row keeps its data while the table is
 * connected; its position and size are those of its line in the source file.
 */
public class RowHXDiskData extends Row {

    int     storageSize;
    boolean hasDataChanged;

    public RowHXDiskData(PersistentStore store, TableBase table,
                         Object[] data) {

        super(table, data);

        hasDataChanged = true;
    }

    public RowHXDiskData(PersistentStore store, TableBase table,
                         RowInputInterface in) throws IOException {

        // getRowData is static because it runs inside the super(...) argument, before the object
        // exists; position and size are taken only after the values are read.
        super(table, getRowData(table, in));

        position    = in.getPos();
        storageSize = in.getSize();
    }

    public static Object[] getRowData(TableBase table,
                                      RowInputInterface in)
                                      throws IOException {
        return in.readData(table.getColumnTypes());
    }

    /**
     * Replaces the values without setting the changed flag.
     */
    public void setData(Object[] data) {
        rowData = data;
    }

    public int getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(int size) {
        storageSize = size;
    }

    public synchronized boolean hasChanged() {
        return hasDataChanged;
    }

    public synchronized void setChanged(boolean changed) {
        hasDataChanged = changed;
    }

    public int getRealSize(RowOutputInterface out) {
        return out.getSize(this);
    }

    public void write(RowOutputInterface out) {

        out.writeSize(storageSize);
        out.writeData(this, table.getColumnTypes());
        out.writeEnd();

        hasDataChanged = false;
    }
}
