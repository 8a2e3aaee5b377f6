// Stand-in for androidx.databinding.DataBindingUtil (databinding runtime, not served by any registry).
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static Object sMapper;

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        // Binds only the last child of parent, so a merge layout adding several views binds one
        // here; the library binds every added view.
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) root = parent.getChildAt(parent.getChildCount() - 1);
        return bind(root, layoutId);
    }

    // The mapper is the app's generated androidx.databinding.DataBinderMapperImpl, found by name.
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        try {
            if (sMapper == null) sMapper = Class.forName("androidx.databinding.DataBinderMapperImpl").getConstructor().newInstance();
            return (T) sMapper.getClass().getMethod("getDataBinder", DataBindingComponent.class, View.class, int.class)
                    .invoke(sMapper, null, root, layoutId);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
