/*
 * Runs the UtilFunctions helpers against an in-memory database holding a table with a BLOB column,
 * a child table whose foreign key points at it, and a view over it. It checks the row count and
 * the text listing references into schema PUBLIC. It checks BLOB lengths for an engine blob, for
 * null and for a SerialBlob, and recovers the bytes of a deleted blob. Last, getRowCount is
 * registered and called from SQL as a Java function.
 */
package org.hsqldb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;

import org.hsqldb.HX;
import org.junit.Test;

public class UtilFunctionsTest {

    @Test
    public void callsOnAConnection() throws Exception {

        Connection c = HX.open("jdbc:hsqldb:mem:util");

        HX.update(c, "CREATE TABLE t (id INT CONSTRAINT t_pk PRIMARY KEY, b BLOB)");
        HX.update(c, "CREATE TABLE child (id INT PRIMARY KEY, tid INT, "
                     + "CONSTRAINT child_fk FOREIGN KEY (tid) REFERENCES t(id))");
        HX.update(c, "CREATE VIEW v AS SELECT id FROM t");

        byte[] data = new byte[5000];

        for (int i = 0; i < data.length; i++) {
            // The byte pattern from i * 7 varies along the array, so a shifted or partial copy
            // would fail the array comparison further down.
            data[i] = (byte) (i * 7);
        }

        PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?)");

        p.setInt(1, 1);
        p.setBytes(2, data);
        p.executeUpdate();
        p.setInt(1, 2);
        p.setBytes(2, new byte[] { 1, 2, 3 });
        p.executeUpdate();
        assertEquals(2, UtilFunctions.getRowCount(c, "PUBLIC", "T"));
        // Each entry has the form referenced object "=" referencing object, followed by two
        // spaces; view V appears twice, once for table T and once for its column ID.
        assertEquals("(PUBLIC.T)PUBLIC.T_PK=(PUBLIC.CHILD)PUBLIC.CHILD_FK  "
                     + "PUBLIC.T=PUBLIC.V  (PUBLIC.T)PUBLIC.T.ID=PUBLIC.V  ",
                     UtilFunctions.getReferencesToSchema(c, "PUBLIC"));

        ResultSet rs = c.createStatement().executeQuery("SELECT b FROM t WHERE id = 1");

        rs.next();

        Blob blob = rs.getBlob(1);

        assertEquals(Long.valueOf(5000), UtilFunctions.getBlobLength(c, blob));
        assertNull(UtilFunctions.getBlobLength(c, null));
        // A SerialBlob built outside the engine is expected to give -1 rather than its 5000-byte
        // length.
        assertEquals(Long.valueOf(-1), UtilFunctions.getBlobLength(c, new SerialBlob(data)));
        HX.update(c, "DELETE FROM t WHERE id = 1");
        // Only the first 5000 bytes of the returned array are compared with the deleted row's
        // data, so the array may be longer.
        assertArrayEquals(data, Arrays.copyOf(UtilFunctions.getDeletedBlob(c, 0, 1), 5000));
        HX.update(c, "CREATE FUNCTION row_count(s VARCHAR(128), t VARCHAR(128)) RETURNS BIGINT "
                     + "LANGUAGE JAVA READS SQL DATA "
                     + "EXTERNAL NAME 'CLASSPATH:org.hsqldb.lib.UtilFunctions.getRowCount'");
        // Row 1 was deleted above, so only row 2 is left to count.
        assertEquals("1", HX.rows(c, "VALUES row_count('PUBLIC', 'T')"));
        c.close();
    }
}
