/*
 * Drives a BLE scan from a one-second ticker while the screen is visible. onResume starts the
 * ticker, whose ScanProgressAction receives the activity and can reach startScan, updateList and
 * progressBar. onPause stops the ticker and the scan. Devices found reach the adapter through the
 * scan callback. A list tap returns the device address and closes the screen.
 */
package it.bradavel.mysilcaremote.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import app.listeners.keydetail.ScanProgressAction;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.adapter.LeDeviceAdapter;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Lists the devices found by a BLE scan; a picked device is returned as RESULT_OK with its
 * "MAC_ADDRESS". Back returns RESULT_CANCELED.
 */
public class ScanBleDeviceActivity extends AppCompatActivityExt {

    public ProgressBar progressBar;
    private LeDeviceAdapter mAdapter;
    private Subscription mSubscription;

    /**
     * Every scan result reaches addDevice, including repeated results for a device already listed.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mAdapter.addDevice(result.getDevice());
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_ble_device);

        progressBar = findViewById(R.id.progress_scan);
        mAdapter = new LeDeviceAdapter(this);
        // When Bluetooth is off, the system prompt to turn it on is opened without waiting for the
        // answer. Scans do nothing until Bluetooth is on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));

        ListView listView = findViewById(R.id.list_devices);
        listView.setAdapter(mAdapter);
        // position indexes the adapter's device list, so the returned address is the tapped row's.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(Constants.EXTRA_MAC_ADDRESS, mAdapter.getDevice(position).getAddress()));
            finish();
        });
    }

    /**
     * The interval starts at 0, so the first tick comes right away. Ticks are moved to the main
     * thread so the action can touch views.
     */
    @Override
    public void onResume() {
        super.onResume();
        // One tick a second: ScanProgressAction restarts the scan every third tick.
        mSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ScanProgressAction(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing first stops later ticks from restarting the scan after it is stopped
        // below.
        mSubscription.unsubscribe();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off; stopScan is then skipped.
        if (scanner != null)
            scanner.stopScan(mScanCallback);
    }

    public void updateList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Restarts the scan. The scanner is null while Bluetooth is off, so nothing is found then.
     */
    public void startScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // Stopping before starting leaves one active scan with this callback, however often
            // the restart repeats.
            scanner.stopScan(mScanCallback);
            scanner.startScan(mScanCallback);
        }
    }
}
