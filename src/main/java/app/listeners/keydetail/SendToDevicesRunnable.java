/*
 * Runnable that sends to remote devices again. It first hides the error snackbar if it is shown,
 * so the message does not stay up during the new send.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

public final class SendToDevicesRunnable implements Runnable {
    public final KeyDetailActivity owner;

    public SendToDevicesRunnable(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void run() {
        if (owner.errorSnackbar.isShown()) {
            owner.errorSnackbar.dismiss();
        }
        owner.sendToRemoteDevices();
    }
}
