package app.core;

/**
 * Sound playback request enqueued on the SoundPool thread.
 */
public final class SoundRequest {
    /** SoundPool-loaded sound ID identifying the audio resource to play. */
    public int soundId;
    /** Playback volume (0.0-1.0) corresponding to the (mute-audible) range. */
    public float volume;
    /** Setting this flag on the active or queued request signals the thread to stop the sound and release the pool. */
    public boolean stopPlaying = false;

    /**
     * The same volume is applied to the left and right channels.
     */
    public SoundRequest(int soundId, float volume) {
        this.soundId = soundId;
        this.volume = volume;
    }

    /** Creates a stop-signal request (stopPlaying = true, no sound or volume specified). */
    public SoundRequest() {
        // soundId stays 0, so this request names no loaded sound, and volume stays 0.
        this.stopPlaying = true;
    }
}
