/*
 * Responds to a choice in the bonus awardee spinner. It restyles the spinner's collapsed text and
 * saves the chosen position in the fragment's shared preferences under a fixed key.
 */
package app.buzzer;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bribero.ezbuzzer.R;

import androidx.core.content.ContextCompat;

public final class AwardeeSelectedListener implements AdapterView.OnItemSelectedListener {
    public final BonusFragment fragment;

    public AwardeeSelectedListener(BonusFragment bonusFragment) {
        this.fragment = bonusFragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        StringBuilder message = new StringBuilder("Child Count: ");
        message.append(adapterView.getChildCount());
        Log.i(BonusFragment.TAG, message.toString());
        // The spinner can have no child views yet, so the restyle is skipped then. Child 0 must be
        // a TextView or the cast throws.
        if (adapterView.getChildCount() > 0) {
            ((TextView) adapterView.getChildAt(0)).setTextColor(ContextCompat.getColor(this.fragment.awardeeSpinner.getContext(), R.color.colorTextPrimary));
            ((TextView) adapterView.getChildAt(0)).setTextSize(25.0f);
        }
        // apply writes the index in the background without blocking the UI thread.
        SharedPreferences.Editor edit = this.fragment.prefs.edit();
        edit.putInt("com.bribero.ezbuzzer.KEY_AWARDEE_INDEX", position);
        edit.apply();
    }

    /**
     * Nothing is stored when the selection is cleared, so the last saved index stays.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
