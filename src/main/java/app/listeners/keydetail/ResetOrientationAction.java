/*
 * Rx completion action for KeyDetailBradavel that dismisses owner.progressDialog, which must
 * already be set, and then clears the requested orientation.
 */
package app.listeners.keydetail;

import android.content.pm.ActivityInfo;

import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;

import rx.functions.Action0;

public final class ResetOrientationAction implements Action0 {
    public final KeyDetailBradavel owner;

    public ResetOrientationAction(KeyDetailBradavel keyDetailBradavel) {
        this.owner = keyDetailBradavel;
    }

    @Override
    public final void call() {
        owner.progressDialog.dismiss();
        // Hands orientation back to the system once progress ends.
        owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
