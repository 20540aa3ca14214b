/*
 * Foreground service that owns at most one live ProxyThread. An intent with START or no action
 * posts the ongoing notification and starts the thread towards the host and port stored as
 * HOST_SELECTED and PORT_SELECTED; an END intent, also sent by tapping the notification, stops the
 * thread and leaves the foreground. Bound clients get the service object through LocalBinder, and
 * the activity registered with setActivity is told after each start and stop.
 */
package me.ixratro.bedrockstation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.net.InetSocketAddress;

public class ProxyService extends Service {
    /**
     * Replaced on every successful start; a finished thread stays referenced, so liveness is
     * judged by isAlive.
     */
    ProxyThread proxyThread = null;
    private final IBinder binder = new LocalBinder();
    static ProxyService instance;
    private MainActivity activity = null;
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
    static String CHANNEL_ID = "sthaoes";
    public class LocalBinder extends Binder {
        public ProxyService getService(){
            return ProxyService.this;
        }
    }
    public IBinder onBind(Intent intent) {
        return binder;
    }
    public static ProxyService getInstance() {
        return instance;
    }
    /**
     * The channel must exist before startForeground posts a notification on it, so it is created
     * under CHANNEL_ID each time the service is created.
     */
    public void onCreate() {
        NotificationManager notificationManager = ServiceHelper.getSystemService(this, NotificationManager.class);
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                "BedrockProxy", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(chan);
        instance = this;
    }

    public class Action {
        public static final String START = "start";
        public static final String END = "end";
    }

    /**
     * Tapping the notification fires a foreground-service PendingIntent carrying END, so it stops
     * the proxy the same way the activity does. FLAG_IMMUTABLE supplies the mutability flag that
     * PendingIntent requires from API 31; the data-sync type is passed on R and newer, otherwise
     * 0. Any failure is rethrown unchecked.
     */
    private void startForeground() {
        try {
            Intent killIntent = new Intent(this, ProxyService.class);
            killIntent.setAction(Action.END);
            PendingIntent killPendingIntent = PendingIntent.getForegroundService(this, 100, killIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle("Bedrock Proxy is running")
                            .setContentText("Press this notification to kill")
                            .setSmallIcon(R.drawable.ic_launcher_foreground)
                            .setContentIntent(killPendingIntent)
                            .setOngoing(true).build();

            ServiceHelper.startForeground(this, 1, notification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            intent = new Intent(this, ProxyService.class);
        }
        if (intent.getAction() == null) {
            intent.setAction(Action.START);
        }
        if (Action.START.equals(intent.getAction())) {
            startForeground();
            startServer();
        }
        if (Action.END.equals(intent.getAction())) {
            finishServer();
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }
    public boolean isServerStarted() {
        return proxyThread != null && proxyThread.isAlive();
    }
    /**
     * terminate only clears the loop flag; join then blocks the caller until ProxyThread notices
     * it, which can take up to the 1000 ms select timeout plus any handler in progress.
     */
    public void finishServer() {
        if (isServerStarted()) {
            Log.e("bedrockstation", "FINISHING SERVER");
            proxyThread.terminate();
            try {
                proxyThread.join();
                if (activity != null) {
                    activity.onFinishProxyService();
                }
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }

    private void createServer(InetSocketAddress inetSocketAddress) {
        try {
            proxyThread = new ProxyThread(inetSocketAddress);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Does nothing while a thread is alive. An unset or non-numeric PORT_SELECTED, such as the
     * empty string Options returns for a missing key, fails parseInt and only shows a toast.
     */
    public void startServer() {
        if (!isServerStarted()) {
            Log.e("bedrockstation", "STARTING SERVER");
            Options options = new Options(new DB(this).getInstance());
            String host = options.get(Options.HOST_SELECTED);
            int port;
            try {
                port = Integer.parseInt(options.get(Options.PORT_SELECTED));
            } catch (Exception e) {
                Log.e("bedrockstation", Log.getStackTraceString(e));
                Toast toast = Toast.makeText(this, "Port is not a number", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // InetSocketAddress resolves the host name on the calling thread, which the default
            // StrictMode policy rejects on the main thread, so all checks are lifted for it. An
            // out-of-range port such as 70000 makes the constructor throw, and a failed
            // Selector.open in createServer also lands in this catch and shows a toast.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
                createServer(inetSocketAddress);
                proxyThread.start();
                if (activity != null) {
                    activity.onStartProxyService();
                }
            } catch (Exception e) {
                alertSomethingWrong("Invalid server address", "The server address is malformed");
            }
        }
    }
    private void alertSomethingWrong(String title, String message) {
        Toast.makeText(this, title + ": " + message, Toast.LENGTH_LONG).show();
    }
}
