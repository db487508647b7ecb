/*
 * Click handler that closes the owner's dialog and then tells its BleManager to stop the remote
 * search, so this button ends the scan as well.
 */
package app.listeners.keydetail;

import android.view.View;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

public final class StopSearchClickListener implements View.OnClickListener {
    public final KeyDetailActivity owner;

    public StopSearchClickListener(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void onClick(final View view) {
        owner.dialog.dismiss();
        owner.bleManager.stopRemoteSearch();
    }
}
