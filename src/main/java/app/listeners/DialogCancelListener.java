/*
 * Hides the soft keyboard of an EditTextAlert when a dialog button is pressed, and for every kind
 * except 0 also cancels the dialog, so kinds 1, 2 and any other value behave the same.
 */
package app.listeners;

import android.content.DialogInterface;

import app.core.EditTextAlert;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditTextAlert holder;

    public DialogCancelListener(EditTextAlert holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // kind only decides whether cancel is called; the keyboard is hidden first on every branch
        // so it does not stay up after the dialog goes.
        switch (this.kind) {
            case 1: {
                EditTextAlert editTextAlert = this.holder;
                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 2: {
                EditTextAlert editTextAlert = this.holder;
                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 0: {
                // only hides the keyboard; the dialog is left to close itself
                EditTextAlert editTextAlert = this.holder;
                editTextAlert.hideKeyboard();
            }
            break;
            default: {
                EditTextAlert editTextAlert = this.holder;
                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
        }
    }
}
