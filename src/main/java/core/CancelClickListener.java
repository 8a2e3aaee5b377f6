/*
 * Click handler that only calls finish on the feedback activity, so typed text is neither stored
 * nor logged.
 */
package core;

import android.view.View;

import com.bribero.ezbuzzer.FeedbackActivity;

/**
 * Cancel button of the feedback form: closes it without sending.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final FeedbackActivity activity;

    public CancelClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
