/*
 * Dismiss listener with an empty body, so dismissing a dialog it is attached to does nothing; the
 * single INSTANCE can be shared.
 */
package app.listeners.keydetail;

import android.content.DialogInterface;

public final class OnDismissNoOpListener implements DialogInterface.OnDismissListener {
    public static final OnDismissNoOpListener INSTANCE = new OnDismissNoOpListener();

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // nothing to do on dismiss
    }
}
