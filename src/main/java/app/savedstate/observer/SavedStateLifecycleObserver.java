/*
 * Couples one SavedStateRegistry, given at construction, to whichever lifecycle this observer is
 * added to; only ON_START and ON_STOP touch its mAllowingSavingState flag, so every other event
 * leaves the flag as the last of those two set it.
 */
package app.savedstate.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Sets the registry's flag when the lifecycle starts and clears it when it stops.
 */
public final class SavedStateLifecycleObserver implements LifecycleEventObserver {
    public final SavedStateRegistry registry;

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        SavedStateRegistry registry = this.registry;
        if (event == Lifecycle.Event.ON_START) {
            registry.mAllowingSavingState = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            registry.mAllowingSavingState = false;
        }
    }

    public SavedStateLifecycleObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }
}
