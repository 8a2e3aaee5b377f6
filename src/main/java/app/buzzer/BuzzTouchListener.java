/*
 * Swaps the buzzer image between its pressed and normal drawables as a finger goes down and up,
 * and triggers the click on touch-down.
 */
package app.buzzer;

import android.view.MotionEvent;
import android.view.View;

import com.bribero.ezbuzzer.R;

public final class BuzzTouchListener implements View.OnTouchListener {
    public final PlayerFragment owner;

    public BuzzTouchListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                owner.buzzerImage.setImageResource(R.drawable.img_buzzer_depressed);
                view.performClick();
                break;
            case MotionEvent.ACTION_UP:
                owner.buzzerImage.setImageResource(R.drawable.img_buzzer);
                break;
        }

        // Returning true consumes every event, so performClick above is what delivers the click.
        return true;
    }
}
