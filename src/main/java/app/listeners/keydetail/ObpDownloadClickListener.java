/*
 * Click handler that downloads the key's OBP procedure and then launches it. It shows an
 * indeterminate progress dialog and runs DownloadObp on the IO scheduler. Results arrive on the
 * main thread at ObpLaunchAction, DownloadErrorAction or DismissProgressAction.
 */
package app.listeners.keydetail;

import android.app.ProgressDialog;
import android.view.View;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.network.DownloadObp;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class ObpDownloadClickListener implements View.OnClickListener {
    public final KeyDetailIlco owner;

    public ObpDownloadClickListener(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void onClick(final View view) {
        // The dialog is stored on the owner before subscribing because the error and completion
        // actions dismiss it through that field.
        owner.progressDialog = new ProgressDialog(owner);
        owner.progressDialog.setMessage(owner.getString(R.string.pd_download_obp));
        owner.progressDialog.setIndeterminate(true);
        owner.progressDialog.show();
        // The returned subscription is kept in owner.subscription, so the screen holds a handle to
        // the running download.
        owner.subscription = new DownloadObp(owner, owner.key.getObpProcedure()).getObp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObpLaunchAction(owner), new DownloadErrorAction(owner), new DismissProgressAction(owner));
    }
}
