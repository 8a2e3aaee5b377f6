package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Interim: the stand-in relay driven with the payloads HostActivity.sendHostAction and PlayerActivity.sendPlayerAction
 * build, until the screens compile. Needs the relay running (stubs/relay).
 */
public class RelayTest {
    private static final String URL = "http://localhost:" + System.getProperty("relay.port", "3000");
    private Socket host, player;

    private static Socket open(String... events) throws Exception {
        Socket s = IO.socket(URL);
        LinkedBlockingQueue<Object> up = new LinkedBlockingQueue<>();
        s.on(Socket.EVENT_CONNECT, a -> up.add(true));
        s.connect();
        assertNotNull("relay not reached", up.poll(5, TimeUnit.SECONDS));
        return s;
    }

    private static LinkedBlockingQueue<JSONObject> listen(Socket s, String event) {
        LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        s.on(event, a -> q.add((JSONObject) a[0]));
        return q;
    }

    @After
    public void close() {
        if (host != null) host.disconnect();
        if (player != null) player.disconnect();
    }

    @Test
    public void roomsPassActionsBothWays() throws Exception {
        host = open();
        LinkedBlockingQueue<JSONObject> server = listen(host, "server_action");
        LinkedBlockingQueue<JSONObject> fromPlayer = listen(host, "player_action");
        host.emit("host_action", new JSONObject().put("action", "create_room").put("messageString", "").put("room", "null"));
        JSONObject created = server.poll(5, TimeUnit.SECONDS);
        assertEquals("room_created", created.getString("action"));
        String room = created.getString("room");

        player = open();
        LinkedBlockingQueue<JSONObject> fromHost = listen(player, "host_action");
        player.emit("player_action", new JSONObject().put("action", "join_room").put("messageString", room)
                .put("playerId", "[16, 1, 2]").put("room", room));
        JSONObject joined = fromHost.poll(5, TimeUnit.SECONDS);
        assertEquals("room_joined", joined.getString("action"));
        assertEquals(player.id(), joined.getString("playerSocketId"));
        assertFalse(joined.has("hostSocketId"));
        JSONObject seen = fromPlayer.poll(5, TimeUnit.SECONDS);
        assertEquals("room_joined", seen.getString("action"));
        assertEquals("[16, 1, 2]", seen.getString("playerId"));
        assertEquals(player.id(), seen.getString("playerSocketId"));

        player.emit("player_action", new JSONObject().put("action", "send_bytes").put("messageString", "")
                .put("messageBytes", "[66, 85, 90]").put("playerId", "[16, 1, 2]").put("room", room));
        assertEquals("[66, 85, 90]", fromPlayer.poll(5, TimeUnit.SECONDS).getString("messageBytes"));

        host.emit("host_action", new JSONObject().put("action", "send_bytes").put("messageString", "")
                .put("messageBytes", "[70, 73, 82]").put("playerSocketId", player.id()).put("room", room));
        JSONObject bytes = fromHost.poll(5, TimeUnit.SECONDS);
        assertEquals("[70, 73, 82]", bytes.getString("messageBytes"));
        assertEquals(host.id(), bytes.getString("hostSocketId"));

        host.disconnect();
        assertEquals("room_left", fromHost.poll(5, TimeUnit.SECONDS).getString("action"));
    }

    @Test
    public void joiningAnUnknownRoomIsAnsweredEmpty() throws Exception {
        player = open();
        LinkedBlockingQueue<JSONObject> fromHost = listen(player, "host_action");
        player.emit("player_action", new JSONObject().put("action", "join_room").put("messageString", "nohost")
                .put("playerId", "[16]").put("room", "nohost"));
        assertEquals("room_empty", fromHost.poll(5, TimeUnit.SECONDS).getString("action"));
    }
}
