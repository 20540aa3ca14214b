/*
 * Stores Server records in the SQLite table "servers", with columns id, title, host and port, and
 * reads them back as Server objects. instance hands out one shared object that keeps the database
 * it was first given. update_or_add chooses insert or update by whether the server already has an
 * id, and add writes the generated row id back into the object. all and get query the same four
 * columns, read each row by column name through columnIndex, and close their cursors before
 * returning.
 */
package me.ixratro.bedrockstation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Servers {
    private SQLiteDatabase db;
    /**
     * Cached by instance and reused for the rest of the process.
     */
    private static Servers servers;

    /**
     * Only the first call's db is kept; later calls return the cached object and do not use their
     * argument.
     */
    public static Servers instance(SQLiteDatabase db) {
        if (servers != null)
            return servers;
        return servers = new Servers(db);
    }

    public Servers(SQLiteDatabase db) {
        this.db = db;
    }

    public void delete(Server server) {
        String selection = "id = ?";
        // The id is turned into text to bind the "?" placeholder.
        String[] selectionArgs = { ""+server.getId() };
        db.delete("servers", selection, selectionArgs);
    }

    public void update_or_add(Server server) {
        // A null id marks a server not yet stored, so it is inserted; any other id is treated as
        // an existing row.
        if (server.getId() == null) {
            add(server);
        } else {
            update(server);
        }
    }

    public void add(Server server) {
        ContentValues values = new ContentValues();
        values.put("title", server.getTitle());
        values.put("host", server.getHost());
        values.put("port", server.getPort());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long newRowId = db.insert("servers", null, values);
        // Storing the id means a later update_or_add on this object takes the update path.
        server.setId((int) newRowId);
    }

    public void update(Server server) {
        ContentValues values = new ContentValues();
        values.put("title", server.getTitle());
        values.put("host", server.getHost());
        values.put("port", server.getPort());
        String selection = "id = ?";
        String[] selectionArgs = { ""+server.getId() };
        // If no row has this id, nothing is changed.
        db.update(
                "servers",
                values,
                selection,
                selectionArgs
        );
    }

    public List<Server> all() {
        String[] projection = {
                "id",
                "title",
                "host",
                "port"
        };

        String selection = "";
        String[] selectionArgs = {};
        Cursor cursor = db.query(
                "servers",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                ""               // The sort order
        );
        List<Server> serverList = new ArrayList<>();
        // An empty table gives an empty list; each row becomes one Server.
        while(cursor.moveToNext()) {
            int id = cursor.getInt(
                    columnIndex(cursor, "id")
            );
            String title = cursor.getString(
                    columnIndex(cursor, "title")
            );
            String host = cursor.getString(
                    columnIndex(cursor, "host")
            );
            int port = cursor.getInt(
                    columnIndex(cursor, "port")
            );
            serverList.add(new Server(id, title, host, port));
        }
        cursor.close();
        return serverList;
    }
    public Server get(int id) {
        String[] projection = {
                "id",
                "title",
                "host",
                "port"
        };

        String selection = "id = ?";
        String[] selectionArgs = { ""+id };

        Cursor cursor = db.query(
                "servers",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                ""               // The sort order
        );
        // No row with this id returns null; otherwise only the first matching row is read.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        int serverId = cursor.getInt(
                columnIndex(cursor, "id")
        );
        String title = cursor.getString(
                columnIndex(cursor, "title")
        );
        String host = cursor.getString(
                columnIndex(cursor, "host")
        );
        int port = cursor.getInt(
                columnIndex(cursor, "port")
        );
        cursor.close();
        return new Server(serverId, title, host, port);
    }



    public int columnIndex(Cursor cursor, String columnName) {
        // Throws IllegalArgumentException if the cursor has no column with this name.
        return cursor.getColumnIndexOrThrow(
                columnName
        );

    }
}
