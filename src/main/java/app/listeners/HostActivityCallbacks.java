package app.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.HostService;

/**
 * Callbacks of {@link HostActivity}: an activity result, an observer of an
 * integer state and the handling of answer results passed in a {@link Bundle}.
 */
public final class HostActivityCallbacks implements androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>,
        Observer<Integer>,
        androidx.fragment.app.FragmentResultListener {

    /**
     * Every callback below reads and writes this activity's fields directly and keeps no state of
     * its own.
     */
    public final HostActivity activity;

    public HostActivityCallbacks(@NonNull HostActivity activity) {
        this.activity = activity;
    }

    // === androidx.activity.result.ActivityResultCallback ===

    /**
     * Activity result: delegates to {@link HostActivity#finishIfStarted()}.
     */
    @Override
    public void onActivityResult(androidx.activity.result.ActivityResult result) {
        // The result object is never inspected, so every activity result leads to the same call.
        activity.finishIfStarted();
    }

    // === androidx.lifecycle.Observer<Integer> ===

    /**
     * State 1 moves the model from state 0 to 4 and, in state 4, sends
     * {@link HostService#PAUSE_TAG} to the device at {@link HostActivity#localAddress}.
     *
     * <p>State 2, while the model is in state 4, sends the current state to the
     * clients via {@link HostService} and resets the model to state 0.
     */
    @Override
    public void onChanged(@NonNull Integer state) {
        if (state == 1) {
            // Only a model at 0 is advanced. A model already at 4 still reaches the send below,
            // and any other state skips both steps.
            if (activity.gameState.phase == 0) {
                activity.gameState.setPhase(4);
            }

            // This is checked again after the transition, so a single state-1 event can both
            // advance from 0 and send the pause.
            if (activity.gameState.phase == 4) {
                activity.buzzViewModel.setBuzzState(1);
                // Without a service or an adapter the display still changes, but nothing is sent
                // to the device.
                if (activity.hostService != null && activity.bluetoothAdapter != null) {
                    activity.hostService.onDataReceived(activity.bluetoothAdapter.getRemoteDevice(HostActivity.localAddress),
                            HostService.PAUSE_TAG);
                }
            }
        }

        // State 2 is ignored unless the model is at 4, so it never resets a model that state 1 did
        // not advance.
        if (state == 2 && activity.gameState.phase == 4) {
            activity.buzzViewModel.setBuzzState(0);
            // The model is reset below even when no service is present and nothing was sent.
            if (activity.hostService != null) {
                activity.hostService.updateAllPlayers(true, activity.keepPlayerScore(),
                        activity.gameState.teamCount() > 0);
            }

            // Reset the model state
            activity.gameState.setPhase(0);
        }
    }

    // === androidx.fragment.app.FragmentResultListener ===

    /**
     * Answer result callback.
     *
     * <p>Handles three actions:
     * <ul>
     *   <li>CLEAR → post "Clear", cancel the answer timeout, reset the round
     *   <li>RIGHT → cancel the answer timeout, add the points, post them, reset the round
     *   <li>WRONG → like RIGHT, but the round is reset with the lock-wrong-player preference
     * </ul>
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle extras) {
        // When the action key is absent, none of the steps below run, including the visibility
        // changes.
        String action = extras.getString("com.bribero.ezbuzzer.KEY_CATION");
        // This is read once before branching. CLEAR and WRONG pass it to resetRound, while RIGHT
        // always passes false.
        boolean lockWrongPlayer = activity.preferences.getBoolean(activity.getString(R.string.pref_lockWrongPlayer), false);

        if (action != null) {
            // A missing points entry reads as 0, which RIGHT and WRONG then add and post as "0".
            int points = extras.getInt("com.bribero.ezbuzzer.KEY_POINTS");

            activity.clearButton.setVisibility(View.VISIBLE);

            // Show bonus button if bonus points are enabled in settings
            if (activity.preferences.getString(activity.getString(R.string.pref_bonusPoints), "1").equals("1"))
                activity.bonusButton.setVisibility(View.VISIBLE);

            // The actions are distinct strings, so at most one branch runs. Each branch cancels
            // the pending answer timeout before resetting the round.
            if (action.equals("com.bribero.ezbuzzer.ACTION_CLEAR")) {
                activity.postScore("buzz_points", "Clear");
                activity.handler.removeCallbacks(activity.answerTimeoutTask);
                activity.resetRound(lockWrongPlayer);
            }

            // Right answers
            if (action.equals("com.bribero.ezbuzzer.ACTION_RIGHT")) {
                // Cancelled first so the timeout task cannot also run for an answer that has
                // already been judged.
                activity.handler.removeCallbacks(activity.answerTimeoutTask);
                String hostScore = activity.playerAdapter.addScore(points);
                // A null result skips showPlayerPoints. When keepPlayerScore() is false, "HIDE" is
                // sent instead of the player text.
                if (hostScore != null)
                    activity.buzzViewModel.setScore(!activity.keepPlayerScore() ? "HIDE" : hostScore);
                // The scoreboard is shown only while the bonus count is positive; otherwise "HIDE"
                // is sent.
                activity.buzzViewModel.setRank(activity.gameState.teamCount() > 0 ?
                        activity.playerAdapter.getHostRank() : "HIDE");
                activity.postScore("buzz_points", String.valueOf(points));
                activity.resetRound(false);
            }

            // Wrong answers
            if (action.equals("com.bribero.ezbuzzer.ACTION_WRONG")) {
                activity.handler.removeCallbacks(activity.answerTimeoutTask);
                String hostScore = activity.playerAdapter.addScore(points);
                if (hostScore != null)
                    activity.buzzViewModel.setScore(!activity.keepPlayerScore() ? "HIDE" : hostScore);
                activity.buzzViewModel.setRank(activity.gameState.teamCount() > 0 ?
                        activity.playerAdapter.getHostRank() : "HIDE");
                activity.postScore("buzz_points", String.valueOf(points));
                // This branch differs from RIGHT only in this argument.
                activity.resetRound(lockWrongPlayer);
            }
        }
    }

}
