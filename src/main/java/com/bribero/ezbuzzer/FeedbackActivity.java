/*
 * Sets up a feedback screen whose toolbar shows an up arrow and no title, and hands the activity
 * to the OK and Cancel button listeners. Each time the screen comes back to the foreground it logs
 * a screen_view analytics event. A static helper formats the time elapsed since a millisecond
 * timestamp as a stopwatch-style label.
 */
package com.bribero.ezbuzzer;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import core.CancelClickListener;
import core.OkClickListener;

import java.util.Date;

public class FeedbackActivity extends AppCompatActivity {
    public FirebaseAnalytics analytics;
    public static String feedbackText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // The analytics instance must exist before onResume uses it, and the lifecycle always runs
        // onCreate first.
        this.analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        findViewById(R.id.btn_ok).setOnClickListener(new OkClickListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "FeedbackScreen");
        bundle.putString("screen_class", "FeedbackScreen");
        this.analytics.logEvent("screen_view", bundle);
    }

    /**
     * Splits the elapsed milliseconds into hours, minutes, seconds and hundredths by repeated
     * division and subtraction. For example, 3,725,340 ms gives 1 hour, 2 minutes, 5 seconds and
     * 34 hundredths, so the result is "1:02:05.34: ".
     */
    public static String formatElapsed(long timeStamp) {
        try {
            Date time = new Date();
            long diff = time.getTime() - timeStamp;
            long hours = diff / 3600000;
            diff = diff - hours * 3600000;
            long minutes = diff / 60000;
            diff = diff - minutes * 60000;
            long seconds = diff / 1000;
            diff = diff - seconds * 1000;
            // Hundredths of a second: 340 ms becomes 34.
            long hundredths = diff / 10;
            String minStr;
            String secStr;
            String hundredthsStr;
            // Minutes, seconds and hundredths are zero-padded to two digits, but hours are not
            // padded.
            if (minutes < 10) {
                minStr = "0" + minutes;
            } else {
                minStr = String.valueOf(minutes);
            }
            if (seconds < 10) {
                secStr = "0" + seconds;
            } else {
                secStr = String.valueOf(seconds);
            }
            if (hundredths < 10) {
                hundredthsStr = "0" + hundredths;
            } else {
                hundredthsStr = String.valueOf(hundredths);
            }
            String timer;
            // The hours field appears only after a full hour, so 125,340 ms gives "02:05.34: ".
            if (hours > 0) {
                timer = hours + ":" + minStr + ":" + secStr + "." + hundredthsStr + ": ";
            } else {
                timer = minStr + ":" + secStr + "." + hundredthsStr + ": ";
            }
            return timer;
        } catch (Exception e) {
            Log.e("T", "Error getting time.");
            // Callers get null rather than a label when anything inside the try block throws.
            return null;
        }
    }
}
