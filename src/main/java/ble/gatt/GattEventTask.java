package ble.gatt;

import android.util.Log;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import app.ble.gatt.HostGattCallback;

import app.core.AnalyticsLogger;


import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Kind 0 is the connect timeout, kind 1 the state timeout and kind 2 the operation timeout. The
 * other kinds settle states 12 and 13.
 */
public final class GattEventTask implements Runnable {
    public final int kind;
    public final GattConnection connection;

    public GattEventTask(int n, GattConnection gattConnection) {
        this.kind = n;
        this.connection = gattConnection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 runs 25 s after attachGatt. It defers to GattDisconnectTask kind 2 on the
            // main handler.
            case 0: {
                GattConnection gattConnection = this.connection;
                gattConnection.mainHandler.post(new GattDisconnectTask(2, gattConnection));
                return;
            }
            // Kind 1 raises the service-discovery delay, drops all queued work and forces state 8.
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
                // currentOp is assumed non-null. The operation timeout is only armed after
                // processNextOperation has set it.
                HostService.PendingWrite pendingWrite = gattConnection.currentOp;
                int n = pendingWrite.type;
                String string = "ActTime";
                if (n != 2 && n != 3) {
                    if (n == 1) {
                        UUID uUID = pendingWrite.characteristicUuid;
                        // The UUIDs are compared by reference, so this matches only when the write
                        // holds that exact constant instance.
                        if (uUID == PlayerService.MESSAGE_CHARACTERISTIC) {
                            byte[] byArray = pendingWrite.payload;
                            if (byArray != null) {
                                String string3 = new String(byArray, StandardCharsets.UTF_8);
                                // A timed-out write whose payload starts with "RSSI" is not
                                // logged.
                                if (!string3.startsWith("RSSI")) {
                                    Log.i(GattConnection.logTag, "Timeout!!");
                                    AnalyticsLogger.logInfo("ActTime" + "A" + string3, gattConnection.name);
                                }
                            }
                        } else {
                            AnalyticsLogger.logInfo("ActTime" + (uUID == PlayerService.GAME_NAME_COMMAND ? "G" : "U"), gattConnection.name);
                        }
                    } else if (n == 4) {
                        gattConnection.appendTrace("MT");
                        int n2 = gattConnection.mtuDelayMs;
                        boolean bl = n2 == 3000;
                        // Delay ladder: below 2000 goes to 2000, 2000 to 2999 goes to 3000, and
                        // 3000 or more goes to 4000. For example 200 → 2000 → 3000 → 4000 → 4000.
                        // It is logged only on the step from 3000.
                        gattConnection.mtuDelayMs = n2 < 2000 ? 2000 : (n2 >= 3000 ? 4000 : 3000);
                        if (bl) {
                            AnalyticsLogger.logInfo("MtuDel", gattConnection.name);
                        }
                        // An MTU timeout resets the link only while fewer than three service
                        // retries have been counted.
                        if (gattConnection.serviceRetries < 3) {
                            gattConnection.clearOperations();
                            gattConnection.setState(8);
                        }
                        AnalyticsLogger.logInfo("ActTimeMTU", null);
                    }
                } else {
                    GattConnection player = pendingWrite.player;
                    // For types 2 and 3, the link is reset only when the write's player is in
                    // state 2.
                    if (player != null && player.state == 2) {
                        gattConnection.clearOperations();
                        gattConnection.appendTrace("RT");
                        gattConnection.setState(8);
                        HostService.PendingWrite currentOp = gattConnection.currentOp;
                        // clearOperations leaves currentOp alone, so this is still the write that
                        // timed out.
                        AnalyticsLogger.logInfo(currentOp != null && currentOp.characteristicUuid != null
                                ? new StringBuilder("ActTime").append(gattConnection.currentOp.characteristicUuid.toString().substring(0, 8)).toString()
                                : string, null);
                    }
                }
                // Every timeout path ends here, freeing the queue and starting the next operation.
                gattConnection.busy = false;
                gattConnection.processNextOperation(null);
                return;
            }
            case 3: {
                GattConnection gattConnection = this.connection;
                int n = HostGattCallback.DEFAULT_STATE;
                // Both checks cannot fire together: leaving 12 lands on 0, never on 13.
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
                int n = HostGattCallback.DEFAULT_STATE;
                int n2 = gattConnection.state;
                if (n2 == 12 || n2 == 13) {
                    gattConnection.transitionTo(0);
                }
                return;
            }
            default: {
                GattConnection gattConnection = this.connection;
                int n = HostGattCallback.DEFAULT_STATE;
                if (gattConnection.state == 12) {
                    gattConnection.transitionTo(0);
                }
            }
        }
    }
}
