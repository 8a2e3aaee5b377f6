/*
 * Runs one deferred UI step chosen by kind, with owner cast to the matching screen or listener
 * type. Kinds other than 8 to 11 do nothing, and an owner of the wrong type throws
 * ClassCastException when the task runs.
 */
package androidx.activity;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner.
 */
public final class ScreenTask implements Runnable {
    public final Object owner;
    public final int kind;

    public ScreenTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 8: PlayerActivity. 9: BonusFragment. 10: AdLoadListener. 11: TimerFragment.
            case 8:
                // PlayerActivity.onDialogCreated: the builder is shown on the UI thread.
                ((androidx.appcompat.app.AlertDialog.Builder) owner).show();
                break;
            case 9:
                // BonusFragment: the awardee saved by AwardeeSelectedListener is selected again.
                app.buzzer.BonusFragment bonusFragment = (app.buzzer.BonusFragment) owner;
                // When no index was ever saved, the default of 0 selects the first entry.
                int awardee = bonusFragment.prefs.getInt("com.bribero.ezbuzzer.KEY_AWARDEE_INDEX", 0);
                // The list may have shrunk since the index was saved.
                if (awardee < bonusFragment.awardeeSpinner.getCount()) bonusFragment.awardeeSpinner.setSelection(awardee);
                break;
            // loadAds is called on the listener's own owner, so the retry takes the same path as
            // the first banner request.
            case 10:
                // AdLoadListener: the banner is requested again 30 s after an internal error.
                ((app.buzzer.AdLoadListener) owner).owner.loadAds();
                break;
            case 11:
                // TimerFragment: the alarm repeats while the timer is still expired.
                if (((app.buzzer.TimerFragment) owner).timerModel.timerState == 3) app.core.SoundPlayer.playTimerExpired();
                break;
            default:
                break;
        }
    }
}
