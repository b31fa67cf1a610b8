/*
 * Registers the in-memory URL with the HX storage, then creates a keyed table, inserts five rows
 * and prints those whose key is at least 3 in key order, so 3, 4 and 5.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.hsqldb.DatabaseManagerHX;

/**
 * Opens a memory database with the HX storage, fills a table and reads it back by key and range.
 */
public class Example {

    public static void main(String[] args) throws Exception {

        String url = "jdbc:hsqldb:mem:example";

        // Must come before the first connection: register returns at once when a database of the
        // URL already exists, so a database the engine opened first would keep the engine's own
        // stores.
        DatabaseManagerHX.register(url);

        try (Connection c = DriverManager.getConnection(url, "SA", "")) {
            c.createStatement().execute(
                "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");

            PreparedStatement insert =
                c.prepareStatement("INSERT INTO item VALUES (?, ?)");

            for (int i = 1; i <= 5; i++) {
                insert.setInt(1, i);
                insert.setString(2, "item " + i);
                insert.executeUpdate();
            }

            PreparedStatement query = c.prepareStatement(
                "SELECT id, name FROM item WHERE id >= ? ORDER BY id");

            query.setInt(1, 3);

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                System.out.println(rs.getInt(1) + " " + rs.getString(2));
            }
        }
    }
}
