/*
 * Rx error handler for the OBP download started by ObpDownloadClickListener. It closes the
 * progress dialog and shows a long toast with the download error string. The throwable itself is
 * not inspected.
 */
package app.listeners.keydetail;

import android.widget.Toast;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;

import rx.functions.Action1;

public final class DownloadErrorAction implements Action1<Throwable> {
    public final KeyDetailIlco owner;

    public DownloadErrorAction(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void call(final Throwable throwable) {
        owner.progressDialog.dismiss();
        Toast.makeText(owner.getBaseContext(), R.string.mess_error_download, Toast.LENGTH_LONG).show();
    }
}
