/*
 * Drives the host screen's bonus panel through the HostScreen helpers. A game is opened with the
 * bonus-points preference set, players join as GattConnection objects, and the bonus button opens
 * BonusFragment. The awarded points land on the chosen connection's score. The second test checks
 * that the panel preselects whoever buzzed last, even after that buzz was cleared.
 */
package app.buzzer;

import static com.bribero.ezbuzzer.HostScreen.answer;
import static com.bribero.ezbuzzer.HostScreen.idle;
import static com.bribero.ezbuzzer.HostScreen.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.HostScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ble.gatt.GattConnection;

/** Bonus points to a chosen player. */
@RunWith(RobolectricTestRunner.class)
public class BonusFragmentTest {

    @Test
    public void bonusGoesToTheChosenPlayer() {
        // With the preference at "2", as in the buzz-panel tests, the first tap on the value field
        // prompts for a number and a second tap awards it.
        HostActivity host = HostScreen.open("pref_bonusPoints", "2");
        GattConnection ann = join(host, "Ann", 1);
        GattConnection bob = join(host, "Bob", 2);
        assertEquals(View.VISIBLE, host.bonusButton.getVisibility());
        host.bonusButton.performClick();
        HostScreen.wait(500);
        BonusFragment panel = (BonusFragment) host.getSupportFragmentManager().findFragmentByTag(BonusFragment.TAG);
        assertEquals(2, panel.awardeeSpinner.getCount());
        // Index 1 is Bob, the second to join, so the four points go to bob and ann stays at 0.
        panel.awardeeSpinner.setSelection(1);
        panel.pointsInput.performClick();
        idle();
        answer("4");
        assertEquals("+4", panel.pointsInput.getText().toString());
        // This second tap, with +4 already shown, awards the value and closes the panel, which the
        // null lookup below confirms.
        panel.pointsInput.performClick();
        idle();
        assertEquals(4, bob.score);
        assertEquals(0, ann.score);
        assertNull(host.getSupportFragmentManager().findFragmentByTag(BonusFragment.TAG));
    }

    @Test
    public void theBonusPanelStartsOnTheLastBuzzer() {
        HostActivity host = HostScreen.open("pref_bonusPoints", "2");
        join(host, "Ann", 1);
        // Bob buzzes last and his buzz is then cleared, which awards nothing, yet the bonus panel
        // must still open on Bob.
        HostScreen.buzz(host, join(host, "Bob", 2));
        ((BuzzFragment) host.getSupportFragmentManager().findFragmentByTag(BuzzFragment.TAG)).clearButton.performClick();
        idle();
        host.bonusButton.performClick();
        HostScreen.wait(500);
        BonusFragment panel = (BonusFragment) host.getSupportFragmentManager().findFragmentByTag(BonusFragment.TAG);
        assertEquals("Bob", panel.awardeeSpinner.getSelectedItem().toString());
    }
}
