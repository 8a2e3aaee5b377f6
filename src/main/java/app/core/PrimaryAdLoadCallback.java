/*
 * Records the result of a primary interstitial load in InterstitialAdManager. A failure clears
 * primaryAd. A success stores the ad and attaches the dismiss callback that later clears it. Both
 * paths reset primaryLoading.
 */
package app.core;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Primary ad load callback. */
public final class PrimaryAdLoadCallback extends InterstitialAdLoadCallback {
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        InterstitialAdManager.primaryLoading = false;
        InterstitialAdManager.primaryAd = null;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        InterstitialAdManager.primaryAd = ad;
        InterstitialAdManager.primaryLoading = false;
        InterstitialAdManager.primaryAd.setFullScreenContentCallback(new PrimaryAdDismissCallback());
    }
}
