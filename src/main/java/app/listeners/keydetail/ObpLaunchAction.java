/*
 * On a successful OBP download, records an "Obp_procedure" analytics event with a serial and the
 * key's procedure name. It then opens ObpProcedureActivity with that name under OBP_FILE_NAME. The
 * downloaded string argument is not used; the name is read from owner.key.
 */
package app.listeners.keydetail;

import android.content.Intent;
import android.os.Bundle;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.ObpProcedureActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;

import rx.functions.Action1;

public final class ObpLaunchAction implements Action1<String> {
    public final KeyDetailIlco owner;

    public ObpLaunchAction(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void call(final String path) {
        String serial = "MINIKD_BRADAVEL";
        // Without Bluetooth mode the serial stays the fixed value "MINIKD_BRADAVEL".
        if (App.getInstance().isBluetoothTypeSelected()) {
            // In Bluetooth mode the serial comes from the BleManager singleton obtained with the
            // application context.
            serial = BleManager.getInstance(owner.getApplicationContext()).getSerialNumber();
        }
        Bundle extras = new Bundle();
        extras.putString("serial", serial);
        // The same getObpProcedure value is used for the event and for the intent extra.
        extras.putString("procedure", owner.key.getObpProcedure());
        App.getInstance().trackAnalyticsFirebaseEvent(owner, "Obp_procedure", extras);
        Intent intent = new Intent(owner.getBaseContext(), ObpProcedureActivity.class);
        intent.putExtra("OBP_FILE_NAME", owner.key.getObpProcedure());
        owner.startActivity(intent);
    }
}
