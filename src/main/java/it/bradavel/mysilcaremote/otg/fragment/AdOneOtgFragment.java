/*
 * Shows the id and firmware version of a device attached over USB OTG, the stored database
 * version, and brand and unofficial-model toggles; it also lets the user connect, disconnect and
 * upload logs. Each onResume asks the shared UsbManager for the device id and, one second later,
 * for the version. The answers arrive as local broadcasts that mBroadcastReceiver, registered in
 * onAttach and removed in onDetach, formats into the text views. Both toggles are preset from App
 * settings before their listeners are attached. A log upload shows a blocking progress dialog and
 * reports its outcome through UI-thread tasks that receive this fragment.
 */
package it.bradavel.mysilcaremote.otg.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.otg.listeners.UploadOkToastTask;
import app.otg.listeners.BrandCheckListener;
import app.otg.listeners.UploadErrorDialogTask;
import app.otg.listeners.UnofficialModelsCheckListener;
import app.otg.listeners.OpenKdDeviceClickListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.network.SendLogs;
import it.bradavel.mysilcaremote.otg.UsbManager;

public class AdOneOtgFragment extends Fragment {

    public TextView txtDeviceId;
    public TextView txtDeviceVersion;
    public TextView txtDbVersion;

    public RelativeLayout layoutConnect;
    public RelativeLayout layoutDisconnect;
    public RelativeLayout layoutSendLog;
    public static final int DEFAULT_FLAG = 0;
    private String TAG = getClass().getSimpleName();
    public ProgressBar progressBar;
    private UsbManager mUsbManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // get usb manager, add filter and register broadcast receiver
        mUsbManager = UsbManager.Companion.getGetInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS");
        // Registering at attach time puts the receiver in place before onResume sends the id and
        // version requests.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adone_otg, container, false);

        txtDeviceId = (TextView) view.findViewById(R.id.txt_device_id);
        txtDeviceVersion = (TextView) view.findViewById(R.id.text_device_version);
        txtDbVersion = (TextView) view.findViewById(R.id.text_db_version);
        layoutConnect = (RelativeLayout) view.findViewById(R.id.ly_connect);
        layoutDisconnect = (RelativeLayout) view.findViewById(R.id.ly_disconnect);
        // The database version is read once per view creation and is not refreshed while the view
        // lives.
        txtDbVersion.setText(LogsStatsHelper.getInstance(getContext()).getLastDbVersion());
        progressBar = (ProgressBar)view.findViewById(R.id.pg_bar_adone);
        // Disconnecting closes the device through its controller and resets the fields and layouts
        // at once, without waiting for any broadcast.
        layoutDisconnect.setOnClickListener((v) -> {
            mUsbManager.getMUsbController().CloseDevice();
            emptyFields();
        });
        layoutConnect.setOnClickListener(new OpenKdDeviceClickListener(this));
        layoutSendLog = (RelativeLayout) view.findViewById(R.id.ly_send_log);
        layoutSendLog.setOnClickListener((v) -> sendLogs());

        SegmentedGroup segmentedGroupBrand = (SegmentedGroup) view.findViewById(R.id.segmented);
        segmentedGroupBrand.setTintColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        // A stored brand of 0 selects the Bradavel button; any other value selects Ilco.
        int idRbBrand = App.getInstance().getBrand() == Constants.BRAND_BRADAVEL ? R.id.btnBradavel : R.id.btnIlco;
        RadioButton rbBrand = (RadioButton) view.findViewById(idRbBrand);
        // The button is checked before setOnCheckedChangeListener is set, so this preset does not
        // reach BrandCheckListener.
        rbBrand.setChecked(true);
        segmentedGroupBrand.setOnCheckedChangeListener(BrandCheckListener.instance);

        SegmentedGroup segmentedGroupUnofficial = (SegmentedGroup) view.findViewById(R.id.segmented_unofficial);
        segmentedGroupUnofficial.setTintColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        boolean isUnofficialSet = App.getInstance().useUnofficialModels();
        int idRbUnofficial = isUnofficialSet ? R.id.btnYes : R.id.btnNo;
        RadioButton rbUnofficial = (RadioButton) view.findViewById(idRbUnofficial);
        // As with the brand group, the preset is applied before UnofficialModelsCheckListener is
        // attached.
        rbUnofficial.setChecked(true);
        segmentedGroupUnofficial.setOnCheckedChangeListener(UnofficialModelsCheckListener.instance);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // LocalBroadcastManager.getInstance returns one application-wide instance, so
        // unregistering through the activity removes the receiver registered with the attach
        // context.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }


    private void cancelDb() {
        DatabaseHelper.getInstance(getActivity()).deleteDb();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && !action.trim().equals("")) {
                if (action.equals("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS")) {
                    byte[] byteData;
                    // A missing flag extra gives -128, which matches neither case, so the
                    // broadcast is ignored.
                    byte startDeviceParameterFlag = intent.getByteExtra("EXTRA_OTG_DEVICE_FLAG_PARAMETER", (byte) -128);
                    switch (startDeviceParameterFlag) {
                        case 80: // device id
                            byteData = intent.getByteArrayExtra("EXTRA_OTG_DEVICE_DATA_PARAMETER");
                            // The id bytes are little-endian, so byteData[3] is printed first, two
                            // upper-case hex digits each; bytes {0x78, 0x56, 0x34, 0x12} give
                            // "12345678". The array needs at least four bytes.
                            String deviceId = String.format("%02X", byteData[3]) + String.format("%02X", byteData[2]) + String.format("%02X", byteData[1]) + String.format("%02X", byteData[0]);
                            txtDeviceId.setText(deviceId);
                            break;
                        case 81: // device version
                            // The version reply answers the second request from onResume, so it
                            // hides the progress bar shown there.
                            progressBar.setVisibility(View.GONE);
                            byteData = intent.getByteArrayExtra("EXTRA_OTG_DEVICE_DATA_PARAMETER");
                            String deviceVersion = String.format("%02x", byteData[3]) + "." + String.format("%02x", byteData[2]) + "." + String.format("%02x", byteData[1]) + "." + String.format("%02x", byteData[0]);
                            txtDeviceVersion.setText(deviceVersion);
                            break;
                    }
                }
            }
        }
    };

    private void emptyFields() {
        // Restores the disconnected state: the connect button is shown, the disconnect button
        // hidden, and both device fields read "--".
        layoutDisconnect.setVisibility(View.GONE);
        layoutConnect.setVisibility(View.VISIBLE);
        txtDeviceId.setText("--");
        txtDeviceVersion.setText("--");
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().trackScreenView("AdOne", getActivity());

        // The bar stays visible until a device-version broadcast hides it; if none arrives it
        // keeps spinning.
        progressBar.setVisibility(View.VISIBLE);

        mUsbManager.getDeviceId();

        // The version request is sent 1000 ms after the id request, through a Handler on the
        // thread running onResume.
        new Handler().postDelayed(() -> mUsbManager.getDeviceVersion(), 1000);
    }

    private void sendLogs(){
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The dialog cannot be cancelled, so the screen stays blocked until one of the two
        // callbacks below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.pd_send_logs));
        progressDialog.show();

        new SendLogs(getActivity(), new SendLogs.SendLogInterface() {
            @Override
            public void sendLogError(int code) {
                // Dismissing comes first, so the dialog closes even when the error task is skipped
                // because the fragment is detached.
                progressDialog.dismiss();
                errorWithUpload(code);
            }

            @Override
            public void sendLogOk() {
                progressDialog.dismiss();
                // The success toast is posted to the UI thread through runOnUiThread, unless a
                // rotation or a finish has detached the fragment meanwhile.
                if (isAdded())
                    getActivity().runOnUiThread(new UploadOkToastTask(AdOneOtgFragment.this));
            }
        });
    }

    /**
     * The error dialog is posted to the UI thread only while the fragment is added, since
     * getActivity() returns null after detaching.
     */
    public void errorWithUpload(final int code) {
        if (isAdded())
            getActivity().runOnUiThread(new UploadErrorDialogTask(this));
    }

    /**
     * The parameters match DialogInterface.OnClickListener.onClick, so this can serve as a method
     * reference for a dialog button that restarts the upload.
     */
    public void onSendLogsConfirmed(DialogInterface dialog, int which) {
        sendLogs();
    }
}
