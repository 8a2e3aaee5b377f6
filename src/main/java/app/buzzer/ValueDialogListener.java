/*
 * Reads the number typed into an EditTextAlert and shows it on a BuzzFragment button: "+n" on the
 * right button when positive, negated on the wrong button otherwise. It then hides the keyboard
 * and cancels the dialog.
 */
package app.buzzer;

import android.content.DialogInterface;

import app.core.EditTextAlert;

public final class ValueDialogListener implements DialogInterface.OnClickListener {
    public final BuzzFragment fragment;
    public final boolean positive;
    public final EditTextAlert dialog;

    public ValueDialogListener(BuzzFragment buzzerFragment, EditTextAlert editTextAlert, boolean positive) {
        this.fragment = buzzerFragment;
        this.dialog = editTextAlert;
        this.positive = positive;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BuzzFragment buzzerFragment = this.fragment;
        EditTextAlert editTextAlert = this.dialog;
        boolean positive = this.positive;
        int value;
        try {
            value = Integer.parseInt(editTextAlert.getInputText());
        } catch (Exception e) {
            // Input that is not a number leaves the dialog open and the buttons unchanged.
            return;
        }
        // Values above 99999 are ignored and the dialog stays open. For example, 12 with positive
        // false shows "-12" on the wrong button.
        if (value <= 99999) {
            if (positive) {
                buzzerFragment.rightButton.setText("+" + value);
            } else {
                buzzerFragment.wrongButton.setText(String.valueOf(value * -1));
            }
            editTextAlert.hideKeyboard();
            dialogInterface.cancel();
        }
    }
}
