package org.hsqldb.index;

import org.hsqldb.Row;
import org.hsqldb.SchemaObject;
import org.hsqldb.Session;
import org.hsqldb.TableBase;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.types.Type;

/**
 * Index of table columns that keeps itself up to date as rows are inserted and deleted.
 */
public interface IndexBase extends SchemaObject {

    boolean isUnique();

    int[] getColumns();

    int getColumnCount();

    Type[] getColumnTypes();

    void setTable(TableBase table);

    void insert(Session session, PersistentStore store, Row row);

    void delete(Session session, PersistentStore store, Row row);
}
