package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.MainActivity;

/**
 * Dialog click listener.
 *
 * <ul>
 *   <li>type 0 — calls {@code finishIfStarted()} on the {@link HostActivity}
 *       that owns the given {@link HostActivity.BluetoothStateReceiver}
 *   <li>other types — finishes the given {@link MainActivity}
 * </ul>
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;

    /**
     * The target must match the type. Type 0 needs a HostActivity.BluetoothStateReceiver and any
     * other type a MainActivity; otherwise onClick throws ClassCastException.
     */
    public DialogClickListener(@NonNull Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The clicked button index i is not checked, so every button acts the same.
        switch (type) {
            case 0:
                ((HostActivity.BluetoothStateReceiver) target).hostActivity.finishIfStarted();
                break;
            default:
                Activity target_activity = (MainActivity) target;
                target_activity.finish();
                break;
        }
    }

}
