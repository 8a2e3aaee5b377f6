/*
 * Checks FeedbackActivity's two buttons: OK copies the typed text into the static feedbackText and
 * finishes, while Cancel only finishes.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void sendKeepsTheTextAndCloses() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtFeedback)).setText("More buzz tones please");
        activity.findViewById(R.id.btn_ok).performClick();
        // Read from the static field after the click, so the test checks the kept text without
        // touching the activity's views.
        assertEquals("More buzz tones please", FeedbackActivity.feedbackText);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCloses() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
