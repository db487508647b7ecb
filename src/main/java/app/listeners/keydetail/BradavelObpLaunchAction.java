/*
 * Handles a string result by logging an "Obp_procedure" analytics event and then opening
 * ObpProcedureActivity. The event carries a device serial and the remote's OBP procedure name. The
 * serial is read from BleManager only when the app is in Bluetooth mode.
 */
package app.listeners.keydetail;

import android.content.Intent;
import android.os.Bundle;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.activity.ObpProcedureActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;

import rx.functions.Action1;

public final class BradavelObpLaunchAction implements Action1<String> {
    /**
     * The activity whose radiocomando supplies the procedure name and which starts the next
     * screen.
     */
    public final KeyDetailBradavel owner;

    public BradavelObpLaunchAction(KeyDetailBradavel keyDetailBradavel) {
        this.owner = keyDetailBradavel;
    }

    /**
     * The path argument is not used; the procedure name is read again from owner.radiocomando.
     */
    @Override
    public final void call(final String path) {
        // The serial stays the fixed "MINIKD_BRADAVEL" unless Bluetooth mode is selected.
        String serial = "MINIKD_BRADAVEL";
        if (App.getInstance().isBluetoothTypeSelected()) {
            serial = BleManager.getInstance(owner.getApplicationContext()).getSerialNumber();
        }
        Bundle extras = new Bundle();
        extras.putString("serial", serial);
        // The same getObpProcedure value goes into both the analytics bundle and the intent extra.
        extras.putString("procedure", owner.radiocomando.getObpProcedure());
        App.getInstance().trackAnalyticsFirebaseEvent(owner, "Obp_procedure", extras);
        Intent intent = new Intent(owner.getBaseContext(), ObpProcedureActivity.class);
        // The procedure name travels to ObpProcedureActivity under the key OBP_FILE_NAME.
        intent.putExtra("OBP_FILE_NAME", owner.radiocomando.getObpProcedure());
        owner.startActivity(intent);
    }
}
