/*
 * Runnable for the host screen: type 0 finishes the HostActivity, and any other type marks the
 * game state's socket as disconnected.
 */
package app.listeners;

import android.util.Log;

import com.bribero.ezbuzzer.HostActivity;

import viewmodel.BonusViewModel;

public final class HostTask implements Runnable {
    public final HostActivity activity;
    public final int type;

    public HostTask(HostActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (type != 0) {
            BonusViewModel model = this.activity.gameState;
            // Checking first means the disconnect is logged only on the change from connected, not
            // on every run.
            if (model.socketConnected) {
                model.socketConnected = false;
                Log.i("HostActivity", "Host socket disconnected!");
            }
        } else {
            this.activity.finish();
        }

    }
}
