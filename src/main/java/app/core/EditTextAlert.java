package app.core;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bribero.ezbuzzer.R;

/**
 * Dialog builder whose view is an {@link EditText} inflated from
 * {@code R.layout.alert_edit_text}.
 * Provides convenience methods for configuring the edit text (input type,
 * max length) and managing the software keyboard.
 */
public final class EditTextAlert extends androidx.appcompat.app.AlertDialog.Builder {

    public EditText inputField;
    public InputMethodManager inputMethodManager;

    /**
     * Creates a new edit-text alert.
     *
     * @param context the Activity context for inflating the layout
     * @param prefill optional text to pre-populate the input field
     *               (may be null)
     */
    public EditTextAlert(Context context, String prefill) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.alert_edit_text, null);
        inputField = view.findViewById(R.id.edtInput);
        inputField.setText(prefill);
        // The cursor goes after the prefill: "abc" puts it at index 3.
        inputField.setSelection(inputField.getText().length());
        setView(view);
        setCancelable(false);
        // This may be null, and every keyboard call checks for that.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Overridden to focus the input field and show the keyboard before
     * delegating to the superclass.
     *
     * @return the dialog returned by the superclass
     */
    @Override
    public androidx.appcompat.app.AlertDialog show() {
        // The field gets focus first, so the keyboard opened next types into it.
        inputField.requestFocus();
        if (inputMethodManager != null) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example
            // through hideKeyboard.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        return super.show();
    }

    /**
     * Returns the current text inside the edit field.
     *
     * @return the text, or null if the field has no text
     */
    public String getInputText() {
        Editable editable = inputField.getText();
        return editable != null ? editable.toString() : null;
    }

    /** Toggles the soft keyboard, hiding it when it is shown. */
    public void hideKeyboard() {
        if (inputMethodManager != null) {
            // This is a toggle: called while the keyboard is hidden, it shows it. Call it only
            // while the keyboard is visible.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Sets the Android {@code inputType} on the edit text, which
     * controls IME suggestions, capitalization, and expected value
     * types.
     *
     * @param inputType an {@code InputType.TYPE_*} constant
     */
    public void applyInputType(int inputType) {
        inputField.setInputType(inputType);
    }

    /**
     * Applies a character-length filter to the edit text.
     *
     * @param maxLength  the maximum number of characters accepted
     */
    public void applyMaxLength(int maxLength) {
        // setFilters replaces every existing filter. Calling this twice keeps only the last limit.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        inputField.setFilters(filters);
    }
}
