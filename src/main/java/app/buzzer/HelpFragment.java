/*
 * Shows a help header and a body that can be expanded or collapsed; the expanded flag decides
 * whether the body, the expand button and the minimize button are visible. Header, body and flag
 * are saved to the instance bundle and restored in onCreate, before onViewCreated fills the text
 * views and applies visibility. A click anywhere on the window is routed to a shared dispatcher.
 */
package app.buzzer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bribero.ezbuzzer.R;
import app.listeners.ButtonClickDispatcher;

/**
 * Displays a help header with a body that can be expanded or minimized.
 */
public class HelpFragment extends Fragment {
    /** Header text. */
    public String header;

    /** Body text. */
    public String body;

    /** Whether help text is expanded. */
    public boolean expanded;

    /**
     * The framework can recreate the fragment through this constructor. Header and body then come
     * from the saved bundle, and otherwise stay null.
     */
    public HelpFragment() {

        super(R.layout.fragment_help);
    }

    public HelpFragment(String headerText, String bodyText) {
        super(R.layout.fragment_help);
        header = headerText;
        body = bodyText;
    }

    /**
     * Ensure elements are visible according to not/expanded attribute.
     */
    public final void updateVisibility() {
        View rootView = getView();
        if (rootView == null)
            return;

        // The expand and minimize buttons are never shown together: collapsed shows only expand,
        // and expanded shows the body and minimize.
        int expandableVis = expanded ? View.VISIBLE : View.GONE;
        int plusVis = expanded ? View.GONE : View.VISIBLE;
        int minusVis = expanded ? View.VISIBLE : View.GONE;

        rootView.findViewById(R.id.helpBody).setVisibility(expandableVis);
        rootView.findViewById(R.id.btnHelpExpand).setVisibility(plusVis);
        rootView.findViewById(R.id.btnHelpMinimize).setVisibility(minusVis);
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Only a recreated fragment has a bundle; on first creation the constructor values are
        // kept.
        if (savedState != null) {
            header = savedState.getString("header");
            body = savedState.getString("body");
            expanded = savedState.getBoolean("isExpanded");
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle savedState) {
        savedState.putString("header", header);
        savedState.putString("body", body);
        savedState.putBoolean("isExpanded", expanded);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedState) {
        super.onViewCreated(rootView, savedState);

        // Returns early without an activity, leaving the texts and visibility unset.
        rootView = getView();
        if (rootView == null || getActivity() == null)
            return;

        ((ConstraintLayout) rootView.findViewById(R.id.windowHelpFragment)).setOnClickListener(new ButtonClickDispatcher(this, 5));

        ((TextView) rootView.findViewById(R.id.helpHeader)).setText(header);
        ((TextView) rootView.findViewById(R.id.helpBody)).setText(body);

        // Applies the expanded state restored in onCreate to the newly created views.
        updateVisibility();
    }
}
