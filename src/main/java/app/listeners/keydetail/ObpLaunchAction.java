package app.listeners.keydetail;

import android.content.Intent;
import android.os.Bundle;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.ObpProcedureActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;

import rx.functions.Action1;

/**
 * Runs when the OBP download emits. It logs an analytics event, then opens the procedure screen.
 */
public final class ObpLaunchAction implements Action1 {
    public final KeyDetailIlco owner;

    public ObpLaunchAction(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void call(final Object object) {
        KeyDetailIlco keyDetailIlco = this.owner;
        String s = (String)object;
        String s2 = "MINIKD_BRADAVEL";
        // Without Bluetooth mode the serial stays the fixed value "MINIKD_BRADAVEL".
        if (App.getInstance().isBluetoothTypeSelected()) {
            s2 = BleManager.getInstance(keyDetailIlco.getApplicationContext()).getSerialNumber();
        }
        Bundle extras = new Bundle();
        extras.putString("serial", s2);
        extras.putString("procedure", keyDetailIlco.key.getObpProcedure());
        // The event is logged before the screen starts, so it is already recorded if the launch
        // throws.
        App.getInstance().trackAnalyticsFirebaseEvent(keyDetailIlco, "Obp_procedure", extras);
        Intent intent = new Intent(keyDetailIlco.getBaseContext(), ObpProcedureActivity.class);
        // This is the same procedure name that the analytics event records.
        intent.putExtra("OBP_FILE_NAME", keyDetailIlco.key.getObpProcedure());
        keyDetailIlco.startActivity(intent);
    }
}
