/*
 * Holds a transaction change set in one of two forms. On the writing side, addRow(row, isInsert)
 * collects Row objects with a per-row insert flag, and write serializes id, row count and commit
 * flag, then schema name, table name, flag and column data for each row. On the reading side, read
 * resolves each table by name in the database and fills dataTable and flags with plain value
 * arrays. getCurrentRow reads rowTable and getCurrent reads dataTable, so only the one matching
 * how the navigator was filled returns rows.
 */
package org.hsqldb.navigator;

import java.io.IOException;
import java.util.Arrays;

import org.hsqldb.Database;
import org.hsqldb.Row;
import org.hsqldb.Table;
import org.hsqldb.error.Error;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.result.ResultMetaData;
import org.hsqldb.rowio.RowInputInterface;
import org.hsqldb.rowio.RowOutputInterface;

/**
 * Implementation of RowSetNavigator for transaction change set operations
 */
public class RowSetNavigatorChangeSet extends RowSetNavigator {

    Database database;
    /**
     * rowTable and flags share indexes: flags[i] is true when rowTable[i] was added as an insert,
     * and ensureCapacity grows both together.
     */
    Row                  rowTable[] = new Row[16];
    boolean[]            flags      = new boolean[16];
    Object               dataTable[][] =
        RowSetNavigatorClient.emptyTable;
    long                 txStartId;
    long                 txEndId;
    boolean              withCommit;

    /**
     * A change set read back finds the tables of its rows in the given database.
     */
    public RowSetNavigatorChangeSet(Database database) {
        this.database = database;
    }

    /**
     * Returns the data at the current position
     */
    public Object[] getCurrent() {
        return dataTable[currentPos];
    }

    /**
     * Returns the row at the current position
     */
    public Row getCurrentRow() {
        return rowTable[currentPos];
    }

    public void add(Object[] data) {
        // Only the two-argument addRow is supported, so every row carries its insert flag.
        throw Error.runtimeError(ErrorCode.U_S0500, "RowSetNavigatorChangeSet");
    }

    public boolean addRow(Row row) {
        throw Error.runtimeError(ErrorCode.U_S0500, "RowSetNavigatorChangeSet");
    }

    public boolean addRow(Row row, boolean isInsert) {

        ensureCapacity();

        rowTable[size] = row;
        flags[size]    = isInsert;

        size++;

        return true;
    }

    public void removeCurrent() {
        throw Error.runtimeError(ErrorCode.U_S0500, "RowSetNavigatorChangeSet");
    }

    public void clear() {

        // Drops every row reference: after read, size counts the rows of dataTable and can pass the
        // length of rowTable. flags keep their old values until they are overwritten.
        Arrays.fill(rowTable, null);

        size       = 0;
        withCommit = false;

        reset();
    }

    public void release() {

        Arrays.fill(rowTable, null);

        size       = 0;
        withCommit = false;

        reset();
    }

    public void setStart(long startId, long endId) {

        this.txStartId = startId;
        this.txEndId   = endId;
    }

    public void setCommit() {
        withCommit = true;
    }

    public void write(RowOutputInterface out,
                      ResultMetaData meta)
                      throws IOException {

        // read consumes the same fields in the same order, so the two methods must change
        // together.
        out.writeLong(id);
        out.writeInt(size);
        out.writeByte(withCommit ? 1
                                 : 0);

        for (int i = 0; i < size; i++) {
            Row    row        = rowTable[i];
            String schemaName =
                ((Table) row.getTable()).getSchemaName().name;
            String tableName = ((Table) row.getTable()).getName().name;

            out.writeString(schemaName);
            out.writeString(tableName);
            out.writeByte(flags[i] ? 1
                                   : 0);
            // Data is written with the column types of the row's own table; read decodes with the
            // types of the table found by name, so the two definitions must match.
            out.writeData(row, row.getTable().getColumnTypes());
        }
    }

    public void read(RowInputInterface in,
                     ResultMetaData meta)
                     throws IOException {

        id         = in.readLong();
        size       = in.readInt();
        withCommit = in.readByte() == 1;

        // A negative count is rejected before any array is allocated.
        if (size < 0) {
            throw new IOException("invalid row count: " + size);
        }

        // Arrays start at no more than 16 and double as rows actually arrive, capped at size: for
        // size 40 the lengths go 16, 32, 40, so a large stated count is not allocated up front.
        int initialLength = Math.min(size, 16);

        dataTable = new Object[initialLength][];
        flags     = new boolean[initialLength];

        for (int i = 0; i < size; i++) {
            if (i == dataTable.length) {
                int newLength = (int) Math.min(size, 2L * i);

                dataTable = Arrays.copyOf(dataTable, newLength);
                flags     = Arrays.copyOf(flags, newLength);
            }

            String schemaName = in.readString();
            String tableName  = in.readString();
            Table t = database.schemaManager.findUserTable(null, tableName,
            schemaName);

            // An unknown table stops the read with an IOException, leaving the rows read so far in
            // dataTable.
            if (t == null) {
                throw new IOException("table not found: " + schemaName + "."
                                      + tableName);
            }

            byte   flag       = in.readByte();

            flags[i] = flag == 1;

            Object[] data = in.readData(t.getColumnTypes());

            dataTable[i] = data;
        }
    }

    private void ensureCapacity() {

        if (size == rowTable.length) {
            // Doubles the length, so a full table of 16 rows grows to 32 slots.
            int    newSize  = size == 0 ? 4
                                        : size * 2;
            Row[]  newRows  = new Row[newSize];
            boolean[] newFlags = new boolean[newSize];

            System.arraycopy(rowTable, 0, newRows, 0, size);
            System.arraycopy(flags, 0, newFlags, 0, size);

            rowTable = newRows;
            flags    = newFlags;
        }
    }
}
