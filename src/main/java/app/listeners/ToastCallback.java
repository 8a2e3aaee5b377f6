package app.listeners;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;

import events.EventEmitter;

import ui.CompatActivity;

public final class ToastCallback implements EventEmitter.Listener {
    public final int kind;
    public final CompatActivity owner;

    public ToastCallback(CompatActivity owner, int kind){
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onEvent(Object[] args){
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
