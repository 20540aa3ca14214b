/*
 * Builds the whole screen in code: a direct-connection form, the list of saved servers and a form
 * for adding one, stacked in one vertical layout. The direct host and port fields are saved to the
 * HOST_CACHE and PORT_CACHE options on every edit. Starting a proxy never reaches ProxyThread
 * directly: the activity copies a host and port into HOST_SELECTED and PORT_SELECTED, then sends
 * an intent to ProxyService, which reads those options. Between onStart and onStop the activity
 * stays bound to the service, registers itself for its start and finish callbacks, and mirrors
 * them in serverStarted and the button label.
 */
package me.ixratro.bedrockstation;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    private EditText host;
    private EditText port;
    /**
     * Created by the first fillServerList call and reused afterwards, so null means the list has
     * not yet been attached to the screen.
     */
    private LinearLayout serverList = null;
    private Options options;
    private Button directConnectionButton;
    /**
     * Set only in onServiceConnected and null until the first bind completes; the
     * direct-connection click handler calls isServerStarted on it.
     */
    ProxyService proxyService = null;
    boolean mBound = false;
    /**
     * Mirrors the state the service last reported; the saved servers' Connect buttons use it to
     * decide whether to stop a running proxy first.
     */
    boolean serverStarted = false;

    /**
     * Casts the binder to ProxyService.LocalBinder, which returns the service object itself, so
     * this works only while the service runs in this process. The label is synced from
     * isServerStarted first, then setActivity lets the service report later starts and stops.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ProxyService.LocalBinder binder = (ProxyService.LocalBinder) iBinder;
            proxyService = binder.getService();
            if (proxyService.isServerStarted()) {
                onStartProxyService();
            } else {
                onFinishProxyService();
            }
            proxyService.setActivity(MainActivity.this);
            mBound = true;
        }

        // Android calls this when the bound service is lost unexpectedly, not on unbindService, so
        // the proxy is treated as stopped and the label reset.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
            onFinishProxyService();
        }
    };
    /**
     * No-argument callback run by onChangeEditText after each edit.
     */
    interface Lambda {
        public void run();
    }
    /**
     * Only afterTextChanged acts, so the callback runs once per change to the text, programmatic
     * setText calls included.
     */
    private void onChangeEditText(EditText editText, Lambda callback) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                callback.run();
            }
        });
    }

    /**
     * Asks the service to stop by sending an END intent rather than calling it through the binder;
     * ProxyService.onStartCommand then stops the proxy thread and leaves the foreground. The
     * caller then sleeps 250 ms, which delays whatever it does next, such as the Connect button's
     * restart; an interruption just ends the wait early.
     */
    private void finishServiceProxy() {
        Intent serviceIntent = new Intent(this, ProxyService.class);
        serviceIntent.setAction(ProxyService.Action.END);
        ServiceHelper.startForegroundService(this, serviceIntent);
        try {
            Thread.sleep(250);
        } catch (Exception e) {}
    }

    /**
     * Sends an intent with no action, which ProxyService.onStartCommand treats as START; the
     * service reads HOST_SELECTED and PORT_SELECTED when it starts, so callers set those first.
     */
    private void startServiceProxy() {
        Intent serviceIntent = new Intent(this, ProxyService.class);
        ServiceHelper.startForegroundService(this, serviceIntent);
    }
    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, but binding alone does not run
     * onStartCommand, so it only connects and never starts the proxy.
     */
    @Override
    protected  void onStart() {
        super.onStart();
        Intent intent = new Intent(this, ProxyService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Matches the bind in onStart; a proxy started by intent keeps running after the activity
     * unbinds.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(connection);
    }

    /**
     * Called from the connection callback and by ProxyService after its thread starts;
     * serverStarted and the label always change together here and in onFinishProxyService.
     */
    public void onStartProxyService() {
        directConnectionButton.setText("Finish Proxy");
        serverStarted = true;
    }

    public void onFinishProxyService() {
        directConnectionButton.setText("Direct connection");
        serverStarted = false;
    }

    /**
     * Options must exist before addDirectConnection, which reads the cached host and port from it,
     * and the direct-connection part is added before addServerList so the screen reads direct
     * connection, saved servers, then the create form.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(100,100, 100, 100);
        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setId(1);
        // Options and Servers share the one SQLiteDatabase returned here.
        SQLiteDatabase db = new DB(this).getInstance();
        options = new Options(db);
        Servers servers = Servers.instance(db);
        addDirectConnection(mainLayout);
        addServerList(mainLayout, servers);
        setContentView(mainLayout);
    }

    private void addDirectConnection(LinearLayout mainLayout) {
        TextView directConnectionText = new TextView(this);
        directConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
        directConnectionText.setText("Connect without saving");
        directConnectionButton = new Button(this);
        // Copies the typed host and port into the selected options before anything else, so a
        // proxy started here targets these fields. A running proxy is stopped instead of started.
        // If notifications are off, the POST_NOTIFICATIONS request is launched and the click ends;
        // requestPermissionLauncher carries on after the answer. With Premium.ENABLED false the
        // CountDownStartProxy activity is opened instead of starting the service.
        directConnectionButton.setOnClickListener(
                v -> {
                    options.set(Options.HOST_SELECTED, options.get(Options.HOST_CACHE));
                    options.set(Options.PORT_SELECTED, options.get(Options.PORT_CACHE));
                    if (!proxyService.isServerStarted()) {
                        NotificationManager notificationManager = ServiceHelper.getSystemService(this, NotificationManager.class);
                        if (!notificationManager.areNotificationsEnabled()) {
                            requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                            return;
                        }
                        if (Premium.ENABLED) {
                            startServiceProxy();
                        } else {
                            startActivity(
                                    new Intent(
                                            this,
                                            CountDownStartProxy.class
                                    )
                            );
                        }
                    } else {
                        finishServiceProxy();
                    }
                }
        );
        // During onCreate serverStarted still holds its initial false, because binding only begins
        // in onStart, so the label reads Start Proxy until onServiceConnected sets it.
        if (serverStarted) {
            directConnectionButton.setText("Finish Proxy");
        } else {
            directConnectionButton.setText("Start Proxy");
        }
        LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Both direct-connection fields share these params, with a fixed width of 500 pixels.
        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParamsText.width = 500;
        directConnectionButton.setLayoutParams(layoutParamsButton);
        LinearLayout hostLayout = new LinearLayout(this);
        TextView hostText = new TextView(this);
        hostText.setText("IP: ");
        host = new EditText(this);
        // The host value is loaded before its watcher is attached, so filling it does not write
        // back to HOST_CACHE.
        host.setText(options.get(Options.HOST_CACHE));
        onChangeEditText(host, () -> options.set(Options.HOST_CACHE, host.getText().toString()));
        host.setLayoutParams(layoutParamsText);
        hostLayout.addView(hostText);
        hostLayout.addView(host);
        LinearLayout portLayout = new LinearLayout(this);
        TextView portText = new TextView(this);
        port = new EditText(this);
        // Here the watcher is attached before the cached value is loaded by the setText below, so
        // loading the port writes the same value back to PORT_CACHE once.
        onChangeEditText(port, () -> options.set(Options.PORT_CACHE, port.getText().toString()));
        port.setLayoutParams(layoutParamsText);
        portText.setText("Port: ");
        port.setText(options.get(Options.PORT_CACHE));
        portLayout.addView(portText);
        portLayout.addView(port);
        center(directConnectionText);
        mainLayout.addView(directConnectionText);
        mainLayout.addView(hostLayout);
        mainLayout.addView(portLayout);
        mainLayout.addView(directConnectionButton);
    }

    /**
     * Passes connectServers to fillServerList so the first fill can attach the list, then appends
     * the create-server form below this section.
     */
    private void addServerList(LinearLayout mainLayout, Servers servers) {
        LinearLayout connectServers = new LinearLayout(this);
        connectServers.setOrientation(LinearLayout.VERTICAL);
        center(connectServers);
        TextView connectServersText = new TextView(this);
        center(connectServersText);
        connectServersText.setText("List of added servers");
        connectServersText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
        connectServers.addView(connectServersText);
        fillServerList(connectServers, servers);
        mainLayout.addView(connectServers);
        addCreateNewServerForm(mainLayout, servers);
    }

    /**
     * Builds the name, host and port inputs, each a label plus a 500-pixel EditText sharing one
     * params object, and the button that validates and saves them.
     */
    private void addCreateNewServerForm(LinearLayout mainLayout, Servers servers) {
        LinearLayout serverListLayout = new LinearLayout(this);
        center(serverListLayout);
        serverListLayout.setOrientation(LinearLayout.VERTICAL);
        TextView addServerText = new TextView(this);
        addServerText.setText("Create a new server");
        addServerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
        center(addServerText);
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        editTextLayoutParams.width = 500;
        LinearLayout serverNameForm = new LinearLayout(this);
        TextView serverNameText = new TextView(this);
        EditText serverName = new EditText(this);
        serverName.setLayoutParams(editTextLayoutParams);
        serverNameText.setText("Server name: ");
        serverNameForm.addView(serverNameText);
        serverNameForm.addView(serverName);
        center(serverNameForm);
        LinearLayout serverHostForm = new LinearLayout(this);
        TextView serverHostText = new TextView(this);
        EditText serverHost = new EditText(this);
        serverHost.setLayoutParams(editTextLayoutParams);
        serverHostText.setText("Host: ");
        serverHostForm.addView(serverHostText);
        serverHostForm.addView(serverHost);
        center(serverHostForm);
        LinearLayout serverPortForm = new LinearLayout(this);
        TextView serverPortText = new TextView(this);
        EditText serverPort = new EditText(this);
        serverPort.setLayoutParams(editTextLayoutParams);
        serverPortText.setText("Port: ");
        serverPortForm.addView(serverPortText);
        serverPortForm.addView(serverPort);
        center(serverPortForm);
        Button serverCreate = new Button(this);
        // Checks run in order and the first failure shows a dialog and returns without saving:
        // premium flag, port parse, host, then title. For example, port text 19132a makes parseInt
        // throw and shows Port must be a number, and a host of my server is rejected for its
        // space. The port's range is not checked here, so 70000 is saved and only turned down when
        // ProxyService builds the address.
        serverCreate.setOnClickListener(
                v -> {
                    int port;
                    String title;
                    if (!Premium.ENABLED) {
                        alertSomethingWrong("Payment required", "You need premium to add new servers");
                        return;
                    }
                    try {
                        port = Integer.parseInt(serverPort.getText().toString());
                    } catch (Exception e) {
                        alertSomethingWrong(
                                "Invalid data",
                                "Port must be a number"
                        );
                        return;
                    }
                    title = serverName.getText().toString();
                    String host = serverHost.getText().toString();
                    // The host must be non-empty and hold no space or newline; no other format is
                    // checked.
                    if (
                            host.indexOf("\n") != -1 ||
                                    host.equals("") ||
                                    host.indexOf(" ") != -1
                    ) {
                        alertSomethingWrong(
                                "Invalid data",
                                "Not a valid host"
                        );
                        return;
                    }
                    // Only a newline makes a title invalid, so an empty title is accepted.
                    if (title.indexOf("\n") != -1) {
                        alertSomethingWrong(
                                "Invalid data",
                                "Not a valid title"
                        );
                        return;
                    }
                    // After saving, the inputs are cleared and the list rebuilt; null is passed
                    // because the first fill already attached the list.
                    servers.add(new Server(title, host, port));
                    serverName.setText("");
                    serverHost.setText("");
                    serverPort.setText("");
                    fillServerList(null, servers);
                }
        );
        serverCreate.setText("Add this server");
        serverListLayout.addView(addServerText);
        serverListLayout.addView(serverNameForm);
        serverListLayout.addView(serverHostForm);
        serverListLayout.addView(serverPortForm);
        serverListLayout.addView(serverCreate);
        mainLayout.addView(serverListLayout);
    }
    /**
     * Rebuilds the list from servers.all() every time: existing rows are removed, then either a
     * placeholder or one block per server is added (title, host:port, and a row with Connect and
     * Delete). connectServers is used only on the call that creates serverList, to attach it;
     * later callers pass null.
     */
    public void fillServerList(LinearLayout connectServers, Servers servers) {
        boolean mustChange = false;
        if (serverList == null) {
            serverList = new LinearLayout(this);
            serverList.setOrientation(LinearLayout.VERTICAL);
            mustChange = true;
        }
        List<Server> serversList = servers.all();
        serverList.removeViews(0, serverList.getChildCount());
        if (serversList.size() < 1) {
            TextView noServers = new TextView(this);
            noServers.setText("You did not add any servers yet.");
            center(noServers);
            serverList.addView(noServers);
        } else {
            for (Server server: serversList) {
                TextView serverName = new TextView(this);
                serverName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
                serverName.setText(server.getTitle());
                TextView serverAddress = new TextView(this);
                serverAddress.setText(server.getHost() + ":" + server.getPort());
                serverList.addView(serverName);
                serverList.addView(serverAddress);
                LinearLayout connectAndDeleteLayout = new LinearLayout(this);
                Button connectButton = new Button(this);
                connectButton.setText("Connect");
                Button deleteButton = new Button(this);
                deleteButton.setText("Delete");
                connectAndDeleteLayout.addView(connectButton);
                // Stops a running proxy first, judged by serverStarted rather than by asking the
                // service, then points the selected options at this server and starts it. The port
                // is stored as text because Options holds only strings.
                connectButton.setOnClickListener(
                        view -> {
                            if (serverStarted) {
                                finishServiceProxy();
                            }
                            options.set(Options.HOST_SELECTED, server.getHost());
                            options.set(Options.PORT_SELECTED, server.getPort() + "");
                            startServiceProxy();
                        }
                );
                // Asks for confirmation; only the positive button deletes and rebuilds the list,
                // and the negative button's null listener just closes the dialog.
                deleteButton.setOnClickListener(
                        view -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Delete server");
                            builder.setMessage("Are you sure you want to delete this server?");
                            builder.setPositiveButton(
                                    "Delete server",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            servers.delete(server);
                                            fillServerList(null, servers);
                                        }
                                    }
                            );
                            builder.setNegativeButton("Keep server", null);
                            builder.show();
                        }
                );
                connectAndDeleteLayout.addView(deleteButton);

                serverList.addView(connectAndDeleteLayout);
            }
        }
        // Attaches the list only when it was just created; later refreshes edit the same attached
        // layout in place.
        if (mustChange) {
            connectServers.addView(serverList);
        }
    }

    /**
     * Modal dialog with one Accept button whose null listener only dismisses it.
     */
    private void alertSomethingWrong(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        "Accept",
                        null
                )
                .show();
    }

    /**
     * On a LinearLayout the gravity centers its children horizontally; the TextView overload below
     * centers the text inside the view.
     */
    private void center(LinearLayout layout) {
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
    }
    private void center(TextView textView) {
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Registered in a field initializer, so it exists before the activity reaches STARTED, which
     * registerForActivityResult requires. When granted it follows the same start path as the
     * direct-connection button, using the options that click already set; when denied it only
     * shows a dialog.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (Premium.ENABLED) {
                        startServiceProxy();
                    } else {
                        startActivity(
                                new Intent(
                                        this,
                                        CountDownStartProxy.class
                                )
                        );
                    }
                } else {
                    alertSomethingWrong("Notifications not enabled", "You need notifications to run the proxy");
                }
            });
}
