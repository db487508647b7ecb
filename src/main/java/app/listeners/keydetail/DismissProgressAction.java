/*
 * Rx completion action that closes KeyDetailIlco's progress dialog. ObpDownloadClickListener
 * passes it as the completion handler of the OBP download.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.KeyDetailIlco;

import rx.functions.Action0;

public final class DismissProgressAction implements Action0 {
    public final KeyDetailIlco owner;

    public DismissProgressAction(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void call() {
        this.owner.progressDialog.dismiss();
    }
}
