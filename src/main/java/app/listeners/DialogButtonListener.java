package app.listeners;

import android.content.DialogInterface;

/**
 * AlertDialog button listener that performs no action on click.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int type;

    /**
     * No type changes what a click does.
     */
    public DialogButtonListener(int type) {
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }

}
