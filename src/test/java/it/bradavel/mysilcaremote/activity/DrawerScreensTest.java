package it.bradavel.mysilcaremote.activity;

import static it.bradavel.mysilcaremote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.spp.BleController;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.data.room.entity.News;
import it.bradavel.mysilcaremote.fragment.CatalogueFragment;
import it.bradavel.mysilcaremote.fragment.FullSearchFragment;
import it.bradavel.mysilcaremote.model.KeyModel;
import it.bradavel.mysilcaremote.model.LogModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's screens of the Bluetooth flow, each reached from a connected MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest extends WithServer {

    /**
     * The programmer's serial. freshApp hands it to the app before each test, and it is registered
     * with the server once per class.
     */
    private static final String SERIAL = "0A0B0C10";
    /**
     * The connected MainActivity of the running test, rebuilt before each one.
     */
    private MainActivity main;

    @BeforeClass
    public static void registerSerial() {
        // WithServer's class setup runs first, so the server already exists here. The registration
        // lasts for the whole class.
        server.registerSerial(SERIAL);
    }

    /** Connected and registered: the catalogue and the news are installed, the news offer declined. */
    @Before
    public void connect() {
        // Singletons left by the previous test would carry its receivers and snackbars into this
        // one.
        freshApp(SERIAL);
        main = connectedMain();
        // Declining the news offer leaves no dialog over the screens under test.
        click(waitDialog(main, R.string.dialog_news_available), DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Taps the drawer entry and returns the fragment in the content frame. Position and id are
     * passed the same.
     */
    private Fragment open(int entry) {
        ((ListView) main.findViewById(R.id.leftDrawer)).performItemClick(null, entry, entry);
        // run(0) lets the fragment transaction posted by the tap take effect before the lookup.
        run(0);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    private static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Takes the next start off the queue and fails unless it targets the expected class. Each
     * later call therefore sees the start after it.
     */
    private static Intent started(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void catalogueGoesFromBrandToRegionToModelToTheKeyOfTheChosenBrand() {
        // Entry 1 is the catalogue.
        CatalogueFragment catalogue = (CatalogueFragment) open(1);
        ((ListView) catalogue.getView().findViewById(R.id.listViewBrands))
                .performItemClick(null, catalogue.brandList.indexOf("VOLKSWAGEN"), 0);
        // Each list level starts ListAutoModelsActivity again; it is built here from the intent
        // the previous level started.
        Activity regions = Robolectric.buildActivity(ListAutoModelsActivity.class, started(main, ListAutoModelsActivity.class)).setup().get();
        // The brand's first level lists regions.
        assertEquals("EUROPE", list(regions, R.id.listView_catalogue).getAdapter().getItem(0));
        list(regions, R.id.listView_catalogue).performItemClick(null, 0, 0);

        Activity models = Robolectric.buildActivity(ListAutoModelsActivity.class, started(regions, ListAutoModelsActivity.class)).setup().get();
        // The region's level lists the models, newest first in this catalogue.
        assertEquals("GOLF VII (2013 - 2020)", list(models, R.id.listView_catalogue).getAdapter().getItem(0));
        list(models, R.id.listView_catalogue).performItemClick(null, 0, 0);

        // One key for the model: its detail opens at once, Bradavel's for brand 0, Ilco's for 1.
        Intent keys = started(models, ListCatalogueKeys.class);
        ListCatalogueKeys one = Robolectric.buildActivity(ListCatalogueKeys.class, keys).setup().get();
        // Brand 0 opens Bradavel's detail page for the model's only key, 1001.
        assertEquals(1001, started(one, KeyDetailBradavel.class).getIntExtra("KEY_ID", -1));
        // With one key, the list finishes itself after starting the detail page, so Back skips it.
        assertTrue(one.isFinishing());
        // The same intent is built again after the brand changes, so only the brand decides which
        // detail class opens.
        App.getInstance().setBrand(1);
        one = Robolectric.buildActivity(ListCatalogueKeys.class, keys).setup().get();
        assertEquals(1001, started(one, KeyDetailIlco.class).getIntExtra("KEY_ID", -1));
    }

    /** Picks text in the list of the picker dialog last shown. */
    private static void pick(String text) {
        // The picker's list is the first child of the dialog's custom frame. Every row with the
        // matching text is clicked, then run(0) applies the pick.
        ListView options = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (text.equals(options.getAdapter().getItem(i)))
                options.performItemClick(null, i, i);
        run(0);
    }

    @Test
    public void searchByCodeListsTheMatchingKeysAndOpensOne() {
        FullSearchFragment search = (FullSearchFragment) open(2);
        // Opens the frequency picker, whose rows are the frequencies as text.
        search.frequencyLayout.performClick();
        pick("315");
        search.searchButton.performClick();
        // A search with results starts ListCatalogueKeys carrying the keys as a parcelable list
        // under LIST_KEYS.
        Intent results = started(main, ListCatalogueKeys.class);
        ArrayList<KeyModel> keys = results.getParcelableArrayListExtra("LIST_KEYS");
        // Two catalogue keys match 315.
        assertEquals(2, keys.size());

        ListCatalogueKeys list = Robolectric.buildActivity(ListCatalogueKeys.class, results).setup().get();
        assertEquals(2, list(list, R.id.listView_catalogue).getAdapter().getCount());
        list(list, R.id.listView_catalogue).performItemClick(null, 1, 1);
        // The second row opens the detail page of the second key passed in.
        assertEquals(keys.get(1).getmId(), started(list, KeyDetailBradavel.class).getIntExtra("KEY_ID", -1));
    }

    @Test
    public void searchRefusesEmptyFieldsAndPickersOutOfOrderAndSaysWhenNothingMatches() {
        FullSearchFragment search = (FullSearchFragment) open(2);
        // saysAfter first waits 3 s so any earlier snackbar has timed out; otherwise the new one
        // could be queued and then dropped.
        assertTrue(saysAfter(main, search.searchButton::performClick, R.string.empty_fields));
        // Region before brand is refused.
        assertTrue(saysAfter(main, search.regionLayout::performClick, R.string.select_brand_before));
        search.brandLayout.performClick();
        pick("FORD");
        // After a brand, year before region is still refused.
        assertTrue(saysAfter(main, search.yearLayout::performClick, R.string.select_region_before));
        search.fccEdit.setText("NO-SUCH-FCC");
        // An FCC with no match gives a message rather than an empty list.
        assertTrue(saysAfter(main, search.searchButton::performClick, R.string.no_results));
        // None of the refused searches started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lastReplacementsAndHistoryOpenTheTappedKey() {
        // Entry 3 is the list of last replacements.
        ListView last = open(3).getView().findViewById(R.id.list_view);
        // The latest catalogue change first.
        assertEquals(1003, ((KeyModel) last.getAdapter().getItem(0)).getmId());
        last.performItemClick(null, 0, 0);
        // The tapped row opens its key's detail page.
        assertEquals(1003, started(main, KeyDetailBradavel.class).getIntExtra("KEY_ID", -1));

        // Two remotes programmed for 1002 by this device.
        for (int i = 0; i < 2; i++)
            LogsStatsHelper.getInstance(main).addLog(new LogModel("PROGRAM", "1002", "1", "stat"));
        // Entry 4 is the history of this device's programmed keys.
        ListView history = open(4).getView().findViewById(R.id.list_view);
        // The two logs for one key make a single row whose count is 2.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals(2, ((KeyModel) history.getAdapter().getItem(0)).getmCount());
        history.performItemClick(null, 0, 0);
        assertEquals(1002, started(main, KeyDetailBradavel.class).getIntExtra("KEY_ID", -1));
    }

    @Test
    public void newsListOpensTheNewsText() {
        // Entry 5 is the news list.
        ListView news = open(5).getView().findViewById(R.id.list_view);
        // The adapter is set only after the news loads in the background.
        idleUntil(() -> news.getAdapter() != null);
        News first = (News) news.getAdapter().getItem(0);
        news.performItemClick(null, 0, 0);
        // The tapped news is opened in NewsActivity, built from the intent the list started.
        NewsActivity page = Robolectric.buildActivity(NewsActivity.class, started(main, NewsActivity.class)).setup().get();
        TextView text = page.findViewById(R.id.txt_news_text);
        // The text loads asynchronously, so the test waits until it is filled.
        idleUntil(() -> text.getText().length() > 0);
        assertEquals(first.newsText, text.getText().toString());
    }

    @Test
    public void newsPageOfAMissingNewsStaysEmpty() {
        // Work for Schedulers.io() is held until load runs, so the page's setup completes before
        // its background lookup does.
        Runnable load = holdIo();
        assertEquals(Collections.emptyList(), uncaught(() -> {
            // Built with no intent, so the page names no news.
            NewsActivity page = Robolectric.buildActivity(NewsActivity.class).setup().get();
            // Runs the held lookup on another thread, waits for it, then idles.
            load.run();
            // No news found: the title stays empty, and nothing is thrown.
            assertEquals("", ((TextView) page.findViewById(R.id.txt_news_title)).getText().toString());
        }));
    }

    /**
     * Reads a TextView under the fragment's view; this overload sits beside the TestSupport ones
     * that take an activity or a view.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void checkFrequencyShowsReadingsUntilStopped() {
        // Entry 6 is the frequency check.
        Fragment check = open(6);
        check.getView().findViewById(R.id.ly_check_freq).performClick();
        // 300 ms of the looper's clock is enough for the connected programmer to answer with a
        // reading.
        run(300);
        // The reading shows as a number with its modulation in a separate view.
        assertEquals("433.9", text(check, R.id.txt_value_frequency));
        assertEquals("MHz(ASK)", text(check, R.id.txt_frequency_type));
        check.getView().findViewById(R.id.ly_stop_check).performClick();
        run(1000);
        // Once stopped, the value resets to three dashes.
        assertEquals("---", text(check, R.id.txt_value_frequency));
    }

    /** Check frequency open, the link lost, then its start tapped. */
    private Fragment checkFrequencyStartedUnlinked() {
        // The link is cut through BleController, under the app's own BleManager. run(0) delivers
        // the disconnection before the start is tapped.
        Fragment check = open(6);
        BleController.getinstance(main).shutdownConnection();
        run(0);
        check.getView().findViewById(R.id.ly_check_freq).performClick();
        return check;
    }

    @Test
    public void checkFrequencyAfterALostLinkReconnectsAndStartsByItself() {
        Fragment check = checkFrequencyStartedUnlinked();
        // A start with no link triggers a reconnect and a toast saying so.
        assertEquals(main.getString(R.string.mess_error_bluetooth_reconnect), ShadowToast.getTextOfLatestToast());
        // 2600 ms covers the reconnection and the delayed start that follows it.
        run(2600);
        assertTrue(BleManager.getInstance(main).isConnected());
        // The check started with no second tap once the link was back.
        assertEquals("433.9", text(check, R.id.txt_value_frequency));
    }

    @Test
    public void leavingCheckFrequencyBeforeItsAutoStartLeavesItStopped() {
        checkFrequencyStartedUnlinked();
        // 500 ms is enough to reconnect but not to reach the delayed start.
        run(500);
        // Reconnected, the start 2 s away: Home is chosen meanwhile.
        assertTrue(BleManager.getInstance(main).isConnected());
        // Home replaces the frequency check before its start is due.
        open(0);
        AtomicInteger readings = new AtomicInteger();
        // Counts every frequency broadcast sent from now on.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readings.incrementAndGet();
            }
        }, new IntentFilter(BleManager.ACTION_CHECK_FREQUENCY));
        // 2500 ms more runs past the time the start would have fired.
        run(2500);
        // No reading was broadcast, so leaving the screen cancelled the pending start.
        assertEquals(0, readings.get());
    }

    @Test
    public void adOnePageShowsTheDeviceSendsLogsAndSavesTheBrand() {
        // Entry 7 is the AD ONE page, filled from the connected device.
        Fragment adOne = open(7);
        assertEquals(SERIAL, text(adOne, R.id.txt_serial_number));
        // The firmware and database versions are those reported by the connected programmer.
        assertEquals("01.03.00.02", text(adOne, R.id.text_fw_version));
        assertEquals("2", text(adOne, R.id.text_db_version));

        // Clearing earlier uploads makes index 0 this test's upload.
        server.uploads.clear();
        adOne.getView().findViewById(R.id.ly_send_log).performClick();
        // The upload runs in the background; its success toast is the signal it ended.
        idleUntil(() -> main.getString(R.string.toast_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The log was sent under the device's serial.
        assertEquals(SERIAL, server.uploads.get(0).serialNumber());

        adOne.getView().findViewById(R.id.btnIlco).performClick();
        assertEquals(1, App.getInstance().getBrand());
        // The brand is kept in App and persisted under BRAND_SELECTED.
        assertEquals(1, App.sSharedPreferences.getInt("BRAND_SELECTED", 0));

        // Disconnecting drops the link at once and blanks the serial.
        adOne.getView().findViewById(R.id.ly_disconnect).performClick();
        assertFalse(BleManager.getInstance(main).isConnected());
        assertEquals("--", text(adOne, R.id.txt_serial_number));
        adOne.getView().findViewById(R.id.ly_connect).performClick();
        // Connect opens the device scan.
        started(main, ScanBleDeviceActivity.class);
    }

    @Test
    public void adOneLeftDuringTheLogUploadCrashesNothing() {
        Fragment adOne = open(7);
        assertEquals(Collections.emptyList(), uncaught(() -> {
            // The upload is held until the page has been left, then fails with a 500.
            answerAfter("/api/v1/file/upload", status(500), () -> {
                adOne.getView().findViewById(R.id.ly_send_log).performClick();
                // Home replaces the AD ONE page while the upload is still pending.
                open(0);
            });
            // Runs whatever the failure posted to the main looper after the page is gone.
            run(0);
        }));
    }

    @Test
    public void failedLogUploadOffersARetry() {
        Fragment adOne = open(7);
        // The server keeps failing uploads with 500 until told otherwise.
        server.setUploadFailure(500);
        try {
            adOne.getView().findViewById(R.id.ly_send_log).performClick();
            android.app.Dialog error = waitDialog(main, R.string.dialog_upload_error);
            // The server is switched back before the retry, so the retried upload succeeds.
            server.setUploadFailure(200);
            // The positive button retries the upload.
            click(error, DialogInterface.BUTTON_POSITIVE);
            idleUntil(() -> main.getString(R.string.toast_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server is shared by the class, so the failure setting is undone even when an
            // assertion fails.
            server.setUploadFailure(200);
        }
    }
}
