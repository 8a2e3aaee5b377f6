package app.core;

/**
 * Marks the screen that the interstitial ad retries report back to.
 */
public interface InterstitialAdHost {
}
