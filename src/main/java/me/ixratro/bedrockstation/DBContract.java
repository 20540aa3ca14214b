/*
 * Holds the table and column names of the options and servers tables that DB's migrations create,
 * so queries can refer to them by constant.
 */
package me.ixratro.bedrockstation;

import android.provider.BaseColumns;

public final class DBContract {
    private DBContract() {}

    public static class Options implements BaseColumns {
        public static final String TABLE_NAME = "options";
        /**
         * Both tables name their key column id, while the inherited BaseColumns._ID constant is
         * _id.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";
    }
    public static class Servers implements BaseColumns {
        public static final String TABLE_NAME = "servers";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_HOST = "host";
        public static final String COLUMN_NAME_PORT = "port";
    }
}
