/*
 * Builds a text table whose source is a CSV file in a temporary folder. It checks that the three
 * rows already in the file are read and that an insert is written into the file. It also checks
 * that a delete succeeds and a duplicate key fails. After SHUTDOWN, the same file URL is reopened
 * to check that the remaining rows and the age index survive.
 */
package org.hsqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import org.hsqldb.persist.RowStoreHXDiskData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextTableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textTableReadsAndWritesItsSource() throws Exception {

        File csv = new File(folder.getRoot(), "people.csv");

        // The file is written before SET TABLE SOURCE, so these three rows are what the table is
        // expected to show once attached.
        Files.write(csv.toPath(), "1,Ann,30\n2,Bob,25\n3,Cid,41\n".getBytes(StandardCharsets.UTF_8));

        String     url = "jdbc:hsqldb:file:" + new File(folder.getRoot(), "db");
        Connection c   = HX.open(url);

        HX.update(c, "CREATE TEXT TABLE p (id INT PRIMARY KEY, name VARCHAR(20), age INT)");
        HX.update(c, "CREATE INDEX p_age ON p(age)");
        HX.update(c, "SET TABLE p SOURCE 'people.csv'");
        assertTrue(HX.store(c, "P") instanceof RowStoreHXDiskData);
        assertEquals("1,Ann,30;2,Bob,25;3,Cid,41", HX.rows(c, "SELECT * FROM p"));
        assertEquals("Bob", HX.rows(c, "SELECT name FROM p WHERE id = 2"));
        HX.update(c, "INSERT INTO p VALUES (4, 'Dee', 19)");
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8)
            .contains("4,Dee,19"));
        assertEquals(1, HX.update(c, "DELETE FROM p WHERE id = 1"));

        try {
            // Id 3 is still present after id 1 was deleted, so the primary key must refuse this
            // row.
            HX.update(c, "INSERT INTO p VALUES (3, 'Dup', 1)");
            fail();
        } catch (SQLException e) {}

        // Closing with SHUTDOWN and opening the URL again makes the checks below run against a
        // fresh open of the same files rather than the first connection.
        HX.update(c, "SHUTDOWN");
        c = HX.open(url);
        assertEquals("2,Bob,25;3,Cid,41;4,Dee,19", HX.rows(c, "SELECT * FROM p"));
        // Cid (41) fails age < 30, leaving Dee (19) before Bob (25) in age order, hence "4;2".
        assertEquals("4;2", HX.rows(c, "SELECT id FROM p WHERE age < 30 ORDER BY age"));
        HX.update(c, "SHUTDOWN");
    }
}
