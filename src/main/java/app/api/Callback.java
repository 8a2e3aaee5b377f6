/*
 * Declares a callback that receives playback state and supplies a text label.
 */
package app.api;

import playback.PlaybackState;

public interface Callback {
    void notifyState(PlaybackState state);
    String getLabel();
}
