/*
 * Handles taps for two fragments, chosen by kind. Kind 0 sends a bonus award from BonusFragment,
 * kind 1 only takes the tap, and any other kind opens a minutes editor on TimerFragment. Each
 * branch casts the fragment, so the fragment passed in must match the kind. An award leaves as a
 * bundle under KEY_BONUS with the selected player and the parsed points. When the points text is
 * not a number, a numeric entry dialog opens instead.
 */
package app.buzzer;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bribero.ezbuzzer.R;

import app.core.EditTextAlert;

import app.listeners.HideKeyboardCancelListener;
import app.listeners.SettingsDialogListener;

import ble.gatt.GattConnection;

import viewmodel.BonusViewModel;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    public ButtonClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Stays 0 when the minutes text does not parse, so the timer dialog then opens with 0.
        int minutes = 0;
        switch (this.kind) {
            case 0:
                BonusFragment bonusFragment = (BonusFragment) this.fragment;
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                BonusViewModel bonusViewModel = bonusFragment.viewModel;
                // roundState is reset before parsing, so it is 0 even when parsing fails and the
                // dialog is shown.
                bonusViewModel.roundState = 0;
                Bundle bundle = new Bundle();
                bundle.putString("com.bribero.ezbuzzer.KEY_CATION", "com.bribero.ezbuzzer.ACTION_RIGHT");
                // getSelectedItem returns null when the spinner has nothing selected, and that
                // null goes into the bundle unchanged.
                bundle.putSerializable("com.bribero.ezbuzzer.KEY_PLAYER", (GattConnection) bonusFragment.awardeeSpinner.getSelectedItem());
                try {
                    // Integer.parseInt accepts a leading plus, so a chip value such as "+5" gives
                    // 5. The placeholder " + ? " throws and drops into the dialog branch.
                    int points = Integer.parseInt(bonusFragment.pointsInput.getText().toString());
                    // The points are recorded in the view model with type 2 before the result is
                    // sent.
                    bonusViewModel.recordPoints(2, points);
                    bundle.putInt("com.bribero.ezbuzzer.KEY_POINTS", points);
                    bonusFragment.getParentFragmentManager().setFragmentResult("com.bribero.ezbuzzer.KEY_BONUS", bundle);
                    return;
                } catch (Exception e) {
                    // No number entered yet: ask for one
                    if (bonusFragment.getActivity() != null) {
                        // Without an activity the tap does nothing. Otherwise the dialog's OK is
                        // handed to SettingsDialogListener with code 3, and Cancel hides the
                        // keyboard.
                        EditTextAlert editTextAlert = new EditTextAlert(bonusFragment.getActivity(), "");
                        editTextAlert.setTitle(bonusFragment.getString(R.string.enter_value));
                        editTextAlert.applyInputType(InputType.TYPE_CLASS_NUMBER);
                        editTextAlert.setPositiveButton(android.R.string.ok, new SettingsDialogListener(3, bonusFragment, editTextAlert));
                        editTextAlert.setNegativeButton(android.R.string.cancel, new HideKeyboardCancelListener(editTextAlert, 1));
                        editTextAlert.show();
                        return;
                    }
                    return;
                }
            case 1:
                // The scroll area of the buzz panel only takes the tap, so it does not reach the
                // list below the panel.
                return;
            default:
                // For example, "05" parses to 5 and empty text keeps 0. A failure is only logged.
                TimerFragment timerFragment = (TimerFragment) this.fragment;
                try {
                    minutes = Integer.parseInt(timerFragment.minutesText.getText().toString());
                } catch (Exception e) {
                    Log.i(TimerFragment.TAG, "Conversion failure!");
                }
                // The dialog is prefilled with the current minutes and limited to two numeric
                // characters. OK goes to SettingsDialogListener with code 4.
                EditTextAlert timerAlert = new EditTextAlert(timerFragment.requireActivity(), String.valueOf(minutes));
                timerAlert.setTitle(timerFragment.getString(R.string.change_timer));
                timerAlert.setMessage(R.string.new_minutes);
                timerAlert.applyMaxLength(2);
                timerAlert.applyInputType(InputType.TYPE_CLASS_NUMBER);
                timerAlert.setPositiveButton(timerFragment.getString(android.R.string.ok), new SettingsDialogListener(4, timerFragment, timerAlert));
                timerAlert.setNegativeButton(android.R.string.cancel, new HideKeyboardCancelListener(timerAlert, 2));
                timerAlert.show();
                return;
        }
    }
}
