/*
 * Checks the free path of a direct connection. With Premium.ENABLED false, the proxy button opens
 * CountDownStartProxy instead of the proxy, and the count starts at 60. Once it runs out, the
 * activity finishes and the start it sent brings the proxy up on PORT.
 */
package me.ixratro.bedrockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountDownStartProxyTest {
    private static final int PORT = 19247;
    private AppHost host;

    @After
    public void finish() {
        // Premium.ENABLED is static, so it is set back before another test reads it.
        Premium.ENABLED = true;
        host.finish();
    }

    @Test
    public void countsDownThenStartsTheProxy() throws Exception {
        host = new AppHost();
        Premium.ENABLED = false;
        host.startDirect("127.0.0.1", "" + PORT);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(CountDownStartProxy.class.getName(), intent.getComponent().getClassName());
        CountDownStartProxy countDown = Robolectric.buildActivity(CountDownStartProxy.class, intent).setup().get();
        assertEquals("60", countDown.secondsToWaitTextView.getText().toString());
        // Real time passes so the timer ticks at least once; cancelling it then stops further
        // ticks from changing the text the loop checks.
        Thread.sleep(1100);
        countDown.timer.cancel();
        AppHost.idle();
        int seconds = Integer.parseInt(countDown.secondsToWaitTextView.getText().toString());
        assertTrue(seconds < 60);
        Button button = (Button) ((LinearLayout) countDown.secondsToWaitTextView.getParent()).getChildAt(3);
        // Starting from the count the timer left, each first click must show the current count and
        // each pair of clicks lowers it by one; past zero the activity finishes.
        for (; seconds >= 0; seconds--) {
            button.performClick();
            AppHost.idle();
            assertEquals("" + seconds, countDown.secondsToWaitTextView.getText().toString());
            button.performClick();
            AppHost.idle();
        }
        assertTrue(countDown.isFinishing());
        host.deliverStarts();
        Thread.sleep(500);
        assertTrue(host.service.isServerStarted());
        assertEquals(PORT, host.service.proxyThread.remoteServerAddress.getPort());
    }
}
