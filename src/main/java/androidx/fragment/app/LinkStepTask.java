/*
 * Runs host-screen and Bluetooth link steps chosen by kind. They cover applying the relay's room
 * answer, reacting to Bluetooth turning on or off, and starting service discovery. They also cover
 * retrying writes and sending fixed replies to players. The types of owner and arg are fixed per
 * kind, and a mismatch fails with ClassCastException when the task runs. A GATT operation that
 * does not start must clear busy and call processNextOperation, or the connection's queue waits
 * for its timeout.
 */
package androidx.fragment.app;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner and arg.
 */
public final class LinkStepTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public LinkStepTask(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 1, 2: HostActivity (host screen). 3-9: Bluetooth link.
            case 1: {
                // server_action: the relay's answer to the host's create_room or join_room. The room
                // is kept, so a reconnect joins it again, and it is shared with the Bluetooth players.
                com.bribero.ezbuzzer.HostActivity host = (com.bribero.ezbuzzer.HostActivity) owner;
                // arg is the event's argument array; only its first element, the JSON payload, is
                // read.
                org.json.JSONObject data = (org.json.JSONObject) ((Object[]) arg)[0];
                String action = host.optStringSafe("action", data);
                String room = host.optStringSafe("room", data);
                android.util.Log.i("HostActivity", "Server Action! Room: " + room + "; Action: " + action);
                // Any action other than room_created or room_joined only reaches the log. On
                // success the four gameState fields are always set together.
                if (action.equals("room_created") || action.equals("room_joined")) {
                    host.gameState.roomName = room;
                    host.gameState.roomShared = true;
                    host.gameState.joinRoom = true;
                    host.gameState.socketConnected = true;
                    // The room is broadcast only while the host service is bound.
                    if (host.hostService != null)
                        host.hostService.broadcastName(room);
                }
                break;
            }
            case 2: {
                // Bluetooth state change on the host screen: turning off stops the scan, off closes
                // the screen after a notice, and on starts again from the game-name check.
                com.bribero.ezbuzzer.HostActivity.BluetoothStateReceiver receiver =
                        (com.bribero.ezbuzzer.HostActivity.BluetoothStateReceiver) owner;
                com.bribero.ezbuzzer.HostActivity host = receiver.hostActivity;
                // A missing extra reads as STATE_OFF, so such a broadcast would show the
                // Bluetooth-off notice.
                int state = ((android.content.Intent) arg).getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE,
                        android.bluetooth.BluetoothAdapter.STATE_OFF);
                // The three checks are separate ifs, but any one state value can match only one of
                // them.
                if (state == android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF)
                    host.stopScan(false);
                if (state == android.bluetooth.BluetoothAdapter.STATE_OFF) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host);
                    builder.setMessage(com.bribero.ezbuzzer.R.string.bluetooth_disabled_host);
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new app.listeners.DialogClickListener(receiver, 0));
                    // Same finishing guard as the other dialogs: no window is added to a closing
                    // activity.
                    if (!host.isFinishing())
                        builder.show();
                }
                if (state == android.bluetooth.BluetoothAdapter.STATE_ON) {
                    // The enable request is answered: the state goes to 2 so the bind passes its guard.
                    host.buzzViewModel.bluetoothRequestState = 2;
                    host.promptGameName();
                }
                break;
            }
            case 3: {
                // Service discovery for GattConnection's queue (op type 5). The discovery timeout is
                // armed first; busy stays set until onServicesDiscovered frees the queue.
                ble.gatt.GattConnection connection = (ble.gatt.GattConnection) owner;
                android.bluetooth.BluetoothGatt gatt = (android.bluetooth.BluetoothGatt) arg;
                boolean started = false;
                try {
                    // Discovery is given 10000 ms, longer than the 3000 ms MTU timeout, and uses
                    // callbackTask rather than operationTimeoutTask.
                    connection.mainHandler.postDelayed(connection.callbackTask, 10000L);
                    started = gatt.discoverServices();
                } catch (SecurityException e) {
                    app.core.AnalyticsLogger.logError("SecurityH3");
                }
                // If discoverServices returned false or threw, the timeout is cancelled and the
                // queue freed at once.
                if (!started) {
                    connection.mainHandler.removeCallbacks(connection.callbackTask);
                    connection.busy = false;
                    connection.processNextOperation(null);
                }
                break;
            }
            // The write goes straight to processNextOperation instead of being added to a queue,
            // and that is what puts it ahead of the waiting operations.
            case 4:
                // A descriptor write that could not start runs again, ahead of the queue.
                ((ble.gatt.GattConnection) owner).processNextOperation((com.bribero.ezbuzzer.services.HostService.PendingWrite) arg);
                break;
            case 5: {
                // The first buzzer of a round is told it was first.
                com.bribero.ezbuzzer.services.HostService service = (com.bribero.ezbuzzer.services.HostService) owner;
                // This uses the same send path and characteristic as the JOINED reply of kind 7;
                // only the payload differs.
                service.sendPacket((ble.gatt.GattConnection) arg, 1, com.bribero.ezbuzzer.services.PlayerService.MESSAGE_CHARACTERISTIC, null,
                        com.bribero.ezbuzzer.services.HostService.FIRST_BUZZ_REPLY);
                break;
            }
            case 6: {
                // The MTU request finished: its player's queue moves on to service discovery.
                app.ble.gatt.HostGattCallback callback = (app.ble.gatt.HostGattCallback) owner;
                ble.gatt.GattConnection player = callback.service.players.get(((android.bluetooth.BluetoothGatt) arg).getDevice());
                // A missing player is only logged, and finishOperation is then called with null.
                if (player == null)
                    app.core.AnalyticsLogger.logError("PlMiss2");
                com.bribero.ezbuzzer.services.HostService.finishOperation(callback.service, player);
                break;
            }
            case 7: {
                // A player that was in the game came back: it is told it is joined again.
                app.ble.gatt.HostGattCallback callback = (app.ble.gatt.HostGattCallback) owner;
                callback.service.sendPacket((ble.gatt.GattConnection) arg, 1, com.bribero.ezbuzzer.services.PlayerService.MESSAGE_CHARACTERISTIC, null,
                        com.bribero.ezbuzzer.services.HostService.JOINED_TAG);
                break;
            }
            case 8: {
                // A notification that failed to start is queued again.
                com.bribero.ezbuzzer.services.PlayerService service = (com.bribero.ezbuzzer.services.PlayerService) owner;
                // The write goes to the back of writeQueue, so writes queued in the meantime are
                // sent before it when drainWriteQueue runs.
                service.writeQueue.add((com.bribero.ezbuzzer.services.PlayerService.PendingWrite) arg);
                service.drainWriteQueue();
                break;
            }
            case 9: {
                // With no host set, a disconnect is reported to the player screen as a dropped
                // connection.
                app.core.PlayerCallbacks callbacks = ((app.ble.gatt.PlayerGattCallback) owner).playerService.callbacks;
                // When no player screen is registered, the disconnect goes unreported.
                if (callbacks != null)
                    callbacks.onConnectionStateChanged(0);
                break;
            }
            default:
                break;
        }
    }
}
