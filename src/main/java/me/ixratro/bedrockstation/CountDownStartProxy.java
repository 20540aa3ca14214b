package me.ixratro.bedrockstation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down SECONDS ticks, one per second, then starts ProxyService and closes. The button lets
 * the user shorten the wait.
 */
public class CountDownStartProxy extends AppCompatActivity {
    static int SECONDS = 60;
    TextView secondsToWaitTextView;
    int seconds = SECONDS;
    int messageNumber = 0;
    Timer timer;
    static AppCompatActivity activity;
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, so onStart always creates a fresh one.
        timer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start resets the countdown, so leaving the screen and coming back restarts the
        // full wait.
        clicks = 0;
        seconds = SECONDS;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks arrive on a background thread; posting to the main-thread handler
                // keeps the seconds count and view updates on the UI thread.
                finishTimerHandler.post(onSecondPass);
            }
        }, 1000, 1000);
    }

    private volatile int clicks;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        params.setMargins(100, 100, 100, 100);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        textView.setText("You must wait before starting the Bedrock Proxy or update to premium");

        TextView textViewMessage = new TextView(this);
        textViewMessage.setText("" + seconds);
        textViewMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        secondsToWaitTextView = textViewMessage;
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
        TextView pressButtonTextView = new TextView(this);
        String message = "People say time go faster if you are doing something.\nMaybe you could try pressing this button";
        pressButtonTextView.setText(message);
        Button button = new Button(this);
        clicks = 0;
        // Every second click advances the countdown by one extra second
        button.setOnClickListener(v -> {
            clicks++;
            if (clicks % 2 == 0) {
                finishTimerHandler.post(onSecondPass);
            }
        });

        linearLayout.addView(textView);
        linearLayout.addView(secondsToWaitTextView);
        linearLayout.addView(pressButtonTextView);
        linearLayout.addView(button);
        setContentView(linearLayout);
    }
    Runnable onSecondPass = new Runnable() {
        @Override
        public void run() {
            // Fires only once seconds goes below zero. Starting from 60, that is the 61st
            // decrement, so 0 stays visible for one tick.
            seconds--;
            if (seconds < 0) {
                startForegroundService(new Intent(CountDownStartProxy.this, ProxyService.class));
                // Stop further ticks so the service is started only once from the timer.
                timer.cancel();
                onBackPressed();
                return;
            }
            secondsToWaitTextView.setText(seconds +"");
        }
    };
    /**
     * Created during construction on the main thread, so it is bound to the main looper.
     */
    private final Handler finishTimerHandler = new Handler();
}
