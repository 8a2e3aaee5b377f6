package app.ble.gatt;

import android.bluetooth.BluetoothDevice;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.services.PlayerService;

import app.listeners.BundleCreator;
import backend.UploadScheduler;
import dispatch.DispatchRunnable;
import dispatch.EventDispatcher;
import query.EventMetadata;
import query.EventQuery;
import query.EventRecord;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * Orientation 0 hands a received Bluetooth message to the player activity. Any other value
 * schedules an event upload. The fields are cast per branch.
 */
public final class DispatchTask implements Runnable {
    public final int orientation;
    public final Object mode;
    public final Object op;
    public final Object obs;
    public final Object state;

    public DispatchTask(Object mode, Object op, Object obs, Object state, int orientation) {
        this.orientation = orientation;
        this.mode = mode;
        this.op = op;
        this.obs = obs;
        this.state = state;
    }

    @Override public final void run() {
        switch(orientation) {
            case 0:
                ((PlayerActivity) ((PlayerService) mode).uiListener).onBluetoothMessage(
                        (BluetoothDevice) op, (UUID) obs, (byte[]) state, null);
                return;
            default:
                EventDispatcher dispatcher = (EventDispatcher) mode;
                EventQuery query = (EventQuery) op;
                BundleCreator creator = (BundleCreator) obs;
                EventRecord event = (EventRecord) state;
                Logger logger = EventDispatcher.LOGGER;
                // getClass() throws NullPointerException when dispatcher is null, and this happens
                // before the try.
                dispatcher.getClass();
                try {
                    // An unregistered backend only logs a warning and nothing is scheduled. Any
                    // exception from lookup, prepare or execute is logged and swallowed, so the
                    // event is not retried here.
                    UploadScheduler registered = dispatcher.registry.lookup(query.backendName());
                    if (registered == null) {
                        String format = String.format("Transport backend '%s' is not registered",
                                query.backendName());
                        EventDispatcher.LOGGER.warning(format);
                        new IllegalArgumentException(format);
                        creator.getClass();
                    } else {
                        EventMetadata metadata = registered.prepare(event);
                        // The upload itself runs on the dispatcher's executor, not on this thread.
                        dispatcher.executor.execute(new DispatchRunnable(dispatcher, query, metadata));
                        creator.getClass();
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    creator.getClass();
                }
                return;
        }
    }
}
