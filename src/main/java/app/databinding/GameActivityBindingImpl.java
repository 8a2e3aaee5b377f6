/*
 * Binds the fields of a BuzzerViewModel to the views of the game screen and updates only the views
 * whose data changed. The constructor sorts the layout's views into a 31-slot array, hands slots 0
 * to 12 to the base class, sets the first-bind flag and requests a rebind. When a watched
 * ObservableField changes, onFieldChange sets that field's bit in dirtyFlags, and setViewModel
 * sets the view-model bit. executeBindings then takes and clears the flags under the lock,
 * re-reads and re-registers only the dirty fields, and works out text, visibility and colors. It
 * writes only to the views whose mask matched, so dirtyFlags is the state shared between threads
 * and is always accessed under synchronized(this).
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ObservableField;

import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.data.BuzzerIcon;
import com.google.android.gms.ads.AdView;

import viewmodel.BuzzerViewModel;
import androidx.databinding.adapters.TextViewBindingAdapter;

/**
 * The viewModel field and the view fields set through the super call come from BuzzerBaseBinding.
 * This class adds the change tracking and the code that writes to those views.
 */
public final class GameActivityBindingImpl extends BuzzerBaseBinding {

    /**
     * Maps view ids to slots 13 to 30 in the bindings array. None of these views receive bound
     * values in executeBindings().
     */
    public static final SparseIntArray viewIdIndex = new SparseIntArray();

    static {
        // Each slot number here must match the cast mapViews applies to that slot, for example
        // slot 15 as ImageView and slot 20 as ConstraintLayout. A renumbered entry would make that
        // cast throw ClassCastException.
        viewIdIndex.put(R.id.lblPlayerDivider1, 13);
        viewIdIndex.put(R.id.lblGameLabel, 14);
        viewIdIndex.put(R.id.btnChangeGame, 15);
        viewIdIndex.put(R.id.lblConnection, 16);
        viewIdIndex.put(R.id.lblPlayerDivider2, 17);
        viewIdIndex.put(R.id.lblPlayerLabel, 18);
        viewIdIndex.put(R.id.btnRenamePlayer, 19);
        viewIdIndex.put(R.id.windowScores, 20);
        viewIdIndex.put(R.id.lblPlayerDivider3, 21);
        viewIdIndex.put(R.id.adViewTop, 22);
        viewIdIndex.put(R.id.imgFakeAdTop, 23);
        viewIdIndex.put(R.id.adBarrierTop, 24);
        viewIdIndex.put(R.id.imgBuzzerHolder, 25);
        viewIdIndex.put(R.id.imgBuzzer, 26);
        viewIdIndex.put(R.id.txtBuzzTime, 27);
        viewIdIndex.put(R.id.adBarrierBottom, 28);
        viewIdIndex.put(R.id.adViewBottom, 29);
        viewIdIndex.put(R.id.imgFakeAdBottom, 30);
    }
    /**
     * Bits 0x1 to 0x400 each mark one observed view model field, in the order of the localFieldId
     * cases in onFieldChange. 0x800 marks a new view model and 0x1000 the first bind. Any of these bits
     * makes executeBindings() rebind.
     */
    public long dirtyFlags = -1L;

    /**
     * This constructor delegates to the private one so that the static mapViews can build the slot
     * array before the super call, which Java requires to come first.
     */
    public GameActivityBindingImpl(androidx.databinding.DataBindingComponent component, View view) {
        this(component, view, mapViews(view));
    }

    // Collects the layout's views into an array indexed by binding position
    private static Object[] mapViews(View view) {
        // Slots 0 to 12 hold views not listed in viewIdIndex, and slots 13 to 30 hold the ids
        // listed there.
        Object[] bindings = new Object[31];
        // The array is filled in place. If a listed id is absent from the inflated layout, its
        // slot stays null, and the casts below give null rather than failing.
        ViewDataBinding.mapBindings(view, bindings, viewIdIndex, true);
        final Barrier adBarrierBottom = (Barrier) bindings[28];
        final Barrier adBarrierTop = (Barrier) bindings[24];
        final AdView adViewBottom = (AdView) bindings[29];
        final AdView adViewTop = (AdView) bindings[22];
        final ImageView changeGame = (ImageView) bindings[15];
        final ImageView renamePlayer = (ImageView) bindings[19];
        final ImageView buzzerImage = (ImageView) bindings[26];
        final RelativeLayout imgBuzzerHolder = (RelativeLayout) bindings[25];
        final ImageView fakeAdBottom = (ImageView) bindings[30];
        final ImageView fakeAdTop = (ImageView) bindings[23];
        final TextView connectionLabel = (TextView) bindings[16];
        final TextView gameLabel = (TextView) bindings[14];
        final TextView playerLabel = (TextView) bindings[18];
        final TextView buzzTime = (TextView) bindings[27];
        final ConstraintLayout windowScores = (ConstraintLayout) bindings[20];
        return bindings;
    }

    private GameActivityBindingImpl(androidx.databinding.DataBindingComponent component, View view, Object[] bindings) {
        // The argument order must match the base class constructor's parameter order. Swapping two
        // slots would cast the wrong view or put it in the wrong field.
        super(component, view, (ImageView) bindings[2], (ImageView) bindings[4], (View) bindings[13],
                (View) bindings[17], (View) bindings[21], (TextView) bindings[7], (TextView) bindings[9],
                (TextView) bindings[12], (TextView) bindings[5], (TextView) bindings[1], (TextView) bindings[6],
                (TextView) bindings[8], (TextView) bindings[10], (BuzzerIcon) bindings[11],
                (LinearLayout) bindings[3]);
        // Clears the tags on the views passed to the base class and on the root, none of which
        // appear in viewIdIndex.
        this.bgView.setTag(null);
        this.connectionIcon.setTag(null);
        this.scoreDivider.setTag(null);
        this.rankDivider.setTag(null);
        ((ConstraintLayout) bindings[0]).setTag(null);
        this.statusText.setTag(null);
        this.pressCountText.setTag(null);
        this.gameNameText.setTag(null);
        this.playerNameText.setTag(null);
        this.scoreText.setTag(null);
        this.rankText.setTag(null);
        this.buzzerView.setTag(null);
        this.adLabel.setTag(null);
        // Storing this binding on the root under R.id.dataBinding lets code holding only the root
        // view get back to the binding.
        view.setTag(R.id.dataBinding, this);
        synchronized(this) {
                // 0x1000 forces the first executeBindings() pass to bind every view. It is set under the same
                // lock that executeBindings() reads with.
                dirtyFlags = 0x1000L;
        }
        // Schedules a later executeBindings() pass instead of binding inside the constructor,
        // while the object may not be fully set up.
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // Returns true while any flag is set. This includes the 0x1000 bit from construction until
        // the first executeBindings() pass clears it.
        synchronized(this) {
            if (dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the first argument given to updateRegistration in executeBindings. Any
        // id outside 0 to 10 returns false, and no bit is set.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelGameName((ObservableField) object, fieldId);
            case 1 :
                return onChangeViewModelPlayerName((ObservableField) object, fieldId);
            case 2 :
                return onChangeViewModelStatusText((ObservableField) object, fieldId);
            case 3 :
                return onChangeViewModelConnectionIcon((ObservableField) object, fieldId);
            case 4 :
                return onChangeViewModelPressCount((ObservableField) object, fieldId);
            case 5 :
                return onChangeViewModelScoreText((ObservableField) object, fieldId);
            case 6 :
                return onChangeViewModelBuzzerBackground((ObservableField) object, fieldId);
            case 7 :
                return onChangeViewModelAdsEnabled((ObservableField) object, fieldId);
            case 8 :
                return onChangeViewModelPanelBackground((ObservableField) object, fieldId);
            case 9 :
                return onChangeViewModelRankText((ObservableField) object, fieldId);
            case 10 :
                return onChangeViewModelForegroundColor((ObservableField) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelGameName(ObservableField ViewModelGameName, int fieldId) {
        // ObservableField.set reports its change with fieldId 0. The handler only ORs in its own
        // bit, and returning true lets ViewDataBinding schedule the rebind, so no view is touched
        // here.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPlayerName(ObservableField ViewModelPlayerName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelStatusText(ObservableField ViewModelStatusText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelConnectionIcon(ObservableField ViewModelConnectionIcon, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPressCount(ObservableField ViewModelPressCount, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelScoreText(ObservableField ViewModelScoreText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelBuzzerBackground(ObservableField ViewModelBuzzerBackground, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelAdsEnabled(ObservableField ViewModelAdsEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPanelBackground(ObservableField ViewModelPanelBackground, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRankText(ObservableField ViewModelRankText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x400 is the highest per-field bit. With 0x800 and 0x1000 it forms mask 0x1c00, the mask
     * that decides whether statusText is recolored.
     */
    private boolean onChangeViewModelForegroundColor(ObservableField ViewModelForegroundColor, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setViewModel(BuzzerViewModel viewModel) {
        // The view model is assigned before the flag is raised, so the pass that requestRebind
        // schedules reads the new model.
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x800 is part of every field mask in executeBindings(), so replacing the view model rebinds every
            // view. This includes resetting them to defaults when viewModel is null.
            dirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(2);
        requestRebind();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // The flags are copied and cleared in one locked step. A change arriving during the pass
        // sets a fresh bit and causes another pass, rather than being wiped by a late clear.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // The model is read once, so the whole pass uses one instance even if setViewModel runs
        // meanwhile. That call sets 0x800 again and requests its own pass.
        BuzzerViewModel viewModel = this.viewModel;
        int foregroundColorRes;
        boolean hasForegroundColor;
        boolean scoreNull;
        int statusTextVisibility;
        int connectionIconRes;
        String statusTextValue;
        int panelBackgroundRes;
        boolean rankNull;
        int scoreVisibility;
        String pressCountValue;
        boolean rankHidden;
        String gameNameValue;
        int adsVisibility;
        String rankValue;
        int buzzerBackgroundRes;
        String scoreValue;
        String playerNameValue;

        // 0x1fff covers bits 0x1 to 0x1000. When none is set, the else branch leaves every value
        // at its default, and no setter runs, because every view write below is guarded by a mask
        // inside 0x1fff.
        if ((dirtyFlags & 0x1fffL) != 0L) {
            if ((dirtyFlags & 0x1801L) != 0L) {
                ObservableField gameNameField = viewModel != null ? viewModel.gameName : null;
                // The first argument of each updateRegistration call must equal the localFieldId that onFieldChange routes to
                // the matching handler. Here 0 pairs with onChangeViewModelGameName.
                updateRegistration(0, gameNameField);
                // A null view model or a null field gives a null gameNameValue. That null is still
                // passed to setText whenever this mask is dirty.
                gameNameValue = gameNameField != null ? (String) gameNameField.get() : null;
            } else {
                gameNameValue = null;
            }
            if ((dirtyFlags & 0x1802L) != 0L) {
                ObservableField playerNameField = viewModel != null ? viewModel.playerName : null;
                updateRegistration(1, playerNameField);
                playerNameValue = playerNameField != null ? (String) playerNameField.get() : null;
            } else {
                playerNameValue = null;
            }
            long statusTextFlags = dirtyFlags & 0x1804L;
            if (statusTextFlags != 0L) {
                ObservableField statusTextField = viewModel != null ? viewModel.statusText : null;
                updateRegistration(2, statusTextField);
                statusTextValue = statusTextField != null ? (String) statusTextField.get() : null;
                // Example: "" gives INVISIBLE, so the view keeps its space in the layout. null
                // gives VISIBLE with null text, because equals is never called on it.
                boolean statusTextEmpty = statusTextValue != null ? statusTextValue.equals("") : false;
                if (statusTextFlags != 0L) {
                    dirtyFlags |= statusTextEmpty ? 4194304L : 2097152L;
                }
                statusTextVisibility = statusTextEmpty ? View.INVISIBLE : View.VISIBLE;
            } else {
                statusTextValue = null;
                statusTextVisibility = 0;
            }
            if ((dirtyFlags & 0x1808L) != 0L) {
                ObservableField connectionIconField = viewModel != null ? viewModel.connectionIcon : null;
                updateRegistration(3, connectionIconField);
                // safeUnbox turns a null Integer into 0, so a missing field or view model produces
                // resource id 0.
                connectionIconRes = ViewDataBinding.safeUnbox(connectionIconField != null ? (Integer) connectionIconField.get() : null);
            } else {
                connectionIconRes = 0;
            }
            if ((dirtyFlags & 0x1810L) != 0L) {
                ObservableField pressCountField = viewModel != null ? viewModel.pressCount : null;
                updateRegistration(4, pressCountField);
                // String.valueOf makes pressCountValue non-null whenever this branch runs, unlike
                // the other text values.
                pressCountValue = String.valueOf(ViewDataBinding.safeUnbox(pressCountField != null ? (Integer) pressCountField.get() : null));
            } else {
                pressCountValue = null;
            }
            long scoreFlags = dirtyFlags & 0x1820L;
            if (scoreFlags != 0L) {
                ObservableField scoreTextField = viewModel != null ? viewModel.scoreText : null;
                updateRegistration(5, scoreTextField);
                scoreValue = scoreTextField != null ? (String) scoreTextField.get() : null;
                // "HIDE" sets GONE (8) on both scoreText and scoreDivider, but the
                // text is still applied. A null value is shown as "0" further down.
                boolean scoreHidden = scoreValue != null ? scoreValue.equals("HIDE") : false;
                if (scoreFlags != 0L) {
                    dirtyFlags |= scoreHidden ? 262144L : 131072L;
                }
                // scoreNull only changes the text to "0". Visibility depends on scoreHidden alone,
                // so a null score stays VISIBLE.
                scoreNull = scoreValue == null;
                if ((dirtyFlags & 0x1820L) != 0L) {
                    dirtyFlags |= scoreNull ? 1048576L : 524288L;
                }
                scoreVisibility = scoreHidden ? View.GONE : View.VISIBLE;
            } else {
                scoreValue = null;
                scoreVisibility = 0;
                scoreNull = false;
            }
            if ((dirtyFlags & 0x1840L) != 0L) {
                ObservableField buzzerBackgroundField = viewModel != null ? viewModel.buzzerBackground : null;
                updateRegistration(6, buzzerBackgroundField);
                buzzerBackgroundRes = ViewDataBinding.safeUnbox(buzzerBackgroundField != null ? (Integer) buzzerBackgroundField.get() : null);
            } else {
                buzzerBackgroundRes = 0;
            }
            long adsFlags = dirtyFlags & 0x1880L;
            if (adsFlags != 0L) {
                ObservableField adsEnabledField = viewModel != null ? viewModel.adsEnabled : null;
                updateRegistration(7, adsEnabledField);
                Boolean adsEnabledValue = adsEnabledField != null ? (Boolean) adsEnabledField.get() : null;
                // A null adsEnabled counts as false, which sets adLabel to GONE (8).
                boolean adsEnabled = adsEnabledValue == null ? false : adsEnabledValue;
                if (adsFlags != 0L) {
                    dirtyFlags |= adsEnabled ? 65536L : 32768L;
                }
                // Example: adsEnabled true gives VISIBLE (0). false or null gives GONE (8).
                adsVisibility = !adsEnabled ? View.GONE : View.VISIBLE;
            } else {
                adsVisibility = 0;
            }
            if ((dirtyFlags & 0x1900L) != 0L) {
                ObservableField panelBackgroundField = viewModel != null ? viewModel.panelBackground : null;
                updateRegistration(8, panelBackgroundField);
                // A null model here gives 0, and setBackgroundResource(0) removes bgView's
                // background instead of loading a resource.
                panelBackgroundRes = ViewDataBinding.safeUnbox(panelBackgroundField != null ? (Integer) panelBackgroundField.get() : null);
            } else {
                panelBackgroundRes = 0;
            }
            long rankFlags = dirtyFlags & 0x1a00L;
            if (rankFlags != 0L) {
                ObservableField rankTextField = viewModel != null ? viewModel.rankText : null;
                updateRegistration(9, rankTextField);
                rankValue = rankTextField != null ? (String) rankTextField.get() : null;
                // rankNull and rankHidden are kept separate here and merged after this block,
                // where a "HIDE" rank is folded into rankNull.
                rankNull = rankValue == null;
                if (rankFlags != 0L) {
                    dirtyFlags |= rankNull ? 16384L : 8192L;
                }
                rankHidden = rankValue != null ? rankValue.equals("HIDE") : false;
                if ((dirtyFlags & 0x1a00L) != 0L) {
                    dirtyFlags |= rankHidden ? 268435456L : 134217728L;
                }
            } else {
                rankValue = null;
                rankHidden = false;
                rankNull = false;
            }
            long foregroundFlags = dirtyFlags & 0x1c00L;
            if (foregroundFlags != 0L) {
                ObservableField foregroundColorField = viewModel != null ? viewModel.foregroundColor : null;
                updateRegistration(10, foregroundColorField);
                foregroundColorRes = ViewDataBinding.safeUnbox(foregroundColorField != null ? (Integer) foregroundColorField.get() : null);
                // A resource id of 0, as from a null field, counts as no color. Only a positive id
                // is looked up as a color resource.
                hasForegroundColor = foregroundColorRes > 0;
                if (foregroundFlags != 0L) {
                    if (hasForegroundColor) {
                        // This is the bit tested below, before getColor is called with
                        // foregroundColorRes. The other branch leaves that lookup skipped.
                        dirtyFlags |= 0x4000000L;
                    } else {
                        dirtyFlags |= 0x2000000L;
                    }
                }
            } else {
                foregroundColorRes = 0;
                hasForegroundColor = false;
            }
        } else {
            // No flag is set, so these defaults reach no view. Every setter below is skipped.
            gameNameValue = null;
            pressCountValue = null;
            playerNameValue = null;
            statusTextValue = null;
            scoreValue = null;
            rankValue = null;
            foregroundColorRes = 0;
            adsVisibility = 0;
            hasForegroundColor = false;
            buzzerBackgroundRes = 0;
            rankHidden = false;
            panelBackgroundRes = 0;
            connectionIconRes = 0;
            scoreVisibility = 0;
            statusTextVisibility = 0;
            rankNull = false;
            scoreNull = false;
        }

        // A missing rank shows "0"; a missing or "HIDE" rank hides it
        long rankFlags = dirtyFlags & 0x1a00L;
        int rankVisibility;
        if (rankFlags != 0L) {
            // Unlike the score, the rank's substitute "0" is never visible, because rankNull also
            // selects GONE. Example: "HIDE" sets rankHidden, which forces rankNull true, so
            // rankText and rankDivider go GONE while the text "HIDE" is still set.
            if (rankNull) {
                rankValue = "0";
            }
            if (rankHidden) {
                rankNull = true;
            }
            if (rankFlags != 0L) {
                dirtyFlags |= rankNull ? 16777216L : 8388608L;
            }
            rankVisibility = rankNull ? View.GONE : View.VISIBLE;
        } else {
            rankValue = null;
            rankVisibility = 0;
        }
        int statusTextColor;
        if ((dirtyFlags & 0x4000000L) != 0L) {
            // The color is resolved through the root view's context. This runs only when the
            // earlier block found a positive foregroundColorRes.
            statusTextColor = getRoot().getContext().getColor(foregroundColorRes);
        } else {
            statusTextColor = 0;
        }
        long scoreFlags = dirtyFlags & 0x1820L;
        if (scoreFlags != 0L) {
            // Example: scoreText null gives text "0" at VISIBLE. "HIDE" gives text "HIDE" at GONE.
            // "12" gives "12" at VISIBLE.
            if (scoreNull) {
                scoreValue = "0";
            }
        } else {
            scoreValue = null;
        }
        long foregroundFlags = dirtyFlags & 0x1c00L;
        if (foregroundFlags != 0L) {
            if (!hasForegroundColor) {
                // This replaces the color computed above when foregroundColorRes is 0 or negative.
                // statusText is then always given a real color instead of 0.
                statusTextColor = this.statusText.getContext().getColor(R.color.colorLightGrey);
            }
        } else {
            statusTextColor = 0;
        }

        // From here, each view is written only if its own mask, or the 0x800 or 0x1000 bit,
        // matched, so unchanged views are never touched.
        if ((dirtyFlags & 0x1900L) != 0L) {
            this.bgView.setBackgroundResource(panelBackgroundRes);
        }
        if ((dirtyFlags & 0x1808L) != 0L) {
            // With a null connectionIcon field the id is 0, and the image is set from resource 0.
            this.connectionIcon.setImageResource(connectionIconRes);
        }
        if (scoreFlags != 0L) {
            // The divider shares the score's visibility, so "HIDE" removes both from the layout at
            // once.
            this.scoreDivider.setVisibility(scoreVisibility);
            this.scoreText.setVisibility(scoreVisibility);
            TextViewBindingAdapter.setText(this.scoreText, scoreValue);
        }
        if ((dirtyFlags & 0x1a00L) != 0L) {
            this.rankDivider.setVisibility(rankVisibility);
            this.rankText.setVisibility(rankVisibility);
            TextViewBindingAdapter.setText(this.rankText, rankValue);
        }
        if ((dirtyFlags & 0x1804L) != 0L) {
            // The text and visibility are applied together because both come from the same
            // statusText value.
            TextViewBindingAdapter.setText(this.statusText, statusTextValue);
            this.statusText.setVisibility(statusTextVisibility);
        }
        if (foregroundFlags != 0L) {
            // The color is applied only when foregroundColor, the view model or the first-bind
            // flag is dirty. A status text change alone leaves the color as it was.
            this.statusText.setTextColor(statusTextColor);
        }
        if ((dirtyFlags & 0x1810L) != 0L) {
            // pressCountValue is never null here; a null count shows as "0" through safeUnbox and
            // String.valueOf.
            TextViewBindingAdapter.setText(this.pressCountText, pressCountValue);
        }
        if ((dirtyFlags & 0x1801L) != 0L) {
            TextViewBindingAdapter.setText(this.gameNameText, gameNameValue);
        }
        if ((dirtyFlags & 0x1802L) != 0L) {
            TextViewBindingAdapter.setText(this.playerNameText, playerNameValue);
        }
        if ((dirtyFlags & 0x1840L) != 0L) {
            // A null buzzerBackground gives 0, which removes the buzzer view's background.
            this.buzzerView.setBackgroundResource(buzzerBackgroundRes);
        }
        if ((dirtyFlags & 0x1880L) != 0L) {
            // Only adLabel is affected. The ad views in slots 22 and 29 are not written by this
            // method.
            this.adLabel.setVisibility(adsVisibility);
        }
    }

}
