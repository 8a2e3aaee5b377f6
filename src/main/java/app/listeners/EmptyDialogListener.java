/*
 * Gives a dialog button a listener that does nothing itself; closing comes from the dialog's own
 * handling of the click, and kind is stored but never read.
 */
package app.listeners;

import android.content.DialogInterface;

// Button listener that only closes the dialog
public final class EmptyDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public EmptyDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
