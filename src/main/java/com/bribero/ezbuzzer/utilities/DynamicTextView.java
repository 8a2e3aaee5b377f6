/*
 * Text view that, while active, redraws itself on a main-thread handler by chaining postDelayed
 * calls from one Runnable, stopping the chain on detach and resuming it on attach.
 */
package com.bribero.ezbuzzer.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

/**
 * A text that cycles through frames while active, e.g. "Searching players" with growing dots. The
 * frames, the interval and the static text are set before setActive(true).
 */
public class DynamicTextView extends AppCompatTextView {
    public List<String> frames;
    // Milliseconds between frames.
    public int interval;
    public String staticText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frameIndex;
    private boolean active;

    /**
     * Each run shows one frame, then reposts itself; frames must be non-empty or get and the
     * modulo fail. Example: frames ["", "."] with interval 500 alternate the suffix every 500 ms,
     * index 0, 1, 0.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            setText(staticText + frames.get(frameIndex));
            frameIndex = (frameIndex + 1) % frames.size();
            handler.postDelayed(this, interval);
        }
    };

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Active: shows the next frame every interval. Inactive: stops and shows the static text.
    public void setActive(boolean active) {
        this.active = active;
        // Removing the pending run first keeps repeated setActive(true) calls from starting a
        // second chain.
        handler.removeCallbacks(nextFrame);
        if (active) {
            frameIndex = 0;
            nextFrame.run();
        } else {
            setText(staticText);
        }
    }

    // A row taken off the screen stops cycling, and starts again when it comes back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarting keeps the current frameIndex instead of resetting it, and removing first
        // again prevents a doubled chain.
        handler.removeCallbacks(nextFrame);
        if (active) nextFrame.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(nextFrame);
    }
}
