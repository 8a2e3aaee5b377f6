/*
 * Runs a countdown timer whose state lives in an activity-scoped BonusViewModel: timerState is 0
 * stopped, 1 running, 2 paused or 3 expired, and timerStart holds the shown "MM:SS" text.
 * toggleTimer moves between states and posts the first tick on a main-looper Handler. tickTask
 * then parses the displayed text, takes one second off, writes it back to the views and the model,
 * and reposts itself each second until 00:00. At zero it sets state 3, emits 1 on timerEvent and
 * posts resetTask, which plays a sound and schedules two follow-up tasks; toggling from 3 returns
 * to 0 and emits 2. Ticking stops in onDestroyView and resumes in onViewCreated while the model
 * still says running.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bribero.ezbuzzer.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.listeners.ButtonClickDispatcher;
import app.listeners.TimerClickDispatcher;
import app.dispatch.DispatchingCallback;
import app.core.SoundPlayer;
import tasks.DelayedRetryRunnable;
import viewmodel.BonusViewModel;

import java.util.Locale;

public class TimerFragment extends Fragment {
    public static final String TAG = TimerFragment.class.getSimpleName();

    /**
     * Shared with any other fragment of the same activity and kept across view recreation, so
     * state and time outlive this fragment's views.
     */
    public BonusViewModel timerModel;
    public Handler handler;
    public ImageView timerIcon;
    public TextView timerText;
    public TextView minutesText;
    public TextView secondsText;
    public SharedPreferences prefs;
    public View editWindow;
    public FirebaseAnalytics analytics;

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {

            if (timerModel == null) return;

            try {

                // running
                if (timerModel.timerState == 1) {
                    // The displayed text is the source of the time and must be exactly "MM:SS":
                    // for "07:00" seconds come from positions 3 to 5 and minutes from 0 to 2.
                    int seconds = Integer.parseInt(timerText.getText().toString().substring(3, 5));
                    int minutes = Integer.parseInt(timerText.getText().toString().substring(0, 2));

                    if (seconds > 0 || minutes > 0) {
                        seconds--;
                    } if (seconds < 0 && minutes > 0) {
                        minutes--;
                        seconds = 59;
                    }

                    // A fixed locale keeps ASCII digits, so the next tick can parse the text back.
                    String seconds_string = String.format(Locale.ENGLISH, "%02d", seconds);
                    String minutes_string = String.format(Locale.ENGLISH, "%02d", minutes);

                    String finalTime = minutes_string + ":" + seconds_string;
                    // Writing the model keeps the time when the view is recreated, since
                    // onViewCreated shows timerStart.
                    timerModel.timerStart = finalTime;
                    timerText.setText(finalTime);
                    minutesText.setText(timerText.getText().toString().substring(0,2));
                    secondsText.setText(timerText.getText().toString().substring(3,5));

                    // stopped
                    if (minutes <= 0 && seconds <= 0) {
                        // resetTask runs later on the same main looper, after this run returns, so
                        // it already sees the state 3 set below.
                        handler.post(resetTask);
                        timerModel.timerState = 3;
                        updateTimerIcon();
                        if (timerModel.timerEvent == null) {
                            timerModel.timerEvent = new MutableLiveData<>();
                        }
                        // setValue is allowed here because the handler runs on the main thread.
                        timerModel.timerEvent.setValue(1);

                    } else {
                        // Rescheduling only from inside the running branch means a pause ends the
                        // chain: the next tick sees state 2 and posts nothing.
                        handler.postDelayed(this, 1000);
                    }
                }

            } catch (Exception e) {
                // Any parse or view failure is logged and the chain ends, because no further tick
                // is posted.
                Log.i(TAG, "Timer Exception: " + e);
            }
        }
    };

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {

            // Does nothing if the state has already left 3 by the time this runs.
            if (timerModel.timerState == 3) {
                // schedule follow-up tasks after 1.2 s and 2.4 s
                SoundPlayer.playTimerExpired();
                handler.postDelayed(new androidx.activity.ScreenTask(TimerFragment.this, 11), 1200);
                handler.postDelayed(new DelayedRetryRunnable(TimerFragment.this, 7), 2400);
            }
        }
    };

    // save the displayed time as the new start time
    public final void saveTimerStart() {

        // save timer to pref
        SharedPreferences.Editor editor = prefs.edit();
        // Without an activity the editor is dropped unapplied and nothing is saved.
        if (getActivity() == null) return;
        // The saved text is what state 0 and a fresh model read back, with "07:00" as the default.
        editor.putString(getActivity().getString(R.string.pref_timerStart), timerText.getText().toString());
        editor.apply();
        timerModel.timerStart = timerText.getText().toString();
        minutesText.setText(timerText.getText().toString().substring(0,2));
        secondsText.setText(timerText.getText().toString().substring(3,5));
    }

    // start, pause or reset the timer
    public final void toggleTimer() {

        // if running... pause
        if (timerModel.timerState == 1) {
            timerModel.timerState = 2;

        // if paused or stopped... run
        } else if (timerModel.timerState == 0 || timerModel.timerState == 2) {
            timerModel.timerState = 1;

        // if expired... stop
        } else if (timerModel.timerState == 3) {
            // Leaving the expired state goes to stopped, and updateTimerIcon then resets the
            // display to the saved start time.
            timerModel.timerState = 0;
            if (timerModel.timerEvent == null) {
                timerModel.timerEvent = new MutableLiveData<>();
            }
            timerModel.timerEvent.setValue(2);
        }

        // update the button ui
        updateTimerIcon();

        // schedule the first tick
        if (timerModel.timerState == 1) {
            // Only the first tick is posted here, and tickTask schedules the rest. A tick still
            // pending from before a quick pause is dropped, so only one chain runs.
            handler.removeCallbacks(tickTask);
            handler.postDelayed(tickTask, 1000);
        }
    }

    // set play, pause, or stop button icon
    public final void updateTimerIcon() {
        // Each state sets the same drawable on the timer text's left side and on the icon view;
        // states outside 0 to 3 change nothing.
        switch (timerModel.timerState) {
            case 0:
                timerText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(timerText.getContext(), R.drawable.ic_play_circle_outline_48_grey), null, null, null);
                timerIcon.setImageResource(R.drawable.ic_play_circle_outline_48_grey);
                // reset the display to the saved start time
                timerText.setText(prefs.getString(getString(R.string.pref_timerStart), "07:00"));

                break;
            case 1:
                timerText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(timerText.getContext(), R.drawable.ic_pause_circle_outline_48_grey), null, null, null);
                timerIcon.setImageResource(R.drawable.ic_pause_circle_outline_48_grey);

                break;
            case 2:
                timerText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(timerText.getContext(), R.drawable.ic_play_circle_outline_48_grey), null, null, null);
                timerIcon.setImageResource(R.drawable.ic_play_circle_outline_48_grey);

                break;
            case 3:
                timerText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(timerText.getContext(), R.drawable.ic_timer_stop_48_grey), null, null, null);
                timerIcon.setImageResource(R.drawable.ic_timer_stop_48_grey);

                break;
        }
    }

    // inflate the layout and set up prefs, view model and analytics
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        // Reads the same default shared preferences file that SettingsFragment reaches through the
        // androidx PreferenceManager.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        timerModel = new ViewModelProvider(requireActivity()).get(BonusViewModel.class);
        analytics = FirebaseAnalytics.getInstance(requireActivity());
        return view;
    }

    // set up views, listeners and observers
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The main looper lets every posted task touch views directly.
        handler = new Handler(requireActivity().getMainLooper());

        // get references to the views
        timerIcon = view.findViewById(R.id.imgTimer);
        minutesText = view.findViewById(R.id.txtTimerMinutes);
        secondsText = view.findViewById(R.id.txtTimerSeconds);
        editWindow = view.findViewById(R.id.windowEditTimer);
        timerText = view.findViewById(R.id.timer);

        // add click listeners to the timer button, minutes and seconds
        timerText.setOnClickListener(new TimerClickDispatcher(this, 2));
        minutesText.setOnClickListener(new ButtonClickListener(this, 2));
        secondsText.setOnClickListener(new ButtonClickDispatcher(this, 6));

        // load the saved start time if the model has none
        if (timerModel.timerStart == null) {
            timerModel.timerStart = prefs.getString(getString(R.string.pref_timerStart), "07:00");
        }

        // show the current time
        timerText.setText(timerModel.timerStart);
        // These substrings assume timerStart is in "MM:SS" form, as saved or defaulted.
        minutesText.setText(timerText.getText().toString().substring(0,2));
        secondsText.setText(timerText.getText().toString().substring(3,5));
        updateTimerIcon();

        // resume ticking if the timer is running
        if (timerModel.timerState == 1) {
            // onDestroyView removed any tick from the old view, so a single chain resumes here.
            handler.postDelayed(tickTask, 1000);
        }

        if (timerModel.editModeData == null) {
            timerModel.editModeData = new MutableLiveData<>();
        }
        // Observing with the view lifecycle owner stops delivery once this view is destroyed, so a
        // recreated view adds its own observer without the old one firing.
        timerModel.editModeData.observe(getViewLifecycleOwner(), new DispatchingCallback(this, 7));
    }

    // stop ticking on the views that go; onViewCreated starts again on the new ones
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(tickTask);
    }
}
