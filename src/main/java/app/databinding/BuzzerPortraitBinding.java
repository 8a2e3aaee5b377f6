/*
 * Binds the portrait buzzer layout's status text to a BonusViewModel, redrawing its background
 * from the model's statusBackground field. collectViews fills a 24-slot array through VIEW_IDS,
 * and the private constructor passes slots 1, 21, 14 and 0 to BuzzerGameBinding as statusText,
 * dividerBottomMenu, hostDivider and rootLayout. setState raises bit 2, a change to the observed
 * field raises bit 1 through onFieldChange, and construction leaves bit 4 pending. executeBindings
 * takes and clears the bits under a lock, then reapplies the background whenever any of the three
 * is set.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.utilities.EZRecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import viewmodel.BonusViewModel;

public final class BuzzerPortraitBinding extends BuzzerGameBinding {
    /**
     * Slot numbers differ from the landscape layout (for example dividerBottomMenu is 21 here, 22
     * there), so the two tables cannot be swapped; slots 0 and 1 come from the layout itself, not
     * from this table.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Pending-update bits, read and written only while synchronized on this binding.
     */
    public long dirtyFlags = -1L;

    static {
        VIEW_IDS.put(R.id.toolbar, 2);
        VIEW_IDS.put(R.id.window_header, 3);
        VIEW_IDS.put(R.id.btnDisconnect, 4);
        VIEW_IDS.put(R.id.btnEdit, 5);
        VIEW_IDS.put(R.id.lblGameLabel, 6);
        VIEW_IDS.put(R.id.txt_game_name, 7);
        VIEW_IDS.put(R.id.txt_underline, 8);
        VIEW_IDS.put(R.id.view_player_header, 9);
        VIEW_IDS.put(R.id.fragTimerContainer, 10);
        VIEW_IDS.put(R.id.txtPlayers, 11);
        VIEW_IDS.put(R.id.txtScore, 12);
        VIEW_IDS.put(R.id.txtOust, 13);
        VIEW_IDS.put(R.id.lblHostDivider3, 14);
        VIEW_IDS.put(R.id.window_players, 15);
        VIEW_IDS.put(R.id.recyclerPlayers, 16);
        VIEW_IDS.put(R.id.fragPlayerContainer, 17);
        VIEW_IDS.put(R.id.barrierBottom, 18);
        VIEW_IDS.put(R.id.btnClear, 19);
        VIEW_IDS.put(R.id.btnBonus, 20);
        VIEW_IDS.put(R.id.dividerBottomMenu, 21);
        VIEW_IDS.put(R.id.bottomNavigationView, 22);
        VIEW_IDS.put(R.id.fragBuzzContainer, 23);
    }

    public BuzzerPortraitBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, collectViews(root));
    }

    // Maps the layout's views into an array indexed as in VIEW_IDS and checks their types
    private static Object[] collectViews(View root) {
        // Sized for slot 23, the highest index in VIEW_IDS.
        Object[] bindings = new Object[24];
        ViewDataBinding.mapBindings(root, bindings, VIEW_IDS, true);
        // A view whose class differs from the cast type throws ClassCastException here, so layout
        // type changes surface when the binding is built.
        Barrier barrierBottom = (Barrier) bindings[18];
        BottomNavigationView bottomNavigationView = (BottomNavigationView) bindings[22];
        TextView btnBonus = (TextView) bindings[20];
        TextView btnClear = (TextView) bindings[19];
        ImageView btnDisconnect = (ImageView) bindings[4];
        ImageView btnEdit = (ImageView) bindings[5];
        FragmentContainerView fragBuzzContainer = (FragmentContainerView) bindings[23];
        FragmentContainerView fragPlayerContainer = (FragmentContainerView) bindings[17];
        FragmentContainerView fragTimerContainer = (FragmentContainerView) bindings[10];
        TextView lblGameLabel = (TextView) bindings[6];
        EZRecyclerView recyclerPlayers = (EZRecyclerView) bindings[16];
        Object toolbarView = bindings[2];
        if (toolbarView != null) {
            Toolbar toolbar = (Toolbar) toolbarView;
        }
        TextView txtGameName = (TextView) bindings[7];
        TextView txtOust = (TextView) bindings[13];
        TextView txtPlayers = (TextView) bindings[11];
        TextView txtScore = (TextView) bindings[12];
        TextView txtUnderline = (TextView) bindings[8];
        ConstraintLayout viewPlayerHeader = (ConstraintLayout) bindings[9];
        ConstraintLayout windowHeader = (ConstraintLayout) bindings[3];
        ConstraintLayout windowPlayers = (ConstraintLayout) bindings[15];
        return bindings;
    }

    private BuzzerPortraitBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The indices passed here must match the slots the layout gives these views; a mismatch
        // hands the wrong view to the base class or fails the cast.
        super(bindingComponent, root, (TextView) bindings[1], (View) bindings[21], (View) bindings[14], (ConstraintLayout) bindings[0]);
        this.statusText.setTag(null);
        this.rootLayout.setTag(null);
        // Stores this binding on the root view under R.id.dataBinding, so it can be recovered from
        // that view.
        root.setTag(R.id.dataBinding, this);
        synchronized (this) {
            // Replaces the initial -1 so only bit 4 is pending. It lies inside mask 7, so the
            // first executeBindings() sets the background.
            this.dirtyFlags = 4L;
        }
        // Queues the first executeBindings() rather than running it in the constructor.
        this.requestRebind();
    }

    //binds run-time values into views specified by layout file
    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Taking and zeroing the bits together means a flag raised during the view update is kept
        // for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        BonusViewModel viewModel = this.state;
        int backgroundRes = 0;

        // Mask 7 covers bits 1, 2 and 4; after construction the flags are 4, 4 & 7 = 4, so the
        // first pass reads the field even if no model has been set.
        if ((dirtyFlags & 7L) != 0) {
            ObservableField background = viewModel != null ? viewModel.statusBackground : null;
            // Puts the field in observer slot 0, the slot onFieldChange listens for.
            this.updateRegistration(0, background);
            // A null model, field or value unboxes to 0, and setBackgroundResource(0) removes the
            // background.
            backgroundRes = ViewDataBinding.safeUnbox(background != null ? (Integer) background.get() : null);
        }

        if ((dirtyFlags & 7L) != 0)
            this.statusText.setBackgroundResource(backgroundRes);
    }

    @Override
    public final boolean hasPendingBindings() {
        // True from construction until the first executeBindings(), and again after each change.
        synchronized (this) { return (this.dirtyFlags != 0L); }
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // Changes from any observer slot other than 0 are ignored.
        if (localFieldId != 0) {
            return false;
        }
        ObservableField observable = (ObservableField) object;
        // fieldId 0 is a change to the whole value: bit 1 is raised and true is returned so a
        // rebind follows.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
            }
            return true;
        }
        // Other field ids leave the flags as they were.
        return false;
    }

    @Override
    public final void setState(BonusViewModel state) {
        // Assigned before bit 2 is set, so the next executeBindings() reads the new model.
        this.state = state;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        // Fires property callbacks for id 1, then queues a rebind that reads the new model.
        this.notifyPropertyChanged(1);
        this.requestRebind();
    }
}
