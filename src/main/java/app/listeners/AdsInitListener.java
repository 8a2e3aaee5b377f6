package app.listeners;

import com.bribero.ezbuzzer.MainActivity;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;

/**
 * OnInitializationCompleteListener that takes no action after
 * MobileAds initialization completes.
 */
public final class AdsInitListener implements OnInitializationCompleteListener {

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // The status is not inspected. Reading this static field can trigger initialization of
        // MainActivity on first use.
        ConsentInformation info = MainActivity.consentInformation;
    }

}
