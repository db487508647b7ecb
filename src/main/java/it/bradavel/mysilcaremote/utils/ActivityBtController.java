/*
 * Routes the Bluetooth-related local broadcasts to the OnBluetoothListener callbacks and shows a
 * shared dialog for device error codes. onCreate builds the dialog. onResume fetches the
 * BleManager instance and registers the receiver for six actions. onPause dismisses the dialog,
 * unregisters the receiver and clears bleManager, so callbacks arrive and bleManager is set only
 * between onResume and onPause. Apart from onError, the listener methods do nothing here and are
 * left for subclasses to override.
 */
package it.bradavel.mysilcaremote.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bt.listeners.CancelSearchClickListener;
import app.bt.listeners.DismissSearchClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.interfaces.OnBluetoothListener;

public class ActivityBtController extends AppCompatActivityExt implements OnBluetoothListener {

    private static final String TAG = ActivityBtController.class.getSimpleName();

    /**
     * Created once in onCreate and reused: every showErrorDialog call overwrites its title,
     * message and button instead of making a new dialog.
     */
    public BradavelRemoteDialog dialog;

    /**
     * Non-null only between onResume and onPause; code that reads it outside that window gets
     * null.
     */
    public BleManager bleManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, because onPause dismisses the dialog and onError uses it without
        // any null check.
        setDialog();
    }

    /**
     * Registered with LocalBroadcastManager in onResume and removed in onPause, so only broadcasts
     * sent inside this process while the activity is resumed reach it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or blank action is dropped, and an action the switch does not list falls
            // through without any effect.
            if (action == null || action.trim().equals(""))
                return;
            switch (action) {
                case "it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS":
                    // If the extra is missing, 2 is passed on as the state unchanged.
                    int state = intent.getIntExtra("EXTRA_BLUETOOTH_STATUS", 2);
                    ActivityBtController.this.onBluetoothStatusChanged(state);
                    break;
                case "it.bradavel.mysilcaremote.bluetooth.ACTION_REMOTE_STATUS":
                    // The remote status defaults to 0 when the extra is absent.
                    int status = intent.getIntExtra("EXTRA_REMOTE_STATUS", 0);
                    ActivityBtController.this.onRemoteStatusChanged(status);
                    break;
                case "it.bradavel.mysilcaremote.bluetooth.ACTION_SERIAL_NUMBER":
                    // getStringExtra returns null when the extra is absent, so onSerialNumber can
                    // receive null.
                    String serial = intent.getStringExtra("EXTRA_SERIAL_NUMBER");
                    ActivityBtController.this.onSerialNumber(serial);
                    break;
                case "it.bradavel.mysilcaremote.bluetooth.ACTION_ERROR_STATUS":
                    // A missing code arrives as 0, which has no case in onError and so shows the
                    // unknown-error text.
                    byte code = intent.getByteExtra("EXTRA_ERROR_CODE", (byte) 0);
                    ActivityBtController.this.onError(code);
                    break;
                case "it.bradavel.mysilcaremote.bluetooth.ACTION_CHECK_FREQUENCY":
                    // getByteArrayExtra returns null when the extra is absent, so onFrequencyCheck
                    // can receive null.
                    byte[] frequency = intent.getByteArrayExtra("EXTRA_DATA_FREQUENCY");
                    ActivityBtController.this.onFrequencyCheck(frequency);
                    break;
                case "it.bradavel.mysilcaremote.bluetooth.ACTION_UPLOAD_PROGRESS":
                    int progress = intent.getIntExtra("EXTRA_UPLOAD_PROGRESS", 0);
                    ActivityBtController.this.onProgressUpdate(progress);
                    break;
            }
        }
    };

    /**
     * Only the click listener is set here, so the button keeps the text defined in the dialog
     * layout.
     */
    private void setDialog() {
        dialog = new BradavelRemoteDialog(this);
        dialog.setButton(new CancelSearchClickListener(this));
    }

    private void showErrorDialog(@StringRes int error) {
        showErrorDialog(getString(error));
    }

    /**
     * Replaces the title, message and button on the shared dialog and shows it. A second error
     * therefore replaces the first rather than stacking. After this call the button exits through
     * DismissSearchClickListener, and nothing here restores the listener set in setDialog.
     */
    private void showErrorDialog(String errorMessage) {
        dialog.setTitle(R.string.dialog_title_error);
        dialog.setMessage(errorMessage);
        dialog.setButton(R.string.action_exit, new DismissSearchClickListener(this));
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed before the receiver is removed, so no error stays on screen while updates are
        // no longer being delivered.
        dialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Released on each pause; onResume fetches it again.
        bleManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        bleManager = BleManager.getInstance(this);

        // Every action the receiver's switch handles must be added here, or it is never delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_ERROR_STATUS");
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_BLUETOOTH_STATUS");
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_REMOTE_STATUS");
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_SERIAL_NUMBER");
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_CHECK_FREQUENCY");
        filter.addAction("it.bradavel.mysilcaremote.bluetooth.ACTION_UPLOAD_PROGRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onBluetoothStatusChanged(int state) {

    }

    @Override
    public void onError(byte error) {

        // Holds the string resource chosen for the device code; the switch assigns it on every
        // path except code 91.
        int errorDescription;
        // Codes are matched as signed bytes, and every case value is within 0 to 127. For example,
        // 0x15 (21) picks EC_FILD_LOCKED and shows it. Code 91 returns before any dialog is built.
        switch (error) {
            case 21: //0X15(21)
                errorDescription = R.string.EC_FILD_LOCKED;
                break;
            case 29://0X1D(29)
                errorDescription = R.string.EC_FILD_KD_A;
                break;
            case 30://0X1E(30)
                errorDescription = R.string.EC_FILD_KD_NA;
                break;
            case 1: //0X01(1)
                errorDescription = R.string.EC_FILD_BTOPEN;
                break;
            case 2: //0X02(2)
                errorDescription = R.string.EC_FILD_BTSETTING;
                break;
            case 3: //0X03(3)
                errorDescription = R.string.EC_FILD_NORESPONSE;
                break;
            case 4: //0X04(4)
                errorDescription = R.string.EC_FILD_FORMAT;
                break;
            case 5: //0X05(5)
                errorDescription = R.string.EC_FILD_CRC;
                break;
            case 6: //0X06(6)
                errorDescription = R.string.EC_FILD_STR;
                break;
            case 7: //0X07(7)
                errorDescription = R.string.EC_FILD_REPLY;
                break;
            case 8: //0X08(8)
                errorDescription = R.string.EC_FILD_FUC;
                break;
            case 9: //0X09(9)
                errorDescription = R.string.EC_FILD_LICENSE;
                break;
            case 10: //0X0A(10)
                errorDescription = R.string.EC_FILD_FILE;
                break;
            case 11: //0X0B(11)
                errorDescription = R.string.EC_FILD_FILEMAX;
                break;
            case 12://0X0C(12)
                errorDescription = R.string.EC_FILD_CMD;
                break;
            case 13: //0X0D(13)
                errorDescription = R.string.EC_FILD_PARAMETERSDATA;
                break;
            case 14://0X0E(14)
                errorDescription = R.string.EC_FILD_MAX;
                break;
            case 15: //0X0F(15)
                errorDescription = R.string.EC_FILD_NORMAL;
                break;
            case 19: //0X13(19)
                errorDescription = R.string.EC_FILD_LIC_POINT_LESS;
                break;
            case 20: //0X14(20)
                errorDescription = R.string.EC_FILD_LIC_KD_SAVE;
                break;
            case 22: //0X16(22)
                errorDescription = R.string.EC_FILD_NOPLIC;
                break;
            case 23: //0X17(23)
                errorDescription = R.string.EC_FILD_KDVER_HIGH;
                break;
            case 24: //0X18(24)
                errorDescription = R.string.EC_FILD_KDVER_LOW;
                break;
            case 25://0X19(25)
                errorDescription = R.string.EC_FILD_KD_LIMIT;
                break;
            case 39: //0X27(39)
                errorDescription = R.string.EC_FILD_KD_REMOTE_ERROR;
                break;
            case 31://0X1F(31)
                errorDescription = R.string.EC_FILD_KD_ERROR;
                break;
            case 17: //0X11(17)
                errorDescription = R.string.EC_FILD_NOKD;
                break;
            case 27: //0X1B(27)
                errorDescription = R.string.EC_FILD_KD_BATTERY;
                break;
            case 89: //0X59 89
                errorDescription = R.string.EC_FILD_KD_NOFIND_WIRELESS;
                break;
            case 88: //0X58 88
                errorDescription = R.string.EC_FILD_KD_CONNECT_WIRELESS;
                break;
            case 90: //0X5A 90
                errorDescription = R.string.EC_FILD_KD_IDENTITY_WIRELESS;
                break;
            case 92: //0X5C 92
                errorDescription = R.string.EC_FILD_KD_PRODUCE_TIMEOUT;
                break;
            case 91: //0X5B 91, no dialog is shown
                return;
            case 59://0X3B
                errorDescription = R.string.EC_FILD_NEWREMOTE;
                break;
            case 61: //0X3D
                errorDescription = R.string.EC_FILD_GENERAL_REMOTE;
                break;
            case 60: //0X3C
                errorDescription = R.string.EC_FILD_RF60_SERIES3;
                break;
            // Any unlisted code, including 0 and every negative byte, shows the generic
            // unknown-error text.
            default:
                errorDescription = R.string.EC_FILD_KD_unknown_error;
                break;
        }
        showErrorDialog(errorDescription);
    }

    /**
     * Empty hook that receives the upload progress from the receiver; subclasses override it.
     */
    @Override
    public void onProgressUpdate(int progress) {

    }

    /**
     * Empty hook that receives the frequency bytes, possibly null; subclasses override it.
     */
    @Override
    public void onFrequencyCheck(byte[] frequency) {

    }

    @Override
    public void onRemoteStatusChanged(int status) {

    }

    /**
     * Empty hook that receives the serial, possibly null; subclasses override it.
     */
    @Override
    public void onSerialNumber(String serial) {

    }
}
