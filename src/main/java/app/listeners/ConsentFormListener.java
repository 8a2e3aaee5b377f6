/*
 * Forwards the dismissal of a consent form to the activity's onConsentFormDismissed, whether or
 * not a FormError is reported.
 */
package app.listeners;

import com.bribero.ezbuzzer.MainActivity;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public final class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener {

    public final MainActivity activity;

    public ConsentFormListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        activity.onConsentFormDismissed();
    }
}
