/*
 * Click listener that forwards any tap to KeyDetailIlco.sendToRemoteDevices, whichever view was
 * tapped.
 */
package app.listeners.keydetail;

import android.view.View;

import it.bradavel.mysilcaremote.activity.KeyDetailIlco;

public final class SendClickListener implements View.OnClickListener {
    public final KeyDetailIlco owner;

    public SendClickListener(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.sendToRemoteDevices();
    }
}
