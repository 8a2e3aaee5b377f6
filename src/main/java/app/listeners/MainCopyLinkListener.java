/*
 * Handles two main-screen clicks by mode. Mode 0 starts the activity's billing client connection,
 * with a ProductDetailsListener built with false receiving the setup result. Any other mode copies
 * a fixed link to the clipboard and confirms it with a long toast.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.R;

public final class MainCopyLinkListener implements android.view.View.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainCopyLinkListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (mode) {
            case 0:
                BillingManager helper = activity.billingHelper;
                helper.billingClient.startConnection(new ProductDetailsListener(helper, false));
                break;
            default:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", "https://apps.example/app/id0000000000");
                // The copy happens before the toast. The toast is skipped while the activity is
                // finishing, and failures showing it are only logged, so the clip stays set either
                // way.
                clipboard.setPrimaryClip(clip);
                try {
                    if (!activity.isFinishing()) {
                        Toast.makeText(activity, R.string.link_copied, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.i("MainActivity", "Can't show message.");
                }
                break;
        }
    }
}
