/*
 * Exercises host and player over the simulated Bluetooth link that Link builds: scanning,
 * connecting, reading the player's characteristics, notifications and writes. Tests start from
 * joinPlayer, or from startHost, startPlayer and scanAndConnect, advance time with idleFor, and
 * hand the player's notifications to the host with playerNotifies. They then check the
 * GattConnection records, the host's player adapter and the player's view model. Several tests add
 * a second player on OTHER_MAC and read what the host wrote to it back from its shadow gatt.
 */
package com.bribero.ezbuzzer.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bribero.ezbuzzer.HostScreen;
import com.bribero.ezbuzzer.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.buzzer.PlayerFragment;
import ble.gatt.GattConnection;

/** The Bluetooth link, carried by Link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest extends Link {

    @Test
    public void scannedPlayerIsConnectedReadAndListed() {
        GattConnection joined = joinPlayer();
        assertNotNull(link);
        // A finished join leaves the record in state 4 and mode 1, describe(false) gives the bare
        // name, and the adapter finds the same object by its key bytes.
        assertEquals(4, joined.state);
        assertEquals(1, joined.mode);
        assertEquals("Ann", joined.describe(false));
        assertEquals(joined, host.playerAdapter.findPlayer(joined.keyBytes));
        assertTrue(host.playerAdapter.getItemCount() > 0);
    }

    @Test
    public void playerRenamesItselfAndTheHostListsTheNewName() {
        GattConnection ann = joinPlayer();
        PlayerFragment fragment = (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        // OK in the rename dialog changes the name locally; after 100 ms the buzz-characteristic
        // notification carries it to the host, which redraws Ann's row.
        fragment.getView().findViewById(R.id.btnRenamePlayer).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtInput)).setText("Annie");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        playerNotifies(link, PlayerService.buzzUuid);
        assertEquals("Annie", player.viewModel.playerName.get());
        View row = HostScreen.row(host, host.playerAdapter.indexOfPlayer(ann));
        assertEquals("Annie", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void playerAcceptsTheHostAndItsGameName() {
        startHost();
        // The host's phase is set to 1 before the player starts, so the join lands in a paused
        // round; the player must be advertising before it is scanned.
        host.gameState.setPhase(1);
        startPlayer();
        assertNotNull(shadowOf(playerService.bluetoothAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
        link = scanAndConnect(PLAYER_MAC, playerAnswers(PlayerService.buzzUuid), playerAnswers(PlayerService.statusUuid), true);
        assertEquals(HOST_MAC, playerService.currentDevice.getAddress());
        // The game name "Quiz" reaches both the service's host record and the view model.
        assertEquals("Quiz", playerService.devices.get(HOST_MAC).getName());
        assertEquals("Quiz", player.viewModel.gameName.get());
        // The host's answer to a player joining a paused round is PAUSE with JOINED: buzzing is
        // disabled and the first join is announced.
        assertEquals(3, player.viewModel.buzzState);
        AlertDialog joined = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.game_joined_body), ((TextView) joined.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void firstBuzzIsAnnouncedLaterOnesNumberedAndAnswered() {
        GattConnection ann = joinPlayer();
        playerTouchesBuzzer();
        idleFor(100);
        // The buzz reaches the host only when the control notification is delivered: Ann becomes
        // the buzzed player, the phase moves to 3, and the host's reply sets the player's buzz
        // state to 2.
        playerNotifies(link, PlayerService.controlUuid);
        assertEquals(ann, host.gameState.buzzedPlayer);
        assertEquals(3, host.gameState.phase);
        // The host's FIRST reached the player's display.
        assertEquals(2, player.viewModel.buzzState);

        byte[] details = playerAnswers(PlayerService.statusUuid);
        // Bob reuses Ann's status answer; his record reaches state 4 like hers.
        BluetoothGatt bobLink = scanAndConnect(OTHER_MAC, "Bob".getBytes(StandardCharsets.UTF_8), details, false);
        GattConnection bob = hostService.players.get(adapter.getRemoteDevice(OTHER_MAC));
        assertEquals(4, bob.state);
        byte[] order = otherPlayerBuzzes(bobLink);
        assertArrayEquals(HostService.ORDER_TAG, Arrays.copyOf(order, HostService.ORDER_TAG.length));
        // Bob's buzz after Ann's is answered with ORDER_TAG followed by the big-endian int 2.
        assertEquals(2, ByteBuffer.wrap(order, HostService.ORDER_TAG.length, 4).getInt());
    }

    @Test
    public void lockedOutPlayerLocksNobody() {
        GattConnection ann = joinPlayer();
        // A buzz order of -1 locks Ann out, so her buzz leaves the host still accepting scans,
        // with no buzzed player and no FIRST reply.
        ann.buzzOrder = -1;
        playerTouchesBuzzer();
        idleFor(100);
        playerNotifies(link, PlayerService.controlUuid);
        assertTrue(hostService.acceptingScans);
        assertNull(host.gameState.buzzedPlayer);
        assertTrue(player.viewModel.buzzState != 2);
    }

    @Test
    public void leavingEndingAndConnectionTrouble() throws InterruptedException {
        GattConnection ann = joinPlayer();
        // Captured before Ann leaves, so Bob can reuse it later.
        byte[] details = playerAnswers(PlayerService.statusUuid);
        // Joined over the relay too, the player's leave reaches the host there first, then its EXIT over Bluetooth.
        assertTrue(until(playerService::isWebConnected));
        player.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The relay leave removes Ann first; the later Bluetooth EXIT finds nothing to remove and
        // leaves her record in mode 2.
        assertTrue(until(() -> host.playerAdapter.findPlayer(ann.keyBytes) == null));
        idleFor(100);
        playerNotifies(link, PlayerService.controlUuid);
        assertNull(host.playerAdapter.findPlayer(ann.keyBytes));
        assertEquals(2, ann.mode);

        BluetoothGatt bobLink = scanAndConnect(OTHER_MAC, "Bob".getBytes(StandardCharsets.UTF_8), details, false);
        // A device that never answers the connection: after 25 s the host tells why.
        scan("AA:BB:CC:DD:EE:03", 2);
        // 26 s is past the 25 s limit, so the timeout toast has fired.
        idleFor(26000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.getString(R.string.conn_timeout_body)));

        // Bob is listed as a connected GATT device so that finishing the host has someone to tell;
        // after 1 s the host service is in state 3, Bob's link got REM_TAG and was closed.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).addDevice(BluetoothProfile.GATT,
                BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(OTHER_MAC));
        host.finishIfStarted();
        idleFor(1000);
        assertEquals(3, hostService.state);
        assertArrayEquals(HostService.REM_TAG, shadowOf(bobLink).getLatestWrittenBytes());
        assertTrue(shadowOf(bobLink).isClosed());
    }

    @Test
    public void aGameSwitchRightAfterABuzzLeavesTheOldHost() {
        GattConnection ann = joinPlayer();
        // A second host writes its game name to the player's server.
        playerService.gattCallback.onCharacteristicWriteRequest(adapter.getRemoteDevice(OTHER_MAC), 3,
                playerService.getPlayerService().getCharacteristic(PlayerService.nameUuid), false, true, 0,
                "Finals".getBytes(StandardCharsets.UTF_8));
        idleFor(100);
        View screen = player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG).getView();
        playerTouchesBuzzer();
        idleFor(100);
        screen.findViewById(R.id.btnChangeGame).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The checked row flips between 0 and 1, picking whichever game is not current.
        choose.getListView().setItemChecked(1 - choose.getListView().getCheckedItemPosition(), true);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The buzz was still on its way: the leave for the old host waited behind it with the join for the new one.
        playerNotifies(link, PlayerService.controlUuid);
        assertEquals(ann, host.gameState.buzzedPlayer);
        playerNotifies(link, PlayerService.controlUuid);
        assertNull(host.playerAdapter.findPlayer(ann.keyBytes));
    }

    /** The player's phone reports a Bluetooth state change to the player screen. */
    private void playerBluetooth(int state) {
        ((android.content.BroadcastReceiver) player.bluetoothStateReceiver).onReceive(player,
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void bluetoothOffAndOnAgainLetsTheHostFindThePlayer() {
        GattConnection ann = joinPlayer();
        // Turning off sends one control notification to the host; the link then reports a
        // disconnect before the adapter is fully off.
        playerBluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        playerNotifies(link, PlayerService.controlUuid);
        shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        playerBluetooth(BluetoothAdapter.STATE_OFF);
        idleFor(4000);
        // The shut service was let go; the system gives the next bind a new one.
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), playerService.onBind(new Intent()));
        playerBluetooth(BluetoothAdapter.STATE_ON);
        idleFor(1000);
        assertEquals(playerService, player.playerService);
        // The service-added callback is called by hand, so advertising starts on the new service.
        playerService.gattCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, playerService.getPlayerService());
        idleFor(100);
        // The advert is read again from the new advertiser before the host scans, so the rejoin
        // uses the fresh data and Ann's old record returns to state 4.
        advert = shadowOf(playerService.bluetoothAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        link = scanAndConnect(PLAYER_MAC, playerAnswers(PlayerService.buzzUuid), playerAnswers(PlayerService.statusUuid), true);
        assertEquals(4, ann.state);
        assertEquals(HOST_MAC, playerService.currentDevice.getAddress());
        assertEquals("Quiz", playerService.devices.get(HOST_MAC).getName());
    }
}
