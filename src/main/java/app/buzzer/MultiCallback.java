package app.buzzer;

import android.text.InputType;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.bribero.ezbuzzer.R;

import i4.d0_2;
import app.listeners.PreferenceDialogListener;
import l6.c0;
import app.core.EditTextAlert;

import java.io.Serializable;
import java.util.Map;

/**
 * What first and second hold depends on which interface method is called; each method casts them
 * to the types it expects.
 */
public final class MultiCallback implements Preference.d_2,
    e3.b_2.a_2,
    y4.n_2.a_2,
    v4.e.g_2.a_2 {
    public final int kind;
    public final Object first, second;

    public MultiCallback(int action, Object model, Object dialog) {
        kind = action;
        first = model;
        second = dialog;
    }

    @Override
    public final void a(Object owner) {
        // kind picks the method called on owner; any kind not listed goes to the default call.
        switch (kind) {
            case 2:
                ((i3.b_2) owner).q0();
                break;
            case 3:
                ((i3.b_2) owner).w0();
                break;
            case 4:
                ((i3.b_2) owner).K0();
                break;
            case 5:
                i3.b_2 eventListener = (i3.b_2) owner;
                // Kind 5 is the only case that passes first and second on as arguments.
                i4.l_2 data = (i4.l_2) second;
                eventListener.b0((i3.b_2.a_2) first, data);
                break;
            case 6:
                i3.b_2 pairedListener = (i3.b_2) owner;
                pairedListener.K();
                pairedListener.g0();
                break;
            case 7:
                ((i3.b_2) owner).p0();
                break;
            case 8:
                i3.b_2 summaryListener = (i3.b_2) owner;
                z4.p_2 summary = (z4.p_2) second;
                summaryListener.a(summary);
                summaryListener.L0();
                break;
            default:
                ((i3.b_2) owner).O();
        }
    }

    @Override
    public final c0 b(int jobId, d0_2 payload, int[] serverIds) {
        v4.e.c_2 instance = (v4.e.c_2) first;
        String klass = (String) second;
        l6.o_2.a_2 builder = new l6.o_2.a_2<>();
        // One result per index below payload.a; serverIds needs at least that many entries or the
        // array access throws.
        for (int index = 0; index < payload.a; index++) {
            v4.e.f_2 result = new v4.e.f_2(jobId, payload, index, instance, serverIds[index], klass);
            builder.c(result);
        }

        return builder.e();
    }

    @Override
    public final Object c() {
        // Here first must be the loader and second a map of key to index.
        c3.h_2 loader = (c3.h_2) first;
        @SuppressWarnings("unchecked")
        Map<String, Integer> integrity = (Map<String, Integer>) second;

        // Each entry is reported with its value as the index and its key as the last argument; an
        // empty map reports nothing.
        for (Map.Entry<String, Integer> problem : integrity.entrySet()) {
            int errorIndex = problem.getValue();
            loader.i.l(errorIndex, z2.c_2.a_2.INVALID_PAYLOD, problem.getKey());
        }

        return null;
    }

    @Override
    public final void e(Serializable inputValue) {
        final SettingsFragment fragment = (SettingsFragment) first;
        final ListPreference listPref = (ListPreference) second;

        // only string values can open the value dialog
        if (!(inputValue instanceof String)) {
            return;
        }

        // if they want to input a wrong value . . .
        if (((String) inputValue).equals("2")) {

            // launch dialog to update the value
            final String oldValue = listPref.V;
            final EditTextAlert dialog = new EditTextAlert(fragment.getActivity(), "");

            dialog.setTitle(fragment.getString(R.string.value_wrong_desc));
            // Signed input is allowed here, unlike the unsigned value dialog on the buzz screen.
            dialog.applyInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            dialog.setPositiveButton(android.R.string.ok, new WrongValueListener(fragment, dialog, listPref, oldValue));
            dialog.setNegativeButton(android.R.string.cancel, new PreferenceDialogListener(listPref, oldValue, dialog, 1));

            // If show() throws IllegalStateException, it is logged and no dialog appears, rather
            // than the preference callback failing.
            try {
                dialog.show();
            } catch (IllegalStateException exception) {
                Log.i("HostService", "Exception sir!");
            }
        }
    }
}
