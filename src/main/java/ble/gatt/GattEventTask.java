/*
 * Reacts to connection and operation timeouts on a GattConnection, chosen by kind. Kind 0 forwards
 * a connect timeout to GattDisconnectTask kind 2. Kind 1 lengthens the service delay, drops the
 * queue and forces a disconnect through setState(8). Kind 2 runs when an operation's timeout
 * fires: it logs or reacts according to currentOp's type, then always releases busy so the queue
 * advances. Kinds 3 and 4 and the default settle states 12 and 13.
 */
package ble.gatt;

import android.util.Log;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import app.core.AnalyticsLogger;


import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GattEventTask implements Runnable {
    public final int kind;
    public final GattConnection connection;

    public GattEventTask(int kind, GattConnection gattConnection) {
        this.kind = kind;
        this.connection = gattConnection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GattConnection gattConnection = this.connection;
                gattConnection.mainHandler.post(new GattDisconnectTask(2, gattConnection));
                return;
            }
            case 1: {
                GattConnection gattConnection = this.connection;
                gattConnection.adjustServiceDelay("TO");
                gattConnection.clearOperations();
                gattConnection.appendTrace("ST");
                gattConnection.setState(8);
                return;
            }
            case 2: {
                GattConnection gattConnection = this.connection;
                // currentOp is the operation whose timeout fired, set by processNextOperation when
                // it took the operation.
                HostService.PendingWrite pendingWrite = gattConnection.currentOp;
                int type = pendingWrite.type;
                String key = "ActTime";
                // Types 2 and 3 are handled in the else branch, types 1 and 4 here; other types
                // only release the queue.
                if (type != 2 && type != 3) {
                    if (type == 1) {
                        UUID characteristicUuid = pendingWrite.characteristicUuid;
                        if (characteristicUuid == PlayerService.MESSAGE_CHARACTERISTIC) {
                            byte[] payload = pendingWrite.payload;
                            if (payload != null) {
                                String message = new String(payload, StandardCharsets.UTF_8);
                                // Timed-out messages that start with "RSSI" are not logged.
                                if (!message.startsWith("RSSI")) {
                                    Log.i(GattConnection.logTag, "Timeout!!");
                                    AnalyticsLogger.logInfo("ActTime" + "A" + message, gattConnection.name);
                                }
                            }
                        } else {
                            AnalyticsLogger.logInfo("ActTime" + (characteristicUuid == PlayerService.GAME_NAME_COMMAND ? "G" : "U"), gattConnection.name);
                        }
                    } else if (type == 4) {
                        gattConnection.appendTrace("MT");
                        int delay = gattConnection.mtuDelayMs;
                        boolean logStep = delay == 3000;
                        // Same stepping as adjustServiceDelay: 200 to 2000, then 3000, then 4000,
                        // with only the step from 3000 logged.
                        gattConnection.mtuDelayMs = delay < 2000 ? 2000 : (delay >= 3000 ? 4000 : 3000);
                        if (logStep) {
                            AnalyticsLogger.logInfo("MtuDel", gattConnection.name);
                        }
                        // The MTU timeout forces a disconnect only while serviceRetries is below
                        // 3.
                        if (gattConnection.serviceRetries < 3) {
                            gattConnection.clearOperations();
                            gattConnection.setState(8);
                        }
                        AnalyticsLogger.logInfo("ActTimeMTU", null);
                    }
                } else {
                    GattConnection player = pendingWrite.player;
                    // Types 2 and 3 react only when the operation's player is in state 2; then the
                    // queue is dropped and setState(8) forces a disconnect.
                    if (player != null && player.state == 2) {
                        gattConnection.clearOperations();
                        gattConnection.appendTrace("RT");
                        gattConnection.setState(8);
                        HostService.PendingWrite currentOp = gattConnection.currentOp;
                        AnalyticsLogger.logInfo(currentOp != null && currentOp.characteristicUuid != null
                                ? new StringBuilder("ActTime").append(gattConnection.currentOp.characteristicUuid.toString().substring(0, 8)).toString()
                                : key, null);
                    }
                }
                // Every kind 2 path ends here, so a stalled operation never leaves the queue
                // blocked.
                gattConnection.busy = false;
                gattConnection.processNextOperation(null);
                return;
            }
            case 3: {
                GattConnection gattConnection = this.connection;
                // The checks run in turn: 12 becomes 0 and the second check then fails, while 13
                // becomes 6 because 13 is transient and 6 is not remapped.
                if (gattConnection.state == 12) {
                    gattConnection.transitionTo(0);
                }
                if (gattConnection.state == 13) {
                    gattConnection.transitionTo(6);
                }
                return;
            }
            case 4: {
                GattConnection gattConnection = this.connection;
                int state = gattConnection.state;
                // Both 12 and 13 settle to 0.
                if (state == 12 || state == 13) {
                    gattConnection.transitionTo(0);
                }
                return;
            }
            default: {
                GattConnection gattConnection = this.connection;
                if (gattConnection.state == 12) {
                    gattConnection.transitionTo(0);
                }
            }
        }
    }
}
