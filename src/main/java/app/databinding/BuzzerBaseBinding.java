/*
 * Holds the views that every fragment_player binding variant shares, along with the view model
 * they display. The generated subclass constructors pass these views in. The base class only
 * stores the references and hands the component and root to ViewDataBinding. Subclasses implement
 * setViewModel to swap the model in.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bribero.ezbuzzer.data.BuzzerIcon;

import viewmodel.BuzzerViewModel;

/**
 * Base binding for the player panel layout (fragment_player). Holds the bound views shared by its
 * layout variants and the view model they bind.
 */
public abstract class BuzzerBaseBinding extends ViewDataBinding {
    /**
     * The views are final and set once in the constructor, so one binding always refers to the
     * views of a single inflation.
     */
    public final ImageView bgView;

    public final ImageView connectionIcon;

    public final View rankDivider;

    public final View scoreDivider;

    public final TextView scoreText;

    public final TextView rankText;

    public final TextView statusText;

    public final TextView pressCountText;

    public final TextView gameNameText;

    public final TextView playerNameText;

    public final TextView scoreCaption;

    public final TextView rankCaption;

    public final BuzzerIcon buzzerView;

    public final LinearLayout adLabel;

    /**
     * Replaced through setViewModel in each subclass, which also marks the binding dirty.
     */
    public BuzzerViewModel viewModel;

    /**
     * Views are passed by position. Swapping two parameters of the same type, such as scoreText
     * and rankText, would still compile but bind the wrong views.
     */
    public BuzzerBaseBinding(DataBindingComponent bindingComponent, View root, ImageView bgView,
            ImageView connectionIcon, View lblPlayerDividerOne, View rankDivider, View scoreDivider,
            TextView scoreText, TextView rankText, TextView statusText, TextView pressCountText,
            TextView gameNameText, TextView playerNameText, TextView scoreCaption, TextView rankCaption,
            BuzzerIcon buzzerView, LinearLayout adLabel) {
        // Eleven observable slots, one per view model field that the subclasses track.
        super(bindingComponent, root, 11);
        this.bgView = bgView;
        this.connectionIcon = connectionIcon;
        this.rankDivider = rankDivider;
        this.scoreDivider = scoreDivider;
        this.scoreText = scoreText;
        this.rankText = rankText;
        this.statusText = statusText;
        this.pressCountText = pressCountText;
        this.gameNameText = gameNameText;
        this.playerNameText = playerNameText;
        this.scoreCaption = scoreCaption;
        this.rankCaption = rankCaption;
        this.buzzerView = buzzerView;
        this.adLabel = adLabel;
    }

    public abstract void setViewModel(BuzzerViewModel viewModel);
}
