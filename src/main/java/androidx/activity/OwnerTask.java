/*
 * Runs one of several unrelated screen or service steps, picked by kind, with owner cast to the
 * type that kind needs. One Runnable class can then be posted to a Handler or the UI thread for
 * all of them. The owner's type must match the kind: a mismatched pair throws ClassCastException
 * only when run() executes. Kinds with no case, such as 0, 1 or anything above 9, do nothing. The
 * task keeps no state of its own; every case calls into the activity, fragment or service it was
 * given.
 */
package androidx.activity;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner.
 */
public final class OwnerTask implements Runnable {
    /**
     * Cast in run() to whatever type kind names, so a wrong owner fails at run time, not at
     * construction.
     */
    public final Object owner;
    /**
     * Selects the case in run(); only 2 to 9 do any work.
     */
    public final int kind;

    public OwnerTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 2: HostActivity. 3: MainActivity. 4: PlayerActivity. 5: BuzzFragment. 6: PlayerFragment. 7-9: services.
            case 2: {
                // The host refused to switch Bluetooth on: ask again or leave the host screen.
                com.bribero.ezbuzzer.HostActivity host = (com.bribero.ezbuzzer.HostActivity) owner;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host);
                builder.setMessage(com.bribero.ezbuzzer.R.string.bluetooth_required_host);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new app.listeners.HostDialogListener(host, 2));
                builder.setNegativeButton(com.bribero.ezbuzzer.R.string.exit, new app.listeners.HostDialogListener(host, 0));
                // show() is skipped while the activity is finishing, so a task that runs after the
                // user has left adds no dialog window to a closing activity.
                if (!host.isFinishing())
                    builder.show();
                break;
            }
            case 3: {
                // Bluetooth is on now: the main screen opens the screen that waited for it.
                com.bribero.ezbuzzer.MainActivity main = (com.bribero.ezbuzzer.MainActivity) owner;
                // pendingScreen is read when the task runs, not when it was created, so the screen
                // chosen last before Bluetooth came on is the one that opens.
                main.openScreen(main.pendingScreen);
                break;
            }
            case 4:
                // An ADS_REWARDED message offers the new-game dialog.
                ((com.bribero.ezbuzzer.PlayerActivity) owner).showNewGameDialog();
                break;
            case 5:
                // BuzzFragment: the right/wrong/clear buttons become clickable once the panel is in.
                ((app.buzzer.BuzzFragment) owner).setButtonsClickable(true);
                break;
            case 6:
                // PlayerFragment.onDialogCreated: the builder is shown on the UI thread.
                ((androidx.appcompat.app.AlertDialog.Builder) owner).show();
                break;
            case 7: {
                // PostTask, a minute after the host service started: the link count goes to the log.
                com.bribero.ezbuzzer.services.HostService host = ((com.bribero.ezbuzzer.services.PostTask) owner).host;
                // Nothing is logged while the player map is null; countConnected is called only
                // once the map exists.
                if (host.players != null)
                    android.util.Log.i("HostService", "Connected players: " + host.countConnected());
                break;
            }
            case 8: {
                // A notification got no answer within 1 s: the next one may go.
                com.bribero.ezbuzzer.services.PlayerService service = (com.bribero.ezbuzzer.services.PlayerService) owner;
                // The flag is cleared before draining so that drainWriteQueue treats the link as
                // free and can send the next queued write.
                service.writePending = false;
                service.drainWriteQueue();
                break;
            }
            case 9: {
                // Too many advertisers while no host is set: the player is told before the service
                // shuts down.
                com.bribero.ezbuzzer.services.PlayerService service = ((com.bribero.ezbuzzer.services.PlayerService.AdvertiseCallbackHandler) owner).service;
                // The service itself is the Context, so the toast appears even when no activity is
                // on screen.
                android.widget.Toast.makeText(service, service.getString(com.bribero.ezbuzzer.R.string.bluetooth_advert_failed),
                        android.widget.Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }
    }
}
