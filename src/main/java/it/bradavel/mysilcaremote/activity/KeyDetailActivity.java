/*
 * Base screen for one key model: subclasses supply data and views, and this class drives
 * programming over either a Bluetooth controller or a USB OTG cable. On resume it picks the path
 * from App. With Bluetooth it checks the connection and restores the remote-search dialog.
 * Otherwise it registers for OTG callbacks and broadcasts, looks up the remote file's metadata and
 * requests the device version. On the OTG path the file is downloaded into a static buffer and a
 * handler message writes it to the cable; on the Bluetooth path sendToRemoteDevices writes the
 * locally loaded buffer. Progress callbacks drive the shared dialog, and at 100 percent the
 * program stat is updated and the keep-screen-on flag is cleared.
 */
package it.bradavel.mysilcaremote.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.listener.OnBtControllerListener;
import com.torrorix.kd.spp.BleController;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.storage.StorageReference;

import app.listeners.keydetail.PresetSrpClickListener;
import app.listeners.keydetail.SendToDevicesRunnable;
import app.listeners.keydetail.StorageMetadataListener;
import app.listeners.keydetail.DismissDialogClickListener;
import app.listeners.keydetail.StopSearchClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.fragment.PopupImageFragment;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.otg.UsbManager;
import it.bradavel.mysilcaremote.utils.ActivityBtController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class KeyDetailActivity extends ActivityBtController implements OnBtControllerListener {
    /**
     * Size of mFileBuffer, the 4096-byte buffer that loadFile fills and sendToRemoteDevices writes
     * over Bluetooth.
     */
    private static final int FILE_BUFFER_SIZE = 0x1000;
    /**
     * Message code posted by downloadKdFile; MainHandler reacts to it by starting the OTG write.
     */
    private static final int MESSAGE_FREQUPDATE_NO = 0x01;
    /**
     * Static so that the static MainHandler can reach it. All instances
     * share it, and the last download overwrites it.
     */
    private static byte[] mFileKdBuffer;
    private UsbManager mUsbManager;
    private byte [] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private Subscription mSubscription;
    private ProgressBar mProgressBar;
    private TextView mTextPgBar;
    //Model selected
    public int keyId;
    public int logId;
    //local bin file name
    public String fileName;
    //model string to show
    public String model;
    //remote file name from storage
    public String remoteFileName = "";
    public String infoText = "";
    public Context context;
    public StorageReference storageReference;
    /**
     * Created with this activity at construction, so messages are handled on the thread that built
     * the activity.
     */
    private Handler mHandler = new MainHandler(this);
    /**
     * Set to 0x10 by MainHandler when the OTG write starts.
     */
    private byte productTAG = 0x00;
    public ProgressDialog progressDialog;
    public RelativeLayout contentLayout;
    public Snackbar errorSnackbar;
    public TextView snackbarText;
    /**
     * Becomes true once a download exceeds 1,000,000 bytes and stays true for this instance;
     * setDialogProgress then appends the long-time notice to the progress text.
     */
    private boolean bigFile = false;

    /**
     * Registered in onResume only on the OTG path while the cable is connected, and unregistered
     * in onPause under the same App flags.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // An action that is blank after trimming is ignored.
                if (action.trim().equals(""))
                    return;

                if ("it.bradavel.mysilcaremote.OTG_ACTION_ERROR_STATUS".equals(action)) {
                    disableNotTurnOffScreen();
                    // The error code defaults to 0 when the extra is missing, and it is handed to
                    // onError after the screen-on flag is cleared.
                    byte errorCode = intent.getByteExtra("EXTRA_OTG_ERROR_CODE", (byte) 0x00);
                    onError(errorCode);
                } else if ("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS".equals(action)) {
                    // The default of 0x80 makes a missing extra fall through, so only an explicit
                    // 0x51 flag reaches the cable check.
                    byte flagParameter = intent.getByteExtra("EXTRA_OTG_DEVICE_FLAG_PARAMETER", (byte) 0x80);
                    if (flagParameter == 0x51) {
                        byte [] otgDeviceData = intent.getByteArrayExtra("EXTRA_OTG_DEVICE_DATA_PARAMETER");
                        //the second byte identifies the cable
                        if (!String.format("%02x", otgDeviceData[1]).equals("03")) {
                            Toast.makeText(KeyDetailActivity.this.context, getString(R.string.error_cable_not_bradavel), Toast.LENGTH_LONG).show();
                            returnToHome();

                        }
                    }
                }
            }
        }
    };

    /**
     * Static handler that keeps a WeakReference to the activity and also copies the referent into
     * the activity field at construction; only MESSAGE_FREQUPDATE_NO is acted on.
     */
    public static class MainHandler extends Handler {
        public KeyDetailActivity activity = null;
        public WeakReference<KeyDetailActivity> activityReference;
        public MainHandler(KeyDetailActivity activity) {
            super();
            this.activityReference = new WeakReference<>(activity);
            this.activity = this.activityReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activity == null)
                return;

            if (msg.what == MESSAGE_FREQUPDATE_NO) {
                activity.productTAG = (byte) 0x10;
                UsbManager usbManager = UsbManager.Companion.getGetInstance();
                // Uses the shared UsbManager instance rather than the activity's field, and writes
                // the static mFileKdBuffer from offset 0; if the cable is no longer connected,
                // only a toast is shown.
                if (usbManager.getMUsbController().isConnected()) {
                    usbManager.getMUsbController().write((byte) 0x10, mFileKdBuffer, (short)0, (byte) 0xBB);
                } else {
                    Toast.makeText(App.getContext(), R.string.mess_device_not_connected, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Implemented by subclasses; onCreate calls it after the KEY_ID check and before initViews.
     */
    public abstract void initData();

    //Download the file from the storage reference
    public void downloadKdFile(View view){
        // Keeps the screen on during download and transfer. disableNotTurnOffScreen clears it when
        // programming completes, when the OTG error broadcast arrives, when the metadata request
        // fails, and when the download fails or gives a file that cannot be sent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showProgressBar();
        //1MB file max
        final long ONE_MEGABYTE = 1024 * 1024;
        // getBytes fails the task when the remote file is larger than the 1 MB limit, so oversize
        // files end in the failure listener below.
        storageReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {
            // Decimal threshold, lower than ONE_MEGABYTE: a 1,048,576-byte file sets bigFile, and
            // a 4096-byte file does not.
            if (bytes.length > 1000000) {
                bigFile = true;
            }
            // Copied into the static buffer because MainHandler reads it from there.
            mFileKdBuffer = Arrays.copyOf(bytes, bytes.length);
            hideProgressBar();
            // Only files of exactly 4096 or exactly 1,048,576 bytes are logged and sent. Any
            // other size is reported as a failed download.
            if (mFileKdBuffer.length == 0x1000 || mFileKdBuffer.length == ONE_MEGABYTE) {
                // The OTG program log is added before the write starts, and the message queue then
                // hands the write to MainHandler.
                LogsStatsHelper.getInstance(KeyDetailActivity.this)
                        .addProgramOtgLog(new LogModel("PROGRAM", String.valueOf(logId), "0", "stat"));
                mHandler.sendEmptyMessage(MESSAGE_FREQUPDATE_NO);
            } else {
                disableNotTurnOffScreen();
                Toast.makeText(context, R.string.mess_error_download, Toast.LENGTH_LONG).show();
            }
        }).addOnFailureListener(exception -> {
            disableNotTurnOffScreen();
            hideProgressBar();
            Toast.makeText(context, R.string.mess_error_download, Toast.LENGTH_LONG).show();
        });
    }

    private void disableNotTurnOffScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * With no remote file name, the program area is dimmed when there is no info text; otherwise
     * the label reads as a more-info link and taps go to PresetSrpClickListener. With a name, it
     * resolves "remote_files_catalogo/<name>" and requests its metadata. StorageMetadataListener
     * handles success, and failure clears the screen-on flag and dims the content.
     */
    private void getFileKdReference(){
        if (remoteFileName.isEmpty()) {
            TextView textView = findViewById(R.id.tv_program_disabled);
            if (infoText.isEmpty()){
                contentLayout.setAlpha(0.3f);
            } else {
                textView.setText(R.string.label_maggiori_info);
                contentLayout.setOnClickListener(new PresetSrpClickListener(this));
            }
        } else {
            boolean mUserLogged;
            // With no signed-in user the storage lookup is skipped entirely, storageReference
            // keeps its earlier value, and the screen stays as laid out.
            if (App.getInstance().getFirebaseAuth().getCurrentUser() != null) {
                mUserLogged = true;
            } else {
                mUserLogged = false;
            }

            if (mUserLogged) {
                storageReference = App.getInstance().getStorageReference().child("remote_files_catalogo/" + remoteFileName);
                storageReference.getMetadata()
                        .addOnSuccessListener(new StorageMetadataListener(this))
                        .addOnFailureListener(e -> {
                            disableNotTurnOffScreen();
                            contentLayout.setAlpha(0.3f);
                        });
            }
        }
    }

    /**
     * Restores the label opacity that showProgressBar lowered to 0.3 and hides the spinner.
     */
    private void hideProgressBar(){
        mTextPgBar.setAlpha(1);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Clears the task and restarts MainActivity with the DISCONNECTION_FROM_DETAIL extra set, then
     * finishes this screen.
     */
    private void openScanDevices() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("DISCONNECTION_FROM_DETAIL", true);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the detached toast and clears the task down to the device-type chooser. It is reached
     * when the cable is not connected on resume, when the cable byte check fails, and when
     * EC_BTSTATE_CHANGE reports 7.
     */
    private void returnToHome() {
        Toast.makeText(this, R.string.label_device_detached, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, ChooseDeviceTypeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showProgressBar(){
        mTextPgBar.setAlpha(0.3f);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Only the search and found statuses change the dialog; any other status leaves it as it is.
     */
    private void updateDialog(int state) {
        switch (state) {
            case BleManager.REMOTE_STATUS_SEARCH:
                // Emits 0, 1, 2, … once per second on the io scheduler and is handled on the main
                // thread. The message shows 30 - seconds, so seconds = 12 displays "18s". At 30
                // the search stops and the dialog closes. The button listener is set again on
                // every tick. A countdown still running from an earlier status 1 is stopped first.
                if (mSubscription != null) {
                    mSubscription.unsubscribe();
                }
                mSubscription = Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(seconds -> {
                            dialog.setTitle(getString(R.string.find_kd_nfc));
                            dialog.setMessage(getString(R.string.cannot_find_kd_nfc) + " " + (30 - seconds) + "s.");
                            dialog.show();
                            dialog.setButton(view -> {
                                mSubscription.unsubscribe();
                                dialog.dismiss();
                                bleManager.stopRemoteSearch();
                            });

                            if (seconds >= 30) {
                                mSubscription.unsubscribe();
                                dialog.dismiss();
                                bleManager.stopRemoteSearch();
                            }
                        });
                break;
            case BleManager.REMOTE_STATUS_FOUND:
                // The countdown is stopped first so a later tick cannot overwrite the found
                // message or close the dialog.
                if (mSubscription != null) {
                    mSubscription.unsubscribe();
                }
                dialog.setTitle(R.string.find_kd_nfc);
                dialog.setMessage(R.string.press_key_nfckd);
                dialog.setButton(new StopSearchClickListener(this));
                dialog.show();
                break;
        }
    }

    /**
     * Shows the given text under the fixed title "Error".
     */
    private void updateDialog(String text) {
        dialog.setTitle("Error");
        dialog.setMessage(text);
        dialog.show();
    }

    @Override
    public void EC_BTSTATE_CHANGE(int state) {
        // Only state value 7 sends the user back to the device chooser; other states are ignored.
        if (state == 7) {
            returnToHome();
        }
    }

    @Override
    public void EC_DEVICE_PARAMETERS(byte[] value, byte flagParameter) {

    }

    @Override
    public void EC_FWUPDATE_FILE_PROGRESS(ArrayList<String> fileList, int no) {

    }

    @Override
    public void EC_MESSAGE_FREQUENCY(byte[] freqList) {

    }

    @Override
    public void EC_MESSAGE_PROGRESS(int progress) {
        // Goes through onProgressUpdate, which calls the superclass and then setDialogProgress.
        onProgressUpdate(progress);
    }

    @Override
    public void EC_MESSAGE_RESPONSECODE(byte code) {

    }

    @Override
    public void EC_MESSAGE_STATE_SEARCH(int state) {

    }

    public String getAdRadiocomandoProgrammable() {
        return DatabaseHelper.getInstance(this).getAdRadiocomandoProgrammable(keyId);
    }

    public String getAdTransponderProgrammable() {
        return DatabaseHelper.getInstance(this).getAdTransponderProgrammable(keyId);
    }

    public String getTransponderClonation() {
        return DatabaseHelper.getInstance(this).getTransponderClonation(keyId);
    }

    public String getTransponderProgrammation() {
        return DatabaseHelper.getInstance(this).getTransponderProgrammation(keyId);
    }

    //Load file from internal storage
    public boolean loadFile(){
        boolean result = true;
        String path = null;

        try {
            path = getFilesDir().getAbsolutePath() + "/bin/" + fileName + ".bin";

            File file = new File(path);
            InputStream is = new FileInputStream(file);
            is.read(mFileBuffer,0,mFileBuffer.length);
            is.close();
        } catch (IOException e) {
            result = false;
            System.out.println("File open failed: " + path + "\n");
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // On the Bluetooth path the remote search is stopped after the default back handling.
        if (App.getInstance().isBluetoothTypeSelected()) {
            bleManager.stopRemoteSearch();
        }
    }

    @Override
    public void onBluetoothStatusChanged(int status) {
        super.onBluetoothStatusChanged(status);
        switch (status) {
            // Status 1 schedules SendToDevicesRunnable on the main thread after 2000 ms; status 2
            // returns to the scan screen; other values only reach the superclass.
            case 1:
                final Handler handler = new Handler();
                handler.postDelayed(new SendToDevicesRunnable(KeyDetailActivity.this), 2000);
                break;
            case 2:
                openScanDevices();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_detail);
        //Get detail info from last activity
        keyId = getIntent().getIntExtra("KEY_ID", -1);
        // A missing KEY_ID yields -1. The activity then finishes before initData, so no views,
        // snackbar or progress fields are set up.
        if (keyId == -1) {
            Toast.makeText(KeyDetailActivity.this, R.string.error_opening_key, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Assigned before initData and initViews so they can use it.
        context = this;
        initData();
        initViews();
        errorSnackbar = Snackbar.make(findViewById(R.id.ly_key_detail), R.string.snack_error_bluetooth, Snackbar.LENGTH_LONG);
        View sbView = errorSnackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(KeyDetailActivity.this, R.color.colorPrimaryDark));
        // The Material snackbar's own text view, whose text sendToRemoteDevices replaces before
        // showing the snackbar.
        snackbarText = sbView.findViewById(R.id.snackbar_text);
        mProgressBar = findViewById(R.id.pb);
        // Both progress fields must be set before downloadKdFile runs, because showProgressBar and
        // hideProgressBar use them.
        mTextPgBar = findViewById(R.id.tv_program_disabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the search countdown so it does not keep ticking and showing the dialog while
        // paused.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        if (!App.getInstance().isBluetoothTypeSelected() && !App.withoutCheckOtgConnected) {
            mUsbManager.getMUsbController().unregisterOnBtControllerListener(this);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onProgressUpdate(int progress) {
        super.onProgressUpdate(progress);
        setDialogProgress(progress);
    }

    @Override
    public void onRemoteStatusChanged(int status) {
        super.onRemoteStatusChanged(status);
        updateDialog(status);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the Bluetooth path, a lost connection goes to the scan screen. The dialog is rebuilt
        // from the current remote status, so a search still in progress restarts its countdown at
        // 30s.
        if (App.getInstance().isBluetoothTypeSelected()) {
            if (!bleManager.isConnected())
                openScanDevices();
            updateDialog(bleManager.getRemoteStatus());
        } else if (!App.withoutCheckOtgConnected) {
            mUsbManager = UsbManager.Companion.getGetInstance();
            // The metadata lookup and the device version request happen only while the cable is
            // connected; otherwise the user goes back to the chooser.
            if (mUsbManager.getMUsbController().isConnected()) {
                mUsbManager.getMUsbController().registerOnBtControllerListener(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_ERROR_STATUS");
                filter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS");
                LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
                getFileKdReference();
                mUsbManager.getDeviceVersion();
            } else {
                returnToHome();
            }
        }
        //Analytics screen tracking
        App.getInstance().trackScreenView("Detail: " + model, this);
    }

    public void showPopupImage(String remoteFileName) {
        FragmentManager fm = getFragmentManager();
        PopupImageFragment popupImageFragment = PopupImageFragment.newInstance(remoteFileName);
        popupImageFragment.show(fm, "fragment_popup_image");
    }

    public abstract void initViews();

    /**
     * Logs a "Program" event with serial and model first. When connected, it adds the program log,
     * writes mFileBuffer from offset 0 with tag 0x10, and then calls ExitSearchKD. When not
     * connected, it shows the reconnect snackbar, starts a reconnect and logs "Program_result"
     * with result "error".
     */
    public void sendToRemoteDevices() {
        //Send model to program
        Bundle bundle = new Bundle();
        bundle.putString("serial", BleManager.getInstance(getApplicationContext()).getSerialNumber());
        bundle.putString("model", model);
        App.getInstance().trackAnalyticsFirebaseEvent(this, "Program", bundle);

        if (bleManager.isConnected()) {
            BleController bleController = bleManager.getBleController();
            LogsStatsHelper.getInstance(KeyDetailActivity.this)
                    .addLog(new LogModel("PROGRAM", String.valueOf(logId), "0", "stat"));
            bleController.write((byte) 0x10, this.mFileBuffer, (short) 0, (byte) 0x3B);
            BleController.ExitSearchKD();
        } else {
            snackbarText.setText(R.string.mess_error_bluetooth_reconnect);
            errorSnackbar.show();
            bleManager.reconnect();
            Bundle errorBundle = new Bundle();
            errorBundle.putString("serial", BleManager.getInstance(getApplicationContext()).getSerialNumber());
            errorBundle.putString("model", model);
            errorBundle.putString("result", "error");
            App.getInstance().trackAnalyticsFirebaseEvent(this, "Program_result", errorBundle);
        }
    }

    /**
     * Opens the dialog if it is hidden. Below 100 it shows the percentage, so progress 45 gives
     * the completed text followed by " 45%", plus the long-time notice when bigFile is set. At 100
     * or above it shows completion with a dismiss button, clears the screen-on flag, updates the
     * stat and logs a success event.
     */
    public void setDialogProgress(int progress) {
        if (!dialog.isShowing())
            dialog.show();
        if (progress < 100) {
            dialog.setTitle(getString(R.string.find_kd_nfc));
            if (bigFile)
                dialog.setMessage(getString(R.string.text_completed) + " " + progress + "%" + getString(R.string.mess_time_long_preset));
            else
                dialog.setMessage(getString(R.string.text_completed) + " " + progress + "%");
        } else {
            dialog.setTitle(getString(R.string.find_kd_nfc));
            dialog.setMessage(R.string.program_completed);
            dialog.setButtonVisibility(View.VISIBLE);
            dialog.setButton(new DismissDialogClickListener(this));
            disableNotTurnOffScreen();
            // The stat update goes to the Bluetooth or the OTG record according to the App flag,
            // matching the log added when programming started.
            if (App.getInstance().isBluetoothTypeSelected()) {
                LogsStatsHelper.getInstance(KeyDetailActivity.this).updateProgramStat(String.valueOf(logId));
            } else {
                LogsStatsHelper.getInstance(KeyDetailActivity.this).updateProgramStatOtg(String.valueOf(logId));
            }
            Bundle params = new Bundle();
            params.putString("serial", BleManager.getInstance(getApplicationContext()).getSerialNumber());
            params.putString("model", model);
            params.putString("result", "success");
            App.getInstance().trackAnalyticsFirebaseEvent(this, "Program_result", params);
        }
    }
}
