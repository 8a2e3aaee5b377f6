/*
 * Deferred task posted with a delay and dispatched on kind to one of several owners: retrying a
 * host scan, re-prompting for Bluetooth on the launcher, closing the player screen, repeating the
 * timer alarm, retrying players in the host service and stopping that service. owner must be the
 * type its kind expects, otherwise the cast throws ClassCastException; kinds outside 4 to 9 fall
 * to default and do nothing.
 */
package tasks;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner.
 */
public final class DelayedRetryRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public DelayedRetryRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 4: HostActivity scan. 5: MainActivity. 6: PlayerActivity. 7: TimerFragment. 8, 9: services.
            case 4:
                // The scan registration failed 4 s ago: scan again with a new scanner.
                ((com.bribero.ezbuzzer.HostActivity.HostScanCallback) owner).hostActivity.startScan(false);
                break;
            case 5: {
                // The enable request was refused on the main screen: ask again, or leave the app.
                com.bribero.ezbuzzer.MainActivity main = (com.bribero.ezbuzzer.MainActivity) owner;
                // Cleared so the launcher's role buttons respond again after the refusal.
                main.screenOpening = false;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(main);
                builder.setMessage(com.bribero.ezbuzzer.R.string.please_activate_bluetooth);
                builder.setPositiveButton(com.bribero.ezbuzzer.R.string.try_again, new app.listeners.ActivityClickListener(main, 2));
                builder.setNegativeButton(com.bribero.ezbuzzer.R.string.exit, new app.listeners.DialogClickListener(main, 1));
                // The dialog is skipped when the activity is already finishing, since it could not
                // be shown on a window that is going away.
                if (!main.isFinishing())
                    builder.show();
                break;
            }
            case 6:
                // The GATT server failed to start ten times: the player screen closes.
                ((com.bribero.ezbuzzer.PlayerActivity) owner).finish();
                break;
            case 7:
                // TimerFragment: the alarm repeats while the timer is still expired.
                if (((app.buzzer.TimerFragment) owner).timerModel.timerState == 3) app.core.SoundPlayer.playTimerExpired();
                break;
            case 8:
                // The host service's start-up step: players left waiting to reconnect are retried.
                ((com.bribero.ezbuzzer.services.HostService) owner).reconnectStalePlayers();
                break;
            case 9:
                // The game ended and no player is still connected: the host service stops.
                ((app.ble.gatt.HostGattCallback) owner).service.stopSelf();
                break;
            default:
                break;
        }
    }
}
