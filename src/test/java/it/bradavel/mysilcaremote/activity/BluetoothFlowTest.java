package it.bradavel.mysilcaremote.activity;

import static it.bradavel.mysilcaremote.TestSupport.drop;
import static it.bradavel.mysilcaremote.TestSupport.grantPermissions;
import static it.bradavel.mysilcaremote.TestSupport.idle;
import static it.bradavel.mysilcaremote.TestSupport.idleUntil;
import static it.bradavel.mysilcaremote.TestSupport.uncaught;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.net.ConnectivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.TestSupport;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.fragment.PdfFragment;

import com.joanzapata.pdfview.PDFView;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Bluetooth flow: launcher, device scan, registration form, drawer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFlowTest extends TestSupport.WithServer {

    /**
     * The Robolectric application of the running test. It is read again before each test because
     * Robolectric gives every test a new one.
     */
    private Application app;

    /**
     * Permissions are granted before each test so that activities skip their prompts. The test
     * that needs a denial revokes one itself.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        grantPermissions();
    }

    /** Takes the next start off the app-wide queue (TestSupport.next only peeks). */
    private static String next(Activity a) {
        // Activity starts are queued app-wide, so a start that was only peeked would still be
        // returned when the next activity is checked.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void bluetoothChoiceOpensSplashThenMainThenScan() {
        ChooseDeviceTypeActivity choose = Robolectric.buildActivity(ChooseDeviceTypeActivity.class).setup().get();
        choose.findViewById(R.id.ly_choose_bluetooth).performClick();
        // Consuming this start keeps it from being read as the splash's own start below.
        assertEquals(SplashActivity.class.getName(), next(choose));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash));
        // The splash starts MainActivity and finishes itself, so Back cannot return to it.
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After setup, App reports the Bluetooth connection type as selected.
        assertTrue(App.getInstance().isBluetoothTypeSelected());
        // No device remembered: the scan is opened for result.
        assertEquals(ScanBleDeviceActivity.class.getName(), next(main));
    }

    @Test
    public void interruptedLocationRequestOffersToAskAgain() {
        // BleManager is a singleton that outlives the per-test app. Dropping it makes MainActivity
        // see the permission denied below instead of an earlier test's state.
        drop(BleManager.class);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's action issue the permission request.
        idle();
        // The request code is taken from the real request, so the empty result below is matched to
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // A configuration change, say, ends the request with no results.
        main.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // An empty result is treated as no grant, and the explanation dialog shows again.
        assertNotNull(TestSupport.dialogWith(main.getString(R.string.message_search_devices_permission)));
    }

    @Test
    public void scanListsOnlyKnownDevicesAndReturnsPickedMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the scan would not reach the queued results.
        shadowOf(adapter).setEnabled(true);
        // Only this device has the name the scan list accepts; the other device differs only in
        // name.
        BluetoothDevice adOne = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adOne).setName("AD ONE");
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("HEADSET");
        // The unwanted device is queued first, so a list that kept every result would have two
        // rows.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -60, 0L));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adOne, null, -50, 0L));

        ActivityController<ScanBleDeviceActivity> c = Robolectric.buildActivity(ScanBleDeviceActivity.class).setup();
        ScanBleDeviceActivity scan = c.get();
        scan.startScan();
        idle();

        ListView list = scan.findViewById(R.id.list_devices);
        // One row shows, holding the AD ONE device.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The MAC goes back under MAC_ADDRESS, the extra MainActivity reads when the scan returns.
        assertEquals("00:11:22:33:44:55", shadowOf(scan).getResultIntent().getStringExtra("MAC_ADDRESS"));
        // Takes the activity through the rest of its lifecycle before the test ends.
        c.pause().stop().destroy();
    }

    @Test
    public void registrationPicksACountryAndOpensTheLegalTerms() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A click on the country field opens a list dialog of the nation names.
        reg.countryField.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);
        // Picking row 0 writes its name into the field and records index 0 as the chosen country.
        assertEquals(reg.nationNames[0], reg.countryField.getText().toString());
        assertEquals(0, reg.selectedCountryIndex);

        // The legal-terms text opens LegalTermsActivity.
        reg.findViewById(R.id.txt_legal_terms).performClick();
        assertEquals(LegalTermsActivity.class.getName(), next(reg));
    }

    /**
     * Creates irke.sqlite with an empty Irke table before MainActivity starts. The DatabaseHelper
     * singleton is dropped so the next one is made in this test's app rather than kept from an
     * earlier test.
     */
    private MainActivity mainWithCatalogue() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("irke.sqlite"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Irke (IRKE_VEHICLE TEXT)");
        db.close();
        drop(DatabaseHelper.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static File savedPdf() {
        // The saved copy sits under the external storage directory, where the offline and failure
        // cases read it.
        return new File(Environment.getExternalStorageDirectory(), "MyBradavelRemote/Pdf/tutorial.pdf");
    }

    private static byte[] tutorial() throws IOException {
        // The tutorial's bytes, read relative to the working directory; the saved copy must match
        // them.
        return Files.readAllBytes(Paths.get("stubs/host/data/tutorial.pdf"));
    }

    @Test
    public void drawerEntry8OpensPdfTutorial() throws Exception {
        MainActivity main = mainWithCatalogue();
        ListView drawer = main.findViewById(R.id.leftDrawer);
        // Entry 8 is the PDF tutorial. Position and id are both 8.
        drawer.performItemClick(null, 8, 8);
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("PdfFragment") instanceof PdfFragment);
        PDFView pdf = main.findViewById(R.id.pdfview);
        // The file is set once the download ends on another thread, so the test idles until then.
        idleUntil(() -> pdf.getFile() != null);
        // The start of the loaded file shows a real PDF was written, not an error page.
        assertTrue(new String(Files.readAllBytes(pdf.getFile().toPath())).startsWith("%PDF"));

        // Offline, the saved copy is shown.
        drawer.performItemClick(null, 0, 0);
        idle();
        // With no active network, the tutorial is opened from the saved copy without a download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawer.performItemClick(null, 8, 8);
        idle();
        // The view got a file that exists on disk, the copy saved on the first visit.
        assertTrue(((PDFView) main.findViewById(R.id.pdfview)).getFile().isFile());

        // Another entry takes the tutorial away.
        drawer.performItemClick(null, 0, 0);
        idle();
        // Switching to entry 0 removes the PdfFragment rather than only hiding it.
        assertNull(main.getFragmentManager().findFragmentByTag("PdfFragment"));
    }

    @Test
    public void pdfTutorialFailedByTheServerShowsTheSavedCopy() throws Exception {
        MainActivity main = mainWithCatalogue();
        ListView drawer = main.findViewById(R.id.leftDrawer);
        drawer.performItemClick(null, 8, 8);
        idle();
        PDFView first = main.findViewById(R.id.pdfview);
        // The first, good download leaves a whole saved copy for the failures below to fall back
        // on.
        idleUntil(() -> first.getFile() != null);

        byte[] tutorial = tutorial();
        // Promises the whole length but sends half and closes, so the client sees a body cut
        // short.
        HttpHandler cutHalfway = exchange -> {
            exchange.sendResponseHeaders(200, tutorial.length);
            exchange.getResponseBody().write(tutorial, 0, tutorial.length / 2);
            exchange.getResponseBody().flush();
            exchange.close();
        };
        // Each failure runs in turn: a 404, then the cut body.
        for (HttpHandler failure : new HttpHandler[] {status(404), cutHalfway})
            try (AutoCloseable answered = answer("/files/tutorial.pdf", failure)) {
                // Leaving for entry 0 and coming back starts a fresh download.
                drawer.performItemClick(null, 0, 0);
                idle();
                drawer.performItemClick(null, 8, 8);
                idle();
                PDFView pdf = main.findViewById(R.id.pdfview);
                idleUntil(() -> pdf.getFile() != null);
                // The progress bar is hidden even though the download failed.
                assertEquals(View.GONE, main.findViewById(R.id.progress_load_pdf).getVisibility());
                // The failed download did not overwrite the saved copy, so it still equals the
                // full tutorial.
                assertArrayEquals(tutorial, Files.readAllBytes(savedPdf().toPath()));
            }
    }

    @Test
    public void pdfTutorialDownloadedIsLoadedOnTheMainThread() {
        MainActivity main = mainWithCatalogue();
        ListView drawer = main.findViewById(R.id.leftDrawer);
        // The request waits until the click and an idle have run. answerAfter then waits past the
        // answer without idling, so only the background work has finished.
        answerAfter("/files/tutorial.pdf", STAND_IN, () -> {
            drawer.performItemClick(null, 8, 8);
            idle();
        });
        PDFView pdf = main.findViewById(R.id.pdfview);
        // The loaded file is still unset because the result waits on the main looper, which nobody
        // has idled since the answer.
        assertNull(pdf.getFile());
        idle();
        // One idle delivers the file, so the result is posted to the main thread rather than set
        // from the download thread.
        assertNotNull(pdf.getFile());
    }

    @Test
    public void leavingThePdfTutorialBeforeItsDownloadEndsCrashesNothing() {
        MainActivity main = mainWithCatalogue();
        ListView drawer = main.findViewById(R.id.leftDrawer);
        // Any throwable left uncaught, on the main looper or another thread, would be a crash on
        // Android.
        assertEquals(Collections.emptyList(), uncaught(() -> {
            answerAfter("/files/tutorial.pdf", STAND_IN, () -> {
                drawer.performItemClick(null, 8, 8);
                idle();
                // The tutorial is left before the server answers, so the download ends with its
                // fragment gone.
                drawer.performItemClick(null, 0, 0);
                idle();
            });
            // This idle runs the posted result after the fragment has been removed.
            idle();
        }));
    }
}
