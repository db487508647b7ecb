package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

public final class SendToDevicesRunnable implements Runnable {
    public final KeyDetailActivity owner;

    public SendToDevicesRunnable(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void run() {
        KeyDetailActivity keyDetailActivity = this.owner;
        // Clears the previous error before sending again, so the old message is not left showing.
        if (keyDetailActivity.errorSnackbar.isShown()) {
            keyDetailActivity.errorSnackbar.dismiss();
        }
        keyDetailActivity.sendToRemoteDevices();
    }
}
