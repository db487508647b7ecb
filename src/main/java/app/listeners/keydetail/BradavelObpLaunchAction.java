package app.listeners.keydetail;

import android.content.Intent;
import android.os.Bundle;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.activity.ObpProcedureActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;

import rx.functions.Action1;

/**
 * Same flow as ObpLaunchAction, but the procedure is read from radiocomando instead of key.
 */
public final class BradavelObpLaunchAction implements Action1 {
    public final KeyDetailBradavel owner;

    public BradavelObpLaunchAction(KeyDetailBradavel keyDetailBradavel) {
        this.owner = keyDetailBradavel;
    }

    @Override
    public final void call(final Object object) {
        KeyDetailBradavel keyDetailBradavel = this.owner;
        String s = (String)object;
        // The serial stays the fixed "MINIKD_BRADAVEL" unless Bluetooth mode is selected.
        String s2 = "MINIKD_BRADAVEL";
        if (App.getInstance().isBluetoothTypeSelected()) {
            s2 = BleManager.getInstance(keyDetailBradavel.getApplicationContext()).getSerialNumber();
        }
        Bundle extras = new Bundle();
        extras.putString("serial", s2);
        extras.putString("procedure", keyDetailBradavel.radiocomando.getObpProcedure());
        // The event is logged before the screen starts.
        App.getInstance().trackAnalyticsFirebaseEvent(keyDetailBradavel, "Obp_procedure", extras);
        Intent intent = new Intent(keyDetailBradavel.getBaseContext(), ObpProcedureActivity.class);
        intent.putExtra("OBP_FILE_NAME", keyDetailBradavel.radiocomando.getObpProcedure());
        keyDetailBradavel.startActivity(intent);
    }
}
