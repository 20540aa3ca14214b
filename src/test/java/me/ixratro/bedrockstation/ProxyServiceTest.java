/*
 * Drives ProxyService through the main screen in four cases: starting and stopping twice on one
 * port, a sticky restart with a null intent, the notification permission request, and refusing a
 * non-numeric or out-of-range port. Clicks send start intents that the service sees once
 * deliverStarts hands them over.
 */
package me.ixratro.bedrockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    private static final int PORT = 19241;
    private AppHost host;

    @After
    public void finish() {
        // Stops the proxy so the port and foreground state do not carry into the next test.
        host.finish();
    }

    @Test
    public void startsStopsAndStartsAgainOnTheSamePort() throws Exception {
        host = new AppHost();
        for (int round = 0; round < 2; round++) {
            host.startDirect("127.0.0.1", "" + PORT);
            // The wait gives the proxy time to come up before isServerStarted is checked.
            Thread.sleep(500);
            assertTrue(host.service.isServerStarted());
            // Index 5 is the direct connection button, whose label switches to Finish Proxy while
            // the proxy runs.
            assertEquals("Finish Proxy", host.views().get(5).getText().toString());
            Notification notification = shadowOf(host.service).getLastForegroundNotification();
            assertEquals("Bedrock Proxy is running", notification.extras.getString(Notification.EXTRA_TITLE));
            // Round 0 stops the proxy from the screen button, round 1 from the notification's
            // content intent; both must end in a start intent that stops the proxy.
            if (round == 0) {
                host.click("Finish Proxy");
            } else {
                notification.contentIntent.send();
            }
            host.deliverStarts();
            assertFalse(host.service.isServerStarted());
            assertEquals("Direct connection", host.views().get(5).getText().toString());
        }
        // Binding the port here throws if the stopped proxy still holds it.
        new DatagramSocket(PORT).close();
    }

    @Test
    public void restartsWithoutAnIntentAfterProcessDeath() throws Exception {
        host = new AppHost();
        host.startDirect("127.0.0.1", "" + PORT);
        host.finish();
        // Android restarts the sticky service in a new process, with a null intent and no activity bound
        ProxyService restarted = Robolectric.buildService(ProxyService.class).create().get();
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(restarted.isServerStarted());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(restarted).getLastForegroundNotification().contentIntent.send();
        // The content intent arrives as a started-service intent; handing it to the restarted
        // instance must stop the proxy.
        restarted.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        assertFalse(restarted.isServerStarted());
    }

    @Test
    public void asksForNotifications() throws Exception {
        host = new AppHost();
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        host.after("IP: ", 0).setText("127.0.0.1");
        host.after("Port: ", 0).setText("" + PORT);
        // The first permission request is answered with a denial, the second with a grant.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            host.click("Direct connection");
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
            host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {result});
            AppHost.idle();
        }
        // The dialog shown for the denial is still the latest one after the grant.
        assertEquals("Notifications not enabled: You need notifications to run the proxy", AppHost.alert());
        host.deliverStarts();
        assertTrue(host.service.isServerStarted());
    }

    @Test
    public void refusesBadAddresses() throws Exception {
        host = new AppHost();
        host.startDirect("127.0.0.1", "port");
        assertEquals("Port is not a number", ShadowToast.getTextOfLatestToast());
        assertFalse(host.service.isServerStarted());
        // 70000 parses as a number but is above the 65535 port limit, so it fails later with a
        // different message, and no proxy thread is created.
        host.startDirect("127.0.0.1", "70000");
        assertEquals("Invalid server address: The server address is malformed", ShadowToast.getTextOfLatestToast());
        assertFalse(host.service.isServerStarted());
        assertNull(host.service.proxyThread);
    }
}
