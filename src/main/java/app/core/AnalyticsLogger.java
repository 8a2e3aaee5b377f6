package app.core;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.MainActivity;
import com.google.android.gms.ads.LoadAdError;

/**
 * Logs analytics events through {@link MainActivity#analytics}.
 * Every method returns silently when it is null.
 */
public final class AnalyticsLogger {

    public static final int DEFAULT_CODE = 0;

    /**
     * Logs an interstitial-ad load failure.
     *
     * @param error the {@link LoadAdError} containing the cause (may be null)
     * @param count number appended to the error code
     */
    public static void logAdFailure(LoadAdError error, int count) {
        // Events are dropped, not queued, while the analytics handle is unset.
        if (MainActivity.analytics == null) return;
        if (error == null) return;
        Bundle params = new Bundle();
        // The count is appended as text with no separator: code 3 and count 2 give "32".
        params.putString("error_string", String.valueOf(error.getCode()) + count);
        MainActivity.analytics.logEvent("ad_failed", params);
    }

    /**
     * Logs a connection related analytics event.
     *
     * @param eventType one of the event identifiers 0..6
     * @param conn      the {@link GattConnection} context
     * @param extra     extra detail, used as "other_data" by event types 2, 3 and 5
     */
    public static void logConnectionEvent(int eventType, GattConnection conn, String extra) {
        if (MainActivity.analytics == null) return;
        Bundle params = new Bundle();
        // conn must not be null, since its fields are read for every event type. A missing log
        // becomes an empty error_string.
        final String errorString = conn.disconnectStatuses != null ? conn.disconnectStatuses : "";
        final String playerModel = conn.playerModel != null ? conn.playerModel : "Unknown";
        String name = conn.describe(true);
        String playerVersion = "Unknown";
        if (conn.playerVersion != null)     playerVersion = conn.playerVersion;

        params.putString("player_name", name);
        params.putString("host_model", Build.MODEL);
        params.putString("version_name", "7.4.0");
        params.putString("os_version","Android" + Build.VERSION.RELEASE);
        params.putString("player_model", playerModel);
        if (conn.trace != null)  params.putString("event_log", conn.trace);
        params.putString("player_version", playerVersion);

        String otherData = extra;
        // Event types: 0 drop, 1 add, 2 max attempts, 3 timeout, 4 no rejoin, 5 warning, 6 max
        // reconnect. Any other value builds the bundle but logs nothing.
        switch (eventType) {
            case 6:
                params.putString("error_string", errorString);
                MainActivity.analytics.logEvent("conn_max_recon", params);
                break;
            case 2:
                // The connection step is appended after a semicolon: extra "x" with gattStep 4
                // gives "x;4".
                otherData = otherData + ";" + conn.gattStep;
                if (extra != null) {
                    params.putString("other_data", otherData);
                }
                params.putString("error_string", errorString);
                MainActivity.analytics.logEvent("conn_max_att", params);
                break;
            case 4:
                params.putString("error_string", errorString);
                params.putString("other_data", "ConStp:" + conn.gattStep);
                MainActivity.analytics.logEvent("no_rejoin", params);
                break;
            case 5:
                // Only type 5 passes extra through unchanged.
                if (otherData != null) {
                    params.putString("other_data", otherData);
                }
                params.putString("error_string", errorString);
                MainActivity.analytics.logEvent("conn_warning", params);
                break;
            case 0:
                params.putString("error_string", errorString);
                MainActivity.analytics.logEvent("conn_drop", params);
                break;
            case 1:
                // Seconds elapsed since pingStart.
                String duration = String.valueOf((System.currentTimeMillis() - conn.pingStart) / 1000L);
                // Type 1 ignores extra and sets no error_string. Integer division truncates, so
                // 2999 ms gives "2".
                params.putString("other_data", duration);
                MainActivity.analytics.logEvent("conn_add", params);
                break;
            case 3:
                otherData = otherData + ";" + conn.gattStep;
                if (extra != null) {
                    params.putString("other_data", otherData);
                }
                params.putString("error_string", errorString);
                MainActivity.analytics.logEvent("conn_timeout", params);
                break;
            default:
                break;
        }
    }

    /**
     * Logs a general info event with optional player name annotation.
     *
     * @param message the event description
     */
    public static void logInfo(String message, String playerName) {
        if (MainActivity.analytics == null) return;
        // Logcat output sits after the analytics check, so nothing is printed while analytics is
        // unset.
        Log.i("a", message + ":" + playerName);
        Bundle params = new Bundle();
        params.putString("error_string", message);
        params.putString("version_name", "7.4.0");
        if (playerName != null) {
            params.putString("player_name", playerName);
        }
        params.putString("player_model", Build.MODEL);
        MainActivity.analytics.logEvent("info_log", params);
    }

    /**
     * Logs an error event.
     *
     * @param message the error detail
     */
    public static void logError(String message) {
        if (MainActivity.analytics == null) return;
        // As in logInfo, nothing reaches logcat while analytics is unset.
        Log.e("a", message);
        Bundle params = new Bundle();
        params.putString("error_string", message);
        params.putString("version_name", "7.4.0");
        params.putString("player_model", Build.MODEL);
        MainActivity.analytics.logEvent("error_log", params);
    }

   /**
     * Logs a promotion-selection event.
     *
     * @param itemName the promotion identifier
     */
    public static void logPromotion(String itemName) {
        if (MainActivity.analytics == null) return;
        Bundle params = new Bundle();
        params.putString("other_data", itemName);
        MainActivity.analytics.logEvent("select_promotion", params);
    }
}
