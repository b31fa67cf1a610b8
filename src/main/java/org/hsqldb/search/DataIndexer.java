/*
 * Holds an external indexer definition as a schema object: its name, implementing class name,
 * search routine and column types. It reports type 26, gives no schema or catalog name, and takes
 * its owner from its name. getSQL rebuilds a CREATE INDEXER statement from these fields.
 */
package org.hsqldb.search;

import org.hsqldb.HsqlNameManager;
import org.hsqldb.RoutineSchema;
import org.hsqldb.SchemaObject;
import org.hsqldb.Session;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.rights.Grantee;
import org.hsqldb.types.Type;

/**
 * Schema object for an external data indexer with its search routine.
 */
public class DataIndexer implements SchemaObject {

    HsqlNameManager.HsqlName name;
    long            changeTimestamp;
    String          indexerClassName;
    RoutineSchema   routine;
    Type[]          columnTypes;

    public int getType() {
        return 26;
    }

    public HsqlNameManager.HsqlName getName() {
        return name;
    }

    public HsqlNameManager.HsqlName getSchemaName() {
        return null;
    }

    public HsqlNameManager.HsqlName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return name.owner;
    }

    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {}

    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    public String getSQL() {

        // For two columns this yields CREATE INDEXER X(t1,t2) EXTERNAL NAME 'cls' SEARCH  ROUTINE
        // NAME r with a trailing space, where t1 and t2 are each column's type definition.
        StringBuffer sb = new StringBuffer(128);

        sb.append("CREATE").append(' ');
        sb.append("INDEXER").append(' ');
        sb.append(getName().statementName).append("(");

        for (int i = 0; i < columnTypes.length; i++) {
            // A comma goes before every column after the first, so the list has none at either
            // end.
            if (i > 0) {
                sb.append(',');
            }

            sb.append(columnTypes[i].getTypeDefinition());
        }

        sb.append(")").append(' ');
        sb.append("EXTERNAL").append(' ').append("NAME");
        // The class name is put between single quotes exactly as stored.
        sb.append(' ').append('\'').append(indexerClassName).append('\'');
        sb.append(' ').append("SEARCH").append(' ');
        sb.append(' ').append("ROUTINE").append(' ');
        sb.append("NAME").append(' ');
        sb.append(routine.getName().statementName).append(' ');

        return sb.toString();
    }
}
