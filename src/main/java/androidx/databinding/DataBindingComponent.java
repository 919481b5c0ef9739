package androidx.databinding;

/** The application's binding component; no binding adapter here needs an instance. */
public interface DataBindingComponent {
}
