/*
 * A dialog button listener for an EditTextAlert: the soft keyboard is dismissed, then the dialog
 * is cancelled, whichever button or kind triggered it.
 */
package app.listeners;

import android.content.DialogInterface;

import app.core.EditTextAlert;

// Hides the keyboard and closes the dialog
public final class HideKeyboardCancelListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditTextAlert holder;

    /**
     * Every kind does the same thing: hide the keyboard, then cancel the dialog. The value of kind
     * does not change the result.
     */
    public HideKeyboardCancelListener(EditTextAlert holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 1: {
                EditTextAlert editTextAlert = this.holder;
                // The keyboard is hidden before the cancel, while the input's window is still
                // attached.
                editTextAlert.hideKeyboard();
                // cancel rather than dismiss, so any cancel listener set on the dialog runs too.
                dialog.cancel();
            }
            break;
            case 0: {
                EditTextAlert editTextAlert = this.holder;
                editTextAlert.hideKeyboard();
                dialog.cancel();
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
