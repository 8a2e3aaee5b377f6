/*
 * Nulls the shared secondary ad after dismissal, so SecondaryAdRetry no longer finds it to hand
 * over.
 */
package app.core;

import com.google.android.gms.ads.FullScreenContentCallback;

/** Clears secondaryAd on dismiss. */
public final class SecondaryAdDismissCallback extends FullScreenContentCallback {
    @Override
    public void onAdDismissedFullScreenContent() {
        InterstitialAdManager.secondaryAd = null;
    }
}
