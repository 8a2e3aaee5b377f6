// Stand-in for androidx.databinding.DataBindingComponent (databinding runtime, not served by any registry).
package androidx.databinding;

public interface DataBindingComponent {
}
