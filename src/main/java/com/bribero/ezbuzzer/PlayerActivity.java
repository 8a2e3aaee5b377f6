/*
 * Runs the player side of a buzzer game. It starts or binds a PlayerService that opens a Bluetooth
 * GATT server, and keeps a socket to a relay URL for hosts reached over the web. It turns tagged
 * byte messages from hosts into buzz state, scores, rank and host status, all published through a
 * BuzzerViewModel that survives recreation. Startup runs onCreate, then onResume, then
 * promptPlayerName, then startBluetoothSearch (permissions and Bluetooth enable), then
 * StartServiceRunnable, then PlayerServiceConnection, which posts ConnectRunnable to open the
 * server. One main-looper handler carries every retry, the rotating search text and the buzz reset
 * task, and the service's isRecreating flag decides whether a closing screen sends leave_room.
 */
package com.bribero.ezbuzzer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

import com.adcolony.sdk.AdColonyAppOptions;

import app.buzzer.PlayerFragment;
import app.ble.gatt.PlayerGattCallback;
import app.listeners.SocketConnectListener;
import app.listeners.BillingManager;
import app.listeners.CallbackAdapter;
import app.listeners.BillingSetupListener;
import app.listeners.DialogChoiceListener;
import app.listeners.EmptyDialogListener;
import app.listeners.PlayerActivityCallbacks;
import app.listeners.PlayerAdDialogListener;
import app.listeners.PlayerDialogClickListener;
import app.listeners.PlayerErrorRunnable;
import app.listeners.PlayerRewardDialogListener;
import app.listeners.PlayerTaskRunnable;
import app.listeners.ProductDetailsListener;
import app.listeners.SocketConnectErrorListener;
import app.listeners.UiThreadCallback;
import ble.gatt.DeviceRecord;
import tasks.DelayedRetryRunnable;
import app.core.AnalyticsLogger;
import app.core.DialogListener;
import app.core.EditTextAlert;
import app.core.InterstitialAdManager;
import app.core.PlayerCallbacks;
import app.core.InterstitialAdHost;
import app.core.SoundPlayer;
import viewmodel.BuzzerViewModel;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

public class PlayerActivity extends AppCompatActivity implements PlayerCallbacks, DialogListener, InterstitialAdHost {
  private static final String ACTIVITY_NAME = "PlayerActivity";
  /**
   * Single-byte prefixes that ensurePlayerId writes as the first byte of a new player id: the pro
   * prefix when the stored purchase value is 2, 3 or 4, the free prefix otherwise.
   */
  public static final byte[] FREE_PLAYER_ID_PREFIX = {0x10};
  public static final byte[] PRO_PLAYER_ID_PREFIX = {0x11};
  /**
   * These three listener instances are attached to the socket in onCreate, and disconnectSocket
   * detaches these same objects, so they must stay final and be reused.
   */
  public final SocketConnectListener onSocketConnect = new SocketConnectListener(this, 1);
  public final SocketConnectErrorListener onSocketConnectError = new SocketConnectErrorListener(this, 1);
  public final UiThreadCallback onHostAction = new UiThreadCallback(this, 2);
  public Intent serviceIntent;
  public SharedPreferences preferences;
  public BillingManager purchaseController;
  public AlertDialog purchaseDialog;
  public Socket socket;
  public PlayerService playerService;
  /**
   * Filled in onResume from InterstitialAdManager; for adType 0 or 1, showNewGameDialog offers the
   * ad only when at least one of these is non-null.
   */
  public InterstitialAd cachedInterstitial, backupInterstitial;
  public RewardedInterstitialAd rewardedAd;
  /**
   * When set, a pro purchase reported to onSelected forces a new player id so the id carries the
   * pro prefix; the flag is cleared before the id is regenerated.
   */
  public boolean needsPlayerIdRefresh;
  public LinearLayout progressWindow;
  public BuzzerViewModel viewModel;
  public Menu optionsMenu;
  /**
   * -1 means no buzz delay is being measured; logBuzzDelay ignores host replies while it is -1 and
   * sets it back to -1 after logging, so only the first reply after a buzz is counted.
   */
  public long buzzStartTime = -1;
  /**
   * Reloaded from preferences on every onResume, with "I1" as the default when nothing is saved.
   */
  public String buzzTone = "I1";
  public final BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver();
  public final PlayerServiceConnection serviceConnection = new PlayerServiceConnection();
  /**
   * Counts the 500 ms waits StartServiceRunnable makes while an earlier service still reports
   * isRunning; it stops waiting after 14, about 7 seconds.
   */
  public int startAttempts = 0;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final StartServiceRunnable startServiceRunnable = new StartServiceRunnable();
  public final ConnectRunnable connectRunnable = new ConnectRunnable();
  /**
   * Counts failed server openings in ConnectRunnable; the tenth failure stops the retries and
   * shows the Bluetooth failure toast.
   */
  public int connectRetries = 0;
  /**
   * Reposts itself every second to rotate the searching text; updateHostList, onSaveInstanceState
   * and onDestroy remove it.
   */
  public Runnable searchRunnable = new SearchRunnable();
  public PlayerTaskRunnable resetRunnable = new PlayerTaskRunnable(this, 0);
  /**
   * AndroidX needs registerForActivityResult to be called before the activity is created, which is
   * why both launchers are registered in field initializers.
   */
  public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PlayerActivityCallbacks(this));
  public ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackAdapter(this, 2));

  /**
   * Cancels the pending connect and service-start runnables first, so neither can reopen or rebind
   * the service after it is shut down. It then sends the unjoin bytes while the socket is still
   * attached, shuts the service down, detaches the socket, and leaves through superOnBackPressed,
   * which skips the confirmation dialog.
   */
  public static void exitPlayerScreen(PlayerActivity activity) {
    activity.handler.removeCallbacks(activity.connectRunnable);
    activity.handler.removeCallbacks(activity.startServiceRunnable);
    // With useWebConnection false, the unjoin is sent over the relay only when the service reports
    // a web connection.
    activity.sendPlayerAction("send_bytes", "", PlayerService.unjoinMessage, false);
    if (activity.playerService != null) {
      activity.playerService.shutdown();
    }
    activity.disconnectSocket();
    activity.superOnBackPressed();
  }

  //inherited methods
  public final void onBluetoothMessage(BluetoothDevice device, UUID characteristic, byte[] message, String webId) {
    // A message with no device gets the empty address, and that empty string is then used as the
    // key for setEnabled and addWebHost.
    String address = device == null ? "" : device.getAddress();
    // A non-null webId marks a message that came through the relay; logBuzzDelay uses it to choose
    // between the buzz_web and buzz_details events.
    boolean isWebConnection = webId != null;
    if (characteristic.equals(PlayerService.HOST_FOUND_UUID)) {
      viewModel.setBuzzMessage(getString(R.string.host_found));
      viewModel.setBuzzState(4);
    }
    if (characteristic.equals(PlayerService.hostUuid)) {
      updateHostList();
    }
    if (characteristic.equals(PlayerService.controlUuid)) {
      if (message == null) return;
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.FIRST_TAG.length), HostService.FIRST_TAG)) {
        viewModel.setBuzzState(2);
        // The elapsed milliseconds are divided by 10, so the logged delay is in tens of
        // milliseconds; a reply 250 ms after the buzz logs 25.
        logBuzzDelay((System.currentTimeMillis() - buzzStartTime) / 10, isWebConnection);
      }
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.LOCKED_TAG.length), HostService.LOCKED_TAG)) {
        viewModel.setBuzzState(1);
        logBuzzDelay((System.currentTimeMillis() - buzzStartTime) / 10, isWebConnection);
        // Any bytes after the lock tag are the buzzing player's name in UTF-8; the tag followed by
        // "Ann" yields "Ann " plus the buzzed string.
        if (message.length > HostService.LOCKED_TAG.length) {
          int messageLength = message.length - HostService.LOCKED_TAG.length;
          byte[] buzzerNameBytes = new byte[messageLength];
          System.arraycopy(message, HostService.LOCKED_TAG.length, buzzerNameBytes, 0, messageLength);
          String buzzerMessage = new String(buzzerNameBytes, StandardCharsets.UTF_8) + " " + getString(R.string.buzzed_excl);
          viewModel.setBuzzMessage(buzzerMessage);
        }
      }
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.CLEAR_TAG.length), HostService.CLEAR_TAG)) {
        resetBuzzState();
      }
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.PAUSE_TAG.length), HostService.PAUSE_TAG)) {
        viewModel.setBuzzState(3);
        viewModel.setBuzzMessage(getString(R.string.buzzing_disabled));
        logBuzzDelay((System.currentTimeMillis() - buzzStartTime) / 10, isWebConnection);
        // A join tag right after the pause tag marks a successful join. The welcome dialog appears
        // only while exactly one host is available and the firstJoin flag is still true, and the
        // flag is written false first, so the dialog shows once per install.
        if (Arrays.equals(Arrays.copyOfRange(message, HostService.PAUSE_TAG.length, HostService.PAUSE_TAG.length + HostService.JOINED_TAG.length), HostService.JOINED_TAG)) {
          if (playerService != null && playerService.countAvailable() == 1) {
            if (preferences.getBoolean("com.bribero.ezbuzzer.firstJoin", true)) {
              SharedPreferences.Editor editor = preferences.edit();
              editor.putBoolean("com.bribero.ezbuzzer.firstJoin", false);
              editor.apply();
              showStatusDialog(0);
            }
          }
        }
      }
      // Open and not-open tags switch the enabled flag of the host at this address, and the host
      // list is redrawn only when a service is bound.
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.OPEN_TAG.length), HostService.OPEN_TAG)) {
        if (playerService != null) {
          playerService.setEnabled(address, true);
          updateHostList();
        }
      }
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.NOPEN_TAG.length), HostService.NOPEN_TAG)) {
        if (playerService != null) {
          playerService.setEnabled(address, false);
          updateHostList();
        }
      }
      // Registers the relay host under this address and webId; the host list is refreshed even
      // with no service bound.
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.WEB_HOST.length), HostService.WEB_HOST)) {
        if (playerService != null) {
          playerService.addWebHost(address, webId);
        }
        updateHostList();
      }
      //BUZZ NUMBERING!
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.ORDER_TAG.length), HostService.ORDER_TAG)) {
        logBuzzDelay((System.currentTimeMillis() - buzzStartTime) / 10, isWebConnection);
        // The four bytes after the order tag are read as a big-endian int, ByteBuffer's default
        // order, so 00 00 00 03 gives "3".
        byte[] buzzNumberBytes = Arrays.copyOfRange(message, HostService.ORDER_TAG.length, HostService.ORDER_TAG.length + 4);
        String buzzNumber = null;
        try {
          buzzNumber = String.valueOf(ByteBuffer.wrap(buzzNumberBytes).getInt());
        } catch (Exception e) {
          Log.i(ACTIVITY_NAME, "Error with Data conversion!");
        }
        if (buzzNumber != null) {
          String buzzMessage = viewModel.buzzMessage.get();
          String buzzNumberText = getString(R.string.buzz_number);
          // The number is appended only when the message does not already contain the buzz-number
          // text, so repeated order messages do not stack lines; a null message is left alone.
          if (buzzMessage != null && !buzzMessage.contains(buzzNumberText)) {
            buzzMessage = buzzMessage + "\n" + buzzNumberText + " " + buzzNumber + "!";
            viewModel.setBuzzMessage(buzzMessage);
          }
        }
      }
      //OTHER SCORES!
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.PTS_TAG.length), HostService.PTS_TAG)) {
        // Two 4-byte fields follow the points tag, score then rank. Each is either the literal
        // UTF-8 bytes "HIDE", shown as that text, or a big-endian int; 00 00 00 0C shows "12".
        byte[] firstScoreBytes = Arrays.copyOfRange(message, HostService.PTS_TAG.length, HostService.PTS_TAG.length + 4);
        byte[] secondScoreBytes = Arrays.copyOfRange(message, HostService.PTS_TAG.length + 4, HostService.PTS_TAG.length + 8);
        String firstScore = new String(firstScoreBytes, StandardCharsets.UTF_8);
        String secondScore = new String(secondScoreBytes, StandardCharsets.UTF_8);
        if (!Arrays.equals(firstScoreBytes, "HIDE".getBytes(StandardCharsets.UTF_8))) {
          firstScore = String.valueOf(ByteBuffer.wrap(firstScoreBytes).getInt());
        }
        if (!Arrays.equals(secondScoreBytes, "HIDE".getBytes(StandardCharsets.UTF_8))) {
          secondScore = String.valueOf(ByteBuffer.wrap(secondScoreBytes).getInt());
        }
        viewModel.setScore(firstScore);
        viewModel.setRank(secondScore);
        // When the message reaches index 11, a 1 there keeps the locked state with an empty
        // message; any other value, or a shorter message, resets the buzz state.
        if (message.length > 11) {
          if (message[11] == 1) {
            viewModel.setBuzzMessage("");
            viewModel.setBuzzState(1);
          }
          else {
            resetBuzzState();
          }
        }
        else {
          resetBuzzState();
        }
      }
      // An Android host sets adType 1, and a pro tag right after it marks the host as pro. The
      // player fragment then redoes its ad visibility from these values.
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.ANDROID_TAG.length), HostService.ANDROID_TAG)) {
        viewModel.adType = 1;
        // The length check keeps the pro comparison from reading past the message; hostIsPro is
        // only ever set true here and is cleared again by updateHostList.
        if (message.length >= HostService.ANDROID_TAG.length + HostService.PRO_TAG.length) {
          if (Arrays.equals(Arrays.copyOfRange(message, HostService.ANDROID_TAG.length, HostService.ANDROID_TAG.length + HostService.PRO_TAG.length), HostService.PRO_TAG)) {
            viewModel.hostIsPro = true;
          }
        }
        runOnUiThread(new PlayerTaskRunnable(this, 3));
        refreshPlayerFragment();
      }
      // An iOS host sets adType 2, which makes showNewGameDialog attach the rewarded-ad listener
      // instead of requiring a cached interstitial.
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.IOS_TAG.length), HostService.IOS_TAG)) {
        if (viewModel != null) {
          int iosLength = HostService.IOS_TAG.length + HostService.PRO_TAG.length;
          viewModel.adType = 2;
          if (message.length >= iosLength) {
            if (Arrays.equals(Arrays.copyOfRange(message, HostService.IOS_TAG.length, iosLength), HostService.PRO_TAG)) {
              viewModel.hostIsPro = true;
            }
          }
          runOnUiThread(new androidx.activity.OwnerTask(this, 4));
          refreshPlayerFragment();
        }
      }
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.NAME_STATUS.length), HostService.NAME_STATUS)) {
        byte[] intBytes = Arrays.copyOfRange(message, HostService.NAME_STATUS.length, HostService.NAME_STATUS.length + 4);
        // The name status is a 4-byte big-endian int after the tag, passed to the view model
        // unchanged.
        int nameErrorInt = ByteBuffer.wrap(intBytes).getInt();
        viewModel.setNameStatus(nameErrorInt);
      }
      if (Arrays.equals(Arrays.copyOfRange(message, 0, HostService.CHA_TAG.length), HostService.CHA_TAG)) {
        // Everything after the tag is the room name in UTF-8; it is stored on each host record
        // whose device matches the sender.
        byte[] roomBytes = Arrays.copyOfRange(message, HostService.CHA_TAG.length, message.length);
        String playerRoomName = new String(roomBytes, StandardCharsets.UTF_8);
        if (playerService == null) return;
        if (device != null) {
          for (DeviceRecord hostRecord : playerService.devices.values()) {
            if (device.equals(hostRecord.device)) {
              Log.i("PlayerService", "Setting Room " + playerRoomName + " for Host " + hostRecord.getName());
              hostRecord.room = playerRoomName;
            }
          }
        }
        // When the announced room is the service's current room, join_room is sent with
        // useWebConnection true, so it goes out even before the service reports a web connection.
        if (playerRoomName.equals(playerService.getRoom())) {
          sendPlayerAction("join_room", playerRoomName, new byte[0], true);
        }
      }

    }
    // Status text replaces the game text as-is, and the host list is refreshed even when the
    // message is null.
    if (characteristic.equals(PlayerService.STATUS_UUID)) {
      if (message != null) {
        String status = new String(message, StandardCharsets.UTF_8);
        viewModel.setGameText(status);
      }
      updateHostList();
    }
  }

  /**
   * State 0 is handled as a dropped connection: the host list is redrawn, the drop is logged with
   * the current connectionStatus as other_data, and the fragment's connection icon is shown. State
   * 1 runs a player task through the handler.
   */
  public final void onConnectionStateChanged(int state) {
    if (state == 0) {
      updateHostList();
      String connectionState = String.valueOf(viewModel.connectionStatus);
      String playerName = viewModel.playerName.get();
      if (MainActivity.analytics != null) {
        Bundle params = new Bundle();
        params.putString("player_name", playerName);
        params.putString("player_model", Build.MODEL);
        params.putString("player_version", "Android7.4.0");
        params.putString("other_data", connectionState);
        MainActivity.analytics.logEvent("conn_drop_pl", params);
      }
      PlayerFragment playerFragmentDrop = (PlayerFragment) getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
      if (playerFragmentDrop != null) {
        playerFragmentDrop.connectionIcon.setVisibility(View.VISIBLE);
      }
    }
    if (state == 1) {
      // Posting with a 1 ms delay moves the task onto the main looper after the current callback,
      // whatever thread delivered it.
      handler.postDelayed(new PlayerTaskRunnable(this, 2), 1);
    }
  }

  /**
   * Setting bluetoothRequestState to 1 after the launch marks a request as pending. If the launch
   * throws, for example when no activity handles the intent, a toast is shown and an error task is
   * posted instead.
   */
  public final void requestBluetoothEnable() {
    try {
      enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
      viewModel.bluetoothRequestState = 1;
    } catch (Exception e) {
      Toast.makeText(this, getString(R.string.please_activate_bluetooth), Toast.LENGTH_LONG).show();
      handler.postDelayed(new PlayerErrorRunnable(this, 2), 1);
    }
  }

  /**
   * bluetoothRequestState works as a small state machine: 1 means a permission or enable request
   * is pending, 2 means the search may go ahead. On Android 12 and later, missing
   * BLUETOOTH_CONNECT or BLUETOOTH_ADVERTISE permissions are requested, and
   * onRequestPermissionsResult calls this method again once they are granted.
   */
  public final void startBluetoothSearch() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (viewModel.bluetoothRequestState == 1) {
        return; //it's already checking!
      }
      // Set before the permission check so that a second call, for example from another onResume
      // while the system dialog is open, returns at the guard above.
      viewModel.bluetoothRequestState = 1;
      List<String> permissions = new ArrayList<>();
      if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
      }
      if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
      }
      if (permissions.size() > 0) {
        if (!isFinishing()) {
          // Request code 1 is the only code onRequestPermissionsResult acts on.
          this.requestPermissions(permissions.toArray(new String[0]), 1);
        }
        return;
      }
    }
    viewModel.bluetoothRequestState = 2;

    try {
      // The receiver is unregistered in every onPause, so each search registers it again; a
      // registration error is only logged.
      registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    } catch (Exception e) {
      Log.i(ACTIVITY_NAME, "Error registering receiver: " + e);
    }
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    if (mBluetoothManager != null) {
      mBluetoothAdapter = mBluetoothManager.getAdapter();
    }
    // A null adapter skips the enable request and goes on to start the service; only an adapter
    // that exists but is off leads to the request.
    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
      requestBluetoothEnable();
      return;
    }
    if (playerService == null) {
      // After a recreation the existing service is only bound.
      if (viewModel.recreated) {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        // A fresh start goes through StartServiceRunnable, which waits for an earlier service
        // instance to stop running before starting and binding.
        handler.post(startServiceRunnable);
      }
    }
  }

  /**
   * Restores the idle buzz state everywhere it is held: cancels a pending reset, clears the view
   * model's state, flag and message, ends any delay measurement, and zeroes the service's
   * buzzStatus.
   */
  public final void resetBuzzState() {
    handler.removeCallbacks(resetRunnable);
    viewModel.setBuzzState(0);
    viewModel.buzzed = false;
    viewModel.setBuzzMessage("");
    buzzStartTime = -1;
    if (playerService != null) {
      playerService.buzzStatus = 0;
    }
  }

  /**
   * Turns a JSON array of numbers into bytes. Each int is narrowed to its low 8 bits, so [1, -3,
   * 300] gives 1, -3, 44; text that is not a valid JSON array gives an empty array.
   */
  public final byte[] parseByteArrayJson(String json) {
    try {
      JSONArray jsonArray = new JSONArray(json);
      byte[] byteArray = new byte[jsonArray.length()];
      for (int i = 0; i < jsonArray.length(); i++) {
        byteArray[i] = (byte) jsonArray.getInt(i);
      }
      return byteArray;
    } catch (JSONException e) {
      return new byte[0];
    }
  }

  /**
   * Codes 0 to 4 each set up the message and buttons of one non-cancelable dialog: joined,
   * Bluetooth turned off, confirm leaving, first buzz, Bluetooth required.
   */
  public final void showStatusDialog(int statusCode) {
    String dialogMessage;
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setCancelable(false);
    switch (statusCode) {
      case 0/*Successful Connection!*/:
        dialogMessage = getString(R.string.game_joined_body);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setTitle(getString(R.string.game_joined_header));
        dialogBuilder.setPositiveButton(android.R.string.ok, new EmptyDialogListener(2));
        break;
      case 1/*Disconnection Triggered*/:
        dialogMessage = getString(R.string.bluetooth_disabled_player);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new PlayerAdDialogListener(this, 1));
        break;
      case 2/*Confirm Exit*/:
        dialogMessage = getString(R.string.leave_game_confirm);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setPositiveButton(android.R.string.yes, new PlayerRewardDialogListener(this, 1));
        dialogBuilder.setNegativeButton(android.R.string.no, null);
        break;
      case 3/*First buzz*/:
        dialogBuilder.setTitle(getString(R.string.first_buzz_header));
        dialogMessage = getString(R.string.first_buzz_body);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new EmptyDialogListener(3));
        break;
      case 4/*Enable Bluetooth*/:
        dialogMessage = getString(R.string.bluetooth_required);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new PlayerAdDialogListener(this, 2));
        dialogBuilder.setNegativeButton(getString(R.string.exit), new PlayerRewardDialogListener(this, 2));
        break;
    }
    dialogBuilder.show();
  }

  /**
   * Emits a player_action event only when a socket exists and a service is bound. useWebConnection
   * true skips the service's web-connected check, which join_room and leave_room rely on.
   */
  public final void sendPlayerAction(String action, String messageString, byte[] messageBytes, boolean useWebConnection) {
    if (socket == null) return;
    if (playerService == null) return;
    if (!playerService.isWebConnected() && !useWebConnection) return;

    String room;
    // For join_room and leave_room, messageString carries the room name; every other action goes
    // to the service's current room.
    if (action.equals("join_room") || action.equals("leave_room")) {
      //We're joining or leaving, so we know what room to use.
      room = messageString;
    }
    else {
      room = playerService.getRoom();
    }
    Log.i(ACTIVITY_NAME, "Doing Player_Action " + messageString + " in room: " + room);
    try {
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("action", action);
      if (messageString != null) {
        jsonBody.put("messageString", messageString);
      }
      // Byte arrays go out as Arrays.toString text such as "[1, 2, 3]" and are left out when
      // empty; messageBytes must not be null because its length is read.
      if (messageBytes.length > 0) {
        jsonBody.put("messageBytes", Arrays.toString(messageBytes));
      }
      jsonBody.put("playerId", Arrays.toString(viewModel.playerId));
      // String.valueOf turns a null room into the text "null" instead of throwing.
      jsonBody.put("room", String.valueOf(room));
      socket.emit("player_action", jsonBody);
    } catch (JSONException e) {
      Log.i(ACTIVITY_NAME, "JSON exception on Web action!");
    }
  }

  /**
   * Returns the value from getString, or the empty string whenever getString throws, as it does
   * for a missing key.
   */
  public final String optJsonString(String key, JSONObject jsonObject) {
    String jString = "";
    try {
      jString = jsonObject.getString(key);
    } catch (JSONException ignored) {
    }
    return jString;
  }

  /**
   * Always cancels the pending reset task first, even when no measurement is running. The event is
   * logged only while a start time is set and analytics is available, and the start time is
   * cleared afterwards either way.
   */
  public final void logBuzzDelay(long buzzDelay, boolean isWeb) {
    handler.removeCallbacks(resetRunnable);
    if (buzzStartTime == -1) {
      return;
    }
    boolean showConnStrength = preferences.getBoolean(getString(R.string.pref_connstrength), false);
    String playerName = viewModel.playerName.get();
    Bundle bundle;
    if (MainActivity.analytics != null) {
      bundle = new Bundle();
      bundle.putString("version_name", "7.4.0");
      if (playerName != null) bundle.putString("player_name", playerName);
      String showHide = showConnStrength ? "ConnShow" : "ConnHide";
      bundle.putString("player_version", "Android7.4.0");
      bundle.putString("player_model", Build.MODEL);
      bundle.putString("buzz_delay", String.valueOf(buzzDelay));
      bundle.putString("other_data", showHide);
      MainActivity.analytics.logEvent(isWeb ? "buzz_web" : "buzz_details", bundle);
    }
    buzzStartTime = -1;
  }

  /**
   * Offers going pro or watching an ad when a new game starts. Nothing is shown for a pro host,
   * disabled ads, no bound service, other than exactly one available host, a dialog already open,
   * or a stored purchase value of 2, 3 or 4. For adType 0 or 1 an interstitial must be cached,
   * adType 2 uses the rewarded listener, and any other adType shows nothing.
   */
  public final void showNewGameDialog() {
    if (viewModel.hostIsPro) {
      return;
    }
    if (viewModel.adsDisabled) {
      return;
    }
    if (playerService == null) return;
    if (playerService.countAvailable() != 1) return;
    // purchaseDialog stays set while the dialog exists, which stops the several showNewGameDialog
    // calls in onResume and elsewhere from stacking dialogs; onPause dismisses it and clears it.
    if (purchaseDialog != null) return;

    int existingPurchase = preferences.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0);
    if (existingPurchase == 2) return;
    if (existingPurchase == 3) return;
    if (existingPurchase == 4) return;
    AlertDialog.Builder purchaseBuilder = new AlertDialog.Builder(this);
    purchaseBuilder.setTitle(getString(R.string.new_game_alert));
    purchaseBuilder.setMessage(R.string.new_game_alert_body);
    purchaseBuilder.setCancelable(false);
    purchaseBuilder.setPositiveButton(getString(R.string.purchase_go_pro), new PlayerDialogClickListener(this, 1));
    if (viewModel.adType == 1 || viewModel.adType == 0) {
      if (backupInterstitial == null && cachedInterstitial == null) {
        return;
      }
      purchaseBuilder.setNegativeButton(getString(R.string.watch_ad), new PlayerAdDialogListener(this, 3));
      purchaseDialog = purchaseBuilder.create();
      purchaseDialog.show();
    }
    if (viewModel.adType == 2) {
      purchaseBuilder.setNegativeButton(getString(R.string.watch_ad), new PlayerRewardDialogListener(this, 3));
      purchaseDialog = purchaseBuilder.create();
      purchaseDialog.show();
    }
  }

  /**
   * Builds an id of idSize bytes: one prefix byte followed by idSize - 1 random bytes, so
   * onCreate's 10 gives 1 + 9. A saved id is reused as decoded unless forceNewId is set, so a
   * stored id keeps its old prefix until it is forced anew. idSize must be at least 1, or the
   * array size is negative.
   */
  public final void ensurePlayerId(int idSize, boolean forceNewId) {
    if (viewModel.playerId == null || forceNewId) {
      String playerIDString = preferences.getString("prefPlayerId", null);
      if (playerIDString == null || forceNewId) {
        byte[] byteId = new byte[idSize - 1];
        byte[] prefixId = new byte[idSize];
        Random random = new Random();
        random.nextBytes(byteId);
        int existingPurchase = preferences.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0);
        // Purchase values 2, 3 and 4 are the values treated as pro here, in onCreateOptionsMenu,
        // onSelected and showNewGameDialog.
        if (existingPurchase == 2 || existingPurchase == 3 || existingPurchase == 4)
          System.arraycopy(PRO_PLAYER_ID_PREFIX, 0, prefixId, 0, 1);
        else System.arraycopy(FREE_PLAYER_ID_PREFIX, 0, prefixId, 0, 1);
        System.arraycopy(byteId, 0, prefixId, 1, idSize - 1);
        viewModel.playerId = prefixId;
        SharedPreferences.Editor editor = preferences.edit();
        // The id is persisted as Base64, so the same id survives restarts
        // until forceNewId is passed.
        editor.putString("prefPlayerId", Base64.encodeToString(prefixId, Base64.DEFAULT));
        editor.apply();
      }
      else {
        viewModel.playerId = Base64.decode(playerIDString, Base64.DEFAULT);
      }
    }
  }

  /**
   * With a saved name, the search starts at once. Otherwise a text dialog limited to 20 characters
   * asks for a name, and it is shown only if the activity is not finishing.
   */
  public final void promptPlayerName() {
    String playerName = preferences.getString("com.bribero.ezbuzzer.user_name", null);
    if (playerName != null) {
      viewModel.playerName.set(playerName);
      startBluetoothSearch();
    }
    else {
      String playerMessage;
      EditTextAlert editAlert = new EditTextAlert(this, getString(R.string.new_player_name));
      editAlert.setTitle(R.string.change_player_name_title);
      playerMessage = getString(R.string.player_name_message);
      editAlert.setMessage(playerMessage);
      editAlert.applyMaxLength(20);
      editAlert.applyInputType(InputType.TYPE_CLASS_TEXT);
      editAlert.setPositiveButton(getString(android.R.string.ok), new DialogChoiceListener(2, this, editAlert));
      if (!isFinishing()) {
        editAlert.show();
      }
    }
  }

  /**
   * Redraws host state from the service and picks the connection icon. Status 3 comes from
   * isHostConnected, 2 from isHostReady, 0 from isHostFree, and 1 otherwise. Worked through the
   * branches: 0 gives no icon and connectionStatus 1; 1, or 2 without web, gives the green
   * Bluetooth icon and 1; 2 or 3 with web gives the yellow wifi icon and 2; 3 without web gives
   * the yellow error icon and 3.
   */
  public final void updateHostList() {
    // Removing the search loop first means the post below never runs two copies of it at once.
    handler.removeCallbacks(searchRunnable);
    int status;
    if (playerService != null) {
      // In this branch, pro status is cleared and the searching text starts rotating; the buzz
      // state is reset unless it is 4, the host-found state, so that state survives the redraw.
      if ((playerService.isHostFree() && playerService.getConnectedAddress() == null && !playerService.isHostReady()) || playerService.isHostConnected()) {
        viewModel.hostIsPro = false;
        refreshPlayerFragment();
        handler.post(searchRunnable);
        if (viewModel.buzzState != 4) {
          viewModel.setBuzzState(0);
          viewModel.setBuzzMessage("");
        }
        viewModel.setNameStatus(0);
      }
      else {
        String hostName = null;
        // Otherwise the game text shows the name of the host record that the service reports as
        // current, or null if none matches.
        if (playerService.currentDevice != null) {
          for (DeviceRecord hostRecord : playerService.devices.values()) {
            if (playerService.isCurrentDevice(hostRecord)) {
              hostName = hostRecord.getName();
              break;
            }
          }
        }
        viewModel.setGameText(hostName);
      }
      int devicesHostsConnected = playerService.countAvailable();
      // connectedHosts is created lazily because the view model may not have it yet.
      if (viewModel.connectedHosts == null) {
        viewModel.connectedHosts = new MutableLiveData<>();
      }
      viewModel.connectedHosts.setValue(devicesHostsConnected);
      Log.i(ACTIVITY_NAME, "Updating Hosts! Lost connection? " + playerService.isHostConnected());
      if (playerService.isHostConnected()) {
        status = 3;
      }
      else {
        if (playerService.isHostReady()) {
          status = 2;
        }
        else {
          status = playerService.isHostFree() ? 0 : 1;
        }
      }
      boolean webConnected = playerService.isWebConnected();
      if (status != 1 && (webConnected || status != 2)) {
        if (status == 0) {
          viewModel.connectionIcon.set(0);
          viewModel.connectionStatus = 1;
        }
        else if (webConnected) {
          viewModel.connectionIcon.set(R.drawable.ic_wifi_24_yellow);
          viewModel.connectionStatus = 2;
        }
        else {
          viewModel.connectionIcon.set(R.drawable.ic_error_24_yellow);
          viewModel.connectionStatus = 3;
        }
      }
      else {
        viewModel.connectionIcon.set(R.drawable.ic_bluetooth_24_green);
        viewModel.connectionStatus = 1;
      }
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    // The menu is kept so onSelected can hide the pro item after a purchase finishes later.
    optionsMenu = menu;
    getMenuInflater().inflate(R.menu.menu_player, menu);
    int existingPurchase = preferences.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0);
    if (existingPurchase == 2 || existingPurchase == 3 || existingPurchase == 4) {
      MenuItem menuItem = optionsMenu.findItem(R.id.option_pro);
      if (menuItem != null) {
        menuItem.setVisible(false);
      }
    }
    return true;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The ad networks' consent and GDPR options are set before any layout or ad work in this
    // screen.
    AppLovinPrivacySettings.setHasUserConsent(true, this);
    AdColonyAppOptions params = AdColonyMediationAdapter.getAppOptions();
    params.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true);
    params.setPrivacyConsentString(AdColonyAppOptions.GDPR, "1");

    setContentView(R.layout.activity_player);
    purchaseController = new BillingManager(this, this);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The view model is kept across recreation, so buzz state is reset only on a fresh start, when
    // savedInstanceState is null.
    viewModel = new ViewModelProvider(this).get(BuzzerViewModel.class);
    //Here, if "savedInstanceState" is null, then we're in the starting activity.
    if (savedInstanceState == null) {
      viewModel.setBuzzMessage("");
      viewModel.setBuzzState(0);
    }
    // A recreated screen connects a socket of its own too; once connected it joins the room again.
    if (socket == null || socket.id() == null) {
      try {
        // If creating the socket fails, socket stays null, and sendPlayerAction and
        // disconnectSocket then return at once.
        socket = IO.socket(getString(R.string.relay_url));
      } catch (URISyntaxException e) {
        Log.i(ACTIVITY_NAME, "IO Socket Error!");
      } catch (Exception e) {
        Log.i(ACTIVITY_NAME, "IO Socket random exception dude.");
      }
      if (socket != null) {
        socket.on("connect", onSocketConnect);
        socket.on("connect_error", onSocketConnectError);
        socket.on("host_action", onHostAction);
        socket.connect();
      }
      else Log.i(ACTIVITY_NAME, "mSocket failure boyo!");
    }

    //Extras
    setContentView(R.layout.activity_player);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    progressWindow = findViewById(R.id.windowProgress);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }
    PlayerFragment playerFragment = new PlayerFragment();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.setReorderingAllowed(true);
    transaction.replace(R.id.fragPlayerContainer, playerFragment, PlayerFragment.TAG);
    // commitNow adds the fragment synchronously, so lookups by PlayerFragment.TAG in
    // refreshPlayerFragment and onConnectionStateChanged find it straight away.
    transaction.commitNow();
    serviceIntent = new Intent(this, PlayerService.class);
    if (savedInstanceState != null) {
      // startBluetoothSearch reads this flag to bind to the existing service instead of starting a
      // new one.
      viewModel.recreated = true;
    }
    // A 10-byte player id is ensured before the action observer below is attached.
    ensurePlayerId(10, false);
    if (viewModel.action == null) {
      viewModel.action = new MutableLiveData<>();
    }
    viewModel.action.observe(this, new PlayerActivityCallbacks(this));
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    int itemId = item.getItemId();
    // The item checks are independent if statements, and every selection returns true, so the menu
    // treats the event as handled.
    if (itemId == R.id.option_settings) {
      intent = new Intent(this, SettingsActivity.class);
      intent.putExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 1);
      startActivity(intent);
    }
    if (itemId == R.id.option_pro) {
      purchaseController.billingClient.startConnection(new ProductDetailsListener(purchaseController, false));
    }
    if (itemId == R.id.option_help) {
      intent = new Intent(this, HelpActivity.class);
      intent.putExtra("com.bribero.ezubuzzer.HELP_KEY", 1);
      startActivity(intent);
    }
    // Writes purchase value 1, which is not a pro value, before the billing setup runs, so the
    // screen treats the player as free until a new value is stored.
    if (itemId == R.id.option_cancel) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("bmatic.ezbuzzer.KEY_PURCHASE", 1);
      editor.apply();
      purchaseController.billingClient.startConnection(new BillingSetupListener(purchaseController));
    }
    if (itemId == R.id.option_feedback) {
      try {
        intent = new Intent(Intent.ACTION_SEND);
        String[] recipients = {getString(R.string.developer_email)};
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // The subject combines the app label, its versionName and the device manufacturer, device,
        // model and API level; any exception, such as no app handling the send intent, is logged
        // through AnalyticsLogger.
        String sEmailSubject = getApplicationContext().getApplicationInfo().loadLabel(getApplicationContext().getPackageManager()).toString() + "(" + getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionName + ") Contact Form | Device: " + Build.MANUFACTURER + " " + Build.DEVICE + "(" + Build.MODEL + ") API: " + Build.VERSION.SDK_INT;
        intent.putExtra(Intent.EXTRA_SUBJECT, sEmailSubject);
        intent.setType("message/rfc822");
        startActivity(intent);
      } catch (Exception e) {
        AnalyticsLogger.logError("Feedback");
        Log.e("", e.toString());
      }
    }
    return true;
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // The socket is dropped on every destroy, rotation included; the binding is released only when
    // the activity is really finishing.
    disconnectSocket();
    // A closed screen lets go of the service it bound.
    if (isFinishing() && playerService != null) {
      unbindService(serviceConnection);
    }
    handler.removeCallbacks(searchRunnable);
  }

  @Override
  public final void onPause() {
    super.onPause();
    if (purchaseDialog != null) {
      // Dismissing and clearing the purchase dialog lets showNewGameDialog show it again after the
      // next resume.
      purchaseDialog.dismiss();
      purchaseDialog = null;
    }
    SoundPlayer.stopSounds();
    try {
      // Unregistering a receiver that is not registered throws, which happens when no search ran
      // since the last pause; the exception is only logged.
      unregisterReceiver(bluetoothStateReceiver);
    } catch (Exception e) {
      Log.i(ACTIVITY_NAME, "Error trying to unregister BluetoothStateChangeReceiver!");
    }
  }

  @Override
  public final void onBackPressed() {
    // Back asks for confirmation through dialog code 2 instead of leaving at once.
    showStatusDialog(2);
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Android delivers empty arrays when a permission request is cancelled, and that case counts
    // as a failure.
    if (permissions.length == 0) {
      Toast.makeText(this, getString(R.string.error_permissions_failed), Toast.LENGTH_LONG).show();
      AnalyticsLogger.logError("PermPlay");
      handler.postDelayed(new PlayerErrorRunnable(this, 0), 1);
      return;
    }
    boolean isPermissionsDenied = false;
    boolean isNeverAskAgain = false;
    StringBuilder messageBuilder = new StringBuilder(getString(R.string.permissions_body));
    // Only denials of BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE count; each adds its own
    // explanation to the message. A denial whose rationale should not be shown is treated as
    // never-ask-again.
    for (int i = 0; i < permissions.length; i++) {
      int permissionResult = grantResults[i];
      String permissionName = permissions[i];
      if (permissionResult == PackageManager.PERMISSION_DENIED && (permissionName.equals(Manifest.permission.BLUETOOTH_CONNECT) || permissionName.equals(Manifest.permission.BLUETOOTH_ADVERTISE))) {
        isPermissionsDenied = true;
        if (permissionName.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
          messageBuilder.append(getString(R.string.permission_bluetooth_connect));
        }
        if (permissionName.equals(Manifest.permission.BLUETOOTH_ADVERTISE)) {
          messageBuilder.append(getString(R.string.permission_bluetooth_advertise));
        }
        if (!shouldShowRequestPermissionRationale(permissionName)) {
          isNeverAskAgain = true;
        }
      }
    }
    if (requestCode == 1) {
      if (!isPermissionsDenied) {
        // With both permissions granted, the state is set to 2 and the search runs again past its
        // permission guard.
        viewModel.bluetoothRequestState = 2;
        startBluetoothSearch();
      }
      else {
        String message;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(getString(R.string.uhoh));
        // Never-ask-again offers the system settings, because another request would not show a
        // dialog; otherwise the listed reasons come with a try-again button.
        if (isNeverAskAgain) {
          dialogBuilder.setMessage(R.string.permissions_denied_forever);
          dialogBuilder.setPositiveButton(getString(R.string.settings), new PlayerDialogClickListener(this, 0));
        }
        else {
          message = messageBuilder.toString();
          dialogBuilder.setMessage(message);
          dialogBuilder.setPositiveButton(getString(R.string.try_again), new PlayerAdDialogListener(this, 0));
        }
        dialogBuilder.setNegativeButton(getString(R.string.exit), new PlayerRewardDialogListener(this, 0));
        if (!isFinishing()) {
          dialogBuilder.show();
        }
      }
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Back on the same screen: the state saved on the way out was not used for a recreation.
    if (playerService != null) {
      playerService.isRecreating = false;
    }
    // The screen is kept on while this activity is in the foreground.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Each resume runs the start-up chain again; startBluetoothSearch returns early or skips the
    // service start when one is already pending or bound.
    promptPlayerName();
    if (purchaseController != null) {
      purchaseController.billingClient.startConnection(purchaseController.billingListener);
    }
    buzzTone = preferences.getString(getString(R.string.pref_buzztone), "I1");
    // When either interstitial is missing, each one is taken from InterstitialAdManager if it is
    // loaded; otherwise this activity registers as playerHost and a retry is posted after 200 ms.
    // showNewGameDialog may be called twice here, and the purchaseDialog guard keeps it to one
    // dialog.
    if (backupInterstitial == null || cachedInterstitial == null) {
      InterstitialAd primaryAd = InterstitialAdManager.primaryAd;
      if (primaryAd != null) {
        cachedInterstitial = primaryAd;
        showNewGameDialog();
      }
      else {
        InterstitialAdManager.playerHost = this;
        new Handler(Looper.getMainLooper()).postDelayed(InterstitialAdManager.retryPrimary, 200);
      }
      InterstitialAd secondaryAd = InterstitialAdManager.secondaryAd;
      if (secondaryAd != null) {
        backupInterstitial = secondaryAd;
        showNewGameDialog();
      }
      else {
        InterstitialAdManager.playerHost = this;
        new Handler(Looper.getMainLooper()).postDelayed(InterstitialAdManager.retrySecondary, 200);
      }
    }
    else {
      showNewGameDialog();
    }
  }

  @Override
  public final void onDialogCreated(AlertDialog.Builder builderLoaded) {
    runOnUiThread(new androidx.activity.ScreenTask(builderLoaded, 8));
  }

  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) {
    // Marking the service as recreating stops disconnectSocket in onDestroy from sending
    // leave_room, and tells the next onServiceConnected to rejoin instead of reopening the server.
    if (playerService != null) {
      playerService.isRecreating = true;
    }
    handler.removeCallbacks(searchRunnable);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public final void onSelected(int purchaseOrder) {
    // A purchase value of 0 is not saved; any other value replaces the stored one.
    if (purchaseOrder != 0) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("bmatic.ezbuzzer.KEY_PURCHASE", purchaseOrder);
      editor.apply();
    }
    // For pro values, the pro menu item is hidden and a flagged id refresh runs. showNewGameDialog
    // then returns early because of the stored pro value, so the call only matters for other
    // values.
    if (purchaseOrder == 2 || purchaseOrder == 3 || purchaseOrder == 4) {
      MenuItem menuItem = optionsMenu.findItem(R.id.option_pro);
      if (menuItem != null) {
        menuItem.setVisible(false);
      }
      if (needsPlayerIdRefresh) {
        needsPlayerIdRefresh = false;
        ensurePlayerId(10, true);
      }
    }
    showNewGameDialog();
  }

  /**
   * Does nothing when no player fragment is attached under its tag.
   */
  public final void refreshPlayerFragment() {
    PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
    if (fragment != null) {
      fragment.updateAdVisibility();
    }
  }

  /**
   * The level is written only when save is true; with save false this method changes nothing.
   */
  public final void updateAdvertiseLevel(int level, boolean save) {
    // The level the service lowered advertising to is kept when save is set.
    if (save) {
      preferences.edit().putInt("com.bribero.ezbuzzer.advertiseLevel", level).apply();
    }
  }

  public final void disconnectSocket() {
    if (socket == null) return;
    // While recreating, the new screen's socket joins the room again, so no leave_room is sent.
    // leave_room is sent before the listeners are removed.
    if (playerService != null && !playerService.isRecreating)
      sendPlayerAction("leave_room", playerService.getRoom(), new byte[0], true);
    socket.disconnect();
    // The same listener objects attached in onCreate are detached, so a later socket event does
    // not reach this activity.
    socket.off("connect", onSocketConnect);
    socket.off("connect_error", onSocketConnectError);
    socket.off("host_action", onHostAction);
  }

  /**
   * Calls the platform back handling directly, bypassing this class's onBackPressed override and
   * its confirmation dialog.
   */
  private void superOnBackPressed() {
    super.onBackPressed();
  }

  private class PlayerServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to the service's LocalBinder, which works only for a service running in
      // this process.
      PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
      playerService = binder.getService();
      // A null service is only logged as an error, and the activity keeps waiting with
      // playerService still null.
      if (playerService == null) {
        AnalyticsLogger.logError("ServNullP");
        return;
      }
      // The host list is drawn before this activity becomes the service's callbacks target.
      updateHostList();
      playerService.callbacks = PlayerActivity.this;
      if (playerService.isRecreating) {
        playerService.isRecreating = false;
        // The recreated screen's socket joins the room here when it connected before this bind.
        if (socket != null && socket.connected()) {
          new PlayerTaskRunnable(PlayerActivity.this, 1).run();
        }
      }
      else {
        // A fresh binding opens the GATT server through ConnectRunnable; a recreated binding skips
        // this because its service already runs.
        handler.post(connectRunnable);
      }
      showNewGameDialog();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Log.i(ACTIVITY_NAME, "Service disconnected!");
    }
  }

  private class StartServiceRunnable implements Runnable {
    @Override
    public void run() {
      // While an earlier service instance reports isRunning, the start is delayed 500 ms at a
      // time, up to 14 times, and then goes ahead anyway. After 14 waits startAttempts is 14, so
      // the MaxServP error is logged. The counter is reset so the next start gets the full wait
      // again.
      if (PlayerService.isRunning && startAttempts < 14) {
        startAttempts++;
        Log.i(ACTIVITY_NAME, "Attempts: " + startAttempts);
        handler.postDelayed(this, 500);
        return;
      }
      startService(serviceIntent);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      if (startAttempts < 14) {
        Log.i(ACTIVITY_NAME, "Started service! " + startAttempts + " attempts.");
      }
      else {
        AnalyticsLogger.logError("MaxServP");
      }
      startAttempts = 0;
    }
  }

  private class ConnectRunnable implements Runnable {
    @Override
    public void run() {
      // Runs only while the activity is active and a service is bound. It resets the service's
      // buzz and server flags, creates the manager and GATT callback if they are missing, then
      // opens the server.
      if (!isFinishing() && playerService != null) {
        playerService.buzzStatus = 0;
        playerService.serverStarted = false;
        if (playerService.bluetoothManager == null) {
          playerService.bluetoothManager = (BluetoothManager) playerService.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (playerService.gattCallback == null) {
          playerService.gattCallback = new PlayerGattCallback(playerService);
        }
        // Opens the GATT server; failErrorName stays null once it runs.
        String failErrorName;
        startServer:
        {
          // An already open server is kept and only marks the service as running.
          if (playerService.gattServer != null) {
            PlayerService.isRunning = true;
            failErrorName = null;
            break startServer;
          }
          BluetoothManager manager = playerService.bluetoothManager;
          if (manager == null) {
            failErrorName = "NullManP";
            break startServer;
          }
          PlayerGattCallback callback = playerService.gattCallback;
          if (callback == null) {
            failErrorName = "OpenGattP";
            break startServer;
          }
          // The name is set before each risky step, so the failure reports that step: SecurityP3
          // when openGattServer throws a SecurityException, and BtAdapP when reading the adapter
          // throws.
          failErrorName = "SecurityP3";
          try {
            playerService.gattServer = manager.openGattServer(playerService, callback);
            failErrorName = "BtAdapP";
          } catch (SecurityException e) {
            break startServer;
          }
          try {
            // The assignment inside the condition stores the adapter on the service and tests it
            // for null in one step.
            if ((playerService.bluetoothAdapter = playerService.bluetoothManager.getAdapter()) == null) {
              failErrorName = "NullAdapP";
              break startServer;
            }
          } catch (Exception e) {
            break startServer;
          }
          if (playerService.gattServer == null) {
            failErrorName = "NullServP";
            break startServer;
          }
          // Advertising is posted only when the server has no player service yet.
          if (playerService.getPlayerService() == null) {
            playerService.mainHandler.post(playerService.addServiceTask);
          }
          PlayerService.isRunning = true;
          failErrorName = null;
        }
        // connectRetries is incremented before the check. Failures one to nine retry after 500 ms;
        // the tenth shows the toast, logs the step name and posts a follow-up task.
        if (failErrorName != null) {
          if (++connectRetries < 10 && !isFinishing()) {
            handler.postDelayed(this, 500);
          }
          else {
            Toast.makeText(PlayerActivity.this, getString(R.string.bt_failed), Toast.LENGTH_LONG).show();
            AnalyticsLogger.logError(failErrorName);
            handler.postDelayed(new DelayedRetryRunnable(PlayerActivity.this, 6), 1);
          }
        }
      }
    }
  }

  private class SearchRunnable implements Runnable {
    int searchIndex = 0;
    final String[] searchMessages = new String[4];

    @Override
    public final void run() {
      searchMessages[0] = PlayerActivity.this.getString(R.string.searching0);
      searchMessages[1] = PlayerActivity.this.getString(R.string.searching1);
      searchMessages[2] = PlayerActivity.this.getString(R.string.searching2);
      searchMessages[3] = PlayerActivity.this.getString(R.string.searching3);
      searchIndex++;
      if (searchIndex >= searchMessages.length) {
          searchIndex = 0;
      }
      String searchMessage = searchMessages[searchIndex];
      if (searchMessage != null) {
          PlayerActivity.this.viewModel.setGameText(searchMessage);
      }
      // The loop continues until a removeCallbacks call with this same runnable stops it.
      PlayerActivity.this.handler.postDelayed(this, 1000L);
    }
  }

  private class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The default is STATE_OFF, so an intent without the extra is handled as Bluetooth
      // off.
      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
      // When Bluetooth starts turning off with no connected address, the unjoin bytes are sent
      // over the relay and the service is shut down.
      if (state == BluetoothAdapter.STATE_TURNING_OFF) {
        if (playerService != null) {
          if (playerService.getConnectedAddress() == null) {
            sendPlayerAction("send_bytes", "", PlayerService.unjoinMessage, false);
            if (playerService != null) {
              playerService.shutdown();
            }
          }
        }
      }
      if (state == BluetoothAdapter.STATE_OFF) {
        // Once Bluetooth is fully off, dialog code 1 tells the player.
        showStatusDialog(1);
      }
      if (state == BluetoothAdapter.STATE_ON) {
        // The enable request is answered: like a permission result, the state goes to 2 so the search passes its guard.
        viewModel.bluetoothRequestState = 2;
        // A service shut down when Bluetooth went off is let go, so the search starts a new one.
        if (playerService != null && playerService.stopping) {
          unbindService(serviceConnection);
          playerService = null;
        }
        // Restarting from the name prompt runs the whole search chain again once Bluetooth is
        // back.
        promptPlayerName();
      }
    }
  }
}
