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
            // Mode 0 resets the game. points, queuedCount and pendingState go to zero for every
            // service player and every list entry.
            case 0:
                hostActivity.scoreBoard.setMode(!hostActivity.viewModel.overlayVisible ? 3 : 0);
                // The host score is hidden unless keepPlayerScore is true. The rank is hidden when
                // the point value is 0 or less.
                hostActivity.scoreBoard.setHostScore(hostActivity.keepPlayerScore() ? "0" : "HIDE");
                hostActivity.scoreBoard.setHostRank(hostActivity.viewModel.getPointValue() <= 0 ? "HIDE" : "0");
                hostActivity.viewModel.setState(0);
                if (hostActivity.hostService != null) {
                    boolean showPointInit = hostActivity.keepPlayerScore();
                    boolean scoreEnabled = hostActivity.viewModel.getPointValue() > 0;
                    hostActivity.hostService.acceptingScans = true;
                    for (GattConnection player : hostActivity.hostService.players.values()) {
                        player.pendingState = 0;
                        player.queuedCount = 0;
                        player.points = 0;
                        // Despite the double negative, scores are sent only to players whose mode
                        // is 0 or 1.
                        if (!(player.mode != 1 && player.mode != 0)) {
                            hostActivity.hostService.sendScore(player, showPointInit, scoreEnabled, false);
                        }
                    }
                }
                Fragment fragment = hostActivity.fragmentManager.C(BuzzFragment.TAG);
                if (hostActivity.fragmentManager != null && !hostActivity.fragmentManager.H && fragment != null) {
                    final androidx.fragment.app.a_2 transaction =
                            new androidx.fragment.app.a_2(hostActivity.fragmentManager);
                    transaction.i(fragment);
                    transaction.f();
                }
                PlayerListAdapter adapter = hostActivity.playerAdapter;
                // The list entries are cleared separately from the service players, so entries
                // absent from the service are reset too.
                for (GattConnection p : adapter.teams.items) {
                    p.points = 0;
                    p.queuedCount = 0;
                    p.pendingState = 0;
                }
                adapter.d();
                hostActivity.updateUi();
                break;
            case 1:
                // Mode 1 opens the system details page for this app, addressed by "package:" plus
                // its package name. Any other mode leaves the host screen.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
                intent.setData(uri);
                hostActivity.buzzResultLauncher.a(intent);
                break;
            default:
                HostActivity.exitHostActivity(hostActivity);
                break;
        }
    }
}
