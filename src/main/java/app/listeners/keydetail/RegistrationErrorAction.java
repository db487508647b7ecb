/*
 * Rx error handler for registration. It parses the throwable's message as an error code, using 0
 * when the message is not an integer. It then closes the progress dialog and shows the error
 * dialog chosen by dialogErrors.switchError.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.RegistrationActivity;

import rx.functions.Action1;

public final class RegistrationErrorAction implements Action1<Throwable> {
    public final RegistrationActivity owner;

    public RegistrationErrorAction(RegistrationActivity registrationActivity) {
        this.owner = registrationActivity;
    }

    @Override
    public final void call(final Throwable throwable) {
        int n = 0;
        try {
            n = Integer.valueOf(throwable.getMessage());
        }
        catch (Exception exception) {
            // message is not a numeric error code; keep 0
        }
        owner.progressDialog.dismiss();
        // Example: a message of "12" shows switchError(12) under the fragment tag
        // "fragment_dialog".
        owner.dialogErrors.switchError(n).show(owner.getSupportFragmentManager(), "fragment_dialog");
    }
}
