/*
 * Hosts the main screen: a navigation drawer that swaps content fragments, plus the Bluetooth
 * device, registration and database update flow behind it. onCreate builds the drawer and error
 * dialogs, then opens the device scan when BleManager has no stored MAC address. A successful scan
 * connects to the chosen device. The serial number reported by the base class triggers a
 * registration check, online through LoginRegistrationManager or offline through LogsStatsHelper.
 * A registered device starts the update download, whose UpdatesInterface callbacks all drive the
 * single shared ProgressDialog mDialog, and a completed download goes on to fetch news.
 */
package it.bradavel.mysilcaremote.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import app.listeners.keydetail.DeviceRegisteredHandler;
import app.listeners.keydetail.ErrorCodeAction;
import app.listeners.keydetail.FinishOnClickListener;
import app.listeners.keydetail.LocationPermissionClickListener;
import app.listeners.keydetail.MainDismissListener;
import app.listeners.keydetail.MainErrorHandler;
import app.listeners.keydetail.MainRegisteredAction;
import app.listeners.keydetail.NewsDownloadCallback;
import app.listeners.keydetail.OnDismissNoOpListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.adapter.MenuDrawerItemCustomAdapter;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.fragment.AdOneFragment;
import it.bradavel.mysilcaremote.fragment.CatalogueFragment;
import it.bradavel.mysilcaremote.fragment.CheckFrequencyFragment;
import it.bradavel.mysilcaremote.fragment.FullSearchFragment;
import it.bradavel.mysilcaremote.fragment.HistoryReplacementKeysFragment;
import it.bradavel.mysilcaremote.fragment.HomeFragment;
import it.bradavel.mysilcaremote.fragment.LastReplacementKeysFragment;
import it.bradavel.mysilcaremote.fragment.NewsFragment;
import it.bradavel.mysilcaremote.fragment.PdfFragment;
import it.bradavel.mysilcaremote.fragment.UpdateFragment;
import it.bradavel.mysilcaremote.model.NavDrawerElement;
import it.bradavel.mysilcaremote.network.CheckConnection;
import it.bradavel.mysilcaremote.network.DownloadNews;
import it.bradavel.mysilcaremote.network.LoginRegistrationManager;
import it.bradavel.mysilcaremote.network.UpdateDb;
import it.bradavel.mysilcaremote.utils.ActivityBtController;
import it.bradavel.mysilcaremote.utils.DialogErrors;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends ActivityBtController implements UpdateDb.UpdatesInterface
{

    private final String TAG = getClass().getSimpleName();

    private final String TAG_WEB_API = "WebApi";
    private final String fragment_dialog = "fragment_dialog";

    /**
     * Saved-state keys that let onCreate restore the drawer position and action bar title after
     * recreation.
     */
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    private static final String BUNDLE_MENU_POSITION = "BUNDLE_MENU_POSITION";
    /**
     * Drawer index of the home screen, which is also the only position that can be shown without a
     * connected device.
     */
    public static final int defaultPosition = 0;

    /***
     * ATTRIBUTES
     *************************************************************************************************/

    private LoginRegistrationManager mLoginRegistrationManager;
    public ActionBarDrawerToggle drawerToggle;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerLayoutMenu;
    private ListView mDrawerList;
    public MenuDrawerItemCustomAdapter menuAdapter;
    /**
     * Normal and highlighted icon arrays, both read by drawer position, so their order must match
     * menu_drawer_items_array.
     */
    private TypedArray mNavMenuIcons;
    private TypedArray mNavMenuIconsRollover;
    private NavDrawerElement[] mNavDrawerItems;
    private String[] mMenuDrawerItemTitles;
    private CharSequence mTitle;

    private Context mContext;
    public DialogErrors dialogErrors;
    private ProgressDialog mDialog;

    /**
     * Last position passed to selectItem, saved in onSaveInstanceState and restored in onCreate to
     * highlight the same drawer entry.
     */
    private int mMenuPosition;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult switch on to tell the
     * scan, registration, location and storage flows apart.
     */
    private static final int REQUEST_CODE_DEVICE_SCAN = 100;
    private static final int REQUEST_CODE_REGISTRATION = 200;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    private static final int EXTERNAL_STORAGE_REQUEST_CODE = 144;

    /**
     * Headless fragment found by the tag "UpdateFragment"; when it is non-null and downloading, a
     * Bluetooth disconnect neither closes mDialog nor reopens the scan.
     */
    private UpdateFragment mUpdateFragment;

    private String macAddress = "";
    /**
     * Set when the device reports connected; onResume uses it to reopen the scan only after a
     * connection that has since been lost.
     */
    private boolean alreadyConnect = false;
    /**
     * One-shot flag read from the launching intent and cleared in onResume after it has opened the
     * scan.
     */
    private boolean fromDetailDisconnected = false;

    /**
     * True for 2000 ms after a first back press; a second press inside that window exits.
     */
    private Boolean doubleBackToExitPressedOnce = false;


    /***
     * METHODS
     *************************************************************************************************/

    private void setUpdateFragment()
    {
        // Reuses an existing update fragment found by tag, so a download that is already running
        // is not started twice; otherwise it adds a new one with no container view, so it has no
        // UI.
        FragmentManager fm = getSupportFragmentManager();
        mUpdateFragment = (UpdateFragment) fm.findFragmentByTag("UpdateFragment");
        if (mUpdateFragment == null)
        {
            mUpdateFragment = new UpdateFragment();
            fm.beginTransaction()
                    .add(mUpdateFragment, "UpdateFragment")
                    .commit();


        }
        else
        {
            // With a finished download the dialog opened by checkUpdates is closed at once; an
            // unfinished one is reset and restarted so progress begins again at zero.
            if (mUpdateFragment.isCompleted())
            {
                mDialog.dismiss();

                // Hands screen orientation back to the system; the same call ends every success,
                // error and offline branch of the update and registration flow.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            } else
            {
                mUpdateFragment.reset();

                mUpdateFragment.startDownload();
            }
        }
    }

    /**
     * Progress callback of the update download, applied to mDialog while it is in the determinate
     * state set by downloadZip or downloadImages.
     */
    @Override
    public void updateProgress(int progress)
    {
        mDialog.setProgress(progress);
    }

    @Override
    public void errorUpdate(int errorCode)
    {
        // switchError picks the dialog for the code; its buttons come back to the
        // OnClickDialogInterface built in onCreate, where the default positive branch retries
        // checkUpdates.
        dialogErrors
                .switchError(errorCode)
                .show(getSupportFragmentManager(), fragment_dialog);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void downloadCompleted()
    {
        // The same ProgressDialog is closed and reopened as an indeterminate spinner, so the news
        // download reuses the object that showed database progress.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        mDialog.setMessage("Download news");
        mDialog.setIndeterminate(true);
        mDialog.show();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // DownloadNews receives mDialog so it can drive the spinner, and the callback receives the
        // alert builder and this activity for what comes after the news fetch.
        new DownloadNews(this.mContext,mDialog,new NewsDownloadCallback(MainActivity.this,alertDialog)).execute();
    }



    @Override
    public void onSerialNumber(String response)
    {
        // The superclass handles the serial number first, and the dialog is shown before the
        // branch so both the online and offline paths start with it visible.
        super.onSerialNumber(response);
        showProgressDialog(R.string.pd_check_registration_status);

        // Online, the status check runs on the IO scheduler and its result or error is delivered
        // on the main thread to the action and error handlers built with this activity.
        if (CheckConnection.CheckConnectivity())
        {
            mLoginRegistrationManager
                    .checkDeviceRegistrationStatus()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new MainRegisteredAction(this),
                            new MainErrorHandler(this));

        }
        else
        {
            if (mDialog != null)
                mDialog.dismiss();

            // Offline, only a serial number already stored in LogsStatsHelper counts as
            // registered; an unknown one shows the not-registered dialog, whose positive button
            // retries the check.
            if ((!LogsStatsHelper.getInstance(mContext).isDeviceAlreadyRegistered(response)))
                dialogErrors
                        .deviceNotRegister()
                        .show(getSupportFragmentManager(), fragment_dialog);

            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }





    private void checkUpdates()
    {
        // Closing a showing dialog before replacing the reference avoids leaving an earlier dialog
        // on screen that nothing can dismiss.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        // The dialog must exist before setUpdateFragment runs, because its completed branch and
        // every UpdatesInterface callback write to mDialog.
        mDialog = new ProgressDialog(this.mContext);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setCancelable(false);
        mDialog.setTitle("");
        mDialog.setMessage(getString(R.string.pd_download_db));
        mDialog.show();
        setUpdateFragment();
    }

    @Override
    public void checkForUpdates()
    {

        // Turns the dialog into the search-for-updates state and shows it only if it is hidden, so
        // a repeated call does not stack a second show.
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.pd_search_updates));

        if (!mDialog.isShowing())
            mDialog.show();
    }

    @Override
    public void downloadZip()
    {
        // Switches to a determinate bar at 0 so updateProgress values show as a percentage of the
        // archive download.
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
    }

    @Override
    public void unzipFiles()
    {
        // Fills the bar to 100 before going indeterminate, because unzipping reports no progress
        // of its own.
        mDialog.setProgress(100);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(mContext.getString(R.string.pd_unzip_db));
    }

    @Override
    public void downloadImages()
    {
        // Image download restarts a determinate bar at 0 with its own message, reusing the same
        // dialog.
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
        mDialog.setMessage(mContext.getString(R.string.pd_download_images));
    }

    public void deviceIsRegistered()
    {
        mDialog.dismiss();

        // Records the serial number from BleManager, with an empty first argument, so the offline
        // check in onSerialNumber later accepts this device without the network.
        LogsStatsHelper
                .getInstance(mContext)
                .addDevice("", BleManager.getInstance(getApplicationContext()).getSerialNumber());

        // A registered device goes straight on to the database update.
        checkUpdates();

    }

    public void deviceNotRegistered()
    {
        mDialog.dismiss();
        // The result comes back to onActivityResult under REQUEST_CODE_REGISTRATION.
        startActivityForResult(new Intent(mContext, RegistrationActivity.class), REQUEST_CODE_REGISTRATION);
    }

    public void error(int code)
    {
        mDialog.dismiss();
        // Closes the progress dialog before showing the error dialog for the code.
        dialogErrors.switchError(code).show(getSupportFragmentManager(), fragment_dialog);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askForPermission()
    {
        // Only write access is requested, and the result is handled under
        // EXTERNAL_STORAGE_REQUEST_CODE in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_CODE);
    }

    /** Check the permissions to read and write the external storage.
     *
     */
    private boolean checkWriteExternalPermissions()
    {
        // Below Android M permissions are granted at install, so the method returns true; from M
        // on both read and write must be granted for it to return true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_DEVICE_SCAN:
            {
                switch (resultCode)
                {
                    case RESULT_OK:
                    {
                        // A successful scan first resets the content to home, so the fragment
                        // shown during connection does not depend on the disconnected device.
                        selectItem(defaultPosition);

                        // A fresh non-cancelable dialog shows the connecting message until
                        // onBluetoothStatusChanged reports status 1 and closes it.
                        mDialog = new ProgressDialog(mContext);
                        mDialog.setCancelable(false);
                        showProgressDialog(R.string.pd_connect_to_device);

                        // The scan activity returns the chosen device address in the MAC_ADDRESS
                        // extra, and it is kept in macAddress before connecting.
                        macAddress = data.getExtras().getString("MAC_ADDRESS");

                        if (bleManager == null)
                            bleManager = BleManager.getInstance(this);

                        bleManager.connect(macAddress);
                    }
                    break;

                    default:
                        // Any result other than RESULT_OK, such as backing out of the scan, closes
                        // this activity.
                        finish();
                        break;
                }
            }
            break;

            case REQUEST_CODE_REGISTRATION:
            {
                // A completed registration still needs the email confirmed; an abandoned one shows
                // the must-register dialog, whose positive button reopens registration.
                if (resultCode == RESULT_OK)
                    dialogErrors.needofConfirmEmail().show(getSupportFragmentManager(), "fragment dialog");
                else
                    dialogErrors.needOfRegister().show(getSupportFragmentManager(), "fragment dialog");

            }
            break;
        }
    }

    @Override
    public void onBluetoothStatusChanged(int status)
    {
        super.onBluetoothStatusChanged(status);
        // Status 1 means connected and 2 disconnected, as the case comments say; any other value
        // only reaches the superclass.
        switch (status)
        {
            // device connected
            case 1:

                if (mDialog != null)
                    mDialog.dismiss();

                Snackbar sb = Snackbar.make(findViewById(R.id.frame_content), R.string.snack_device_connected, Snackbar.LENGTH_LONG);
                sb.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                sb.show();

                // Marks that a connection existed, so a later loss seen in onResume reopens the
                // scan.
                alreadyConnect = true;

                break;

            // device disconnected
            case 2:

                // A running update download keeps its progress dialog open even if the device
                // drops.
                if(mDialog != null && (mUpdateFragment == null || !mUpdateFragment.isDownloading()))
                    mDialog.dismiss();

                Snackbar sb1 = Snackbar.make(findViewById(R.id.frame_content), R.string.snack_device_disconnect, Snackbar.LENGTH_LONG);
                sb1.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                sb1.show();

                // The scan reopens unless a download is running; for example, with the update
                // already downloaded and no update fragment, neither branch opens the scan and the
                // user stays on the current screen.
                if (!App.getInstance().updateIsDownloaded() && ( mUpdateFragment == null || !mUpdateFragment.isDownloading()) )
                {
                    Intent intent = new Intent(mContext, ScanBleDeviceActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);

                    alreadyConnect = false;

                }
                else
                {
                    if (mUpdateFragment != null && !mUpdateFragment.isDownloading())
                    {
                        Intent intent = new Intent(mContext, ScanBleDeviceActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);

                        alreadyConnect = false;
                    }

                }
                break;

        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // mContext must be set before anything below uses it, including the dialogs and fragments
        // created here.
        mContext = this;

        App.getInstance().setBluetoothTypeSelected(true);

        Intent intent = getIntent();

        // Only the presence of the extra matters, not its value; onResume acts on it once.
        fromDetailDisconnected = intent.hasExtra("DISCONNECTION_FROM_DETAIL");

        //TOOLBAR
        Toolbar toolbar = findViewById(R.id.DrawerToolbar);
        setSupportActionBar(toolbar);

        // On recreation the saved drawer position and title replace the defaults; a missing title
        // falls back to the current title.
        if (savedInstanceState != null)
        {
            mMenuPosition = savedInstanceState.getInt(BUNDLE_MENU_POSITION, 0);
            setTitle(savedInstanceState.getString(BUNDLE_TITLE, getTitle().toString()));
        }

        bleManager = BleManager.getInstance(this);
        // Titles must be loaded before initMenu, which sizes the drawer items from this array.
        mMenuDrawerItemTitles = getResources().getStringArray(R.array.menu_drawer_items_array);
        mDrawerLayoutMenu = findViewById(R.id.drawerLayoutMenu);

        initMenu();

        menuAdapter = new MenuDrawerItemCustomAdapter(this, R.layout.listview_menu_item_row, mNavDrawerItems);
        // The adapter must exist before setMenuSelection, which rebuilds the items and notifies
        // it.
        setMenuSelection(mMenuPosition);

        mDrawerList = findViewById(R.id.leftDrawer);
        mDrawerList.setAdapter(menuAdapter);

        // A tap navigates only if DatabaseHelper reports its tables present; an SQLiteException is
        // read as a missing database, so the download restarts and the drawer falls back to home.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try{

                    if(DatabaseHelper.getInstance(mContext).isTableExists())
                        selectItem(position);

                }catch (SQLiteException ex)
                {
                    if(mUpdateFragment != null)
                        mUpdateFragment.reset();

                    checkUpdates();
                    mDrawerList.setItemChecked(defaultPosition, true);
                    mDrawerList.setSelection(defaultPosition);
                    setMenuSelection(defaultPosition);

                    if (mDrawerLayout != null)
                        mDrawerLayout.closeDrawer(mDrawerLayoutMenu);
                }

            }
        });

        // The layout may have no DrawerLayout, so every drawer action below is guarded by a null
        // check.
        mDrawerLayout = findViewById(R.id.drawerLayout);

        if (mDrawerLayout != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            drawerToggle = new ActionBarDrawerToggle(
                    this,                   /* host Activity */
                    mDrawerLayout,          /* DrawerLayout object */
                    toolbar,                /* nav drawer icon to replace 'Up' caret */
                    R.string.drawer_open,   /* "open drawer" description */
                    R.string.drawer_close   /* "close drawer" description */
            )
            {
                /** Called when a drawer has settled in a completely closed state.*/
                public void onDrawerClosed(View view)
                {
                    super.onDrawerClosed(view);

                    // Restores the title kept by setTitle once the drawer is closed.
                    getSupportActionBar().setTitle(mTitle);
                }

                /** Called when a drawer has settled in a completely open state.*/
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                }
            };

            mDrawerLayout.addDrawerListener(drawerToggle);
            // Syncs the toggle icon with the drawer's open or closed state.
            drawerToggle.syncState();
        }

        mLoginRegistrationManager = new LoginRegistrationManager(this);

        // Each button of every error dialog lands here, and the button plus the error code decide
        // the recovery step.
        dialogErrors = new DialogErrors(mContext, new DialogErrors.OnClickDialogInterface()
        {
            @Override
            public void onPositiveButton(int errorCode)
            {
                if (mDialog != null)
                    mDialog.dismiss();

                // Code 1 rescans for a device, codes 2 and 7 re-check registration, code 6 opens
                // the registration, and any other code retries the update download. With no
                // connectivity, that retry reports error 9 instead.
                switch (errorCode)
                {
                    // reconnect: scan for the device again
                    case Constants.WEB_API_ERROR_DEVICE_NOT_VALID:
                        BleManager.getInstance(getApplicationContext()).disconnect();
                        startActivityForResult(new Intent(mContext, ScanBleDeviceActivity.class), REQUEST_CODE_DEVICE_SCAN);
                        break;

                    case Constants.WEB_API_NEED_OF_REGISTATION:
                        startActivityForResult(new Intent(mContext, RegistrationActivity.class), REQUEST_CODE_REGISTRATION);
                        break;

                    // check again the registration status of the device
                    case Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED:
                    case Constants.WEB_API_NOT_REGISTER:
                        if (CheckConnection.CheckConnectivity())
                        {
                            showProgressDialog(R.string.pd_check_registration_status);

                            mLoginRegistrationManager
                                    .checkDeviceRegistrationStatus()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new DeviceRegisteredHandler(MainActivity.this), new ErrorCodeAction(MainActivity.this));
                        }
                        else
                            dialogErrors.deviceNotRegister().show(getSupportFragmentManager(), fragment_dialog);

                        break;

                    default:
                        if (CheckConnection.CheckConnectivity())
                            checkUpdates();
                        else
                            errorUpdate(Constants.ERROR_NO_CONNECTION);

                        break;
                }
            }

            @Override
            public void onNegativeButton(int errorCode)
            {
                if (mDialog != null)
                    mDialog.dismiss();

                // A download error after an update is already on the device only closes the
                // dialog; every other negative answer disconnects the device and closes the
                // activity.
                if(errorCode == Constants.WEB_API_DOWNLOAD_ERROR && App.getInstance().updateIsDownloaded())
                    return;

                else
                {
                    bleManager.disconnect();
                    finish();
                }

            }

        });

        // Only a fresh start selects home; after recreation the fragment manager restores the
        // shown fragment.
        if (savedInstanceState == null)
            selectItem(defaultPosition);

        //Verifica se prima volta
        if (!bleManager.hasMacAddress())
        {
            // With no stored device address the scan opens at once.
            openScanDevices();
        }
    }

    public void openScanDevices()
    {
        // From Android M the BLE scan needs fine location, so the scan opens only after the
        // permission is granted; otherwise a dialog explains it and asks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(true);
                builder.setMessage(R.string.message_enable_gps);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The answer arrives in onRequestPermissionsResult under
                        // PERMISSION_REQUEST_FINE_LOCATION, which opens the scan on a grant.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    }
                });
                builder.create().show();
            }
            else
            {
                Intent intent = new Intent(this, ScanBleDeviceActivity.class);
                startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);

            }
        }
        else
        {
            Intent intent = new Intent(this, ScanBleDeviceActivity.class);
            startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case EXTERNAL_STORAGE_REQUEST_CODE:

                // A storage grant retries position 8, so the tutorial opens now that
                // checkWriteExternalPermissions can pass; a denial only explains that the tutorial
                // PDF cannot be shown.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    selectItem(8);

                else
                {
                    new AlertDialog.Builder(this)
                            .setMessage("Since external storage has not been granted, this app will not be able to show the pdf of tutorial.")
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(OnDismissNoOpListener.INSTANCE)
                            .show();
                }

                break;

            case PERMISSION_REQUEST_FINE_LOCATION:
                // A denied location permission, or a request interrupted before an answer (empty
                // results), offers to finish the activity or to ask again, through the listeners
                // below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intent = new Intent(this, ScanBleDeviceActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);
                }
                else
                {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.message_search_devices_permission)
                            .setPositiveButton(R.string.yes, new FinishOnClickListener(MainActivity.this))
                            .setNegativeButton(R.string.no, new LocationPermissionClickListener(MainActivity.this))
                            .setOnDismissListener(MainDismissListener.INSTANCE)
                            .show();
                }

                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The first press sets the flag and a Handler clears it after 2000 ms; a second press
        // inside that window takes the exit branch.
        if (!doubleBackToExitPressedOnce)
        {
            doubleBackToExitPressedOnce = true;

            Toast.makeText(this, R.string.mess_double_click_exit, Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);

        }
        else
        {
            // Exiting drops the Bluetooth connection and forgets the address before the default
            // back handling closes the activity.
            bleManager.disconnect();
            macAddress = "";
            super.onBackPressed();
        }
    }

    /***
     * LIFECYCLE
     *************************************************************************************************/

    @Override
    public void onResume()
    {
        super.onResume();

        // An activity started with the disconnection extra opens the scan as soon as it is
        // visible.
        if(fromDetailDisconnected)
        {
            Intent intent = new Intent(mContext, ScanBleDeviceActivity.class);
            startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);

            fromDetailDisconnected = false;
        }

        // A link lost while away from this screen, after a connection had been made, reopens the
        // scan and clears the stored address.
        if (!bleManager.isConnected() && alreadyConnect)
        {
            Intent intent = new Intent(mContext, ScanBleDeviceActivity.class);
            startActivityForResult(intent, REQUEST_CODE_DEVICE_SCAN);

            alreadyConnect = false;
            macAddress = "";


        }

    }


    /***
     * UTILITY
     *************************************************************************************************/

    /** initiate the Drawer Menu.
     *
     */
    private void initMenu()
    {
        // Both icon arrays are kept as fields because setMenuSelection reads them again on each
        // selection.
        mNavMenuIcons = this.getResources().obtainTypedArray(R.array.nav_drawer_array_icons);
        mNavMenuIconsRollover = this.getResources().obtainTypedArray(R.array.nav_drawer_array_icons_rollover);

        mNavDrawerItems = new NavDrawerElement[mMenuDrawerItemTitles.length];
        // Home starts highlighted: white text and the rollover home icon; each other entry gets
        // the normal color and icon at its own index, or -1 if none is found.
        mNavDrawerItems[0] = new NavDrawerElement(mMenuDrawerItemTitles[0], R.color.colorWhite, R.drawable.ic_drawer_home_rollover);

        for (int i = 1; i < mMenuDrawerItemTitles.length; i++)
            mNavDrawerItems[i] = new NavDrawerElement(mMenuDrawerItemTitles[i], R.color.colorMenuItemText, mNavMenuIcons.getResourceId(i, -1));
    }

    /** Select item in drawer menu.
     *
     * @param position
     */
    private void selectItem(int position)
    {
        // The title defaults to the drawer label; only home replaces it with the app name.
        String title = mMenuDrawerItemTitles[position];

        Fragment fragment = null;

        // The tutorial PDF lives in the framework fragment manager, so replacing the support
        // fragment alone would leave it over the new content; it is removed before every switch.
        android.app.Fragment pdfFragment = getFragmentManager().findFragmentByTag("PdfFragment");
        if (pdfFragment != null)
            getFragmentManager().beginTransaction().remove(pdfFragment).commit();

        switch (position)
        {
            case 0:// HOME
                fragment = new HomeFragment();
                title = getString(R.string.app_name);
                break;

            case 1://CATALOG
                fragment = new CatalogueFragment();
                break;

            case 2://SEARCH BY CODE
                fragment = new FullSearchFragment();
                break;

            case 3://LAST REPLACEMENTS KEY
                fragment = new LastReplacementKeysFragment();
                break;

            case 4://REPLACEMENTS KEY HISTORY
                fragment = new HistoryReplacementKeysFragment();
                break;

            case 5://NEWS
                fragment = new NewsFragment();
                break;

            case 6://CHECK FREQUENCY
                fragment = new CheckFrequencyFragment();
                break;

            case 7://AD ONE
                fragment = new AdOneFragment();
                break;

            case 8://TUTORIAL
                // Without storage access the method returns before any state changes; the
                // permission result calls selectItem(8) again.
                if (!checkWriteExternalPermissions())
                {
                    askForPermission();
                    return;
                }
                // PdfFragment is a framework fragment: an empty support fragment clears the container.
                fragment = new Fragment();
                getFragmentManager().beginTransaction().add(R.id.frame_content, new PdfFragment(), "PdfFragment").commit();
                break;

            // An unknown position leaves fragment null, so nothing is replaced, but mMenuPosition
            // and the scan check below still run.
            default:
                break;
        }

        // The drawer check, title, highlight and drawer closing happen only when content was
        // actually replaced.
        if (fragment != null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
            mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);

            setTitle(title);
            setMenuSelection(position);

            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(mDrawerLayoutMenu);
        }

        mMenuPosition = position;
        // Any screen other than home needs the device; for example, choosing position 1 while
        // disconnected shows the catalogue and opens the scan over it.
        if ((bleManager != null && !bleManager.isConnected()) && position != defaultPosition)
        {
            startActivityForResult(new Intent(mContext, ScanBleDeviceActivity.class), REQUEST_CODE_DEVICE_SCAN);

            alreadyConnect = false;

        }

    }

    /** Set the drawer menu item selected.
     *
     * @param position
     */
    private void setMenuSelection(int position)
    {
        // Every item is rebuilt in the normal style first, so only one entry is highlighted; the
        // chosen one then gets white text and its icon from the rollover array.
        for (int i = 0; i < mMenuDrawerItemTitles.length; i++)
            mNavDrawerItems[i] = new NavDrawerElement(mMenuDrawerItemTitles[i], R.color.colorMenuItemText, mNavMenuIcons.getResourceId(i, -1));

        mNavDrawerItems[position] = new NavDrawerElement(mMenuDrawerItemTitles[position], R.color.colorWhite, mNavMenuIconsRollover.getResourceId(position, -1));
        menuAdapter.notifyDataSetChanged();
    }

    /** Show progress dialog.
     *
     * @param resMessage
     */
    private void showProgressDialog(int resMessage)
    {
        // Creates the dialog only when none exists; otherwise it reuses the current one, in
        // whatever progress style it was last given.
        if (mDialog == null)
            mDialog = new ProgressDialog(mContext);

        mDialog.setCancelable(false);
        mDialog.setMessage(getString(resMessage));
        mDialog.show();
    }

    /** Set the title of action bar.
     * @param title
     */
    @Override
    public void setTitle(CharSequence title)
    {
        // mTitle is kept so onDrawerClosed and onSaveInstanceState can restore the same title
        // later.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /** Save the instance when the fragment change or status of activity.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Title and drawer position are the only UI state restored in onCreate; the shown fragment
        // is restored by the fragment manager.
        outState.putString(BUNDLE_TITLE, mTitle.toString());
        outState.putInt(BUNDLE_MENU_POSITION, mMenuPosition);
    }

    /**
     * Has the shape of a dialog click handler; both arguments are ignored and the news screen at
     * drawer position 5 opens.
     */
    public void selectNewsItem(DialogInterface dialog, int which)
    {
        selectItem(5);
    }
}
