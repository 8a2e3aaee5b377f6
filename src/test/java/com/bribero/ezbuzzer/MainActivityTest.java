package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheRoleButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Host a game", ((Button) activity.findViewById(R.id.btnHost)).getText().toString());
        assertEquals("Join as player", ((Button) activity.findViewById(R.id.btnJoin)).getText().toString());
        assertEquals("Host and play", ((Button) activity.findViewById(R.id.btnHostPlay)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnHost).isShown());
    }
}
