package app.core;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Shared state for the primary and secondary interstitial ads: the loaded
 * ads, their loading flags, the requesting screen and the polling retry
 * Runnables.
 */
public final class InterstitialAdManager {

    public static InterstitialAd primaryAd;
    public static InterstitialAd secondaryAd;

    /** Back-reference to the requesting screen. */
    public static InterstitialAdHost playerHost;

    /**
     * Both load callbacks clear these flags on success and on failure alike.
     */
    public static boolean primaryLoading;
    public static boolean secondaryLoading;

    /** Retry counter shared by both polling retries. */
    public static int retryCount;

    /**
     * Retry steps run on the main looper, where the dialogs they open must be shown.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts a {@link PrimaryAdRetry} on the main handler; it polls every
     * 200 ms, up to 25 times, until {@link #primaryAd} and
     * {@link #playerHost} are both set.
     */
    public static final Runnable retryPrimary = new Runnable() {
        @Override
        public void run() {
            // The 200 ms delay is applied by the caller's postDelayed. This hop posts the next
            // step with no further delay.
            mainHandler.post(new PrimaryAdRetry(0));
        }
    };

    /**
     * Posts a {@link SecondaryAdRetry} on the main handler; same polling
     * as {@code retryPrimary}, using {@link #secondaryAd}.
     */
    public static final Runnable retrySecondary = new Runnable() {
        // Mirrors retryPrimary for the secondary ad.
        @Override
        public void run() {
            mainHandler.post(new SecondaryAdRetry());
        }
    };
}
