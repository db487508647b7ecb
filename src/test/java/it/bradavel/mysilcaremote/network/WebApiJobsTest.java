/*
 * Runs the app's network classes LoginRegistrationManager, DownloadNews, DownloadObp, UpdateDb and
 * SendLogs against the test server whose address is in MYSILCAREMOTE_BASE_URL. Observables are
 * mostly consumed with toBlocking. DownloadNews and SendLogs report through callbacks, which the
 * tests wait on with idleUntil or a latch. The serial sent with requests is written straight into
 * BleManager's field, and the LogsStatsHelper singleton is dropped before each test. Assertions
 * check both what the calls return and what the server recorded.
 */
package it.bradavel.mysilcaremote.network;

import static it.bradavel.mysilcaremote.TestSupport.idleUntil;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import it.bradavel.mysilcaremote.TestSupport;
import it.bradavel.mysilcaremote.TestSupport.WithServer;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.data.room.dao.NewsDao;
import it.bradavel.mysilcaremote.data.room.entity.News;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.model.RadiocomandoBradavel;
import it.bradavel.mysilcaremote.model.RadiocomandoIlco;
import it.bradavel.mysilcaremote.model.RegistrationFormModel;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import rx.Observable;
import stubs.server.StandInServer;

/** The app's web API jobs through its own network classes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebApiJobsTest extends WithServer {

    private Context ctx;

    @BeforeClass
    public static void baseUrlNamesTheServer() {
        // Fails the whole class at once when the variable is missing, instead of letting every
        // request fail later.
        assertNotNull("MYSILCAREMOTE_BASE_URL must name the stand-in server", System.getenv("MYSILCAREMOTE_BASE_URL"));
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.drop(LogsStatsHelper.class);
        App.getInstance().setBluetoothTypeSelected(false);
    }

    private void bleSerial(String serial) {
        // Writes the private field directly, so requests that send the serial need no Bluetooth
        // connection.
        ReflectionHelpers.setField(BleManager.getInstance(ctx), "mSerialNumber", serial);
    }

    /** The message of the error the observable ends with. */
    private static String error(Observable<?> o) {
        // single() rethrows the observable's error wrapped in a RuntimeException, and the cause
        // carries the original message. An observable that succeeds falls through to the
        // AssertionError.
        try {
            o.toBlocking().single();
        } catch (RuntimeException e) {
            return (e.getCause() != null ? e.getCause() : e).getMessage();
        }
        throw new AssertionError("no error");
    }

    private static <T> T offMain(Callable<T> c) throws Exception {
        // Runs DAO calls on another thread with a ten-second limit, because Room by default
        // rejects queries on the main thread.
        return Executors.newSingleThreadExecutor().submit(c).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void registrationStatusFollowsTheServer() throws Exception {
        LoginRegistrationManager lrm = new LoginRegistrationManager(ctx);
        bleSerial("4B440A17");
        // An unknown serial gives false and a registered one gives true. An empty serial ends in
        // an error whose message is the device-not-valid code written as a string.
        assertFalse(lrm.checkDeviceRegistrationStatus().toBlocking().single());
        server.registerSerial("4B440A17");
        assertTrue(lrm.checkDeviceRegistrationStatus().toBlocking().single());
        bleSerial("");
        assertEquals(String.valueOf(Constants.WEB_API_ERROR_DEVICE_NOT_VALID), error(lrm.checkDeviceRegistrationStatus()));
    }

    private static RegistrationFormModel form(String name, String email, boolean privacy) {
        // The serial is lowercase here, yet the server stores it in uppercase, as getRegistration
        // below shows.
        return new RegistrationFormModel(name, "Rossi", email, "Keys Srl", "Via Roma 1", "IT", "Milano", "ab12cd34", privacy);
    }

    @Test
    public void registerDeviceStoresTheFormOrAnswersItsError() throws Exception {
        LoginRegistrationManager lrm = new LoginRegistrationManager(ctx);
        // An email without an at sign is answered with the registration-email error code, and
        // nothing is stored.
        assertEquals(String.valueOf(Constants.WEB_API_ERROR_REGISTRATION_EMAIL), error(lrm.registerDevice(form("Ada", "ada.example", true))));
        assertNull(server.getRegistration("AB12CD34"));

        assertTrue(lrm.registerDevice(form("Ada", "ada@example.com", true)).toBlocking().single().isSuccess());
        assertEquals("ada@example.com", server.getRegistration("AB12CD34").get("email"));
        bleSerial("AB12CD34");
        // Once the form is stored, the same serial checks as registered.
        assertTrue(lrm.checkDeviceRegistrationStatus().toBlocking().single());
    }

    private void downloadNews() {
        AtomicInteger ok = new AtomicInteger();
        // The callback increments the counter, and idleUntil waits for exactly one call.
        new DownloadNews(ctx, new ProgressDialog(ctx), ok::incrementAndGet).execute();
        idleUntil(() -> ok.get() == 1);
    }

    @Test
    public void newsAreStoredAndOnlyNewerOnesFetchedNext() throws Exception {
        Locale before = Locale.getDefault();
        // The expected news title is English text. The previous default locale is restored in
        // finally so that other tests are not affected.
        Locale.setDefault(Locale.ENGLISH);
        try {
            NewsDao dao = App.getInstance().getDatabase().mNewsDao();
            downloadNews();
            List<News> news = offMain(dao::getAllNews);
            // The first two stored items come back with ids 3 and then 1.
            assertEquals(Arrays.asList(3, 1), Arrays.asList(news.get(0).id, news.get(1).id));
            assertEquals("Unofficial models", news.get(0).newstitle);
            // The saved last-news date is sent on the next request as LastNewsRecieved, so only
            // newer news come back, as the request check below shows.
            assertEquals("20240301", App.getInstance().getLastDateNews());

            server.addNews(9, "20240405", "Firmware", "A new firmware is out.", "EN");
            downloadNews();
            assertTrue(server.requests.get(server.requests.size() - 1).contains("LastNewsRecieved=20240301"));
            // The single new item plus the two stored earlier gives 3.
            assertEquals(3, offMain(dao::getAllNews).size());
            assertEquals("A new firmware is out.", offMain(() -> dao.getNewsById(9)).newsText);
            assertEquals("20240405", App.getInstance().getLastDateNews());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void newsAnswerWithoutResponseOnlyClosesTheDialog() {
        // With the Bluetooth type selected and an empty serial, the answer has no response.
        // DownloadNews then only dismisses the dialog and never calls the callback.
        App.getInstance().setBluetoothTypeSelected(true);
        bleSerial("");
        AtomicInteger ok = new AtomicInteger();
        // The dialog is built on an activity so that show() has a window.
        ProgressDialog dialog = new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        new DownloadNews(ctx, dialog, ok::incrementAndGet).execute();
        idleUntil(() -> !dialog.isShowing());
        assertEquals(0, ok.get());
    }

    @Test
    public void obpProcedureIsSavedAndUnknownOneFails() {
        // The procedure is saved under files/obp with its own name, and the file is not empty.
        String path = new DownloadObp(ctx, "OBP_VW01").getObp().toBlocking().single();
        assertEquals(new File(ctx.getFilesDir(), "obp/OBP_VW01").getPath(), path);
        assertTrue(new File(path).length() > 0);
        // For an unknown procedure, the server's error key becomes the message; a direct
        // downloadFile call instead fails with HTTP 404.
        assertEquals("file.obp_not_valid", error(new DownloadObp(ctx, "OBP_NONE").getObp()));
        assertEquals("HTTP 404", error(new DownloadObp(ctx, "OBP_NONE").downloadFile(System.getenv("MYSILCAREMOTE_BASE_URL") + "files/obp/OBP_NONE")));
    }

    @Test
    public void updateInstallsCatalogueImagesAndKeyFiles() throws Exception {
        // toList gathers every progress event, and the loop checks that each of the four statuses
        // appears at least once.
        List<UpdateDb.ProgressStatus> steps = new UpdateDb(ctx).download().toList().toBlocking().single();
        for (int s : new int[] {UpdateDb.STATUS_DOWNLOAD_DATA, UpdateDb.STATUS_UNZIP_DATA, UpdateDb.STATUS_DOWNLOAD_IMAGES, UpdateDb.STATUS_UNZIP_IMAGES})
            assertTrue(steps.stream().anyMatch(p -> p.status == s));
        assertTrue(steps.stream().allMatch(p -> p.progress >= 0 && p.progress <= 100));
        assertEquals(4096, new File(ctx.getFilesDir(), "bin/KD1001.bin").length());
        assertTrue(new File(ctx.getFilesDir(), "images/HU66-F.png").isFile());
        assertEquals("2", LogsStatsHelper.getInstance(ctx).getLastDbVersion());
        assertEquals("2", LogsStatsHelper.getInstance(ctx).getLastImagesVersion());
        // Both versions now match the server, so a second download emits nothing.
        assertTrue(new UpdateDb(ctx).download().toList().toBlocking().single().isEmpty());

        DatabaseHelper db = new DatabaseHelper(ctx);
        assertEquals(Arrays.asList("FIAT", "FORD", "TOYOTA", "VOLKSWAGEN"), db.getListOfBrands());
        assertEquals(Arrays.asList("EUROPE", "NORTH AMERICA"), db.getListOfRegions("FORD"));
        assertEquals(Arrays.asList("GOLF VII (2013 - 2020)"), db.getListOfModels("VOLKSWAGEN", "EUROPE", false));
        // With the last flag false this brand and region list no models; with it true they list
        // one.
        assertTrue(db.getListOfModels("FORD", "EUROPE", false).isEmpty());
        assertEquals(1, db.getListOfModels("FORD", "EUROPE", true).size());
        assertEquals(1, db.getListOfKeyFromCatalogue("VOLKSWAGEN", "", "EUROPE", "GOLF VII", "2013", "2020").size());
        // The brand set in App decides which model class getKey returns for the same key. It is
        // set back to 0 afterwards so later tests see the default.
        App.getInstance().setBrand(0);
        assertTrue(db.getKey(1001) instanceof RadiocomandoBradavel);
        App.getInstance().setBrand(1);
        assertTrue(db.getKey(1001) instanceof RadiocomandoIlco);
        App.getInstance().setBrand(0);
    }

    @Test
    public void failedDatabaseCopyIsAnErrorAndRecordsNoVersion() {
        String version = LogsStatsHelper.getInstance(ctx).getLastDbVersion();
        // A directory at the database path makes the copy fail. The download must end in an error
        // and leave the stored database version unchanged.
        assertTrue(ctx.getDatabasePath("irke.sqlite").mkdirs());
        assertNotNull(error(new UpdateDb(ctx).download().toList()));
        assertEquals(version, LogsStatsHelper.getInstance(ctx).getLastDbVersion());
    }

    private int sendLogs() throws InterruptedException {
        // MIN_VALUE marks that no callback ran, -1 marks success, and any other value is the error
        // code. The latch lets the caller wait up to ten seconds.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        CountDownLatch done = new CountDownLatch(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Building SendLogs is enough to start the upload; no other call is made.
        new SendLogs(activity, new SendLogs.SendLogInterface() {
            public void sendLogOk() { result.set(-1); done.countDown(); }
            public void sendLogError(int code) { result.set(code); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void logsAndStatsAreUploaded() throws Exception {
        App.getInstance().setBluetoothTypeSelected(true);
        bleSerial("0D0C0B0A");
        LogsStatsHelper.getInstance(ctx).addLog(new LogModel("EC_BTSTATE_CHANGE", 1, "", "", "log"));
        LogsStatsHelper.getInstance(ctx).addLog(new LogModel("SEARCH", "0;EU;A4", "3", "stat"));
        server.uploads.clear();
        assertEquals(-1, sendLogs());
        // One upload per type, the log first and then the stat.
        assertEquals(2, server.uploads.size());
        StandInServer.Upload log = server.uploads.get(0), stat = server.uploads.get(1);
        assertEquals(Arrays.asList("0D0C0B0A", "log", "log.csv"), Arrays.asList(log.serialNumber(), log.type(), log.fileName()));
        // Fields are quoted and separated by pipes.
        assertTrue(new String(log.content()).contains("\"EC_BTSTATE_CHANGE 1\"|\"\"|\"\""));
        assertEquals(Arrays.asList("stat", "sts.csv"), Arrays.asList(stat.type(), stat.fileName()));
        assertTrue(new String(stat.content()).contains("\"SEARCH\"|\"0;EU;A4\"|\"3\""));

        // The server answers 500 to uploads. It is set back to 200 in finally so that later
        // uploads succeed.
        server.setUploadFailure(500);
        try {
            assertEquals(Constants.WEB_API_UPLOAD_ERROR, sendLogs());
        } finally {
            server.setUploadFailure(200);
        }
    }
}
