/*
 * Handles two kinds of BuzzFragment button tap. Kind 0 clears the round, and any other kind sends
 * a wrong-answer deduction. Both post bundles to the parent fragment manager under the KEY_BUZZ
 * request key, tagged by action, and both reset scoreModel.roundState, but at different points.
 */
package app.buzzer;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;

public final class BuzzButtonListener implements View.OnClickListener {
    public final int kind;
    public final BuzzFragment fragment;

    public BuzzButtonListener(BuzzFragment buzzerFragment, int kind) {
        this.kind = kind;
        this.fragment = buzzerFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                BuzzFragment buzzerFragment = this.fragment;
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // roundState is reset before the clear is sent.
                buzzerFragment.scoreModel.roundState = 0;
                Bundle clearBundle = new Bundle();
                clearBundle.putString("com.bribero.ezbuzzer.KEY_CATION", "com.bribero.ezbuzzer.ACTION_CLEAR");
                buzzerFragment.getParentFragmentManager().setFragmentResult("com.bribero.ezbuzzer.KEY_BUZZ", clearBundle);
                return;
            default:
                BuzzFragment buzzerFragment2 = this.fragment;
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Bundle bundle = new Bundle();
                bundle.putString("com.bribero.ezbuzzer.KEY_CATION", "com.bribero.ezbuzzer.ACTION_WRONG");
                try {
                    // The wrong button's own label carries the value. For example, "-10" parses to
                    // -10, is recorded with type 1 and is sent as points. The placeholder " - ? "
                    // fails to parse.
                    int points = Integer.parseInt(buzzerFragment2.wrongButton.getText().toString());
                    buzzerFragment2.scoreModel.recordPoints(1, points);
                    bundle.putInt("com.bribero.ezbuzzer.KEY_POINTS", points);
                    buzzerFragment2.getParentFragmentManager().setFragmentResult("com.bribero.ezbuzzer.KEY_BUZZ", bundle);
                    // roundState is reset only after a successful send, and a parse failure leaves
                    // it unchanged.
                    buzzerFragment2.scoreModel.roundState = 0;
                    return;
                } catch (Exception e) {
                    // On a parse failure nothing is recorded or sent. A value dialog is opened
                    // instead.
                    buzzerFragment2.showValueDialog(false);
                    return;
                }
        }
    }
}
