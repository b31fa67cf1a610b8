package org.hsqldb.persist;

import org.hsqldb.HsqlNameManager;
import org.hsqldb.Session;
import org.hsqldb.TableBase;
import org.hsqldb.index.Index;
import org.hsqldb.types.Type;

/**
 * Interface for table persistence engine implementations.
 */
public interface TableStore {

    /**
     * Returns the supported table types.
     */
    String[] getSupportedTableTypes();

    /**
     * Sets the integer identifiers of supported table types.
     */
    void setTableTypeIdentifiers(int[] identifiers);

    /**
     * Returns the string representation of the table type.
     */
    String getTableTypeString(int identifier);

    /**
     * Returns true if the store supports a table with the given ID.
     */
    boolean supportsTableID(int id);

    /**
     * Returns true if the store supports the given table type.
     */
    boolean supportsTableType(String value);

    /**
     * Stores the properties of the table.
     */
    void setTableProperties(long id, HsqlProperties props);

    /**
     * Retrieves the properties of the table with the given ID.
     */
    HsqlProperties getTableProperties(long id);

    /**
     * Connects the table to the table persistence store.
     */
    void connectTable(long id);

    /**
     * Disconnects the table from the table persistence store.
     */
    void disconnectTable(long id);

    /**
     * Returns a PersistentStore object for the given table.
     */
    PersistentStore newStore(Session s, PersistentStoreCollection manager,
                             TableBase table, boolean isCached);

    /**
     * Returns a new index for the table with the given properties.
     */
    Index newIndex(HsqlNameManager.HsqlName indexName, long id,
                   TableBase table, int[] cols, boolean[] descending,
                   boolean[] nullsLast, Type[] colTypes, boolean pk,
                   boolean unique, boolean constraint, boolean forward);
}
