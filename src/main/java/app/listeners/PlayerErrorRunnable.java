/*
 * Runs deferred PlayerActivity work: kind 1 refreshes the player screen by clearing the service
 * status and rebuilding the host list, and any other kind finishes the activity.
 */
package app.listeners;

import android.util.Log;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.services.PlayerService;

public final class PlayerErrorRunnable implements Runnable {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerErrorRunnable(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.activity.finish();
                break;
            case 1:
                PlayerActivity pActivity = this.activity;
                // A socket error only adds a log line; the status reset and list update below run
                // either way.
                if (pActivity.playerService != null && pActivity.playerService.isSocketError()) {
                    Log.i("PlayerActivity", "Socket.IO Error!!");
                }

                if (pActivity.playerService != null) {
                    pActivity.playerService.updateStatus("");
                }
                // updateHostList runs even when playerService is null.
                pActivity.updateHostList();
                break;
        }
    }
}
