/*
 * Socket.IO connect-error listener that, by kind, posts an error task with code 1 to the owning
 * screen's UI thread: HostTask for a host, PlayerErrorRunnable for a player.
 */
package app.listeners;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;

import io.socket.emitter.Emitter;

import androidx.appcompat.app.AppCompatActivity;

public final class SocketConnectErrorListener implements Emitter.Listener {
    public final int kind;
    public final AppCompatActivity owner;

    public SocketConnectErrorListener(AppCompatActivity owner, int kind){
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void call(Object... args){
        // Kind 0 needs a HostActivity owner and any other kind a PlayerActivity, or the cast
        // throws ClassCastException; the event's args are ignored.
        switch (this.kind) {
            case 0: HostActivity activity = (HostActivity) this.owner;
                activity.runOnUiThread(new HostTask(activity, 1));
                break;
            default:
                PlayerActivity player = (PlayerActivity) owner;
                player.runOnUiThread(new PlayerErrorRunnable(player, 1));
                break;
        }
    }
}
