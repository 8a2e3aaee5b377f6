/*
 * Polls for the secondary ad the same way PrimaryAdRetry polls for the primary one. It stores the
 * ad in the host PlayerActivity's backup slot before opening the new-game dialog.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.bribero.ezbuzzer.PlayerActivity;

public final class SecondaryAdRetry implements Runnable {

    public SecondaryAdRetry() {
    }

    @Override
    public void run() {
        if (InterstitialAdManager.secondaryAd != null) {
            InterstitialAdHost host = InterstitialAdManager.playerHost;
            if (host != null) {
                // The host must be a PlayerActivity, or this cast throws.
                PlayerActivity activity = (PlayerActivity) host;
                // The secondary ad goes to backupInterstitial, not cachedInterstitial.
                activity.backupInterstitial = InterstitialAdManager.secondaryAd;
                activity.showNewGameDialog();
                InterstitialAdManager.retryCount = 0;
                return;
            }
        }
        // retryCount is shared with PrimaryAdRetry, so a primary poll running at the same time
        // uses up the same 25-check allowance.
        if (++InterstitialAdManager.retryCount < 25) {
            new Handler(Looper.getMainLooper()).postDelayed(InterstitialAdManager.retrySecondary, 200);
        } else {
            InterstitialAdManager.retryCount = 0;
        }
    }
}
