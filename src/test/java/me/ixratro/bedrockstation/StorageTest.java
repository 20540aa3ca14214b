/*
 * Works on the database from DB directly, without any screen. Options returns its defaults and
 * keeps the last value set; Servers adds, updates by id and deletes; DB refuses to move to a lower
 * version.
 */
package me.ixratro.bedrockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getInstance();

    @Test
    public void optionsStartWithTheDefaultsAndKeepWhatIsSet() {
        Options options = new Options(db);
        assertEquals("192.168.2.1", options.get(Options.HOST_CACHE));
        assertEquals("19132", options.get(Options.PORT_CACHE));
        assertEquals("", options.get(Options.HOST_SELECTED));
        options.set(Options.HOST_CACHE, "127.0.0.1");
        options.set(Options.HOST_CACHE, "127.0.0.2");
        assertEquals("127.0.0.2", options.get(Options.HOST_CACHE));
        // The row count pins what these reads and two writes leave, so a repeated set that
        // appended a row instead of replacing one would fail here.
        assertEquals(2, db.compileStatement("SELECT count(*) FROM options").simpleQueryForLong());
    }

    @Test
    public void serversAreAddedUpdatedAndDeleted() {
        Servers servers = new Servers(db);
        Server home = new Server("Home", "127.0.0.1", 19244);
        // update_or_add on a server without an id must store it and set its id, because
        // home.getId() is unboxed into the int constructor below.
        servers.update_or_add(home);
        servers.add(new Server("Other", "127.0.0.2", 19245));
        assertEquals(2, servers.all().size());
        servers.update_or_add(new Server(home.getId(), "Renamed", "127.0.0.3", 19246));
        Server stored = servers.get(home.getId());
        assertEquals("Renamed 127.0.0.3 19246", stored.getTitle() + " " + stored.getHost() + " " + stored.getPort());
        assertEquals(2, servers.all().size());
        servers.delete(stored);
        assertNull(servers.get(home.getId()));
        assertEquals("Other", servers.all().get(0).getTitle());
    }

    @Test
    public void refusesDowngrade() {
        // Both callbacks must throw when asked to go from version 4 to version 3.
        assertThrows(RuntimeException.class, () -> new DB(RuntimeEnvironment.getApplication()).onDowngrade(db, 4, 3));
        assertThrows(RuntimeException.class, () -> new DB(RuntimeEnvironment.getApplication()).onUpgrade(db, 4, 3));
    }
}
