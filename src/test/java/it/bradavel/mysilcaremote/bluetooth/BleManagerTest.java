/*
 * Exercises BleManager's connect, disconnect and frequency check over BleController, recording
 * every local broadcast that BleManager sends on the five status actions. The receiver turns each
 * broadcast into an "ACTION_NAME value" string in arrival order, so each test can compare the
 * whole event sequence as a single string.
 */
package it.bradavel.mysilcaremote.bluetooth;

import static it.bradavel.mysilcaremote.TestSupport.MAC;
import static it.bradavel.mysilcaremote.TestSupport.drop;
import static it.bradavel.mysilcaremote.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.spp.BleController;

import it.bradavel.mysilcaremote.activity.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth jobs through BleManager over the BleController stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * Events in arrival order, each made of the action's last dotted segment and its first extra.
     */
    private final List<String> events = new ArrayList<>();
    private BleManager ble;

    @Before
    public void connect() {
        // Set before the singletons are dropped and built again; the first test expects this value
        // back as the serial event.
        System.setProperty("MYSILCAREMOTE_BLE_SERIAL", "12AB34CD");
        drop(BleController.class, BleManager.class);
        IntentFilter filter = new IntentFilter(BleManager.ACTION_BLUETOOTH_STATUS);
        filter.addAction(BleManager.ACTION_SERIAL_NUMBER);
        filter.addAction(BleManager.ACTION_CHECK_FREQUENCY);
        filter.addAction(BleManager.ACTION_REMOTE_STATUS);
        filter.addAction(BleManager.ACTION_UPLOAD_PROGRESS);
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first extra key is read, so each broadcast is expected to carry a
                // single extra.
                Object value = intent.getExtras().get(intent.getExtras().keySet().iterator().next());
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A byte-array extra is reduced to its second byte; any other value is printed
                // through string concatenation.
                events.add(name + " " + (value instanceof byte[] ? ((byte[]) value)[1] : value));
            }
        }, filter);
        ble = BleManager.getInstance(App.getContext());
        ble.connect(MAC);
        // The one-second wait lets the connection and the reads that follow it finish before any
        // test starts.
        run(1000);
    }

    @Test
    public void connectReadsSerialAndFirmwareThenDisconnects() {
        assertTrue(ble.isConnected());
        assertEquals("01.03.00.02", ble.getFirmwareVersion());
        ble.disconnect();
        run(1000);
        // Status 1 comes before the serial, and status 2 comes after the disconnect, in that
        // order.
        assertEquals("[ACTION_BLUETOOTH_STATUS 1, ACTION_SERIAL_NUMBER 12AB34CD, ACTION_BLUETOOTH_STATUS 2]", events.toString());
    }

    @Test
    public void checksFrequencyUntilStopped() {
        // Drops the connect events so that only frequency reports are counted.
        events.clear();
        ble.startCheckFrequency();
        run(1000);
        ble.stopCheckFrequency();
        run(1000);
        // Exactly two reports over both waits; any extra report after stopCheckFrequency would
        // make the list longer and fail the test.
        assertEquals("[ACTION_CHECK_FREQUENCY 81, ACTION_CHECK_FREQUENCY 81]", events.toString());
    }
}
