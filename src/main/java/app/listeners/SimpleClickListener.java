/*
 * Dialog click listener whose handler is empty, so a click changes no app state; the type code is
 * only stored.
 */
package app.listeners;

import android.content.DialogInterface;

public final class SimpleClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public SimpleClickListener(int type) {
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
