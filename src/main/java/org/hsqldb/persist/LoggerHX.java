package org.hsqldb.persist;

import org.hsqldb.Database;
import org.hsqldb.HsqlNameManager.HsqlName;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.TableBase;
import org.hsqldb.TransactionManagerHX;
import org.hsqldb.index.Index;
import org.hsqldb.index.IndexHX;
import org.hsqldb.types.Type;

/**
 * Logger of a database whose memory, global temporary, cached and text tables keep their rows in
 * the HX stores and are indexed by IndexHX, with the transaction managers of TransactionManagerHX.
 * Other tables keep the stores and indexes of the engine.
 */
public class LoggerHX extends Logger {

    private final Database database;

    public LoggerHX(Database database) {

        super(database);

        this.database = database;
    }

    /**
     * The database has made its transaction manager anew when it opens its files.
     */
    public void open() {

        TransactionManagerHX.install(database);
        super.open();
    }

    public PersistentStore newStore(Session session,
                                    PersistentStoreCollection collection,
                                    TableBase table) {

        switch (table.getTableType()) {

            case TableBase.MEMORY_TABLE :
                return new RowStoreRowSet(collection, (Table) table, false);

            case TableBase.TEMP_TABLE :
                return new RowStoreRowSet(collection, (Table) table, true);

            case TableBase.CACHED_TABLE :
                DataFileCache cache = getCache();

                if (cache != null) {
                    return new RowStoreHXDisk(collection, cache, (Table) table);
                }
                break;

            case TableBase.TEXT_TABLE :
                return new RowStoreHXDiskData(collection, (Table) table);
        }

        return super.newStore(session, collection, table);
    }

    public Index newIndex(HsqlName name, long id, TableBase table,
                          int[] columns, boolean[] descending,
                          boolean[] nullsLast, Type[] colTypes, boolean pk,
                          boolean unique, boolean constraint,
                          boolean forward) {

        switch (table.getTableType()) {

            case TableBase.MEMORY_TABLE :
            case TableBase.TEMP_TABLE :
            case TableBase.CACHED_TABLE :
            case TableBase.TEXT_TABLE :
                return new IndexHX(name, id, table, columns, descending,
                                   nullsLast, colTypes, pk, unique,
                                   constraint, forward);
        }

        return super.newIndex(name, id, table, columns, descending,
                              nullsLast, colTypes, pk, unique, constraint,
                              forward);
    }
}
