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
        KeyDetailIlco keyDetailIlco = this.owner;
        // Every click replaces the field with a new dialog, and the result actions dismiss
        // whichever dialog the field then holds.
        keyDetailIlco.progressDialog = new ProgressDialog(keyDetailIlco);
        keyDetailIlco.progressDialog.setMessage(keyDetailIlco.getString(R.string.pd_download_obp));
        keyDetailIlco.progressDialog.setIndeterminate(true);
        keyDetailIlco.progressDialog.show();
        // Downloads on the IO scheduler and delivers on the main thread, because all three actions
        // touch the UI. The subscription is kept on the activity.
        keyDetailIlco.subscription = new DownloadObp(keyDetailIlco, keyDetailIlco.key.getObpProcedure()).getObp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObpLaunchAction(keyDetailIlco), new DownloadErrorAction(keyDetailIlco), new DismissProgressAction(keyDetailIlco));
    }
}
