/*
 * Error handler for the file download on the Bradavel key detail screen: it closes the progress
 * dialog, reports the failure in a toast and frees the screen orientation again.
 */
package app.listeners.keydetail;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;

import rx.functions.Action1;

public final class BradavelDownloadErrorAction implements Action1<Throwable> {
    public final KeyDetailBradavel activity;

    public BradavelDownloadErrorAction(KeyDetailBradavel activity) {
        this.activity = activity;
    }

    /**
     * The click listener creates progressDialog before it subscribes, so the dialog exists here;
     * the throwable itself is not read.
     */
    @Override
    public final void call(Throwable ex) {
        activity.progressDialog.dismiss();
        Toast.makeText(activity.getBaseContext(), "Error while downloading the file", Toast.LENGTH_LONG).show();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
