/*
 * Dialog button listener that always hides the EditTextAlert keyboard; for any type other than 0
 * it also cancels the dialog, while type 0 does not cancel it.
 */
package app.listeners;

import android.content.DialogInterface;

import app.core.EditTextAlert;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
   public final EditTextAlert dialog;
   public final int type;

   public DialogDismissListener(EditTextAlert dialog, int type) {
      this.type = type;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      if (type != 0) {
         this.dialog.hideKeyboard();
         dialogInterface.cancel();
      } else {
         this.dialog.hideKeyboard();
      }

   }
}
