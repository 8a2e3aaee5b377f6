package app.listeners;

import com.bribero.ezbuzzer.MainActivity;

/**
 * Forwards the form dismissal to the activity's onConsentFormDismissed.
 */
public final class ConsentFormListener implements j6.b_2.a_2 {

    public final MainActivity activity;

    public ConsentFormListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.onConsentFormDismissed();
    }
}
