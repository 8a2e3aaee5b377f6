package app.fonts;

import app.core.AnalyticsLogger;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.util.Log;

import audio.AudioEventListener;

import app.ble.gatt.HostGattCallback;
import app.ble.gatt.PlayerGattCallback;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import components.DeferredProvider;

import decoder.DecoderStats;

import events.MessageSender;

import inject.ValueProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import model.PlayerRecord;
import model.Receiver;

import org.json.JSONObject;

import playback.CompositeTimeline;
import playback.MediaTimeline;
import playback.PlaybackLoop;
import playback.PlaybackState;
import playback.PlayerCore;

import source.PeriodId;

import strictmode.PolicyViolation;
import strictmode.StrictModeChecker;

import util.Checks;
import util.NetworkWatcher;

import video.VideoEventListener;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ActionRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((FontLoader.LoadCallback) target).onFontLoaded((Typeface) argument);
                return;
            case 1:
                {
                    StrictModeChecker.Policy policy = (StrictModeChecker.Policy) target;
                    PolicyViolation violation = (PolicyViolation) argument;
                    // Always fails with a NullPointerException.
                    throw null;
                }
            case 2:
                {
                    HostActivity activity = (HostActivity) target;
                    Object[] args = (Object[]) argument;
                    JSONObject json = (JSONObject) args[0];
                    String action = activity.optJsonString("action", json);
                    String room = activity.optJsonString("room", json);
                    String messageString = activity.optJsonString("messageString", json);
                    byte[] messageBytes = activity.parseByteArrayJson(activity.optJsonString("messageBytes", json));
                    byte[] playerId = activity.parseByteArrayJson(activity.optJsonString("playerId", json));
                    String socketId = activity.optJsonString("playerSocketId", json);
                    HostService service = activity.hostService;
                    PlayerRecord player = null;
                    if (service != null) {
                        Iterator<PlayerRecord> iterator = service.players.values().iterator();
                        while (iterator.hasNext()) {
                            PlayerRecord candidate = iterator.next();
                            if (Arrays.equals(candidate.playerId, playerId) || socketId != null && socketId.equals(candidate.socketId)) {
                                player = candidate;
                                break;
                            }
                        }
                    }
                    if (action.equals("room_joined") && player != null && room.equals(activity.session.roomName)) {
                        player.online = true;
                        player.socketId = socketId;
                        activity.sendSocketMessage("host_id", socketId, new byte[0]);
                        Log.i("HostActivity", "Player " + player.getDisplayName(true) + " is now online! WebId: " + socketId);
                    }
                    if (action.equals("send_bytes") && player != null && room.equals(activity.session.roomName)) {
                        if (socketId != null) {
                            player.socketId = socketId;
                        }
                        byte[] prefix = PlayerService.BUZZ_PREFIX;
                        if (Arrays.equals(Arrays.copyOfRange(messageBytes, 0, prefix.length), prefix)) {
                            // A timestamp follows the prefix; messages not newer than the last one are ignored.
                            if ((messageBytes.length < prefix.length + 8 ? 0L
                                    : ByteBuffer.wrap(Arrays.copyOfRange(messageBytes, prefix.length, prefix.length + 8)).getLong())
                                    <= player.lastBuzzTime) {
                                return;
                            }
                            HostService hostService = activity.hostService;
                            if (hostService.firstBuzzPending && player.slot != -1) {
                                hostService.firstBuzzPending = false;
                                hostService.send(player.device, HostService.FIRST_BUZZ_REPLY);
                            }
                        }
                        activity.onBluetoothMessage(player, PlayerService.WEB_CHANNEL, messageBytes);
                        if (messageString.startsWith("PLAYERNAME")) {
                            String name = messageString.substring(10);
                            activity.playerListAdapter.setPlayerName(name, player.playerId);
                            HostService hostService = activity.hostService;
                            if (hostService != null) {
                                BluetoothDevice device = player.device;
                                ConcurrentHashMap<BluetoothDevice, PlayerRecord> players = hostService.players;
                                if (players != null) {
                                    PlayerRecord record = players.get(device);
                                    if (record != null) {
                                        record.name = name;
                                    }
                                }
                            }
                        }
                    }
                    if (action.equals("send_name")) {
                        if (player == null) {
                            return;
                        }
                        PlayerListAdapter adapter = activity.playerListAdapter;
                        if (adapter == null) {
                            return;
                        }
                        adapter.setPlayerName(messageString, player.playerId);
                        HostService hostService = activity.hostService;
                        if (hostService != null) {
                            BluetoothDevice device = player.device;
                            ConcurrentHashMap<BluetoothDevice, PlayerRecord> players = hostService.players;
                            if (players != null) {
                                PlayerRecord record = players.get(device);
                                if (record != null) {
                                    record.name = messageString;
                                }
                            }
                        }
                    }
                    Log.i("HostActivity",
                            android.support.v4.media.b_2.p("Player Action! Room: ", room, "; Action: ", action,
                            "; MessageString: ").append(messageString).append("; MessageBytes: ")
                            .append(activity.optJsonString("messageBytes", json)).append(".").toString());
                    return;
                }
            case 3:
                {
                    Activity activity = (HostActivity) target;
                    androidx.appcompat.app.d_2.a_2 dialog = (androidx.appcompat.app.d_2.a_2) argument;
                    if (!activity.isFinishing()) {
                        dialog.e();
                    }
                    return;
                }
            case 4:
                {
                    PlayerActivity activity = (PlayerActivity) target;
                    Object[] args = (Object[]) argument;
                    JSONObject json = (JSONObject) args[0];
                    String action = activity.optJsonString("action", json);
                    String room = activity.optJsonString("room", json);
                    byte[] playerId = activity.parseByteArrayJson(activity.optJsonString("playerId", json));
                    String messageString = activity.optJsonString("messageString", json);
                    byte[] messageBytes = activity.parseByteArrayJson(activity.optJsonString("messageBytes", json));
                    String socketId = activity.optJsonString("playerSocketId", json);
                    String selfId = activity.optJsonString("hostSocketId", json);
                    if (action.equals("room_empty")) {
                        Log.i("PlayerActivity", "Room Empty!");
                    }
                    if (action.equals("room_joined")) {
                        if (activity.playerService == null) {
                            return;
                        }
                        if (Arrays.equals(playerId, activity.viewModel.hostIdBytes) && selfId == null) {
                            activity.playerService.joinRoom(room, null);
                            if (socketId != null) {
                                activity.viewModel.hostSocketId = socketId;
                            }
                        } else {
                            activity.playerService.joinRoom(room, selfId);
                        }
                    }
                    if (action.equals("host_id")) {
                        PlayerService playerService = activity.playerService;
                        if (playerService != null && room.equals(playerService.getCurrentRoom())) {
                            PlayerService playerService2 = activity.playerService;
                            if (playerService2.connectedSocket != null) {
                                for (Receiver receiver : playerService2.hosts.values()) {
                                    if (playerService2.connectedSocket.equals(receiver.socket)) {
                                        Log.i("PlayerService",
                                                androidx.activity.result.d_2.j("Setting Id ", selfId, " for Host ")
                                                .append(receiver.getName()).toString());
                                        receiver.webSocketId = selfId;
                                    }
                                }
                            }
                        }
                    }
                    if (action.equals("room_left")) {
                        PlayerService playerService = activity.playerService;
                        if (playerService != null && room.equals(playerService.getLastRoom())) {
                            activity.playerService.onHostLeft(selfId);
                            activity.updateHostList();
                        }
                    }
                    if (action.equals("send_bytes")) {
                        PlayerService playerService = activity.playerService;
                        if (playerService != null && room.equals(playerService.getCurrentRoom())) {
                            String hostSocketId = activity.viewModel.hostSocketId;
                            if ((hostSocketId == null ? "" : hostSocketId).equals(socketId)) {
                                activity.onBluetoothMessage(null, PlayerService.WEB_CHANNEL, messageBytes, selfId);
                            }
                        }
                        if (Arrays.equals(messageBytes, HostService.CLOSE_MESSAGE)) {
                            PlayerService playerService2 = activity.playerService;
                            if (playerService2 != null) {
                                playerService2.disconnect("", selfId);
                            }
                            activity.updateHostList();
                        }
                    }
                    Log.i("PlayerActivity",
                            android.support.v4.media.b_2.p("Host Action! Room: ", room, "; Action: ", action,
                            "; MessageString: ").append(messageString).append("; MessageBytes: ")
                            .append(new String(messageBytes, StandardCharsets.UTF_8)).append(".").toString());
                    return;
                }
            case 5:
                {
                    HostService service = (HostService) target;
                    BluetoothDevice device = (BluetoothDevice) argument;
                    PlayerRecord player = service.players.get(device);
                    if (player != null) {
                        player.setActive(false);
                        service.handler.removeCallbacks(player.timeoutTask);
                        if (player.isInGame()) {
                            AnalyticsLogger.logEvent("EarlyExit", player.getDisplayName(true));
                        } else {
                            player.sendCommand("VT");
                        }
                        player.state = 12;
                        player.notifyState(12);
                    }
                    return;
                }
            case 6:
                {
                    HostGattCallback callback = (HostGattCallback) target;
                    PlayerRecord player = (PlayerRecord) argument;
                    HostService service = callback.service;
                    BluetoothDevice pendingDevice = player.pendingDevice;
                    if (pendingDevice != null) {
                        player.device = pendingDevice;
                        player.pendingDevice = null;
                    }
                    service.registerPlayer(player.device, player);
                    return;
                }
            case 7:
                {
                    PlayerGattCallback callback = (PlayerGattCallback) target;
                    BluetoothDevice device = (BluetoothDevice) argument;
                    PlayerService service = callback.service;
                    if (service.connectionState == 4) {
                        Receiver receiver = service.hosts.get(device.getAddress());
                        if (receiver != null) {
                            receiver.state = 2;
                        }
                        PlayerService service2 = callback.service;
                        service2.autoReconnect = false;
                        service2.restartScan();
                    }
                    PlayerService service2 = callback.service;
                    service2.connectionState = 0;
                    service2.connecting = false;
                    service2.notifyStateChanged();
                    return;
                }
            case 8:
                {
                    PlayerCore player = (PlayerCore) target;
                    PlaybackLoop.StateUpdate update = (PlaybackLoop.StateUpdate) argument;
                    boolean positionDiscontinuity = true;
                    int pendingAcks = player.pendingOperationAcks -= update.operationAcks;
                    if (update.hasDiscontinuity) {
                        player.pendingDiscontinuityReason = update.discontinuityReason;
                        player.pendingDiscontinuity = true;
                    }
                    if (update.hasPlayWhenReadyChangeReason) {
                        player.pendingPlayWhenReadyChangeReason = update.playWhenReadyChangeReason;
                    }
                    // The new state is only published once every pending operation has been acknowledged.
                    if (pendingAcks == 0) {
                        MediaTimeline timeline = update.playbackState.timeline;
                        if (!player.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
                            player.maskingWindowIndex = -1;
                            player.maskingWindowPositionMs = 0L;
                        }
                        if (!timeline.isEmpty()) {
                            List list = Arrays.asList(((CompositeTimeline) timeline).timelines);
                            Checks.checkState(list.size() == player.sourceHolders.size());
                            for (int i = 0; i < list.size(); i++) {
                                ((PlayerCore.SourceHolder) player.sourceHolders.get(i)).timeline = (MediaTimeline) list.get(i);
                            }
                        }
                        long discontinuityPositionUs = -9223372036854775807L;
                        if (player.pendingDiscontinuity) {
                            if (update.playbackState.periodId.equals(player.playbackState.periodId)
                                    && update.playbackState.requestedContentPositionUs == player.playbackState.positionUs) {
                                positionDiscontinuity = false;
                            }
                            if (positionDiscontinuity) {
                                if (!timeline.isEmpty() && !update.playbackState.periodId.isAd()) {
                                    PlaybackState state = update.playbackState;
                                    PeriodId periodId = state.periodId;
                                    long requestedPositionUs = state.requestedContentPositionUs;
                                    timeline.getPeriodByUid(periodId.periodUid, player.period);
                                    discontinuityPositionUs = player.period.positionInWindowUs + requestedPositionUs;
                                } else {
                                    discontinuityPositionUs = update.playbackState.requestedContentPositionUs;
                                }
                            }
                        } else {
                            discontinuityPositionUs = -9223372036854775807L;
                            positionDiscontinuity = false;
                        }
                        player.pendingDiscontinuity = false;
                        player.updatePlaybackState(update.playbackState, 1, player.pendingPlayWhenReadyChangeReason, false,
                                positionDiscontinuity, player.pendingDiscontinuityReason, discontinuityPositionUs, -1);
                    }
                    return;
                }
            case 9:
                {
                    AudioEventListener.Dispatcher dispatcher = (AudioEventListener.Dispatcher) target;
                    DecoderStats stats = (DecoderStats) argument;
                    AudioEventListener listener = dispatcher.listener;
                    listener.onDecoderStats(stats);
                    return;
                }
            case 10:
                {
                    MessageSender.Message message = (MessageSender.Message) target;
                    ((MessageSender) argument).deliver(message.target, message.payload);
                    return;
                }
            case 11:
                {
                    NetworkWatcher watcher = (NetworkWatcher) target;
                    NetworkWatcher.Listener listener = (NetworkWatcher.Listener) argument;
                    int networkType;
                    synchronized (watcher.lock) {
                        networkType = watcher.networkType;
                    }
                    listener.onNetworkTypeChanged(networkType);
                    return;
                }
            case 12:
                {
                    VideoEventListener.Dispatcher dispatcher = (VideoEventListener.Dispatcher) target;
                    DecoderStats stats = (DecoderStats) argument;
                    VideoEventListener listener = dispatcher.listener;
                    listener.onDecoderStats(stats);
                    return;
                }
            default:
                {
                    DeferredProvider deferred = (DeferredProvider) target;
                    ValueProvider provider = (ValueProvider) argument;
                    if (deferred.delegate != DeferredProvider.EMPTY_PROVIDER) {
                        throw new IllegalStateException("provide() can be called only once.");
                    }
                    synchronized (deferred) {
                        deferred.handler = null;
                        deferred.delegate = provider;
                    }
                    return;
                }
        }
    }
}
