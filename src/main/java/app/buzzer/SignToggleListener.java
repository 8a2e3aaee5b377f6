/*
 * Toggles a suggestion chip in the buzz panel and copies its value onto the matching button.
 * Negative values go to the wrong button and all others to the right button.
 */
package app.buzzer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

public final class SignToggleListener implements View.OnClickListener {
    public final TextView label;
    public final BuzzFragment fragment;
    public final ViewGroup container;

    public SignToggleListener(BuzzFragment buzzerFragment, TextView textView, FlexboxLayout flexboxLayout) {
        this.fragment = buzzerFragment;
        this.label = textView;
        this.container = flexboxLayout;
    }

    @Override
    public final void onClick(View view) {
        BuzzFragment buzzerFragment = this.fragment;
        TextView textView = this.label;
        ViewGroup viewGroup = this.container;
        try {
            int value = Integer.parseInt(textView.getText().toString());
            // Tapping an already selected chip deselects it and puts the placeholder back on its
            // button.
            if (textView.isSelected()) {
                textView.setSelected(false);
                if (value < 0) {
                    buzzerFragment.wrongButton.setText(" - ? ");
                } else {
                    buzzerFragment.rightButton.setText(" + ? ");
                }
            } else {
                // Deselects every sibling so only one chip stays selected. Every child must be a
                // TextView.
                for (int index = 0; index < viewGroup.getChildCount(); index++) {
                    ((TextView) viewGroup.getChildAt(index)).setSelected(false);
                }
                textView.setSelected(true);
                if (value < 0) {
                    // For example, -5 shows "-5" and 5 shows "+5". The plus is added by hand
                    // because String.valueOf adds none.
                    buzzerFragment.wrongButton.setText(String.valueOf(value));
                } else {
                    buzzerFragment.rightButton.setText("+" + value);
                }
            }
        } catch (Exception e) {
            // A chip label that is not a number is only logged, and no selection changes.
            Log.i(BuzzFragment.TAG, e.toString());
        }
    }
}
