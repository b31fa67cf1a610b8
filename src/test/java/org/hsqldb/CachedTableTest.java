/*
 * Checks cached tables on a file database opened with the HX storage. filled builds a table with
 * one index per column type, and each row's values follow from its id; assertEveryRowInEveryIndex
 * checks the count and that every index finds every row. The tests use them after queries, updates
 * and deletes, rollbacks under LOCKS and MVCC, index creation on a filled table, a move to the
 * table's own space, and reopens after SHUTDOWN and SHUTDOWN COMPACT.
 */
package org.hsqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hsqldb.index.Index;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.persist.RowStoreHXDisk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalbevia.index.PagedObjectSetIndex;

public class CachedTableTest {

    static final String[] COLUMNS = { "id", "s", "b", "d", "v", "x" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String url() {
        // A fresh temporary folder per test, so each file database starts empty.
        return "jdbc:hsqldb:file:" + new File(folder.getRoot(), "db");
    }

    /**
     * One index a key width: INTEGER 32, SMALLINT 16, BIGINT, DATE and VARCHAR 64, DOUBLE other.
     */
    static Connection filled(String url, int rows) throws SQLException {

        Connection c = HX.open(url);

        HX.update(c, "CREATE CACHED TABLE t (id INT PRIMARY KEY, s SMALLINT, b BIGINT, d DATE, "
                     + "v VARCHAR(20), x DOUBLE)");

        // Starts at 1 because id already has the primary key index.
        for (int i = 1; i < COLUMNS.length; i++) {
            HX.update(c, "CREATE INDEX t_" + COLUMNS[i] + " ON t(" + COLUMNS[i] + ")");
        }

        PreparedStatement p = c.prepareStatement(
            "INSERT INTO t VALUES (?, ?, ?, DATE '2000-01-01' + ? DAY, ?, ?)");

        for (int i = 0; i < rows; i++) {
            p.setInt(1, i);
            p.setInt(2, i % 100);
            p.setLong(3, i * 1000L);
            p.setInt(4, i % 365);
            // 7919 is prime and shares no factor with 3000 or 2000, so the names are a permutation
            // of 0 to rows - 1; for rows 3000, i = 1886 gives 14935234 mod 3000 = 1234, hence
            // name1234.
            p.setString(5, "name" + (i * 7919) % rows);
            p.setDouble(6, i / 4.0);
            p.executeUpdate();
        }

        return c;
    }

    /**
     * Every row of the table is found through each index by its own value; rows with a null
     * value count through IS NULL.
     */
    static void assertEveryRowInEveryIndex(Connection c, int rows) throws SQLException {

        assertEquals(String.valueOf(rows), HX.rows(c, "SELECT COUNT(*) FROM t"));

        for (String column : COLUMNS) {
            PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM t WHERE "
                + column + " = ? AND id = ?");
            // Rows with a null value are counted first; the loop adds one per non-null row, so the
            // sum must reach rows.
            int nulls = Integer.parseInt(HX.rows(c, "SELECT COUNT(*) FROM t WHERE " + column
                                                    + " IS NULL"));
            ResultSet rs = c.createStatement().executeQuery("SELECT " + column + ", id FROM t WHERE "
                + column + " IS NOT NULL");
            int       n  = nulls;

            while (rs.next()) {
                p.setObject(1, rs.getObject(1));
                p.setInt(2, rs.getInt(2));

                ResultSet found = p.executeQuery();

                found.next();
                assertEquals(column + " " + rs.getObject(1), 1, found.getInt(1));
                n++;
            }

            assertEquals(rows, n);
        }
    }

    @Test
    public void cachedTableUsesEveryPageKind() throws Exception {

        Connection      c     = filled(url(), 3000);
        PersistentStore store = HX.store(c, "T");

        assertTrue(store instanceof RowStoreHXDisk);

        String kinds = "";

        for (Index index : store.getAccessorKeys()) {
            kinds += ((PagedObjectSetIndex) store.getAccessor(index)).getRootIndex()
                .getClass().getSimpleName() + " ";
        }

        // Names follow the getAccessorKeys order: the primary key first, then the indexes on s, b,
        // d, v and x.
        assertEquals("DiskIntObjectSetIndex DiskShortObjectSetIndex DiskLongObjectSetIndex "
                     + "DiskLongObjectSetIndex DiskLongObjectSetIndex DiskObjectSetIndex ", kinds);
        assertTrue(((PagedObjectSetIndex) store.getAccessor(store.getAccessorKeys()[0]))
            .getComponentCount() > 3);
        // For id 1234: s = 34, b = 1234000, and 1234 mod 365 = 139 days after 2000-01-01 is
        // 2000-05-19.
        assertEquals("1234,34,1234000,2000-05-19", HX.rows(c, "SELECT id, s, b, d FROM t WHERE id = 1234"));
        // b = id * 1000, so b > 2996000 keeps ids 2997 to 2999; below, x = id / 4.0 under 1 keeps
        // ids 0 to 3.
        assertEquals("2997;2998;2999", HX.rows(c, "SELECT id FROM t WHERE b > 2996000 ORDER BY b"));
        assertEquals("30", HX.rows(c, "SELECT COUNT(*) FROM t WHERE s = 7"));
        assertEquals("1886", HX.rows(c, "SELECT id FROM t WHERE v = 'name1234'"));
        assertEquals("3;2;1;0", HX.rows(c, "SELECT id FROM t WHERE x < 1 ORDER BY x DESC"));
        assertTrue(HX.rows(c, "SELECT id FROM t WHERE b < 2000000 ORDER BY b DESC")
            .startsWith("1999;1998;"));
        assertEquals(50, HX.update(c, "UPDATE t SET s = 7 WHERE id < 50"));
        // Before the update 30 rows had s = 7, one of them id 7; 30 - 1 + 50 = 79.
        assertEquals("79", HX.rows(c, "SELECT COUNT(*) FROM t WHERE s = 7"));
        assertEquals(300, HX.update(c, "DELETE FROM t WHERE MOD(id, 10) = 3"));

        try {
            // id 5 was not deleted (5 mod 10 is 5), so the primary key rejects the insert.
            HX.update(c, "INSERT INTO t (id) VALUES (5)");
            fail();
        } catch (SQLException e) {}

        assertEveryRowInEveryIndex(c, 2700);
        HX.update(c, "SHUTDOWN");
    }

    @Test
    public void rowsAndIndexPagesComeBackFromTheDataFile() throws Exception {

        Connection c = filled(url(), 2000);

        // Deletes ids 0, 7, ..., 1995, which is 286 rows; 2000 - 286 + 1 inserted row = 1715 after
        // the reopen.
        HX.update(c, "DELETE FROM t WHERE MOD(id, 7) = 0");
        HX.update(c, "CHECKPOINT");
        // Made after the checkpoint, so the reopen must also bring back a change that followed it.
        HX.update(c, "INSERT INTO t (id, s, v) VALUES (5000, 1, 'late')");
        HX.update(c, "SHUTDOWN");
        c = HX.open(url());
        assertEveryRowInEveryIndex(c, 1715);
        assertEquals("5000", HX.rows(c, "SELECT id FROM t WHERE v = 'late'"));
        HX.update(c, "SHUTDOWN");
    }

    static void changeAndRollBack(Connection c) throws SQLException {

        c.setAutoCommit(false);
        HX.update(c, "INSERT INTO t (id, s) VALUES (5000, 5)");
        HX.update(c, "DELETE FROM t WHERE id < 100");
        HX.update(c, "UPDATE t SET s = 5 WHERE id = 200");
        // 2000 + 1 - 100; the update changes no count.
        assertEquals("1901", HX.rows(c, "SELECT COUNT(*) FROM t"));
        c.rollback();
        c.setAutoCommit(true);
        // s = id mod 100 gives 20 rows with s = 5; the rollback undoes the inserted row and the
        // update of id 200, both with s = 5.
        assertEquals("20", HX.rows(c, "SELECT COUNT(*) FROM t WHERE s = 5"));
    }

    @Test
    public void rollbackUnderLocksAndMvcc() throws Exception {

        Connection c = filled(url(), 2000);

        changeAndRollBack(c);
        HX.update(c, "SET DATABASE TRANSACTION CONTROL MVCC");
        changeAndRollBack(c);

        Connection other = DriverManager.getConnection(url(), "SA", "");

        c.setAutoCommit(false);
        HX.update(c, "INSERT INTO t (id, s) VALUES (5000, 5)");
        HX.update(c, "DELETE FROM t WHERE id < 100");
        // The other session still sees the committed 2000 rows while the changes of c are open.
        assertEquals("2000", HX.rows(other, "SELECT COUNT(*) FROM t"));
        c.commit();
        assertEquals("1901", HX.rows(other, "SELECT COUNT(*) FROM t"));
        HX.update(c, "SHUTDOWN");
        c = HX.open(url());
        assertEveryRowInEveryIndex(c, 1901);
        HX.update(c, "SHUTDOWN");
    }

    @Test
    public void indexCreatedOnAFilledTable() throws Exception {

        Connection c = HX.open(url());

        HX.update(c, "CREATE CACHED TABLE t (id INT PRIMARY KEY, w INT)");

        for (int i = 0; i < 2000; i++) {
            HX.update(c, "INSERT INTO t VALUES (" + i + ", " + i % 13 + ")");
        }

        HX.update(c, "CREATE INDEX t_w ON t(w)");
        // w = i mod 13 over 2000 rows: remainders 0 to 10 occur 154 times, 11 and 12 occur 153
        // times.
        assertEquals("154", HX.rows(c, "SELECT COUNT(*) FROM t WHERE w = 5"));
        HX.update(c, "SHUTDOWN");
        c = HX.open(url());
        assertEquals("154", HX.rows(c, "SELECT COUNT(*) FROM t WHERE w = 5"));
        // The plan must name T_W, so the index built on the filled table is used after the reopen.
        assertTrue(HX.rows(c, "EXPLAIN PLAN FOR SELECT id FROM t WHERE w = 5").contains("T_W"));
        HX.update(c, "SHUTDOWN");
    }

    @Test
    public void tableMovedToItsOwnSpace() throws Exception {

        Connection c = filled(url(), 2000);

        // Called on the store directly; the live table and the reopened one must both still find
        // every row.
        HX.store(c, "T").moveDataToSpace();
        assertEveryRowInEveryIndex(c, 2000);
        HX.update(c, "SHUTDOWN");
        c = HX.open(url());
        assertEveryRowInEveryIndex(c, 2000);
        HX.update(c, "SHUTDOWN");
    }

    @Test
    public void shutdownCompact() throws Exception {

        Connection c = filled(url(), 2000);

        // Leaves ids 0 to 499, which the compacted file must keep in every index.
        HX.update(c, "DELETE FROM t WHERE id >= 500");
        HX.update(c, "SHUTDOWN COMPACT");
        c = HX.open(url());
        assertEveryRowInEveryIndex(c, 500);
        HX.update(c, "SHUTDOWN");
    }
}
