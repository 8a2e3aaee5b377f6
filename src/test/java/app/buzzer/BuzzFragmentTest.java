/*
 * Exercises BuzzFragment, the panel the host judges a buzz on. Each test opens a game with a
 * scoring preference, joins a player, buzzes, taps right, wrong or clear, and reads the result
 * from the player's GattConnection. A value button shows either a fixed amount or a prompt marker.
 * A first tap on a prompting button turns it into a typed number, and a second tap awards it. The
 * panel helper looks the fragment up afresh each time, because a judged buzz removes it and the
 * lookup then returns null.
 */
package app.buzzer;

import static com.bribero.ezbuzzer.HostScreen.answer;
import static com.bribero.ezbuzzer.HostScreen.buzz;
import static com.bribero.ezbuzzer.HostScreen.idle;
import static com.bribero.ezbuzzer.HostScreen.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.HostScreen;
import com.bribero.ezbuzzer.R;
import com.google.android.flexbox.FlexboxLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ble.gatt.GattConnection;

/** Judging a buzz on the slide-up panel: right, wrong, clear, lock-out, answer time. */
@RunWith(RobolectricTestRunner.class)
public class BuzzFragmentTest {

    private static BuzzFragment panel(HostActivity host) {
        return (BuzzFragment) host.getSupportFragmentManager().findFragmentByTag(BuzzFragment.TAG);
    }

    @Test
    public void rightGivesTheFixedValue() {
        // With default preferences the right button offers a fixed +1, and judging closes the
        // panel and returns the game to phase 0.
        HostActivity host = HostScreen.open();
        GattConnection ann = join(host, "Ann", 1);
        buzz(host, ann);
        BuzzFragment panel = panel(host);
        assertEquals("Ann", panel.playerNameView.getText().toString());
        assertTrue(panel.rightButton.isClickable());
        assertEquals("+1", panel.rightButton.getText().toString());
        panel.rightButton.performClick();
        idle();
        assertEquals(1, ann.score);
        assertNull(panel(host));
        assertEquals(0, host.gameState.phase);
    }

    @Test
    public void wrongAsksForTheValue() {
        // With pref_wrongPoints at "2" the wrong button shows the prompt marker until a value is
        // typed; the typed 3 is subtracted, taking the score from 0 to -3.
        HostActivity host = HostScreen.open("pref_wrongPoints", "2");
        GattConnection ann = join(host, "Ann", 1);
        buzz(host, ann);
        BuzzFragment panel = panel(host);
        assertEquals(" - ? ", panel.wrongButton.getText().toString());
        panel.wrongButton.performClick();
        idle();
        answer("3");
        assertEquals("-3", panel.wrongButton.getText().toString());
        panel.wrongButton.performClick();
        idle();
        assertEquals(-3, ann.score);
    }

    @Test
    public void recentValuesAreOfferedAndClearGivesNothing() {
        // With pref_rightPoints at "3" the button prompts and also remembers awarded values: round
        // one awards a typed 5, and round two offers 5 as a chip.
        HostActivity host = HostScreen.open("pref_rightPoints", "3");
        GattConnection ann = join(host, "Ann", 1);
        buzz(host, ann);
        panel(host).rightButton.performClick();
        idle();
        answer("5");
        panel(host).rightButton.performClick();
        idle();
        buzz(host, ann);
        BuzzFragment panel = panel(host);
        assertEquals(View.VISIBLE, panel.recentValues.getVisibility());
        TextView chip = (TextView) panel.rightSuggestions.getChildAt(0);
        assertEquals("5", chip.getText().toString());
        // Tapping the chip only fills the button with +5; the next tap awards it, taking the score
        // from 5 to 10.
        chip.performClick();
        assertEquals("+5", panel.rightButton.getText().toString());
        panel.rightButton.performClick();
        idle();
        assertEquals(10, ann.score);
        buzz(host, ann);
        // Clear closes the panel without touching the score, which stays at 10.
        panel(host).clearButton.performClick();
        idle();
        assertEquals(10, ann.score);
        assertNull(panel(host));
    }

    @Test
    public void aWrongPlayerIsLockedOutOfTheNextRound() {
        // With lock-out on, the clear button reads as the close string. A wrong answer sets Ann's
        // buzzOrder to -1, so her next buzz opens no panel while Bob's still does.
        HostActivity host = HostScreen.open("pref_lockWrongPlayer", "true");
        GattConnection ann = join(host, "Ann", 1);
        GattConnection bob = join(host, "Bob", 2);
        buzz(host, ann);
        assertEquals(host.getString(R.string.close), panel(host).clearButton.getText().toString());
        panel(host).wrongButton.performClick();
        idle();
        assertEquals(-1, ann.buzzOrder);
        buzz(host, ann);
        assertNull(panel(host));
        buzz(host, bob);
        assertEquals("Bob", panel(host).playerNameView.getText().toString());
    }

    @Test
    public void answerTimeAlertSoundsAfterTheSetSeconds() throws InterruptedException {
        // pref_answerTimer at "5" gives five seconds to answer once the panel opens; after the
        // full 5000 ms the expired sound must have played.
        HostActivity host = HostScreen.open("pref_answerTimer", "5");
        buzz(host, join(host, "Ann", 1));
        HostScreen.wait(5000);
        assertTrue(HostScreen.played(R.raw.timer_expired));
    }

    @Test
    public void onlyTheFiveMostUsedValuesAreOfferedSmallestFirst() {
        HostActivity host = HostScreen.open("pref_rightPoints", "3");
        // Each pair is a value and its use count. The five highest counts keep 1, 20, -3, 10 and 5
        // and drop 50, which has one use. The kept values are ordered by size regardless of sign,
        // so -3 comes after 1.
        int[][] counts = {{1, 9}, {20, 8}, {-3, 7}, {10, 6}, {5, 5}, {50, 1}};
        // Written straight into gameState before the buzz, so the panel finds these counts when it
        // opens.
        for (int[] count : counts) host.gameState.rightValueCounts.put(count[0], count[1]);
        buzz(host, join(host, "Ann", 1));
        FlexboxLayout chips = panel(host).rightSuggestions;
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < chips.getChildCount(); i++) offered.append(((TextView) chips.getChildAt(i)).getText()).append(' ');
        assertEquals("1 -3 5 10 20 ", offered.toString());
    }

    @Test
    public void aValueOver99999IsNotTaken() {
        // 100000 is one over the 99999 limit, so the button keeps its "+ ? " marker and no value
        // is set.
        HostActivity host = HostScreen.open("pref_rightPoints", "2");
        buzz(host, join(host, "Ann", 1));
        panel(host).rightButton.performClick();
        idle();
        answer("100000");
        assertEquals("+ ? ", panel(host).rightButton.getText().toString());
    }
}
