package it.bradavel.mysilcaremote.otg;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.bradavel.mysilcaremote.activity.App;

/**
 * Host of the KD (USB OTG) side.
 */
public class OtgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().setBluetoothTypeSelected(false);
    }
}
