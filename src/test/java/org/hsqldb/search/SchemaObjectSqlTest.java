/*
 * Builds a DataIndexer and an IndexSpecial by hand against table DOC and function FIND_TEXT, and
 * checks the CREATE statement each returns from getSQL. A row is then inserted into and deleted
 * from the special index. The generated SQL must stay the same and the table's row count
 * unchanged.
 */
package org.hsqldb.search;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.hsqldb.HX;
import org.hsqldb.RoutineSchema;
import org.hsqldb.SchemaObject;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.types.Type;
import org.junit.Test;

public class SchemaObjectSqlTest {

    @Test
    public void sqlOfDataIndexerAndIndexSpecial() throws Exception {

        Connection c = HX.open("jdbc:hsqldb:mem:search");

        HX.update(c, "CREATE TABLE doc (id INT PRIMARY KEY, title VARCHAR(40), body VARCHAR(200))");
        HX.update(c, "CREATE FUNCTION find_text(q VARCHAR(40)) RETURNS INT "
                     + "RETURN 0");

        Session     session = (Session) ((JDBCConnection) c).getSession();
        Table       table   = session.database.schemaManager.getTable(session, "DOC", "PUBLIC");
        DataIndexer indexer = new DataIndexer();

        // The indexer's name is a SERVER-type name in the session's current schema, which is why
        // it prints unqualified as WORDS.
        indexer.name = session.database.nameManager.newHsqlName(
            session.getCurrentSchemaHsqlName(), "WORDS", SchemaObject.SERVER);
        indexer.indexerClassName = "com.example.Words";
        // Type.SQL_VARCHAR_DEFAULT prints as VARCHAR(32768) in the expected text; the double space
        // after SEARCH is also part of that expected text.
        indexer.columnTypes      = new Type[] { Type.SQL_INTEGER, Type.SQL_VARCHAR_DEFAULT };
        indexer.routine = (RoutineSchema) session.database.schemaManager.getSchemaObject(
            "FIND_TEXT", "PUBLIC", SchemaObject.FUNCTION);
        assertEquals("CREATE INDEXER WORDS(INTEGER,VARCHAR(32768)) EXTERNAL NAME "
                     + "'com.example.Words' SEARCH  ROUTINE NAME FIND_TEXT ", indexer.getSQL());

        IndexSpecial index = new IndexSpecial();

        index.name = session.database.nameManager.newHsqlName(
            session.getCurrentSchemaHsqlName(), "DOC_WORDS", SchemaObject.INDEX);
        index.dataIndexer = indexer;
        // Positions 1 and 2 of DOC are TITLE and BODY (position 0 is ID), matching the column list
        // in the expected SQL.
        index.colIndex    = new int[] { 1, 2 };
        index.setTable(table);
        assertEquals("CREATE INDEX DOC_WORDS ON PUBLIC.DOC(TITLE,BODY) USING WORDS",
                     index.getSQL());
        HX.update(c, "INSERT INTO doc VALUES (1, 'a', 'b')");

        org.hsqldb.Row row = HX.store(c, "DOC").rowIterator().getNextRow();

        // These calls pass the row through the special index only; COUNT(*) below still being 1
        // shows that they leave the table's rows as they were.
        index.insert(session, HX.store(c, "DOC"), row);
        index.delete(session, HX.store(c, "DOC"), row);
        assertEquals("CREATE INDEX DOC_WORDS ON PUBLIC.DOC(TITLE,BODY) USING WORDS",
                     index.getSQL());
        assertEquals("1", HX.rows(c, "SELECT COUNT(*) FROM doc"));
        c.close();
    }
}
