/*
 * Round-trips a RowSetNavigatorChangeSet through binary row output and input. Two table rows with
 * opposite flags and the commit mark are written, read into a second change set, and checked by
 * value, flag and commit state. Twenty more rows then go into the original, the copy is reread and
 * its size checked, and release must empty it. Reading the same bytes after the table is dropped
 * must throw IOException.
 */
package org.hsqldb.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.sql.Connection;

import org.hsqldb.HX;
import org.hsqldb.Row;
import org.hsqldb.Session;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.rowio.RowInputBinary;
import org.hsqldb.rowio.RowOutputBinary;
import org.junit.Test;

public class RowSetNavigatorChangeSetTest {

    @Test
    public void changeSetWrittenAndReadBack() throws Exception {

        Connection c = HX.open("jdbc:hsqldb:mem:changes");

        HX.update(c, "CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10))");
        HX.update(c, "INSERT INTO t VALUES (1, 'one'), (2, 'two')");

        Session                  session = (Session) ((JDBCConnection) c).getSession();
        RowIterator              it      = HX.store(c, "T").rowIterator();
        RowSetNavigatorChangeSet changes = new RowSetNavigatorChangeSet(session.database);

        // The flag passed with each row is expected back at the same position in flags after
        // reading: true for row 1, false for row 2.
        changes.addRow(it.getNextRow(), true);
        changes.addRow(it.getNextRow(), false);
        changes.setCommit();

        RowOutputBinary out = new RowOutputBinary(256, 1);

        changes.write(out, null);

        RowSetNavigatorChangeSet read = new RowSetNavigatorChangeSet(session.database);

        read.read(new RowInputBinary(out), null);
        assertEquals(2, read.getSize());
        assertTrue(read.next());
        assertEquals("one", read.getCurrent()[1]);
        assertTrue(read.flags[0]);
        assertTrue(read.next());
        assertEquals(2, read.getCurrent()[0]);
        assertFalse(read.flags[1]);
        assertTrue(read.withCommit);

        Row row = HX.store(c, "T").rowIterator().getNextRow();

        for (int i = 0; i < 20; i++) {
            // The same row is added twenty times; the later size of 22 shows that repeats are
            // kept, not merged.
            changes.addRow(row, true);
        }

        // Resetting the buffer makes the second write replace the first instead of following it.
        out.reset();
        changes.write(out, null);
        read.read(new RowInputBinary(out), null);
        // Read already held 2 rows, so 22 rather than 24 shows that reading replaces its earlier
        // contents.
        assertEquals(22, read.getSize());
        read.release();
        assertEquals(0, read.getSize());
        HX.update(c, "DROP TABLE t");

        try {
            new RowSetNavigatorChangeSet(session.database).read(new RowInputBinary(out), null);
            fail();
        } catch (IOException e) {}

        c.close();
    }
}
