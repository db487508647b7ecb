// Stand-in for the data binding runtime's component interface (the project defines no binding
// adapters, so it has no members).
package androidx.databinding;

public interface DataBindingComponent {
}
