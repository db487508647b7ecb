/*
 * Starts the Obp procedure download for the shown remote when the user taps. It locks the
 * orientation, shows an indeterminate progress dialog, then runs DownloadObp's observable on the
 * IO scheduler. Results come back on the main thread to the launch, error and completion actions,
 * and the subscription is stored on the activity.
 */
package app.listeners.keydetail;

import android.app.ProgressDialog;
import android.view.View;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.network.DownloadObp;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class BradavelObpDownloadClickListener implements View.OnClickListener {
    public final KeyDetailBradavel activity;

    public BradavelObpDownloadClickListener(KeyDetailBradavel activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Orientation is locked first; the error action sets it back to unspecified.
        activity.adaptOrientationToRotation();
        // The dialog must be created before subscribing, because the error action dismisses it.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setMessage(activity.getString(R.string.pd_download_obp));
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.show();
        activity.subscription = new DownloadObp(activity, activity.radiocomando.getObpProcedure())
                .getObp()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BradavelObpLaunchAction(activity), new BradavelDownloadErrorAction(activity), new ResetOrientationAction(activity));
    }
}
