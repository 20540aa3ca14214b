/*
 * Key-value store of string settings in the options table of the given SQLite database, through
 * which MainActivity hands the chosen host and port to ProxyService.
 */
package me.ixratro.bedrockstation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Options {
    public static final String HOST_SELECTED = "host_selected";
    public static final String PORT_SELECTED = "port_selected";
    public static final String HOST_CACHE = "host_cache";
    public static final String PORT_CACHE = "port_cache";
    private SQLiteDatabase db;

    public Options(SQLiteDatabase db) {
        this.db = db;
    }
    /**
     * Writes with SQLiteDatabase.replace, an INSERT OR REPLACE, and returns the value passed in.
     */
    public String set(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        db.replace("options", null, cv);
        return value;
    }

    /**
     * Returns the value column of the first matching row, or an empty string when none matches, so
     * an unset port later fails parseInt.
     */
    public String get(String key) {
        String[] columns = new String[]{"value"};
        String[] whereArgs = new String[]{key};
        String where = "key = ?";
        String orderBy = "";
        Cursor c = db.query("options", columns, where, whereArgs, null, null, orderBy);
        if (!c.moveToNext()) {
            c.close();
            return "";
        }
        int idx = c.getColumnIndexOrThrow("value");
        String value = c.getString(idx);
        c.close();
        return value;
    }
}
