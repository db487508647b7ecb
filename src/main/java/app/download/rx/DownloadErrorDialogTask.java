/*
 * Runnable that shows the downloader's download error dialog on the fragment manager of the
 * downloader's context, which must be a KeyDetailActivity or the cast throws.
 */
package app.download.rx;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;
import it.bradavel.mysilcaremote.network.DownloadObp;

public final class DownloadErrorDialogTask implements Runnable {
    public final DownloadObp downloader;

    public DownloadErrorDialogTask(DownloadObp downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        // show error dialog
        this.downloader.dialogErrors.errorDownloadObp().show(
                ((KeyDetailActivity) this.downloader.context).getSupportFragmentManager(), "error_dialog");
    }
}
