package app.listeners;

import android.content.DialogInterface;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;

// Button listener that only closes the dialog
public final class EmptyDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public EmptyDialogListener(int kind) {
        this.kind = kind;
    }

    /**
     * No kind does any work. The AlertDialog button's own dismissal closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            default:
                byte[] FREE_PLAYER_ID_PREFIX = PlayerActivity.FREE_PLAYER_ID_PREFIX;
                break;
            case 2:
                FREE_PLAYER_ID_PREFIX = PlayerActivity.FREE_PLAYER_ID_PREFIX;
                break;
            case 1:
                byte[] localAddress = HostActivity.localAddress;
                break;
            case 0:
                localAddress = HostActivity.localAddress;
                break;
        }
    }
}
