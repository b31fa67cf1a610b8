package org.hsqldb.scriptio;

import java.io.IOException;

import org.hsqldb.NumberSequence;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.Table;

/**
 * Interface for data change logging.
 */
public interface DataChangeLog {

    /**
     * Forces delayed log data to be written.
     */
    void forceSync();

    /**
     * Closes the log.
     */
    void close();

    /**
     * Marks the start of logging activity.
     */
    void start();

    /**
     * Marks the end of logging activity.
     */
    void stop();

    /**
     * Synchronises the log with the disk.
     */
    void sync();

    /**
     * Gets the write delay of the log.
     */
    int getWriteDelay();

    /**
     * Sets the write delay of the log.
     */
    void setWriteDelay(int delay);

    /**
     * Writes a generic statement to the log.
     */
    void writeLogStatement(Session session,
                           String statement) throws IOException;

    /**
     * Writes a generic statement to the log.
     */
    void writeOtherStatement(Session session,
                             String statement) throws IOException;

    /**
     * Writes a SEQUENCE statement to the log.
     */
    void writeSequenceStatement(Session session,
                                NumberSequence sequence) throws IOException;

    /**
     * Writes an INSERT statement to the log.
     */
    void writeInsertStatement(Session session, Row row,
                              Table table) throws IOException;

    /**
     * Writes a DELETE statement to the log.
     */
    void writeDeleteStatement(Session session, Table table,
                              Object[] row) throws IOException;

    /**
     * Writes a COMMIT statement to the log.
     */
    void writeCommitStatement(Session session) throws IOException;

    /**
     * Returns the size of the log.
     */
    long size();
}
