/*
 * Maps the host and player layouts to their binding classes. The layout id narrows the choice to
 * those two layouts, and the tag on the root view then picks the portrait or landscape variant of
 * each.
 */
package androidx.databinding;

import android.view.View;

import app.databinding.BuzzerLandscapeBinding;
import app.databinding.BuzzerLayoutBinding;
import app.databinding.BuzzerPortraitBinding;
import app.databinding.GameActivityBindingImpl;
import com.bribero.ezbuzzer.R;

/**
 * The layout-to-binding mapper that the data binding compiler writes for the app. DataBindingUtil
 * looks it up by this name.
 */
public class DataBinderMapperImpl {
    // Chooses the binding class of a layout by the tag of its root view.
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For any other layout the result is null, which tells the caller that this mapper has no
        // binding for it.
        if (layoutId != R.layout.activity_host && layoutId != R.layout.fragment_player) return null;
        Object tag = view.getTag();
        if (tag == null) throw new RuntimeException("view must have a tag");
        switch (tag.toString()) {
            case "layout/activity_host_0":
                return new BuzzerPortraitBinding(component, view);
            case "layout-land/activity_host_0":
                return new BuzzerLandscapeBinding(component, view);
            case "layout/fragment_player_0":
                return new GameActivityBindingImpl(component, view);
            case "layout-land/fragment_player_0":
                return new BuzzerLayoutBinding(component, view);
        }
        // A tag that matches none of the four strings ends here, and the message gives the
        // layout's resource name with the tag that was received.
        throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId) + " is invalid. Received: " + tag);
    }
}
