package app.listeners;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.buzzer.RightValueListener;
import app.buzzer.SettingsFragment;
import app.core.EditTextAlert;
import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;

/**
 * One class implements several callbacks. source and target hold different types depending on
 * which callback runs, and each method casts them as it expects.
 */
public final class ConsentCallbackHandler implements j6.g_2, Preference.d_2, e3.b_2.a_2, d3.r_2.a_2,
        y4.n_2.a_2, y4.n_2.b_2 {

    public final int mode;
    public final Object source;
    public final Object target;

    public ConsentCallbackHandler(int mode, Object source, Object target) {
        this.mode = mode;
        this.source = source;
        this.target = target;
    }

    @Override
    public void onConsentFormLoadSuccess(j6.b_2 form) {
        MainActivity activity = (MainActivity) source;
        SharedPreferences.Editor editor = (SharedPreferences.Editor) target;
        // The consent date is saved, and the form shown, only when the status is 2. apply() writes
        // asynchronously.
        if (MainActivity.consentInformation.getConsentStatus() != 2) {
            return;
        }
        editor.putLong("com.bribero.ezbuzzer.KEY_CONSENT_DATE",
                (new Date()).getTime());
        editor.apply();
        if (!activity.isFinishing()) {
            form.show(activity,
                    new ConsentFormListener(activity));
        }
    }

    @Override
    public Object apply(Object db) {
        d3.r_2 repository = (d3.r_2) source;
        w2.s_2 spec = (w2.s_2) target;
        SQLiteDatabase database = (SQLiteDatabase) db;
        // The first fetch takes the spec's own type up to the limit. Each other type then fills
        // only the room left.
        ArrayList<d3.i_2> records = repository.t(database, spec,
                repository.d.c());
        for (t2.d_2 type : t2.d_2.values()) {
            if (type == spec.d()) continue;
            // Example: a limit of 100 with 60 found asks the next type for at most 40. Once 100
            // are found, the loop stops.
            int remaining = repository.d.c() - records.size();
            if (remaining <= 0) break;
            w2.j_2.a_2 query = w2.s_2.a();
            query.b(spec.b());
            query.c(type);
            query.b = spec.c();
            ArrayList<d3.i_2> additional = repository.t(database, query.a(), remaining);
            records.addAll(additional);
        }
        HashMap<Long, Set<d3.r_2.b_2>> metadata = new HashMap<>();
        // Builds "event_id IN (3,7,9)". With no records the clause is "event_id IN ()".
        StringBuilder where = new StringBuilder("event_id IN (");
        for (int index = 0; index < records.size(); ++index) {
            where.append(records.get(index).b());
            if (index < records.size() - 1) {
                where.append(',');
            }
        }
        where.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name",
                "value"}, where.toString(), null, null, null, null);
        d3.r_2.x(cursor, new h3.o_2(metadata, 2));
        // set() swaps records in place, so order is kept. Records without metadata stay unchanged.
        ListIterator<d3.i_2> iterator = records.listIterator();
        while (iterator.hasNext()) {
            d3.i_2 eventRecord = iterator.next();
            if (!metadata.containsKey(eventRecord.b())) continue;
            w2.h_2.a_2 builder = eventRecord.a().i();
            for (d3.r_2.b_2 row : metadata.get(eventRecord.b())) {
                builder.a(row.a, row.b);
            }
            iterator.set(new d3.b_2(eventRecord.b(), eventRecord.c(),
                    builder.b()));
        }
        return records;
    }

    @Override
    public void e(Serializable value) {
        SettingsFragment settingsFragment = (SettingsFragment) source;
        ListPreference listPreference = (ListPreference) target;
        if (!(value instanceof String)) {
            return;
        }
        // Only the string "2" opens the dialog; other values and non-strings return early. The
        // previous value goes to both button listeners.
        if (!((String) value).equals("2")) {
            return;
        }
        String previousValue = listPreference.V;
        final EditTextAlert builder = new EditTextAlert(settingsFragment.getActivity(), "");
        builder.setTitle(settingsFragment.getString(R.string.value_right_desc));
        builder.applyInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setPositiveButton(android.R.string.ok, new RightValueListener(
                settingsFragment, builder, listPreference, previousValue));
        builder.setNegativeButton(android.R.string.cancel, new PreferenceCancelListener(
                listPreference, previousValue, builder, 1));
        try {
            builder.e();
        } catch (IllegalStateException exception) {
            Log.i("HostService", "Exception sir!");
        }
    }

    @Override
    public void b(Object listener, y4.i_2 flags) {
        i3.v_2 presenter = (i3.v_2) source;
        h3.d1_2 key = (h3.d1_2) target;
        i3.b_2 view = (i3.b_2) listener;
        i3.b_2.b_3 observer = new i3.b_2.b_3(flags, presenter.e);
        view.J0(key, observer);
    }

    @Override
    public void a(Object listener) {
        // Mode 8 calls two methods in order. Any mode not listed falls to the default.
        switch (mode) {
            case 4:
                ((i3.b_2) listener).G0();
                break;
            case 6:
                ((i3.b_2) listener).o0();
                break;
            case 7:
                ((i3.b_2) listener).G();
                break;
            case 8:
                ((i3.b_2) listener).F();
                ((i3.b_2) listener).J();
                break;
            default:
                ((i3.b_2) listener).j0();
                break;
        }
    }

    @Override
    public Object c() {
        c3.h_2 loader = (c3.h_2) source;
        w2.s_2 query = (w2.s_2) target;
        return loader.c.z(query);
    }
}
