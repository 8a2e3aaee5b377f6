// Stand-in for androidx.databinding.ViewDataBinding (databinding runtime, not served by any registry).
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.bribero.ezbuzzer.R;

import java.lang.ref.WeakReference;

public abstract class ViewDataBinding {
    private final View mRoot;
    private final Observable[] mLocalFields;
    private final FieldListener[] mLocalListeners;
    private boolean mPendingRebind;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFields = new Observable[localFieldCount];
        mLocalListeners = new FieldListener[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public void executePendingBindings() {
        mPendingRebind = false;
        if (hasPendingBindings()) executeBindings();
    }

    // Binds at once on the main thread; from any other thread the pass is posted to it.
    protected void requestRebind() {
        // The library always defers the pass, to the next frame or a main-thread post, even on the
        // main thread; here it runs synchronously there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executePendingBindings();
        } else if (!mPendingRebind) {
            mPendingRebind = true;
            new Handler(Looper.getMainLooper()).post(this::executePendingBindings);
        }
    }

    /**
     * The body is empty, so callbacks on the binding are never notified, unlike the library's
     * ViewDataBinding, which notifies them as a BaseObservable.
     */
    protected void notifyPropertyChanged(int fieldId) {
    }

    // Listens to the observable in the local field slot, dropping the one held there before.
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        Observable old = mLocalFields[localFieldId];
        if (old == observable) return false;
        if (old != null) old.removeOnPropertyChangedCallback(mLocalListeners[localFieldId]);
        mLocalFields[localFieldId] = observable;
        mLocalListeners[localFieldId] = null;
        if (observable != null) {
            mLocalListeners[localFieldId] = new FieldListener(this, localFieldId);
            observable.addOnPropertyChangedCallback(mLocalListeners[localFieldId]);
        }
        return true;
    }

    protected static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed;
    }

    /**
     * Puts each view of the tree into bindings: the root by its "layout/..._N" tag, bound views by
     * their "binding_N" tag, and the other views by their id's slot in viewsWithIds.
     */
    protected static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (view.getTag(R.id.dataBinding) instanceof ViewDataBinding) return;
        Object tagObject = view.getTag();
        String tag = tagObject != null ? tagObject.toString() : null;
        boolean bound = false;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            // A root tag whose text after the last underscore is not a number throws here; the
            // library checks the suffix first.
            bound = put(bindings, Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1)), view);
        } else if (tag != null && tag.startsWith("binding_")) {
            bound = put(bindings, Integer.parseInt(tag.substring(8)), view);
        }
        if (!bound && view.getId() > 0 && viewsWithIds != null) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0) put(bindings, index, view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static boolean put(Object[] bindings, int index, View view) {
        if (bindings[index] == null) bindings[index] = view;
        return true;
    }

    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> binding;
        private final int localFieldId;

        FieldListener(ViewDataBinding binding, int localFieldId) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding target = binding.get();
            if (target == null) {
                sender.removeOnPropertyChangedCallback(this);
            } else if (target.mLocalFields[localFieldId] == sender && target.onFieldChange(localFieldId, sender, propertyId)) {
                target.requestRebind();
            }
        }
    }
}
