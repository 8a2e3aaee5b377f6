package app.buzzer;

import android.os.Bundle;
import android.support.v4.media.b_2;
import android.view.View;

/**
 * kind 0 clears the buzz result. Any other kind sends a wrong answer worth the points shown on the
 * wrong button.
 */
public final class BuzzButtonListener implements View.OnClickListener {
    public final int kind;
    public final BuzzerFragment fragment;

    public BuzzButtonListener(BuzzerFragment buzzerFragment, int kind) {
        this.kind = kind;
        this.fragment = buzzerFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                BuzzerFragment buzzerFragment = this.fragment;
                String tag = BuzzerFragment.TAG;
                view.performHapticFeedback(1);
                // buzzState is reset before the clear is sent.
                buzzerFragment.scoreModel.buzzState = 0;
                Bundle clearBundle = b_2.g("com.bribero.ezbuzzer.KEY_CATION", "com.bribero.ezbuzzer.ACTION_CLEAR");
                buzzerFragment.getParentFragmentManager().Y(clearBundle, "com.bribero.ezbuzzer.KEY_BUZZ");
                return;
            default:
                BuzzerFragment buzzerFragment2 = this.fragment;
                String tag2 = BuzzerFragment.TAG;
                view.performHapticFeedback(1);
                Bundle bundle = new Bundle();
                bundle.putString("com.bribero.ezbuzzer.KEY_CATION", "com.bribero.ezbuzzer.ACTION_WRONG");
                try {
                    // The wrong button holds a negative number such as "-5", which is recorded as
                    // -5; the " - ? " placeholder throws and opens the value dialog.
                    int parseInt = Integer.parseInt(buzzerFragment2.wrongButton.getText().toString());
                    buzzerFragment2.scoreModel.recordPoints(1, parseInt);
                    bundle.putInt("com.bribero.ezbuzzer.KEY_POINTS", parseInt);
                    buzzerFragment2.getParentFragmentManager().Y(bundle, "com.bribero.ezbuzzer.KEY_BUZZ");
                    // buzzState is reset only after a successful send, and a parse failure leaves
                    // it unchanged.
                    buzzerFragment2.scoreModel.buzzState = 0;
                    return;
                } catch (Exception e) {
                    buzzerFragment2.showValueDialog(false);
                    return;
                }
        }
    }
}
