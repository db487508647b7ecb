package app.listeners.keydetail;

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
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which hands orientation back to the system once
        // progress ends.
        owner.setRequestedOrientation(-1);
    }
}
