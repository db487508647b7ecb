/*
 * Stateless dialog button handler that dismisses its dialog whichever button index is pressed. The
 * single INSTANCE can be shared between dialogs.
 */
package app.listeners.keydetail;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
