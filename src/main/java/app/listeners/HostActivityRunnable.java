/*
 * Runs one of two HostActivity actions later: kind 0 sends a room request once the host socket has
 * connected, and any other kind calls finishIfStarted.
 */
package app.listeners;

import android.util.Log;

import com.bribero.ezbuzzer.HostActivity;

public final class HostActivityRunnable implements Runnable {
    public final int kind;
    public final HostActivity activity;

    public HostActivityRunnable(HostActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HostActivity hActivity = this.activity;
                hActivity.getClass();
                Log.i("HostActivity", "onHostSocketConnect was triggered!");
                // gameState.joinRoom picks "join_room" over "create_room"; either request is sent
                // with a null second argument and an empty byte payload.
                hActivity.sendHostAction(hActivity.gameState.joinRoom ? "join_room" : "create_room", null, new byte[0]);
                break;
            default:
                HostActivity hostActivity = this.activity;
                hostActivity.finishIfStarted();
                break;
        }
    }
}
