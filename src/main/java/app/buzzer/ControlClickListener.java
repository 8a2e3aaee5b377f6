/*
 * Handles the player screen's rename and game controls. Action 0 opens a text dialog prefilled
 * with the current player name. Any other action sets action 2 on the shared game model.
 */
package app.buzzer;

import android.text.InputType;
import android.view.View;

import com.bribero.ezbuzzer.R;
import app.listeners.DialogCancelListener;
import app.listeners.PurchaseDialogListener;
import app.core.EditTextAlert;

public final class ControlClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerFragment owner;

    public ControlClickListener(PlayerFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            default:
                owner.gameModel.setAction(2);
                break;
            case 0:
                EditTextAlert renameDialog = new EditTextAlert(owner.getActivity(), owner.playerNameView.getText().toString());
                renameDialog.setTitle(R.string.change_player_name_title);
                String wrappedMessage = owner.getString(R.string.player_name_message);
                renameDialog.setMessage(wrappedMessage);
                // Input is capped at 20 characters of plain text.
                renameDialog.applyMaxLength(20);
                renameDialog.applyInputType(InputType.TYPE_CLASS_TEXT);
                // The OK listener receives the owner and this dialog; Cancel uses a separate
                // listener that also holds the dialog.
                renameDialog.setPositiveButton(android.R.string.ok, new PurchaseDialogListener(3, owner, renameDialog));
                renameDialog.setNegativeButton(android.R.string.cancel, new DialogCancelListener(renameDialog, 3));
                renameDialog.show();
                break;
        }
    }
}
