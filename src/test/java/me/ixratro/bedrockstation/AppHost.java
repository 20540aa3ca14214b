package me.ixratro.bedrockstation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays Android's part for the tests: opens MainActivity with ProxyService bound, and hands the service the intents the app starts it with. */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ProxyService service;
    final MainActivity activity;

    AppHost() throws Exception {
        // Servers.instance keeps one Servers for the process; each test has a database of its own
        Field servers = Servers.class.getDeclaredField("servers");
        servers.setAccessible(true);
        // Setting the static field to null makes each test reach a database of its own rather than
        // one cached by an earlier test.
        servers.set(null, null);
        Intent intent = new Intent(app, ProxyService.class);
        service = Robolectric.buildService(ProxyService.class, intent).create().get();
        // MainActivity's bind gets this very service's binder, so the activity and the tests share
        // one ProxyService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), service.onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what opening posted to the main looper before any test reads the screen.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service with each intent the app sent it, in order, as Android does. */
    void deliverStarts() {
        // Takes every intent queued since the last call, in order; each is passed with start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /** Every text, field and button on the screen, in order. */
    List<TextView> views() {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<TextView> views) {
        // A Button or EditText is a TextView, so it is taken whole and its children are not
        // searched.
        if (view instanceof TextView) {
            views.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : views()) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The view after the nth (from 0) view that reads text: the field of a label. */
    TextView after(String text, int nth) {
        List<TextView> views = views();
        for (int i = 0; i < views.size(); i++) {
            // nth counts down only on matches, so nth 1 picks the second view reading this text.
            // The label must not be the last view, or views.get(i + 1) throws.
            if (views.get(i).getText().toString().equals(text) && nth-- == 0) {
                return views.get(i + 1);
            }
        }
        throw new AssertionError("no " + text + " in " + texts());
    }

    void click(String text, int nth) {
        List<TextView> views = views();
        for (TextView view : views) {
            if (view.getText().toString().equals(text) && nth-- == 0) {
                view.performClick();
                // Lets work posted by the click run before the caller reads the screen.
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts());
    }

    void click(String text) {
        click(text, 0);
    }

    /** Types the direct address into IP and Port, and presses the proxy button. */
    void startDirect(String host, String port) {
        after("IP: ", 0).setText(host);
        after("Port: ", 0).setText(port);
        click("Direct connection");
        deliverStarts();
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown; otherwise "title: message", the form the tests compare
        // against.
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    void finish() {
        service.finishServer();
    }
}
