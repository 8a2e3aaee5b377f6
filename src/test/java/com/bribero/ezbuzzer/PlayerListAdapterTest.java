/*
 * Robolectric tests of the host list in edit mode: adding, renaming, removing and dragging teams,
 * editing scores by hand, and a player rejoining with a new key. Each opens the host screen
 * through HostScreen, joins players by feeding their JOIN packets into the host, and reads row
 * text through HostScreen.row, which lays the list out first. editButton switches edit mode on,
 * and the team, delete, grab and score controls in the rows are used only after that. Results are
 * checked both in the rows shown and in host.gameState.
 */
package com.bribero.ezbuzzer;

import static com.bribero.ezbuzzer.HostScreen.answer;
import static com.bribero.ezbuzzer.HostScreen.dialog;
import static com.bribero.ezbuzzer.HostScreen.idle;
import static com.bribero.ezbuzzer.HostScreen.join;
import static com.bribero.ezbuzzer.HostScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.services.PlayerService;

/** The host list's edit-mode jobs: teams, drag, scores by hand. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListAdapterTest {

    private static String text(HostActivity host, int position, int id) {
        // Reads a text view of the row at that adapter position, after the layout pass row()
        // forces.
        return ((TextView) row(host, position).findViewById(id)).getText().toString();
    }

    @Test
    public void addTeamComesBackInTheNextGame() {
        HostActivity host = HostScreen.open();
        // Edit mode is switched on first, so that row 0 offers the add-team button.
        host.editButton.performClick();
        row(host, 0).findViewById(R.id.btnAddTeam).performClick();
        idle();
        answer("Red");
        assertEquals("Red", text(host, 0, R.id.txt_name));
        // playerType 1 is the value the added team entry carries in gameState.
        assertEquals(1, host.gameState.getPlayer(0).playerType);
        // The screen is destroyed and a new one opened from the menu; the team showing in the new
        // screen shows that it outlived the first.
        HostScreen.controller.pause().stop().destroy();
        HostActivity next = HostScreen.open();
        assertEquals("Red", text(next, 0, R.id.txt_name));
    }

    @Test
    public void renameTeam() {
        HostActivity host = HostScreen.open();
        // addTeam is called directly to set up teams without going through the dialog.
        host.addTeam("Red");
        host.editButton.performClick();
        row(host, 0).findViewById(R.id.btnEditName).performClick();
        idle();
        answer("Blue");
        assertEquals("Blue", text(host, 0, R.id.txt_name));
    }

    @Test
    public void removeTeamAfterConfirming() {
        HostActivity host = HostScreen.open();
        host.addTeam("Red");
        host.addTeam("Blue");
        host.editButton.performClick();
        row(host, 0).findViewById(R.id.img_delete).performClick();
        idle();
        // Deletion waits on the confirm dialog; after the positive press one entry remains and the
        // other team moves up to row 0.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, host.gameState.getPlayerCount());
        assertEquals("Blue", text(host, 0, R.id.txt_name));
    }

    @Test
    public void dragAPlayerUnderATeam() {
        HostActivity host = HostScreen.open();
        host.addTeam("Red");
        // The team gets a score of 5 before the player joins; after the drag, the player's
        // teamScore must equal it.
        host.gameState.getPlayer(0).score = 5;
        GattConnection ann = join(host, "Ann", 1);
        assertEquals("Ann", text(host, 0, R.id.txt_name));
        host.editButton.performClick();
        View annRow = row(host, 0);
        View grabber = annRow.findViewById(R.id.img_grabber);
        // The touch point is the grabber's centre in list coordinates: the row's top plus the
        // grabber's offset within the row.
        float x = grabber.getLeft() + grabber.getWidth() / 2f;
        float y = annRow.getTop() + grabber.getTop() + grabber.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        host.playerList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A first short move of 5 pixels starts the drag; row() then runs a layout pass before the
        // long move.
        host.playerList.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y + 5, 0));
        row(host, 0);
        // Moving one row height plus 10 pixels carries the player below the team, and ACTION_UP
        // drops it there.
        host.playerList.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y + annRow.getHeight() + 10, 0));
        host.playerList.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y + annRow.getHeight() + 10, 0));
        idle();
        assertEquals("Red", text(host, 0, R.id.txt_name));
        assertEquals("Ann", text(host, 1, R.id.txt_name));
        assertEquals(5, ann.teamScore);
    }

    @Test
    public void editScoreByHandOnlyInEditMode() {
        HostActivity host = HostScreen.open();
        GattConnection ann = join(host, "Ann", 1);
        // Outside edit mode, tapping the score opens no dialog; in edit mode it opens one, and
        // answer("7") sets both the score and its text.
        row(host, 0).findViewById(R.id.txt_score).performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        host.editButton.performClick();
        row(host, 0).findViewById(R.id.txt_score).performClick();
        idle();
        answer("7");
        assertEquals(7, ann.score);
        assertEquals("7", text(host, 0, R.id.txt_score));
    }

    @Test
    public void aPlayerBackWithANewKeyIsShownInItsOldRow() {
        HostActivity host = HostScreen.open();
        GattConnection ann = join(host, "Ann", 1);
        assertEquals("Ann", text(host, 0, R.id.txt_name));
        // Same device with different key bytes; its JOIN must take over the old entry at position
        // 0 rather than add a row, and the row then shows the new name.
        GattConnection annie = new GattConnection(ann.bluetoothDevice, new byte[]{17, 9, 9, 9, 9, 9, 9, 9, 9, 1});
        annie.name = "Annie";
        host.hostService.players.put(annie.bluetoothDevice, annie);
        host.onPlayerMessage(annie, PlayerService.controlUuid, PlayerService.joinMessage);
        idle();
        assertEquals(annie, host.gameState.getPlayer(0));
        assertEquals("Annie", text(host, 0, R.id.txt_name));
    }
}
