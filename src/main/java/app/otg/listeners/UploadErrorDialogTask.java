package app.otg.listeners;

import androidx.appcompat.app.AlertDialog;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.otg.fragment.AdOneOtgFragment;

/**
 * A {@link Runnable} which displays the error upload {@link AlertDialog} in the activity of the
 * referenced {@link AdOneOtgFragment}.
 */
public final class UploadErrorDialogTask implements Runnable {

    //--------------------------------------------------------------------------------------------//
    //                                         Fields                                             //
    //--------------------------------------------------------------------------------------------//

    public final AdOneOtgFragment fragment;

    //--------------------------------------------------------------------------------------------//
    //                                      Constructor(s)                                        //
    //--------------------------------------------------------------------------------------------//

    /**
     * Creates a new {@link UploadErrorDialogTask} referencing the given fragment.
     *
     * @param fragment is the fragment whose activity shows the dialog.
     */
    public UploadErrorDialogTask(AdOneOtgFragment fragment) {

        this.fragment = fragment;
    }

    //--------------------------------------------------------------------------------------------//
    //                                          Methods                                           //
    //--------------------------------------------------------------------------------------------//

    /**
     * Runs this {@link Runnable}, displaying the error upload {@link AlertDialog} with a retry
     * and a cancel button.
     */
    @Override
    public final void run() {

        // getActivity() must be non-null here, so post this only while the fragment is attached
        // and run it on the main thread. Retry re-runs the same send-logs handler as the first
        // confirmation, with this dialog and button id. Cancel only dismisses, because AlertDialog
        // closes itself after any button click.
        new AlertDialog.Builder(this.fragment.getActivity())
                .setTitle(R.string.title_error)
                .setMessage(R.string.dialog_upload_error)
                .setPositiveButton(R.string.action_retry, (dialog, which) -> {
                    // retry the upload
                    this.fragment.onSendLogsConfirmed(dialog, which);
                })
                .setNegativeButton(R.string.btn_cancel_new, DismissClickListener.instance)
                .show();
    }
}
