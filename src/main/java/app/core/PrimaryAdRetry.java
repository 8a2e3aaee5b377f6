/*
 * Polls on the main thread until both the primary ad and the requesting host exist. It then hands
 * the ad to the PlayerActivity and opens its new-game dialog; each miss reposts retryPrimary 200
 * ms later.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bribero.ezbuzzer.PlayerActivity;

public final class PrimaryAdRetry implements Runnable {
    public final int type;

    public PrimaryAdRetry(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0:
                if (InterstitialAdManager.primaryAd != null && InterstitialAdManager.playerHost != null) {
                    Log.d("PlayerActivity", "Video ad loaded!!");
                    // The host must be a PlayerActivity, or this cast throws.
                    PlayerActivity activity = (PlayerActivity) InterstitialAdManager.playerHost;
                    activity.cachedInterstitial = InterstitialAdManager.primaryAd;
                    activity.showNewGameDialog();
                    InterstitialAdManager.retryCount = 0;
                } else if (++InterstitialAdManager.retryCount < 25) {
                    new Handler(Looper.getMainLooper()).postDelayed(InterstitialAdManager.retryPrimary, 200);
                } else {
                    InterstitialAdManager.retryCount = 0;
                }
                break;
        }
    }
}
