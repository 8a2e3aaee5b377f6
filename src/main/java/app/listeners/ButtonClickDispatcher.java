/*
 * Routes a view click to one of several screens' actions, picked by the mode given at
 * construction. The owner is cast to the type that mode expects, so a mismatched owner and mode
 * fail with a ClassCastException on the first click. Modes 3 and 4 report to the parent fragment
 * manager through a fragment result bundle that carries an action string. Modes 1 and 2 act on the
 * host screen, either directly or through its list listener. Any mode other than 0 to 5 opens a
 * seconds-entry dialog for the timer.
 */
package app.listeners;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import app.buzzer.BonusFragment;
import app.buzzer.BuzzFragment;
import app.buzzer.HelpFragment;
import app.buzzer.TimerFragment;
import app.core.EditTextAlert;
import com.bribero.ezbuzzer.HelpActivity;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.R;

public final class ButtonClickDispatcher implements android.view.View.OnClickListener {

    /**
     * The mode selects the switch branch in onClick, and the owner must be the type that branch
     * casts it to.
     */
    public final int mode;
    public final Object owner;

    public ButtonClickDispatcher(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (mode) {
            case 0:
                HelpActivity helpActivity = (HelpActivity) owner;
                helpActivity.finish();
                break;
            case 1:
                HostActivity hostActivity = (HostActivity) owner;
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                hostActivity.resetRound(false);
                break;
            case 2:
                PlayerListAdapter.AddTeamViewHolder holder = (PlayerListAdapter.AddTeamViewHolder) owner;
                ((HostResultHandler) holder.adapter.listener).postPlayerAction(3, null);
                break;
            case 3:
                BonusFragment bonusFragment = (BonusFragment) owner;
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // roundState is zeroed before the clear action is passed on.
                bonusFragment.viewModel.roundState = 0;
                Bundle bundle = new Bundle();
                bundle.putString("com.bribero.ezbuzzer.KEY_CATION",
                        "com.bribero.ezbuzzer.ACTION_CLEAR");
                bonusFragment.getParentFragmentManager().setFragmentResult("com.bribero.ezbuzzer.KEY_BONUS", bundle);
                break;
            case 4:
                BuzzFragment buzzFragment = (BuzzFragment) owner;
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // activePoints is restored from lastPoints before the label is parsed, so this
                // restore also happens when parsing fails and the dialog opens instead.
                buzzFragment.scoreModel.activePoints = buzzFragment.scoreModel.lastPoints;
                Bundle buzzBundle = new Bundle();
                buzzBundle.putString("com.bribero.ezbuzzer.KEY_CATION",
                        "com.bribero.ezbuzzer.ACTION_RIGHT");
                // A right-button label that is not an int (empty, text, or out of int range) goes
                // to the catch and opens the value dialog. In that case no points are sent and
                // roundState is left as it was.
                try {
                    int value = Integer.parseInt(buzzFragment.rightButton.getText().toString());
                    buzzFragment.scoreModel.recordPoints(0, value);
                    buzzBundle.putInt("com.bribero.ezbuzzer.KEY_POINTS", value);
                    buzzFragment.getParentFragmentManager().setFragmentResult("com.bribero.ezbuzzer.KEY_BUZZ", buzzBundle);
                    // roundState is cleared only after the result bundle has been passed to the
                    // parent.
                    buzzFragment.scoreModel.roundState = 0;
                } catch (Exception e) {
                    buzzFragment.showValueDialog(true);
                }
                break;
            case 5:
                HelpFragment helpFragment = (HelpFragment) owner;
                // Each tap flips expanded, and updateVisibility applies the new value, so two taps
                // return the panel to where it started.
                helpFragment.expanded = !helpFragment.expanded;
                helpFragment.updateVisibility();
                break;
            default:
                TimerFragment timerFragment = (TimerFragment) owner;
                // timer starts at 0, so an unparsable seconds label puts "0" in the dialog. A
                // label of "45" puts "45" there.
                int timer = 0;
                try {
                    timer = Integer.parseInt(timerFragment.secondsText.getText().toString());
                } catch (Exception e) {
                    Log.i(TimerFragment.TAG, "Conversion failure!");
                }
                final EditTextAlert builder = new EditTextAlert(timerFragment.requireActivity(), String.valueOf(timer));
                builder.setTitle(timerFragment.getString(R.string.change_timer));
                builder.setMessage(R.string.new_seconds);
                // The entry is capped by applyMaxLength(2) and number input. OK hands the builder
                // and fragment to DialogChoiceListener mode 3, and cancel goes to
                // DialogCancelListener mode 1.
                builder.applyMaxLength(2);
                builder.applyInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setPositiveButton(timerFragment.getString(android.R.string.ok),
                        new DialogChoiceListener(3, timerFragment, builder));
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogCancelListener(builder, 1));
                builder.show();
                break;
        }
    }
}
