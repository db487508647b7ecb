/*
 * Shows a long toast confirming that an upload succeeded.
 */
package app.listeners.fragments;

import android.widget.Toast;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.fragment.AdOneFragment;

public final class UploadOkRunnable implements Runnable {
    public final AdOneFragment owner;

    public UploadOkRunnable(AdOneFragment owner) {
        this.owner = owner;
    }

    /**
     * The fragment must still be attached, because its activity supplies the toast's context.
     */
    @Override
    public final void run() {
        Toast.makeText(owner.getActivity(), R.string.toast_upload_ok, Toast.LENGTH_LONG).show();
    }
}
