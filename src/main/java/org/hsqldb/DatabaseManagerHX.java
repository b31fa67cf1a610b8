package org.hsqldb;

import org.hsqldb.lib.FileUtil;
import org.hsqldb.lib.HashMap;
import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.persist.LoggerHX;

/**
 * The start of the HX storage: registers the database of a JDBC URL (mem: or file:) with a
 * LoggerHX, so that the engine opens it with the HX stores and indexes when a connection to that
 * URL is made. A database that SHUTDOWN has closed is registered again before it is reopened.
 */
public final class DatabaseManagerHX {

    private DatabaseManagerHX() {}

    /**
     * Does nothing where a database of the URL is already registered.
     */
    public static void register(String url) {

        HsqlProperties props = DatabaseURL.parseURL(url, true, false);

        if (props == null) {
            throw new IllegalArgumentException(url);
        }

        String  type = props.getProperty(DatabaseURL.url_connection_type);
        String  path = props.getProperty(DatabaseURL.url_database);
        String  key  = path;
        HashMap map  = DatabaseManager.memDatabaseMap;

        if (type == DatabaseURL.S_FILE) {
            map = DatabaseManager.fileDatabaseMap;

            try {
                key = FileUtil.getFileUtil().canonicalPath(path);
            } catch (Exception e) {}
        } else if (type != DatabaseURL.S_MEM) {
            throw new IllegalArgumentException(url);
        }

        synchronized (DatabaseManager.class) {
            if (DatabaseManager.lookupDatabaseObject(type, path) != null) {
                return;
            }

            Database db = new Database(type, path, key, props);

            db.logger     = new LoggerHX(db);
            db.databaseID = Integer.MAX_VALUE;

            synchronized (DatabaseManager.databaseIDMap) {
                while (DatabaseManager.databaseIDMap.containsKey(
                        db.databaseID)) {
                    db.databaseID--;
                }

                DatabaseManager.databaseIDMap.put(db.databaseID, db);
            }

            map.put(key, db);
        }
    }
}
