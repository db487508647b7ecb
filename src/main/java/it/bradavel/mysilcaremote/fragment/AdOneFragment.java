/*
 * Shows the connected device's serial number and firmware version, the last database version, and
 * a brand selector, with buttons to connect, disconnect and upload logs. The BleManager is fetched
 * in onAttach and again in onCreateView, and a local broadcast receiver is registered in onAttach
 * and removed in onDetach. A Bluetooth status broadcast of 2 and the disconnect button both go
 * through emptyFields, which resets the labels and shows the connect button; it uses views
 * assigned in onCreateView. sendLogs shows a blocking progress dialog, and SendLogs reports back
 * through callbacks that hand the result to runnables on the UI thread.
 */
package it.bradavel.mysilcaremote.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listeners.fragments.BrandCheckedListener;
import app.listeners.fragments.OpenScanClickListener;
import app.listeners.fragments.UploadErrorDialogRunnable;
import app.listeners.fragments.UploadOkRunnable;

import info.hoang8f.android.segmented.SegmentedGroup;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.network.SendLogs;

public class AdOneFragment extends Fragment {
    public static final int BRAND_BRADAVEL = 0;
    public RelativeLayout sendLogLayout;
    public RelativeLayout connectLayout;
    public RelativeLayout disconnectLayout;
    private String TAG = getClass().getSimpleName();
    public BleManager bleManager;
    public TextView serialNumberText;
    public TextView firmwareVersionText;
    public TextView dbVersionText;

    /**
     * Reacts only to the Bluetooth status action; a missing EXTRA_BLUETOOTH_STATUS defaults to 2,
     * so a status broadcast without the extra also clears the device fields.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && !action.trim().equals("")) {
                if (action.equals("it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS")) {
                    int bluetoothStatus = intent.getIntExtra("EXTRA_BLUETOOTH_STATUS", 2);
                    if (bluetoothStatus == 2) {
                        emptyFields();
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bleManager = BleManager.getInstance(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS");
        // Registered with the app-local broadcast manager, so only broadcasts sent inside this
        // process arrive; onDetach removes it with the same receiver instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_adone, container, false);

        bleManager = BleManager.getInstance(getContext());
        serialNumberText = (TextView) rootView.findViewById(R.id.txt_serial_number);
        firmwareVersionText = (TextView) rootView.findViewById(R.id.text_fw_version);
        dbVersionText = (TextView) rootView.findViewById(R.id.text_db_version);
        connectLayout = (RelativeLayout) rootView.findViewById(R.id.ly_connect);
        disconnectLayout = (RelativeLayout) rootView.findViewById(R.id.ly_disconnect);
        LogsStatsHelper logsStatsHelper = LogsStatsHelper.getInstance(getContext());
        // The database version is read once when the view is created and is not refreshed by later
        // broadcasts.
        dbVersionText.setText(logsStatsHelper.getLastDbVersion());

        // Leaves the screen in the same state as a status-2 broadcast: connect button visible and
        // placeholder text in the fields.
        disconnectLayout.setOnClickListener(v -> {
            BleManager.getInstance(getContext()).disconnect();
            emptyFields();
        });

        connectLayout.setOnClickListener(new OpenScanClickListener(this));

        sendLogLayout = (RelativeLayout) rootView.findViewById(R.id.ly_send_log);
        sendLogLayout.setOnClickListener(v -> sendLogs());

        // When connected, the labels are filled from the manager and the connect and disconnect
        // layouts keep their inflated visibility; when not connected, only the connect button is
        // shown.
        if(bleManager !=null) {
            if (bleManager.isConnected()) {
                serialNumberText.setText(bleManager.getSerialNumber());
                firmwareVersionText.setText(bleManager.getFirmwareVersion());
            } else {
                disconnectLayout.setVisibility(View.GONE);
                connectLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(getActivity(),R.string.mess_error_bluetooth, Toast.LENGTH_LONG).show();
        }

        SegmentedGroup segmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.segmented);
        segmentedGroup.setTintColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

        int currentBrand = App.getInstance().getBrand();
        // Any brand value other than BRAND_BRADAVEL selects the Ilco button.
        int radioButtonResource = currentBrand == BRAND_BRADAVEL ? R.id.btnBradavel : R.id.btnIlco;
        RadioButton radioButton = (RadioButton) rootView.findViewById(radioButtonResource);
        radioButton.setChecked(true);

        // The listener is attached after the saved brand's button is checked, so that initial
        // setChecked does not reach BrandCheckedListener.
        segmentedGroup.setOnCheckedChangeListener(BrandCheckedListener.instance);

        return rootView;
    }

    /**
     * "--" is the placeholder for both device fields whenever no device is known.
     */
    private void emptyFields() {
        disconnectLayout.setVisibility(View.GONE);
        connectLayout.setVisibility(View.VISIBLE);
        serialNumberText.setText("--");
        firmwareVersionText.setText("--");
    }

    private void cancelDb() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
        databaseHelper.deleteDb();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the receiver added in onAttach, then drops the manager reference.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        bleManager = null;
    }

    /**
     * Matches the DialogInterface.OnClickListener signature so it can serve as a dialog button
     * callback; dialog and which are ignored.
     */
    public void confirmSendLogs(DialogInterface dialog, int which) {
        sendLogs();
    }

    /**
     * Shows a non-cancelable progress dialog, and each SendLogs callback dismisses it before
     * reporting. Follow-up UI work goes through runOnUiThread, and is dropped when the fragment
     * is no longer attached when SendLogs answers.
     */
    private void sendLogs() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.pd_send_logs));
        progressDialog.show();

        new SendLogs(getActivity(), new SendLogs.SendLogInterface() {
            @Override
            public void sendLogError(int errorCode) {
                // The dialog is dismissed before the attachment check, so it closes even when the
                // fragment is gone.
                progressDialog.dismiss();
                errorWithUpload(errorCode);
            }

            @Override
            public void sendLogOk() {
                progressDialog.dismiss();
                if (isAdded())
                    getActivity().runOnUiThread(new UploadOkRunnable(AdOneFragment.this));
            }
        });
    }

    /**
     * The error code is not passed on, so UploadErrorDialogRunnable shows the same dialog for
     * every failure, and nothing is shown once the fragment is detached.
     */
    public void errorWithUpload(int errorCode) {
        if (isAdded())
            getActivity().runOnUiThread(new UploadErrorDialogRunnable(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen under the name "AdOne" each time it returns to the foreground.
        App.getInstance().trackScreenView("AdOne", getActivity());
    }
}
