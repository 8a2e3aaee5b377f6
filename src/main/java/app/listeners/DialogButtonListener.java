package app.listeners;

import android.content.DialogInterface;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;

/**
 * AlertDialog button listener that performs no action on click.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int type;

    /**
     * Only 1 to 4 reach a case. Any other value takes the default branch.
     */
    public DialogButtonListener(int type) {
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each case only reads a static field, and a first read can trigger class initialization
        // of HostActivity or PlayerActivity.
        switch (type) {
            case 1:
                byte[] local = HostActivity.localAddress;
                break;
            case 2:
                byte[] localAddress = HostActivity.localAddress;
                break;
            case 3:
                byte[] localAddr_1 = HostActivity.localAddress;
                break;
            case 4:
                byte[] freePlayerPrefix = PlayerActivity.FREE_PLAYER_ID_PREFIX;
                break;
            default:
                break;
        }
    }

}
