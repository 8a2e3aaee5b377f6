package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import viewmodel.BonusViewModel;

/**
 * Base binding for the buzzer game layouts.
 * Holds the views shared by its layout variants and the view model they bind.
 */
public abstract class BuzzerGameBinding extends ViewDataBinding {
    /**
     * Assigned 0 in the static block below.
     */
    public static final int DEFAULT_VALUE;

    public final View dividerBottomMenu;

    public final View hostDivider;

    public final ConstraintLayout rootLayout;

    public final TextView statusText;

    /**
     * Replaced through setState in each subclass, which also marks the binding dirty.
     */
    public BonusViewModel state;

    static {
        DEFAULT_VALUE = 0;
    }

    public BuzzerGameBinding(Object _bindingComponent, View _root,
            TextView statusText, View dividerBottomMenu, View hostDivider, ConstraintLayout rootLayout) {
        // One observable slot, matching local field id 0 that the subclasses use for
        // statusBackground.
        super(_bindingComponent, _root, 1);
        this.statusText = statusText;
        this.dividerBottomMenu = dividerBottomMenu;
        this.hostDivider = hostDivider;
        this.rootLayout = rootLayout;
    }

    public abstract void setState(BonusViewModel state);
}
