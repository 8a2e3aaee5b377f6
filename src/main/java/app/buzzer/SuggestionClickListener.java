/*
 * Toggles a bonus suggestion chip and writes its value onto BonusFragment's points button as "+n".
 * ButtonClickListener later parses that text when the award is sent.
 */
package app.buzzer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

public final class SuggestionClickListener implements View.OnClickListener {
    public final TextView label;
    public final BonusFragment fragment;
    public final ViewGroup container;

    public SuggestionClickListener(BonusFragment bonusFragment, TextView textView, FlexboxLayout flexboxLayout) {
        this.fragment = bonusFragment;
        this.label = textView;
        this.container = flexboxLayout;
    }

    @Override
    public final void onClick(View view) {
        BonusFragment bonusFragment = this.fragment;
        TextView textView = this.label;
        ViewGroup viewGroup = this.container;
        try {
            int value = Integer.parseInt(textView.getText().toString());
            // A second tap on the selected chip clears it and restores " + ? ", which does not
            // parse. The next award tap therefore opens the value dialog.
            if (textView.isSelected()) {
                textView.setSelected(false);
                bonusFragment.pointsInput.setText(" + ? ");
                return;
            }
            // Deselects all siblings so only one chip stays selected. A label that is not a number
            // changes nothing.
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                ((TextView) viewGroup.getChildAt(index)).setSelected(false);
            }
            textView.setSelected(true);
            bonusFragment.pointsInput.setText("+" + value);
        } catch (Exception ignored) {
        }
    }
}
