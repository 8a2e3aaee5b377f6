/*
 * Checks where BonusViewModel places players among teams (entries of playerType 1) using the team
 * member sets stored in shared preferences, and that moving a player records it in the new team's
 * set.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ble.gatt.GattConnection;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BonusViewModelTest {

    /**
     * Builds an entry with a null device and the name's bytes; in this test playerType 1 marks a
     * team and 0 a player.
     */
    private static GattConnection entry(String name, int playerType) {
        GattConnection entry = new GattConnection(null, name.getBytes());
        entry.name = name;
        entry.playerType = playerType;
        return entry;
    }

    @Test
    public void playersGoUnderTheTeamThatListsThemAndTeamlessOnesAboveTheFirstTeam() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Blue's stored member set lists Ann before any entry is inserted.
        prefs.edit().putStringSet(BonusViewModel.TEAM_DATA + "Blue", new HashSet<>(Collections.singleton("Ann"))).apply();
        BonusViewModel model = new BonusViewModel();
        GattConnection red = entry("Red", 1);
        GattConnection blue = entry("Blue", 1);
        model.insertPlayer(red, prefs);
        model.insertPlayer(blue, prefs);

        GattConnection bob = entry("Bob", 0);
        // Bob is in no team's set, so he goes to index 0, above Red, and findTeam gives Bob
        // himself.
        assertEquals(0, model.insertPlayer(bob, prefs));
        assertSame(bob, model.findTeam(bob));

        GattConnection ann = entry("Ann", 0);
        // The list is [Bob, Red, Blue], so Ann, listed by Blue, goes to index 3, right under Blue.
        assertEquals(3, model.insertPlayer(ann, prefs));
        assertSame(blue, model.findTeam(ann));
        assertEquals(2, model.teamCount());

        // Dragged under Red, Bob is recorded in Red's stored member set.
        model.players.remove(bob);
        // [Red, Blue, Ann] becomes [Red, Bob, Blue, Ann], putting Bob under Red.
        model.players.add(1, bob);
        model.updatePlayer(bob, prefs);
        assertTrue(prefs.getStringSet(BonusViewModel.TEAM_DATA + "Red", null).contains("Bob"));
    }
}
