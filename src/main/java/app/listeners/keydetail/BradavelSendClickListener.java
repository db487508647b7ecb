/*
 * Click listener that forwards any tap to the owning KeyDetailBradavel's sendToRemoteDevices,
 * whichever view was tapped.
 */
package app.listeners.keydetail;

import android.view.View;

import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;

public final class BradavelSendClickListener implements View.OnClickListener {
    public final KeyDetailBradavel owner;

    public BradavelSendClickListener(KeyDetailBradavel keyDetailBradavel) {
        this.owner = keyDetailBradavel;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.sendToRemoteDevices();
    }
}
