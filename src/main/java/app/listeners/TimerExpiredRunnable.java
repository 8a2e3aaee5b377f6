/*
 * Runnable that plays the timer-expired sound through SoundPlayer each time it runs.
 */
package app.listeners;

import app.core.SoundPlayer;

/**
 * Holds no state, so one instance can be posted any number of times.
 */
public final class TimerExpiredRunnable implements Runnable {

    @Override
    public final void run() {
        SoundPlayer.playTimerExpired();
    }
}
