/*
 * Rx success handler for registration. It closes the progress dialog, sets the result to RESULT_OK
 * and records the entered email with the Bluetooth device serial in LogsStatsHelper. It then
 * finishes the activity. The WebApiResponse itself is not read.
 */
package app.listeners.keydetail;

import android.app.Activity;

import it.bradavel.mysilcaremote.activity.RegistrationActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.model.WebApiResponse;

import rx.functions.Action1;

public final class RegistrationSuccessAction implements Action1<WebApiResponse> {
    public final RegistrationActivity owner;

    public RegistrationSuccessAction(RegistrationActivity registrationActivity) {
        this.owner = registrationActivity;
    }

    @Override
    public final void call(final WebApiResponse webApiResponse) {
        owner.progressDialog.dismiss();
        // Set before finish so the calling activity receives it.
        owner.setResult(Activity.RESULT_OK);
        // The email is read from the form field when the response arrives. The serial is whatever
        // BleManager reports at that moment.
        LogsStatsHelper.getInstance(owner.context).addDevice(owner.emailField.getText().toString(), BleManager.getInstance(owner.getApplicationContext()).getSerialNumber());
        owner.finish();
    }
}
