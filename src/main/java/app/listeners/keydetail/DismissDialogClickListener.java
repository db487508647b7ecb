/*
 * Click listener that closes the owning key detail screen's dialog. It reads owner.dialog at click
 * time, so it acts on whatever dialog that field holds then.
 */
package app.listeners.keydetail;

import android.view.View;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final KeyDetailActivity owner;

    public DismissDialogClickListener(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void onClick(final View view) {
        owner.dialog.dismiss();
    }
}
