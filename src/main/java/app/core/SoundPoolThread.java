package app.core;

import android.media.SoundPool;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public final class SoundPoolThread extends Thread {

    /** The SoundPool instance that owns the loaded sound resources. */
    public final SoundPool soundPool;

    /** Unbounded FIFO queue. Producers add SoundRequests; this thread
     *  consumes them in order. */
    public LinkedBlockingQueue queue;

    /** Flag checked at the top of each loop iteration; set when a request
     *  carries the stopPlaying flag. */
    public boolean stopped;

    public SoundPoolThread(SoundPool pool) {
        this.queue = new LinkedBlockingQueue();
        this.stopped = false;
        this.soundPool = pool;
    }

    /**
     * Continuously takes SoundRequests from the queue and plays each one
     * through the SoundPool. Exits the loop (and releases the SoundPool)
     * when a request carries the stopPlaying flag.
     */
    @Override
    public void run() {
        SoundRequest soundRequest;
        try {
            while (true) {
                // The flag is checked before take, so a stopped thread never blocks on the queue
                // again.
                if (this.stopped) break;
                // take blocks until a request arrives. Requests are played strictly in the order
                // they were queued.
                soundRequest = (SoundRequest) this.queue.take();
                if (soundRequest.stopPlaying) {
                    this.stopped = true;
                    this.soundPool.stop(soundRequest.soundId);
                    // After release the pool is unusable, so sounds must be reloaded through
                    // initSounds on a new thread.
                    this.soundPool.release();
                    break;
                }
                // Priority 0, no looping, normal rate, with equal left and right volume.
                this.soundPool.play(soundRequest.soundId, soundRequest.volume, soundRequest.volume, 0, 0, 1.0f);
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the thread here. The pool is released only when a stop request is
            // taken.
            Log.i("", "Sound Pool Exception!");
        }
    }
}
