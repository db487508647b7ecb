/*
 * Click handler that ends a remote search by closing the controller's dialog and then telling its
 * BLE manager to stop the remote search.
 */
package app.bt.listeners;

import android.view.View;

import it.bradavel.mysilcaremote.utils.ActivityBtController;

public final class CancelSearchClickListener implements View.OnClickListener {

    public final ActivityBtController controller;

    public CancelSearchClickListener(ActivityBtController controller){
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {

        // on cancel search
        this.controller.dialog.dismiss();
        this.controller.bleManager.stopRemoteSearch();
    }
}
