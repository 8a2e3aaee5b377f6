package app.buzzer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Listener for the completion of the ads SDK initialization.
 */
public final class AdsInitListener implements OnInitializationCompleteListener {
    /**
     * The result is ignored; loadAds requests a banner right after initialize without waiting for
     * this.
     */
    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        // nothing to do once the ads SDK is ready
    }
}
