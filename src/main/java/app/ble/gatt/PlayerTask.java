package app.ble.gatt;

import com.bribero.ezbuzzer.services.PlayerService;

/**
 * Kind 0 tears the service down. Any other kind starts advertising again, with true.
 */
public final class PlayerTask implements Runnable {
    public final int kind;
    public final PlayerService service;
    public PlayerTask(PlayerService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override public final void run() {switch(kind) {
        case 0:
            service.tearDown();
            return;
        default:
            service.startAdvertising(true);
    }}
}
