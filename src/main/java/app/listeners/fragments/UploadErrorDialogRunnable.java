/*
 * Shows an error dialog after an upload fails and lets the user retry or cancel.
 */
package app.listeners.fragments;

import androidx.appcompat.app.AlertDialog;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.fragment.AdOneFragment;

public final class UploadErrorDialogRunnable implements Runnable {
    public final AdOneFragment fragment;

    public UploadErrorDialogRunnable(AdOneFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The Retry button passes its dialog and button index to the fragment's confirmSendLogs. The
     * Cancel button uses the shared no-op listener, so it only closes the dialog. The fragment
     * must still have an activity to build the dialog.
     */
    @Override
    public final void run() {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.title_error)
                .setMessage(R.string.dialog_upload_error)
                .setPositiveButton(R.string.action_retry, (dialog, which) -> fragment.confirmSendLogs(dialog, which))
                .setNegativeButton(R.string.btn_cancel_new, NoOpDialogClickListener.instance)
                .show();
    }
}
