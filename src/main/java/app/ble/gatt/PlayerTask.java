package app.ble.gatt;

import com.bribero.ezbuzzer.services.PlayerService;

/**
 * Mode 0 refreshes the service. Any other value restarts it with true.
 */
public final class PlayerTask implements Runnable {
    public final int mode;
    public final PlayerService service;
    public PlayerTask(PlayerService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override public final void run() {switch(mode) {
        case 0:
            service.tearDown();
            return;
        default:
            service.startAdvertising(true);
    }}
}
