/*
 * Drives MainActivity through the Bluetooth connection flow against the local test server: the
 * registration check on connect, offline decisions from locally stored serials, a lost link, the
 * double-back exit and the error dialogs' buttons. Each test starts from freshApp with a serial
 * and gets its activity from connectedMain. It then advances time with run or idleUntil and waits
 * for dialogs by their string resource. Network availability is switched on the shadow
 * ConnectivityManager, so a test that goes offline must restore a network before it expects an
 * online path.
 */
package it.bradavel.mysilcaremote.activity;

import static it.bradavel.mysilcaremote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrorix.kd.spp.BleController;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.fragment.NewsFragment;
import it.bradavel.mysilcaremote.fragment.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth flow in MainActivity: registration check on connect, disconnects, exit, error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest extends WithServer {

    @Test
    public void registeredDeviceUpdatesTheCatalogueThenOffersNews() {
        // The server now reports this serial as registered, so the connect check passes and the
        // catalogue update runs without the registration form.
        freshApp("0A0B0C01");
        server.registerSerial("0A0B0C01");
        MainActivity main = connectedMain();
        // The news offer only appears after the update, so the assertions that follow can check
        // its effects: a completed UpdateFragment, the serial saved locally as registered, and
        // catalogue brands in the database.
        Dialog news = waitDialog(main, R.string.dialog_news_available);
        assertTrue(((UpdateFragment) main.getSupportFragmentManager().findFragmentByTag("UpdateFragment")).isCompleted());
        assertTrue(LogsStatsHelper.getInstance(main).isDeviceAlreadyRegistered("0A0B0C01"));
        assertTrue(DatabaseHelper.getInstance(main).getListOfBrands().contains("FORD"));
        // Accepting the news offer replaces the content of frame_content with a NewsFragment.
        click(news, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof NewsFragment);
    }

    @Test
    public void unregisteredDeviceIsRegisteredThroughTheForm() {
        // The server is never told about this serial, so the connect check finds it unknown and
        // MainActivity starts RegistrationActivity.
        freshApp("0A0B0C02");
        MainActivity main = connectedMain();
        // Polls until the next started activity is the form. getNextStartedActivity then takes
        // that intent, which is used both to build the form and to hand its result back to
        // MainActivity.
        idleUntil(() -> RegistrationActivity.class.getName().equals(next(main)));
        Intent request = shadowOf(main).getNextStartedActivity();

        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, request).setup().get();
        fillRegistration(form, "Ada", "Rossi", "ada@example.com", "Keys Srl", "Via Roma 1");
        // Opens the country picker, and the click on list position 3 chooses a country. The city
        // field stays blank.
        form.countryField.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // City left empty: the server's registration.empty_fields shows the error dialog.
        form.findViewById(R.id.btn_register).performClick();
        // The negative button only closes the error. The form stays open and the server has stored
        // nothing, as the two assertions check.
        click(waitDialog(form, R.string.dialog_error_generic), DialogInterface.BUTTON_NEGATIVE);
        assertNull(server.getRegistration("0A0B0C02"));
        assertFalse(form.isFinishing());

        ((TextView) form.findViewById(R.id.edit_city)).setText("Milano");
        form.findViewById(R.id.btn_register).performClick();
        // With the city filled in, the registration goes through and the form finishes with
        // RESULT_OK.
        idleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("ada@example.com", server.getRegistration("0A0B0C02").get("email"));

        // Delivers the form's OK result to MainActivity on the same request intent, which leads to
        // the email-not-confirmed dialog.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // "Already confirmed" checks the registration again: now registered, the update runs.
        click(waitDialog(main, R.string.dialog_email_not_confirmed), DialogInterface.BUTTON_POSITIVE);
        waitDialog(main, R.string.dialog_news_available);
    }

    /**
     * Looks up the connectivity service through the app context; its shadow is what the tests use
     * to turn the active network off and on.
     */
    private static ConnectivityManager network() {
        return (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void offlineTheLocalListOfRegisteredSerialsDecides() {
        // Keeps the current network so it can be restored after the offline steps.
        NetworkInfo online = network().getActiveNetworkInfo();
        // A null active network means offline, so only the serials saved in LogsStatsHelper can
        // decide registration.
        shadowOf(network()).setActiveNetworkInfo(null);
        freshApp("0A0B0C03");
        // The serial is saved locally before connecting, so the offline check accepts it: no
        // not-registered dialog appears and no activity is started.
        LogsStatsHelper.getInstance(App.getContext()).addDevice("", "0A0B0C03");
        MainActivity known = connectedMain();
        // The 500 ms wait gives a dialog or navigation time to appear, so the two null assertions
        // really show that none came.
        run(500);
        assertNull(dialogWith(known.getString(R.string.dialog_device_not_registered)));
        assertNull(next(known));

        // This second serial is never saved locally, so offline it is refused.
        freshApp("0A0B0C04");
        MainActivity main = connectedMain();
        Dialog notRegistered = waitDialog(main, R.string.dialog_device_not_registered);
        // Retry, still offline: the same answer.
        click(notRegistered, DialogInterface.BUTTON_POSITIVE);
        notRegistered = waitDialog(main, R.string.dialog_device_not_registered);
        // Retry online, the server now knowing the serial: the update runs.
        server.registerSerial("0A0B0C04");
        shadowOf(network()).setActiveNetworkInfo(online);
        // Now online and known to the server, the retry passes and the update runs.
        click(notRegistered, DialogInterface.BUTTON_POSITIVE);
        waitDialog(main, R.string.dialog_news_available);
    }

    /** Connected, offline, with a serial registered locally: no registration step in the way. */
    private static MainActivity readyMain(String serial) {
        // The network is left off after this returns; the error-dialog test depends on that to
        // reach the no-connection dialog.
        shadowOf(network()).setActiveNetworkInfo(null);
        freshApp(serial);
        LogsStatsHelper.getInstance(App.getContext()).addDevice("", serial);
        MainActivity main = connectedMain();
        run(500);
        return main;
    }

    @Test
    public void lostLinkShowsSnackbarAndScansAgain() {
        MainActivity main = readyMain("0A0B0C05");
        assertTrue(appears(main, R.string.snack_device_connected));
        // saysAfter runs the link shutdown and checks that the disconnect snackbar follows. Losing
        // the link then starts ScanBleDeviceActivity.
        assertTrue(saysAfter(main, BleController.getinstance(main)::shutdownConnection, R.string.snack_device_disconnect));
        assertEquals(ScanBleDeviceActivity.class.getName(), next(main));
    }

    @Test
    public void secondBackWithinTwoSecondsDisconnectsAndExits() {
        MainActivity main = readyMain("0A0B0C06");
        // The first back press only shows the exit toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.mess_double_click_exit), ShadowToast.getTextOfLatestToast());
        // After the two-second window has passed, the next back press counts as a first press
        // again and does not finish.
        run(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press inside the window disconnects Bluetooth and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(BleManager.getInstance(main).isConnected());
    }

    @Test
    public void errorDialogButtonsRescanRetryTheUpdateOrLeave() {
        MainActivity main = readyMain("0A0B0C07");
        // A failed update, retried offline: the no-connection dialog; online: the update runs.
        main.errorUpdate(Constants.WEB_API_DOWNLOAD_ERROR);
        click(waitDialog(main, R.string.dialog_error_download), DialogInterface.BUTTON_POSITIVE);
        Dialog noConnection = waitDialog(main, R.string.dialog_no_connection);
        // A connected Wi-Fi NetworkInfo makes the next retry go online.
        shadowOf(network()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(noConnection, DialogInterface.BUTTON_POSITIVE);
        waitDialog(main, R.string.dialog_news_available);

        // The server's device.not_valid: reselect disconnects and scans.
        main.error(Constants.WEB_API_ERROR_DEVICE_NOT_VALID);
        click(waitDialog(main, R.string.dialog_device_not_valid), DialogInterface.BUTTON_POSITIVE);
        assertFalse(BleManager.getInstance(main).isConnected());
        assertEquals(ScanBleDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Cancel on another error disconnects and closes.
        main.error(Constants.WEB_API_SERVER_ERROR);
        click(waitDialog(main, R.string.dialog_error_generic), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }
}
