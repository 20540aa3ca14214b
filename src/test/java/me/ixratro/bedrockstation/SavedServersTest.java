/*
 * Exercises the saved-servers list on the main screen in four cases: adding through the form,
 * refusals for missing premium and bad fields, Connect switching the proxy between two entries,
 * and deletion behind a confirm dialog. add fills the form and presses its button; list reads the
 * list back as one string.
 */
package me.ixratro.bedrockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedServersTest {
    private static final int PORT = 19243;
    private AppHost host;

    @After
    public void finish() {
        // Premium.ENABLED is static, so it is set back before another test runs.
        Premium.ENABLED = true;
        host.finish();
    }

    private void add(String title, String address, String port) {
        host.after("Server name: ", 0).setText(title);
        host.after("Host: ", 0).setText(address);
        // Index 1, because the first Port: label belongs to the direct connection.
        host.after("Port: ", 1).setText(port);
        host.click("Add this server");
    }

    /** The servers in the list: title, host:port, Connect, Delete for each. */
    private String list() {
        String texts = String.join("|", host.texts());
        // Joins all texts with | and cuts between the two headings. 22 is the length of the list
        // heading plus its |, so the heading itself is left out. One entry gives
        // title|host:port|Connect|Delete.
        return texts.substring(texts.indexOf("List of added servers|") + 22, texts.indexOf("|Create a new server"));
    }

    @Test
    public void addsServerToTheList() throws Exception {
        host = new AppHost();
        add("Home", "127.0.0.1", "" + PORT);
        assertEquals("Home|127.0.0.1:" + PORT + "|Connect|Delete", list());
        // A successful add shows no dialog, and the form fields are empty again afterwards.
        assertNull(AppHost.alert());
        for (String field : new String[] {"Server name: ", "Host: "}) {
            assertEquals("", host.after(field, 0).getText().toString());
        }
        assertEquals("", host.after("Port: ", 1).getText().toString());
    }

    @Test
    public void refusesInvalidServers() throws Exception {
        host = new AppHost();
        // With Premium off even valid fields are refused; it is switched back on so each later
        // case reaches its own field check.
        Premium.ENABLED = false;
        add("Home", "127.0.0.1", "" + PORT);
        assertEquals("Payment required: You need premium to add new servers", AppHost.alert());
        Premium.ENABLED = true;
        for (String[] server : new String[][] {
                {"Home", "127.0.0.1", "port", "Invalid data: Port must be a number"},
                {"Home", "", "" + PORT, "Invalid data: Not a valid host"},
                {"Home", "127.0.0.1 ", "" + PORT, "Invalid data: Not a valid host"},
                {"Home\nsweet", "127.0.0.1", "" + PORT, "Invalid data: Not a valid title"}}) {
            add(server[0], server[1], server[2]);
            assertEquals(server[3], AppHost.alert());
        }
        // None of the refused entries may reach the list.
        assertEquals("You did not add any servers yet.", list());
    }

    @Test
    public void connectSwitchesBetweenServersOnTheSamePort() throws Exception {
        host = new AppHost();
        add("One", "127.0.0.1", "" + PORT);
        add("Two", "127.0.0.2", "" + PORT);
        for (int server = 0; server < 2; server++) {
            // The nth Connect button belongs to the nth server in list order, and each click must
            // move the running proxy to that server's host.
            host.click("Connect", server);
            host.deliverStarts();
            Thread.sleep(500);
            assertTrue(host.service.isServerStarted());
            assertEquals("127.0.0." + (server + 1), host.service.proxyThread.remoteServerAddress.getHostString());
            assertEquals("Finish Proxy", host.views().get(5).getText().toString());
        }
    }

    @Test
    public void deletesOnlyWhenConfirmed() throws Exception {
        host = new AppHost();
        add("Home", "127.0.0.1", "" + PORT);
        host.click("Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must keep the entry; only the positive one removes it.
        assertEquals("Keep server", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("Home|127.0.0.1:" + PORT + "|Connect|Delete", list());
        host.click("Delete");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete server", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("You did not add any servers yet.", list());
    }
}
