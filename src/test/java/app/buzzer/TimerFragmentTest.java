/*
 * Drives the host screen's TimerFragment with the timer preference on. Edit mode opens the panel's
 * minute and second fields, and taps on the time text start, pause, resume and finally reset the
 * countdown. HostScreen.wait lets the clock run so each tick can be read from timerText.
 */
package app.buzzer;

import static com.bribero.ezbuzzer.HostScreen.answer;
import static com.bribero.ezbuzzer.HostScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.HostScreen;
import com.bribero.ezbuzzer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The countdown timer: set, start, pause, stop, and the sound at zero. */
@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {

    /** The host screen puts a new timer panel in on every refresh, so it is looked up each time. */
    private static TimerFragment timer(HostActivity host) {
        return (TimerFragment) host.getSupportFragmentManager().findFragmentByTag(TimerFragment.TAG);
    }

    private static String shown(HostActivity host) {
        return timer(host).timerText.getText().toString();
    }

    @Test
    public void setStartPauseRunOutAndStop() throws InterruptedException {
        // Without pref_timerStart the timer starts from 07:00.
        HostActivity host = HostScreen.open("pref_timer", "true");
        assertEquals("07:00", shown(host));
        host.editButton.performClick();
        idle();
        assertEquals(View.VISIBLE, timer(host).editWindow.getVisibility());
        timer(host).minutesText.performClick();
        answer("0");
        timer(host).secondsText.performClick();
        answer("2");
        host.editButton.performClick();
        idle();
        assertEquals("00:02", shown(host));
        // The first tap starts counting down from 00:02, so one second later it reads 00:01.
        timer(host).timerText.performClick();
        HostScreen.wait(1000);
        assertEquals("00:01", shown(host));
        // The second tap pauses, so three seconds pass with the display still at 00:01.
        timer(host).timerText.performClick();
        HostScreen.wait(3000);
        assertEquals("00:01", shown(host));
        // The third tap resumes; reaching 00:00 plays the expired sound and puts the game in phase
        // 4.
        timer(host).timerText.performClick();
        HostScreen.wait(1000);
        assertEquals("00:00", shown(host));
        assertTrue(HostScreen.played(R.raw.timer_expired));
        assertEquals(4, host.gameState.phase);
        // A tap after expiry resets to the set 00:02 and returns the game to phase 0.
        timer(host).timerText.performClick();
        idle();
        assertEquals("00:02", shown(host));
        assertEquals(0, host.gameState.phase);
    }

    @Test
    public void oneTickASecondAfterAQuickPauseAndAfterARotation() {
        // The timer starts, is paused after 0.5 s and restarted at once. After 1.6 s of running in
        // all, the display must show exactly one tick, 00:09 to 00:08.
        HostActivity host = HostScreen.open("pref_timer", "true", "pref_timerStart", "00:09");
        timer(host).timerText.performClick();
        HostScreen.wait(500);
        timer(host).timerText.performClick();
        timer(host).timerText.performClick();
        HostScreen.wait(1100);
        assertEquals("00:08", shown(host));
        TimerFragment before = timer(host);
        // Recreating the activity replaces the timer panel. 2.5 s later the new one reads 00:06,
        // two ticks on from 00:08, while the old panel must stay at 00:08.
        host = HostScreen.controller.recreate().get();
        HostScreen.wait(2500);
        assertEquals("00:06", shown(host));
        assertEquals("the panel that went stops ticking", "00:08", before.timerText.getText().toString());
    }
}
