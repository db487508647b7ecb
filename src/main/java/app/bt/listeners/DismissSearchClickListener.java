/*
 * Click handler with the same effect as the cancel-search one: it dismisses the shared
 * controller's dialog, then stops its BLE manager's remote search.
 */
package app.bt.listeners;

import android.view.View;

import it.bradavel.mysilcaremote.utils.ActivityBtController;

public final class DismissSearchClickListener implements View.OnClickListener {

    public final ActivityBtController controller;

    public DismissSearchClickListener(ActivityBtController controller) {

        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {

        // on dismiss search
        this.controller.dialog.dismiss();
        this.controller.bleManager.stopRemoteSearch();
    }
}
