// Stand-in for androidx.databinding.ObservableField (databinding runtime, not served by any registry).
package androidx.databinding;

import java.util.ArrayList;

public class ObservableField<T> implements Observable {
    /**
     * Not synchronized, unlike the library's BaseObservable, whose callback methods are
     * synchronized.
     */
    private final ArrayList<OnPropertyChangedCallback> callbacks = new ArrayList<>();
    private T value;

    public ObservableField() {
    }

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    // Notifies with property id 0 (BR._all) when the value changes.
    public void set(T value) {
        if (value != this.value) {
            this.value = value;
            for (OnPropertyChangedCallback callback : new ArrayList<>(callbacks)) {
                callback.onPropertyChanged(this, 0);
            }
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }
}
