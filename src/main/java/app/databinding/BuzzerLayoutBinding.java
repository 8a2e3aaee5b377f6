/*
 * Binds a BuzzerViewModel's eleven observable fields to the views of a buzzer screen, and a long
 * of dirty bits is the state shared between the change callbacks and the rebind pass. The
 * constructor collects the views into a slot array, hands them to the base class, tags the root
 * and sets the full-rebind bit before it asks for a rebind. onFieldChange and setViewModel only
 * set bits and return. executeBindings later copies and clears the bits under the object lock,
 * reads each marked field and registers a listener on it, derives text, visibility and colour
 * values, and writes only the views whose masks are set.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ObservableField;

import viewmodel.BuzzerViewModel;
import androidx.databinding.adapters.TextViewBindingAdapter;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.data.BuzzerIcon;

public final class BuzzerLayoutBinding extends BuzzerBaseBinding {

    /**
     * Maps view ids to their slot in the bindings array so that mapBindings can place the views it
     * finds by id; the static block at the end of the class fills it with slots 13 to 30.
     */
    public static final SparseIntArray sViewIndexes = new SparseIntArray();
    // Bits 0-10: observable fields of the view model, 0x800: view model replaced, 0x1000: full rebind.
    public long dirtyFlags = -1L;

    /**
     * Finds the layout's views under root and passes the resulting slot array to the private
     * constructor.
     */
    public BuzzerLayoutBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(root));
    }

    /**
     * The casts below assume fixed slots. Slots 18, 22 and 16 are the three dividers registered
     * in sViewIndexes, and the other slots used here are all below 13.
     */
    private BuzzerLayoutBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes the fifteen views that the base class keeps as fields, in the order its
        // constructor expects; a view of the wrong type in any slot fails here with a
        // ClassCastException.
        super(bindingComponent, root,
                (ImageView) bindings[2],
                (ImageView) bindings[4],
                (View) bindings[18],
                (View) bindings[22],
                (View) bindings[16],
                (TextView) bindings[7],
                (TextView) bindings[9],
                (TextView) bindings[12],
                (TextView) bindings[5],
                (TextView) bindings[1],
                (TextView) bindings[6],
                (TextView) bindings[8],
                (TextView) bindings[10],
                (BuzzerIcon) bindings[11],
                (LinearLayout) bindings[3]);

        // Clears the tag on each bound view after mapping, which leaves the tag free for other
        // use; the order of these calls does not matter.
        bgView.setTag(null);
        connectionIcon.setTag(null);
        scoreDivider.setTag(null);
        rankDivider.setTag(null);
        ((ConstraintLayout) bindings[0]).setTag(null);
        this.statusText.setTag(null);
        pressCountText.setTag(null);
        gameNameText.setTag(null);
        playerNameText.setTag(null);
        scoreText.setTag(null);

        rankText.setTag(null);
        buzzerView.setTag(null);
        adLabel.setTag(null);

        // Stores this binding on the root under R.id.dataBinding, so the binding can be looked up
        // again from the root view.
        root.setTag(R.id.dataBinding, this);
        synchronized (this) {
            // Every mask in executeBindings() includes 0x1000, so this bit makes the first pass set every bound
            // view.
            dirtyFlags = 0x1000L;
        }
        // Schedules the first binding pass instead of running it now; executeBindings reads
        // this.viewModel when it starts, so a view model set before that pass runs is picked up by
        // it.
        requestRebind();
    }

    // Collects the views of the layout into an array indexed by binding position.
    private static Object[] mapBindings(View root) {
        // 31 slots: 0 to 12 for the views bound by position and 13 to 30 for the views registered
        // in sViewIndexes.
        Object[] bindings = new Object[31];
        ViewDataBinding.mapBindings(root, bindings, sViewIndexes, true);
        return bindings;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object obj, int objId) {
        // localFieldId is the listener slot passed to updateRegistration in executeBindings, from
        // 0 for gameName through 10 for foregroundColor, and each id sets the bit 1 <<
        // localFieldId; for example, id 5 (scoreText) sets 0x20.
        switch (localFieldId) {
            case 0: {
                ObservableField field = (ObservableField) obj;
                // objId 0 is the id an ObservableField reports when its value is set; the change
                // is recorded and true is returned so the framework requests a rebind, while any
                // other id is ignored.
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x1L;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x2L;
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x4L;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x8L;
                    }
                    return true;
                }
                return false;
            }
            case 4: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x10L;
                    }
                    return true;
                }
                return false;
            }
            case 5: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x20L;
                    }
                    return true;
                }
                return false;
            }
            case 6: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x40L;
                    }
                    return true;
                }
                return false;
            }
            case 7: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x80L;
                    }
                    return true;
                }
                return false;
            }
            case 8: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x100L;
                    }
                    return true;
                }
                return false;
            }
            case 9: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x200L;
                    }
                    return true;
                }
                return false;
            }
            case 10: {
                ObservableField field = (ObservableField) obj;
                if (objId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x400L;
                    }
                    return true;
                }
                return false;
            }
        }
        // An unknown field id leaves the flags unchanged and asks for no rebind.
        return false;
    }

    @Override
    public final void setViewModel(BuzzerViewModel viewModel) {
        // The reference is stored outside the lock; executeBindings copies it into a local at its
        // start, so a pass that is already running keeps using the view model it read.
        this.viewModel = viewModel;
        synchronized (this) {
            // 0x800 is part of every field mask in executeBindings(), so a new view model recomputes all eleven
            // fields.
            dirtyFlags |= 0x800L;
        }
        // Notifies listeners of this binding that property 2 changed, then schedules the rebind
        // that applies the new 0x800 bit.
        notifyPropertyChanged(2);
        requestRebind();
    }

    @Override
    public final void executeBindings() {
        // The flags are copied and cleared in one locked step, so a field change that arrives
        // during this pass sets fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read once into a local; a null view model leaves every field null, so strings bind as
        // null and resource ids and counts unbox to 0.
        BuzzerViewModel viewModel = this.viewModel;
        // These locals keep their defaults in any block whose bits are clear; each later view
        // write checks the same mask as the block that computed its value, so a default is never
        // written to a view.
        String gameName = null;
        String playerName = null;
        String statusText = null;
        int statusTextVisibility = 0;
        int connectionIconRes = 0;
        String pressCountValue = null;
        String score = null;
        boolean scoreIsNull = false;
        int scoreVisibility = 0;
        int buzzerBackgroundRes = 0;
        int adLabelVisibility = 0;
        int panelBackgroundRes = 0;
        String rank = null;
        boolean rankIsNull = false;
        boolean rankEqualsHide = false;
        int rankVisibility = 0;
        int statusColorRes = 0;
        boolean hasStatusColor = false;
        int statusTextColor = 0;

        // 0x1fff is the union of all eleven field bits with 0x800 and 0x1000; when none of them is
        // set, no field is read and no registration changes.
        if ((dirtyFlags & 0x1fffL) != 0) {

            // Each block checks its own field bit together with 0x800 and 0x1000. For example,
            // 0x1801 = 0x1 (gameName) | 0x800 | 0x1000.
            if ((dirtyFlags & 0x1801L) != 0) {
                ObservableField gameNameField = null;
                if (viewModel != null) {
                    gameNameField = viewModel.gameName;
                }
                // updateRegistration moves listener slot 0 onto the current gameName field, so
                // after a view model swap, changes to the old field no longer reach onFieldChange;
                // a null field only removes the listener.
                updateRegistration(0, gameNameField);
                if (gameNameField != null) {
                    gameName = (String) gameNameField.get();
                }
            }
            if ((dirtyFlags & 0x1802L) != 0) {
                ObservableField playerNameField = null;
                if (viewModel != null) {
                    playerNameField = viewModel.playerName;
                }
                updateRegistration(1, playerNameField);
                if (playerNameField != null) {
                    playerName = (String) playerNameField.get();
                }
            }
            if ((dirtyFlags & 0x1804L) != 0) {
                ObservableField statusTextField = null;
                if (viewModel != null) {
                    statusTextField = viewModel.statusText;
                }
                updateRegistration(2, statusTextField);
                if (statusTextField != null) {
                    statusText = (String) statusTextField.get();
                }
                // Only the empty string hides the status; a null status counts as non-empty, stays
                // VISIBLE and is bound as null text.
                boolean statusTextEmpty = false;
                if (statusText != null) {
                    statusTextEmpty = statusText.equals("");
                }
                if ((dirtyFlags & 0x1804L) != 0) {
                    if (statusTextEmpty) {
                        dirtyFlags |= 0x400000L;
                    }
                    else {
                        dirtyFlags |= 0x200000L;
                    }
                }
                // An empty status keeps its space in the layout
                statusTextVisibility = statusTextEmpty ? View.INVISIBLE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x1808L) != 0) {
                ObservableField connectionIconField = null;
                if (viewModel != null) {
                    connectionIconField = viewModel.connectionIcon;
                }
                updateRegistration(3, connectionIconField);
                // A missing field or a null value unboxes to 0, and that 0 is passed to
                // setImageResource as the icon resource.
                connectionIconRes = ViewDataBinding.safeUnbox(connectionIconField != null ? (Integer) connectionIconField.get() : null);
            }
            if ((dirtyFlags & 0x1810L) != 0) {
                ObservableField pressCountField = null;
                if (viewModel != null) {
                    pressCountField = viewModel.pressCount;
                }
                updateRegistration(4, pressCountField);
                // String.valueOf is applied to the unboxed count, so a null count shows "0" and a
                // count of 12 shows "12".
                pressCountValue = String.valueOf(ViewDataBinding.safeUnbox(pressCountField != null ? (Integer) pressCountField.get() : null));
            }
            if ((dirtyFlags & 0x1820L) != 0) {
                ObservableField scoreTextField = null;
                if (viewModel != null) {
                    scoreTextField = viewModel.scoreText;
                }
                updateRegistration(5, scoreTextField);
                if (scoreTextField != null) {
                    score = (String) scoreTextField.get();
                }
                // Only the exact string "HIDE" hides the score, with GONE, so it takes no space; a
                // null score stays visible and is shown as "0" further down.
                boolean scoreEqualsHide = false;
                if (score != null) {
                    scoreEqualsHide = score.equals("HIDE");
                }
                if ((dirtyFlags & 0x1820L) != 0) {
                    if (scoreEqualsHide) {
                        dirtyFlags |= 0x40000L;
                    }
                    else {
                        dirtyFlags |= 0x20000L;
                    }
                }
                // scoreIsNull is declared outside the block because the "0" substitution happens
                // after all the field blocks have run.
                scoreIsNull = score == null;
                if ((dirtyFlags & 0x1820L) != 0) {
                    if (scoreIsNull) {
                        dirtyFlags |= 0x100000L;
                    }
                    else {
                        dirtyFlags |= 0x80000L;
                    }
                }
                scoreVisibility = scoreEqualsHide ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x1840L) != 0) {
                ObservableField buzzerBackgroundField = null;
                if (viewModel != null) {
                    buzzerBackgroundField = viewModel.buzzerBackground;
                }
                updateRegistration(6, buzzerBackgroundField);
                // A null or missing background unboxes to 0, and setBackgroundResource(0) then
                // clears the buzzer's background.
                buzzerBackgroundRes = ViewDataBinding.safeUnbox(buzzerBackgroundField != null ? (Integer) buzzerBackgroundField.get() : null);
            }
            if ((dirtyFlags & 0x1880L) != 0) {
                ObservableField adsEnabledField = null;
                if (viewModel != null) {
                    adsEnabledField = viewModel.adsEnabled;
                }
                updateRegistration(7, adsEnabledField);
                Boolean adsEnabledValue = null;
                if (adsEnabledField != null) {
                    adsEnabledValue = (Boolean) adsEnabledField.get();
                }
                // A missing field or a null Boolean counts as false, which hides adLabel
                // with GONE.
                boolean adsEnabled = false;
                if (adsEnabledValue != null) {
                    adsEnabled = adsEnabledValue;
                }
                if ((dirtyFlags & 0x1880L) != 0) {
                    if (adsEnabled) {
                        dirtyFlags |= 0x10000L;
                    }
                    else {
                        dirtyFlags |= 0x8000L;
                    }
                }
                adLabelVisibility = adsEnabled ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x1900L) != 0) {
                ObservableField panelBackgroundField = null;
                if (viewModel != null) {
                    panelBackgroundField = viewModel.panelBackground;
                }
                updateRegistration(8, panelBackgroundField);
                // The same unboxing applies here: a missing panelBackground gives 0, which removes
                // bgView's background.
                panelBackgroundRes = ViewDataBinding.safeUnbox(panelBackgroundField != null ? (Integer) panelBackgroundField.get() : null);
            }
            if ((dirtyFlags & 0x1a00L) != 0) {
                ObservableField rankTextField = null;
                if (viewModel != null) {
                    rankTextField = viewModel.rankText;
                }
                updateRegistration(9, rankTextField);
                if (rankTextField != null) {
                    rank = (String) rankTextField.get();
                }
                // A null rank is hidden, unlike a null score.
                rankIsNull = rank == null;
                if ((dirtyFlags & 0x1a00L) != 0) {
                    if (rankIsNull) {
                        dirtyFlags |= 0x4000L;
                    }
                    else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                // rankEqualsHide stays false for a null rank; rankIsNull covers the null case
                // separately.
                if (rank != null) {
                    rankEqualsHide = rank.equals("HIDE");
                }
                if ((dirtyFlags & 0x1a00L) != 0) {
                    if (rankEqualsHide) {
                        dirtyFlags |= 0x10000000L;
                    }
                    else {
                        dirtyFlags |= 0x8000000L;
                    }
                }
            }
            if ((dirtyFlags & 0x1c00L) != 0) {
                ObservableField statusColorResField = null;
                if (viewModel != null) {
                    statusColorResField = viewModel.foregroundColor;
                }
                // foregroundColor uses listener slot 10, so its changes set bit 0x400.
                updateRegistration(10, statusColorResField);
                // hasStatusColor is true only for a positive resource id; the 0 from a null field
                // or a missing view model, or any negative value, falls back to the light grey
                // colour below.
                statusColorRes = ViewDataBinding.safeUnbox(statusColorResField != null ? (Integer) statusColorResField.get() : null);
                hasStatusColor = statusColorRes > 0;
                if ((dirtyFlags & 0x1c00L) != 0) {
                    if (hasStatusColor) {
                        dirtyFlags |= 0x4000000L;
                    }
                    else {
                        dirtyFlags |= 0x2000000L;
                    }
                }
            }
        }

        // This runs after the field block. A set 0x1a00 bit also falls within 0x1fff, so
        // rankIsNull and rankEqualsHide have already been computed in this pass.
        if ((dirtyFlags & 0x1a00L) != 0) {
            if (rankIsNull) {
                // The "0" is written even though a null rank is hidden, so the text view
                // never gets null.
                rank = "0";
            }
            // The rank is hidden when it is missing or set to "HIDE"
            boolean hideRank = rankIsNull || rankEqualsHide;
            if ((dirtyFlags & 0x1a00L) != 0) {
                if (hideRank) {
                    dirtyFlags |= 0x1000000L;
                }
                else {
                    dirtyFlags |= 0x800000L;
                }
            }
            // For example, rank "3" gives VISIBLE, while "HIDE" or null gives GONE for both the
            // rank text and its divider.
            rankVisibility = hideRank ? View.GONE : View.VISIBLE;
        }

        // Bit 0x4000000 is set in this pass only when the 0x1c00 block found a positive id, so
        // getColor here never receives 0; the colour is resolved through the root's context.
        if ((dirtyFlags & 0x4000000L) != 0) {
            statusTextColor = getRoot().getContext().getColor(statusColorRes);
        }
        // A null score is shown as "0" and stays visible, together with its divider, unlike a null
        // rank.
        if ((dirtyFlags & 0x1820L) != 0) {
            if (scoreIsNull) {
                score = "0";
            }
        }
        // Falls back to the light grey resource when no positive colour id was given; the value of
        // the else branch is never written, because the setTextColor call below uses the same
        // mask.
        if ((dirtyFlags & 0x1c00L) != 0) {
            if (!hasStatusColor) {
                statusTextColor = this.statusText.getContext().getColor(R.color.colorLightGrey);
            }
        }
        else {
            statusTextColor = 0;
        }
        // Each view is written only when its field bit, 0x800 or 0x1000 is set, so one field
        // change touches one view group; for example, a rankText change (0x200) matches only
        // 0x1a00 and updates only rankDivider and rankText.
        if ((dirtyFlags & 0x1900L) != 0) {
            bgView.setBackgroundResource(panelBackgroundRes);
        }
        if ((dirtyFlags & 0x1808L) != 0) {
            connectionIcon.setImageResource(connectionIconRes);
        }
        if ((dirtyFlags & 0x1820L) != 0) {
            // The divider shares the score's visibility, so hiding the score with "HIDE" also
            // removes its divider.
            scoreDivider.setVisibility(scoreVisibility);
            scoreText.setVisibility(scoreVisibility);
            TextViewBindingAdapter.setText(scoreText, score);
        }
        if ((dirtyFlags & 0x1a00L) != 0) {
            rankDivider.setVisibility(rankVisibility);
            rankText.setVisibility(rankVisibility);
            TextViewBindingAdapter.setText(rankText, rank);
        }
        // With an empty status the text is set to "" and the view turns INVISIBLE, so the status
        // keeps its space in the layout.
        if ((dirtyFlags & 0x1804L) != 0) {
            TextViewBindingAdapter.setText(this.statusText, statusText);
            this.statusText.setVisibility(statusTextVisibility);
        }
        // Runs on every foregroundColor change and on a full rebind, and applies the fallback grey
        // as well as a resolved colour.
        if ((dirtyFlags & 0x1c00L) != 0) {
            this.statusText.setTextColor(statusTextColor);
        }
        if ((dirtyFlags & 0x1810L) != 0) {
            TextViewBindingAdapter.setText(pressCountText, pressCountValue);
        }
        if ((dirtyFlags & 0x1801L) != 0) {
            TextViewBindingAdapter.setText(gameNameText, gameName);
        }
        if ((dirtyFlags & 0x1802L) != 0) {
            TextViewBindingAdapter.setText(playerNameText, playerName);
        }
        if ((dirtyFlags & 0x1840L) != 0) {
            buzzerView.setBackgroundResource(buzzerBackgroundRes);
        }
        // adLabel is only switched between VISIBLE and GONE here; none of its content is bound.
        if ((dirtyFlags & 0x1880L) != 0) {
            adLabel.setVisibility(adLabelVisibility);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        // Any set bit counts as pending; the bits above 0x1fff are added only to the local copy in
        // executeBindings, so after a pass this returns false until a change sets a new bit.
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    static {
        // Each id gets its own slot from 13 to 30, one past the last positional slot 12, so the
        // 31-entry array in mapBindings holds all of them without overlap.
        sViewIndexes.put(R.id.adViewTop, 13);
        sViewIndexes.put(R.id.imgFakeAdTop, 14);
        sViewIndexes.put(R.id.adBarrierTop, 15);
        sViewIndexes.put(R.id.divider, 16);
        sViewIndexes.put(R.id.window_header, 17);
        sViewIndexes.put(R.id.lblPlayerDivider1, 18);
        sViewIndexes.put(R.id.lblGameLabel, 19);
        sViewIndexes.put(R.id.btnChangeGame, 20);
        sViewIndexes.put(R.id.lblConnection, 21);
        sViewIndexes.put(R.id.lblPlayerDivider2, 22);
        sViewIndexes.put(R.id.lblPlayerLabel, 23);
        sViewIndexes.put(R.id.btnRenamePlayer, 24);
        sViewIndexes.put(R.id.imgBuzzerHolder, 25);
        sViewIndexes.put(R.id.imgBuzzer, 26);
        sViewIndexes.put(R.id.txtBuzzTime, 27);
        sViewIndexes.put(R.id.adBarrierBottom, 28);
        sViewIndexes.put(R.id.adViewBottom, 29);
        sViewIndexes.put(R.id.imgFakeAdBottom, 30);
    }

}
