/*
 * Buzz screen for scoring the player who buzzed. It labels the right and wrong buttons with fixed
 * values or a question mark, and lists up to five most-used values as tappable suggestions.
 * onCreateView fetches the preferences and two activity-scoped models. onViewCreated wires the
 * listeners, keeps the buttons unclickable until a task posted after the long animation time, and
 * fills in the name and suggestions. onResume refreshes the button labels.
 */
package app.buzzer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bribero.ezbuzzer.R;
import com.google.android.flexbox.FlexboxLayout;
import app.listeners.ButtonClickDispatcher;
import app.listeners.DialogCancelListener;
import comparators.OrderComparator;
import app.core.EditTextAlert;
import viewmodel.BonusViewModel;
import viewmodel.BuzzerViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Buzz screen with right, wrong and clear buttons, plus suggestions of recently used score values.
 */
public class BuzzFragment extends Fragment  {
    /** For logging. */
    public static final String TAG = BuzzFragment.class.getSimpleName();
    /** Leaderboard tracking. */
    public BonusViewModel scoreModel;
    /** List of existing value suggestions. */
    public FlexboxLayout wrongSuggestions;
    /** List of existing value suggestions. */
    public FlexboxLayout rightSuggestions;
    /** Label for recent values label. */
    public TextView recentValues;
    /** Preferences manager. */
    public SharedPreferences prefs;
    /** Game info. */
    public BuzzerViewModel gameModel;
    /** Name of player. */
    public TextView playerNameView;
    /** Button that signals a player is choosing wrong. */
    public TextView wrongButton;
    /** Button that signals a player is choosing correctly. */
    public TextView rightButton;
    /** Command the buzzer to reset. */
    public TextView clearButton;

    /**
     * Dropdown to selected player value.
     * @param adjustment positive value for right player
     */
    public final void showValueDialog(boolean adjustment) {
        // With no activity there is no context for the dialog, so nothing opens.
        if (getActivity() == null)
            return;

        EditTextAlert valueDialog = new EditTextAlert(getActivity(), "");
        valueDialog.setTitle(R.string.enter_value);
        valueDialog.applyInputType(InputType.TYPE_CLASS_NUMBER);
        // The adjustment flag travels with the dialog to its OK listener. The number input type
        // limits entry to digits.
        valueDialog.setPositiveButton(android.R.string.ok, new ValueDialogListener(this, valueDialog, adjustment));
        valueDialog.setNegativeButton(android.R.string.cancel, new DialogCancelListener(valueDialog, 2));
        valueDialog.show();
    }

    /**
     * This metric is used in the scroll view; it helps player's quickly adjust scores.
     *
     * @param key key for the statistic needed
     * @return up to five of the values used most in this game
     */
    public final ArrayList<Integer> topValues(int key) {
        HashMap<Integer, Integer> oldValues;
        // Keys 0, 1 and 2 choose the right, wrong and bonus counts. Any other key uses an empty
        // map, which gives an empty result.
        switch (key) {
            case 0:
                oldValues = scoreModel.rightValueCounts;
                break;
            case 1:
                oldValues = scoreModel.wrongValueCounts;
                break;
            case 2:
                oldValues = scoreModel.bonusValueCounts;
                break;
            default:
                oldValues = new HashMap<>();
        }
        ArrayList<ValueCount> counted = new ArrayList<>();
        for (Integer value : oldValues.keySet()) {
            ValueCount newCount = new ValueCount();
            newCount.value = value;
            Integer countInt = oldValues.get(value);
            // A missing count is treated as zero rather than unboxing null.
            newCount.count = countInt != null ? countInt : 0;
            counted.add(newCount);
        }

        // Entries are ranked by the comparator, then at most the first five values are kept. For
        // example, seven distinct values yield five, and three yield three.
        Collections.sort(counted, new OrderComparator(2));
        ArrayList<Integer> topScores = new ArrayList<>();
        for (int index = 0; index < 5; index++) {
            if (index < counted.size()) {
                topScores.add(counted.get(index).value);
            }
        }

        // The kept values are sorted again with a separate comparator before being returned.
        Collections.sort(topScores, new ScoreComparator(0));
        return topScores;
    }

    /**
     * Toggle tappability of buttons to buzz for right/wrong/clear.
     * @param toggle value to set button settings to
     */
    public final void setButtonsClickable(boolean toggle) {
        // If any of the three buttons has not been found yet, none of them changes, so they stay
        // in step.
        if (rightButton == null || wrongButton == null || clearButton == null)
            return;

        rightButton.setFocusable(toggle);
        rightButton.setClickable(toggle);
        wrongButton.setFocusable(toggle);
        wrongButton.setClickable(toggle);
        clearButton.setFocusable(toggle);
        clearButton.setClickable(toggle);
    }

    /**
     * Add controls for recent buzzes (easy repeat entry).
     * @param values to display
     * @param destinationView where to show
     */
    public final void showSuggestions(List<Integer> values, final FlexboxLayout destinationView) {
        // Does nothing until the fragment has a view.
        if (getView() == null)
            return;

        destinationView.removeAllViews();
        for (int index = 0; index < values.size(); index++) {
            // Negative values use the wrong-style layout and all others the right style; for
            // example, -5 gets the wrong style while 0 and 10 get the right style.
            int id = (values.get(index) < 0) ? R.layout.suggestion_wrong : R.layout.suggestion_right;
            TextView suggestButton = (TextView) getLayoutInflater().inflate(id, null);
            LinearLayout.LayoutParams suggestLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            suggestLayout.setMargins(5, 5, 5, 5);
            suggestButton.setText(String.valueOf(values.get(index)));
            destinationView.addView(suggestButton, suggestLayout);
            // Each suggestion gets its own listener holding that button and its container.
            suggestButton.setOnClickListener(new SignToggleListener(this, suggestButton, destinationView));
        }

        // The recent values label is only ever made visible here, never hidden. It appears when
        // the container's points mode is "3" and at least one suggestion was added. onViewCreated
        // hides it beforehand.
        if (prefs.getString(getString(R.string.pref_rightPoints), "1").equals("3") && destinationView == rightSuggestions) {
            if (values.size() > 0) {
                recentValues.setVisibility(View.VISIBLE);
            }
        }
        if (prefs.getString(getString(R.string.pref_wrongPoints), "1").equals("3") && destinationView == wrongSuggestions) {
            if (values.size() > 0) {
                recentValues.setVisibility(View.VISIBLE);
            }
        }

    }

    /** Ensure right/wrong buttons show correctly. */
    public final void updateScoreViews() {
        if (prefs == null)
            return;

        // Both buttons show when there is at least one team or the keep-player-score preference is
        // on, which defaults to true. Otherwise both are removed from the layout.
        boolean usePlayerScore = (scoreModel.teamCount() > 0)
                || prefs.getBoolean(getString(R.string.pref_keep_player_score), true);
        if (usePlayerScore) {
            rightButton.setVisibility(View.VISIBLE);
            wrongButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
            wrongButton.setVisibility(View.GONE);
        }

        // Points mode "1" shows the stored fixed value, with a plus sign added for right; the
        // wrong value is shown as stored. Any other mode shows a question-mark label.
        if (prefs.getString(getString(R.string.pref_rightPoints), "1").equals("1")) {
            String plus = "+" + prefs.getString(getString(R.string.pref_rightValue), getString(R.string.default_right_value));
            rightButton.setText(plus);
        } else {
            rightButton.setText("+ ? ");
        }
        if (prefs.getString(getString(R.string.pref_wrongPoints), "1").equals("1")) {
            String minus = prefs.getString(getString(R.string.pref_wrongValue), getString(R.string.default_wrong_value));
            wrongButton.setText(minus);
        } else {
            wrongButton.setText(" - ? ");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        super.onCreateView(inflater, parent, savedState);
        // Both models come from the activity's provider, so they are shared with other fragments
        // of that activity and outlive this view.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        scoreModel = new ViewModelProvider(requireActivity()).get(BonusViewModel.class);

        gameModel = new ViewModelProvider(requireActivity()).get(BuzzerViewModel.class);

        return inflater.inflate(R.layout.fragment_buzz, parent, false);
    }

    @Override
    public final void onResume() {
        super.onResume();

        updateScoreViews();
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedState) {
        super.onViewCreated(rootView, savedState);

        playerNameView = rootView.findViewById(R.id.txtPlayerName);

        clearButton = rootView.findViewById(R.id.btnClear);
        clearButton.setOnClickListener(new BuzzButtonListener(this, 0));

        // scroll area listener
        rootView.findViewById(R.id.viewBuzzScroll).setOnClickListener(new ButtonClickListener(this, 1));

        boolean lockWrongPlayer = prefs.getBoolean(getString(R.string.pref_lockWrongPlayer), false);
        String clearText = lockWrongPlayer ? getString(R.string.close) : getString(R.string.clear);
        clearButton.setText(clearText);

        rightButton = rootView.findViewById(R.id.btnRight);
        rightButton.setOnClickListener(new ButtonClickDispatcher(this, 4));
        wrongButton = rootView.findViewById(R.id.btnWrong);
        wrongButton.setOnClickListener(new BuzzButtonListener(this, 1));

        // Buttons start unclickable, and a task is posted to run once the system's long animation
        // duration has passed.
        setButtonsClickable(false);
        Runnable action = new androidx.activity.OwnerTask(this, 5);
        new Handler().postDelayed(action, getResources().getInteger(android.R.integer.config_longAnimTime));

        rightSuggestions = rootView.findViewById(R.id.viewSuggestionsRight);
        wrongSuggestions = rootView.findViewById(R.id.viewSuggestionsWrong);
        recentValues = rootView.findViewById(R.id.txtRecentValues);

        updateScoreViews();
        // Sets the shared round state to 1 each time this view is created.
        scoreModel.roundState = 1;
        // Falls back to a generic label when no player has buzzed.
        String playerTitle = scoreModel.buzzedPlayer == null ? getString(R.string.unknown_player) : scoreModel.buzzedPlayer.describe(false);
        playerNameView.setText(playerTitle);

        ArrayList<Integer> rightValues = topValues(0);
        ArrayList<Integer> wrongValues = topValues(1);

        // The label is hidden first so that showSuggestions can reveal it only when a matching
        // mode has values.
        recentValues.setVisibility(View.GONE);

        // Suggestions use the same team-or-preference condition as the buttons. In fixed-value
        // mode "1" the container is emptied instead. If the condition fails, both containers keep
        // what they held.
        if (prefs.getBoolean(getString(R.string.pref_keep_player_score), true)
                || scoreModel.teamCount() > 0) {
            if (!prefs.getString(getString(R.string.pref_rightPoints), "1").equals("1")) {
                showSuggestions(rightValues, rightSuggestions);
            } else {
                rightSuggestions.removeAllViews();
            }

            if (!prefs.getString(getString(R.string.pref_wrongPoints), "1").equals("1")) {
                showSuggestions(wrongValues, wrongSuggestions);
            } else {
                wrongSuggestions.removeAllViews();
            }
        }
    }

    /** Convenience class to count common scores. */
    public static final class ValueCount {
        /** Player score. */
        public int value;

        /** Number of times seen. */
        public int count;
    }
}
