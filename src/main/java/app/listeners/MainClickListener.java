package app.listeners;

import com.bribero.ezbuzzer.MainActivity;

public final class MainClickListener implements android.view.View.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        // screenOpening is set before openScreen, so repeated taps open nothing more until the flag
        // is cleared. Mode 0 opens screen 2; any other mode opens screen 3.
        switch (mode) {
            case 0:
                if (!activity.screenOpening) {
                    activity.screenOpening = true;
                    activity.openScreen(2);
                }
                break;
            default:
                if (!activity.screenOpening) {
                    activity.screenOpening = true;
                    activity.openScreen(3);
                }
                break;
        }
    }
}
