/*
 * Runs deferred PlayerActivity tasks chosen by kind: 0 clears the buzz state, 1 rejoins the
 * current room, 2 finishes the activity, and any other kind shows the new-game dialog.
 */
package app.listeners;

import androidx.lifecycle.Lifecycle;

import com.bribero.ezbuzzer.PlayerActivity;

public final class PlayerTaskRunnable implements Runnable {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerTaskRunnable(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.activity.showNewGameDialog();
                break;
            case 2:
                PlayerActivity closingActivity = this.activity;
                // only finish while the activity is at least started
                if (closingActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    closingActivity.finish();
                }
                break;
            case 1:
                PlayerActivity pActivity = this.activity;
                // Rejoining needs both a service and a known room; without either the task does
                // nothing.
                if (pActivity.playerService != null && pActivity.playerService.getRoom() != null) {
                    pActivity.sendPlayerAction("join_room", pActivity.playerService.getRoom(), new byte[0], true);
                }
                break;
            case 0:
                // Both buzz fields are reset together, with -1 as the cleared value of
                // buzzStartTime.
                this.activity.buzzStartTime = -1L;
                this.activity.viewModel.buzzed = false;
                break;
        }
    }
}
