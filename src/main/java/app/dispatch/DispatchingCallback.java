package app.dispatch;

import android.content.ClipData;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.fragment.app.s0_2;
import androidx.lifecycle.t_2;
import androidx.preference.Preference;

import upload.EventLoader;
import upload.UploadRescheduler;

import com.android.billingclient.api.Purchase;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.HostService;

import store.EventRepository;
import store.StoreCleanup;
import store.StoreQuery;

import media.EventKey;
import media.MediaInfo;
import media.PlayerCore;
import media.QueueItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ble.gatt.GattConnection;

import app.buzzer.SettingsFragment;
import app.buzzer.TimerFragment;
import app.core.SoundPlayer;
import app.listeners.BillingManager;
import app.listeners.BillingSetupListener;
import app.listeners.DialogButtonListener;
import app.buzzer.PlayerFragment;

import content.ContentPayload;
import content.ViewContent;

import requests.BatchedRequest;
import requests.BatchResponse;

import codec.CodecInfo;
import codec.CodecUtil;

import watchers.PreferenceWatcher;

import guard.EventSelector;

import inputs.InputConnections;

import cct.CctBackend;

import json.EncoderConfig;
import json.JsonDataEncoder;
import json.JsonValueWriter;

import logging.Logging;

import encoding.EncodingException;

import metrics.DroppedEvent;

import transport.DataFormat;

import delivery.DeliveryContext;

// Single callback whose behaviour is selected by kind.
public final class DispatchingCallback implements ClipboardEventHolder, InputConnections.CommitContentListener, t_2, Preference.d_2, EventSelector.EventSelectorCallback, EventRepository.CursorFunction, PreferenceWatcher.PreferenceWatcherCallback, CodecUtil.ScoreFunction {
    /**
     * The kind selects which branch each interface method runs, and target is cast to the type
     * that branch expects, so a mismatched pair fails with ClassCastException.
     */
    public final int kind;
    public final Object target;

    public DispatchingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void invoke(Object listener) {
        // Kind 15 forwards the player's current state; every other kind treats target as
        // MediaInfo.
        switch (this.kind ) { 
            case 15: {
                PlayerCore.Callbacks holder = (PlayerCore.Callbacks) this.target;
                ((EventKey.Listener) listener).onStateChanged(holder.outer.state);
                return;
            } 
            default: {
                ((EventKey.Listener) listener).onMediaInfoChanged((MediaInfo) this.target);
                return;
            } 
        }
    }

    /**
     * Kind 8 posts one batch over HTTP, and any other kind reads a cursor. Any throwable, checked
     * ones included, leaves through the catch at the end.
     */
    @Override
    public final Object apply(Object input) {
        try {
            switch (kind) {
                case 8: { 
                    final CctBackend transport = (CctBackend) this.target;
                    final CctBackend.Request request = (CctBackend.Request) input;
                    // Null check: a null backend fails here.
                    transport.getClass();
                    final URL url = request.url;
                    final String loggable = Logging.tag("CctTransportBackend");
                    if (Log.isLoggable(loggable, 4)) {
                        Log.i(loggable, String.format("Making request to: %s", url));
                    }

                    final HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(transport.readTimeout);
                    connection.setDoOutput(true);
                    // Redirects are not followed here; 301, 302 and 307 are returned with their
                    // Location so the caller can choose what to do.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.8"));
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Encoding", "gzip");

                    final String apiKey = request.apiKey;
                    if (apiKey != null) {
                         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
                    }

                    // The request body is written as gzip-compressed JSON.
                    try (OutputStream outputStream = connection.getOutputStream();
                         OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                        final JsonDataEncoder encoder = transport.encoder;
                        final BatchedRequest body = request.body;
                        final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                        final EncoderConfig config = encoder.config;
                        final JsonValueWriter valueWriter = new JsonValueWriter(out, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
                        valueWriter.write(body);
                        valueWriter.finish();
                        valueWriter.jsonWriter.flush();
                    } catch (ConnectException | UnknownHostException ex) {
                        // An unreachable host is reported as 500 with zero wait. This catch is
                        // listed before the IOException catch because Java rejects a subclass
                        // catch placed after its supertype.
                        Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", ex);
                        return new CctBackend.Response(500, null, 0L);
                    } catch (EncodingException | IOException ex) {
                        // Any other failure while writing the body, including encoding errors, is
                        // reported as 400.
                        Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", ex);
                        return new CctBackend.Response(400, null, 0L);
                    }

                    // Runs only after both streams are closed, so the gzip trailer has been
                    // written before the response is read.
                    final int responseCode = connection.getResponseCode();
                    final Integer statusCode = responseCode;
                    final String loggable2 = Logging.tag("CctTransportBackend");
                    if (Log.isLoggable(loggable2, 4)) {
                        Log.i(loggable2, String.format("Status Code: %d", statusCode));
                    }
                    Logging.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
                    Logging.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
                    // A missing Location header makes the URL constructor throw, and that
                    // exception leaves through the outer catch.
                    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                        return new CctBackend.Response(responseCode, new URL(connection.getHeaderField("Location")), 0L);
                    }
                    // Any other non-200 code carries no redirect and no wait time.
                    if (responseCode != 200) {
                        return new CctBackend.Response(responseCode, null, 0L);
                    }
                    try (InputStream inputStream = connection.getInputStream();
                         InputStream inputStream2 = "gzip".equals(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
                        // The wait time comes from the parsed response body. A 200 response always
                        // has a null redirect.
                        return new CctBackend.Response(responseCode, null, BatchResponse.parse(new BufferedReader(new InputStreamReader(inputStream2))).waitMillis);
                    }
                } 
                default: { 
                    final EventRepository eventRepository = (EventRepository) this.target;
                    final Cursor cursor = (Cursor) input;
                    final DataFormat format = EventRepository.FORMAT;
                    eventRepository.getClass();
                    // Column 0 holds the event id and column 1 the string passed along with it.
                    // Every row is recorded as dropped for being too old, and an empty cursor
                    // records nothing.
                    while (cursor.moveToNext()) {
                        int eventId = cursor.getInt(0);
                        final String string = cursor.getString(1);
                        eventRepository.recordDroppedEvent(eventId, DroppedEvent.Reason.MESSAGE_TOO_OLD, string);
                    }
                    return null;
                } 
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception type unwrapped; the throw keyword is only there for
            // the compiler, because sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    public final boolean commitContentToInput(final ContentInfoWrapper content, final int n, Bundle bundle) {
        final View view = (View) this.target;
        final int sdk_INT = Build.VERSION.SDK_INT;
        // Bit 0x1 of the flags asks for read permission on API 25 and above. If that request
        // fails, false is returned and nothing is delivered.
        if (sdk_INT >= 25 && (n & 0x1) != 0x0) {
            try {
                content.impl.requestPermission();
            }
            catch (Exception ex) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", (Throwable)ex);
                return false;
            }
            final InputContentInfo inputContentInfo = (InputContentInfo) content.impl.unwrap();
            // The caller's bundle is copied rather than modified, and a null bundle gets a fresh
            // one.
            if (bundle == null) {
                bundle = new Bundle();
            }
            else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        final ClipData clipData = new ClipData(content.impl.getDescription(), new ClipData.Item(content.impl.getContentUri()));
        final ContentPayload.Builder builder;
        // Uses the platform builder on API 31 and above and the compat builder below.
        if (sdk_INT >= 31) {
            builder = new ContentPayload.PlatformBuilder(clipData, 2);
        }
        else {
            builder = new ContentPayload.CompatBuilder(clipData, 2);
        }
        builder.setLinkUri(content.impl.getLinkUri());
        builder.setExtras(bundle);
        // Returns true only when the receiver consumed everything, that is, when no remainder
        // comes back.
        return ViewContent.performReceiveContent(view, builder.build()) == null;
    }

    @Override
    public final Object execute() {
        // The default kind schedules every active context, so an empty store schedules nothing.
        switch (kind) {
            default: {
                UploadRescheduler holder = (UploadRescheduler) this.target;
                Iterator<DeliveryContext> iterator = holder.store.loadActiveContexts().iterator();
                while (iterator.hasNext()) {
                    holder.scheduler.schedule(iterator.next(), 1);
                }
                return null;
            }  
            case 11: {
                return ((StoreCleanup) this.target).cleanUp();
            }
            case 10: {
                final EventLoader eventLoader = (EventLoader)this.target;
                eventLoader.cleaner.run();
                return null;
            }
            case 9: {
                final StoreQuery storeQuery = (StoreQuery) this.target;
                return storeQuery.query();
            } 
        }        
    }

    @Override
    public final int matchesFilter(final Object o) {
        final QueueItem queueItem = (QueueItem) this.target;
        final CodecInfo codecInfo = (CodecInfo) o;
        final Pattern pattern = CodecUtil.PATTERN;
        int value;
        try {
            value = (codecInfo.supports(queueItem) ? 1 : 0);
        }
        catch (CodecUtil.QueryException ex) {
            value = -1;
        }
        return value;
    }

    @Override
    public final void e(final Serializable serializable) {
        final SettingsFragment settingsFragment = (SettingsFragment) this.target;
        final int defaultMode = SettingsFragment.defaultMode;
        settingsFragment.getClass();
        // Only String values play a tone; any other value is ignored.
        if (serializable instanceof String) {
            SoundPlayer.playBuzzTone(settingsFragment.getActivity(), (String) serializable);
        }
    }

    @Override
    public final void f(final Object obj) {
        switch (kind) {
            default: {
               final TimerFragment timerFragment = (TimerFragment) target;
               // A null Boolean throws when it is unboxed on the next lines.
               final Boolean b = (Boolean)obj;
               final String tag = TimerFragment.TAG;
               timerFragment.getClass();
               b.booleanValue();
               // 8 is View.GONE and 0 is View.VISIBLE: true shows the edit window and hides the
               // timer text, and false does the reverse.
               final int visibility = (b.booleanValue() ? 8 : 0);
               final int visibility2 = (b.booleanValue() ? 0 : 8);
               timerFragment.timerText.setVisibility(visibility);
               timerFragment.editWindow.setVisibility(visibility2);
               // Toggles only in mode 1 and only when the edit window is being shown.
               if (timerFragment.timerModel.mode == 1 && b) {
                    timerFragment.toggleTimer();
               }
               return;
           }        
           case 5: {
               final PlayerFragment playerFragment = (PlayerFragment) target;
               final Integer n = (Integer)obj;
               // The icon appears from a value of 2 upward.
               playerFragment.gameIcon.setVisibility(n >= 2 ? View.VISIBLE : View.GONE);
               return;
             }
          case 4: { 
               HostActivity activity = (HostActivity) this.target;
               Integer n2 = (Integer) obj;
               byte[] localAdress = HostActivity.localAddress;
               activity.getClass();
               // Acts only on a value of 1 while a host service exists. A connection with attempts
               // of -1 is skipped.
               if (n2 == 1 && activity.hostService != null) {
                   GattConnection connection3 = activity.gameModel.getActiveConnection();
                   if (connection3 != null && connection3.attempts != -1) {
                       if (activity.hostService.active && activity.gameModel.lockState == 0) {
                               // The connection is cleared here and set again once its time and
                               // attempt count have been updated below.
                               activity.gameModel.setActiveConnection(null);
                               activity.hostService.onDataReceived(activity.bluetoothAdapter.getRemoteDevice(HostActivity.localAddress), HostService.LOCKED_TAG);
                               activity.requestAudioFocusIfPaused();
                               SoundPlayer.playBuzzPreference(activity);
                               activity.buzzController.setMode(2);
                               activity.gameModel.setPhase(3);
                               // Wall-clock time in milliseconds.
                               connection3.connectTime = Calendar.getInstance().getTime().getTime();
                               connection3.attempts = 1;
                               activity.gameModel.setActiveConnection(connection3);
                               int i = activity.playerAdapter.indexOf(connection3);
                               // Refreshes the row only when the connection is present in the
                               // adapter.
                               if (i != -1) {
                                       activity.playerAdapter.refreshItem(i);
                               }
                               activity.showBuzzFragment();
                               activity.buzzController.setSelection(0);
                       }
                       else if (activity.gameModel.selectedItemId == R.id.bottom_player) { 
                               activity.assignBuzzOrder(connection3);
                       }
                   }
               }
               return;
        }}
    }

    public final void showConsumedDialog() {
        final BillingSetupListener billingSetupListener = (BillingSetupListener)this.target;
        final androidx.appcompat.app.d_2.a_2 alertDialogBuilder = new androidx.appcompat.app.d_2.a_2(billingSetupListener.client.context);
        alertDialogBuilder.a.f = "Consumed!";
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogButtonListener(0)).e();
    }

    public final void handlePurchases(final com.android.billingclient.api.c_2 result, final List list) {
        final BillingManager billingManager = (BillingManager)this.target;
        billingManager.getClass();
        final int responseCode = result.a;
        // In the billing library, code 0 means OK and 1 means the user cancelled. A code of 0 with
        // a null list falls through to the error branch.
        if (responseCode == 0 && list != null) {
            for (final Purchase purchase : (List<Purchase>) list) {
                // Only purchases that list one of these two product ids are handled; all others
                // are skipped.
                if (!purchase.a().contains("ezbuzzer_remove_ads")) {
                    if (!purchase.a().contains("ezbuzzer_pro_premium")) {
                        continue;
                    }
                }
                billingManager.handlePurchase(purchase);
            }
        }
        else if (responseCode == 1) {
            Log.i("", "Purchase Canceled");
        }
        else {
            Log.i("", "Error Encountered");
        }
    }

    @Override
    public final void onCancel() {
        final s0_2.b_2 operation = (s0_2.b_2)this.target;
        operation.a();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable is thrown exactly as it was passed in.
        throw (T) thrown;
    }
}
