/*
 * Reads a radio frequency through the shared UsbManager and shows it with its modulation, FSK or
 * ASK. The check button asks the manager to start and swaps in the stop button; each reading
 * arrives as a local broadcast that passDataToFragment decodes from a little-endian float and
 * rounds to one decimal. Stopping, by the button or in onPause, reverses the swap and resets the
 * display. The value and unit strings survive recreation through the saved instance state.
 */
package it.bradavel.mysilcaremote.otg.fragment;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.otg.UsbManager;

public class CheckFrequencyOtgFragment extends Fragment {
        private static final String BUNDLE_FREQUENCY = "BUNDLE_FREQUENCY";
        private static final String BUNDLE_FREQUENCY_TYPE = "BUNDLE_FREQUENCY_TYPE";
        private TextView txtFrequency;
        private TextView txtFrequencyType;
        private String mFrequency;
        private String mFrequencyType;
        private LinearLayout lyCheckFreq;
        private LinearLayout lyStopCheck;
        private float mFrequencyValue;
        private byte mFrequencyMode;
        private byte mFrequencySignal = 0;
        /**
         * The Handler is bound to the looper of the thread that constructs the fragment, and it
         * only ever holds the delayed display clears.
         */
        private Handler clearHandler = new Handler();

        private String TAG = CheckFrequencyOtgFragment.class.getSimpleName();

        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action != null && !action.trim().equals("")) {
                                if (action.equals("it.bradavel.mysilcaremote.OTG_ACTION_CHECK_FREQUENCY")) {
                                        // The packet is passed on unchecked; passDataToFragment
                                        // reads indexes up to 8, so it needs at least nine bytes.
                                        byte[] mByteDatas = intent.getByteArrayExtra("EXTRA_DATA_FREQUENCY");
                                        passDataToFragment(mByteDatas);
                                }
                        }
                }
        };

        private UsbManager mUsbManager;

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);

                // get usb manager, add filter and register broadcast receiver
                mUsbManager = UsbManager.Companion.getGetInstance();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_CHECK_FREQUENCY");
                LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

                // Without saved state the screen starts as "---" MHz; after recreation it shows
                // the strings saved in onSaveInstanceState.
                mFrequency = (savedInstanceState != null) ? savedInstanceState.getString(BUNDLE_FREQUENCY) : "---";
                mFrequencyType = (savedInstanceState != null) ? savedInstanceState.getString(BUNDLE_FREQUENCY_TYPE) : "MHz";

                View view = inflater.inflate(R.layout.fragment_check_freq, container, false);

                txtFrequency = (TextView) view.findViewById(R.id.txt_frequency);
                txtFrequencyType = (TextView) view.findViewById(R.id.txt_frequency_type);
                lyCheckFreq = (LinearLayout) view.findViewById(R.id.ly_check_freq);
                lyStopCheck = (LinearLayout) view.findViewById(R.id.ly_stop_check);

                txtFrequency.setText(mFrequency);
                txtFrequencyType.setText(mFrequencyType);

                lyCheckFreq.setOnClickListener((v) -> checkFrequency());

                lyStopCheck.setOnClickListener((v) -> stopCheckFrequency());

                return view;
        }

        @Override
        public void onDetach() {
                super.onDetach();
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
                // The manager is dropped here and fetched again by the next onAttach.
                mUsbManager = null;
        }

        @Override
        public void onPause() {
                super.onPause();

                // Pausing stops the device check and resets the display to "---", so returning to
                // the screen needs another tap on check.
                stopCheckFrequency();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Only the display strings are saved. mFrequency is not reset by stopping or by
                // the clear timer, so a recreated view can show the last reading even though the
                // screen showed "---".
                outState.putString(BUNDLE_FREQUENCY, mFrequency);
                outState.putString(BUNDLE_FREQUENCY_TYPE, mFrequencyType);
        }

        private void checkFrequency() {
                lyStopCheck.setVisibility(View.VISIBLE);
                lyCheckFreq.setVisibility(View.GONE);
                // The buttons swap before the request is sent to the device.
                mUsbManager.startCheckFrequency();
        }

        private void stopCheckFrequency() {
                mUsbManager.stopCheckFrequency();
                lyStopCheck.setVisibility(View.GONE);
                lyCheckFreq.setVisibility(View.VISIBLE);
                txtFrequency.setText("---");
        }

        /**
         * Builds an int from four bytes in little-endian order and reinterprets its bits as an
         * IEEE 754 float. Each byte is sign-extended, so the masks after the first three steps
         * clear those high bits, and the compound |= narrows each long back to int. The top byte
         * needs no mask because shifting it by 24 puts its sign in bit 31. For example, bytes
         * {0x00, 0x00, 0x80, 0x3F} give 0x3F800000, which is 1.0f.
         */
        public static float byte2float(byte[] b, int index) {
                int l;
                l = b[index + 0];
                l &= 0xff;
                l |= ((long) b[index + 1] << 8);
                l &= 0xffff;
                l |= ((long) b[index + 2] << 16);
                l &= 0xffffff;
                l |= ((long) b[index + 3] << 24);

                return Float.intBitsToFloat(l);
        }

        public void passDataToFragment(byte[] datasCheckFrequency) {
                byte[] freqArr;
                // Packet layout as read here: byte 2 is the signal, byte 3 the mode and bytes 5 to
                // 8 the float; byte 4 is not read.
                this.mFrequencySignal = datasCheckFrequency[2];
                this.mFrequencyMode = datasCheckFrequency[3];

                freqArr = new byte[4];
                System.arraycopy(datasCheckFrequency, 5, freqArr, 0, freqArr.length);
                mFrequencyValue = byte2float(freqArr, 0);

                // A signal byte of -128 discards the whole packet, and the display keeps its
                // previous value.
                if (mFrequencySignal != -128) {

                        // A signal byte of 74 adds a weak-signal toast, but the reading is still
                        // shown.
                        if (mFrequencySignal == 74) {
                                Toast.makeText(getActivity(), R.string.toast_signal_weak, Toast.LENGTH_LONG).show();
                        }

                        // The value is rounded to one decimal: 433.92 becomes Math.round(4339.2) =
                        // 4339, then 433.9.
                        float f = ((float) (Math.round(10 * mFrequencyValue))) / 10.0F;
                        mFrequency = String.valueOf(f);
                        txtFrequency.setText(mFrequency);

                /*
                 * Frequency Mode:
                 * Value =  0 -> FSK
                 * Value =  1 -> ASK
                 */
                        if (mFrequencyMode == 0) { //FSK
                                mFrequencyType = "MHz(FSK)";
                                txtFrequencyType.setText(mFrequencyType);

                        } else if (mFrequencyMode == 1) { //ASK
                                mFrequencyType = "MHz(ASK)";
                                txtFrequencyType.setText(mFrequencyType);
                        }

                        // A non-zero reading is cleared from the screen 4000 ms after the last
                        // one, but mFrequency keeps it.
                        if (mFrequencyValue != 0) {
                                // This cancels the pending clear so only the newest reading's
                                // timer runs; a zero reading leaves an earlier timer in place, and
                                // it still fires.
                                clearHandler.removeCallbacksAndMessages(null);
                                clearHandler.postDelayed(() -> txtFrequency.setText("---"), 4000);

                        }
                }
        }
}
