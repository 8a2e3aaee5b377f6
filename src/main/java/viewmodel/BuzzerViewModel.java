/*
 * Holds the observable state that the player panel's layout reads. Setters write ObservableFields,
 * so each set makes the bound views rebind. The plain int and boolean fields hold state that the
 * activities read and write directly, and changing them notifies nothing. setBuzzState records the
 * state and also derives the buzzer drawable and status colour from it. setBuzzMessage feeds one
 * text into two fields. The action LiveData stays null until the first setAction call creates it.
 */
package viewmodel;

import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bribero.ezbuzzer.R;

/**
 * Buzzer and UI state of the player panel (fragment_player), taken activity-scoped by
 * PlayerActivity, HostActivity (host-and-play) and their fragments. The observable fields are
 * bound by GameActivityBindingImpl.
 */
public class BuzzerViewModel extends ViewModel {
    // Bound texts: game name, player name, status line, score and rank ("HIDE" hides one).
    public final ObservableField<String> gameName = new ObservableField<>();
    public final ObservableField<String> playerName = new ObservableField<>();
    public final ObservableField<String> statusText = new ObservableField<>();
    public final ObservableField<String> scoreText = new ObservableField<>();
    public final ObservableField<String> rankText = new ObservableField<>();
    public final ObservableField<Integer> pressCount = new ObservableField<>();

    // Bound images: connection icon (0 clears it), buzzer and panel backgrounds, status colour.
    public final ObservableField<Integer> connectionIcon = new ObservableField<>();
    public final ObservableField<Integer> buzzerBackground = new ObservableField<>();
    public final ObservableField<Integer> panelBackground = new ObservableField<>();
    public final ObservableField<Integer> foregroundColor = new ObservableField<>();
    public final ObservableField<Boolean> adsEnabled = new ObservableField<>();

    // Last buzz message shown on the status line.
    public final ObservableField<String> buzzMessage = new ObservableField<>();

    // 0 idle, 1 someone buzzed, 2 you buzzed first, 3 disabled, 4 host found.
    public int buzzState;

    // Host's own buzzer: 0 open, 1 locked out, 2 buzzed, 3 disabled.
    public int mode;

    // 1 buzz pressed, 2 choose game, 0 consumed.
    public MutableLiveData<Integer> action;

    // Number of hosts in reach; from 2 the change-game icon shows.
    public MutableLiveData<Integer> connectedHosts;

    // Own id, with its 0x10/0x11 prefix.
    public byte[] playerId;

    // 0 idle, 1 request pending, 2 granted.
    public int bluetoothRequestState;

    public boolean recreated;
    public boolean buzzed;

    // 1 Bluetooth, 2 web, 3 lost.
    public int connectionStatus;

    public int nameStatus;
    public int adType;
    public boolean hostIsPro;
    public boolean adsDisabled;
    public boolean adShown;
    public String hostSocketId;

    /**
     * Writes the same field as setGameText, so whichever of the two runs last decides the Game
     * row's text.
     */
    public void setGameName(String name) {
        gameName.set(name);
    }

    // The Game row: the joined game's name, or the search animation while there is none.
    public void setGameText(String text) {
        gameName.set(text);
    }

    /**
     * Mirrors the message into statusText, which the layout binds, so the status line always
     * follows the last buzz message as well as buzzMessage itself.
     */
    public void setBuzzMessage(String message) {
        buzzMessage.set(message);
        statusText.set(message);
    }

    // The player's score and rank, each a number or "HIDE".
    public void setScore(String score) {
        // Until the first call scoreText holds null, and the binding test shows that case rendered
        // as 0 rather than hidden.
        scoreText.set(score);
    }

    public void setRank(String rank) {
        rankText.set(rank);
    }

    // Shows the state on the buzzer and in the colour of the status line.
    public void setBuzzState(int state) {
        // The state is stored before the switch, so buzzState keeps even an unknown value such as
        // 7, and that value is then drawn by the default branch.
        buzzState = state;
        switch (state) {
            case 1:
                buzzerBackground.set(R.drawable.bg_buzz_other);
                foregroundColor.set(R.color.buzzOther);
                break;
            case 2:
                buzzerBackground.set(R.drawable.bg_buzz_first);
                foregroundColor.set(R.color.buzzFirst);
                break;
            case 3:
                buzzerBackground.set(R.drawable.bg_buzz_disabled);
                foregroundColor.set(R.color.buzzDisabled);
                break;
            case 4:
                buzzerBackground.set(R.drawable.bg_buzz_found);
                foregroundColor.set(R.color.buzzFound);
                break;
            // Covers 0 and every value outside 1 to 4: the buzzer gets the open background and the
            // status line the open colour.
            default:
                buzzerBackground.set(R.drawable.bg_buzz_open);
                foregroundColor.set(R.color.buzzOpen);
        }
    }

    /**
     * Only stores the value and sets no bound field, so nothing on screen changes here; the host
     * test expects 3 while buzzing is paused and 0 after it resumes.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Creates the LiveData on first use, so action is null before this call; setValue delivers at
     * once to active observers and, being LiveData's synchronous setter, must run on the main
     * thread.
     */
    public void setAction(int value) {
        if (action == null) action = new MutableLiveData<>();
        action.setValue(value);
    }

    public void setNameStatus(int status) {
        nameStatus = status;
    }
}
