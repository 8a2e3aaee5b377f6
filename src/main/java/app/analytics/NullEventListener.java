/*
 * Event handler offered as one shared instance; onEvent never returns normally, for a null event
 * or any other.
 */
package app.analytics;

import events.Event;
import events.EventHandler;

public final class NullEventListener implements EventHandler {
    public static final NullEventListener INSTANCE = new NullEventListener();

    @Override
    public final void onEvent(Event event) {
        event.getClass();
        // Always fails with a NullPointerException.
        throw null;
    }
}
