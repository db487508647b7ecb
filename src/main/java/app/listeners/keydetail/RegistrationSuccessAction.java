package app.listeners.keydetail;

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
        // -1 is Activity.RESULT_OK. It is set before finish so the calling activity receives it.
        owner.setResult(-1);
        // Records the entered email against the serial of the Bluetooth device.
        LogsStatsHelper.getInstance(owner.context).addDevice(owner.emailField.getText().toString(), BleManager.getInstance(owner.getApplicationContext()).getSerialNumber());
        owner.finish();
    }
}
