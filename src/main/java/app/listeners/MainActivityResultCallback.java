package app.listeners;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;

import com.bribero.ezbuzzer.MainActivity;

import tasks.DelayedRetryRunnable;

/**
 * Activity result callback for {@link MainActivity}.
 *
 * <p>Posts a runnable to the main handler depending on the result code.
 */
public final class MainActivityResultCallback implements ActivityResultCallback {

    public final MainActivity activity;

    public MainActivityResultCallback(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    // === ActivityResultCallback ===

    /**
     * RESULT_CANCELED posts a {@link DelayedRetryRunnable};
     * RESULT_OK posts an {@code androidx.activity.OwnerTask}.
     */
    @Override
    public void onActivityResult(Object o) {
        // The cast assumes the launcher delivers ActivityResult; any other type
        // throws ClassCastException.
        ActivityResult result = (ActivityResult) o;

        // Codes other than RESULT_CANCELED and RESULT_OK post nothing. Both runnables run later on
        // mainHandler's looper, not inside this callback.
        if (result.getResultCode() == Activity.RESULT_CANCELED)
            activity.mainHandler.post(new DelayedRetryRunnable(activity, 5));

        if (result.getResultCode() == Activity.RESULT_OK)
            activity.mainHandler.post(new androidx.activity.OwnerTask(activity, 3));
    }

}
