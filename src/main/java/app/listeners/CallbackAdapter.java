package app.listeners;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;

import app.buzzer.SettingsFragment;
import app.dispatch.DispatchingCallback;

import billing.AcknowledgeListener;
import billing.ConsumeRequest;
import billing.ConsumeTask;
import billing.ConsumeTimeout;

import com.android.billingclient.api.Purchase;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;
import com.google.android.gms.internal.consent_sdk.zzd;

import logging.BillingLogger;

import metadata.TrackMetadata;

import player.PlaybackState;
import player.PlayerCore;

import restore.PurchaseRestorer;

import seek.BinarySeeker;
import seek.StreamInfo;

import util.AppLog;
import util.Numbers;
import util.PreferenceWatcher;

import video.FrameReleaseHelper;

import java.io.Serializable;
import java.util.List;

/**
 * One adapter serves several callback interfaces. The type of target depends on which method is
 * called, and kind is read only by onResult. A mismatched target throws ClassCastException.
 */
public final class CallbackAdapter implements AcknowledgeListener,
        androidx.activity.result.b_2,
        Preference.d_2,
        PreferenceWatcher.PreferenceWatcherCallback,
        BinarySeeker.TimestampConverter,
        PurchaseRestorer.Callback,
        FrameReleaseHelper.DisplayWatcher.Listener {

    public final int kind;
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void restorePurchases(List purchases) {
        // Purchases that match neither product ID are skipped. The two preference flags below are
        // cleared even when the list is empty or every consume fails.
        BillingSetupListener setupListener = (BillingSetupListener) this.target;
        for (Purchase purchase : (List<Purchase>) purchases) {
            if (purchase.a().contains("ezbuzzer_remove_ads") || purchase.a().contains("ezbuzzer_pro_premium")) {
                String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                com.android.billingclient.api.a_2 billingClient = setupListener.client.billingClient;
                ConsumeRequest consumeRequest = new ConsumeRequest();
                consumeRequest.purchaseToken = purchaseToken;
                DispatchingCallback dispatchingCallback = new DispatchingCallback(setupListener, 3);
                // When w() is false, the failure is logged and the dialog is shown without
                // attempting the consume.
                if (!billingClient.w()) {
                    BillingLogger logger = billingClient.f;
                    com.android.billingclient.api.c_2 result = com.android.billingclient.api.f_2.k;
                    logger.log(androidx.activity.n_2.D(2, 4, result));
                    dispatchingCallback.showConsumedDialog();
                } else {
                    // The consume gets a 30000 ms (30 s) timeout. A null return means it was not
                    // scheduled, so C()'s result is logged and the dialog is still shown.
                    if (billingClient.E(new ConsumeTask(billingClient, consumeRequest, dispatchingCallback, 0), 30000L, new ConsumeTimeout(billingClient, dispatchingCallback, consumeRequest), billingClient.A()) == null) {
                        com.android.billingclient.api.c_2 result = billingClient.C();
                        billingClient.f.log(androidx.activity.n_2.D(25, 4, result));
                        dispatchingCallback.showConsumedDialog();
                    }
                }
            }
        }
        SharedPreferences.Editor preferencesEditor = setupListener.client.prefs.edit();
        preferencesEditor.putBoolean("ezbuzzer_custom_buzz_1", false);
        preferencesEditor.putBoolean("ezbuzzer_custom_buzz_2", false);
        // apply() writes asynchronously. The flags may not be on disk when this returns.
        preferencesEditor.apply();
    }

    @Override
    public final void e(Serializable params) {
        SettingsFragment fragment = (SettingsFragment) this.target;
        // A false or non-Boolean argument leaves consent untouched.
        if(params instanceof Boolean && (Boolean) params) {
            zzd.zza(fragment.getActivity()).zzb().reset();
            SharedPreferences.Editor preferencesEditor = fragment.prefs.edit();
            preferencesEditor.putBoolean(fragment.getString(R.string.pref_consent), false);
            preferencesEditor.apply();
            androidx.appcompat.app.d_2.a_2 alertDialog = new androidx.appcompat.app.d_2.a_2(fragment.getActivity());
            String message = fragment.getString(R.string.consent_dialog);
            AlertController.b_2 alertParams = alertDialog.a;
            alertParams.f = message;
            alertParams.m = false;
            alertDialog.setPositiveButton(android.R.string.ok, new SimpleClickListener(1)).e();
        }
    }

    @Override
    public final void onResult(Object params) {
        // Kind 5 carries a PlaybackState and kind 6 a cue list. Every other kind is treated as
        // TrackMetadata.
        switch (this.kind) {
            case 5:
                ((PlayerCore.EventListener) params).onPlaybackUpdate((PlaybackState) this.target);
                return;
            case 6:
                ((PlayerCore.EventListener) params).onCues((List) this.target);
                return;
            default:
                ((PlayerCore.EventListener) params).onTrackMetadata((TrackMetadata) this.target);
                return;
        }
    }

    @Override
    public final void b(Object result) {
        PlayerActivity activity = (PlayerActivity) this.target;
        // The status dialog is shown only when the result's a field is 0.
        if (((androidx.activity.result.a_2) result).a == 0) {
            activity.showStatusDialog(4);
        }
    }


    @Override
    public final long scaleTimeToFrame(long positionUs) {
        StreamInfo streamInfo = (StreamInfo) this.target;
        // This maps microseconds to a sample index, clamped to [0, totalSamples - 1]. For example,
        // 2,000,000 µs at 44100 Hz gives 88200.
        return Numbers.constrain(positionUs * streamInfo.sampleRate / 1000000L, 0L, streamInfo.totalSamples - 1L);
    }

    public final void postBillingResult(com.android.billingclient.api.c_2 result) {
        BillingManager billingManager = (BillingManager) this.target;
        // The post keeps the manager's handling on the main thread, whatever thread delivers the
        // result.
        new Handler(Looper.getMainLooper()).post(new androidx.fragment.app.g_2(4, billingManager, result));
    }

    public final void updateRefreshRate(Display display) {
        FrameReleaseHelper releaseHelper = (FrameReleaseHelper) this.target;
        if (display != null) {
            // At 60 Hz, the interval is 16666666 ns and the offset is 80% of it, 13333332 ns.
            long refreshInterval = (long) (1E9d / display.getRefreshRate());
            releaseHelper.refreshIntervalNs = refreshInterval;
            releaseHelper.vsyncOffsetNs = (refreshInterval * 80) / 100;
        } else {
            AppLog.warn("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            // Both fields get the same sentinel, so neither keeps a value from an earlier display.
            releaseHelper.refreshIntervalNs = -9223372036854775807L;
            releaseHelper.vsyncOffsetNs = -9223372036854775807L;
        }
    }
}
