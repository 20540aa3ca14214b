/*
 * Builds and migrates the app's SQLite database from an ordered list of SQL statements, with the
 * list length as the schema version. New installs run every statement, upgrades run only those
 * past the stored version, and downgrades throw.
 */
package me.ixratro.bedrockstation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "bedrockstation.sqlite3";
    private SQLiteDatabase db = null;
    /**
     * Entry i moves the schema from version i to i+1, so new steps must be appended; an edited
     * existing entry never reaches databases already past it.
     */
    public static final String[] MIGRATIONS = {
            "CREATE TABLE options (\n" +
            "id INTEGER PRIMARY KEY,\n" +
            "key TEXT UNIQUE,\n" +
            "value TEXT\n" +
            ");",
            "INSERT OR IGNORE INTO options(key, value) VALUES(\"host_cache\", \"192.168.2.1\");",
            "INSERT OR IGNORE INTO options(key, value) VALUES(\"port_cache\", \"19132\");",
            "CREATE TABLE servers (\n" +
            "id INTEGER PRIMARY KEY,\n" +
            "title TEXT NOT NULL,\n" +
            "host TEXT NOT NULL,\n" +
            "port INTEGER NOT NULL\n" +
            ");"
    };
    public DB(Context context) {
        super(context, DATABASE_NAME, null, MIGRATIONS.length);
    }

    public SQLiteDatabase getInstance() {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, MIGRATIONS.length);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            throw new RuntimeException("Downgrade of DB not supported");
        }
        // Going from version 2 to 4 runs indices 2 and 3, which are the port_cache insert and the
        // servers table.
        for (; oldVersion < newVersion; oldVersion++) {
            db.execSQL(MIGRATIONS[oldVersion]);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new RuntimeException("Downgrade of DB not supported");
    }
}
