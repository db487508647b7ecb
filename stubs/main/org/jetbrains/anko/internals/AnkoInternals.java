// Stand-in for Anko's internal helpers used by the project's view builders.
package org.jetbrains.anko.internals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.ViewManager;

public final class AnkoInternals {
    private AnkoInternals() {}

    /** The context of the view group that new views are added to. */
    public Context getContext(ViewManager manager) {
        if (manager instanceof ViewGroup) {
            return ((ViewGroup) manager).getContext();
        }
        throw new IllegalArgumentException(manager + " is not a ViewGroup");
    }

    /** ctx themed with themeId, or ctx itself when themeId is 0. */
    public Context wrapContextIfNeeded(Context ctx, int themeId) {
        return themeId == 0 ? ctx : new ContextThemeWrapper(ctx, themeId);
    }
}
