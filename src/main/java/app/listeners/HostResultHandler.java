/*
 * Gathers the host screen's callbacks in one object: a launched activity's result, fragment
 * results from the buzz and bonus panels, player list events and bottom-bar selections. A
 * right-answer result credits points to the matching player and the team entry above it. It then
 * pushes the host's score and rank to the buzz view model, logs the award and resets the round.
 * List events are posted to the UI thread, and a cancelled activity result posts an OwnerTask to
 * the activity's handler.
 */
package app.listeners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import android.view.MenuItem;
import ble.gatt.GattConnection;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class HostResultHandler implements androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>, com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener,
        androidx.fragment.app.FragmentResultListener, PlayerListAdapter.ListEvents {

    public final HostActivity activity;

    public HostResultHandler(HostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_CANCELED) {
            return;
        }
        // Only RESULT_CANCELED gets here. The task is posted rather than run, so it runs after
        // this callback returns.
        activity.handler.post(new androidx.activity.OwnerTask(activity, 2));
    }

    @Override
    public void onFragmentResult(String resultKey, Bundle args) {
        // Bundles without the action key are ignored entirely. Any action re-shows the clear
        // button, and the bonus button returns only when the bonus preference is "1" or unset.
        String action = args.getString("com.bribero.ezbuzzer.KEY_CATION");
        if (action != null) {
            activity.clearButton.setVisibility(View.VISIBLE);
            if (activity.preferences.getString(
                    activity.getString(R.string.pref_bonusPoints), "1").equals("1")) {
                activity.bonusButton.setVisibility(View.VISIBLE);
            }
            if (action.equals("com.bribero.ezbuzzer.ACTION_RIGHT")) {
                // getInt gives 0 if the bundle has no points. A bundle with no player skips all
                // crediting but still logs the points and resets the round.
                int points = args.getInt("com.bribero.ezbuzzer.KEY_POINTS");
                GattConnection activeP = (GattConnection) args.getSerializable("com.bribero.ezbuzzer.KEY_PLAYER");
                if (activeP != null) {
                    String hostPoints = null;
                    PlayerListAdapter pAdapter = activity.playerAdapter;
                    for (int x = 0; x < pAdapter.gameState.getPlayerCount(); x++) {
                        GattConnection player = pAdapter.gameState.getPlayer(x);
                        // Matching uses equals, so the loop credits each list entry equal to
                        // activeP until it reaches the host's entry.
                        if (player.equals(activeP)) {
                            player.score += points;
                            // The inner search starts at x itself, but that entry's playerType is
                            // not 1, so any match lies above. If none exists, only the player is
                            // credited. Example: [A(1), p(0), q(0)] with q winning 10 gives q +10
                            // and A +10.
                            if (player.playerType != 1) {
                                // also credit the nearest entry above whose playerType is 1
                                for (int o = x; o >= 0; o--) {
                                    GattConnection team = pAdapter.gameState.getPlayer(o);
                                    if (team.playerType == 1) {
                                        team.score += points;
                                        break;
                                    }
                                }
                            }
                            pAdapter.refreshScores();
                            // When a credited entry's keyBytes equal the UTF-8 bytes of this fixed
                            // string, its new score becomes hostPoints and scanning stops.
                            // Otherwise scanning continues.
                            byte[] hostKey = "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8);
                            if (Arrays.equals(player.keyBytes, hostKey)) {
                                hostPoints = Integer.toString(player.score);
                                break;
                            }
                        }
                    }
                    // activeP is marked scoreChanged even if it was not found in the list.
                    activeP.scoreChanged = true;
                    // The score display changes only when the host's entry was credited. Rank is
                    // refreshed for every award with a player, or set to HIDE when there are no
                    // teams.
                    if (hostPoints != null) {
                        activity.buzzViewModel.setScore(!activity.keepPlayerScore() ? "HIDE" : hostPoints);
                    }
                    activity.buzzViewModel.setRank(activity.gameState.teamCount() > 0
                            ? activity.playerAdapter.getHostRank() : "HIDE");
                }
                activity.postScore("bonus_points", String.valueOf(points));
            }
            activity.resetRound(false);
        }
    }

    public void postPlayerAction(int action, GattConnection player) {
        // The action code is passed through, with 2 as the runnable's mode. ButtonClickDispatcher
        // sends 3 and TimerClickDispatcher sends 4, both with a null player.
        activity.runOnUiThread(new ConnectionEventRunnable(activity, action, 2, player));
    }

    /**
     * The bottom bar of the playing host: the Player tab shows the host's own buzzer panel and
     * the Host tab hides it. The chosen item is kept in the view model for recreation.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        activity.gameState.selectedMenuId = item.getItemId();
        View playerPanel = activity.findViewById(R.id.fragPlayerContainer);
        if (item.getItemId() == R.id.bottom_player) {
            // The player fragment is created once and found again by tag, so later switches to the
            // tab only change the container's visibility.
            if (activity.fragmentManager.findFragmentByTag(app.buzzer.PlayerFragment.TAG) == null)
                activity.fragmentManager.beginTransaction().replace(R.id.fragPlayerContainer,
                        new app.buzzer.PlayerFragment(), app.buzzer.PlayerFragment.TAG).commit();
            playerPanel.setVisibility(View.VISIBLE);
        } else
            playerPanel.setVisibility(View.GONE);
        return true;
    }
}
