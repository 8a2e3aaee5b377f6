/*
 * Runs one of several deferred actions for the buzzer host and player, chosen by an integer kind,
 * with a target and an argument cast to the types that kind expects. Kinds 2 and 4 apply web
 * socket messages carried as JSON to the host and player screens: they match each message to a
 * connected player or host record, then route payload bytes into the same handlers the Bluetooth
 * path uses. Kind 3 shows a dialog, kind 5 ends a host-side player session, kind 6 reconnects a
 * player with its pending device, and kind 7 resets the player service after a GATT event. Any
 * other kind does nothing.
 */
package app.fonts;

import app.core.AnalyticsLogger;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.ble.gatt.HostGattCallback;
import app.ble.gatt.PlayerGattCallback;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import ble.gatt.DeviceRecord;
import ble.gatt.GattConnection;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run; a value outside 2 through 7 makes run return without effect.
     */
    public final int kind;
    /**
     * Receiver of the action, cast in run to an activity, a service or a GATT callback depending
     * on kind; a target of the wrong type throws ClassCastException.
     */
    public final Object target;
    /**
     * Payload for the action: an Object array whose first element is the JSON message for kinds 2
     * and 4, a dialog builder for kind 3, a BluetoothDevice for kinds 5 and 7, and a
     * GattConnection for kind 6.
     */
    public final Object argument;

    public ActionRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                {
                    // Host side: each field is read with optStringSafe, and jsonToBytes turns the
                    // id and payload strings into byte arrays.
                    HostActivity activity = (HostActivity) target;
                    Object[] args = (Object[]) argument;
                    JSONObject json = (JSONObject) args[0];
                    String action = activity.optStringSafe("action", json);
                    String room = activity.optStringSafe("room", json);
                    String messageString = activity.optStringSafe("messageString", json);
                    byte[] messageBytes = activity.jsonToBytes(activity.optStringSafe("messageBytes", json));
                    byte[] playerId = activity.jsonToBytes(activity.optStringSafe("playerId", json));
                    String socketId = activity.optStringSafe("playerSocketId", json);
                    HostService service = activity.hostService;
                    // Finds the sender among connected players by key bytes or by socket id; the
                    // first match wins, and the result stays null when the service is not bound.
                    GattConnection player = null;
                    if (service != null) {
                        Iterator<GattConnection> iterator = service.players.values().iterator();
                        while (iterator.hasNext()) {
                            GattConnection candidate = iterator.next();
                            if (Arrays.equals(candidate.keyBytes, playerId) || socketId != null && socketId.equals(candidate.socketId)) {
                                player = candidate;
                                break;
                            }
                        }
                    }
                    // room_joined marks the matched player online, stores its socket id and
                    // replies with host_id, which the player side stores as the host record's
                    // alias.
                    if (action.equals("room_joined") && player != null && room.equals(activity.gameState.roomName)) {
                        player.online = true;
                        player.socketId = socketId;
                        activity.sendHostAction("host_id", socketId, new byte[0]);
                        Log.i("HostActivity", "Player " + player.describe(true) + " is now online! WebId: " + socketId);
                    }
                    // send_bytes counts only for a known player in this host's room; a null socket
                    // id leaves the stored one unchanged.
                    if (action.equals("send_bytes") && player != null && room.equals(activity.gameState.roomName)) {
                        if (socketId != null) {
                            player.socketId = socketId;
                        }
                        byte[] prefix = PlayerService.BUZZ_PREFIX;
                        // Buzz messages start with BUZZ_PREFIX; copyOfRange pads with zeros when
                        // the message is shorter than the prefix, so a short message fails this
                        // comparison. The eight bytes after the prefix are read as a big-endian
                        // long, and a message too short to hold them counts as 0. For example, a
                        // timestamp of 1000 against a connectTime of 1000 is dropped, while 1001
                        // goes on.
                        if (Arrays.equals(Arrays.copyOfRange(messageBytes, 0, prefix.length), prefix)) {
                            // A timestamp follows the prefix; messages not newer than the last one are ignored.
                            if ((messageBytes.length < prefix.length + 8 ? 0L
                                    : ByteBuffer.wrap(Arrays.copyOfRange(messageBytes, prefix.length, prefix.length + 8)).getLong())
                                    <= player.connectTime) {
                                // Returning here also skips onPlayerMessage and the log line, so a
                                // stale buzz leaves no trace.
                                return;
                            }
                            HostService hostService = activity.hostService;
                            // Only the first qualifying buzz gets FIRST_BUZZ_REPLY, because
                            // clearing acceptingScans makes later buzzes skip this block; a player
                            // whose buzzOrder is -1 never triggers it.
                            if (hostService.acceptingScans && player.buzzOrder != -1) {
                                hostService.acceptingScans = false;
                                hostService.send(player.bluetoothDevice, HostService.FIRST_BUZZ_REPLY);
                            }
                        }
                        // Every send_bytes payload, buzz or not, reaches the same handler as
                        // Bluetooth messages, tagged with WEB_CHANNEL.
                        activity.onPlayerMessage(player, PlayerService.WEB_CHANNEL, messageBytes);
                        if (messageString.startsWith("PLAYERNAME")) {
                            // Drops the ten-character PLAYERNAME marker, so PLAYERNAMEBlue yields
                            // Blue. The name goes both to the list adapter and to the service's
                            // record for the player's device, keeping the two in step.
                            String name = messageString.substring(10);
                            activity.playerAdapter.renamePlayer(name, player.keyBytes);
                            HostService hostService = activity.hostService;
                            if (hostService != null) {
                                BluetoothDevice device = player.bluetoothDevice;
                                ConcurrentHashMap<BluetoothDevice, GattConnection> players = hostService.players;
                                if (players != null) {
                                    GattConnection record = players.get(device);
                                    if (record != null) {
                                        record.name = name;
                                    }
                                }
                            }
                        }
                    }
                    // send_name renames from the whole message string and, unlike send_bytes, does
                    // not check the room; it stops quietly when no player matched or the adapter
                    // is missing.
                    if (action.equals("send_name")) {
                        if (player == null) {
                            return;
                        }
                        PlayerListAdapter adapter = activity.playerAdapter;
                        if (adapter == null) {
                            return;
                        }
                        adapter.renamePlayer(messageString, player.keyBytes);
                        HostService hostService = activity.hostService;
                        if (hostService != null) {
                            BluetoothDevice device = player.bluetoothDevice;
                            ConcurrentHashMap<BluetoothDevice, GattConnection> players = hostService.players;
                            if (players != null) {
                                GattConnection record = players.get(device);
                                if (record != null) {
                                    record.name = messageString;
                                }
                            }
                        }
                    }
                    // Reached for every action except a stale buzz or an early return in
                    // send_name; it logs messageBytes as the raw JSON string.
                    Log.i("HostActivity",
                            new StringBuilder("Player Action! Room: ").append(room).append("; Action: ").append(action).append(
                            "; MessageString: ").append(messageString).append("; MessageBytes: ")
                            .append(activity.optStringSafe("messageBytes", json)).append(".").toString());
                    return;
                }
            case 3:
                {
                    // A finishing activity can no longer host a dialog window, so the builder is
                    // dropped in that case.
                    Activity activity = (HostActivity) target;
                    AlertDialog.Builder dialog = (AlertDialog.Builder) argument;
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                    return;
                }
            case 4:
                {
                    // Player side: the same JSON fields plus hostSocketId, read through the player
                    // screen's own helpers.
                    PlayerActivity activity = (PlayerActivity) target;
                    Object[] args = (Object[]) argument;
                    JSONObject json = (JSONObject) args[0];
                    String action = activity.optJsonString("action", json);
                    String room = activity.optJsonString("room", json);
                    byte[] playerId = activity.parseByteArrayJson(activity.optJsonString("playerId", json));
                    String messageString = activity.optJsonString("messageString", json);
                    byte[] messageBytes = activity.parseByteArrayJson(activity.optJsonString("messageBytes", json));
                    String socketId = activity.optJsonString("playerSocketId", json);
                    String hostWebId = activity.optJsonString("hostSocketId", json);
                    if (action.equals("room_empty")) {
                        Log.i("PlayerActivity", "Room Empty!");
                    }
                    if (action.equals("room_joined")) {
                        if (activity.playerService == null) {
                            return;
                        }
                        // When the joined id is this player's own and no host id is given, the
                        // room is joined without a host id and the socket id is kept as the host
                        // socket; any other join passes the host id along.
                        if (Arrays.equals(playerId, activity.viewModel.playerId) && hostWebId.isEmpty()) {
                            activity.playerService.joinRoom(room, null);
                            if (socketId != null) {
                                activity.viewModel.hostSocketId = socketId;
                            }
                        } else {
                            activity.playerService.joinRoom(room, hostWebId);
                        }
                    }
                    if (action.equals("host_id")) {
                        PlayerService playerService = activity.playerService;
                        // For the current room, stores the host's web id as the alias of every
                        // device record whose device is the one currently connected.
                        if (playerService != null && room.equals(playerService.getRoom())) {
                            if (playerService.currentDevice != null) {
                                for (DeviceRecord hostRecord : playerService.devices.values()) {
                                    if (playerService.currentDevice.equals(hostRecord.device)) {
                                        Log.i("PlayerService",
                                                new StringBuilder("Setting Id ").append(hostWebId).append(" for Host ")
                                                .append(hostRecord.getName()).toString());
                                        hostRecord.alias = hostWebId;
                                    }
                                }
                            }
                        }
                    }
                    if (action.equals("room_left")) {
                        PlayerService playerService = activity.playerService;
                        if (playerService != null && room.equals(playerService.getRoom())) {
                            // room_left clears the pairing for that host id and refreshes the host
                            // list.
                            activity.playerService.clearPairing(hostWebId);
                            activity.updateHostList();
                        }
                    }
                    if (action.equals("send_bytes")) {
                        PlayerService playerService = activity.playerService;
                        if (playerService != null && room.equals(playerService.getRoom())) {
                            String hostSocketId = activity.viewModel.hostSocketId;
                            // Forwards bytes only when the sender's socket id equals the stored
                            // host socket id; a null stored id is compared as an empty string, so
                            // it then matches only an empty sender id.
                            if ((hostSocketId == null ? "" : hostSocketId).equals(socketId)) {
                                activity.onBluetoothMessage(null, PlayerService.WEB_CHANNEL, messageBytes, hostWebId);
                            }
                        }
                        // The close check runs whatever the room: it disconnects the host named by
                        // hostWebId, and updateHostList runs even when the service is null.
                        if (Arrays.equals(messageBytes, HostService.CLOSE_MESSAGE)) {
                            if (playerService != null) {
                                playerService.disconnectHost("", hostWebId);
                            }
                            activity.updateHostList();
                        }
                    }
                    Log.i("PlayerActivity",
                            new StringBuilder("Host Action! Room: ").append(room).append("; Action: ").append(action).append(
                            "; MessageString: ").append(messageString).append("; MessageBytes: ")
                            .append(new String(messageBytes, StandardCharsets.UTF_8)).append(".").toString());
                    return;
                }
            case 5:
                {
                    HostService service = (HostService) target;
                    BluetoothDevice device = (BluetoothDevice) argument;
                    // Ends one player's session on the host: ping stops and its pending timeout
                    // callback is removed so it cannot fire afterwards.
                    GattConnection player = service.players.get(device);
                    if (player != null) {
                        player.setPingEnabled(false);
                        service.handler.removeCallbacks(player.timeoutTask);
                        // Mode 1 is logged to analytics as EarlyExit; any other mode only gets VT
                        // appended to the player's trace.
                        if (player.mode == 1) {
                            AnalyticsLogger.logInfo("EarlyExit", player.describe(true));
                        } else {
                            player.appendTrace("VT");
                        }
                        player.state = 12;
                        player.setState(12);
                    }
                    return;
                }
            case 6:
                {
                    HostGattCallback callback = (HostGattCallback) target;
                    GattConnection player = (GattConnection) argument;
                    HostService service = callback.service;
                    // A pending device replaces the current one before reconnecting, and is
                    // cleared so that it is applied only once.
                    BluetoothDevice pendingDevice = player.pendingDevice;
                    if (pendingDevice != null) {
                        player.bluetoothDevice = pendingDevice;
                        player.pendingDevice = null;
                    }
                    service.connectPlayer(player.bluetoothDevice, player);
                    return;
                }
            case 7:
                {
                    PlayerGattCallback callback = (PlayerGattCallback) target;
                    BluetoothDevice device = (BluetoothDevice) argument;
                    PlayerService service = callback.playerService;
                    // In connection state 4 the host's record is marked mode 2, auto reconnect is
                    // turned off and scanning restarts. Whatever the state, the service then
                    // returns to state 0, clears writePending and drains its write queue, in that
                    // order.
                    if (service.connectionState == 4) {
                        DeviceRecord hostRecord = service.devices.get(device.getAddress());
                        if (hostRecord != null) {
                            hostRecord.mode = 2;
                        }
                        service.autoReconnect = false;
                        service.restartScan();
                    }
                    service.connectionState = 0;
                    service.writePending = false;
                    service.drainWriteQueue();
                    return;
                }
        }
    }
}
