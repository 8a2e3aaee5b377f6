/*
 * Host-side steps for one player link. One replaces a reconnect that timed out with a fresh
 * connection, and the other sends a new player the ads tag. a is always the player's
 * GattConnection; b is the old GATT handle or the tag bytes, depending on kind.
 */
package androidx.fragment.app;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner, a and b.
 */
public final class PlayerLinkTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object a;
    public final Object b;

    public PlayerLinkTask(int kind, Object owner, Object a, Object b) {
        this.kind = kind;
        this.owner = owner;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 1-4: Bluetooth link.
            case 1: {
                // The reconnect by MAC timed out: the old handle is closed and the player is connected
                // again the normal way.
                com.bribero.ezbuzzer.services.HostService service = (com.bribero.ezbuzzer.services.HostService) owner;
                ble.gatt.GattConnection player = (ble.gatt.GattConnection) a;
                try {
                    // b is null when no handle was opened, and then close is skipped.
                    if (b != null)
                        ((android.bluetooth.BluetoothGatt) b).close();
                } catch (SecurityException e) {
                    app.core.AnalyticsLogger.logError("SecurityH8");
                }
                // The closed handle is detached before the state change and the new connect, so
                // the new attempt does not reuse it.
                player.attachGatt(null);
                player.transitionTo(9);
                service.connectPlayer(player.bluetoothDevice, player);
                break;
            }
            case 2:
                // The ads tag (ANDROID, with PRO when the host is pro) goes to the new player.
                ((com.bribero.ezbuzzer.services.HostService) owner).sendPacket((ble.gatt.GattConnection) a, 1,
                        com.bribero.ezbuzzer.services.PlayerService.MESSAGE_CHARACTERISTIC, null, (byte[]) b);
                break;
            default:
                break;
        }
    }
}
