/*
 * Exercises an in-memory table with a primary key, a named unique constraint and a separate index.
 * Eight rows are inserted, and a duplicate code must be rejected with the constraint's name. The
 * test then checks the row store type, the class of the accessor at position 1, and the results of
 * point, range, filtered, descending, update and delete statements. All steps share one connection
 * in order, so each expected result depends on the rows left by the steps before it.
 */
package org.hsqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hsqldb.index.IndexHX;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.persist.RowStoreRowSet;
import org.junit.Test;

public class MemoryTableTest {

    @Test
    public void memoryTableThroughTheStart() throws Exception {

        Connection c = HX.open("jdbc:hsqldb:mem:memjob");

        HX.update(c, "CREATE TABLE t (id INT PRIMARY KEY, code VARCHAR(10) "
                     + "CONSTRAINT t_code UNIQUE, qty INT)");
        HX.update(c, "CREATE INDEX t_qty ON t(qty)");

        PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?,?,?)");

        for (int i = 1; i <= 8; i++) {
            p.setInt(1, i);
            p.setString(2, "c" + i);
            // i % 3 gives ids 1..8 the qty values 1,2,0,1,2,0,1,2, so qty 2 falls on ids 2, 5 and
            // 8, as the later filtered query expects.
            p.setInt(3, i % 3);
            p.executeUpdate();
        }

        p.setInt(1, 9);
        // Code "c4" already belongs to row 4, so constraint T_CODE rejects this insert even though
        // id 9 is new; fail() is reached only if the insert succeeds.
        p.setString(2, "c4");
        p.setInt(3, 0);

        try {
            p.executeUpdate();
            fail();
        } catch (SQLException e) {
            // The message is also passed as the assertion text, so a failed check shows what the
            // engine actually reported.
            assertTrue(e.getMessage(), e.getMessage().contains("T_CODE"));
        }

        PersistentStore store = HX.store(c, "T");

        assertTrue(store instanceof RowStoreRowSet);
        assertTrue(store.getAccessorKeys()[1] instanceof IndexHX);
        assertEquals("5,c5,2", HX.rows(c, "SELECT * FROM t WHERE id = 5"));
        assertEquals("3;4;5", HX.rows(c, "SELECT id FROM t WHERE id BETWEEN 3 AND 5"));
        assertEquals("2;5;8", HX.rows(c, "SELECT id FROM t WHERE qty = 2 ORDER BY id"));
        assertEquals("8;7;6;5;4;3;2;1", HX.rows(c, "SELECT id FROM t ORDER BY id DESC"));
        assertEquals("8", HX.rows(c, "SELECT id FROM t WHERE id = 8 ORDER BY id DESC"));
        assertEquals("2;1", HX.rows(c, "SELECT id FROM t WHERE id < 3 ORDER BY id DESC"));
        // No row held qty 7 before this update, so only id 2 should match afterwards.
        assertEquals(1, HX.update(c, "UPDATE t SET qty = 7 WHERE id = 2"));
        assertEquals("2", HX.rows(c, "SELECT id FROM t WHERE qty = 7"));
        // Ids 6, 7 and 8 match id > 5, so three rows go and five remain for the count below.
        assertEquals(3, HX.update(c, "DELETE FROM t WHERE id > 5"));
        assertEquals("5", HX.rows(c, "SELECT COUNT(*) FROM t"));
        c.close();
    }
}
