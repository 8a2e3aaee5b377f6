/*
 * Handles dialog button clicks on the host screen, with the mode chosen at construction picking
 * the action. Mode 0 resets scores and round state for a new game. Mode 1 opens this app's system
 * details page through the activity's result launcher. Any other mode exits the game. The reset
 * has to clear the host service's connected players and the list adapter's game state separately,
 * and it removes the buzz fragment.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.buzzer.BuzzFragment;
import ble.gatt.GattConnection;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;

public final class HostDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final HostActivity hostActivity;

    public HostDialogClickListener(HostActivity hostActivity, int mode) {
        this.mode = mode;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // Mode 0 resets the game. teamScore and score go to zero for every
            // service player and every list entry.
            case 0:
                // The mode becomes 3 when the game is unlocked and 0 when locked. Score shows "0"
                // only if player scores are kept, and rank shows "0" only with at least one team.
                // Otherwise each gets the HIDE marker.
                hostActivity.buzzViewModel.setMode(!hostActivity.gameState.locked ? 3 : 0);
                hostActivity.buzzViewModel.setScore(hostActivity.keepPlayerScore() ? "0" : "HIDE");
                hostActivity.buzzViewModel.setRank(hostActivity.gameState.teamCount() <= 0 ? "HIDE" : "0");
                hostActivity.gameState.setPhase(0);
                if (hostActivity.hostService != null) {
                    boolean showScore = hostActivity.keepPlayerScore();
                    boolean scoreEnabled = hostActivity.gameState.teamCount() > 0;
                    hostActivity.hostService.acceptingScans = true;
                    for (GattConnection player : hostActivity.hostService.players.values()) {
                        player.score = 0;
                        player.teamScore = 0;
                        // The double negation means mode 0 or 1: only those players are sent the
                        // zeroed score, though every player's fields are zeroed.
                        if (!(player.mode != 1 && player.mode != 0)) {
                            hostActivity.hostService.sendScore(player, showScore, scoreEnabled, false);
                        }
                    }
                }
                Fragment fragment = hostActivity.fragmentManager.findFragmentByTag(BuzzFragment.TAG);
                if (hostActivity.fragmentManager != null && !hostActivity.fragmentManager.isDestroyed() && fragment != null) {
                    final androidx.fragment.app.FragmentTransaction transaction =
                            hostActivity.fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                PlayerListAdapter adapter = hostActivity.playerAdapter;
                // The adapter's own player list is zeroed as well. Then notifyDataSetChanged
                // redraws every row, and updateUi refreshes the rest of the screen.
                for (GattConnection p : adapter.gameState.players) {
                    p.teamScore = 0;
                    p.score = 0;
                }
                adapter.notifyDataSetChanged();
                hostActivity.updateUi();
                break;
            case 1:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI names this app, so the settings screen opens on its details
                // page. The outcome returns to appSettingsLauncher's callback.
                Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
                intent.setData(uri);
                hostActivity.appSettingsLauncher.launch(intent);
                break;
            default:
                HostActivity.exitGame(hostActivity);
                break;
        }
    }
}
