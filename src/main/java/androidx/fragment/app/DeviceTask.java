/*
 * Handles events about one device for the host and the player. A scan result becomes a connection,
 * a link is closed as the game ends, a player that dropped is reset, and a host that went away is
 * replaced. arg is the device-side object that each case casts it to; kinds without a case fall to
 * default.
 */
package androidx.fragment.app;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner and arg, the
 * device it concerns (a scan result, a connection, a device or a host record).
 */
public final class DeviceTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public DeviceTask(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 4: BillingManager (billing). 5: HostActivity scan results (host screen). 7-9: Bluetooth link.
            case 5: {
                // A scan result: players advertise their key as manufacturer data 25300. The service
                // returns the entry to connect, or null to ignore the result.
                com.bribero.ezbuzzer.HostActivity host = ((com.bribero.ezbuzzer.HostActivity.HostScanCallback) owner).hostActivity;
                android.bluetooth.le.ScanResult result = (android.bluetooth.le.ScanResult) arg;
                // getScanRecord can return null, so the manufacturer data is read only when a
                // record exists.
                byte[] key = result.getScanRecord() == null ? null
                        : result.getScanRecord().getManufacturerSpecificData(25300);
                // While hostService is null, results are dropped, not kept for later.
                if (host.hostService == null || key == null)
                    break;
                ble.gatt.GattConnection player = host.hostService.findOrAddPlayer(result.getDevice(), key, result.getRssi());
                if (player != null)
                    host.hostService.connectPlayer(result.getDevice(), player);
                break;
            }
            case 7: {
                // The game is ending: 200 ms after its REM was queued the player's link is closed, and
                // the service stops once no player is GATT-connected.
                com.bribero.ezbuzzer.services.HostService service = (com.bribero.ezbuzzer.services.HostService) owner;
                ((ble.gatt.GattConnection) arg).setState(12);
                // Each closed link is counted straight away, so whichever player task runs last is
                // the one that stops the service.
                if (service.countConnected() == 0)
                    service.stopSelf();
                break;
            }
            case 8: {
                // A player that dropped before joining the game is free to be found again.
                app.ble.gatt.HostGattCallback callback = (app.ble.gatt.HostGattCallback) owner;
                ble.gatt.GattConnection player = callback.service.players.get((android.bluetooth.BluetoothDevice) arg);
                // A device missing from players is ignored; other states are left as they are.
                if (player != null && (player.state == 12 || player.state == 13))
                    player.transitionTo(0);
                break;
            }
            case 9: {
                // The current host stayed away for 10 s: another open host is taken, or the player
                // screen is told the connection dropped.
                com.bribero.ezbuzzer.services.PlayerService service = ((app.ble.gatt.PlayerGattCallback) owner).playerService;
                ble.gatt.DeviceRecord record = (ble.gatt.DeviceRecord) arg;
                // Only a record in mode 3 leads to the switch; in any other mode the check does
                // nothing.
                if (record.mode != 3)
                    break;
                service.promoteNewHost();
                // With no screen registered, the notice is skipped, but the new host has already
                // been promoted.
                if (service.callbacks != null)
                    service.callbacks.onConnectionStateChanged(0);
                break;
            }
            default:
                break;
        }
    }
}
