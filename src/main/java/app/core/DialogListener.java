package app.core;

/**
 * Callbacks receiving a dialog builder and a selected position.
 */
public interface DialogListener {
    void onDialogCreated(androidx.appcompat.app.d_2.a_2 builder);

    void onSelected(int position);
}
