/*
 * Inflates fragment_player through DataBindingUtil with the app theme. It checks that the
 * generated binding, GameActivityBindingImpl, updates its views when BuzzerViewModel's observable
 * fields change. One test covers the status line and player name; the other covers how the score
 * row treats null, "HIDE" and a number.
 */
package app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.bribero.ezbuzzer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import viewmodel.BuzzerViewModel;

@RunWith(RobolectricTestRunner.class)
public class GameActivityBindingImplTest {

    /**
     * The theme is set first so the layout's theme attributes resolve; a null parent with attach
     * false returns a detached root.
     */
    private BuzzerBaseBinding inflate() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        return DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.fragment_player, null, false);
    }

    @Test
    public void rebindsWhenAnObservedFieldChanges() {
        BuzzerBaseBinding binding = inflate();
        // Confirms the layout maps to the Impl class, so the assertions below exercise its
        // rebinding code.
        assertTrue(binding instanceof GameActivityBindingImpl);
        BuzzerViewModel viewModel = new BuzzerViewModel();
        binding.setViewModel(viewModel);

        viewModel.setBuzzMessage("Anna buzzed!");
        assertEquals("Anna buzzed!", binding.statusText.getText().toString());
        assertEquals(View.VISIBLE, binding.statusText.getVisibility());

        // An empty message hides the status line but keeps its space.
        viewModel.setBuzzMessage("");
        assertEquals(View.INVISIBLE, binding.statusText.getVisibility());

        // Set on the field directly rather than through a setter, showing that any ObservableField
        // change rebinds its view.
        viewModel.playerName.set("Bob");
        TextView name = binding.getRoot().findViewById(R.id.txtPlayerName);
        assertEquals("Bob", name.getText().toString());
    }

    @Test
    public void hiddenScoreHidesItsRowAndAMissingOneShowsZero() {
        BuzzerBaseBinding binding = inflate();
        BuzzerViewModel viewModel = new BuzzerViewModel();
        binding.setViewModel(viewModel);
        // No score has been set yet, so the null in scoreText is shown as 0.
        assertEquals("0", binding.scoreText.getText().toString());

        viewModel.setScore("HIDE");
        // HIDE removes both the score and its divider with GONE, unlike an empty status message,
        // which only becomes INVISIBLE.
        assertEquals(View.GONE, binding.scoreText.getVisibility());
        assertEquals(View.GONE, binding.scoreDivider.getVisibility());

        viewModel.setScore("12");
        assertEquals(View.VISIBLE, binding.scoreText.getVisibility());
        assertEquals("12", binding.scoreText.getText().toString());
    }
}
