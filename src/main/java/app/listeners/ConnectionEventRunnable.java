/*
 * Carries one deferred host-side event as a Runnable: kind picks the handler, and activity, target
 * and code are untyped slots whose meaning depends on kind and that are cast inside run. Kind 0
 * turns a connection status for a player entry into a dialog, a toast, analytics or a row refresh.
 * Kind 1 finishes a GATT step and may hand the link to onServicesFound. Kind 2 opens the dialog
 * for a host-list row action, kind 3 retries or completes a descriptor write, and kind 4 passes an
 * added service to PlayerGattCallback. Kinds 1 and 3 call HostService.finishOperation for the
 * player's link, and any other kind does nothing.
 */
package app.listeners;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.AnalyticsLogger;
import app.ble.gatt.HostGattCallback;
import app.ble.gatt.PlayerGattCallback;
import app.core.EditTextAlert;
import ble.gatt.GattConnection;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.HostService;

/**
 * All four fields are final and set once, so the instance can be built on one path and run later
 * with exactly the values it was given.
 */
public final class ConnectionEventRunnable implements Runnable {
    /**
     * Selects the branch in run; only values 0 to 4 do anything.
     */
    public final int kind;
    /**
     * Cast per kind: HostActivity for kinds 0 and 2, HostGattCallback for kinds 1 and 3,
     * PlayerGattCallback for kind 4.
     */
    public final Object activity;
    /**
     * Cast per kind: GattConnection for kinds 0 and 2, BluetoothGatt for kinds 1 and 3,
     * BluetoothGattService for kind 4; it may be null for kind 2 actions 3 and 4.
     */
    public final Object target;
    /**
     * A GATT status for kinds 1, 3 and 4, a connection status for kind 0 and a row action number
     * for kind 2.
     */
    public final int code;

    /**
     * Arguments come as activity, code, kind, target, which is not the field order; swapping the
     * two ints compiles but runs the wrong branch.
     */
    public ConnectionEventRunnable(Object activity, int code, int kind, Object target) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Unknown kinds fall through to a silent break.
            default:
                break;
            case 2: {
                // In kind 2, activity is the HostActivity, code is the row action posted by the list
                // and target is the row's entry (null for actions 3 and 4). Each action opens the
                // dialog whose OK listener does the work.
                HostActivity hostActivity = (HostActivity) this.activity;
                // Casting null succeeds, so actions 3 and 4 with no entry are fine; only actions
                // 0, 1 and 2 read rowEntry.
                GattConnection rowEntry = (GattConnection) this.target;
                if (this.code == 4) {
                    // The searching row locks joining, and the locked row unlocks it again.
                    if (hostActivity.gameState.locked)
                        hostActivity.unlockGame();
                    else
                        hostActivity.lockGame();
                    break;
                }
                if (this.code == 0) {
                    // Removing an entry is confirmed first; a connected player is told to leave.
                    AlertDialog.Builder removeBuilder = new AlertDialog.Builder(hostActivity);
                    removeBuilder.setTitle(rowEntry.describe(false));
                    removeBuilder.setMessage(R.string.remove_player_confirm);
                    // DialogChoiceListener kind 1 receives this same entry and does the removal
                    // only when the user taps yes; no just closes the dialog.
                    removeBuilder.setPositiveButton(android.R.string.yes, new DialogChoiceListener(1, hostActivity, rowEntry));
                    removeBuilder.setNegativeButton(android.R.string.no, null);
                    // A dialog is not shown once the activity is finishing, since it has no window
                    // left to attach to.
                    if (!hostActivity.isFinishing())
                        removeBuilder.show();
                    break;
                }
                // Action 1 renames a team, 2 sets a score by hand and 3 adds a team.
                EditTextAlert alert = new EditTextAlert(hostActivity, this.code == 1 ? rowEntry.describe(false)
                        : this.code == 2 ? String.valueOf(rowEntry.score) : "");
                // The score field takes at most 6 characters of signed digits, such as "-12" or
                // "150", and starts with the current score; ConfirmClickListener kind 0 reads it
                // on OK.
                if (this.code == 2) {
                    alert.setTitle(hostActivity.getString(R.string.change_score));
                    alert.applyMaxLength(6);
                    alert.applyInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    alert.setPositiveButton(hostActivity.getString(android.R.string.ok), new ConfirmClickListener(hostActivity, rowEntry, alert, 0));
                } else {
                    // Rename and add share a 20-character plain text field; rename starts from
                    // describe(false) and add starts empty.
                    alert.setTitle(hostActivity.getString(this.code == 1 ? R.string.change_team_name : R.string.add_team));
                    alert.applyMaxLength(20);
                    alert.applyInputType(InputType.TYPE_CLASS_TEXT);
                    // Rename goes to PreferenceDialogListener kind 0, which writes the new name
                    // into every list entry with the same key; adding a team goes to
                    // PurchaseDialogListener kind 2.
                    alert.setPositiveButton(hostActivity.getString(android.R.string.ok), this.code == 1
                            ? new PreferenceDialogListener(hostActivity, rowEntry, alert, 0)
                            : new PurchaseDialogListener(2, hostActivity, alert));
                }
                // Cancel for all three text dialogs is handled by HideKeyboardCancelListener kind
                // 0.
                alert.setNegativeButton(hostActivity.getString(android.R.string.cancel), new HideKeyboardCancelListener(alert, 0));
                if (!hostActivity.isFinishing())
                    alert.show();
            }
            break;
            case 3: {
                // In kind 3, activity is a HostGattCallback, target is the BluetoothGatt and code is
                // the status of a descriptor write. A failed write is queued again up to three
                // times; either way the link is freed for its next operation.
                HostGattCallback descriptorCallback = (HostGattCallback) this.activity;
                BluetoothGatt descriptorGatt = (BluetoothGatt) this.target;
                // The player is found by this BluetoothGatt's remote device; if no entry matches,
                // the write is logged and dropped and finishOperation is not called.
                GattConnection descriptorPlayer = descriptorCallback.service.players.get(descriptorGatt.getDevice());
                if (descriptorPlayer == null) {
                    AnalyticsLogger.logError("PlMiss4");
                    break;
                }
                // Success clears the counter, so a later failure starts a fresh retry budget.
                if (this.code == BluetoothGatt.GATT_SUCCESS) {
                    descriptorPlayer.failCount = 0;
                } else if (descriptorPlayer.failCount < 3 && descriptorPlayer.currentOp != null) {
                    // failCount 0, 1 and 2 still allow a retry, so one operation is put back on
                    // the queue at most three times before the counter reaches 3.
                    descriptorPlayer.failCount++;
                    descriptorPlayer.operationQueue.add(descriptorPlayer.currentOp);
                } else {
                    // After three retries, or when there is no current operation to repeat, the
                    // write is given up and the counter is reset for whatever runs next.
                    descriptorPlayer.failCount = 0;
                }
                // Runs after the re-queue, so a retried operation is already in operationQueue
                // when the link is released.
                HostService.finishOperation(descriptorCallback.service, descriptorPlayer);
            }
            break;
            case 4:
                // In kind 4, activity is the player's PlayerGattCallback, code the status of an
                // added GATT service and target that service.
                PlayerGattCallback.handleServiceAdded((PlayerGattCallback) this.activity, this.code, (BluetoothGattService) this.target);
                break;
            // In kind 1, activity is a HostGattCallback, target the BluetoothGatt and code a GATT
            // status; on success for a waiting entry the link continues in onServicesFound.
            case 1: {
                HostGattCallback hostGattCallback = (HostGattCallback) this.activity;
                BluetoothGatt bluetoothGatt = (BluetoothGatt) this.target;
                int gattStatus = this.code;

                // Players are keyed by device. A missing entry is still passed to finishOperation
                // as null.
                GattConnection failedPlayer = hostGattCallback.service.players.get(bluetoothGatt.getDevice());
                // finishOperation runs before any branch, so the link is released whether or not a
                // player entry exists.
                HostService.finishOperation(hostGattCallback.service, failedPlayer);

                // autoReconnect is one-shot: it is cleared here, and onServicesFound runs whatever
                // gattStatus is, skipping both the callback removal and the state check below.
                if (failedPlayer != null && failedPlayer.autoReconnect) {
                    failedPlayer.autoReconnect = false;
                    hostGattCallback.service.onServicesFound(bluetoothGatt);
                } else {
                    if (failedPlayer != null) {
                        // The pending callbackTask for this player is removed from mainHandler
                        // before the status is acted on.
                        failedPlayer.mainHandler.removeCallbacks(failedPlayer.callbackTask);
                    } else {
                        AnalyticsLogger.logError("PlMiss3");
                    }

                    // Only entries in state 2 or 3 act on the status; entries in any other state
                    // are left as they are.
                    if (failedPlayer != null && (failedPlayer.state == 2 || failedPlayer.state == 3)) {
                        if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                            hostGattCallback.service.onServicesFound(bluetoothGatt);
                        } else {
                            // On failure the trace gets "SE", the state moves to 8 and the status
                            // is logged, so status 5 logs "Services5".
                            failedPlayer.appendTrace("SE");
                            failedPlayer.setState(8);
                            AnalyticsLogger.logError("Services" + gattStatus);
                        }
                    }
                }
            }
            break;
            // In kind 0, activity is the HostActivity, target the player entry and code a
            // connection status; statuses 1, 3, 4, 5, 6 and 7 are handled and any other status
            // does nothing.
            case 0: {
                HostActivity hostActivity = (HostActivity) this.activity;
                GattConnection targetEntry = (GattConnection) this.target;
                int status = this.code;

                // With no entry, no dialog, toast or analytics event is produced.
                if (targetEntry == null) {
                    hostActivity.getClass();
                    break;
                }

                // The pending count is captured once as text for analytics; the branches below
                // call countPending again for their thresholds.
                String pendingCount = String.valueOf(hostActivity.hostService.countPending());
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
                // Taken before the switch though only status 3 uses it; -1 is treated as not
                // found.
                int playerIndex = hostActivity.playerAdapter.indexOfPlayer(targetEntry);
                switch (status) {
                    case 4: {
                        // Status 4 shows a blocking max-attempts dialog; with 6 pending it holds
                        // the body, the limit text and the restart hint, while with 5 pending the
                        // limit text is left out.
                        AnalyticsLogger.logConnectionEvent(2, targetEntry, pendingCount);

                        String maxAttemptsText = hostActivity.getString(R.string.max_attempts_body);
                        if (hostActivity.hostService.countPending() > 5) {
                            maxAttemptsText = maxAttemptsText + "\n\n" + hostActivity.getString(R.string.connection_limit_reached);
                        }
                        // Prompt restart suggest here.
                        maxAttemptsText = maxAttemptsText + "\n\n"
                                + hostActivity.getString(R.string.suggest_restart);

                        dialogBuilder.setMessage(maxAttemptsText);
                        dialogBuilder.setTitle(hostActivity
                                .getString(R.string.max_attempts_header));
                        // Not cancelable, so back or an outside tap cannot dismiss it; one of the
                        // buttons must be used.
                        dialogBuilder.setCancelable(false);

                        // The unlock button is added only while the game is locked.
                        if (hostActivity.gameState.locked) {
                            dialogBuilder.setNegativeButton(hostActivity
                                            .getString(R.string.unlock_search),
                                    new ActivityClickListener(hostActivity, 1));
                        }

                        // Set up the buttons
                        dialogBuilder.setPositiveButton(
                                android.R.string.ok,
                                new EmptyDialogListener(0));

                        // A failure to show the dialog is logged instead of stopping the event
                        // handling.
                        try {
                            if (!hostActivity.isFinishing())
                                dialogBuilder.show();
                        } catch (Exception e) {
                            Log.i("HostActivity", "Couldn't show Dialog");
                        }
                    }
                    break;
                    case 5: {
                        // Throttled to one warning per 15 seconds: a second status 5 arriving 10 s
                        // after the last shown warning is dropped, one at 16 s is shown. The
                        // timestamp and analytics are updated even when the activity is finishing
                        // and no toast appears.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - hostActivity.gameState.lastWarningMillis > 15000) {
                            hostActivity.gameState.lastWarningMillis = System
                                    .currentTimeMillis();
                            AnalyticsLogger.logConnectionEvent(5, targetEntry, pendingCount);
                            if (!hostActivity.isFinishing()) {
                                String disconnectText = hostActivity
                                        .getString(R.string.timeout_warning);
                                // This warning adds the limit text only above 10 pending, while
                                // statuses 4 and 6 add it above 5.
                                if (hostActivity.hostService.countPending() > 10) {
                                    disconnectText = disconnectText + "\n\n" + hostActivity.getString(R.string.connection_limit_reached);
                                }
                                Toast mToastToShow = Toast.makeText(hostActivity, disconnectText, Toast.LENGTH_LONG);
                                mToastToShow.show();
                            }
                        }
                    }
                    break;
                    case 6: {
                        // Status 6 always logs and then shows a long toast with the timeout text,
                        // the limit text above 5 pending and the restart hint.
                        AnalyticsLogger.logConnectionEvent(3, targetEntry, pendingCount);
                        String disconnectText = hostActivity
                                .getString(R.string.conn_timeout_body);
                        if (hostActivity.hostService.countPending() > 5)
                            disconnectText = disconnectText + "\n\n" + hostActivity.getString(R.string.connection_limit_reached);
                        // Prompt restart suggest here.
                        disconnectText = disconnectText + "\n\n"
                                + hostActivity.getString(R.string.suggest_restart);

                        Toast mToastToShow = Toast.makeText(hostActivity, disconnectText, Toast.LENGTH_LONG);
                        mToastToShow.show();
                    }
                    break;
                    case 7: {
                        // Status 7 logs the current player count, or "?" when there is no adapter,
                        // locks the game and shows a non-cancelable dialog whose OK goes to
                        // DialogButtonListener kind 1.
                        String userMaxMsg = "?";
                        if (hostActivity.playerAdapter != null) {
                            userMaxMsg = String.valueOf(hostActivity.playerAdapter.countPlayers());
                        }

                        AnalyticsLogger.logInfo("NO_GATTS:" + userMaxMsg, null);
                        hostActivity.lockGame();
                        dialogBuilder.setMessage(hostActivity.getString(R.string.no_gatts_body));
                        dialogBuilder.setTitle(hostActivity
                                .getString(R.string.max_connections));
                        dialogBuilder.setCancelable(false);

                        // Set up the buttons
                        dialogBuilder.setPositiveButton(
                                android.R.string.ok,
                                new DialogButtonListener(1));

                        try {
                            if (!hostActivity.isFinishing())
                                dialogBuilder.show();
                        } catch (Exception e) {
                            Log.i("HostActivity", "Couldn't show Dialog");
                        }
                    }
                    break;
                    case 3: {
                        // Status 3 is a reconnect: it is logged without a pending count, and the
                        // entry's row is refreshed only when it is still in the adapter.
                        AnalyticsLogger.logConnectionEvent(1, targetEntry, null);
                        // When buzzOrder is exactly 1, sendToDevice is skipped; any other value
                        // resends to the device.
                        if (targetEntry.buzzOrder != 1) {
                            Log.i("HostActivity", "Player reconnected! Buzz Order: " + targetEntry.buzzOrder);
                            hostActivity.sendToDevice(targetEntry.bluetoothDevice);
                        }
                        // refresh the player's adapter item
                        if (hostActivity.playerAdapter != null && playerIndex != -1) {
                            hostActivity.playerAdapter.notifyItemChanged(playerIndex);
                        }
                    }
                    break;
                    case 1:
                        Log.i("HostActivity", "Unexpected Disconnect! Player status: " + targetEntry.state);
                        // Bonded entries get only the log line above; the toast, analytics and
                        // refresh apply to entries that are not bonded.
                        if (!targetEntry.bonded) {
                            // The index is looked up again here and is reused for the row refresh
                            // below.
                            int disconnectedIndex = hostActivity.playerAdapter.indexOfPlayer(targetEntry);
                            if (disconnectedIndex != -1) {
                                // An empty describe(false) is replaced by the unknown-player text,
                                // so the toast always starts with a readable name followed by a
                                // space and the reconnect-failed text.
                                String playerName = targetEntry.describe(false).equals("") ? hostActivity.getString(R.string.unknown_player) : targetEntry.describe(false);
                                String disconnectText = playerName + " "
                                        + hostActivity.getText(R.string.reconnect_failed);
                                if (!hostActivity.isFinishing()) {
                                    Toast mToastToShow = Toast.makeText(hostActivity, disconnectText, Toast.LENGTH_LONG);
                                    mToastToShow.show();
                                }
                                AnalyticsLogger.logConnectionEvent(4, targetEntry, null);
                                if (hostActivity.playerAdapter != null)
                                    hostActivity.playerAdapter.notifyItemChanged(disconnectedIndex);
                            } else {
                                // Entries no longer in the adapter are only logged. A null
                                // disconnectStatuses adds nothing to the text.
                                AnalyticsLogger.logInfo("PlayerGone" + ((targetEntry.disconnectStatuses != null) ? targetEntry.disconnectStatuses : "") + targetEntry.describe(true), targetEntry.describe(true));
                            }
                        }
                        break;
                }
            }
            break;
        }
    }
}
