/*
 * Tests of choosing KD on ChooseDeviceTypeActivity, where the tap checks the USB cable through the
 * KdUsbProgrammer shadow. Each test starts from a fresh app and a freshly obtained UsbController,
 * and afterwards closes whatever that controller opened. The four cases are: the expected
 * programmer, a programmer reporting another version, a programmer opened before any tap, and no
 * programmer at all.
 */
package it.bradavel.mysilcaremote.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.torrorix.kd.spp.UsbController;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.TestSupport;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.usb.KdUsbProgrammer;

/** KD chosen on the launcher: the cable check over the USB programmer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KdUsbProgrammer.class)
public class KdLauncherTest {

    @Before
    public void reset() {
        TestSupport.freshApp("");
        TestSupport.drop(UsbController.class, UsbManager.class);
    }

    @After
    public void close() {
        // Closes the link opened during the test, so the next test starts with nothing open.
        UsbManager.Companion.getGetInstance().getMUsbController().CloseAll();
    }

    private ChooseDeviceTypeActivity chooseKd() {
        ChooseDeviceTypeActivity launcher = Robolectric.buildActivity(ChooseDeviceTypeActivity.class).setup().get();
        launcher.findViewById(R.id.ly_choose_kd).performClick();
        return launcher;
    }

    /**
     * Compares the latest toast with the resource text, so each case can be told apart by its
     * message alone.
     */
    private static boolean toasted(int message) {
        return App.getContext().getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cableOfTheMakerOpensOtgActivity() {
        KdUsbProgrammer.attach(App.getContext());
        ChooseDeviceTypeActivity launcher = chooseKd();
        TestSupport.idleUntil(() -> TestSupport.next(launcher) != null);
        // TestSupport.next gives the class name of the next started activity, and that must be
        // OtgActivity.
        assertEquals(OtgActivity.class.getName(), TestSupport.next(launcher));
        assertEquals(true, toasted(R.string.mess_conn_success));
    }

    @Test
    public void anotherCableIsRefused() {
        KdUsbProgrammer.attach(App.getContext());
        // Changing the second byte of the version the programmer reports makes the cable count as
        // another one. The tap then ends with error_cable_not_bradavel and starts nothing.
        KdUsbProgrammer.version[1] = 0x02;
        ChooseDeviceTypeActivity launcher = chooseKd();
        TestSupport.idleUntil(() -> toasted(R.string.error_cable_not_bradavel));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void programmerConnectedBeforeAnyTapIsLeftToTheTap() {
        // The launcher exists before the programmer is attached. Opening the device without a tap
        // must not move on by itself.
        ChooseDeviceTypeActivity launcher = Robolectric.buildActivity(ChooseDeviceTypeActivity.class).setup().get();
        KdUsbProgrammer.attach(App.getContext());
        UsbManager.Companion.getGetInstance().getMUsbController().OpenKDUsbDevice();
        TestSupport.idle();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void noProgrammerAsksToConnectIt() {
        // Nothing is attached, so the tap only asks for a device to be connected.
        ChooseDeviceTypeActivity launcher = chooseKd();
        assertEquals(true, toasted(R.string.mess_connect_device));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
