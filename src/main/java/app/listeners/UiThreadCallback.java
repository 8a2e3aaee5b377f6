/*
 * Socket.IO event listener that moves each event onto the owner activity's UI thread and hands the
 * event arguments unchanged to a task chosen by kind. Kind 0 runs ActionRunnable(2) and kind 1
 * runs LinkStepTask(1), both for a HostActivity. Any other kind runs ActionRunnable(4) for a
 * PlayerActivity, so the owner must match its kind.
 */
package app.listeners;

import app.fonts.ActionRunnable;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;

import io.socket.emitter.Emitter;

import androidx.appcompat.app.AppCompatActivity;

public final class UiThreadCallback implements Emitter.Listener {
    public final int kind;
    public final AppCompatActivity owner;

    public UiThreadCallback(AppCompatActivity owner, int kind){
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void call(Object... args){
        switch (this.kind){
            case 0: HostActivity activity = (HostActivity) this.owner;
                activity.runOnUiThread(new ActionRunnable(2, activity, args));
                break;
            case 1: HostActivity host = (HostActivity) this.owner;
                host.runOnUiThread(new androidx.fragment.app.LinkStepTask(1, host, args));
                break;
            default: PlayerActivity player = (PlayerActivity) this.owner;
                player.runOnUiThread(new ActionRunnable(4, player, args));
                break;
        }
    }
}
