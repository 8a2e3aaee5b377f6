/*
 * Opens HelpActivity with an intent key that picks its topic set: 2 gives the host topics and 1
 * the player topics. The tests then check the rows built inside helpContainer, one per header
 * string, each collapsed at first and toggled by a tap on its window view. The main looper is
 * idled after setup, so any work queued during creation has run before the checks.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static HelpActivity open(int key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        intent.putExtra("com.bribero.ezubuzzer.HELP_KEY", key);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void topicOpensAndClosesOnTap() {
        HelpActivity activity = open(2);
        ViewGroup topics = activity.findViewById(R.id.helpContainer);
        // The row count must equal the length of help_host_headers, so each header string in that
        // array yields one row.
        assertEquals(activity.getResources().getStringArray(R.array.help_host_headers).length, topics.getChildCount());
        View topic = topics.getChildAt(0);
        assertEquals(activity.getResources().getStringArray(R.array.help_host_headers)[0],
                ((TextView) topic.findViewById(R.id.helpHeader)).getText().toString());
        assertEquals(View.GONE, topic.findViewById(R.id.helpBody).getVisibility());
        // A tap on the row's window expands the body and shows the minimize button; a second tap
        // collapses it and shows the expand button.
        topic.findViewById(R.id.windowHelpFragment).performClick();
        assertEquals(View.VISIBLE, topic.findViewById(R.id.helpBody).getVisibility());
        assertEquals(View.VISIBLE, topic.findViewById(R.id.btnHelpMinimize).getVisibility());
        topic.findViewById(R.id.windowHelpFragment).performClick();
        assertEquals(View.GONE, topic.findViewById(R.id.helpBody).getVisibility());
        assertEquals(View.VISIBLE, topic.findViewById(R.id.btnHelpExpand).getVisibility());
    }

    @Test
    public void playerTopicsAndCloseButton() {
        HelpActivity activity = open(1);
        ViewGroup topics = activity.findViewById(R.id.helpContainer);
        assertEquals(activity.getResources().getStringArray(R.array.help_player_headers)[0],
                ((TextView) topics.getChildAt(0).findViewById(R.id.helpHeader)).getText().toString());
        // The close button finishes the activity whichever topic set is shown.
        activity.findViewById(R.id.btnHelpClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
