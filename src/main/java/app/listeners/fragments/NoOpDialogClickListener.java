/*
 * Dialog button handler that does nothing and is shared as one instance; an alert dialog button
 * still closes its dialog on its own.
 */
package app.listeners.fragments;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener instance = new NoOpDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
