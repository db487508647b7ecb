/*
 * Robolectric tests of the key detail screens programming over Bluetooth and USB, and of the KD
 * screens reached from the OtgActivity drawer. setUp installs the catalogue and drops the shared
 * singletons, including LocalBroadcastManager, so receivers and links from earlier tests are gone.
 * connectBle and plugUsb choose the link a test uses. otgScreen waits for the catalogue update and
 * opens one drawer entry. Tests that touch served files or the database put them back, because
 * later tests rely on the same catalogue.
 */
package it.bradavel.mysilcaremote.otg;

import static it.bradavel.mysilcaremote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.torrorix.kd.spp.BleController;
import com.torrorix.kd.spp.UsbController;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailActivity;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.ListAutoModelsActivity;
import it.bradavel.mysilcaremote.activity.ListCatalogueKeys;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.fragment.PopupImageFragment;
import it.bradavel.mysilcaremote.model.KeyModel;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.otg.beta.DetailKeyBeta;
import it.bradavel.mysilcaremote.otg.beta.ListKeysBetaActivity;
import it.bradavel.mysilcaremote.otg.beta.ListKeysBetaFromSearchActivity;
import it.bradavel.mysilcaremote.otg.beta.ListKeysBetaSimilarImageActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.usb.KdUsbProgrammer;

/** Key detail over Bluetooth and USB, and the KD screens, against the stand-in server, BLE and USB programmers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KdUsbProgrammer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KdScreensTest extends WithServer {

    private Application app;
    /**
     * Set only by plugUsb. tearDown closes the controller only when it is set, and the detach test
     * hands it to the receivers.
     */
    private UsbDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Screens of earlier tests stay registered with the shared LocalBroadcastManager.
        drop(DatabaseHelper.class, BleManager.class, LogsStatsHelper.class, LocalBroadcastManager.class,
                BleController.class, UsbController.class, UsbManager.class);
        App.getInstance().setBluetoothTypeSelected(false);
        installCatalogue();
        // The database helper is dropped a second time after installCatalogue, so the one the
        // screens use is created after the install.
        drop(DatabaseHelper.class);
    }

    @After
    public void tearDown() {
        if (device != null)
            UsbManager.Companion.getGetInstance().getMUsbController().CloseAll();
    }

    /**
     * No polling here: the result is null when nothing has started yet, and each call removes the
     * intent it returns.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Opens a screen with the single int extra it is keyed by, such as KEY_ID or INDEX.
     */
    private <T extends Activity> T open(Class<T> type, String name, int value) {
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra(name, value)).setup().get();
    }

    /**
     * Reads the platform message view of the most recent dialog, which is where the preset and
     * upload messages appear.
     */
    private static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Selects Bluetooth mode and connects to the MAC address from WithServer. run(1000) lets the
     * connection settle before a screen checks it.
     */
    private void connectBle() {
        App.getInstance().setBluetoothTypeSelected(true);
        BleManager.getInstance(app).connect(MAC);
        run(1000);
    }

    private void plugUsb() {
        // The attached device is kept for the detach broadcast and for tearDown.
        device = KdUsbProgrammer.attach(app);
        UsbManager.Companion.getGetInstance().getMUsbController().OpenKDUsbDevice();
    }

    private OtgActivity otgScreen(int drawerEntry) {
        OtgActivity otg = Robolectric.buildActivity(OtgActivity.class).setup().get();
        runUntil(() -> App.getInstance().updateIsDownloaded());
        ((ListView) otg.findViewById(R.id.leftDrawer)).performItemClick(null, drawerEntry, drawerEntry);
        // The drawer click's fragment change needs the run that follows before its views can be
        // found.
        run(10);
        return otg;
    }

    private static void clickRow(ListView list, int position) {
        // Builds the real row view for the position, so the item listener receives the view it
        // would get on a device. The position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void flipAndModularImagesOpenTheUpdatesImageInAPopup() {
        connectBle();
        App.getInstance().setBrand(1);
        KeyDetailIlco ilco = open(KeyDetailIlco.class, "KEY_ID", 1001);
        for (String image : new String[] {"IL-HU66F", "MOD-VW1"}) {
            // Each name is tried with the image view it belongs to: the modular view for MOD-VW1
            // and the flip view for the other.
            ilco.findViewById(image.equals("MOD-VW1") ? R.id.img_key_ilco_modular : R.id.img_key_ilco_flip).performClick();
            run(10);
            PopupImageFragment popup = (PopupImageFragment) ilco.getFragmentManager().findFragmentByTag("fragment_popup_image");
            ImageView shown = popup.getDialog().findViewById(R.id.img_popup);
            Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // The expected pixel is the name's String.hashCode with the alpha byte forced to FF. A
            // popup showing the wrong image therefore fails on colour.
            assertEquals(0xFF000000 | image.hashCode(), bitmap.getPixel(8, 8));
            // Tapping the popup image must dismiss the popup fragment.
            shown.performClick();
            run(10);
            assertFalse(popup.isAdded());
        }
    }

    @Test
    public void bluetoothProgramFollowsTheRemoteAndRecordsTheReplacement() throws Exception {
        connectBle();
        KeyDetailBradavel detail = open(KeyDetailBradavel.class, "KEY_ID", 1001);
        detail.findViewById(R.id.ly_program).performClick();
        TextView message = detail.dialog.findViewById(R.id.dialog_message);
        List<String> seen = new ArrayList<>();
        String done = detail.getString(R.string.program_completed);
        // Records each distinct dialog message in the order it appeared, so the sequence can be
        // checked after the programming finishes.
        runUntil(() -> {
            String now = message.getText().toString();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))
                seen.add(now);
            return now.equals(done);
        });
        // The search countdown message with 30s must appear on the way to completion.
        assertTrue(seen.toString(), seen.contains(detail.getString(R.string.cannot_find_kd_nfc) + " 30s."));
        // The prompt to press the key must come before the 50% progress message.
        assertTrue(seen.toString(), seen.indexOf(detail.getString(R.string.press_key_nfckd))
                < seen.indexOf(detail.getString(R.string.text_completed) + " 50%"));

        // A successful program records a stat of method PROGRAM, parameter 1001 and result 1, and
        // one replacement of key 1001 in the history.
        LogModel stat = LogsStatsHelper.getInstance(app).getLogsForSend("stat").get(0);
        assertEquals("PROGRAM 1001 1", stat.getMethodName() + " " + stat.getParams() + " " + stat.getResult());
        KeyModel replaced = DatabaseHelper.getInstance(app).getHistoryReplacementKeys().get(0);
        assertEquals(1001, replaced.getmId());
        assertEquals(1, replaced.getmCount());
    }

    @Test
    public void bluetoothProgramShowsDeviceErrorsAndResendsAfterReconnecting() throws Exception {
        connectBle();
        KeyDetailBradavel detail = open(KeyDetailBradavel.class, "KEY_ID", 1001);
        TextView message = detail.dialog.findViewById(R.id.dialog_message);
        // Response code 0x11 from the remote must show EC_FILD_NOKD while the dialog stays open.
        BleManager.getInstance(app).EC_MESSAGE_RESPONSECODE((byte) 0x11);
        run(10);
        assertEquals(detail.getString(R.string.EC_FILD_NOKD), message.getText().toString());
        assertTrue(detail.dialog.isShowing());

        // The link falls idle: the next tap reconnects, then sends again.
        ReflectionHelpers.callInstanceMethod(BleController.getinstance(app), "setState", ClassParameter.from(int.class, 0));
        // Right after the tap the snackbar asks to reconnect and the link is still down.
        // Programming then completes once it has reconnected.
        detail.findViewById(R.id.ly_program).performClick();
        assertEquals(detail.getString(R.string.mess_error_bluetooth_reconnect), detail.snackbarText.getText().toString());
        assertFalse(BleManager.getInstance(app).isConnected());
        runUntil(() -> message.getText().toString().equals(detail.getString(R.string.program_completed)));
        assertTrue(BleManager.getInstance(app).isConnected());
    }

    @Test
    public void remoteSearchReportedTwiceLeavesNoCountdownRunning() throws Exception {
        connectBle();
        KeyDetailBradavel detail = open(KeyDetailBradavel.class, "KEY_ID", 1001);
        TextView message = detail.dialog.findViewById(R.id.dialog_message);
        // Searching, asleep, searching again, then the remote found.
        for (int status : new int[] {1, 0, 1, 2}) {
            BleManager.getInstance(app).EC_MESSAGE_STATE_SEARCH(status);
            run(10);
        }
        // Real time passes here, so any countdown left running by the repeated search report would
        // fire and replace the message. The message must still be the prompt to press the key.
        Thread.sleep(1500);
        run(10);
        assertEquals(detail.getString(R.string.press_key_nfckd), message.getText().toString());
    }

    @Test
    public void usbProgramRowIsDimmedWithoutAStorageFileProgramsNoWrongSizeAndDetachGoesHome() throws Exception {
        plugUsb();
        File stored = new File(server.getStorageDir(), "remote_files_catalogo/MKD1003");
        byte[] good = Files.readAllBytes(stored.toPath());
        try {
            // A storage file of 100 zero bytes exists, so the row stays at full alpha. The tap
            // must add no stat and send no frame starting with 0xE9.
            Files.write(stored.toPath(), new byte[100]);
            KeyDetailActivity wrongSize = open(KeyDetailBradavel.class, "KEY_ID", 1003);
            assertEquals(1f, wrongSize.contentLayout.getAlpha(), 0);
            int stats = LogsStatsHelper.getInstance(app).getLogsForSend("stat").size();
            wrongSize.contentLayout.performClick();
            run(1000);
            assertEquals(stats, LogsStatsHelper.getInstance(app).getLogsForSend("stat").size());
            assertTrue(KdUsbProgrammer.received.stream().noneMatch(frame -> frame[0] == (byte) 0xE9));
            // With the file gone the row is dimmed to 0.3.
            assertTrue(stored.delete());
            KeyDetailActivity missing = open(KeyDetailBradavel.class, "KEY_ID", 1003);
            assertEquals(0.3f, missing.contentLayout.getAlpha(), 0);
        } finally {
            // The served file is always put back, because the tests that follow program from it.
            Files.write(stored.toPath(), good);
        }
        KeyDetailActivity detail = open(KeyDetailBradavel.class, "KEY_ID", 1003);
        assertEquals(1f, detail.contentLayout.getAlpha(), 0);
        // With the right file, the row is at full alpha and can be tapped.
        assertTrue(detail.contentLayout.hasOnClickListeners());

        // The system's detach broadcast, handed to the receivers registered for it.
        Intent detached = new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device);
        // Every receiver the app registered for the detach action gets the intent directly. The
        // screen must then go back to ChooseDeviceTypeActivity and finish.
        for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers())
            if (r.intentFilter.hasAction(detached.getAction()))
                r.broadcastReceiver.onReceive(app, detached);
        run(10);
        assertEquals(ChooseDeviceTypeActivity.class.getName(), started(detail).getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void presetMessagesShowTheMiniKdAndSrpReferences() {
        plugUsb();
        App.getInstance().setBrand(1);
        KeyDetailIlco srp = open(KeyDetailIlco.class, "KEY_ID", 1001);
        // Over USB, key 1001 under brand 1 shows label_maggiori_info instead of a program row. The
        // tap shows the SRP preset message with IL-VW3B.
        assertEquals(srp.getString(R.string.label_maggiori_info), text(srp, R.id.tv_program_disabled));
        srp.contentLayout.performClick();
        assertEquals(MessageFormat.format(srp.getString(R.string.mess_preset_with_srp), "IL-VW3B"), shownMessage());
        // The USB device is closed before switching to Bluetooth for the remaining checks.
        UsbManager.Companion.getGetInstance().getMUsbController().CloseDevice();

        connectBle();
        KeyDetailIlco ilco = open(KeyDetailIlco.class, "KEY_ID", 1002);
        ilco.contentLayout.performClick();
        // Over Bluetooth, key 1002 shows the mini KD preset message with RV-FI22 under both
        // brands.
        String miniKd = MessageFormat.format(ilco.getString(R.string.mess_preset_with_otg), "RV-FI22");
        assertEquals(miniKd, shownMessage());
        App.getInstance().setBrand(0);
        KeyDetailBradavel bradavel = open(KeyDetailBradavel.class, "KEY_ID", 1002);
        assertEquals(bradavel.getString(R.string.label_maggiori_info), text(bradavel, R.id.text_program));
        bradavel.contentLayout.performClick();
        assertEquals(miniKd, shownMessage());
    }

    @Test
    public void ilcoKeyWithoutKeyFileOrMiniKdReferenceDimsTheProgramRow() {
        connectBle();
        App.getInstance().setBrand(1);
        // Edits the installed irke.sqlite directly, clearing MINI_KD_SILCAREMOTEREF for vehicle
        // 1002. With neither a key file nor that reference, the program row must be dimmed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("irke.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE Irke SET MINI_KD_SILCAREMOTEREF = NULL WHERE IRKE_VEHICLE = ?", new Object[] {1002});
        db.close();
        KeyDetailIlco ilco = open(KeyDetailIlco.class, "KEY_ID", 1002);
        assertEquals(0.3f, ilco.contentLayout.getAlpha(), 0);
    }

    @Test
    public void betaBrandLeadsToItsKeysTheirDetailAndSimilarKeys() throws Exception {
        plugUsb();
        // Drawer entry 6 lists the beta brands. The first row carries CHEVROLET in the BRAND
        // extra.
        OtgActivity otg = otgScreen(6);
        clickRow(otg.findViewById(R.id.lv_gor_models), 0);
        Intent brand = started(otg);
        assertEquals("CHEVROLET", brand.getStringExtra("BRAND"));
        ListKeysBetaActivity keys = Robolectric.buildActivity(ListKeysBetaActivity.class, brand).setup().get();
        ListView list = keys.findViewById(R.id.list_items);
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 1);
        DetailKeyBeta detail = Robolectric.buildActivity(DetailKeyBeta.class, started(keys)).setup().get();
        ImageView image = detail.findViewById(R.id.image_key);
        // The key image loads after the screen starts, so the test waits for it.
        idleUntil(() -> image.getDrawable() != null);
        assertEquals("SYS-GM-315", text(detail, R.id.txt_key_sys_nane));
        assertEquals("Fixed key 4 buttons", text(detail, R.id.txt_description));

        // Similar keys are looked up by the image name passed as the IMAGE extra.
        detail.findViewById(R.id.bt_tlc_similar).performClick();
        Intent similar = started(detail);
        assertEquals("B001.png", similar.getStringExtra("IMAGE"));
        ListKeysBetaSimilarImageActivity same = Robolectric.buildActivity(ListKeysBetaSimilarImageActivity.class, similar).setup().get();
        list = same.findViewById(R.id.list_items);
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 0);
        DetailKeyBeta other = Robolectric.buildActivity(DetailKeyBeta.class, started(same)).setup().get();
        assertEquals("Flip key 3 buttons", text(other, R.id.txt_description));
        // "Similar" from a similar key goes back to the list instead of opening another one.
        other.findViewById(R.id.bt_tlc_similar).performClick();
        assertTrue(other.isFinishing());

        // A key opened from the search results lists its similar keys again.
        ListKeysBetaFromSearchActivity found = Robolectric.buildActivity(ListKeysBetaFromSearchActivity.class,
                new Intent(app, ListKeysBetaFromSearchActivity.class).putExtra("query", "chev")).setup().get();
        clickRow(found.findViewById(R.id.list_items), 0);
        DetailKeyBeta fromSearch = Robolectric.buildActivity(DetailKeyBeta.class, started(found)).setup().get();
        fromSearch.findViewById(R.id.bt_tlc_similar).performClick();
        assertEquals(ListKeysBetaSimilarImageActivity.class.getName(), started(fromSearch).getComponent().getClassName());
    }

    @Test
    public void betaDetailWritesItsStorageFileToTheUsbProgrammer() throws Exception {
        plugUsb();
        DetailKeyBeta detail = open(DetailKeyBeta.class, "INDEX", 1);
        // The beta key at INDEX 1 must reach program_completed and send sixteen frames starting
        // with 0xE9.
        detail.findViewById(R.id.text_ly_program).performClick();
        TextView message = detail.mActDialog.findViewById(R.id.dialog_message);
        idleUntil(() -> message.getText().toString().equals(detail.getString(R.string.program_completed)));
        assertEquals(16, KdUsbProgrammer.received.stream().filter(frame -> frame[0] == (byte) 0xE9).count());
    }

    @Test
    public void betaDetailShowsDeviceErrorsNeedsASignInAndLeavesWithoutTheProgrammer() throws Exception {
        plugUsb();
        // The programmer is made to answer with 0x11, which must show EC_FILD_NOKD just as the
        // Bluetooth path does.
        KdUsbProgrammer.error = 0x11;
        DetailKeyBeta detail = open(DetailKeyBeta.class, "INDEX", 2);
        detail.findViewById(R.id.text_ly_program).performClick();
        TextView message = detail.mActDialog.findViewById(R.id.dialog_message);
        idleUntil(() -> message.getText().toString().equals(detail.getString(R.string.EC_FILD_NOKD)));

        File stored = new File(server.getStorageDir(), "remote_files_beta/BETA002");
        byte[] good = Files.readAllBytes(stored.toPath());
        // The beta file is deleted only while the screen opens and is restored straight away. The
        // dim row with no tap listener shows that the check happens when the screen is created.
        assertTrue(stored.delete());
        DetailKeyBeta missing = open(DetailKeyBeta.class, "INDEX", 2);
        Files.write(stored.toPath(), good);
        assertEquals(0.3f, missing.findViewById(R.id.text_ly_program).getAlpha(), 0);
        assertFalse(missing.findViewById(R.id.text_ly_program).hasOnClickListeners());

        // Clearing the Firebase current user makes the screen open without a tap listener on the
        // program row.
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "mCurrentUser", null);
        DetailKeyBeta signedOut = open(DetailKeyBeta.class, "INDEX", 2);
        assertFalse(signedOut.findViewById(R.id.text_ly_program).hasOnClickListeners());

        // With the USB device closed, opening a beta detail must go back to
        // ChooseDeviceTypeActivity and finish.
        UsbManager.Companion.getGetInstance().getMUsbController().CloseDevice();
        DetailKeyBeta unplugged = open(DetailKeyBeta.class, "INDEX", 2);
        assertEquals(ChooseDeviceTypeActivity.class.getName(), started(unplugged).getComponent().getClassName());
        assertTrue(unplugged.isFinishing());
    }

    @Test
    public void checkFrequencyOverUsbShowsReadingsUntilStoppedOrLeft() throws Exception {
        plugUsb();
        OtgActivity otg = otgScreen(7);
        // Counts the frequency broadcasts, so the test can prove that reading stops.
        AtomicInteger readings = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readings.incrementAndGet();
            }
        }, new IntentFilter(UsbManager.OTG_ACTION_CHECK_FREQUENCY));
        // The first pass stops with the stop button (entry 7); the second leaves through drawer
        // entry 0. Both must stop the readings.
        for (int entry : new int[] {7, 0}) {
            otg.findViewById(R.id.ly_check_freq).performClick();
            idleUntil(() -> text(otg, R.id.txt_frequency).equals("433.9"));
            assertEquals("MHz(ASK)", text(otg, R.id.txt_frequency_type));
            if (entry == 7)
                otg.findViewById(R.id.ly_stop_check).performClick();
            else
                ((ListView) otg.findViewById(R.id.leftDrawer)).performItemClick(null, 0, 0);
            // The first wait lets readings already sent arrive before the counter is reset. No
            // reading may arrive during the second wait.
            Thread.sleep(300);
            run(10);
            readings.set(0);
            Thread.sleep(400);
            run(10);
            assertEquals(0, readings.get());
        }
        // After leaving through the drawer the frequency view no longer exists.
        assertNull(otg.findViewById(R.id.txt_frequency));
    }

    @Test
    public void adOneOverUsbShowsTheDeviceAndSavesBrandAndUnofficialModels() throws Exception {
        plugUsb();
        OtgActivity otg = otgScreen(8);
        // The device id arrives first and the version after further work. The database version
        // shown must equal the last one in LogsStatsHelper.
        idleUntil(() -> text(otg, R.id.txt_device_id).equals("4B440A17"));
        run(1000);
        runUntil(() -> text(otg, R.id.text_device_version).equals("00.01.03.02"));
        assertEquals(LogsStatsHelper.getInstance(app).getLastDbVersion(), text(otg, R.id.text_db_version));
        assertEquals(View.GONE, otg.findViewById(R.id.pg_bar_adone).getVisibility());

        // The Ilco button sets brand 1, which the model list below reads.
        otg.findViewById(R.id.btnIlco).performClick();
        assertEquals(1, App.getInstance().getBrand());
        Intent ford = new Intent(app, ListAutoModelsActivity.class).putExtra("BRAND", "FORD").putExtra("REGION", "EUROPE").putExtra("LEVEL", 2);
        // Yes turns unofficial models on, and the FORD list for level 2 in EUROPE then holds one
        // unofficial model. No turns them off and leaves the list empty.
        for (int button : new int[] {R.id.btnYes, R.id.btnNo}) {
            otg.findViewById(button).performClick();
            assertEquals(button == R.id.btnYes, App.getInstance().useUnofficialModels());
            ListView models = Robolectric.buildActivity(ListAutoModelsActivity.class, ford).setup().get().findViewById(R.id.listView_catalogue);
            assertEquals(button == R.id.btnYes ? 1 : 0, models.getAdapter().getCount());
            if (button == R.id.btnYes)
                assertEquals("FOCUS (2011 - 2018) UNOFFICIAL", models.getAdapter().getItem(0));
        }
    }

    @Test
    public void adOneSendsLogsRetriesAfterAnErrorAndDisconnectsAndConnects() throws Exception {
        plugUsb();
        OtgActivity otg = otgScreen(8);
        otg.findViewById(R.id.ly_send_log).performClick();
        // The first upload succeeds. The toast is then reset so the later success toast can be
        // told apart.
        runUntil(() -> otg.getString(R.string.toast_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        server.setUploadFailure(500);
        otg.findViewById(R.id.ly_send_log).performClick();
        // A 500 answer shows the upload error dialog. After the server returns 200, its positive
        // button retries and the upload succeeds.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(otg.getString(R.string.dialog_upload_error), shownMessage());
        server.setUploadFailure(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> otg.getString(R.string.toast_upload_ok).equals(ShadowToast.getTextOfLatestToast()));

        otg.findViewById(R.id.ly_disconnect).performClick();
        // Disconnecting clears the device id to "--", shows the connect row and leaves the
        // controller disconnected. Connecting reads the id again.
        assertEquals("--", text(otg, R.id.txt_device_id));
        assertEquals(View.VISIBLE, otg.findViewById(R.id.ly_connect).getVisibility());
        assertFalse(UsbManager.Companion.getGetInstance().getMUsbController().isConnected());
        otg.findViewById(R.id.ly_connect).performClick();
        assertEquals(View.VISIBLE, otg.findViewById(R.id.ly_disconnect).getVisibility());
        idleUntil(() -> text(otg, R.id.txt_device_id).equals("4B440A17"));
    }

    @Test
    public void adOneLeftDuringTheLogUploadCrashesNothing() {
        plugUsb();
        OtgActivity otg = otgScreen(8);
        // The 500 answer to the upload request is tied to a block that taps send log and then
        // leaves through drawer entry 0. The failure therefore comes back after the screen has
        // gone, and uncaught must collect no exception.
        assertEquals(Collections.emptyList(), uncaught(() -> {
            answerAfter("/api/v1/file/upload", status(500), () -> {
                otg.findViewById(R.id.ly_send_log).performClick();
                ((ListView) otg.findViewById(R.id.leftDrawer)).performItemClick(null, 0, 0);
                run(10);
            });
            run(10);
        }));
    }

    @Test
    public void sharedScreensInKdModeUseTheKdRecordsAndFields() throws Exception {
        LogsStatsHelper logs = LogsStatsHelper.getInstance(app);
        // A program log for key 1002 is recorded as an OTG stat, so the history entry (4) lists
        // that key in the KD record.
        logs.addProgramOtgLog(new LogModel("PROGRAM", "1002", "0", "stat"));
        logs.updateProgramStatOtg("1002");
        OtgActivity otg = otgScreen(4);
        ListView history = otg.findViewById(R.id.list_view);
        assertEquals(1, history.getAdapter().getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("FIAT - EUROPE", text(row, R.id.txt_key_auto_brand));
        assertTrue(text(row, R.id.txt_ref).endsWith("Universal Remote"));

        ((ListView) otg.findViewById(R.id.leftDrawer)).performItemClick(null, 2, 2);
        run(10);
        ((EditText) otg.findViewById(R.id.edit_fullsearch_flip_key)).setText("CH-SIP22");
        otg.findViewById(R.id.ly_search_action).performClick();
        // Drawer entry 2's flip-key search for CH-SIP22 must open ListCatalogueKeys with key 1002
        // first in LIST_KEYS.
        Intent found = started(otg);
        assertEquals(ListCatalogueKeys.class.getName(), found.getComponent().getClassName());
        ArrayList<KeyModel> keys = found.getParcelableArrayListExtra("LIST_KEYS");
        assertEquals(1002, keys.get(0).getmId());
    }

    @Test
    public void kdKeyRowReusedForAKeyWithAMiniKdReferenceShowsIt() {
        LogsStatsHelper logs = LogsStatsHelper.getInstance(app);
        for (String key : new String[] {"1001", "1002"}) {
            logs.addProgramOtgLog(new LogModel("PROGRAM", key, "0", "stat"));
            logs.updateProgramStatOtg(key);
        }
        OtgActivity otg = otgScreen(4);
        ListView history = otg.findViewById(R.id.list_view);
        // The history order is not fixed, so the test looks up which position holds 1001, the key
        // shown without a reference.
        int without = ((KeyModel) history.getAdapter().getItem(0)).getmId() == 1001 ? 0 : 1;
        View row = history.getAdapter().getView(without, null, history);
        assertEquals(View.GONE, row.findViewById(R.id.ly_ref).getVisibility());
        // The row view is reused for the other key. Its reference block must become visible again
        // rather than staying hidden from the previous bind.
        row = history.getAdapter().getView(1 - without, row, history);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ly_ref).getVisibility());
        assertTrue(text(row, R.id.txt_ref).endsWith("Universal Remote"));
    }
}
