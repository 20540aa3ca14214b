/*
 * Checks the main screen with ProxyService bound: the order of its labels and fields, the centring
 * of the new-server form, and that a typed direct address shows again on a fresh screen.
 */
package me.ixratro.bedrockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start: the README's start command runs this and prints what the main screen shows. */
    @Test
    public void opensMainScreen() throws Exception {
        AppHost host = new AppHost();
        System.out.println("MainActivity shows:\n  " + String.join("\n  ", host.texts()));
        assertTrue(host.activity.mBound);
        // Each label is followed by its field, so the empty strings are the blank new-server
        // fields, and the first Port: label belongs to the direct connection.
        assertEquals(Arrays.asList(
                "Connect without saving", "IP: ", "192.168.2.1", "Port: ", "19132", "Direct connection",
                "List of added servers", "You did not add any servers yet.",
                "Create a new server", "Server name: ", "", "Host: ", "", "Port: ", "", "Add this server"
        ), host.texts());
        TextView title = host.views().get(host.texts().indexOf("Create a new server"));
        TextView nameLabel = host.views().get(host.texts().indexOf("Server name: "));
        // Only the horizontal gravity bits are compared, so any vertical gravity does not affect
        // the check.
        assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.CENTER_HORIZONTAL, ((LinearLayout) nameLabel.getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void remembersDirectAddress() throws Exception {
        AppHost host = new AppHost();
        host.after("IP: ", 0).setText("127.0.0.1");
        host.after("Port: ", 0).setText("19240");
        // No button is pressed before the second AppHost opens the activity again, so the typed
        // text must be kept without any save step.
        AppHost again = new AppHost();
        assertEquals("127.0.0.1", again.after("IP: ", 0).getText().toString());
        assertEquals("19240", again.after("Port: ", 0).getText().toString());
    }
}
