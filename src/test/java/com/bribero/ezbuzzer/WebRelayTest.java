/*
 * Runs the host and player screens against the relay at relay_url, while the Bluetooth side,
 * joinPlayer and the polling helper until() come from Link. Each test opens both screens, waits
 * until the relay join has reached both sides, and often sets radioOn to false so that buzzes and
 * host actions can only travel over the relay. Two tests replace socket.io's static OkHttp
 * factories, one to slow every frame and one to cut the relay off, and the After hook nulls both
 * factories so later tests get plain connections. Recreating either screen is checked to give a
 * new socket that takes over the old one's place in the room.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.bribero.ezbuzzer.services.Link;
import com.bribero.ezbuzzer.services.PlayerService;

import io.socket.client.IO;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ble.gatt.DeviceRecord;
import ble.gatt.GattConnection;

/**
 * The web relay: host and player screens talk through the stand-in relay (stubs/relay, started by mvn test)
 * at the app's relay_url. The player is found and joined over the Bluetooth link that Link carries, and gets the
 * host's room from it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRelayTest extends Link {
    /**
     * The host's record of the joined player, checked for its socket id and its online flag.
     */
    private GattConnection ann;

    @After
    public void defaultFactories() {
        // Both factories are static in IO; nulling them keeps the slowed or breakable clients out
        // of later tests.
        IO.setDefaultOkHttpCallFactory(null);
        IO.setDefaultOkHttpWebSocketFactory(null);
    }

    /** The host screen has its room; the player screen is found and joined over Bluetooth. */
    private void openBoth() {
        ann = joinPlayer();
        // roomShared is the first sign the relay was reached; the message names the relay URL for
        // when it was not.
        assertTrue("relay not reached at " + app.getString(R.string.relay_url), host.gameState.roomShared);
    }

    /** The player's room_joined reached both sides and the host's host_id reached the player. */
    private boolean joined() {
        // All three must hold: the player service reports a web connection, the host's record of
        // Ann is online, and the player's record of the host has the host socket's id as its
        // alias.
        DeviceRecord record = player.playerService.devices.get(HOST_MAC);
        return player.playerService.isWebConnected() && ann.online && host.socket.id().equals(record.alias);
    }

    @Test
    public void hostRoomIsCreatedAndItsNameReachesThePlayer() {
        openBoth();
        assertTrue(host.gameState.socketConnected);
        assertEquals(host.gameState.roomName, player.playerService.getRoom());
    }

    @Test
    public void playerJoinsTheHostsRoom() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        assertEquals(player.socket.id(), ann.socketId);
        assertEquals(player.socket.id(), player.viewModel.hostSocketId);
    }

    @Test
    public void buzzAndScoreOverTheRelayWhenBluetoothCannotCarryThem() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        // With the radio off, Bluetooth cannot carry the buzz, so the host can only learn of it
        // over the relay; the first buzz moves the phase to 3.
        radioOn = false;
        playerTouchesBuzzer();
        assertTrue(until(() -> host.gameState.buzzedPlayer == ann));
        assertEquals(3, host.gameState.phase);
        assertEquals("Ann" + host.getString(R.string.buzzed_excl), host.buzzViewModel.buzzMessage.get());
        // The host's FIRST answer comes back over the relay: "you buzzed first".
        assertTrue(until(() -> player.viewModel.buzzState == 2));
        // Clear sends the scores (PTS), which reset the player's buzzer.
        host.findViewById(R.id.btnClear).performClick();
        // Clearing resets the player's buzzer to state 0 and its score text to "0".
        assertTrue(until(() -> player.viewModel.buzzState == 0));
        assertEquals("0", player.viewModel.scoreText.get());
    }

    @Test
    public void firstBuzzOverTheRelayLocksTheOtherPlayerOutOnce() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        // Bob joins over Bluetooth only, so Ann's relay buzz reaches him as a LOCKEDAnn write on
        // his link.
        BluetoothGatt bobLink = scanAndConnect(OTHER_MAC, "Bob".getBytes(StandardCharsets.UTF_8), playerAnswers(PlayerService.statusUuid), false);
        playerTouchesBuzzer();
        assertTrue(until(() -> host.gameState.buzzedPlayer == ann));
        assertTrue(until(() -> player.viewModel.buzzState == 2));
        assertEquals("LOCKEDAnn", new String(shadowOf(bobLink).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        // The Bluetooth copy comes second and locks nobody again; Bob's own buzz is numbered 2.
        playerNotifies(link, PlayerService.controlUuid);
        // The later Bluetooth copy of Ann's buzz writes nothing new to Bob.
        assertEquals("LOCKEDAnn", new String(shadowOf(bobLink).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        byte[] order = otherPlayerBuzzes(bobLink);
        assertEquals("ORDER", new String(order, 0, 5, StandardCharsets.UTF_8));
        // The reply is "ORDER" followed by a 4-byte big-endian int, which is ByteBuffer's default
        // order; 2 means Bob came second.
        assertEquals(2, ByteBuffer.wrap(order, 5, 4).getInt());
    }

    @Test
    public void hostActionsReachThePlayer() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        radioOn = false;
        // With the radio off, Lock can only reach the player over the relay, where it sets buzz
        // state 3 and the buzzing_disabled message.
        host.findViewById(R.id.btnLock).performClick();
        assertTrue(until(() -> player.viewModel.buzzState == 3));
        assertEquals(player.getString(R.string.buzzing_disabled), player.viewModel.buzzMessage.get());
    }

    @Test
    public void aRecreatedPlayerScreenJoinsTheRoomAgainAndBuzzesOverIt() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        PlayerActivity before = player;
        // recreate destroys and rebuilds the screen; the new one must open its own socket with the
        // id the host recorded for Ann, while the old socket ends up disconnected.
        player = playerScreen.recreate().get();
        assertTrue(until(() -> player.socket != null && player.socket.connected() && player.socket.id().equals(ann.socketId)));
        assertFalse(before.socket.connected());
        radioOn = false;
        playerTouchesBuzzer();
        assertTrue(until(() -> host.gameState.buzzedPlayer == ann));
    }

    @Test
    public void aRecreatedHostScreenKeepsItsPlayersOnBothLinks() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        HostActivity before = host;
        // After the host is rebuilt, joined() holds again only once the player's alias for the
        // host is the new socket's id; Ann's Bluetooth state stays 4.
        host = hostScreen.recreate().get();
        assertTrue(until(() -> host.socket.connected() && joined()));
        assertFalse(before.socket.connected());
        assertEquals(4, ann.state);
        radioOn = false;
        playerTouchesBuzzer();
        assertTrue(until(() -> host.gameState.buzzedPlayer == ann));
        assertEquals("Ann" + host.getString(R.string.buzzed_excl), host.buzzViewModel.buzzMessage.get());
    }

    /**
     * The relay drops a message that comes in with the sender's disconnect, as the host's last message on leaving
     * does over a link this fast: from here on each socket frame leaves 100 ms after the one before.
     */
    private static void slowLinks() {
        OkHttpClient client = new OkHttpClient();
        // One thread sends every frame, so frames keep their order, and each waits 100 ms after
        // the one before.
        ExecutorService wire = Executors.newSingleThreadExecutor();
        IO.setDefaultOkHttpWebSocketFactory((request, listener) -> {
            WebSocket link = client.newWebSocket(request, listener);
            return new WebSocket() {
                private boolean later(Runnable frame) {
                    // later reports success at once because the frame is only queued; an interrupt
                    // during the wait drops that frame.
                    wire.execute(() -> {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException stop) {
                            return;
                        }
                        frame.run();
                    });
                    return true;
                }

                @Override public okhttp3.Request request() { return link.request(); }
                @Override public long queueSize() { return link.queueSize(); }
                @Override public boolean send(String text) { return later(() -> link.send(text)); }
                @Override public boolean send(okio.ByteString bytes) { return later(() -> link.send(bytes)); }
                @Override public boolean close(int code, String reason) { return later(() -> link.close(code, reason)); }
                // Cancel skips the queue and cuts the real socket at once.
                @Override public void cancel() { link.cancel(); }
            };
        });
    }

    @Test
    public void endingTheGameAfterABreakReleasesTheRelayPlayers() throws InterruptedException {
        slowLinks();
        openBoth();
        assertTrue(until(this::joined));
        radioOn = false;
        // The host goes through stop, state saving and restart before Back and the confirm; the
        // slowed frames let its end message reach the relay ahead of its disconnect, after which
        // the player marks the host record mode 2 and clears currentDevice.
        hostScreen.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        host.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceRecord record = player.playerService.devices.get(HOST_MAC);
        assertTrue(until(() -> record.mode == 2));
        assertNull(player.playerService.currentDevice);
    }

    @Test
    public void hostNoticesWhenTheRelayGoesDown() throws InterruptedException {
        // The relay can be reached until down is set; then its name no longer resolves and its open links are cut.
        boolean[] down = {false};
        List<WebSocket> links = new ArrayList<>();
        // down is a one-element array so the lambda can read a flag the test flips; once it is
        // set, every lookup throws UnknownHostException.
        OkHttpClient client = new OkHttpClient.Builder().dns(name -> {
            if (down[0]) throw new UnknownHostException(name);
            return Dns.SYSTEM.lookup(name);
        }).build();
        IO.setDefaultOkHttpCallFactory(client);
        IO.setDefaultOkHttpWebSocketFactory((request, listener) -> {
            WebSocket link = client.newWebSocket(request, listener);
            // Every socket is recorded so the test can cut it later.
            links.add(link);
            return link;
        });
        host = HostScreen.open();
        assertTrue(until(() -> host.gameState.socketConnected));
        // Flipping the flag and then cancelling calls, evicting pooled connections and cancelling
        // every socket ends the live link, and reconnects fail at DNS; the host must then clear
        // socketConnected and log the disconnect.
        down[0] = true;
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        for (WebSocket link : links) link.cancel();
        assertTrue(until(() -> !host.gameState.socketConnected));
        assertFalse(host.socket.connected());
        assertTrue(ShadowLog.getLogsForTag("HostActivity").stream().anyMatch(log -> log.msg.equals("Host socket disconnected!")));
    }
}
