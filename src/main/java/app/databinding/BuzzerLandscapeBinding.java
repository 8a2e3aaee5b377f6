/*
 * Binds the landscape buzzer layout to a BonusViewModel, keeping the status text's background in
 * step with the model's statusBackground field. The public constructor gathers the layout's views
 * into a 24-slot array through collectViews and passes four of them up to BuzzerGameBinding. Three
 * dirty bits drive updates: 1 when the observed field changes (onFieldChange), 2 when setState
 * swaps the model, and 4 set once at construction. executeBindings consumes all pending bits in
 * one pass and redraws the background when any of them is set.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.utilities.EZRecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import viewmodel.BonusViewModel;

public final class BuzzerLandscapeBinding extends BuzzerGameBinding {
    /**
     * Maps each layout view id to its slot in the bindings array; slots 0 and 1 are not listed
     * here, and the private constructor reads them as the root layout and the status text.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();

    /**
     * Bit set of pending updates, guarded by synchronizing on this binding; it starts as -1 (every
     * bit) until the constructor narrows it to 4.
     */
    public long dirtyFlags = -1L;

    static {
        VIEW_IDS.put(R.id.toolbar, 2);
        VIEW_IDS.put(R.id.dividerVertical, 3);
        VIEW_IDS.put(R.id.window_header, 4);
        VIEW_IDS.put(R.id.btnDisconnect, 5);
        VIEW_IDS.put(R.id.btnEdit, 6);
        VIEW_IDS.put(R.id.lblGameLabel, 7);
        VIEW_IDS.put(R.id.txt_game_name, 8);
        VIEW_IDS.put(R.id.txt_underline, 9);
        VIEW_IDS.put(R.id.fragTimerContainer, 10);
        VIEW_IDS.put(R.id.view_player_header, 11);
        VIEW_IDS.put(R.id.txtPlayers, 12);
        VIEW_IDS.put(R.id.txtScore, 13);
        VIEW_IDS.put(R.id.txtOust, 14);
        VIEW_IDS.put(R.id.lblHostDivider3, 15);
        VIEW_IDS.put(R.id.window_players, 16);
        VIEW_IDS.put(R.id.recyclerPlayers, 17);
        VIEW_IDS.put(R.id.btnClear, 18);
        VIEW_IDS.put(R.id.btnBonus, 19);
        VIEW_IDS.put(R.id.fragPlayerContainer, 20);
        VIEW_IDS.put(R.id.fragBuzzContainer, 21);
        VIEW_IDS.put(R.id.dividerBottomMenu, 22);
        VIEW_IDS.put(R.id.bottomNavigationView, 23);
    }

    public BuzzerLandscapeBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, collectViews(root));
    }

    // Maps the layout's views into an array indexed as in VIEW_IDS and checks their types
    private static Object[] collectViews(View root) {
        // 24 slots because the highest index used, in VIEW_IDS or by the constructor, is 23.
        Object[] bindings = new Object[24];
        ViewDataBinding.mapBindings(root, bindings, VIEW_IDS, true);
        // Each cast throws ClassCastException if the layout puts a view of another class at that
        // id, so a layout edit that changes a view's type fails here, at construction.
        BottomNavigationView bottomNavigationView = (BottomNavigationView) bindings[23];
        TextView btnBonus = (TextView) bindings[19];
        TextView btnClear = (TextView) bindings[18];
        ImageView btnDisconnect = (ImageView) bindings[5];
        ImageView btnEdit = (ImageView) bindings[6];
        TextView dividerVertical = (TextView) bindings[3];
        FragmentContainerView fragBuzzContainer = (FragmentContainerView) bindings[21];
        FragmentContainerView fragPlayerContainer = (FragmentContainerView) bindings[20];
        FragmentContainerView fragTimerContainer = (FragmentContainerView) bindings[10];
        TextView lblGameLabel = (TextView) bindings[7];
        EZRecyclerView recyclerPlayers = (EZRecyclerView) bindings[17];
        Object toolbarView = bindings[2];
        if (toolbarView != null) {
            Toolbar toolbar = (Toolbar) toolbarView;
        }
        TextView txtGameName = (TextView) bindings[8];
        TextView txtOust = (TextView) bindings[14];
        TextView txtPlayers = (TextView) bindings[12];
        TextView txtScore = (TextView) bindings[13];
        TextView txtUnderline = (TextView) bindings[9];
        ConstraintLayout viewPlayerHeader = (ConstraintLayout) bindings[11];
        ConstraintLayout windowHeader = (ConstraintLayout) bindings[4];
        ConstraintLayout windowPlayers = (ConstraintLayout) bindings[16];
        return bindings;
    }

    private BuzzerLandscapeBinding(DataBindingComponent bindingComponent, View root, final Object[] bindings) {
        // Slots 1, 22, 15 and 0 become statusText, dividerBottomMenu, hostDivider and rootLayout;
        // these indices must agree with VIEW_IDS and the layout, or the wrong views are handed to
        // the base class.
        super(bindingComponent, root,
                (TextView) bindings[1],
                (View) bindings[22],
                (View) bindings[15],
                (ConstraintLayout) bindings[0]);
        this.statusText.setTag(null);
        this.rootLayout.setTag(null);
        // The root view carries this binding under R.id.dataBinding, so the binding can be found
        // again from the view.
        root.setTag(R.id.dataBinding, this);
        synchronized (this) {
            // Only bit 4 stays pending; being inside mask 7, it makes the first executeBindings() apply the
            // background.
            this.dirtyFlags = 4L;
        }
        // Schedules the first executeBindings() instead of running it inside the constructor.
        this.requestRebind();
    }

    //binds run-time values into views specified by layout file
    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Snapshot and reset under the lock, so a change flagged while the views are being updated
        // lands in fresh bits and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        BonusViewModel viewModel = this.state;
        int backgroundRes = 0;

        // Any of bits 1, 2 or 4 re-reads the field; for example, after setState alone the flags
        // are 2, 2 & 7 = 2, so the new model's field is registered and read.
        if ((dirtyFlags & 7L) != 0) {
            ObservableField background = viewModel != null ? viewModel.statusBackground : null;
            // Registers the field in observer slot 0, so its later changes arrive in onFieldChange
            // with localFieldId 0.
            this.updateRegistration(0, background);
            // safeUnbox turns a missing model, missing field or null value into 0, and
            // setBackgroundResource(0) then removes the background.
            backgroundRes = ViewDataBinding.safeUnbox(background != null ? (Integer) background.get() : null);
        }

        if ((dirtyFlags & 7L) != 0)
            this.statusText.setBackgroundResource(backgroundRes);
    }

    @Override
    public final boolean hasPendingBindings() {
        // True until the first executeBindings() runs, and again after each change.
        synchronized (this) { return (this.dirtyFlags != 0L); }
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // Only observer slot 0, the statusBackground field, is handled here.
        if (localFieldId != 0) {
            return false;
        }
        ObservableField observable = (ObservableField) object;
        // A whole-value change (fieldId 0) sets bit 1 and returns true, which makes the base class
        // schedule a rebind.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setState(BonusViewModel state) {
        // The model is stored before bit 2 is raised, so the next executeBindings() sees it.
        this.state = state;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        // Notifies property callbacks with id 1, then schedules executeBindings() to apply the new
        // model.
        this.notifyPropertyChanged(1);
        this.requestRebind();
    }

}
