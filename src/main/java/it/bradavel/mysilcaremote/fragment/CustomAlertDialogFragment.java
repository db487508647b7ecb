/*
 * Builds an AlertDialog from four string resource ids stored in the fragment arguments and
 * forwards the two button clicks to a CustomDialogInterface. newInstance stores the ids and sets
 * the listener; onCreateDialog reads the ids back when the dialog is created. The listener is a
 * static field rather than an argument, so every instance calls whichever listener was passed
 * last.
 */
package it.bradavel.mysilcaremote.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * This implements a custom Alert Dialog.
 */
public class CustomAlertDialogFragment extends DialogFragment {
    /**
     * Receives the positive and negative button clicks; it is called from the dialog's click
     * handlers.
     */
    public interface CustomDialogInterface {
        void clickPositiveButton();

        void clickNegativeButton();
    }

    /**
     * Shared by all instances, and not restored from the arguments when the dialog is recreated.
     */
    public static CustomDialogInterface listener;

    public static CustomAlertDialogFragment newInstance(int title, int message,
                                                        int btnPositive, int btnNegative,
                                                        CustomDialogInterface customDialogInterface) {
        CustomAlertDialogFragment dialogFragment = new CustomAlertDialogFragment();
        listener = customDialogInterface;
        // Only the resource ids go into the arguments, which the framework keeps when it recreates
        // the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("btnPositive", btnPositive);
        bundle.putInt("btnNegative", btnNegative);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getArguments().getInt("title"));
        alertDialogBuilder.setMessage(getArguments().getInt("message"));

        // Both buttons call the shared listener when they are clicked.
        alertDialogBuilder.setPositiveButton(getArguments().getInt("btnPositive"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.clickPositiveButton();
            }
        });
        alertDialogBuilder.setNegativeButton(getArguments().getInt("btnNegative"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.clickNegativeButton();
            }
        });
        return alertDialogBuilder.create();
    }
}
