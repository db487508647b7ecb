/*
 * Dialog button handler that finishes the main activity whichever button index is pressed, so this
 * choice closes that screen.
 */
package app.listeners.keydetail;

import android.content.DialogInterface;

import it.bradavel.mysilcaremote.activity.MainActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity owner;

    public FinishOnClickListener(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.owner.finish();
    }
}
