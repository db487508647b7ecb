package it.bradavel.mysilcaremote.utils;

import android.content.Context;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.fragment.CustomAlertDialogFragment;
import it.bradavel.mysilcaremote.fragment.CustomAlertDialogFragment.CustomDialogInterface;

/**
 * Builds non-cancelable error dialogs. Each one reports button clicks to the listener with an id,
 * so a single listener can tell the dialogs apart.
 */
public class DialogErrors {

    private final String TAG = getClass().getSimpleName();

    public CustomAlertDialogFragment dialog;

    public OnClickDialogInterface listener;

    /**
     * The listener must be set before any button is clicked, because every handler calls it
     * directly.
     */
    public DialogErrors(Context context,OnClickDialogInterface clickInterface) {
        this.listener = clickInterface;
    }

        /**
         * Ids passed back: 0, 1, 2, 5, 8 and 9 from switchError; 2 also from needofConfirmEmail; 6
         * from needOfRegister; 7 from deviceNotRegister; 13 from errorDownloadObp.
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
        // Retry is the default label. Only codes 1 and 2 replace it.
        int positiveButton = R.string.action_retry;
        CustomDialogInterface dialogInterface;

        switch (codeError){

            default:
                messageId = R.string.dialog_error_generic;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(0);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(0);
                    }
                };
                break;
            case 1:
                messageId = R.string.dialog_device_not_valid;
                positiveButton = R.string.btn_reselect;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(1);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(1);
                    }
                };
                break;
            case 2:
                messageId = R.string.dialog_email_not_confirmed;
                positiveButton = R.string.btn_already_confirmed;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(2);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(2);
                    }
                };
                break;
            case 5:
                messageId = R.string.dialog_email_not_valid;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(5);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(5);
                    }
                };
                break;

            case 8:
                messageId = R.string.dialog_error_download;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(8);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(8);
                    }
                };
                break;
            case 9:
                messageId = R.string.dialog_no_connection;
                dialogInterface = new CustomDialogInterface() {
                    @Override
                    public void clickNegativeButton() {
                        listener.onNegativeButton(9);
                    }

                    @Override
                    public void clickPositiveButton() {
                        listener.onPositiveButton(9);
                    }
                };
                break;
        }
        // Replaces the stored dialog. A fragment returned by an earlier call is still held by
        // whoever received it.
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_error,messageId, positiveButton,R.string.btn_cancel_new, dialogInterface);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same message, buttons and id 2 as switchError code 2, but with the attention title. The
     * listener cannot tell the two apart.
     */
    public CustomAlertDialogFragment needofConfirmEmail(){
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_attention, R.string.dialog_email_not_confirmed, R.string.btn_already_confirmed, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(2);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(2);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Reports clicks with id 6.
     */
    public CustomAlertDialogFragment needOfRegister(){
        CustomAlertDialogFragment fragment = new CustomAlertDialogFragment();
        dialog = CustomAlertDialogFragment.newInstance(R.string.title_error, R.string.dialog_exit_registration, R.string.action_register, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(6);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(6);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Reports clicks with id 7.
     */
    public CustomAlertDialogFragment deviceNotRegister(){
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_error,R.string.dialog_device_not_registered, R.string.action_retry, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(7);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(7);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Reports clicks with id 13.
     */
    public CustomAlertDialogFragment errorDownloadObp(){
        dialog = CustomAlertDialogFragment.newInstance(R.string.dialog_title_error,R.string.dialog_error_donwload_obp,R.string.action_retry, R.string.btn_cancel_new, new CustomDialogInterface() {
            @Override
            public void clickNegativeButton() {
                listener.onNegativeButton(13);
            }

            @Override
            public void clickPositiveButton() {
                listener.onPositiveButton(13);
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }
}
