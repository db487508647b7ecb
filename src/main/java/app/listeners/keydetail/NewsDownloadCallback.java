/*
 * Turns the DownloadNews done signal into a yes/no dialog on MainActivity: ok() fills the builder
 * passed in and shows it, and Yes hands the click to owner.selectNewsItem. The builder belongs to
 * the caller, and each ok() call sets its message and buttons again.
 */
package app.listeners.keydetail;

import androidx.appcompat.app.AlertDialog;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.MainActivity;
import it.bradavel.mysilcaremote.network.DownloadNews;

/**
 * Called once new news are saved: offers to open the news entry of the drawer.
 */
public final class NewsDownloadCallback implements DownloadNews.DownloadDoneInterface {
    public final MainActivity owner;
    public final AlertDialog.Builder builder;

    public NewsDownloadCallback(MainActivity mainActivity, AlertDialog.Builder builder) {
        this.owner = mainActivity;
        this.builder = builder;
    }

    @Override
    public final void ok() {
        // No dialog is shown for an activity that is already going away.
        if (owner.isFinishing())
            return;
        builder.setMessage(R.string.dialog_news_available)
                .setPositiveButton(R.string.yes, owner::selectNewsItem)
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
