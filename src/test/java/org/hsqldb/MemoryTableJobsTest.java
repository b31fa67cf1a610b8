/*
 * Checks memory and global temporary tables under the HX storage through SQL and, in one test,
 * through the primary index's iterator directly. Most tests fill a fresh in-memory database with
 * filled; the last uses a file database so its memory tables are reloaded after SHUTDOWN.
 * changeAndEnd makes one insert, one update and one delete in an open transaction and then commits
 * or rolls back, under LOCKS and under MVCC.
 */
package org.hsqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hsqldb.index.Index;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.navigator.RowIterator;
import org.hsqldb.persist.PersistentStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryTableJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Connection filled(String url, int rows) throws SQLException {

        Connection c = HX.open(url);

        HX.update(c, "CREATE TABLE t (id INT PRIMARY KEY, code VARCHAR(10), qty INT)");

        for (int i = 1; i <= rows; i++) {
            // Row i has code 'c' + i and qty = i mod 7, for ids 1 to rows.
            HX.update(c, "INSERT INTO t VALUES (" + i + ", 'c" + i + "', " + i % 7 + ")");
        }

        return c;
    }

    @Test
    public void indexesAndColumnsChangedOnAFilledTable() throws Exception {

        Connection c = filled("jdbc:hsqldb:mem:alter", 300);

        HX.update(c, "CREATE INDEX t_qty ON t(qty)");
        HX.update(c, "CREATE UNIQUE INDEX t_code ON t(code)");
        // qty = 3 for ids 3, 10, ..., 297: (297 - 3) / 7 + 1 = 43.
        assertEquals("43", HX.rows(c, "SELECT COUNT(*) FROM t WHERE qty = 3"));
        assertEquals("77", HX.rows(c, "SELECT id FROM t WHERE code = 'c77'"));

        try {
            // qty repeats, so a unique index on it must be refused.
            HX.update(c, "CREATE UNIQUE INDEX t_qty_u ON t(qty)");
            fail();
        } catch (SQLException e) {}

        HX.update(c, "DROP INDEX t_qty");
        HX.update(c, "ALTER TABLE t ADD COLUMN extra INT DEFAULT 5");
        // Existing rows take the default 5; row 10 has qty 10 mod 7 = 3.
        assertEquals("10,c10,3,5", HX.rows(c, "SELECT * FROM t WHERE id = 10"));
        HX.update(c, "ALTER TABLE t DROP COLUMN qty");
        // After the column drop, the unique index on code still finds row 78.
        assertEquals("78,5", HX.rows(c, "SELECT id, extra FROM t WHERE code = 'c78'"));
        assertEquals("300", HX.rows(c, "SELECT COUNT(*) FROM t"));
        c.close();
    }

    @Test
    public void reversedDistinctSearchAndAnEmptiedIndex() throws Exception {

        Connection c = filled("jdbc:hsqldb:mem:pages", 2000);

        HX.update(c, "CREATE INDEX t_qty ON t(qty)");
        assertEquals("4;3;2;1;0",
                     HX.rows(c, "SELECT DISTINCT qty FROM t WHERE qty < 5 ORDER BY qty DESC"));
        HX.update(c, "CREATE INDEX t_qty_id ON t(qty, id)");
        HX.update(c, "DELETE FROM t");
        // Runs on indexes emptied by the DELETE and must return no rows.
        assertEquals("", HX.rows(c, "SELECT id FROM t WHERE qty = 3 AND code = 'c3'"));
        c.close();
    }

    /**
     * removeCurrent deletes the row that the iterator returned last, also from a single-row
     * lookup and after an insert before that row.
     */
    @Test
    public void indexIteratorRemovesTheRowItReturned() throws Exception {

        Connection      c       = filled("jdbc:hsqldb:mem:iterator", 10);
        Session         session = (Session) ((JDBCConnection) c).getSession();
        PersistentStore store   = HX.store(c, "T");
        Index           pk      = ((Table) store.getTable()).getPrimaryIndex();
        RowIterator     it      = pk.findFirstRow(session, store, new Object[]{ 4 }, 1, 0, OpTypes.EQUAL,
                                                  false, null);

        // findFirstRow with the single key value 4 under EQUAL returns row 4 first; removeCurrent
        // then deletes it.
        assertEquals(4, it.getNextRow().getData()[0]);
        it.removeCurrent();
        it = pk.firstRow(session, store, 0);
        it.getNextRow();
        it.getNextRow();
        // The iterator stands on id 2, the second row in key order; the insert of id 0 ahead of it
        // must not change which row removeCurrent deletes, leaving 0, 1, 3 and 5 below 6.
        HX.update(c, "INSERT INTO t VALUES (0, 'c0', 0)");
        it.removeCurrent();
        assertEquals("0;1;3;5", HX.rows(c, "SELECT id FROM t WHERE id < 6"));
        c.close();
    }

    /**
     * UPDATE is a delete and an insert of the same key, so it fails where the delete's action is
     * lost to the index.
     */
    static void changeAndEnd(Connection c, boolean commit) throws SQLException {

        c.setAutoCommit(false);
        HX.update(c, "INSERT INTO t VALUES (100, 'x', 1)");
        HX.update(c, "UPDATE t SET qty = 50 WHERE id = 3");
        HX.update(c, "DELETE FROM t WHERE id = 2");
        // Row 2 is deleted, row 3 has qty 50 and row 100 is new, all seen by the own session
        // before the end.
        assertEquals("3,50;100,1", HX.rows(c, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));

        if (commit) {
            c.commit();
        } else {
            c.rollback();
        }

        c.setAutoCommit(true);
    }

    @Test
    public void commitAndRollbackUnderLocksAndMvcc() throws Exception {

        Connection c = filled("jdbc:hsqldb:mem:locks", 10);

        changeAndEnd(c, false);
        // Rolled back: rows 2 and 3 keep qty 2 and 3 from i mod 7, and row 100 is gone.
        assertEquals("2,2;3,3", HX.rows(c, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));
        changeAndEnd(c, true);
        assertEquals("3,50;100,1", HX.rows(c, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));

        // A second in-memory database, so the rows changed under LOCKS above do not carry over.
        c = filled("jdbc:hsqldb:mem:mvcc", 10);

        // Each change of control makes the engine's manager anew, which the HX manager of that
        // mode replaces, so MVCC after two switches must still keep delete actions through the
        // store.
        HX.update(c, "SET DATABASE TRANSACTION CONTROL MVCC");
        HX.update(c, "SET DATABASE TRANSACTION CONTROL LOCKS");
        HX.update(c, "SET DATABASE TRANSACTION CONTROL MVCC");

        Connection other = DriverManager.getConnection("jdbc:hsqldb:mem:mvcc", "SA", "");

        changeAndEnd(c, false);
        assertEquals("2,2;3,3", HX.rows(c, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));
        c.setAutoCommit(false);
        HX.update(c, "INSERT INTO t VALUES (100, 'x', 1)");
        HX.update(c, "DELETE FROM t WHERE id = 2");
        // Before the commit the other session sees only committed rows, with row 2 present and row
        // 100 absent.
        assertEquals("2,2;3,3", HX.rows(other, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));
        // Among ids 1 to 10, qty = 1 for ids 1 and 8; the uncommitted row 100 with qty 1 is not
        // seen.
        assertEquals("1;8", HX.rows(other, "SELECT id FROM t WHERE qty = 1"));
        c.commit();
        assertEquals("3,3;100,1", HX.rows(other, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));
        assertEquals("10", HX.rows(other, "SELECT COUNT(*) FROM t"));
        c.close();
        other.close();
    }

    @Test
    public void nullsInUniqueColumnsAndIndexOrder() throws Exception {

        Connection c = HX.open("jdbc:hsqldb:mem:nulls");

        HX.update(c, "CREATE TABLE t (id INT PRIMARY KEY, u VARCHAR(10) UNIQUE, a INT, b INT)");
        HX.update(c, "CREATE INDEX t_a_desc ON t(a DESC)");
        HX.update(c, "CREATE INDEX t_ab ON t(a, b)");

        for (int i = 1; i <= 12; i++) {
            // u is NULL for ids 3, 6, 9 and 12; a = i mod 4 and b = i.
            HX.update(c, "INSERT INTO t VALUES (" + i + ", " + (i % 3 == 0 ? "NULL" : "'u" + i + "'")
                         + ", " + i % 4 + ", " + i + ")");
        }

        assertEquals("3;6;9;12", HX.rows(c, "SELECT id FROM t WHERE u IS NULL ORDER BY id"));
        assertEquals("8", HX.rows(c, "SELECT COUNT(*) FROM t WHERE u IS NOT NULL"));
        // a = 3 for ids 3, 7, 11 and a = 2 for ids 2, 6, 10; LIMIT 5 cuts after id 6.
        assertEquals("3,3;3,7;3,11;2,2;2,6",
                     HX.rows(c, "SELECT a, id FROM t ORDER BY a DESC, id LIMIT 5"));
        assertEquals("2;6;10", HX.rows(c, "SELECT id FROM t WHERE a = 2"));
        assertEquals("6", HX.rows(c, "SELECT id FROM t WHERE a = 2 AND b = 6"));
        c.close();
    }

    @Test
    public void globalTemporaryTablesKeepRowsPerSession() throws Exception {

        Connection c = HX.open("jdbc:hsqldb:mem:temp");

        HX.update(c, "CREATE GLOBAL TEMPORARY TABLE d (id INT PRIMARY KEY) ON COMMIT DELETE ROWS");
        HX.update(c, "CREATE GLOBAL TEMPORARY TABLE p (id INT PRIMARY KEY) ON COMMIT PRESERVE ROWS");

        Connection other = DriverManager.getConnection("jdbc:hsqldb:mem:temp", "SA", "");

        c.setAutoCommit(false);
        HX.update(c, "INSERT INTO d VALUES (1), (2)");
        HX.update(c, "INSERT INTO p VALUES (1), (2)");
        // The other session inserts into p; each session sees only its own rows of a global
        // temporary table.
        HX.update(other, "INSERT INTO p VALUES (7)");
        assertEquals("1;2", HX.rows(c, "SELECT id FROM d"));
        assertEquals("7", HX.rows(other, "SELECT id FROM p"));
        assertEquals("2", HX.rows(c, "SELECT id FROM p WHERE id = 2"));
        c.commit();
        // At commit, d (ON COMMIT DELETE ROWS) is emptied while p (PRESERVE ROWS) keeps its rows.
        assertEquals("", HX.rows(c, "SELECT id FROM d"));
        assertEquals("1;2", HX.rows(c, "SELECT id FROM p"));
        c.close();
        other.close();
    }

    @Test
    public void fileDatabaseReopensItsMemoryTables() throws Exception {

        String     url = "jdbc:hsqldb:file:" + new File(folder.getRoot(), "db");
        Connection c   = filled(url, 200);

        HX.update(c, "CREATE INDEX t_qty ON t(qty)");
        HX.update(c, "SET DATABASE TRANSACTION CONTROL MVCC");
        // Leaves ids 1 to 99; qty = 3 for ids 3, 10, ..., 94, which is 14 rows.
        HX.update(c, "DELETE FROM t WHERE id > 99");
        HX.update(c, "SHUTDOWN");
        c = HX.open(url);
        assertEquals("99", HX.rows(c, "SELECT COUNT(*) FROM t"));
        assertEquals("14", HX.rows(c, "SELECT COUNT(*) FROM t WHERE qty = 3"));
        // Row 100 was deleted before SHUTDOWN, so changeAndEnd can insert it again after the
        // reopen.
        changeAndEnd(c, true);
        assertEquals("3,50;100,1", HX.rows(c, "SELECT id, qty FROM t WHERE id IN (2, 3, 100)"));
        HX.update(c, "SHUTDOWN");
    }
}
