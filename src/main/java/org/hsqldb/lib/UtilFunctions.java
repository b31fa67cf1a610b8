/*
 * Static helpers that cast a JDBC Connection to JDBCConnection to reach the engine Session behind
 * it, then read database internals directly: a blob's length, raw lob store blocks, a table's row
 * count, and a text listing of objects that refer to a schema. Every method repeats the same cast,
 * so a connection of another class fails with ClassCastException, except in getBlobLength, which
 * turns any exception into -1.
 */
package org.hsqldb.lib;

import java.sql.Blob;
import java.sql.Connection;

import org.hsqldb.Database;
import org.hsqldb.HsqlNameManager.HsqlName;
import org.hsqldb.SchemaManager;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.jdbc.JDBCBlobClient;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.persist.PersistentStore;

/**
 * Utility functions that work on the Session behind a JDBC connection.
 */
public class UtilFunctions {

    /**
     * Returns the length of a Blob object or -1 on error.
     */
    public static Long getBlobLength(Connection c, Blob b) {
        // A null blob yields null rather than -1, so callers see three outcomes: null, -1 on
        // error, or the length.
        if (b == null) {
            return null;
        } else {
            try {
                Session s = (Session) ((JDBCConnection) c).getSession();
                long    n = ((JDBCBlobClient) b).getBlob().length(s);
                return Long.valueOf(n);
            } catch (Exception e) {
                // This also covers a ClassCastException when c or b is not of the engine's JDBC
                // classes.
                return -1L;
            }
        }
    }

    /**
     * Returns the bytes for a deleted lob block.
     */
    public static byte[] getDeletedBlob(
            Connection c,
            int blockIndex,
            int blockLimit) {

        Session s = (Session) ((JDBCConnection) c).getSession();

        // Reads block bytes from the lob store itself; blockIndex and blockLimit are passed on
        // unchanged, with no lookup of a lob id.
        return s.database.lobManager.getLobStore().getBlockBytes(blockIndex,
                blockLimit);
    }

    /**
     * Returns the row count for the named table.
     */
    public static long getRowCount(Connection ic, String schema, String table) {

        Session            s      = (Session) ((JDBCConnection) ic).getSession();
        Database           dt     = s.getDatabase();
        SchemaManager      sm     = dt.schemaManager;
        Table              t      = sm.getTable(s, table, schema);
        // The count comes from the table's row store for this session, not from running a query.
        PersistentStore    master = t.getRowStore(s);

        return master.elementCount(s);
    }

    /**
     * Returns a String with the names of the schema objects that
     * refer to the schema.
     */
    public static String getReferencesToSchema(
            Connection ic,
            String schema) {
        Session       s           = (Session) ((JDBCConnection) ic).getSession();
        Database      dt          = s.getDatabase();
        SchemaManager sm          = dt.schemaManager;
        MultiValueHashMap map =
            sm.getReferencesToSchema(schema);
        StringBuffer buffer = new StringBuffer();
        // Each key is written as "(parent)name=" followed by its referring names, each ending in
        // ','; for example key A referred to by B and C gives "A=B,C" and then two spaces.
        Iterator     it     = map.keySet().iterator();

        while (it.hasNext()) {
            HsqlName name = (HsqlName) it.next();

            if (name.parent != null) {
                buffer.append('(');
                buffer.append(name.parent.getSchemaQualifiedStatementName());
                buffer.append(')');
            }

            buffer.append(name.getSchemaQualifiedStatementName());
            buffer.append('=');

            Iterator it2 = map.get(name);

            while (it2.hasNext()) {
                HsqlName name2 = (HsqlName) it2.next();

                if (name2.parent != null) {
                    buffer.append('(');
                    buffer.append(
                            name2.parent.getSchemaQualifiedStatementName());
                    buffer.append(')');
                }

                buffer.append(name2.getSchemaQualifiedStatementName());
                buffer.append(',');
            }

            // Replaces the last ',' with a space; if a key had no referring names, this would
            // overwrite its '=' instead.
            buffer.setCharAt(buffer.length()-1, ' ');
            buffer.append(' ');

        }

        return buffer.toString();
    }
}
