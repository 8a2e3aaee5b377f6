// Stand-in for androidx.databinding.adapters.TextViewBindingAdapter (databinding-adapters, not served by any registry).
package androidx.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {
    // Leaves the view alone when the text is unchanged.
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)) return;
        // Spanned text with the same characters but other spans is skipped here; the library
        // compares Spanned text with equals.
        if (text != null && text.toString().equals(oldText.toString())) return;
        view.setText(text);
    }
}
