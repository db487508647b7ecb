package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.RegistrationActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.model.WebApiResponse;

import rx.functions.Action1;

public final class RegistrationSuccessAction implements Action1 {
    public final RegistrationActivity owner;

    public RegistrationSuccessAction(RegistrationActivity registrationActivity) {
        this.owner = registrationActivity;
    }

    @Override
    public final void call(final Object object) {
        RegistrationActivity registrationActivity = this.owner;
        WebApiResponse webApiResponse = (WebApiResponse)object;
        registrationActivity.progressDialog.dismiss();
        // -1 is Activity.RESULT_OK. It is set before finish so the calling activity receives it.
        registrationActivity.setResult(-1);
        // Records the entered email against the serial of the Bluetooth device.
        LogsStatsHelper.getInstance(registrationActivity.context).addDevice(registrationActivity.emailField.getText().toString(), BleManager.getInstance(registrationActivity.getApplicationContext()).getSerialNumber());
        registrationActivity.finish();
    }
}
