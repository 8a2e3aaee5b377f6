package app.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bribero.ezbuzzer.R;

/**
 * Utility class for playing buzzer sounds through a SoundPool playback
 * thread or a ToneGenerator.
 *
 * <p>Buzz sound preference values:
 * <ul>
 *   <li>Prefixed with "I" or "F" - number of a SoundPool sound</li>
 *   <li>Plain numeric string - ToneGenerator tone ID</li>
 * </ul>
 */
public final class SoundPlayer {

    /** Playback thread consuming queued sound requests. */
    public static SoundPoolThread soundThread;

    public static ToneGenerator toneGenerator;

    // SoundPool sounds, initialized in initSounds.
    public static SoundRequest buzz1, buzz2, buzz3, buzz4, buzz5, buzz6, buzz7,
            fart, fart2, silence, timerExpired;

    /** Most recently queued buzz sound, reused as the stop signal. */
    public static SoundRequest lastSound;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The loop reposts itself only while a thread and queue exist. After stopSounds clears
     * soundThread, it ends on its next tick.
     */
    public static final Runnable silenceLoop = new Runnable() {
        @Override
        public void run() {
            if (soundThread != null && soundThread.queue != null) {
                soundThread.queue.add(silence);
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Reads the user's buzz-tone preference from SharedPreferences and
     * plays the appropriate buzzer sound. Lazily initializes the SoundPool
     * thread on first invocation.
     */
    public static void playBuzzPreference(Context context) {
        if (soundThread == null) {
            initSounds(context);
        }
        // Values: "I3" plays sound 3, "F101" plays fart, "24" plays tone 24. The default "I1"
        // plays buzz1. A non-numeric remainder throws NumberFormatException.
        String buzzTone = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_buzztone), "I1");

        if (buzzTone.startsWith("I") || buzzTone.startsWith("F")) {
            playBuzzById(Integer.parseInt(buzzTone.substring(1)));
        } else {
            playToneGenerator(context, Integer.parseInt(buzzTone));
        }
    }

    /**
     * Plays the buzz sound named by a preference value ("I" or "F"
     * prefixed sound number, or a plain tone ID).
     */
    public static void playBuzzTone(Context context, String buzzTone) {
        // buzzTone must not be null. It is parsed as in playBuzzPreference, but this method does
        // not initialize the sound thread.
        if (buzzTone.startsWith("I") || buzzTone.startsWith("F")) {
            playBuzzById(Integer.parseInt(buzzTone.substring(1)));
        } else {
            playToneGenerator(context, Integer.parseInt(buzzTone));
        }
    }

    /**
     * Initializes the SoundPool and its dedicated playback thread, loading
     * all buzzer sounds from res/raw. If the sound pool thread has already
     * been created (non-null), this method is a no-op.
     */
    public static void initSounds(Context context) {
        if (soundThread == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            // At most 3 sounds overlap, and a further play stops one of the running streams.
            SoundPool sp = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build();
            // load is asynchronous. A request queued before its sample finishes loading may play
            // nothing.
            buzz1 = new SoundRequest(sp.load(context, R.raw.buzz1, 1), 1.0f);
            buzz2 = new SoundRequest(sp.load(context, R.raw.buzz2, 1), 1.0f);
            buzz3 = new SoundRequest(sp.load(context, R.raw.buzz3, 1), 1.0f);
            buzz4 = new SoundRequest(sp.load(context, R.raw.buzz4, 1), 1.0f);
            buzz5 = new SoundRequest(sp.load(context, R.raw.buzz5, 1), 1.0f);
            buzz6 = new SoundRequest(sp.load(context, R.raw.buzz6, 1), 1.0f);
            buzz7 = new SoundRequest(sp.load(context, R.raw.buzz7, 1), 1.0f);
            fart = new SoundRequest(sp.load(context, R.raw.fart, 1), 1.0f);
            fart2 = new SoundRequest(sp.load(context, R.raw.fart2, 1), 1.0f);
            // The near-silent sound plays at 0.01 volume, and only silenceLoop queues it.
            silence = new SoundRequest(sp.load(context, R.raw.silence, 1), 0.01f);
            timerExpired = new SoundRequest(sp.load(context, R.raw.timer_expired, 1), 1.0f);

            // Start the dedicated playback thread that consumes the queue.
            soundThread = new SoundPoolThread(sp);
            soundThread.start();

            // Start a loop queuing the near-silent sound every 500 ms.
            mainHandler.removeCallbacks(silenceLoop);
            mainHandler.post(silenceLoop);
        }
    }

    /**
     * Plays a buzz sound by its number (1-7, or 101 and 102 for the fart
     * sounds), enqueueing the matching SoundRequest on the SoundPool
     * playback thread. Any other value plays buzz1.
     *
     * @param soundIndex  number of the sound to play
     */
    public static void playBuzzById(int soundIndex) {
        // Before initSounds this does nothing, and lastSound stays unchanged.
        if (soundThread == null) return;
        switch (soundIndex) {
            case 101:
                soundThread.queue.add(fart);
                lastSound = fart;
                break;
            case 102:
                soundThread.queue.add(fart2);
                lastSound = fart2;
                break;
            case 2:
                soundThread.queue.add(buzz2);
                lastSound = buzz2;
                break;
            case 3:
                soundThread.queue.add(buzz3);
                lastSound = buzz3;
                break;
            case 4:
                soundThread.queue.add(buzz4);
                lastSound = buzz4;
                break;
            case 5:
                soundThread.queue.add(buzz5);
                lastSound = buzz5;
                break;
            case 6:
                soundThread.queue.add(buzz6);
                lastSound = buzz6;
                break;
            case 7:
                soundThread.queue.add(buzz7);
                lastSound = buzz7;
                break;
            // Covers 1 and every unlisted number, including 0 and negative values.
            default:
                soundThread.queue.add(buzz1);
                lastSound = buzz1;
                break;
        }
    }

    /**
     * Plays the timer-expired notification sound if SoundPool has been
     * initialized; silently returns if the sound pool thread or its queue is null.
     */
    public static void playTimerExpired() {
        if (soundThread == null || soundThread.queue == null) return;
        soundThread.queue.add(timerExpired);
    }

    /**
     * Plays a system ToneGenerator tone on
     * {@link AudioManager#STREAM_MUSIC} for 500 ms.
     *
     * @param toneId   a {@code ToneGenerator.TONE_*} constant;
     *                  -1 skips the tone entirely
     */
    public static void playToneGenerator(Context context, int toneId) {
        try {
            // The generator is built on the first call and reused after that. If construction
            // fails, the toast appears and the next call tries again.
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (Exception ex) {
            Log.i("", "Tone Generator crash");
        }

        if (toneGenerator != null) {
            if (toneId != -1) {
                toneGenerator.startTone(toneId, 500);
            }
        } else {
            Toast.makeText(
                    context,
                    context.getString(R.string.exeption_tone_generator),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /** Stops any currently playing buzz and shuts down the playback thread. */
    public static void stopSounds() {
        // buzz1 becomes a stop request, used when nothing was ever played. initSounds rebuilds it
        // on the next start.
        buzz1 = new SoundRequest();  // stop request used when no sound was queued
        mainHandler.removeCallbacks(silenceLoop);
        if (lastSound != null) {
            // This marks the shared sound object itself. It cannot play again because soundThread
            // is cleared below and initSounds recreates every request.
            lastSound.stopPlaying = true; // stop active sound
        }
        // With no thread, the flags are set but no stop request is queued.
        if (soundThread == null || soundThread.queue == null) return;
        if (lastSound != null) soundThread.queue.add(lastSound);
        else soundThread.queue.add(buzz1);
        // Clearing the reference lets the next playBuzzPreference build a fresh pool and thread.
        // The old thread exits once it takes the stop request.
        soundThread = null;
    }
}
