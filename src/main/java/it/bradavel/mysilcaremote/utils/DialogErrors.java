/*
 * Builds CustomAlertDialogFragment error dialogs with an error or attention title, a message, a
 * positive button and a cancel button. Each dialog reports button clicks to the
 * OnClickDialogInterface given at construction. Every click carries an int id tied to the dialog,
 * so one listener can tell the dialogs apart. Each factory method stores the new fragment in the
 * dialog field, replacing the previous one, makes it non-cancelable and returns it; the caller
 * shows it.
 */
package it.bradavel.mysilcaremote.utils;

import android.content.Context;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.fragment.CustomAlertDialogFragment;
import it.bradavel.mysilcaremote.fragment.CustomAlertDialogFragment.CustomDialogInterface;

public class DialogErrors {

    private final String TAG = getClass().getSimpleName();

    /**
     * Always the most recently built fragment; each factory call overwrites it.
     */
    public CustomAlertDialogFragment dialog;

    /**
     * Read when a button is clicked, not when a dialog is built. Replacing it after building
     * therefore changes who gets the click, and it must be non-null by then.
     */
    public OnClickDialogInterface listener;

    public DialogErrors(Context context,OnClickDialogInterface clickInterface) {
        this.listener = clickInterface;
    }

        /**
         * Both methods receive the same id for a given dialog: onNegativeButton when cancel is
         * pressed, onPositiveButton for the other button.
         */
        public interface OnClickDialogInterface {
            void onNegativeButton(int dialog_id);
            void onPositiveButton(int dialog_id);
        }

        /**
         * Builds a new dialog for codes 1, 2, 5, 8 and 9, and reports clicks with the same
         * number as the code. Any other code gets the generic error and reports id 0.
         */
        public CustomAlertDialogFragment switchError(int codeError){
        int messageId;
        // Retry is the default label; only the device-not-valid and email-not-confirmed cases
        // replace it.
        int positiveButton = R.string.action_retry;
        CustomDialogInterface dialogInterface;

        // The default label is listed first, but Java still tries every case label before falling
        // back to default, so this order does not change which branch runs.
        switch (codeError){

            default:
                messageId = R.string.dialog_error_generic;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(Constants.WEB_API_ERROR_GENERIC);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(Constants.WEB_API_ERROR_GENERIC);
                    }
                };
                break;
            // Offers reselect instead of retry as the positive action.
            case Constants.WEB_API_ERROR_DEVICE_NOT_VALID:
                messageId = R.string.dialog_device_not_valid;
                positiveButton = R.string.btn_reselect;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(Constants.WEB_API_ERROR_DEVICE_NOT_VALID);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(Constants.WEB_API_ERROR_DEVICE_NOT_VALID);
                    }
                };
                break;
            case Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED:
                messageId = R.string.dialog_email_not_confirmed;
                // Shows the same message and reports the same id as needofConfirmEmail, but under
                // the error title instead of attention.
                positiveButton = R.string.btn_already_confirmed;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED);
                    }
                };
                break;
            case Constants.WEB_API_ERROR_REGISTRATION_EMAIL:
                messageId = R.string.dialog_email_not_valid;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(Constants.WEB_API_ERROR_REGISTRATION_EMAIL);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(Constants.WEB_API_ERROR_REGISTRATION_EMAIL);
                    }
                };
                break;

            case Constants.WEB_API_DOWNLOAD_ERROR:
                messageId = R.string.dialog_error_download;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(Constants.WEB_API_DOWNLOAD_ERROR);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(Constants.WEB_API_DOWNLOAD_ERROR);
                    }
                };
                break;
            case Constants.ERROR_NO_CONNECTION:
                messageId = R.string.dialog_no_connection;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(Constants.ERROR_NO_CONNECTION);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(Constants.ERROR_NO_CONNECTION);
                    }
                };
                break;
        }
        // The title is always dialog_title_error and the negative label is always btn_cancel_new;
        // only the message, the positive label and the reported id vary between cases.
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_error,messageId, positiveButton,R.string.btn_cancel_new, dialogInterface);
        // Without this, back presses or outside touches could close the dialog without calling
        // either listener method.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Shows the email-not-confirmed prompt under the attention title, reporting
     * WEB_API_ERROR_EMAIL_NOT_CONFIRMED as switchError does for that code.
     */
    public CustomAlertDialogFragment needofConfirmEmail(){
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_attention, R.string.dialog_email_not_confirmed, R.string.btn_already_confirmed, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    public CustomAlertDialogFragment needOfRegister(){
        // Uses title_error, a different resource from the dialog_title_error used by the other
        // builders, with register as the positive action.
        dialog = CustomAlertDialogFragment.newInstance(R.string.title_error, R.string.dialog_exit_registration, R.string.action_register, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(Constants.WEB_API_NEED_OF_REGISTATION);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(Constants.WEB_API_NEED_OF_REGISTATION);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    public CustomAlertDialogFragment deviceNotRegister(){
        // Retry prompt for an unregistered device, reported with WEB_API_NOT_REGISTER.
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_error,R.string.dialog_device_not_registered, R.string.action_retry, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(Constants.WEB_API_NOT_REGISTER);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(Constants.WEB_API_NOT_REGISTER);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    public CustomAlertDialogFragment errorDownloadObp(){
        // Reports WEB_API_ERROR_DOWNLOAD_OBP, a separate id from WEB_API_DOWNLOAD_ERROR in
        // switchError, so the listener can tell the two download failures apart.
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_error,R.string.dialog_error_donwload_obp,R.string.action_retry, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(Constants.WEB_API_ERROR_DOWNLOAD_OBP);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(Constants.WEB_API_ERROR_DOWNLOAD_OBP);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }
}
