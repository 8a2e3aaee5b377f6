/*
 * Runs the host side of a buzzer game. It keeps the list of teams and players, binds HostService
 * for the Bluetooth link, scans for player devices and relays host actions over a socket.io
 * connection. A fresh screen reaches the service by a fixed chain: onResume calls promptGameName,
 * which calls checkPermissionsAndBind, which binds the service. onServiceConnected then either
 * sets the game up or, when onSaveInstanceState has set the service's started flag, resumes it.
 * Player traffic enters through onPlayerMessage, keyed by UUID, and the first buzz moves
 * gameState.phase from 0 to 3; resetRound sets it back to 0. State that has to survive a
 * recreation is kept in the two view models and in the bound service, not in plain activity
 * fields.
 */
package com.bribero.ezbuzzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.LinkStepTask;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.fonts.ActionRunnable;
import ble.gatt.GattConnection;
import app.core.AnalyticsLogger;
import app.core.DialogListener;
import app.core.EditTextAlert;
import core.UiListener;
import app.core.ListSwipeCallback;
import app.core.SoundPlayer;
import app.databinding.BuzzerGameBinding;
import app.dispatch.DispatchingCallback;
import app.buzzer.BonusFragment;
import app.buzzer.BuzzFragment;
import app.buzzer.TimerFragment;
import app.ble.gatt.HostGattCallback;
import app.listeners.SocketConnectListener;
import app.listeners.ActivityClickListener;
import app.listeners.HostTask;
import app.listeners.BillingManager;
import app.listeners.ButtonClickDispatcher;
import app.listeners.DialogButtonListener;
import app.listeners.DialogChoiceListener;
import app.listeners.EmptyDialogListener;
import app.listeners.HostActivityCallbacks;
import app.listeners.HostActivityRunnable;
import app.listeners.HostDialogClickListener;
import app.listeners.HostDialogListener;
import app.listeners.HostPlayerClickListener;
import app.listeners.HostResultHandler;
import app.listeners.HostStartClickListener;
import app.listeners.ProductDetailsListener;
import app.listeners.TimerExpiredRunnable;
import app.listeners.SimpleClickListener;
import app.listeners.SocketConnectErrorListener;
import app.listeners.UiThreadCallback;
import tasks.DelayedRetryRunnable;
import viewmodel.BonusViewModel;
import viewmodel.BuzzerViewModel;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;
import com.bribero.ezbuzzer.utilities.EZRecyclerView;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.adcolony.sdk.AdColonyAppOptions;

import io.socket.client.IO;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host game screen. It holds the team and player list, scans over BLE, binds HostService and
 * relays host actions over the socket. gameState.phase is 0 while buzzing is open and 3 once
 * someone has buzzed. It is set to 1 when the screen pauses during an open round, and onResume
 * then resets the round. playerType marks the kind of entry: 1 for teams added by addTeam, 3 for
 * the host's own player.
 */
public class HostActivity extends androidx.appcompat.app.AppCompatActivity implements UiListener, DialogListener {
    /**
     * The same intent is used for startService and for bindService in checkPermissionsAndBind, so
     * the started service can outlive this screen's binding.
     */
    public Intent serviceIntent;
    /**
     * Stays null until onServiceConnected assigns it. Most callers test for null first, because
     * binding only begins once permissions, location and the adapter all pass.
     */
    public HostService hostService;
    /**
     * Shows gameState.players. It is also the lookup for players by key bytes, through findPlayer,
     * indexOfPlayer and removePlayer.
     */
    public PlayerListAdapter playerAdapter;
    /**
     * Bound to the main looper, so every task posted here (scan results, delayed scan restarts,
     * the answer timeout) runs on the UI thread.
     */
    public Handler handler;
    public boolean isBuzzLocked, isStateReady;
    /**
     * Scoped to this activity through ViewModelProvider, so it survives recreation. It carries the
     * recreated flag, bluetoothRequestState, the buzz message and the buzz mode shown to the host
     * player.
     */
    public BuzzerViewModel buzzViewModel;
    /**
     * Holds the game state shared with the adapter and the fragments: phase, locked, roundState,
     * the players list, buzzedPlayer, scanTimestamps, roomName and the playerHost flag. Like
     * buzzViewModel it survives recreation.
     */
    public BonusViewModel gameState;
    /**
     * Created once, so showBuzzFragment posts this same instance each time a buzz opens the answer
     * window.
     */
    public final TimerExpiredRunnable answerTimeoutTask;
    /**
     * Registered in the constructor, so its result is delivered to HostActivityCallbacks.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> appSettingsLauncher;

    public SharedPreferences preferences;
    /**
     * Built in onCreate around the swipe callback. lockGame detaches it from the list and
     * unlockGame attaches it again, which turns swipe editing off and on.
     */
    public ItemTouchHelper itemTouchHelper;
    /**
     * Non-null only while this screen thinks a scan is running. startScan creates a scanner only
     * when this is null, and stopScan and onScanFailed set it back to null, so a later start gets
     * a new scanner.
     */
    public BluetoothLeScanner leScanner;
    /**
     * Resolved lazily in checkPermissionsAndBind or startScan. It can stay null on a device
     * without Bluetooth.
     */
    public BluetoothAdapter bluetoothAdapter;
    public Menu optionsMenu;
    public FragmentManager fragmentManager;
    /**
     * Saved in onSaveInstanceState and read back in onCreate under the same bundle key. That is
     * how it crosses a recreation.
     */
    public byte[] buzzStatus;
    /**
     * Stays null until onResume sets it. resetRound and requestAudioFocusIfPaused skip audio focus
     * while it is null.
     */
    public AudioManager audioManager;

    /**
     * Receives the result of the system request to turn Bluetooth on, launched by
     * requestBluetoothEnable.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> enableBluetoothLauncher;

    /**
     * Created in onCreate. onResume and the pro menu option both open its billing client
     * connection.
     */
    public BillingManager billingHelper;
    /**
     * Found and shown only when this device also plays as the host player. Otherwise it stays
     * null, and onSaveInstanceState falls back to the host menu id.
     */
    public BottomNavigationView bottomNavigation;

    public TextView gameNameText, bonusButton, clearButton, outText, underlineText;
    public ImageView editButton;
    /**
     * The player and team list. It gets its layout manager, the adapter and the swipe helper in
     * onCreate.
     */
    public EZRecyclerView playerList;

    // Placeholder device address used to page the local host
    public static final byte[] localAddress = new byte[]{0,1,2,3,4,5};
    /**
     * A socket.io client pointed at the relay_url string resource. It stays null when creation
     * fails, and the socket code is then skipped.
     */
    public io.socket.client.Socket socket;
    private static final String TAG = "HostActivity";

    /**
     * socket stays null when creating it throws. The listener registration in onCreate and
     * disconnectSocket then skip all relay work.
     */
    public HostActivity() {
        // Cleared here. onResume fetches the real AudioManager each time the screen comes forward.
        audioManager = null;
        answerTimeoutTask = new TimerExpiredRunnable();
        // Result launchers are registered during construction, before onCreate. The activity
        // result API requires registration before the activity reaches the started state.
        appSettingsLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new HostActivityCallbacks(this));
        // This launcher's result goes to HostResultHandler. The same handler class also backs the
        // bonus fragment results and the bottom navigation.
        enableBluetoothLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new HostResultHandler(this));
    }

    /**
     * disconnectSocket has to run before stopAll while hostService is still set, so live players are
     * told to disconnect. Setting exiting keeps onPause from sending the ready notice on the way
     * out.
     */
    public static void exitGame(HostActivity activity) {
        activity.disconnectSocket();
        HostService service = activity.hostService;
        if (service != null) {
            service.stopAll();
        }
        activity.gameState.exiting = true;
        // Calls the superclass back handling directly. The overridden onBackPressed would
        // otherwise show the end-game confirmation again instead of leaving.
        activity.superOnBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The socket is only created here. Listeners are attached and the connection is opened
        // further down, after the views exist. A failure is logged and leaves socket null.
        try {
            socket = IO.socket(getString(R.string.relay_url));
        } catch (URISyntaxException err) {
            Log.i(TAG, "IO Socket Error Will Robinson!");
        } catch (Exception err1) {
            Log.i(TAG, "IO Socket random exception dude: " + err1);
        }
        // The data-binding layout is inflated and set as the content first, so every findViewById
        // call below can find its views.
        BuzzerGameBinding binding = androidx.databinding.DataBindingUtil.inflate(this.getLayoutInflater(),
                R.layout.activity_host, null, false);
        setContentView(binding.getRoot());

        // This will prevent the screen from locking while playing
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ad SDK consent is set before anything else touches ads: AppLovin is told the user
        // consented, and AdColony is marked GDPR-required with the consent string "1".
        AppLovinPrivacySettings.setHasUserConsent( true, this );

        AdColonyAppOptions adColonyOptions = AdColonyMediationAdapter.getAppOptions();
        adColonyOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true);
        adColonyOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, "1");

        // The default preferences store keeps the game name, user name, default teams, the
        // first-lock flag, purchase status and all game settings read in this class.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serviceIntent = new Intent(HostActivity.this, HostService.class);
        billingHelper = new BillingManager(this, this);

        // Both view models come from providers scoped to this activity. After a rotation they
        // return the same instances, so the game state is not rebuilt.
        ViewModelProvider vmFactory = new ViewModelProvider(this);
        gameState = vmFactory.get(BonusViewModel.class);
        binding.setState(gameState);
        // A missing or zero background resource gets the thin clear border, so the bound status
        // view always has a valid drawable.
        if ((gameState.statusBackground.get() == null || gameState.statusBackground.get() == 0)) {
            gameState.statusBackground.set(R.drawable.border_clear_thin);
        }
        vmFactory = new ViewModelProvider(this);
        buzzViewModel = vmFactory.get(BuzzerViewModel.class);
        fragmentManager = getSupportFragmentManager();

        handler = new Handler(getMainLooper());

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        // The buzz and bonus fragments report back through these result keys. Passing this
        // activity as the lifecycle owner means results arrive only while the screen is at least
        // started.
        fragmentManager.setFragmentResultListener("com.bribero.ezbuzzer.KEY_BUZZ", this,
                new HostActivityCallbacks(this));
        fragmentManager.setFragmentResultListener("com.bribero.ezbuzzer.KEY_BONUS", this,
                new HostResultHandler(this));

        editButton = findViewById(R.id.btnEdit);
        editButton.setOnClickListener(new HostPlayerClickListener(this, 0));

        gameNameText = findViewById(R.id.txt_game_name);

        clearButton = findViewById(R.id.btnClear);
        bonusButton = findViewById(R.id.btnBonus);
        bonusButton.setOnClickListener(new HostStartClickListener(this, 0));
        clearButton.setOnClickListener(new ButtonClickDispatcher(this, 1));
        findViewById(R.id.btnLock).setOnClickListener(new HostPlayerClickListener(this, 1));
        underlineText = findViewById(R.id.txt_underline);
        gameNameText.setOnClickListener(new HostStartClickListener(this, 1));

        outText = findViewById(R.id.txtOust);

        // The adapter gets the same gameState, so the list shows gameState.players directly.
        // onPause reads the players back through playerAdapter.gameState.
        playerAdapter = new PlayerListAdapter(this, gameState,
                new HostResultHandler(this));
        playerList = findViewById(R.id.recyclerPlayers);
        playerList.setLayoutManager(new LinearLayoutManager(this));
        playerList.setAdapter(playerAdapter);

        // The swipe callback acts on the adapter. The helper is stored both here and on the
        // adapter, so lockGame and unlockGame can detach and reattach it.
        ListSwipeCallback swipeHandler = new ListSwipeCallback(playerAdapter);
        itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(playerList);
        playerAdapter.itemTouchHelper = itemTouchHelper;

        // A recreated screen connects its own socket too; once connected it joins the room again.
        if (socket != null) {
            socket.on("connect", connectListener);
            socket.on("connect_error", connectErrorListener);
            socket.on("player_action", playerActionListener);
            socket.on("server_action", serverActionListener);
            socket.connect();
        }
        // On recreation the default teams and playerHost flag are kept in the view models, so
        // they are not set up again. restored also stops checkPermissionsAndBind from starting the
        // service a second time.
        if (savedInstanceState != null) {
            // On recreation only buzzStatus and the recreated flag are set up. The view models
            // already hold the players and the game state.
            buzzStatus = savedInstanceState.getByteArray("com.bribero.ezbuzzer.BUZZ_STATUS");
            buzzViewModel.recreated = true;
        } else {
            // A fresh game clears the view model before the default teams are added back.
            gameState.reset();

            // Add default players
            Set<String> defaultStringList =
                    preferences.getStringSet("com.bribero.ezbuzzer.default_teams2",new HashSet<>());
            // onPause stores each team as a two-digit index followed by its name. Sorting restores
            // the order, because the set does not keep it, and substring(2) drops the index.
            // Example: {"01Blue", "00Red"} sorts to "00Red", "01Blue" and adds Red, then Blue.
            ArrayList<String> defaultList = new ArrayList<>(defaultStringList);
            Collections.sort(defaultList);
            for (String indexedName : defaultList) {
                addTeam(indexedName.substring(2));
            }
            // Only an extra equal to 1 makes this device play as well. A missing extra reads as -1
            // and means host only.
            gameState.playerHost = getIntent().getIntExtra("com.bribero.ezbuzzer.KEY_PH", -1) == 1;
        }

        if (gameState.playerHost) {
            bottomNavigation = findViewById(R.id.bottomNavigationView);
            bottomNavigation.setVisibility(View.VISIBLE);

            HostResultHandler resultsHandler = new HostResultHandler(this);
            bottomNavigation.setOnItemSelectedListener(resultsHandler);
            // The selected tab comes from gameState, so the chosen tab survives recreation.
            bottomNavigation.setSelectedItemId(gameState.selectedMenuId);
            // The LiveData is created lazily, because the view model may already hold one from
            // before a recreation. Observing with this activity as owner ties the observer to this
            // screen instance.
            if (buzzViewModel.action == null) buzzViewModel.action = new MutableLiveData<>();
            buzzViewModel.action.observe(this,
                    new DispatchingCallback(HostActivity.this,4));

            // The host's own player is keyed by the UTF-8 bytes of a fixed string. resetRound
            // builds the same bytes to find it again, and the findPlayer check stops a second copy
            // after recreation.
            byte[] address = "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8);
            GattConnection hostPlayer = new GattConnection(null, address);
            hostPlayer.name = preferences.getString("com.bribero.ezbuzzer.user_name",
                    getString(R.string.player_host));
            // playerType 3 marks the host's own entry. assignBuzzOrder shows its order locally,
            // and disconnectSocket includes it among the entries told to leave.
            hostPlayer.playerType = 3;
            if (playerAdapter.findPlayer(address) == null) {
                playerAdapter.addPlayer(hostPlayer);
                if (hostService != null)
                    hostService.putPlayer(hostPlayer);
            }
        }
        // Created only when missing, for the same reason as the action LiveData above. The
        // observer is added again for each new screen instance.
        if (gameState.timerEvent == null)
            gameState.timerEvent = new MutableLiveData<>();
        gameState.timerEvent.observe(this, new HostActivityCallbacks(this));

        AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Volume setting "1" leaves the volume alone. Any other setting raises the music stream,
        // and only when it is at 0: "2" gives a quarter of the maximum, "3" a half, "4" three
        // quarters and any other value the full maximum. Example with a maximum of 15: "2" sets 3,
        // "3" sets 7, "4" sets 45/4 = 11.
        String volSetting = preferences.getString(getString(R.string.pref_volume_level), "2");
        if (mAudioManager != null && !volSetting.equals("1")) {
            try {
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (volSetting.equals("2"))
                    maxVolume /= 4;
                if (volSetting.equals("3"))
                    maxVolume /= 2;
                if (volSetting.equals("4"))
                    maxVolume = (3 * maxVolume) / 4;
                int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (curVolume == 0) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }
            } catch (Exception err) {
                Log.e(TAG, "Unable to change volume");
            }
        }
    }

    /**
     * Bound in checkPermissionsAndBind and unbound in onDestroy only when the screen is finishing.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's local binder, so the service object itself is returned and
            // its fields are used directly from here on.
            hostService = ((HostService.LocalBinder) service).getService();
            if (hostService == null) return;

            // Registered first, so the service can call back into this screen before either branch
            // below runs.
            hostService.uiListener = HostActivity.this;
            // started is true only when onSaveInstanceState ran before this binding, that is,
            // after a recreation. The game then resumes: players get the current state only while
            // buzzing is open, scanning restarts unless the game is locked, and the flag is
            // cleared so a later save can set it again.
            if (hostService.started) {
                // After saving and resuming state
                if (gameState.phase == 0)
                    hostService.updateAllPlayers(false, keepPlayerScore(), gameState.teamCount() > 0);
                if (!gameState.locked)
                    startScan(false);
                hostService.started = false;
            } else {
                // Both are captured before stopScan(true) below sets leScanner to null, so the
                // service receives the references as they were.
                BluetoothLeScanner scanner = leScanner;
                ScanCallback thisScanCallback = scanCallback;
                // A fresh start resets the service state. Every player the service still reports
                // as connected gets the "ID" trace and state 5.
                hostService.state = 0;
                if (hostService.players != null && !hostService.started) {
                    for (GattConnection player : hostService.players.values()) {
                        if (hostService.isPlayerConnected(player)) {
                            player.appendTrace("ID");
                            player.setState(5);
                        }
                    }
                }
                Log.i("HostService", "Initializing!");

                if (hostService.gattCallback == null)
                    hostService.gattCallback = new HostGattCallback(hostService);

                // The service's poll task starts now, a DelayedRetryRunnable follows after 200 ms
                // and postTask after a minute, all on the service's own handler.
                hostService.handler.post(hostService.pollTask);
                hostService.leScanner = scanner;
                hostService.scanCallback = thisScanCallback;
                hostService.handler.postDelayed(new DelayedRetryRunnable(hostService, 8), 200);
                hostService.handler.postDelayed(hostService.postTask, 60000);
                // The initial scan counts toward the five-starts-in-thirty-seconds window that
                // unlockGame enforces.
                gameState.scanTimestamps.add(new Date().getTime());
                // A silent stop clears any old scanner without touching the service state or the
                // UI. The non-silent start half a second later sets the service state to 1 and
                // refreshes the screen.
                stopScan(true);
                handler.postDelayed(() -> startScan(false), 500);
                String hostName = getString(R.string.player_host);
                String userName = preferences.getString("com.bribero.ezbuzzer.user_name", hostName);
                buzzViewModel.playerName.set(userName);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "Service disconnected!");
        }
    };

    public final void checkPermissionsAndBind() {
        // bluetoothRequestState 1 means a permission or enable request is already pending, so a
        // second call returns at once. onRequestPermissionsResult sets it to 2 before calling
        // again, so that call can get past this check.
        if (buzzViewModel.bluetoothRequestState == 1)
            return;
        buzzViewModel.bluetoothRequestState = 1;
        List<String> missingPermissions = new ArrayList<>();

        // From Android 12 (API S) scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT. Older versions need the legacy BLUETOOTH and BLUETOOTH_ADMIN
        // permissions plus fine location for scan results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        if (missingPermissions.size() > 0) {
            // Request code 1 is the one onRequestPermissionsResult acts on. The method stops here
            // and runs again from that callback once everything is granted.
            requestPermissions(missingPermissions.toArray(new String[0]), 1);
            return;
        }

        // Location services must be switched on at every API level here, including S and up, where
        // no location permission is requested.
        boolean isLocationEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                isLocationEnabled = locationManager.isLocationEnabled();
        } else {
            // Before API P, LocationManager.isLocationEnabled does not exist, so any LOCATION_MODE
            // other than off counts as enabled.
            if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF) {
                isLocationEnabled = true;
            }
        }

        // With location off, a non-cancelable dialog asks the user to turn it on.
        // bluetoothRequestState stays 1 in this case.
        if (!isLocationEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
            builder.setMessage(R.string.location_services_message);
            builder.setCancelable(false);
            builder
                    .setPositiveButton(getString(android.R.string.ok), new HostDialogListener(this, 1));
            try {
                if (!this.isFinishing()) builder.show();
            } catch (Exception err) {
                Log.i(TAG, "Couldn't show Dialog");
            }
        } else { // Everything is good!!!
            // Everything needed is granted, so state 2 is recorded before the receiver
            // registration and the binding below.
            buzzViewModel.bluetoothRequestState = 2;
            try {
                // The adapter state receiver is registered on each successful pass here and
                // removed in onPause. A failure to register is only logged.
                this.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            } catch (Exception err) {
                Log.i(TAG, "Error registering receiver: " + err);
            }

            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
                bluetoothAdapter = bluetoothManager.getAdapter();
            // A present but disabled adapter leads to the system enable request instead of
            // binding. A null adapter falls through to the else branch and still starts and binds
            // the service.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                requestBluetoothEnable();
            } else {
                if (hostService == null) {
                    // After recreation the service is still running from the earlier screen, so it
                    // is only bound again, not started again.
                    if (!buzzViewModel.recreated) {
                        startService(serviceIntent);
                    }
                    this.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public final void onDialogCreated(AlertDialog.Builder builder) {
        // The builder is handed to the UI thread, because this callback can arrive from elsewhere.
        runOnUiThread(new ActionRunnable(3, this, builder));
    }

    public final void requestBluetoothEnable() {
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothLauncher.launch(intent);
            // Set after the launch succeeds, so checkPermissionsAndBind ignores calls until the
            // enable result comes back. If the launch throws, a toast asks the user to turn
            // Bluetooth on by hand.
            buzzViewModel.bluetoothRequestState = 1;
        } catch (Exception err) {
            if (!isFinishing())
                Toast.makeText(this,
                        getString(R.string.please_activate_bluetooth), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One callback instance is used for every scan, because stopScan must pass the same object
     * that startScan registered.
     */
    public final ScanCallback scanCallback = new HostScanCallback();

    public final class HostScanCallback extends ScanCallback {
        public final HostActivity hostActivity = HostActivity.this;

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i("HostService", "Scanning could not be started. Error code: " + errorCode);
            // A registration failure is retried after four seconds, with leScanner cleared so the
            // retry creates a new scanner. Every other error code is shown to the host and logged
            // with the code appended.
            if (errorCode != SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                if (!isFinishing()) {
                    String scanError = getString(R.string.scanning_failed) + errorCode;
                    Toast.makeText(HostActivity.this, scanError, Toast.LENGTH_LONG).show();
                }
                AnalyticsLogger.logInfo("BtScanH" + errorCode, null);
            } else {
                handler.postDelayed(new DelayedRetryRunnable(this, 4), 4000);
                leScanner = null;
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each result is posted to the main-looper handler, so it is handled on the UI thread
            // in order with the other posted work.
            handler.post(new androidx.fragment.app.DeviceTask(5, this, result));
        }
    }

    public final void startScan(boolean silent) {
        // A silent call changes neither the service state nor the UI. Only a visible start sets
        // state 1.
        if (hostService != null) {
            if (!silent) {
                Log.i("HostService","Setting status to: 1");
                hostService.state = 1;
            }
        }
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is looked up through BluetoothManager first, then through the default
        // adapter. If both fail, that is logged, and the code below reports the failure.
        if (bluetoothAdapter == null) {
            if (bluetoothManager != null)
                bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null)
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null)
                AnalyticsLogger.logError("BtManH");
        }

        // The filter list is empty, so every advertisement is reported. Low-latency mode with
        // aggressive matching favours finding players quickly over saving battery.
        ArrayList<ScanFilter> filters = new ArrayList<>();

        ScanSettings settings =
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
        // A scan starts only when none is recorded as running and the adapter is on, so repeated
        // calls never start a second scan.
        if (leScanner == null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            try {
                leScanner.startScan(filters, settings, scanCallback);
            } catch (SecurityException err) {
                AnalyticsLogger.logError("SecurityH11");
            }
        } else if (leScanner == null) {
            String err = "1";
            if (bluetoothAdapter != null)
                err = "2";
            if (bluetoothAdapter != null)
                err += bluetoothAdapter.getState();
            // Silent calls report nothing. Visible ones log the error, toast either the failed
            // message or the Bluetooth-off message, and post a HostActivityRunnable almost at
            // once.
            if (!silent && !isFinishing()) {
                AnalyticsLogger.logError("BtAdapH" + err);
                String errMsg = bluetoothAdapter == null ? getString(R.string.bt_failed) :
                        getString(R.string.bluetooth_off);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                handler.postDelayed(new HostActivityRunnable(this, 1), 1);
            }
        }
        if (!silent)
            updateUi();
    }

    public final void stopScan(boolean silent) {
        // A visible stop sets state 2 unless the service is in state 3, which a stop must not
        // overwrite.
        if (hostService != null && !silent && hostService.state != 3) {
            Log.i("HostService","Setting status to: 2");
            hostService.state = 2;
        }
        if (leScanner != null) {
            // stopScan is called on the scanner only while the adapter is on. leScanner is cleared
            // either way, so the next startScan begins from scratch.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                try {
                    leScanner.stopScan(scanCallback);
                } catch (SecurityException err) {
                    AnalyticsLogger.logInfo("SecurityH10", null);
                }
            }
            leScanner = null;
        }
        if (!silent)
            updateUi();
    }

    /**
     * Locking needs at least one player. Detaching the swipe helper keeps the list fixed while the
     * game runs.
     */
    public final void lockGame() {
        if (!hasPlayers()) return;
        gameState.locked = true;
        // Locking resets roundState to 0, stops scanning, closes the game to new players through
        // broadcastOpenState(false) and starts a clean round with resetRound(false).
        gameState.roundState = 0;
        stopScan(false);
        itemTouchHelper.attachToRecyclerView(null);
        updateUi();
        if (hostService != null)
            hostService.broadcastOpenState(false);
        resetRound(false);
        playerAdapter.notifyDataSetChanged();

        // The explanation dialog shows once per install. The flag is stored before the dialog is
        // built, so a failure to show it is not retried.
        if (preferences.getBoolean("com.bribero.ezbuzzer.firstLock", true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("com.bribero.ezbuzzer.firstLock", false);
            editor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
            String body = getString(R.string.first_lock1);
            body += "\n\n" + getString(R.string.first_lock2);
            builder.setMessage(body);
            builder.setCancelable(false);
            builder
                    .setPositiveButton(getString(android.R.string.ok), new EmptyDialogListener(1));
            try {
                if (!this.isFinishing()) builder.show();
            } catch (Exception err) {
                Log.i(TAG, "Couldn't show Dialog");
            }
        }
    }

    // Allows at most five unlocks within thirty seconds before asking the host to wait
    public final void unlockGame() {
        boolean canUnlock;
        // scanTimestamps is a sliding window of the last five scan starts. onServiceConnected also
        // adds to it. Example: starts at 0, 5, 10, 15 and 20 s make a sixth unlock at 25 s wait:
        // 30000 - 25000 = 5000 ms shows "5 seconds". At 31 s the oldest entry is dropped and 31 s
        // is added.
        if (gameState.scanTimestamps.size() < 5) {
            gameState.scanTimestamps.add(new Date().getTime());
            canUnlock = true;
        } else {
            long time = new Date().getTime();
            long elapsed = time - gameState.scanTimestamps.get(0);
            if (elapsed < 30000L) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
                // Integer division rounds down, and anything not above one second shows as "1
                // second". Example: 1500 ms or 400 ms left both read "1 second".
                long remaining = (30000L - elapsed) / 1000L;
                String waitText = remaining > 1L ? remaining + " " + getString(R.string.seconds)
                        : "1 " + getString(R.string.second);
                builder.setMessage(getString(R.string.scan_message1) + " " + waitText);
                builder.setCancelable(false);
                builder
                        .setPositiveButton(getString(android.R.string.ok), new DialogButtonListener(3));
                try {
                    if (!this.isFinishing()) builder.show();
                } catch (Exception err) {
                    Log.i(TAG, "Couldn't show Dialog");
                }
                canUnlock = false;
            } else {
                gameState.scanTimestamps.remove(0);
                gameState.scanTimestamps.add(time);
                canUnlock = true;
            }
        }
        if (canUnlock) {
            // Unlocking reverses lockGame: scanning restarts, swipe editing comes back, the game
            // is announced as open, both round fragments are removed, the bonus button is hidden
            // and the host player's buzz mode is set to 3.
            gameState.locked = false;
            startScan(false);
            itemTouchHelper.attachToRecyclerView(playerList);
            if (hostService != null)
                hostService.broadcastOpenState(true);
            playerAdapter.notifyDataSetChanged();
            replaceFragment(BuzzFragment.TAG);
            replaceFragment(BonusFragment.TAG);
            bonusButton.setVisibility(View.GONE);
            buzzViewModel.setMode(3);
        }
    }

    /**
     * Shows a dialog and returns false when the list has no players. A null adapter counts as having
     * players.
     */
    public final boolean hasPlayers() {
        if (playerAdapter != null &&
                playerAdapter.countPlayers() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
            builder.setMessage(getString(R.string.no_players));
            builder.setCancelable(false);
            builder
                    .setPositiveButton(getString(android.R.string.ok), new DialogButtonListener(2));
            try {
                if (!this.isFinishing()) builder.show();
            } catch (Exception err) {
                Log.i(TAG, "Couldn't show Dialog");
            }
            return false;
        } else
            return true;
    }

    public final void resetRound(boolean doKeepScore) {
        // Releases the transient audio focus that requestAudioFocusIfPaused takes on a buzz, but
        // only while the pause-audio setting is on.
        if (audioManager != null &&
                preferences.getBoolean(getString(R.string.pref_pauseAudio), false))
            audioManager.abandonAudioFocus(null);
        // When a wrong answer locks out the player (doKeepScore), the player who buzzed, if
        // numbered, is set to -1 (locked out) before the loop below runs.
        if (doKeepScore) {
            GattConnection buzzedPlayer = gameState.buzzedPlayer;
            if (buzzedPlayer != null && buzzedPlayer.buzzOrder != 0)
                buzzedPlayer.buzzOrder = -1;
        }
        // Players are told to reset only when doKeepScore is false. The score and team flags
        // decide what the service includes.
        if (hostService != null)
            hostService.updateAllPlayers(!doKeepScore, keepPlayerScore(),
                    gameState.teamCount() > 0);
        for (GattConnection gattConnection : gameState.players) {
            // buzzOrder is cleared for everyone except the buzzed player while in phase 3 with
            // doKeepScore, and except locked-out players with doKeepScore. The buzzed player is
            // matched by the same keyBytes array instance, not by content. The phase checked here
            // is still the old one, because setPhase(0) runs later.
            if (!(gattConnection.keyBytes == (gameState.buzzedPlayer == null ? new byte[0] : gameState.buzzedPlayer.keyBytes)
                    && gameState.phase == 3 && doKeepScore) &&
                    !(doKeepScore && gattConnection.buzzOrder == -1))
                gattConnection.buzzOrder = 0;
        }
        buzzViewModel.setBuzzMessage("");

        // The host's own player is found by the same fixed key bytes used in onCreate. If it is
        // locked out for this round, its buzz mode is 1; otherwise it is set to 0.
        byte[] address = "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8);
        GattConnection hostPlayer = playerAdapter.findPlayer(address);
        if (hostPlayer != null && hostPlayer.buzzOrder == -1 && doKeepScore) {
            buzzViewModel.setMode(1);
        } else
            buzzViewModel.setMode(0);
        buzzViewModel.setBuzzState(0);
        playerAdapter.notifyDataSetChanged();
        // The phase returns to 0, which reopens buzzing, only after the loop has used the old
        // phase. Then the buzz and bonus fragments are removed and the UI is refreshed.
        gameState.setPhase(0);
        replaceFragment(BuzzFragment.TAG);
        replaceFragment(BonusFragment.TAG);
        updateUi();
    }

    public final void updateUi() {
        invalidateOptionsMenu();
        // The underline uses INVISIBLE, so it keeps its space in the layout, while the oust text
        // uses GONE and collapses when edit mode is off.
        int visibility = gameState.editMode ? View.VISIBLE : View.INVISIBLE;
        underlineText.setVisibility(visibility);
        underlineText.invalidate();
        visibility = gameState.editMode ? View.VISIBLE : View.GONE;
        outText.setVisibility(visibility);
        int roundState = gameState.roundState;
        // The clear button is shown in an idle round with no buzz; nothing in this method hides it
        // again.
        if (roundState == 0 && gameState.phase != 3)
            clearButton.setVisibility(View.VISIBLE);
        // Bonus setting "1" always hides the bonus button. For other settings the button shows
        // unless roundState is 3, and it is hidden again whenever the phase is not 0.
        String bonusSetting = preferences.getString(getString(R.string.pref_bonusPoints), "1");
        if (bonusSetting.equals("1"))
            bonusButton.setVisibility(View.GONE);
        else {
            if (roundState != 3)
                bonusButton.setVisibility(View.VISIBLE);
            if (gameState.phase != 0)
                bonusButton.setVisibility(View.GONE);
        }

        // The timer fragment follows the timer setting. It is added once by tag when the setting
        // is on and removed when it is off. commitAllowingStateLoss lets this run after the state
        // is saved, for example from onDestroy through stopScan.
        if (preferences.getBoolean(getString(R.string.pref_timer), false)) {
            if (fragmentManager != null && !fragmentManager.isDestroyed() && fragmentManager.findFragmentByTag(TimerFragment.TAG) == null) {
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setReorderingAllowed(true);
                transaction.replace(R.id.fragTimerContainer, new TimerFragment(), TimerFragment.TAG);
                transaction.commitAllowingStateLoss();
            }
        } else {
            if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                Fragment fragTimer = fragmentManager.findFragmentByTag(TimerFragment.TAG);
                if (fragTimer != null) {
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragTimer);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
        editButton.setActivated(gameState.editMode);
        playerAdapter.notifyDataSetChanged();
    }

    /**
     * Only removes the fragment with the given tag; nothing is put in its place. showBuzzFragment
     * and onResume add the buzz and bonus fragments again.
     */
    public final void replaceFragment(String fragTag) {
        Fragment frag = fragmentManager.findFragmentByTag(fragTag);
        if (fragmentManager != null && !fragmentManager.isDestroyed() && frag != null) {
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(frag);
            transaction.commit();
        }
    }

    public final void showBuzzFragment() {
        // The answer timer setting is in seconds, and "0" turns it off. Example: "10" posts
        // answerTimeoutTask after 10000 ms.
        int answerDelay =
                Integer.parseInt(preferences.getString(getString(R.string.pref_answerTimer), "0"));
        answerDelay *= 1000;
        if (answerDelay != 0)
            handler.postDelayed(answerTimeoutTask, answerDelay);
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            // Once the state is saved, the fragment is not shown, so the commit cannot throw. The
            // timeout posted above still runs.
            if (!fragmentManager.isStateSaved()) {
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_up, 0, 0);
                transaction.replace(R.id.fragBuzzContainer, new BuzzFragment(), BuzzFragment.TAG);
                transaction.commit();
                bonusButton.setVisibility(View.GONE);
            }
        }
    }

    public final void sendToDevice(BluetoothDevice device) {
        // Sends the current scores to one device, with the same score and team flags used
        // everywhere else.
        if (hostService != null)
            hostService.sendScoreTo(device, keepPlayerScore(), gameState.teamCount() > 0);
    }

    public final void scrollToPlayer(GattConnection player) {
        RecyclerView.LayoutManager layoutManager = playerList.getLayoutManager();
        if (layoutManager == null || playerAdapter == null)
            return;
        // Scrolls to the top first, then to the player. A player missing from the list (index -1)
        // leaves the list at the top.
        layoutManager.scrollToPosition(0);
        int itemLoc = playerAdapter.indexOfPlayer(player);
        if (itemLoc != -1)
            layoutManager.scrollToPosition(itemLoc);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Sounds stop and the Bluetooth state receiver is removed every time the screen pauses.
        // Removing a receiver that was never registered throws, which is caught and logged.
        SoundPlayer.stopSounds();
        try {
            this.unregisterReceiver(stateReceiver);
        } catch (Exception err) {
            Log.i(TAG, "Error trying to unregister BluetoothStateChangeReceiver!");
        }
        // An open round (phase 0) is marked as paused with phase 1, so onResume resets it. Unless
        // the host is exiting, the service is given PAUSE_TAG as if it came from the local device
        // address.
        if (hostService != null &&
                gameState.phase == 0 &&
                bluetoothAdapter != null) {
            gameState.setPhase(1);
            if (!gameState.exiting)
                hostService.onDataReceived(bluetoothAdapter.getRemoteDevice(localAddress), HostService.PAUSE_TAG);
        }

        // By this point phase 0 means the step above was skipped, because hostService or the
        // adapter was null. The host player's buzz mode is then set to 3.
        if (gameState.phase == 0)
            buzzViewModel.setMode(3);

        // Save team names as the default teams
        if (preferences != null && playerAdapter != null) {
            SharedPreferences.Editor editor = preferences.edit();
            ArrayList<GattConnection> teams = new ArrayList<>();
            // Only locally added teams (playerType 1) are saved as defaults. Connected players are
            // not.
            for (GattConnection player : playerAdapter.gameState.players) {
                if (player.playerType == 1) {
                    teams.add(player);
                }
            }
            HashSet<String> stringSet = new HashSet<>();
            // The two-digit index keeps the teams in order through a HashSet, for the sort in
            // onCreate. Example: teams Red and Blue are saved as "00Red" and "01Blue".
            for (int i = 0; i < teams.size(); i++) {
                GattConnection team = teams.get(i);
                stringSet.add((i < 10 ? "0" + i : String.valueOf(i)) + team.describe(false));
            }
            editor.putStringSet("com.bribero.ezbuzzer.default_teams2", stringSet);
            editor.apply();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Back on the same screen: the state saved on the way out was not used for a recreation.
        if (hostService != null)
            hostService.started = false;
        SoundPlayer.initSounds(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without a saved game name the host is asked for one first. With a name, the flow goes
        // straight on to permissions and binding.
        promptGameName();
        if (gameState.playerHost) {
            if (playerAdapter != null)
                updateHeaderLabels(playerAdapter.getHostScore(),
                        playerAdapter.getHostRank());
        }
        // The billing connection is opened again on each resume.
        if (billingHelper != null)
            billingHelper.billingClient.startConnection(billingHelper.billingListener);
        boolean doKeepScore =
                preferences.getBoolean(getString(R.string.pref_lockWrongPlayer), false);
        // Phase 1 is set only by onPause during an open round. That round is reset, and the
        // lock-wrong-player setting decides whether lockouts are kept.
        if (gameState.phase == 1) {
            resetRound(doKeepScore);
        }
        updateUi();
        // The round fragment in view is added again after a resume: roundState 1 brings back the
        // buzz fragment and 2 the bonus fragment.
        int roundState = gameState.roundState;
        if (roundState == 1) {
            if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setReorderingAllowed(true);
                transaction.replace(R.id.fragBuzzContainer, new BuzzFragment(), BuzzFragment.TAG);
                transaction.commit();
            }
        }  else if (roundState == 2) {
            if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setReorderingAllowed(true);
                transaction.replace(R.id.fragBuzzContainer, new BonusFragment(), BonusFragment.TAG);
                transaction.commit();
            }
        }
        playerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        int selectedItemId;
        // Without a bottom navigation bar (host not playing) the host menu id is saved instead.
        if (bottomNavigation == null)
            selectedItemId = R.id.bottom_host;
        else
            selectedItemId = bottomNavigation.getSelectedItemId();
        savedInstanceState.putInt("selectedBottomMenuId", selectedItemId);
        if (buzzStatus != null)
            savedInstanceState.putByteArray("com.bribero.ezbuzzer.BUZZ_STATUS", buzzStatus);
        // This tells onServiceConnected, after recreation, to resume the game instead of
        // initialising it. It also makes disconnectSocket return early.
        if (hostService != null)
            hostService.started = true;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // disconnectSocket goes first while hostService is still bound. While started is set it tells
        // no relay player to leave, and the service keeps its players, so a recreation goes on
        // with the game.
        disconnectSocket();
        // The service and its players are kept when a recreation is expected (started). Otherwise
        // the game is stopped, and the binding is released only when the screen is finishing.
        if (hostService != null && !hostService.started) {
            hostService.stopAll();
            // A closed screen lets go of the service it bound.
            if (isFinishing())
                unbindService(serviceConnection);
        }
        // Any running scan is stopped directly first. stopScan(false) then clears the scanner,
        // updates the service state and refreshes the UI.
        if (leScanner != null) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (SecurityException err) {
                AnalyticsLogger.logError("SecurityH12");
            } catch (Exception err) {
                Log.i(TAG, "Cannot stop scan.");
            }
        }
        stopScan(false);
    }

    @Override
    public final void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
        builder.setMessage(R.string.end_game_confirm);
        builder.setCancelable(false);
        // Back never leaves at once. The end-game question has no cancel option, and only the
        // positive button acts.
        builder.setPositiveButton(android.R.string.yes, new HostDialogClickListener(this, 2))
                .setNegativeButton(android.R.string.no, null);
        try {
            if (!this.isFinishing()) builder.show();
        } catch (Exception err) {
            Log.i(TAG, "Couldn't show Dialog");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty result arrays mean the permission request was interrupted, so it is counted as a
        // failure and a HostTask is posted.
        if (permissions.length == 0) {
            Toast.makeText(this, getString(R.string.error_permissions_failed),
                    Toast.LENGTH_LONG).show();
            AnalyticsLogger.logError("PermPlay");
            handler.postDelayed(new HostTask(this, 0), 1);
            return;
        }
        boolean permissionsAllGranted = true;
        boolean deniedForever = false;

        StringBuilder permissionBody = new StringBuilder(getString(R.string.permissions_body));
        // Each denied permission adds its explanation to the message. The legacy BLUETOOTH and
        // BLUETOOTH_ADMIN permissions reuse the scan text.
        for (int idx = 0; idx < permissions.length; idx++) {
            int result = grantResults[idx];
            String permStr = permissions[idx];
            if (result == PackageManager.PERMISSION_DENIED) {
                if (permStr.equals(Manifest.permission.BLUETOOTH_SCAN)) {
                    permissionBody.
                            append(getString(R.string.permission_bluetooth_scan));
                }
                if (permStr.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                    permissionBody.
                            append(getString(R.string.permission_bluetooth_connect));
                }
                if (permStr.equals(Manifest.permission.BLUETOOTH_ADMIN))
                    permissionBody.
                            append(getString(R.string.permission_bluetooth_scan));
                if (permStr.equals(Manifest.permission.BLUETOOTH))
                    permissionBody.
                            append(getString(R.string.permission_bluetooth_scan));
                if (permStr.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionBody.
                            append(getString(R.string.permission_fine_location));
                }
                // A denial for which no rationale may be shown is taken as permanent. The dialog
                // then sends the user to settings instead of offering to try again.
                if (! shouldShowRequestPermissionRationale(permStr))
                    deniedForever = true;
                permissionsAllGranted = false;
            }
        }

        if (requestCode == 1) {
            if (permissionsAllGranted) {
                // State 2 is set before calling again, so the pending-request check at the top of
                // checkPermissionsAndBind lets the call through.
                buzzViewModel.bluetoothRequestState = 2;
                checkPermissionsAndBind();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.uhoh));
                if (deniedForever) { // Have been permanently denied, need to send to settings
                    builder.setMessage(R.string.permissions_denied_forever);
                    builder
                            .setPositiveButton(getString(R.string.settings), new HostDialogClickListener(this, 1));
                } else {
                    builder.setMessage(permissionBody.toString());
                    builder
                            .setPositiveButton(getString(R.string.try_again), new ActivityClickListener(this, 0));
                }
                builder
                        .setNegativeButton(getString(R.string.exit), new HostDialogListener(this, 0));
                try {
                    if (!this.isFinishing()) builder.show();
                } catch (Exception err) {
                    Log.i(TAG, "Couldn't show Dialog");
                }
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_host, menu);
        optionsMenu = menu;

        // Purchase statuses 2, 3 and 4 hide the pro option. onSelected hides it later for 2 and 4
        // only.
        int purchaseStatus = preferences.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0);
        if (purchaseStatus == 2 || purchaseStatus == 3 ||
                purchaseStatus == 4) {
            MenuItem item = optionsMenu.findItem(R.id.option_pro);
            if (item != null)
                item.setVisible(false);
        }
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_settings) {
            Intent intent = new Intent(HostActivity.this, SettingsActivity.class);
            // The settings screen opens at section 3 when the host also plays, otherwise at
            // section 2.
            if (gameState.playerHost) {
                intent.putExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 3);
            }
            else {
                intent.putExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 2);
            }
            startActivity(intent);
        }
        if (item.getItemId() == R.id.option_pro) {
            billingHelper.billingClient.startConnection(new ProductDetailsListener(billingHelper, false));
        }
        // Starting a new game needs a yes in a dialog that cannot be cancelled.
        if (item.getItemId() == R.id.option_new_game) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HostActivity.this);
            builder.setTitle(R.string.start_new_game);
            builder.setMessage(R.string.new_game_body);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.yes, new HostDialogClickListener(this, 0))
                    .setNegativeButton(android.R.string.no, new SimpleClickListener(0));
            try {
                if (!this.isFinishing()) builder.show();
            } catch (Exception err) {
                Log.i(TAG, "Couldn't show Dialog");
            }
        }
        if (item.getItemId() == R.id.option_help) {
            Intent intent = new Intent(HostActivity.this, HelpActivity.class);
            intent.putExtra("com.bribero.ezubuzzer.HELP_KEY", 2);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.option_feedback) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email)});
                String subjectText;
                PackageManager pm = getPackageManager();
                // The feedback subject is the app label, the version name, the words Contact Form,
                // then the manufacturer, device, model and API level. Any failure, such as no app
                // that can send the message, is logged instead of crashing.
                subjectText = getApplicationContext().getApplicationInfo().
                        loadLabel(getApplicationContext().getPackageManager()).toString();

                PackageInfo packageInfo = pm.getPackageInfo(getApplicationInfo().packageName, 0);
                subjectText += "(" + packageInfo.versionName + ")";

                subjectText += " Contact Form";
                subjectText += " | Device: ";
                subjectText += Build.MANUFACTURER;
                subjectText += " " + Build.DEVICE;
                subjectText += "(" + Build.MODEL + ")";
                subjectText += " API: " + Build.VERSION.SDK_INT;

                intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
                intent.setType("message/rfc822");
                startActivity(intent);
            } catch (Exception err) {
                AnalyticsLogger.logError("Feedback");
                Log.e(TAG, err.toString());
            }
        }
        // Each menu item is checked in turn, and the superclass still handles the item afterwards,
        // for example the home-as-up button.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSelected(int selectedPurchaseValue) {
        // Purchase values 2 and 4 hide the pro option once a purchase is chosen.
        if (selectedPurchaseValue == 2 || selectedPurchaseValue == 4) {
            MenuItem item = optionsMenu.findItem(R.id.option_pro);
            if (item != null)
                item.setVisible(false);
        }
    }

    /**
     * Reverses the text form that sendHostAction uses: Arrays.toString gives "[1, -2]", and
     * JSONArray parses it back to {1, -2}. Values are cast to byte, so 300 becomes 44. Text that
     * is not valid JSON gives an empty array.
     */
    public final byte[] jsonToBytes(String json) {
        try {
            JSONArray jArray = new JSONArray(json);
            byte[] buffer = new byte[jArray.length()];
            for (int i = 0; i < jArray.length(); i++) {
                buffer[i] = (byte) jArray.getInt(i);
            }
            return buffer;
        } catch (JSONException err) {
            return new byte[0];
        }
    }

    public final void promptGameName() {
        String prevName = preferences.getString("com.bribero.ezbuzzer.game_name", null);
        // A game name that was never saved opens a text dialog limited to 20 characters. A saved
        // name is shown and the permission and binding chain goes on.
        if (prevName == null) {
            EditTextAlert dialog = new EditTextAlert(this, gameNameText.getText().toString());
            dialog.setTitle(getString(R.string.enter_host_name));
            dialog.setMessage(R.string.change_host_message);
            dialog.applyMaxLength(20);
            dialog.applyInputType(InputType.TYPE_CLASS_TEXT);
            dialog.setPositiveButton(getString(android.R.string.ok), new DialogChoiceListener(0, this, dialog));
            try {
                if (!this.isFinishing()) dialog.show();
            } catch (Exception err) {
                Log.i(TAG, "Couldn't show Dialog");
            }
        } else {
            gameNameText.setText(prevName);
            checkPermissionsAndBind();
        }
    }

    public final void addTeam(String teamName) {
        // Teams get 10 random key bytes, so they never collide with the host player's fixed key,
        // and two teams with the same name still stay separate entries.
        byte[] address = new byte[10];
        new Random().nextBytes(address);
        GattConnection team = new GattConnection(null, address);
        team.playerType = 1;
        team.name = teamName;
        playerAdapter.addPlayer(team);
        scrollToPlayer(team);
        if (MainActivity.analytics != null) {
            Bundle bundle = new Bundle();
            if (teamName != null) {
                bundle.putString("team_name", teamName);
            }
            MainActivity.analytics.logEvent("team_added", bundle);
        }
    }

    /**
     * Tells every relay or host entry (playerType 0 or 3) to disconnect, then disconnects the
     * socket and detaches its listeners. While started is set no player is told, so a saved game
     * keeps its relay players.
     */
    public final void disconnectSocket() {
        if (socket == null)
            return;
        if (hostService != null && !hostService.started) {
            ArrayList<GattConnection> liveList =
                    new ArrayList<>();

            for (GattConnection player : hostService.players.values()) {
                if (player.playerType == 0 ||
                        player.playerType == 3) {
                    liveList.add(player);
                }
            }
            for (GattConnection gattConnection : liveList) {
                sendHostAction("send_bytes", gattConnection.socketId, HostService.DISCONNECT_MESSAGE);
            }
        }
        // The disconnect messages above are queued on the socket first. Then the socket is
        // disconnected and the same listener objects registered in onCreate are removed.
        this.socket.disconnect();

        socket.off("player_action", playerActionListener);
        socket.off("connect", connectListener);
        socket.off("connect_error", connectErrorListener);
        socket.off("server_action", serverActionListener);
    }

    public final BroadcastReceiver stateReceiver = new BluetoothStateReceiver();

    public final class BluetoothStateReceiver extends BroadcastReceiver {
        public final HostActivity hostActivity = HostActivity.this;

        @Override
        public void onReceive(Context context, final Intent intent) {
            // The broadcast intent is handed to the UI thread for handling.
            runOnUiThread(new LinkStepTask(2, this, intent));
        }
    }

    public final void finishIfStarted() {
        // The service is stopped in every case. The screen is finished only while it is at least
        // started.
        if (hostService != null)
            hostService.stopAll();
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            finish();
        }
    }

    public final void sendHostAction(String type, String playerSocketId, byte[] messageBytes) {
        // Messages that begin with LOCAL_ONLY_PREFIX and are longer than it stay on the Bluetooth
        // side and are never relayed. A message exactly equal to the prefix is still sent.
        if (messageBytes.length > HostService.LOCAL_ONLY_PREFIX.length && Arrays.equals(Arrays.copyOfRange(messageBytes, 0, HostService.LOCAL_ONLY_PREFIX.length), HostService.LOCAL_ONLY_PREFIX))
            return;
        String room = gameState.roomName;

        try {
            // The relay payload always carries action, an empty messageString and the room, with
            // String.valueOf giving "null" for a missing room. messageBytes is added as
            // Arrays.toString text when non-empty, for example "[1, 2]", and playerSocketId is
            // added when given.
            JSONObject data = new JSONObject();
            data.put("action", type);
            data.put("messageString", "");
            if (messageBytes.length > 0)
                data.put("messageBytes", Arrays.toString(messageBytes));
            if (playerSocketId != null)
                data.put("playerSocketId", playerSocketId);
            data.put("room", String.valueOf(room));
            socket.emit("host_action", data);
        } catch (JSONException err) {
            Log.i(TAG, "JSON exception");
        }
        Log.i(TAG, "Doing Host Action! Action: " + type + "; MessageString: " + "" + "; MessageBytes: " + new String(messageBytes, StandardCharsets.UTF_8) + "; PlayerID: " + playerSocketId);
    }

    /**
     * Returns an empty string instead of throwing when the key is missing.
     */
    public final String optStringSafe(String key, JSONObject json) {
        String value = "";
        try {
            value = json.getString(key);
        } catch (JSONException err) {
        }
        return value;
    }

    /**
     * The four relay listeners are built once, at field initialisation, so onCreate's on calls and
     * disconnectSocket's off calls use the same instances.
     */
    public final UiThreadCallback playerActionListener = new UiThreadCallback(this, 0);
    public final SocketConnectListener connectListener = new SocketConnectListener(this, 0);
    public final SocketConnectErrorListener connectErrorListener = new SocketConnectErrorListener(this, 0);
    public final UiThreadCallback serverActionListener = new UiThreadCallback(this, 1);

    public final void updateHeaderLabels(String hostScore, String hostRank) {
        String gameRank = hostRank;
        String gameScore = hostScore;

        // "HIDE" is passed to the view model as a marker: the score is hidden when player scores
        // are not kept, and the rank is hidden when there are no teams.
        if(!keepPlayerScore()) {
            gameScore = "HIDE";
        }

        if(gameState.teamCount() <= 0) {
            gameRank = "HIDE";
        }

        buzzViewModel.setScore(gameScore);
        buzzViewModel.setRank(gameRank);
    }

    public final boolean keepPlayerScore() {
        // Player scores are kept unless the setting is turned off.
        return preferences.getBoolean(getString(R.string.pref_keep_player_score), true);
    }

    /**
     * Called on the first buzz. It takes transient music focus only when the pause-audio setting
     * is on, and resetRound gives the focus back.
     */
    public final void requestAudioFocusIfPaused() {
        if (audioManager == null)
            return;
        String track = getString(R.string.pref_pauseAudio);
        if (!preferences.getBoolean(track, false))
            return;

        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * buzzOrder holds the buzz order for the round: 0 means not yet buzzed, -1 means locked out,
     * and n means the nth to buzz. A player who already has a non-zero value keeps it, so a
     * repeated buzz neither re-numbers nor unlocks them.
     */
    public final void assignBuzzOrder(GattConnection newBuzzer) {
        if (newBuzzer.buzzOrder != 0)
            return;
        // The new buzzer gets one more than the highest order so far. Locked-out -1 entries never
        // count. Example: orders 1, 2 and -1 give the new buzzer 3.
        int maxOrder = 0;
        for (GattConnection gattConnection : gameState.players) {
            if (gattConnection.buzzOrder > maxOrder)
                maxOrder = gattConnection.buzzOrder;
        }

        newBuzzer.buzzOrder = maxOrder + 1;
        long topBuzzerTime;

        // The time difference is measured from the first buzzer's timestamp. With no buzzed
        // player, the subtraction from Long.MAX_VALUE is negative, so timeDiff is -1, as it is for
        // any timestamp in the future.
        if (gameState.buzzedPlayer == null)
            topBuzzerTime = Long.MAX_VALUE;
        else
            topBuzzerTime = gameState.buzzedPlayer.connectTime;
        long elapsed = Calendar.getInstance().getTime().getTime() - topBuzzerTime;
        int timeDiff;
        if (elapsed < 0)
            timeDiff = -1;
        else
            timeDiff = (int) elapsed;

        // Order 1 is never sent from here. onPlayerMessage handles the first buzzer itself.
        if (newBuzzer.buzzOrder > 1) {
            // playerType 3 is the host's own player created in onCreate, so its order is shown
            // locally instead of sent over Bluetooth.
            if (newBuzzer.playerType == 3) {
                String message = buzzViewModel.buzzMessage.get() + "\n";
                message += getString(R.string.you_are_buzz_number) + newBuzzer.buzzOrder + "!";
                buzzViewModel.setBuzzMessage(message);
            } else {
                byte[] orderBuffer = HostService.BUZZ_ORDER_MESSAGE;
                // The packet is the order message followed by two 4-byte big-endian ints, the
                // order and then the millisecond difference. Example: order 3 after 250 ms appends
                // 00 00 00 03 00 00 00 FA.
                byte[] sendBuffer = new byte[orderBuffer.length + 8];

                System.arraycopy(orderBuffer, 0, sendBuffer, 0, orderBuffer.length);
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.putInt(newBuzzer.buzzOrder);
                byte[] numBuffer = bb.array();

                bb = ByteBuffer.allocate(4);
                bb.putInt(timeDiff);
                byte[] timeBuffer = bb.array();

                System.arraycopy(numBuffer, 0, sendBuffer, orderBuffer.length, 4);
                System.arraycopy(timeBuffer, 0, sendBuffer, orderBuffer.length + 4, 4);
                hostService.sendPacket(newBuzzer, 1, PlayerService.COMMAND_UUID, null, sendBuffer);
            }
        }

        if (playerAdapter != null) {
            int itemPos = playerAdapter.indexOfPlayer(newBuzzer);
            if (itemPos != -1)
                playerAdapter.notifyItemChanged(itemPos);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public final void onPlayerMessage(GattConnection player, UUID uuid, byte[] value) {
        if (value != null)
            Log.i(TAG, "Received from Player: " + uuid + " Value: " + new String(value));

        // Each command is found by comparing a prefix of the value. copyOfRange pads short values
        // with zeros, so a short value does not throw. The checks are separate ifs, not else-ifs,
        // so each prefix is tested in turn.
        if (uuid.equals(PlayerService.COMMAND_UUID)) {
            if (value == null)
                return;
            if (Arrays.equals(Arrays.copyOfRange(value, 0, PlayerService.LEAVE_MESSAGE.length), PlayerService.LEAVE_MESSAGE)) {
                playerAdapter.removePlayer(player.keyBytes);
                if (hostService != null) {
                    BluetoothDevice device = player.bluetoothDevice;
                    hostService.handler.post(new ActionRunnable(5, hostService, device));
                }
            }

            // A join sets mode 1 on the incoming player and on the service's entry for that
            // device. The player gets the room name when sharing is on, then the round state:
            // scores while buzzing is open, the buzzed player's name packet in phase 3, and the
            // ready message otherwise.
            if (Arrays.equals(Arrays.copyOfRange(value, 0, PlayerService.JOIN_MESSAGE.length), PlayerService.JOIN_MESSAGE)) {
                Log.i(TAG, "Player joining! Player: " + player.describe(true));
                player.mode = 1;
                playerAdapter.addPlayer(player);
                scrollToPlayer(player);
                BluetoothDevice key = player.bluetoothDevice;
                GattConnection playerItem = hostService.players.get(key);
                if (playerItem != null)
                    playerItem.mode = 1;
                if (hostService != null && gameState.roomShared) {
                    hostService.sendName(player.bluetoothDevice, gameState.roomName);
                }
                if (gameState.phase == 0)
                    hostService.sendScoreTo(player.bluetoothDevice, true,
                            gameState.teamCount() > 0);
                else if (gameState.phase != 3)
                    hostService.sendPacket(player, 1, PlayerService.COMMAND_UUID, null, HostService.READY_MESSAGE);
                else
                    hostService.sendPacket(player, 1, PlayerService.COMMAND_UUID, null,
                            hostService.buildNamePacket(gameState.buzzedPlayer));
            }

            // An exit keeps the service entry but marks it mode 2 with its score at 0, whereas a
            // leave hands the device to the service.
            if (Arrays.equals(Arrays.copyOfRange(value, 0, PlayerService.EXIT_MESSAGE.length), PlayerService.EXIT_MESSAGE)) {
                playerAdapter.removePlayer(player.keyBytes);
                if (hostService != null) {
                    BluetoothDevice key = player.bluetoothDevice;
                    GattConnection connectedPlayer = hostService.players.get(key);
                    if (connectedPlayer != null) {
                        connectedPlayer.mode = 2;
                        connectedPlayer.score = 0;
                    }
                }
            }

            int buzzLen = PlayerService.BUZZ_MESSAGE.length;
            // Layout: the buzz prefix, an 8-byte timestamp, then an optional type byte and value
            // byte. Example with a prefix of P bytes and a value of P+10 bytes: the time comes
            // from bytes P to P+7, the type is byte P+8 and the value is byte P+9.
            if (Arrays.equals(Arrays.copyOfRange(value, 0, PlayerService.BUZZ_MESSAGE.length), PlayerService.BUZZ_MESSAGE)) {
                buzzLen += 8;
                byte[] codeType = null;
                byte[] codeValue = null;
                // Only one byte beyond the timestamp is required. If the value byte is absent,
                // copyOfRange pads it and codeValue reads as 0.
                if (value.length > buzzLen) {
                    codeType = Arrays.copyOfRange(value, buzzLen, buzzLen + 1);
                    codeValue = Arrays.copyOfRange(value, buzzLen + 1, buzzLen + 2);
                }

                long buzzerTime = 0L;
                // The timestamp is read only when all 8 bytes are present; otherwise it stays 0.
                // It is always stored as connectTime, which assignBuzzOrder compares against.
                if (value.length >= PlayerService.BUZZ_MESSAGE.length + 8) {
                    byte[] timeBytes = Arrays.copyOfRange(value, PlayerService.BUZZ_MESSAGE.length, PlayerService.BUZZ_MESSAGE.length + 8);
                    ByteBuffer buffer = ByteBuffer.wrap(timeBytes);
                    buzzerTime = buffer.getLong();
                }
                player.connectTime = buzzerTime;

                // The first buzz counts only while buzzing is open and the player is not locked
                // out. Buzzes in phase 3 are numbered by assignBuzzOrder. A buzz in any other
                // phase only refreshes the UI.
                if (gameState.phase == 0 && player.buzzOrder != -1) {
                    gameState.addBuzz(player);
                    gameState.setPhase(3);
                    String targetPlayer = player.describe(false);

                    // A player with an empty name is announced with the new player text.
                    targetPlayer = targetPlayer.equals("") ? getString(R.string.new_player) : player.describe(false);

                    String buzzMessage = targetPlayer + getString(R.string.buzzed_excl);
                    buzzViewModel.setBuzzMessage(buzzMessage);
                    buzzViewModel.setMode(1);
                    requestAudioFocusIfPaused();

                    // Type 1 plays the tone named by the value number and type 2 plays "I"
                    // followed by the number. A value of -1, an unknown type or no type plays the
                    // sound chosen in settings. The code is kept in buzzTone, which postScore
                    // reports.
                    if (codeType != null) {
                        byte[] tone = new byte[] {1};
                        byte[] sound = new byte[] {2};

                        if (Arrays.equals(codeType, tone)) {
                            byte soundCode = codeValue[0];
                            if (gameState.buzzedPlayer != null)
                                gameState.buzzedPlayer.buzzTone = soundCode;
                            if (soundCode == -1)
                                SoundPlayer.playBuzzPreference(this);
                            else
                                SoundPlayer.playBuzzTone(this, String.valueOf(soundCode));
                        } else if (Arrays.equals(codeType, sound)) {
                            byte soundCode = codeValue[0];
                            if (gameState.buzzedPlayer != null)
                                gameState.buzzedPlayer.buzzTone = soundCode;
                            if (soundCode == -1)
                                SoundPlayer.playBuzzPreference(this);
                            else
                                SoundPlayer.playBuzzTone(this, "I" + soundCode);
                        } else {
                            SoundPlayer.playBuzzPreference(this);
                        }
                    } else {
                        SoundPlayer.playBuzzPreference(this);
                    }
                    clearButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // buzzOrder 1 marks this player as first in buzz order. assignBuzzOrder numbers
                    // later buzzers from here.
                    player.buzzOrder = 1;
                    showBuzzFragment();

                    RecyclerView.LayoutManager layoutManager = playerList.getLayoutManager();
                    if (layoutManager != null && playerAdapter != null) {
                        int position = playerAdapter.indexOfPlayer(player);
                        if (position != -1) {
                            layoutManager.scrollToPosition(position);
                            playerAdapter.notifyItemChanged(position);
                        }
                    }

                } else if (gameState.phase == 3) {
                    assignBuzzOrder(player);
                }
                updateUi();
            }
        }

        // A name message renames the player in the list and in the service map, and sends the room
        // name again if it is shared. A null value only refreshes the player's row.
        if (uuid.equals(PlayerService.NAME_UUID)) {
            if (value != null) {
                if (hostService != null && gameState.roomShared) {
                    hostService.sendName(player.bluetoothDevice, gameState.roomName);
                }
                String name = new String(value, StandardCharsets.UTF_8);
                Log.i(TAG, "Sending room " + gameState.roomName + " to player " + name);
                if (playerAdapter != null) {
                    playerAdapter.renamePlayer(name, player.keyBytes);
                    if (hostService != null) {
                        BluetoothDevice playerDevice = player.bluetoothDevice;
                        ConcurrentHashMap<BluetoothDevice, GattConnection> playerMap = hostService.players;
                        if (playerMap != null) {
                            GattConnection servicePlayer = playerMap.get(playerDevice);
                            if (servicePlayer != null)
                                servicePlayer.name = name;
                        }
                    }
                }
            } else {
                Log.i(TAG, "Updating Player name!!");
                int pos = playerAdapter.indexOfPlayer(player);
                playerAdapter.notifyItemChanged(pos);
            }
        }

        if (uuid.equals(PlayerService.PLAYER_INFO_UUID)) {
            if (playerAdapter != null) {
                // addPlayer returns a player count, which goes into the analytics event. That
                // event is skipped for transient players and for the host's own entry.
                int playerCount = playerAdapter.addPlayer(player);
                if (gameState != null)
                    gameState.updatePlayer(player, preferences);
                if (!player.isTransient()) {
                    String gameName = gameNameText.getText().toString();
                    if (MainActivity.analytics != null) {
                        Bundle bundle = new Bundle();
                        String other = String.valueOf(playerCount);
                        bundle.putString("player_name", player.describe(true));
                        if (gameName != null) {
                            bundle.putString("game_name", gameName);
                        }
                        bundle.putString("version_name", "7.4.0");
                        bundle.putString("os_version", "Android" + Build.VERSION.RELEASE);
                        bundle.putString("event_log", player.trace);
                        bundle.putString("other_data", other);
                        boolean playerHost = player.playerType == 3;
                        if (playerHost) {
                            Log.i("a", "Playerhost added");
                        } else {
                            MainActivity.analytics.logEvent("player_added", bundle);
                        }
                    }
                }
                player.appendTrace("!");
            }
            // The game name is written now, so the player has its record of this host and keeps the room.
            if (hostService != null && gameState.roomShared)
                hostService.sendName(player.bluetoothDevice, gameState.roomName);

            // Brings the player up to date with the round. While buzzing is open it sends scores;
            // otherwise it sends the ready message or, in phase 3, the buzzed player's name
            // packet.
            if (gameState.phase == 0) {
                hostService.sendScoreTo(player.bluetoothDevice, true,
                        gameState.teamCount() > 0);
            } else {
                // The first buzzer (buzzOrder 1) is not sent the round state again.
                if (player.buzzOrder != 1) {
                    byte[] statePacket;
                    if (gameState.phase != 3)
                        statePacket = HostService.READY_MESSAGE;
                    else
                        statePacket = hostService.buildNamePacket(gameState.buzzedPlayer);
                    hostService.sendPacket(player, 1, PlayerService.COMMAND_UUID, null, statePacket);
                }
            }
            scrollToPlayer(player);
        }

        if (uuid.equals(PlayerService.STATUS_UUID)) {
            if (value != null) {
                // Layout: prefix, then length-prefixed status and command strings, then one purchase byte
                int startingIndex = PlayerService.STATUS_PREFIX.length;
                if (value.length >= 8 && value.length > startingIndex + 4) {
                    startingIndex += 4;
                    byte toRead = value[startingIndex];
                    startingIndex++;
                    int statusEnd = toRead + 8;
                    // A negative length or a status that runs past the end leaves all the player's
                    // fields unchanged.
                    if (toRead >= 0 && value.length >= statusEnd && value.length >= toRead + startingIndex) {
                        int cmdIndex = toRead + startingIndex;
                        byte[] statusBuffer = Arrays.copyOfRange(value, startingIndex, cmdIndex);
                        player.playerVersion = new String(statusBuffer, StandardCharsets.UTF_8);

                        if (value.length >= statusEnd + 1 && value.length > cmdIndex) {
                            byte cmdLength = value[cmdIndex];
                            int cmdStart = cmdIndex + 1;
                            // Same guard for the command string: a negative or overlong cmdLength
                            // leaves playerModel and traceBuffer unchanged.
                            if (cmdLength >= 0 && value.length >= statusEnd + 1 + cmdLength
                                    && value.length >= cmdStart + cmdLength) {
                                int purchaseIndex = cmdLength + cmdStart;
                                byte[] cmdBuffer = Arrays.copyOfRange(value, cmdStart, purchaseIndex);
                                player.playerModel = new String(cmdBuffer, StandardCharsets.UTF_8);

                                if (value.length >= purchaseIndex + 1) {
                                    byte[] purchaseBuffer = Arrays.copyOfRange(value, purchaseIndex, purchaseIndex + 1);
                                    player.traceBuffer = new String(purchaseBuffer, StandardCharsets.UTF_8);

                                    Log.i(GattConnection.logTag, "Paid Status: " + player.traceBuffer);
                                }
                            }
                        }
                    }
                }
            }
            if (hostService != null) {
                String playerTrace = player.traceBuffer;
                if (playerTrace == null)
                    playerTrace = "";
                // A purchase marker of "^" or "~" is answered with the matching paid message. Any
                // other value sends nothing.
                if (playerTrace.equals("^") || playerTrace.equals("~")) {
                    playerTrace = player.traceBuffer;
                    if (playerTrace == null)
                        playerTrace = "";
                    byte[] buffer = new byte[HostService.PAID_TILDE_MESSAGE.length];
                    byte[] inactiveBuffer = playerTrace.equals("^") ? HostService.PAID_CARET_MESSAGE : buffer;
                    inactiveBuffer = playerTrace.equals("~") ? HostService.PAID_TILDE_MESSAGE : inactiveBuffer;
                    hostService.sendPacket(player, 1, PlayerService.COMMAND_UUID, null, inactiveBuffer);
                }
            }
        }
    }

    public final void postScore(String detailKey, String detail) {
        // Reads the answer timer and lock-out settings before the analytics check, then logs a
        // post_score event with the buzzed player, the buzz tone, the buzz source ("AA" for source
        // 0, "AI" otherwise, "A?" when nobody buzzed), both settings and the game name. An
        // optional extra detail is added first.
        int timeoutDelay = Integer.parseInt(preferences.getString(getString(R.string.pref_answerTimer), "0"));
        boolean lockWrongPlayer = preferences.getBoolean(getString(R.string.pref_lockWrongPlayer), false);
        String gameName = gameNameText != null ? gameNameText.getText().toString() : "Unknown";
        GattConnection topBuzzer = gameState.buzzedPlayer;

        if (MainActivity.analytics != null) {
            Bundle bundle = new Bundle();
            String other;
            if (detail != null) {
                bundle.putString(detailKey, detail);
            }
            String name = "Unknown";
            if (topBuzzer != null) {
                name = topBuzzer.describe(true);
            }
            bundle.putString("player_name", name);

            String level = "Unknown";
            if (topBuzzer != null) {
                level = String.valueOf(topBuzzer.buzzTone);
            }
            bundle.putString("buzz_tone", level);

            if (topBuzzer != null) {
                other = topBuzzer.buzzSource == 0 ? "AA" : "AI";
            } else {
                other = "A?";
            }
            bundle.putString("other_data", other);

            String lockWrong = lockWrongPlayer ? "true" : "false";
            bundle.putString("lock_wrong", lockWrong);

            String timeoutStr = String.valueOf(timeoutDelay);
            bundle.putString("alert_time", timeoutStr);

            bundle.putString("version_name", "7.4.0");
            if (gameName != null) {
                bundle.putString("game_name", gameName);
            }
            MainActivity.analytics.logEvent("post_score", bundle);
        }
    }

    /**
     * Lets the static exitGame reach the superclass back handling without going through this
     * class's override, which shows the confirmation dialog.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

}
