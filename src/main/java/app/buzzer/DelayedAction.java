/*
 * Runs work posted through a Handler. It either selects an awardee spinner position on
 * BonusFragment or reacts to a failed Bluetooth advertising start in PlayerService. For an
 * advertising failure it lowers the service's advertiseLevel by one and restarts advertising. Once
 * the level is 2 or below it gives up: it shows a toast, logs the code and level, stops
 * advertising and reports connection state 1 to the activity.
 */
package app.buzzer;

import android.widget.Toast;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.PlayerService;

import app.core.AnalyticsLogger;
import app.core.PlayerCallbacks;

/**
 * Posted work whose meaning depends on kind: 0 selects a spinner position, 1 handles an
 * advertising failure code. target must match kind or the cast throws.
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public DelayedAction(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BonusFragment bonusFragment = (BonusFragment) this.target;
                int position = this.value;
                // The position must still lie within the spinner adapter's range when the post
                // runs.
                bonusFragment.awardeeSpinner.setSelection(position);
                return;
            case 1:
                PlayerService.AdvertiseCallbackHandler advertiseCallbackHandler = (PlayerService.AdvertiseCallbackHandler) this.target;
                int failureCode = this.value;
                PlayerService playerService = advertiseCallbackHandler.service;
                // For example, a failure at level 4 retries at 3, a failure at 3 retries at 2, and
                // a failure at 2 gives up.
                int level = playerService.advertiseLevel;
                // Retry advertising with a lower level until it drops to 2
                if (level > 2) {
                    int lowered = level - 1;
                    // The restart path casts callbacks to PlayerActivity, so they must be that
                    // activity here.
                    playerService.advertiseLevel = lowered;
                    ((PlayerActivity) playerService.callbacks).updateAdvertiseLevel(lowered, true);
                    advertiseCallbackHandler.service.startAdvertising(false);
                    return;
                } else {
                    Toast.makeText(playerService, playerService.getString(R.string.bluetooth_advert_failed), Toast.LENGTH_LONG).show();
                    // The logged tag joins the failure code and the current level. For example,
                    // code 1 at level 2 gives "AdInitP12".
                    AnalyticsLogger.logError("AdInitP" + failureCode + advertiseCallbackHandler.service.advertiseLevel);
                    advertiseCallbackHandler.service.stopAdvertising();
                    PlayerCallbacks playerCallbacks = advertiseCallbackHandler.service.callbacks;
                    // Without callbacks the activity is not notified, but advertising has already
                    // been stopped.
                    if (playerCallbacks != null) {
                        ((PlayerActivity) playerCallbacks).onConnectionStateChanged(1);
                        return;
                    }
                    return;
                }
        }
    }
}
