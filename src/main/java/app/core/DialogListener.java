package app.core;

/**
 * Callbacks receiving a dialog builder and a selected position.
 */
public interface DialogListener {
    void onDialogCreated(androidx.appcompat.app.AlertDialog.Builder builder);

    void onSelected(int position);
}
