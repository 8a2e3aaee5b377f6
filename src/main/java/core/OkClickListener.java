/*
 * Reads edtFeedback before finish, while the view still exists, then logs the text under the
 * feedback event and closes the form.
 */
package core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bribero.ezbuzzer.FeedbackActivity;
import com.bribero.ezbuzzer.R;

/**
 * Send button of the feedback form: keeps the typed text in feedbackText, reports it as a
 * feedback event and closes the form.
 */
public final class OkClickListener implements View.OnClickListener {
    public final FeedbackActivity activity;

    public OkClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // feedbackText is static, so the last sent text outlives this activity instance; empty
        // text is still stored and logged.
        FeedbackActivity.feedbackText = ((EditText) this.activity.findViewById(R.id.edtFeedback)).getText().toString();
        Bundle bundle = new Bundle();
        bundle.putString("feedback_text", FeedbackActivity.feedbackText);
        this.activity.analytics.logEvent("feedback", bundle);
        this.activity.finish();
    }
}
