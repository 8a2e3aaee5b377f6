/*
 * Defers showing a prepared AlertDialog.Builder until the runnable runs; every kind value shows
 * it.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;

// Shows the given dialog builder when run
public final class DialogShowRunnable implements Runnable {
    public final int kind;
    public final AlertDialog.Builder dialogBuilder;

    public DialogShowRunnable(AlertDialog.Builder dialog, int kind) {
        this.kind = kind;
        this.dialogBuilder = dialog;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                // show creates a new dialog from the builder each time, so running this twice
                // shows two dialogs.
                this.dialogBuilder.show();
                break;
        }
    }
}
