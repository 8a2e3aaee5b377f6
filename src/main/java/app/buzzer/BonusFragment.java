/*
 * Builds the bonus screen from a shared BonusViewModel: a points button, a spinner for choosing
 * the awardee among the players, and up to five suggestion chips taken from the bonus values
 * recorded most often. onCreateView must run first, because it sets prefs and viewModel, which
 * onViewCreated and the listeners read through the public fields. Results leave through the parent
 * fragment manager under the KEY_BONUS request key. Destroying the fragment resets the view
 * model's roundState to 0.
 */
package app.buzzer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bribero.ezbuzzer.R;
import com.google.android.flexbox.FlexboxLayout;

import app.listeners.ButtonClickDispatcher;

import ble.gatt.GattConnection;

import comparators.OrderComparator;

import viewmodel.BonusViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class BonusFragment extends Fragment {
    public static final String TAG = BonusFragment.class.getSimpleName();
    public Spinner awardeeSpinner;
    public SharedPreferences prefs;
    public TextView pointsInput;
    public TextView recentValues;
    public BonusViewModel viewModel;
    public FlexboxLayout suggestionsRight;

    /**
     * Pairs a recorded bonus value with the number of times it was recorded, so the map entries
     * can be sorted by count.
     */
    public static final class ValueCount {
        public int value;
        public int count;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The view model is scoped to the activity, so its counts, players and last player are
        // shared with the activity's other fragments and outlive this fragment.
        this.viewModel = new ViewModelProvider(requireActivity()).get(BonusViewModel.class);
        return layoutInflater.inflate(R.layout.fragment_bonus, viewGroup, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destorying Bonus!");
        // Guards against a destroy that happens before onCreateView has set the view model.
        if (this.viewModel != null) {
            this.viewModel.roundState = 0;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.pointsInput = view.findViewById(R.id.btnRight);
        // Kind 0 makes a tap on the points button send the award, or ask for a value when none is
        // set.
        this.pointsInput.setOnClickListener(new ButtonClickListener(this, 0));
        Spinner spinner = view.findViewById(R.id.spnBonusWinner);
        this.awardeeSpinner = spinner;
        spinner.setOnItemSelectedListener(new AwardeeSelectedListener(this));
        ((TextView) view.findViewById(R.id.btnCancel)).setOnClickListener(new ButtonClickDispatcher(this, 3));
        this.suggestionsRight = view.findViewById(R.id.viewSuggestionsRight);
        this.recentValues = view.findViewById(R.id.txtRecentValues);
        // Copies each map entry into a ValueCount, and a missing count becomes 0.
        HashMap<Integer, Integer> counts = this.viewModel.bonusValueCounts;
        ArrayList valueCounts = new ArrayList();
        for (Integer next : counts.keySet()) {
            ValueCount valueCount = new ValueCount();
            valueCount.value = next.intValue();
            Integer count = counts.get(next);
            if (count != null) {
                count = count.intValue();
            } else {
                count = 0;
            }
            valueCount.count = count.intValue();
            valueCounts.add(valueCount);
        }
        // Most used values first, keep the top five
        Collections.sort(valueCounts, new SortComparator(0));
        ArrayList topValues = new ArrayList();
        // Keeps at most five values. For example, counts {10:4, 5:2, 20:7} sort by count to 20,
        // 10, 5, and all three are kept. They are then re-sorted with OrderComparator, so the
        // chips are not shown in count order.
        for (int index = 0; index < 5 && index < valueCounts.size(); index++) {
            topValues.add(Integer.valueOf(((ValueCount) valueCounts.get(index)).value));
        }
        Collections.sort(topValues, new OrderComparator(1));
        // The bonus-points preference defaults to "1". With "1", a clear action goes to the parent
        // under KEY_BONUS as soon as the view is built.
        String string = this.prefs.getString(getString(R.string.pref_bonusPoints), "1");
        if (string.equals("1")) {
            Bundle clearBundle = new Bundle();
            clearBundle.putString("com.bribero.ezbuzzer.KEY_CATION", "com.bribero.ezbuzzer.ACTION_CLEAR");
            getParentFragmentManager().setFragmentResult("com.bribero.ezbuzzer.KEY_BONUS", clearBundle);
        }
        // Any setting other than "3" asks for players in mode 1 and falls back to mode 0 when that
        // list is empty. The setting "3" uses mode 0 directly.
        int mode = !string.equals("3") ? 1 : 0;
        ArrayList players = this.viewModel.getPlayers(mode);
        if (players.size() == 0 && mode == 1) {
            players = this.viewModel.getPlayers(0);
        }
        GattConnection[] playerArray = (GattConnection[]) players.toArray(new GattConnection[0]);
        ArrayAdapter arrayAdapter = new ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, playerArray);
        Log.i(TAG, "Adapter children: " + arrayAdapter.getCount());
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.awardeeSpinner.setAdapter(arrayAdapter);
        // The spinner is given an adapter and an initial selection. The delayed task below runs
        // 200 ms later on this thread's looper.
        this.awardeeSpinner.setSelection(Integer.MIN_VALUE, true);
        new Handler().postDelayed(new androidx.activity.ScreenTask(this, 9), 200);

        // Every position whose player equals the last player, directly or through resolvePlayer,
        // posts its own selection 200 ms later. That selection runs after the immediate
        // setSelection call above.
        for (int position = 0; position < playerArray.length; position++) {
            GattConnection gattConnection = playerArray[position];
            GattConnection lastPlayer = this.viewModel.lastPlayer;
            // resolvePlayer must return non-null here, or equals throws.
            if (gattConnection.equals(lastPlayer) || this.viewModel.resolvePlayer(lastPlayer).equals(gattConnection)) {
                new Handler().postDelayed(new DelayedAction(position, 0, this), 200);
            }
        }
        FlexboxLayout flexboxLayout = this.suggestionsRight;
        if (getView() != null) {
            // Clear the list first
            flexboxLayout.removeAllViews();
            for (int index = 0; index < topValues.size(); index++) {
                // Each chip is inflated without a parent and added with wrap-content size and
                // 5-pixel margins.
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.suggestion_right, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                textView.setText(String.valueOf(topValues.get(index)));
                flexboxLayout.addView(textView, layoutParams);
                // The listener gets the chip and its container so it can deselect the sibling
                // chips.
                textView.setOnClickListener(new SuggestionClickListener(this, textView, flexboxLayout));
            }
            // The label shows only when there are suggestions.
            if (topValues.size() > 0) {
                // With no recorded values the container is left empty and the label is hidden.
                this.recentValues.setVisibility(View.VISIBLE);
            } else {
                this.recentValues.setVisibility(View.GONE);
            }
        }
    }
}
