// Stand-in for the data binding runtime's entry point: binds an activity's content view through
// the project's mapper and the mappers it depends on.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class DataBindingUtil {
    private DataBindingUtil() {}

    /** Sets layoutId as the content view and returns its binding. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        List<DataBinderMapper> mappers = new ArrayList<>();
        mappers.add(new it.bradavel.mysilcaremote.DataBinderMapperImpl());
        for (int i = 0; i < mappers.size(); i++) {
            ViewDataBinding binding = mappers.get(i).getDataBinder(null, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
            mappers.addAll(mappers.get(i).collectDependencies());
        }
        throw new IllegalArgumentException("No binding for layout " + layoutId);
    }
}
