/*
 * Handles two host-screen buttons by mode. Mode 0 toggles edit mode and publishes it through
 * LiveData. Any other mode toggles a pause between phase 0 and phase 5. Pausing hands the service
 * a PAUSE_TAG message attributed to the device at localAddress. Resuming resets the round.
 */
package app.listeners;

import android.view.HapticFeedbackConstants;

import viewmodel.BonusViewModel;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.services.HostService;

public final class HostPlayerClickListener implements android.view.View.OnClickListener {

    public final int mode;
    public final HostActivity activity;

    public HostPlayerClickListener(HostActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (mode) {
            case 0:
                // The toggled value is stored and captured in one step. editModeData is created
                // lazily, so even the first toggle has a LiveData to publish to.
                boolean onSetupPage = activity.gameState.editMode = !activity.gameState.editMode;
                if (activity.gameState.editModeData == null) {
                    activity.gameState.editModeData = new androidx.lifecycle.MutableLiveData<>();
                }
                activity.gameState.editModeData.setValue(onSetupPage);
                // After the rows redraw, the list scrolls back to the top.
                if (activity.playerAdapter != null) {
                    activity.playerAdapter.notifyDataSetChanged();
                    activity.playerList.scrollToPosition(0);
                }
                activity.updateUi();
                break;
            default:
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (activity.hostService != null) {
                    BonusViewModel model = activity.gameState;
                    int state = model.phase;
                    // Phases other than 0 and 5 are ignored, and with no service bound the click
                    // does nothing but vibrate.
                    if (state == 0) {
                        model.setPhase(5);
                        activity.hostService.onDataReceived(
                                activity.bluetoothAdapter.getRemoteDevice(HostActivity.localAddress),
                                HostService.PAUSE_TAG);
                        activity.buzzViewModel.setMode(3);
                    } else if (state == 5) {
                        model.setPhase(0);
                        activity.resetRound(false);
                    }
                }
                break;
        }
    }
}
