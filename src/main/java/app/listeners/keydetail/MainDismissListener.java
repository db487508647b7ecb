/*
 * Dismiss listener with an empty body, so dismissing a dialog it is attached to triggers no
 * action; the single INSTANCE can be shared.
 */
package app.listeners.keydetail;

import android.content.DialogInterface;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public static final MainDismissListener INSTANCE = new MainDismissListener();

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // nothing to do on dismiss
    }
}
