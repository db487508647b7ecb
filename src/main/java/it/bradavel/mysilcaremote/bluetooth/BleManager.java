/*
 * Turns callbacks from the Bluetooth controller library into app-local broadcasts and log entries,
 * and forwards connect, disconnect and query commands back to the controller. One shared instance
 * is obtained through getInstance and registered as the controller's listener. Each callback
 * updates cached state (link state, remote-search status, serial number, firmware version) and
 * then broadcasts an ACTION_ constant with its matching EXTRA_ key. When the link reaches state 1,
 * the serial number is requested. Its reply triggers the firmware-version request, and only that
 * second reply produces the ACTION_SERIAL_NUMBER broadcast.
 */
package it.bradavel.mysilcaremote.bluetooth;

import static it.bradavel.mysilcaremote.data.Constants.LOGS_LOG;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.listener.OnBtControllerListener;
import com.torrorix.kd.spp.BleController;

import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.model.LogModel;

import java.util.ArrayList;

public class BleManager
        implements
        OnBtControllerListener {

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * these actions; each broadcast carries the EXTRA_ key of the matching name.
     */
    public static final String ACTION_BLUETOOTH_STATUS = "it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS";

    /**
     * getRemoteStatus returns one of these values; isOnRemoteSearch treats every value except
     * SLEEP as an active search.
     */
    public static final int REMOTE_STATUS_SLEEP = 0;
    public static final int REMOTE_STATUS_SEARCH = 1;
    public static final int REMOTE_STATUS_FOUND = 2;
    public static final int REMOTE_STATUS_BUTTON_PRESSED = 3;
    public static final String ACTION_REMOTE_STATUS = "it.bradavel.mysilcaremote.bluetooth.ACTION_REMOTE_STATUS";
    public static final String ACTION_UPLOAD_PROGRESS = "it.bradavel.mysilcaremote.bluetooth.ACTION_UPLOAD_PROGRESS";
    public static final String ACTION_SERIAL_NUMBER = "it.bradavel.mysilcaremote.bluetooth.ACTION_SERIAL_NUMBER";
    public static final String ACTION_ERROR_STATUS = "it.bradavel.mysilcaremote.bluetooth.ACTION_ERROR_STATUS";
    public static final String ACTION_CHECK_FREQUENCY = "it.bradavel.mysilcaremote.bluetooth.ACTION_CHECK_FREQUENCY";

    public static final String EXTRA_BLUETOOTH_STATUS = "EXTRA_BLUETOOTH_STATUS";
    public static final String EXTRA_REMOTE_STATUS = "EXTRA_REMOTE_STATUS";
    public static final String EXTRA_UPLOAD_PROGRESS = "EXTRA_UPLOAD_PROGRESS";
    public static final String EXTRA_SERIAL_NUMBER = "EXTRA_SERIAL_NUMBER";
    public static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
    public static final String EXTRA_DATA_FREQUENCY = "EXTRA_DATA_FREQUENCY";

    private static final String TAG = "BleManager";
    private static final String TAG_EC_BTSTATE_CHANGE = "EC_BTSTATE_CHANGED";

    @SuppressLint("StaticFieldLeak")
    private static BleManager sInstance;
    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private BleController mBleController;
    private String mMacAddress;
    /**
     * Starts at 2 so that a first EC_BTSTATE_CHANGE(2) is dropped as unchanged, while any other
     * first state is broadcast and logged.
     */
    private int mBluetoothStatusOld = 2;
    private String mSerialNumber;
    private String mFirmwareVersion;
    /**
     * Set on each transition into state 1 and cleared only by resetFirstConnection, so callers
     * must reset it after handling a new connection.
     */
    private boolean mFirstConnection;
    private int mRemoteStatus = REMOTE_STATUS_SLEEP;

    /**
     * Keeps the application context instead of the passed one, so the static instance does not
     * hold an Activity alive.
     */
    public BleManager(Context context) {
        mContext = context.getApplicationContext();
        mBleController = BleController.getinstance(mContext);
        mBleController.registerOnBtControllerListener(this);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context argument
     * is ignored once the instance exists.
     */
    public static synchronized BleManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BleManager(context);
        }
        return sInstance;
    }

    public BleController getBleController() {
        return mBleController;
    }

    public void registerListener() {
        mBleController.registerOnBtControllerListener(this);
    }

    public int getRemoteStatus() {
        return mRemoteStatus;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public boolean isOnRemoteSearch() {
        return mRemoteStatus != REMOTE_STATUS_SLEEP;
    }

    public boolean isFirstConnection() {
        return mFirstConnection;
    }

    public void resetFirstConnection() {
        mFirstConnection = false;
    }

    public boolean isConnected() {
        // State 1 is the value treated as connected here, in both frequency-check methods and in
        // EC_BTSTATE_CHANGE.
        return (mBleController.getState() == 1);
    }

    public boolean hasMacAddress() {
        // Becomes false after disconnect, which stores an empty string.
        return mMacAddress != null && !mMacAddress.equals("");
    }

    /**
     * Sets the status directly without broadcasting, so a later EC_MESSAGE_STATE_SEARCH(SLEEP)
     * from the controller is dropped as unchanged.
     */
    public void stopRemoteSearch() {
        if (mBleController != null) {
            BleController.ExitSearchKD();
        }
        mRemoteStatus = REMOTE_STATUS_SLEEP;
    }

    public void disconnect() {
        // Does nothing when not in state 1, so the stored MAC address and cached device data
        // survive a call made while disconnected.
        if (isConnected()) {
            BleController.getinstance(mContext).shutdownConnection();
            // Clearing the MAC address makes a later reconnect a no-op, because connect ignores
            // empty input.
            mMacAddress = "";
            mSerialNumber = "";
            mFirmwareVersion = "";
        }
    }

    public void connect(String mac) {
        // A null or blank address is ignored and leaves the stored address as it was.
        if (mac != null && !"".equals(mac.trim())) {
            mMacAddress = mac;
            mBleController.connect_bymac(mac);
        }
    }

    public void reconnect() {
        connect(mMacAddress);
    }

    public int getBluetoothStatus() {
        return mBleController.getState();
    }

    public void unregisterListener() {
        mBleController.unregisterOnBtControllerListener(this);
    }

    public void startCheckFrequency() {
        // The command is written only while connected; otherwise the call silently does nothing.
        if (mBleController.getState() == 1) {
            mBleController.write((byte) 81, null, (short) 0, (byte) 0x00);
        }
    }

    public void stopCheckFrequency() {
        if (mBleController.getState() == 1) {
            mBleController.write((byte) 0, null, (short) 0, (byte) 0x00);
        }
    }

    @Override
    public void EC_BTSTATE_CHANGE(int state) {
        // Repeated reports of the same state are dropped, so no duplicate broadcast or log entry
        // is produced.
        if (mBluetoothStatusOld == state) return;
        mBluetoothStatusOld = state;

        if (state == 1) {
            // request the serial number; the firmware version is requested once it arrives
            mBleController.write((byte) 32, null, (short) 0, (byte) 80);
            // Reset to false only by resetFirstConnection.
            mFirstConnection = true;
        }

        // Every changed state is broadcast and logged, disconnections included; only state 1 also
        // sends the serial-number request.
        Intent intent = new Intent(ACTION_BLUETOOTH_STATUS);
        intent.putExtra(EXTRA_BLUETOOTH_STATUS, state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        LogModel log = new LogModel("EC_BTSTATE_CHANGE", state, "", "", LOGS_LOG);
        LogsStatsHelper.getInstance(mContext).addLog(log);
    }

    @Override
    public void EC_MESSAGE_PROGRESS(int progress) {
        // Any upload progress forces the remote status back to SLEEP, and this broadcasts
        // ACTION_REMOTE_STATUS only if the status was different.
        EC_MESSAGE_STATE_SEARCH(REMOTE_STATUS_SLEEP);
        Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
        intent.putExtra(EXTRA_UPLOAD_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void EC_FWUPDATE_FILE_PROGRESS(ArrayList<String> fileList, int no) {

    }

    @Override
    public void EC_MESSAGE_STATE_SEARCH(int state) {
        // Ignores repeats, so each status change yields one broadcast.
        if (mRemoteStatus == state) return;
        mRemoteStatus = state;
        // Only button presses are written to the log; the other status changes are just broadcast.
        if (state == REMOTE_STATUS_BUTTON_PRESSED) {
            LogModel log = new LogModel("REMOTE_STATUS_BUTTON_PRESSED", (byte) state, "", "", LOGS_LOG);
            LogsStatsHelper.getInstance(mContext).addLog(log);
        }
        Intent intent = new Intent(ACTION_REMOTE_STATUS);
        intent.putExtra(EXTRA_REMOTE_STATUS, state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void EC_DEVICE_PARAMETERS(byte[] data, byte flag) {
        LogModel log;
        switch (flag) {
            case 80:
                // Reads the first four bytes in reverse order as uppercase hex; for example, data
                // {0x01, 0x02, 0x0A, 0xFF} gives "FF0A0201". The data array must hold at least
                // four bytes.
                mSerialNumber = String.format(
                        "%02x%02x%02x%02x", data[3], data[2], data[1], data[0]).toUpperCase();

                // Chains the second request, and its reply arrives here as flag 81.
                mBleController.write((byte) 32, null, (short) 0, (byte) 81);

                log = new LogModel("EC_DEVICE_PARAMETERS", flag, "", mSerialNumber, LOGS_LOG);
                break;
            case 81:
                // Uses the same byte order as the serial number but stays lowercase and
                // dot-separated, so the example bytes give "ff.0a.02.01".
                mFirmwareVersion = String.format(
                        "%02x.%02x.%02x.%02x", data[3], data[2], data[1], data[0]);

                // The serial number is broadcast only after the firmware version arrives, so
                // receivers can read both getters at once.
                Intent intent = new Intent(ACTION_SERIAL_NUMBER);
                intent.putExtra(EXTRA_SERIAL_NUMBER, mSerialNumber);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                log = new LogModel("EC_DEVICE_PARAMETERS", flag, "", mFirmwareVersion, LOGS_LOG);
                break;

            default:
                // Other flags are neither stored nor logged.
                return;
        }
        LogsStatsHelper.getInstance(mContext).addLog(log);
    }

    @Override
    public void EC_MESSAGE_FREQUENCY(byte[] data) {
        Intent intent = new Intent(ACTION_CHECK_FREQUENCY);
        intent.putExtra(EXTRA_DATA_FREQUENCY, data);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void EC_MESSAGE_RESPONSECODE(byte code) {
        // Code 0 produces no broadcast or log entry; every other code is reported as an error.
        if (code == 0) return;
        Intent intent = new Intent(ACTION_ERROR_STATUS);
        intent.putExtra(EXTRA_ERROR_CODE, code);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        LogModel log = new LogModel("EC_MESSAGE_RESPONSECODE", code, "", "", LOGS_LOG);
        LogsStatsHelper.getInstance(mContext).addLog(log);
    }
}
