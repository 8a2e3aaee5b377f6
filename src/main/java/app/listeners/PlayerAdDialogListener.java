/*
 * Handles player-side dialog buttons: kind 0 retries the Bluetooth search, kind 1 closes the
 * activity, kind 2 asks again to enable Bluetooth, and any other kind shows an interstitial ad.
 * The ad path marks adShown first, then picks cachedInterstitial or backupInterstitial, and falls
 * back to a toast when neither has loaded.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.core.InterstitialAdManager;
import com.bribero.ezbuzzer.PlayerActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Locale;

public final class PlayerAdDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerAdDialogListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                PlayerActivity playerActivity = activity;
                // This retry path, like kind 2, resets bluetoothRequestState to 0 before starting again.
                playerActivity.viewModel.bluetoothRequestState = 0;
                playerActivity.startBluetoothSearch();
                break;
            case 1:
                Activity pActivity = activity;
                pActivity.finish();
                break;
            case 2:
                PlayerActivity enableActivity = activity;
                enableActivity.viewModel.bluetoothRequestState = 0;
                enableActivity.requestBluetoothEnable();
                break;
            default:
                PlayerActivity adActivity = activity;
                // adShown is set before any ad is checked, so it is true even when only the
                // failure toast appears.
                adActivity.viewModel.adShown = true;
                if (adActivity.cachedInterstitial != null) {
                    InterstitialAd interstitialAd = InterstitialAdManager.primaryAd;
                    // in European time zones the backup ad is preferred when available
                    String timeZoneString = java.util.TimeZone.getDefault().getID()
                            .toLowerCase(Locale.ROOT);
                    // The cached ad is shown unless the zone ID starts with "europe" and a backup
                    // exists, e.g. "america/chicago" shows the cached ad while "europe/paris"
                    // shows the backup if one is loaded.
                    if (!timeZoneString.startsWith("europe")
                            || adActivity.backupInterstitial == null) {
                        adActivity.cachedInterstitial.show(adActivity);
                        break;
                    }
                }
                // Reached when no cached ad exists or the European rule chose the backup.
                if (adActivity.backupInterstitial != null) {
                    adActivity.backupInterstitial.show(adActivity);
                } else {
                    if (!adActivity.isFinishing()) {
                        Toast mToastToShow = Toast.makeText(adActivity, "Ad load failed", Toast.LENGTH_LONG);
                        mToastToShow.show();
                    }
                }
                break;
        }
    }
}
