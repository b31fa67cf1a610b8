/*
 * Connects through the HX registration, runs SQL and returns its results as text or as counts, and
 * reaches a table's row store through the engine session behind a JDBC connection.
 */
package org.hsqldb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.persist.PersistentStore;

/**
 * Test helpers: a connection opened through the start, query results as text, and the store of a
 * table.
 */
public final class HX {

    private HX() {}

    public static Connection open(String url) throws SQLException {

        // Called on every open, so a database closed by SHUTDOWN is registered again before
        // reconnecting; for one still open, register returns without change.
        DatabaseManagerHX.register(url);

        return DriverManager.getConnection(url, "SA", "");
    }

    /**
     * Rows as "a,b;c,d".
     */
    public static String rows(Connection c, String sql) throws SQLException {

        Statement     s  = c.createStatement();
        ResultSet     rs = s.executeQuery(sql);
        StringBuilder sb = new StringBuilder();
        int           n  = rs.getMetaData().getColumnCount();

        while (rs.next()) {
            // The separator goes before every row but the first; an empty result gives the empty
            // string.
            if (sb.length() > 0) {
                sb.append(';');
            }

            for (int i = 1; i <= n; i++) {
                // getString of a SQL NULL returns null, which the builder appends as the text
                // null.
                sb.append(i > 1 ? ","
                                : "").append(rs.getString(i));
            }
        }

        s.close();

        return sb.toString();
    }

    public static int update(Connection c, String sql) throws SQLException {

        Statement s = c.createStatement();
        int       n = s.executeUpdate(sql);

        s.close();

        return n;
    }

    public static PersistentStore store(Connection c, String table) {

        Session session = (Session) ((JDBCConnection) c).getSession();

        // The name is looked up as given in schema PUBLIC, so callers pass it in upper case.
        return session.database.schemaManager.getTable(session, table,
                "PUBLIC").getRowStore(session);
    }
}
