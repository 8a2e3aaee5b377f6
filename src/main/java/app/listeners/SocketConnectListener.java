/*
 * Socket.IO connect-event listener that hands the owning screen a runnable on its UI thread:
 * HostActivityRunnable with code 0 for the host, PlayerTaskRunnable with code 1 for a player.
 */
package app.listeners;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;

import io.socket.emitter.Emitter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Event args are ignored. Kind 0 needs a HostActivity owner and any other kind a PlayerActivity,
 * or the cast throws.
 */
public final class SocketConnectListener implements Emitter.Listener {
    public final int kind;
    public final AppCompatActivity owner;

    public SocketConnectListener(AppCompatActivity owner, int kind){
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void call(Object... args){
        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts
        // it, so the screen is only touched from that thread.
        switch (this.kind){
            case 0: HostActivity activity = (HostActivity) this.owner;
                activity.runOnUiThread(new HostActivityRunnable(activity, 0));
                break;
            default: PlayerActivity player = (PlayerActivity) this.owner;
                player.runOnUiThread(new PlayerTaskRunnable(player, 1));
                break;
        }
    }
}
