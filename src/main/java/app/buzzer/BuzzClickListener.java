/*
 * Handles taps on the player screen. Action 0 gives haptic feedback and sets action 1 on the
 * shared game model. Any other action builds a non-cancelable dialog describing the connection
 * status and hands it to the owner's onDialogCreated, which runs a task with it on the UI thread.
 */
package app.buzzer;

import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bribero.ezbuzzer.R;
import app.listeners.DialogButtonListener;
import app.core.AnalyticsLogger;

public final class BuzzClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerFragment owner;

    public BuzzClickListener(PlayerFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                owner.gameModel.setAction(1);
                break;
            default:
                // Without an attached activity there is no context for the dialog builder, so the
                // tap is ignored.
                if (owner.getActivity() == null) {
                    return;
                }

                AnalyticsLogger.logInfo("PlayerDiscView", owner.playerNameView.getText().toString());

                AlertDialog.Builder alert = new AlertDialog.Builder(owner.getActivity());
                alert.setCancelable(false);

                // Statuses 3, 2 and 1 select the lost, web and bluetooth texts. Any other status
                // returns before a button is added, so no dialog is shown, although the info log
                // above has already been written.
                switch (owner.gameModel.connectionStatus) {
                    case 3:
                        alert.setTitle(owner.getString(R.string.connection_lost));
                        alert.setMessage(owner.getString(R.string.connection_lost_player_body));
                        break;
                    case 2:
                        alert.setTitle(owner.getString(R.string.web_connection));
                        alert.setMessage(owner.getString(R.string.web_connection_body));
                        break;
                    case 1:
                        alert.setTitle(owner.getString(R.string.bluetooth_connection));
                        alert.setMessage(owner.getString(R.string.bluetooth_connection_body));
                        break;
                    default:
                        return;
                }

                alert.setPositiveButton(android.R.string.ok, new DialogButtonListener(5));
                owner.onDialogCreated(alert);

                break;
        }
    }
}
