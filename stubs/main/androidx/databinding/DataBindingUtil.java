// Stand-in for the data binding runtime's entry point: binds an activity's content view through
// the project's mapper.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DataBindingUtil {
    private DataBindingUtil() {}

    /** Sets layoutId as the content view and returns its binding. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        return (T) new it.bradavel.mysilcaremote.DataBinderMapperImpl().getDataBinder(null, root, layoutId);
    }
}
