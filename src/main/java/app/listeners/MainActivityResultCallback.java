package app.listeners;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.bribero.ezbuzzer.MainActivity;
import com.google.android.gms.internal.consent_sdk.zzk;

import tasks.DelayedRetryRunnable;

/**
 * Activity result callback for {@link MainActivity}.
 *
 * <p>Posts a runnable to the main handler depending on the result code.
 */
public final class MainActivityResultCallback implements androidx.activity.result.b_2,
        j6.c_2.b_2 {

    public final MainActivity activity;

    public MainActivityResultCallback(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    // === androidx.activity.result.b_2 ===

    /**
     * RESULT_CANCELED posts a {@link DelayedRetryRunnable};
     * RESULT_OK posts an {@code androidx.activity.k_2}.
     */
    @Override
    public void b(Object o) {
        // The cast assumes the launcher delivers androidx.activity.result.a_2; any other type
        // throws ClassCastException.
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
        zzk info = MainActivity.consentInformation;

        // Codes other than RESULT_CANCELED and RESULT_OK post nothing. Both runnables run later on
        // mainHandler's looper, not inside this callback.
        if (result.a == Activity.RESULT_CANCELED)
            activity.mainHandler.post(new DelayedRetryRunnable(activity, 5));

        if (result.a == Activity.RESULT_OK)
            activity.mainHandler.post(new androidx.activity.k_2(activity, 3));
    }

}
