/*
 * Holds the host game in a ViewModel so it outlives configuration changes: the ordered player
 * list, round and timer state, room flags and point-value tallies. insertPlayer places newcomers
 * into team groups using member-name sets in SharedPreferences, updatePlayer writes those sets
 * back from the current layout, and findTeam reads the grouping from list order alone.
 */
package viewmodel;

import android.content.SharedPreferences;

import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ble.gatt.GattConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Game state of the host screen, shared by HostActivity, its list adapter and the buzz, bonus and
 * timer panels (all take it activity-scoped). Entries with playerType 1 are teams, and each
 * player belongs to the nearest team listed above it.
 */
public class BonusViewModel extends ViewModel {
    // Prefix of the preference set that holds a team's member names, keyed by the team's name.
    public static final String TEAM_DATA = "example.ezbuzzer.TEAM_DATA";

    // The host list in display order: teams, each followed by its players.
    public final ArrayList<GattConnection> players = new ArrayList<>();

    // First buzzer of the round, and the last player who buzzed in any round.
    public GattConnection buzzedPlayer;
    public GattConnection lastPlayer;

    // 0 open, 1 paused by onPause, 2 bonus running, 3 someone buzzed, 4 paused by timer expiry,
    // 5 paused by the lock button.
    public int phase;

    // Panel shown: 0 none, 1 buzz panel, 2 bonus panel.
    public int roundState;

    // List edit mode, posted to editModeData so the timer shows its edit window.
    public boolean editMode;
    public MutableLiveData<Boolean> editModeData;

    // Timer: 0 stopped, 1 running, 2 paused, 3 expired. timerEvent posts 1 on expiry (pause) and
    // 2 once the expiry is acknowledged (resume). timerStart is "MM:SS".
    public int timerState;
    public MutableLiveData<Integer> timerEvent;
    public String timerStart;
    public String timerValue;

    // Joining locked (no new players).
    public boolean locked;

    // Playing-host mode and its bottom-navigation item.
    public boolean playerHost;
    public int selectedMenuId;

    public boolean exiting;
    public final ArrayList<Long> scanTimestamps = new ArrayList<>();

    // Web relay room; joinRoom is set once the room exists, so a reconnect joins it again.
    public String roomName;
    public boolean roomShared;
    public boolean joinRoom;
    public boolean socketConnected;
    public long lastWarningMillis;

    // Background resource of the status text (host binding).
    public final ObservableField<Integer> statusBackground = new ObservableField<>();

    // Usage counts of point values: right, wrong and bonus.
    public final HashMap<Integer, Integer> rightValueCounts = new HashMap<>();
    public final HashMap<Integer, Integer> wrongValueCounts = new HashMap<>();
    public final HashMap<Integer, Integer> bonusValueCounts = new HashMap<>();

    public int activePoints;
    public int lastPoints;

    public int getPlayerCount() {
        return players.size();
    }

    public GattConnection getPlayer(int index) {
        return players.get(index);
    }

    /**
     * Teams go to the end of the list. A player goes under the team whose stored member set holds
     * its name, or above the first team when no team lists it. Returns the new index.
     */
    public int insertPlayer(GattConnection player, SharedPreferences prefs) {
        // Start at the end; a team, or any player when no team exists, stays there. Example with
        // [T1, p1, T2, p2]: a name in T1's set sets found to 0, T2 then sets index to 2, so the
        // player lands after p1; a name in T2's set leaves index at 4.
        int index = players.size();
        if (player.playerType != 1) {
            String name = player.describe(false);
            int firstTeam = -1;
            int found = -1;
            for (int i = 0; i < players.size(); i++) {
                GattConnection entry = players.get(i);
                if (entry.playerType != 1) continue;
                // A team reached after the matching one ends that group, so the player goes right
                // before the next team.
                if (found != -1) {
                    index = i;
                    break;
                }
                if (firstTeam == -1) firstTeam = i;
                // The key is TEAM_DATA plus the team's describe(false) text and the match is on
                // the player's describe(false) text, so a changed text finds no match.
                Set<String> members = prefs.getStringSet(TEAM_DATA + entry.describe(false), null);
                if (members != null && members.contains(name)) found = i;
            }
            // With no teams at all firstTeam stays -1 and the player is appended.
            if (found == -1 && firstTeam != -1) index = firstTeam;
        }
        players.add(index, player);
        return index;
    }

    // The nearest team above the player, or the player itself when none is listed above it.
    public GattConnection findTeam(GattConnection player) {
        // indexOf gives -1 for a player not in the list, so the loop is skipped and the player
        // itself is returned; a team entry returns itself on the first step.
        for (int i = players.indexOf(player); i >= 0; i--) {
            GattConnection entry = players.get(i);
            if (entry.playerType == 1) return entry;
        }
        return player;
    }

    // Stores the player's name in the member set of the team it is listed under.
    public void updatePlayer(GattConnection player, SharedPreferences prefs) {
        GattConnection team = findTeam(player);
        // Nothing is stored for a player with no team above it, or for a team entry itself.
        if (team == null || team == player) return;
        // The stored set is copied into a new HashSet before adding, so the set returned by prefs
        // is not changed in place; a missing key starts from an empty set.
        HashSet<String> members = new HashSet<>(prefs.getStringSet(TEAM_DATA + team.describe(false), new HashSet<>()));
        members.add(player.describe(false));
        prefs.edit().putStringSet(TEAM_DATA + team.describe(false), members).apply();
    }

    // Bonus candidates: mode 0 every player, mode 1 the players in the game and the host's own.
    public ArrayList<GattConnection> getPlayers(int mode) {
        ArrayList<GattConnection> result = new ArrayList<>();
        for (GattConnection entry : players) {
            // Team entries are never candidates, whatever the mode.
            if (entry.playerType == 1) continue;
            // Any mode other than 0 behaves as mode 1.
            if (mode == 0 || entry.mode == 1 || entry.playerType == 3) result.add(entry);
        }
        return result;
    }

    // The list entry with the same key as a stored player, else the stored player itself, or an
    // empty entry when nobody was stored.
    public GattConnection resolvePlayer(GattConnection player) {
        for (GattConnection entry : players) {
            // The instance held in the list is returned, not the one passed in.
            if (entry.equals(player)) return entry;
        }
        // Under the equals contract a null player matches no entry, and the empty entry means this
        // method never returns null.
        return player != null ? player : new GattConnection(null, new byte[0]);
    }

    public void addBuzz(GattConnection player) {
        buzzedPlayer = player;
        // A null buzz clears the round's buzzer but keeps lastPlayer.
        if (player != null) lastPlayer = player;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    // Number of teams; the rank and the scoreboard are shown only when there is one.
    public int teamCount() {
        int teams = 0;
        for (GattConnection entry : players) {
            if (entry.playerType == 1) teams++;
        }
        return teams;
    }

    public void recordPoints(int key, int value) {
        // Key 0 tallies right answers, 1 wrong ones and any other key bonus values. Example:
        // recordPoints(0, 10) twice leaves rightValueCounts at {10=2}; merge inserts 1 for a new
        // value and sums after.
        HashMap<Integer, Integer> counts = key == 0 ? rightValueCounts : key == 1 ? wrongValueCounts : bonusValueCounts;
        counts.merge(value, 1, Integer::sum);
    }

    // A fresh game: no players, nothing buzzed, buzzing open.
    public void reset() {
        // Timer and room fields, playerHost, the point tallies and activePoints keep their values.
        players.clear();
        buzzedPlayer = null;
        lastPlayer = null;
        phase = 0;
        roundState = 0;
        editMode = false;
        locked = false;
        scanTimestamps.clear();
    }
}
