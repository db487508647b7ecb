package app.listeners.keydetail;

import android.view.View;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;
import it.bradavel.mysilcaremote.utils.ActivityBtController;

public final class StopSearchClickListener implements View.OnClickListener {
    public final KeyDetailActivity owner;

    public StopSearchClickListener(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void onClick(final View view) {
        // KeyDetailActivity is used through ActivityBtController, which declares the dialog and
        // bleManager fields.
        ActivityBtController activityBtController = this.owner;
        activityBtController.dialog.dismiss();
        // The dialog closes before the search is stopped.
        activityBtController.bleManager.stopRemoteSearch();
    }
}
