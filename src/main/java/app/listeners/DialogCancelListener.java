package app.listeners;

import android.content.DialogInterface;

import app.core.EditTextAlert;
import app.buzzer.BonusFragment;
import app.buzzer.BuzzFragment;
import com.bribero.ezbuzzer.HostActivity;

/**
 * Kinds 1, 2 and default hide the keyboard and cancel the dialog. The constructor takes (holder,
 * kind).
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditTextAlert holder;

    public DialogCancelListener(EditTextAlert holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 1: {
                EditTextAlert editTextAlert = this.holder;
                byte[] localAddress = HostActivity.localAddress;
                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 2: {
                EditTextAlert editTextAlert = this.holder;
                String tag = BuzzFragment.TAG;
                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 0: {
                // only hides the keyboard; the dialog is left to close itself
                EditTextAlert editTextAlert = this.holder;
                byte[] localAddress = HostActivity.localAddress;
                editTextAlert.hideKeyboard();
            }
            break;
            default: {
                EditTextAlert editTextAlert = this.holder;
                String tag = BonusFragment.TAG;

                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
        }
    }
}
