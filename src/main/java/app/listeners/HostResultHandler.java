package app.listeners;

import android.os.Bundle;
import android.view.View;

import app.ui.UiActionRunnable;
import ble.gatt.GattConnection;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Receives activity results, fragment results and list events for the host screen.
 */
public final class HostResultHandler implements androidx.activity.result.b_2, y5.g_2.b_2,
        androidx.fragment.app.d0_2, PlayerListAdapter.ListEvents {

    public final HostActivity activity;

    public HostResultHandler(HostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(Object output) {
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) output;
        if (result.a != 0) {
            return;
        }
        activity.handler.post(new androidx.activity.k_2(activity, 2));
    }

    @Override
    public void a(Bundle args, String resultKey) {
        String action = args.getString("com.bribero.ezbuzzer.KEY_CATION");
        // A bundle with no action key is ignored entirely, including the round reset.
        if (action != null) {
            activity.buzzControls.setVisibility(View.VISIBLE);
            // The preference defaults to "1", so the bonus button shows unless another value is
            // stored.
            if (activity.preferences.getString(
                    activity.getString(R.string.pref_bonusPoints), "1").equals("1")) {
                activity.bonusButton.setVisibility(View.VISIBLE);
            }
            if (action.equals("com.bribero.ezbuzzer.ACTION_RIGHT")) {
                int points = args.getInt("com.bribero.ezbuzzer.KEY_POINTS");
                GattConnection activeP = (GattConnection) args.getSerializable("com.bribero.ezbuzzer.KEY_PLAYER");
                if (activeP != null) {
                    String hostPoints = null;
                    PlayerListAdapter pAdapter = activity.playerAdapter;
                    for (int x = 0; x < pAdapter.teams.size(); x++) {
                        GattConnection player = pAdapter.teams.get(x);
                        if (player.equals(activeP)) {
                            player.points += points;
                            // The inner search starts at x itself, but that entry's maxRetries is
                            // not 1, so any match lies above. If none exists, only the player is
                            // credited. Example: [A(1), p(0), q(0)] with q winning 10 gives q +10
                            // and A +10.
                            if (player.maxRetries != 1) {
                                // also credit the nearest entry above whose maxRetries is 1
                                for (int o = x; o >= 0; o--) {
                                    GattConnection team = pAdapter.teams.get(o);
                                    if (team.maxRetries == 1) {
                                        team.points += points;
                                        break;
                                    }
                                }
                            }
                            pAdapter.refreshScores();
                            byte[] current = "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8);
                            // The loop stops early only for the host entry. Otherwise it keeps
                            // scanning, so a later entry that is equal to activeP is credited as
                            // well.
                            if (Arrays.equals(player.keyBytes, current)) {
                                hostPoints = Integer.toString(player.points);
                                break;
                            }
                        }
                    }
                    // activeP is marked connected even if it was not found in the list.
                    activeP.connected = true;
                    if (hostPoints != null) {
                        activity.scoreBoard.setHostScore(!activity.keepPlayerScore() ? "HIDE" : hostPoints);
                    }
                    activity.scoreBoard.setHostRank(activity.viewModel.getPointValue() > 0
                            ? activity.playerAdapter.getHostRank() : "HIDE");
                }
                // A missing points key reads as 0, and this still posts "bonus_points" with "0".
                activity.postScore("bonus_points", String.valueOf(points));
            }
            // Every action resets the round, not only a right answer.
            activity.resetRound(false);
        }
    }

    public void postPlayerAction(int action, GattConnection player) {
        activity.runOnUiThread(new UiActionRunnable(activity, action, 2, player));
    }
}
