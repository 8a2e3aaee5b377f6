/*
 * Handles two host-screen clicks by mode. Mode 0 starts the bonus step: it hides the clear and
 * bonus buttons and moves the game to phase 2. It then hands the service a PAUSE_TAG for the local
 * address, sets buzz mode 3 and slides in a BonusFragment. Any other mode works only while edit
 * mode is on. It opens a text dialog prefilled with the current game name, and OK passes the entry
 * to SettingsDialogListener mode 2.
 */
package app.listeners;

import android.bluetooth.BluetoothDevice;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.buzzer.BonusFragment;
import app.core.EditTextAlert;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.HostService;

public final class HostStartClickListener implements View.OnClickListener {

    public final int mode;
    public final HostActivity hostActivity;

    public HostStartClickListener(HostActivity hostActivity, int mode) {
        this.mode = mode;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The clear button becomes INVISIBLE and keeps its layout space, while the bonus
                // button becomes GONE and frees its space. HostResultHandler shows both again when
                // a fragment result arrives.
                hostActivity.clearButton.setVisibility(View.INVISIBLE);
                hostActivity.bonusButton.setVisibility(View.GONE);
                hostActivity.gameState.setPhase(2);
                // With no bound service, the pause message is skipped, but the phase and buzz mode
                // still change.
                if (hostActivity.hostService != null) {
                    BluetoothDevice device = hostActivity.bluetoothAdapter.getRemoteDevice(HostActivity.localAddress);
                    hostActivity.hostService.onDataReceived(device, HostService.PAUSE_TAG);
                }
                hostActivity.buzzViewModel.setMode(3);
                // The bonus fragment is added only with a manager that is not destroyed. Otherwise the
                // state changes above stay, but no fragment appears.
                if (hostActivity.fragmentManager != null && !hostActivity.fragmentManager.isDestroyed()) {
                    final androidx.fragment.app.FragmentTransaction transaction =
                            hostActivity.fragmentManager.beginTransaction();
                    transaction.setReorderingAllowed(true);
                    // slide_in_up serves as both enter and exit animation, and the pop animations
                    // are off (0). The replace drops whatever fragment fragBuzzContainer held.
                    transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_up, 0, 0);
                    transaction.replace(R.id.fragBuzzContainer, new BonusFragment(), BonusFragment.TAG);
                    transaction.commit();
                }
                break;
            default:
                // Outside edit mode this click does nothing.
                if (hostActivity.gameState.editMode) {
                    EditTextAlert builder = new EditTextAlert(hostActivity, hostActivity.gameNameText.getText().toString());
                    builder.setTitle(hostActivity.getString(R.string.change_host_title));
                    String message = hostActivity.getString(R.string.change_host_message);
                    builder.setMessage(message);
                    // The name is capped by applyMaxLength(20), and cancel goes to
                    // HideKeyboardCancelListener mode 0.
                    builder.applyMaxLength(20);
                    builder.applyInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setPositiveButton(hostActivity.getString(android.R.string.ok), new SettingsDialogListener(
                            2, hostActivity, builder));
                    builder.setNegativeButton(hostActivity.getString(android.R.string.cancel), new HideKeyboardCancelListener(builder, 0));
                    // The dialog is skipped while the activity is finishing. Any exception from
                    // showing it is logged, so the click cannot crash on a dialog that fails to
                    // attach.
                    try {
                        if (!hostActivity.isFinishing()) {
                            builder.show();
                        }
                    } catch (Exception e) {
                        Log.i("HostActivity", "Couldn't show Dialog");
                    }
                }
                break;
        }
    }
}
