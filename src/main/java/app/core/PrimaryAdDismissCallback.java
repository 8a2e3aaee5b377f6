/*
 * Nulls the shared primary ad after dismissal, so PrimaryAdRetry no longer finds it.
 */
package app.core;

import com.google.android.gms.ads.FullScreenContentCallback;

/** Clears primaryAd on dismiss. */
public final class PrimaryAdDismissCallback extends FullScreenContentCallback {
    @Override
    public void onAdDismissedFullScreenContent() {
        InterstitialAdManager.primaryAd = null;
    }
}
