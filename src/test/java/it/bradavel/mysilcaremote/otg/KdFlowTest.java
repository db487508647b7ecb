/*
 * Robolectric tests of the key detail screens, the OBP procedure screen and OtgActivity, run
 * against the catalogue that installCatalogue from WithServer provides. setUp leaves Bluetooth
 * mode off and sets the static App.withoutCheckOtgConnected flag so the screens skip their USB
 * cable check. tearDown puts that flag and the brand back, because both are static App state that
 * would otherwise reach the next test. The helper key builds the KEY_ID intent that every detail
 * screen here is opened with, and started waits for the next activity a screen launches.
 */
package it.bradavel.mysilcaremote.otg;

import static it.bradavel.mysilcaremote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.spp.UsbController;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.ObpProcedureActivity;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.fragment.HomeFragment;
import it.bradavel.mysilcaremote.otg.beta.ListBrandsFragment;
import it.bradavel.mysilcaremote.otg.beta.ListKeysBetaFromSearchActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.usb.KdUsbProgrammer;

/** The KD (OTG) side and the key detail screens, against the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class KdFlowTest extends WithServer {

    /**
     * Application context, used for resource strings and for the files directory the OBP page is
     * loaded from.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        drop(DatabaseHelper.class, LogsStatsHelper.class);
        // KD mode is the non-Bluetooth side; the OtgActivity test below checks that the activity
        // clears this flag itself.
        App.getInstance().setBluetoothTypeSelected(false);
        // No USB programmer here: the screens skip their cable check.
        App.withoutCheckOtgConnected = true;
    }

    @After
    public void tearDown() {
        // The flag is static, and the USB programming test sets it to false on purpose, so it is
        // restored after every test whatever the test did.
        App.withoutCheckOtgConnected = false;
        // The Ilco checks switch to brand 1; going back to 0 lets later tests open the Bradavel
        // layout by default.
        App.getInstance().setBrand(0);
    }

    /**
     * Polls with idleUntil because the launch can follow queued work. getNextStartedActivity
     * removes the intent it returns, so the lambda keeps it in the one-element array instead of
     * asking a second time.
     */
    private static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Only the KEY_ID extra matters to these tests, so the same intent opens either detail class.
     */
    private static Intent key(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), KeyDetailIlco.class).putExtra("KEY_ID", id);
    }

    @Test
    public void keyDetailShowsBradavelAndIlcoKeysAndOpensTheObpProcedure() throws Exception {
        installCatalogue();

        KeyDetailBradavel bradavel = Robolectric.buildActivity(KeyDetailBradavel.class, key(1001)).setup().get();
        assertEquals("VOLKSWAGEN - EUROPE", text(bradavel, R.id.txt_key_auto_brand));
        assertEquals("GOLF VII (2013 - 2020)", text(bradavel, R.id.txt_key_auto_model));
        assertEquals("433 MHz", text(bradavel, R.id.txt_key_freq));
        assertEquals("3", text(bradavel, R.id.txt_key_bradavel_buttons));
        // The Bradavel layout hides the Ilco remote block, and the Ilco layout hides the Bradavel
        // one.
        assertEquals(View.GONE, bradavel.findViewById(R.id.ly_radiocomando_ilco).getVisibility());

        // Tapping the manual row must start ObpProcedureActivity with OBP_FILE_NAME set to the
        // key's procedure file.
        bradavel.findViewById(R.id.ly_manual).performClick();
        Intent obp = started(bradavel);
        assertEquals(ObpProcedureActivity.class.getName(), obp.getComponent().getClassName());
        assertEquals("OBP_VW01", obp.getStringExtra("OBP_FILE_NAME"));
        ObpProcedureActivity procedure = Robolectric.buildActivity(ObpProcedureActivity.class, obp).setup().get();
        // The procedure's WebView is the first child of the content view, and it must load that
        // file by a file URL under filesDir/obp.
        WebView web = (WebView) ((ViewGroup) procedure.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + new File(app.getFilesDir(), "obp/OBP_VW01").getPath(), shadowOf(web).getLastLoadedUrl());

        // Brand 1 makes the same key id show the Ilco fields and references.
        App.getInstance().setBrand(1);
        KeyDetailIlco ilco = Robolectric.buildActivity(KeyDetailIlco.class, key(1001)).setup().get();
        assertEquals("VOLKSWAGEN - EUROPE", text(ilco, R.id.txt_key_auto_brand));
        assertEquals("3", text(ilco, R.id.txt_key_ilco_buttons));
        // Only the end of the text is checked, because the label in front of the colon comes from
        // resources.
        assertTrue(text(ilco, R.id.txt_key_ilco_ref_wrtp).endsWith(": IL-VW3B-T"));
        assertEquals(View.GONE, ilco.findViewById(R.id.ly_radiocomando_bradavel).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void obpDownloadKeepsAReverseLandscapeScreenAsShown() {
        installCatalogue();
        KeyDetailBradavel bradavel = Robolectric.buildActivity(KeyDetailBradavel.class, key(1001)).setup().get();
        // In the land configuration a rotation of 180 degrees is reverse landscape, and after the
        // tap the activity must request exactly that orientation so the screen does not turn while
        // the download runs.
        shadowOf(bradavel.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        bradavel.findViewById(R.id.ly_manual).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, bradavel.getRequestedOrientation());
    }

    @Test
    @Config(shadows = KdUsbProgrammer.class)
    public void kdKeyDetailWritesTheStorageKeyFileToTheProgrammer() throws Exception {
        // This test needs the real cable check, so it clears the flag that setUp set.
        App.withoutCheckOtgConnected = false;
        KdUsbProgrammer.attach(app);
        drop(UsbController.class, UsbManager.class);
        UsbController usb = UsbManager.Companion.getGetInstance().getMUsbController();
        // The controller is dropped and fetched again before opening, so it sees the programmer
        // attached just before.
        usb.OpenKDUsbDevice();
        installCatalogue();

        KeyDetailBradavel detail = Robolectric.buildActivity(KeyDetailBradavel.class, key(1002)).setup().get();
        idle();
        detail.findViewById(R.id.ly_program).performClick();
        TextView message = detail.dialog.findViewById(R.id.dialog_message);
        // Waits until the progress dialog shows program_completed. Only after that is the count of
        // frames sent to the programmer final.
        idleUntil(() -> message.getText().toString().equals(detail.getString(R.string.program_completed)));
        // Counts the frames the programmer received whose first byte is 0xE9. Writing the file of
        // key 1002 must produce sixteen of them.
        assertEquals(16, KdUsbProgrammer.received.stream().filter(frame -> frame[0] == (byte) 0xE9).count());
        usb.CloseAll();
    }

    @Test
    public void keyDetailWithoutKeyIdClosesWithAMessage() {
        // Opened with no KEY_ID extra, the screen must finish at once and show error_opening_key
        // as a toast.
        KeyDetailIlco detail = Robolectric.buildActivity(KeyDetailIlco.class).setup().get();
        assertTrue(detail.isFinishing());
        assertEquals(app.getString(R.string.error_opening_key), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otgActivitySetsKdModeShowsHomeKdAndLeavesOnDetach() throws Exception {
        // The flag is set to true first, to show that OtgActivity itself turns KD mode on.
        App.getInstance().setBluetoothTypeSelected(true);
        OtgActivity otg = Robolectric.buildActivity(OtgActivity.class).setup().get();
        assertFalse(App.getInstance().isBluetoothTypeSelected());
        Fragment home = otg.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(home instanceof HomeFragment);
        // The home fragment's root view is a TextView holding home_kd_text.
        assertEquals(otg.getString(R.string.home_kd_text), ((TextView) home.getView()).getText().toString());

        // A status change with value 7, sent on the local broadcast manager, makes the activity go
        // back to ChooseDeviceTypeActivity and finish.
        Intent detached = new Intent(UsbManager.OTG_CHANGE_STATUS).putExtra(UsbManager.EXTRA_OTG_STATUS, 7);
        LocalBroadcastManager.getInstance(otg).sendBroadcast(detached);
        assertEquals(ChooseDeviceTypeActivity.class.getName(), started(otg).getComponent().getClassName());
        assertTrue(otg.isFinishing());
    }

    @Test
    public void otgActivityOfflineWithoutACatalogueSaysThereIsNoConnection() {
        // With no active network and no catalogue downloaded yet, the activity must show the
        // dialog_no_connection dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OtgActivity otg = Robolectric.buildActivity(OtgActivity.class).setup().get();
        assertNotNull(waitDialog(otg, R.string.dialog_no_connection));
    }

    @Test
    public void otgActivityUpdatesTheCatalogueAndBetaSearchNeedsThreeChars() throws Exception {
        OtgActivity otg = Robolectric.buildActivity(OtgActivity.class).setup().get();
        // Waits for the catalogue update to finish, so the brand list read below is complete.
        idleUntil(() -> App.getInstance().updateIsDownloaded());

        ((ListView) otg.findViewById(R.id.leftDrawer)).performItemClick(null, 6, 6);
        // The drawer entry at index 6 opens ListBrandsFragment. Idling lets the fragment
        // transaction commit before the two brand rows are counted.
        idle();
        assertTrue(otg.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof ListBrandsFragment);
        assertEquals(2, ((ListView) otg.findViewById(R.id.lv_gor_models)).getAdapter().getCount());

        Toolbar toolbar = otg.findViewById(R.id.DrawerToolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.beta_search).getActionView();
        // A submitted two-character query only shows the minimum-length toast and starts nothing.
        // A four-character query opens the search results with the query as an extra.
        search.setQuery("ch", true);
        assertEquals(otg.getString(R.string.label_min_char_for_search), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(otg).getNextStartedActivity());
        search.setQuery("chev", true);
        Intent results = shadowOf(otg).getNextStartedActivity();
        assertEquals(ListKeysBetaFromSearchActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("chev", results.getStringExtra("query"));
    }
}
