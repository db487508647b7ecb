/*
 * Runs the KD side in a drawer layout. onCreate turns Bluetooth mode off, builds the drawer and
 * listens for the local OTG status broadcast. On a fresh start it also opens the home page and
 * starts the database update. The update reports through the UpdatesInterface callbacks, which all
 * drive one ProgressDialog, then hands over to the news download. errorUpdate replaces the dialog
 * with an error fragment whose buttons come back to onPositiveButton and onNegativeButton. The
 * detach broadcast ends the activity and opens the device type choice in a fresh task.
 */
package it.bradavel.mysilcaremote.otg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.fragment.CatalogueFragment;
import it.bradavel.mysilcaremote.fragment.FullSearchFragment;
import it.bradavel.mysilcaremote.fragment.HistoryReplacementKeysFragment;
import it.bradavel.mysilcaremote.fragment.HomeFragment;
import it.bradavel.mysilcaremote.fragment.LastReplacementKeysFragment;
import it.bradavel.mysilcaremote.fragment.NewsFragment;
import it.bradavel.mysilcaremote.fragment.UpdateFragment;
import it.bradavel.mysilcaremote.network.DownloadNews;
import it.bradavel.mysilcaremote.network.UpdateDb;
import it.bradavel.mysilcaremote.otg.beta.ListBrandsFragment;
import it.bradavel.mysilcaremote.otg.fragment.AdOneOtgFragment;
import it.bradavel.mysilcaremote.otg.fragment.CheckFrequencyOtgFragment;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;
import it.bradavel.mysilcaremote.utils.DialogErrors;

/**
 * Host of the KD (USB OTG) side, shaped like MainActivity: drawer, frame_content, database update
 * and news download for the KD serial.
 */
public class OtgActivity extends AppCompatActivityExt implements UpdateDb.UpdatesInterface, DialogErrors.OnClickDialogInterface {

    /**
     * Drawer position of the news page; the Yes button in downloadCompleted opens it.
     */
    private static final int NEWS_POSITION = 5;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Drawer titles by position. The switch in selectItem uses the same positions, so the array
     * order and the cases must agree.
     */
    private String[] mMenuTitles;
    private ProgressDialog mDialog;
    private DialogErrors dialogErrors;

    /**
     * Registered in onCreate and removed in onDestroy, so it receives status changes for the whole
     * life of the activity, including while it is stopped.
     */
    private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 7: device detached
            if (intent.getIntExtra(UsbManager.EXTRA_OTG_STATUS, 0) == 7) {
                Toast.makeText(context, R.string.label_device_detached, Toast.LENGTH_LONG).show();
                // NEW_TASK with CLEAR_TASK drops this task and starts the chooser as the only
                // activity of a new one.
                Intent home = new Intent(context, ChooseDeviceTypeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, where a retained UpdateFragment re-attaches and replays its
        // status into this dialog.
        mDialog = new ProgressDialog(this);
        super.onCreate(savedInstanceState);
        // Set on every creation, including recreation, so the app-wide flag shows the KD path
        // while this screen exists.
        App.getInstance().setBluetoothTypeSelected(false);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.DrawerToolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawerLayout);
        // The toggle draws the drawer icon in the toolbar. syncState matches it to the drawer's
        // current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        mMenuTitles = getResources().getStringArray(R.array.otg_drawer_items_array);
        mDrawerList = findViewById(R.id.leftDrawer);
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, mMenuTitles));
        // As in MainActivity, entries open only once the catalogue database exists.
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
            if (DatabaseHelper.getInstance(this).isTableExists())
                selectItem(position);
        });

        dialogErrors = new DialogErrors(this, this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDetachReceiver, new IntentFilter(UsbManager.OTG_CHANGE_STATUS));

        // Only on a first creation, so a rotation neither stacks a second page nor restarts the
        // update; the fragment manager restores the page shown.
        if (savedInstanceState == null) {
            selectItem(0);
            checkUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDetachReceiver);
    }

    /**
     * Position 0, and any position outside 1 to 8, shows HomeFragment.
     */
    private void selectItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1: fragment = new CatalogueFragment(); break;
            case 2: fragment = new FullSearchFragment(); break;
            case 3: fragment = new LastReplacementKeysFragment(); break;
            case 4: fragment = new HistoryReplacementKeysFragment(); break;
            case NEWS_POSITION: fragment = new NewsFragment(); break;
            case 6: fragment = new ListBrandsFragment(); break;
            case 7: fragment = new CheckFrequencyOtgFragment(); break;
            case 8: fragment = new AdOneOtgFragment(); break;
            default: fragment = new HomeFragment(); break;
        }
        // replace drops whatever page frame_content held.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        // Position 0 gets the app name instead of its drawer title. Any other position must exist
        // in mMenuTitles.
        setTitle(position == 0 ? getString(R.string.app_name) : mMenuTitles[position]);
        mDrawerLayout.closeDrawers();
    }

    /** Starts the update, or restarts it in the retained UpdateFragment, behind the progress dialog. */
    private void checkUpdates() {
        // Resets the dialog to a horizontal bar at 0 on every call, so a Retry after an error
        // starts from a clean bar.
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
        // Not cancelable, so Back cannot hide the dialog while the update runs.
        mDialog.setCancelable(false);
        mDialog.setMessage(getString(R.string.pd_download_db));
        mDialog.show();
        // Looked up by tag. On the first run none exists and a new one is added; on Retry the
        // existing one is reset and restarted rather than a second one added.
        UpdateFragment updateFragment = (UpdateFragment) getSupportFragmentManager().findFragmentByTag(UpdateFragment.TAG);
        if (updateFragment == null) {
            getSupportFragmentManager().beginTransaction().add(new UpdateFragment(), UpdateFragment.TAG).commit();
        } else {
            updateFragment.reset();
            updateFragment.startDownload();
        }
    }

    @Override
    public void checkForUpdates() {
        mDialog.setMessage(getString(R.string.pd_search_updates));
        // The dialog may be hidden when this callback arrives; it is shown again then.
        if (!mDialog.isShowing())
            mDialog.show();
    }

    @Override
    public void updateProgress(int progress) {
        // With the default maximum of 100, a progress of 50 fills half the bar.
        mDialog.setProgress(progress);
    }

    @Override
    public void downloadZip() {
        // Back to a determinate bar from 0; the message stays the one set earlier.
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
    }

    @Override
    public void unzipFiles() {
        // Fills the bar, then switches to an indeterminate display while unzipping.
        mDialog.setProgress(100);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.pd_unzip_db));
    }

    @Override
    public void downloadImages() {
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
        mDialog.setMessage(getString(R.string.pd_download_images));
    }

    @Override
    public void downloadCompleted() {
        // The same dialog, now indeterminate, stays up while the news is downloaded.
        mDialog.setMessage("Download news");
        mDialog.setIndeterminate(true);
        mDialog.show();
        // DownloadNews gets the same dialog. The lambda is its done callback, and it is skipped if
        // the activity is finishing.
        new DownloadNews(this, mDialog, () -> {
            if (!isFinishing())
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_news_available)
                        .setPositiveButton(R.string.yes, (dialog, which) -> selectItem(NEWS_POSITION))
                        .setNegativeButton(R.string.no, null)
                        .show();
        }).execute();
    }

    @Override
    public void errorUpdate(int errorCode) {
        // The progress dialog goes before the error fragment appears. DialogErrors was built with
        // this activity as listener, so its buttons come back here with the code.
        mDialog.dismiss();
        dialogErrors.switchError(errorCode).show(getSupportFragmentManager(), "fragment_dialog");
    }

    @Override
    public void onPositiveButton(int errorCode) {
        // Retry reruns checkUpdates, which shows the dialog again and restarts the existing
        // UpdateFragment or adds a new one.
        checkUpdates();
    }

    @Override
    public void onNegativeButton(int errorCode) {
        // As in MainActivity, declining keeps the screen only when an update is already on the
        // device.
        if (errorCode != Constants.WEB_API_DOWNLOAD_ERROR || !App.getInstance().updateIsDownloaded())
            finish();
    }
}
