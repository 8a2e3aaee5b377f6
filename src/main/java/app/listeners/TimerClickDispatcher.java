/*
 * Dispatches three clicks by mode, casting owner to the type each branch expects. Mode 0 opens
 * screen 1 from the main activity, and screenOpening blocks repeated taps until it is cleared.
 * Mode 1 asks the host's list listener for action 4. Any other mode toggles the timer fragment.
 */
package app.listeners;

import android.os.Bundle;

import app.buzzer.TimerFragment;
import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;

public final class TimerClickDispatcher implements android.view.View.OnClickListener {

    public final int mode;
    public final Object owner;

    public TimerClickDispatcher(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                if (!mainActivity.screenOpening) {
                    mainActivity.screenOpening = true;
                    mainActivity.openScreen(1);
                }
                break;
            case 1:
                PlayerListAdapter.AddTeamViewHolder holder = (PlayerListAdapter.AddTeamViewHolder) owner;
                ((HostResultHandler) holder.adapter.listener).postPlayerAction(4, null);
                break;
            default:
                TimerFragment fragment = (TimerFragment) owner;
                // The timer_set event, carrying the current timerValue, is logged before toggling
                // only when timerState is 0 and the display is not "00:00". toggleTimer runs in
                // every case.
                if (fragment.timerModel.timerState == 0 && !fragment.timerText.getText().equals("00:00")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", fragment.timerModel.timerValue);
                    fragment.analytics.logEvent("timer_set", bundle);
                }
                fragment.toggleTimer();
                break;
        }
    }
}
