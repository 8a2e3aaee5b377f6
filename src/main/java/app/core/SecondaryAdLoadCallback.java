/*
 * Records the result of a secondary interstitial load in InterstitialAdManager. A failure clears
 * secondaryAd. A success stores the ad and attaches a dismiss callback that later clears it. Both
 * paths reset secondaryLoading.
 */
package app.core;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Secondary (backup) ad load callback. */
public final class SecondaryAdLoadCallback extends InterstitialAdLoadCallback {
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        InterstitialAdManager.secondaryLoading = false;
        InterstitialAdManager.secondaryAd = null;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        InterstitialAdManager.secondaryAd = ad;
        InterstitialAdManager.secondaryLoading = false;
        InterstitialAdManager.secondaryAd.setFullScreenContentCallback(new SecondaryAdDismissCallback());
    }
}
