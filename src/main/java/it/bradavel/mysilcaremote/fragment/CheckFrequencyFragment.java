/*
 * Reads radio frequency measurements from the Bluetooth device and shows the value and modulation
 * type. The check button starts a measurement through BleManager when connected and otherwise asks
 * it to reconnect; each ACTION_CHECK_FREQUENCY broadcast carries a packet that passDataToFragment
 * decodes into a value rounded to one decimal and a FSK or ASK label. A status broadcast of 1
 * restarts the check after 2 s through CheckFrequencyRunnable, and onPause stops it. The last
 * value and label survive recreation through the saved instance bundle.
 */
package it.bradavel.mysilcaremote.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listeners.fragments.CheckFrequencyRunnable;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.bluetooth.BleManager;

public class CheckFrequencyFragment extends Fragment {
    private static final String BUNDLE_FREQUENCY = "BUNDLE_FREQUENCY";
    private static final String BUNDLE_FREQUENCY_TYPE = "BUNDLE_FREQUENCY_TYPE";
    private String TAG = CheckFrequencyFragment.class.getSimpleName();
    private TextView txtFrequency;
    private TextView txtFrequencyType;
    private String mFrequency;
    private String mFrequencyType;
    private float mFrequencyValue;
    private byte mFrequencySignal = (byte) 0x00;
    private byte mFrequencyMode;
    /**
     * A no-argument Handler uses the Looper of the thread that constructs the fragment; it only
     * runs the delayed clearing of the frequency text.
     */
    private Handler clearHandler = new Handler();
    private BleManager mBleManager;
    private LinearLayout lyCheckFreq;
    private LinearLayout lyStopCheck;

    public CheckFrequencyFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mBleManager = BleManager.getInstance(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_CHECK_FREQUENCY");
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS");

        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without saved state the display starts at "---" and "MHz".
        mFrequency = savedInstanceState != null ? savedInstanceState.getString(BUNDLE_FREQUENCY) : "---";
        mFrequencyType = savedInstanceState != null ? savedInstanceState.getString(BUNDLE_FREQUENCY_TYPE) : "MHz";

        View rootView = inflater.inflate(R.layout.fragment_check_freq, container, false);

        txtFrequency = (TextView) rootView.findViewById(R.id.txt_value_frequency);
        txtFrequencyType = (TextView) rootView.findViewById(R.id.txt_frequency_type);
        lyCheckFreq = (LinearLayout) rootView.findViewById(R.id.ly_check_freq);
        lyStopCheck = (LinearLayout) rootView.findViewById(R.id.ly_stop_check);

        txtFrequency.setText(mFrequency);
        txtFrequencyType.setText(mFrequencyType);

        // When disconnected, the display is reset and a reconnect is requested; the status-1
        // broadcast that may follow starts the check again after 2 s.
        lyCheckFreq.setOnClickListener(v -> {
            if (mBleManager.isConnected()) {
                checkFrequency();
            } else {
                txtFrequency.setText("---");
                txtFrequencyType.setText("MHz");
                Toast.makeText(getContext(), R.string.mess_error_bluetooth_reconnect, Toast.LENGTH_LONG).show();
                mBleManager.reconnect();
            }
        });

        lyStopCheck.setOnClickListener(v -> stopCheckFrequency());

        return rootView;
    }

    /**
     * Swaps the check button for the stop button before asking the device to start measuring.
     */
    private void checkFrequency() {
        lyStopCheck.setVisibility(View.VISIBLE);
        lyCheckFreq.setVisibility(View.GONE);

        mBleManager.startCheckFrequency();
    }

    /**
     * Only the on-screen value is reset; mFrequency and mFrequencyType keep the last reading for
     * saved state.
     */
    private void stopCheckFrequency() {
        mBleManager.stopCheckFrequency();

        lyStopCheck.setVisibility(View.GONE);
        lyCheckFreq.setVisibility(View.VISIBLE);
        txtFrequency.setText("---");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        mBleManager = null;
    }

    /**
     * Decodes bytes 5 to 8 of the packet as a little-endian IEEE 754 float, so the packet needs at
     * least 9 bytes. For example, bytes 00 00 C8 43 give the bits 0x43C80000, which is 400.0f.
     */
    public static float byte2float(byte[] bytes) {
        byte[] data = new byte[4];
        System.arraycopy(bytes, 5, data, 0, data.length);
        // Each byte is masked after shifting so that a negative byte does not sign-extend into the
        // higher bits.
        long f1 = (int) (data[0] & 0xFF) + (((long) data[1] << 8) & 0x0000FF00);
        f1 = (int) (f1 & 0x0000FFFF) + (((long) data[2] << 16) & 0x00FF0000);
        f1 = (int) (f1 & 0x00FFFFFF) + (((long) data[3] << 24) & 0xFF000000);
        return Float.intBitsToFloat((int) f1);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && !action.trim().equals("")) {
                switch (action) {
                    case "it.bradavel.mysilcaremote.bluetooth.ACTION_CHECK_FREQUENCY":
                        byte[] frequencyCommand = intent.getByteArrayExtra("EXTRA_DATA_FREQUENCY");
                        passDataToFragment(frequencyCommand);
                        break;
                    case "it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS":
                        int bluetoothStatus = intent.getIntExtra("EXTRA_BLUETOOTH_STATUS", 2);
                        if (bluetoothStatus == 1) {
                            // A new Handler on the receiving thread waits 2000 ms after the
                            // status-1 broadcast before starting the check again.
                            new Handler().postDelayed(new CheckFrequencyRunnable(CheckFrequencyFragment.this), 2000);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Static entry point that lets CheckFrequencyRunnable reach the private checkFrequency.
     */
    public static void startCheckFrequencyOf(CheckFrequencyFragment fragment) {
        fragment.checkFrequency();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Measurement stops whenever the fragment leaves the foreground, and the buttons return to
        // their start state.
        stopCheckFrequency();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_FREQUENCY, mFrequency);
        outState.putString(BUNDLE_FREQUENCY_TYPE, mFrequencyType);
    }

    public void passDataToFragment(byte[] frequencyCommand) {
        // Packet layout: byte 2 is the signal flag, byte 3 the modulation mode, and bytes 5 to 8
        // the float value.
        mFrequencySignal = frequencyCommand[2];
        mFrequencyMode = frequencyCommand[3];
        mFrequencyValue = byte2float(frequencyCommand);

        // A signal flag of 0x80 drops the packet without touching the display, although the fields
        // above have already been overwritten.
        if (mFrequencySignal == (byte) 0x80) {
            return;
        }

        // A signal flag of 0x4a still shows the value, with a weak-signal warning first.
        if (mFrequencySignal == 0x4a) {
            Toast.makeText(getActivity(), R.string.toast_signal_weak, Toast.LENGTH_LONG).show();
        }

        // Rounds to one decimal: 433.92 becomes 4339.2, which rounds to 4339 and then divides to
        // 433.9.
        float roundFrequency = (float) Math.round(mFrequencyValue * 10) / 10;
        mFrequency = String.valueOf(roundFrequency);
        txtFrequency.setText(mFrequency);

        // Any mode other than 0 or 1 leaves the previous label on screen.
        if (mFrequencyMode == 0x0) {
            mFrequencyType = "MHz(FSK)";
            txtFrequencyType.setText(mFrequencyType);
        } else if (mFrequencyMode == 0x1) {
            mFrequencyType = "MHz(ASK)";
            txtFrequencyType.setText(mFrequencyType);
        }

        // A non-zero reading is cleared from the screen 4 s after the last one, while mFrequency
        // keeps it for saved state.
        if (mFrequencyValue != 0.0f) {
            // Dropping the pending clear restarts the 4 s timer with every non-zero reading.
            clearHandler.removeCallbacksAndMessages(null);
            clearHandler.postDelayed(() -> txtFrequency.setText("---"), 4000);
        }
    }
}
