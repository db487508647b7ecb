/*
 * Robolectric tests that run the OTG code against the KdUsbProgrammer shadow: connect() attaches
 * the programmer, registers a local receiver for four OTG actions, takes the UsbManager instance
 * and opens the device, and close() calls CloseAll after each test. Broadcasts collect in a shared
 * list that await() drains one matching intent at a time while it runs the main looper, so a test
 * reads status, parameter, frequency and error broadcasts in the order it asks for them. Frames
 * the programmer got are read back from its static received list and compared byte for byte, CRC
 * included. Two tests build a Ch34xDriver directly and drive it with system broadcasts and reads.
 */
package it.bradavel.mysilcaremote.otg;

import static it.bradavel.mysilcaremote.TestSupport.drop;
import static it.bradavel.mysilcaremote.TestSupport.idle;
import static it.bradavel.mysilcaremote.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.listener.OnBtControllerListener;
import com.torrorix.kd.spp.UsbController;
import com.torrorix.kd.util.BTCommandUtil;
import com.torrorix.kd.util.CRC8;

import it.bradavel.mysilcaremote.activity.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.usb.KdUsbProgrammer;
import usb.serial.Ch34xDriver;

/** The USB jobs through UsbManager, UsbController and Ch34xDriver over the KD programmer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KdUsbProgrammer.class)
public class UsbManagerTest {

    /**
     * The receiver adds to this list and await removes from it; a CopyOnWriteArrayList iterator
     * walks a snapshot, so a removal during the loop cannot break it.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Percentages from EC_MESSAGE_PROGRESS; the programming test waits until 100 shows up here.
     */
    private final List<Integer> progress = new ArrayList<>();
    private UsbManager usb;

    /**
     * LocalBroadcastManager hands intents to this receiver through the main looper, so nothing
     * lands in broadcasts until idle() runs.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void connect() {
        Context context = App.getContext();
        KdUsbProgrammer.attach(context);
        drop(UsbController.class, UsbManager.class);
        // The receiver is registered before OpenKDUsbDevice, so the status broadcast that follows
        // the open can still be awaited by the tests.
        IntentFilter filter = new IntentFilter(UsbManager.OTG_CHANGE_STATUS);
        filter.addAction(UsbManager.OTG_ACTION_DEVICE_PARAMETERS);
        filter.addAction(UsbManager.OTG_ACTION_CHECK_FREQUENCY);
        filter.addAction(UsbManager.OTG_ACTION_ERROR_STATUS);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        usb = UsbManager.Companion.getGetInstance();
        // findKDUsbDevice has to see the programmer attached above; if it returns false, setup
        // fails before any test body runs.
        assertTrue(usb.getMUsbController().findKDUsbDevice());
        usb.getMUsbController().OpenKDUsbDevice();
    }

    @After
    public void close() {
        usb.getMUsbController().CloseAll();
    }

    /** Runs the main looper while the device thread answers, until a broadcast with action arrives. */
    private Intent await(String action) throws InterruptedException {
        // Up to 500 rounds of idle() plus a 10 ms sleep, which is at least about 5 s of sleeping
        // before fail(). The matched intent is removed, so awaiting the same action again needs a
        // newer broadcast.
        for (int i = 0; i < 500; i++) {
            idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action);
        return null;
    }

    private byte[] parameters(byte flag) throws InterruptedException {
        Intent intent = await(UsbManager.OTG_ACTION_DEVICE_PARAMETERS);
        // The flag defaults to 0 when the extra is missing, so an intent without the flag fails
        // both expected flags, 0x50 and 0x51.
        assertEquals(flag, intent.getByteExtra(UsbManager.EXTRA_OTG_DEVICE_FLAG_PARAMETER, (byte) 0));
        return intent.getByteArrayExtra(UsbManager.EXTRA_OTG_DEVICE_DATA_PARAMETER);
    }

    @Test
    public void connectsAndReadsTheIdAndTheCableVersionWithTheirFlags() throws Exception {
        // The default of 0 means a status broadcast without the extra fails this check just as
        // status 0 would.
        assertEquals(1, await(UsbManager.OTG_CHANGE_STATUS).getIntExtra(UsbManager.EXTRA_OTG_STATUS, 0));
        assertTrue(usb.getMUsbController().isConnected());
        usb.getDeviceId();
        assertArrayEquals(KdUsbProgrammer.id, parameters((byte) 0x50));
        usb.getDeviceVersion();
        assertArrayEquals(new byte[]{0x02, 0x03, 0x01, 0x00}, parameters((byte) 0x51));
    }

    @Test
    public void frequencyReadingsStreamUntilStopped() throws Exception {
        usb.startCheckFrequency();
        byte[] frame = await(UsbManager.OTG_ACTION_CHECK_FREQUENCY).getByteArrayExtra(UsbManager.EXTRA_DATA_FREQUENCY);
        // Little-endian: frame[5] is the lowest byte and frame[8] the highest. frame[8] is not
        // masked, but shifting it by 24 drops the sign-extension bits. For 433.92f (bits
        // 0x43D8F5C3), bytes 5..8 read C3 F5 D8 43.
        int bits = (frame[5] & 0xFF) | (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF) << 16 | frame[8] << 24;
        assertEquals(433.92f, Float.intBitsToFloat(bits), 0.001f);
        // A second reading proves the frames keep coming until stopCheckFrequency.
        await(UsbManager.OTG_ACTION_CHECK_FREQUENCY);
        usb.stopCheckFrequency();
        // The first pause and idle() flush readings already on their way when the stop was sent,
        // and clear() discards them. Only broadcasts arriving in the following 400 ms can then
        // fail the check.
        Thread.sleep(300);
        idle();
        broadcasts.clear();
        Thread.sleep(400);
        idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void programsARemotePageByPageAndReportsDeviceErrors() throws Exception {
        // Waiting for the status broadcast makes sure the device is connected before the write.
        await(UsbManager.OTG_CHANGE_STATUS);
        UsbController controller = usb.getMUsbController();
        controller.registerOnBtControllerListener(new ProgressListener());
        controller.write((byte) 0x10, new byte[4096], (short) 0, (byte) 0xBB);
        idleUntil(() -> progress.contains(100));
        int pages = 0;
        for (byte[] frame : KdUsbProgrammer.received) {
            // -20 in the expected array is 0xEC as a signed byte; the header must carry the mode
            // 0xBB at index 2 and 0x10 at index 5, with the CRC of that same frame last.
            if (frame[0] == (byte) 0xEC && frame[1] == 0x10) {
                assertArrayEquals(new byte[]{-20, 0x10, (byte) 0xBB, 0, 0, 0x10, 0, 0, 0, CRC8.calcCrc8(frame, 1, 8)}, frame);
            } else if (frame[0] == (byte) 0xE9) {
                assertEquals(258, frame.length);
                pages++;
            }
        }
        // A 4096-byte file has to arrive as exactly 16 frames that start with 0xE9, each 258 bytes
        // long.
        assertEquals(16, pages);

        // With error set, the programmer answers the next write with code 0x11, and the controller
        // has to turn that into an ERROR_STATUS broadcast.
        KdUsbProgrammer.error = 0x11;
        controller.write((byte) 0x10, new byte[4096], (short) 0, (byte) 0xBB);
        assertEquals(0x11, await(UsbManager.OTG_ACTION_ERROR_STATUS).getByteExtra(UsbManager.EXTRA_OTG_ERROR_CODE, (byte) 0));
    }

    /** Writes command as the app does; returns the 10-byte frame of that command the device got once it reported ready. */
    private byte[] sentFor(byte command, byte[] value, byte mode) {
        // Waits for the first 10-byte 0xEC frame whose second byte is the command and returns it.
        // The commands passed in aReadyDeviceGetsTheFrameOfThePendingCommand all differ, so each
        // call there finds its own frame.
        usb.getMUsbController().write(command, value, (short) 0, mode);
        idleUntil(() -> KdUsbProgrammer.received.stream().anyMatch(f -> f.length == 10 && f[0] == -20 && f[1] == command));
        return KdUsbProgrammer.received.stream().filter(f -> f.length == 10 && f[0] == -20 && f[1] == command).findFirst().get();
    }

    /** A 10-byte frame starting with these bytes, zeros after them, its CRC last. */
    private static byte[] withCrc(int... head) {
        byte[] frame = new byte[10];
        for (int i = 0; i < head.length; i++) {
            // Casting keeps the low 8 bits, so 0xEC becomes -20 and -64 stays 0xC0.
            frame[i] = (byte) head[i];
        }
        // The CRC is computed after the head bytes are in place, so it covers them. For example,
        // withCrc(0xEC, -64, 2) gives EC C0 02, then six zeros, then that CRC.
        frame[9] = CRC8.calcCrc8(frame, 1, 8);
        return frame;
    }

    @Test
    public void aReadyDeviceGetsTheFrameOfThePendingCommand() throws Exception {
        await(UsbManager.OTG_CHANGE_STATUS);
        assertArrayEquals(withCrc(0xEC, -64, 2), sentFor((byte) -64, null, (byte) 2));
        // The expected frame has 1 at index 2 even though mode 0 is passed, followed by the value
        // bytes 7 and 9 at indexes 3 and 4.
        assertArrayEquals(withCrc(0xEC, -63, 1, 7, 9), sentFor((byte) -63, new byte[]{7, 9}, (byte) 0));
        assertArrayEquals(withCrc(0xEC, -45, 3), sentFor((byte) -45, null, (byte) 3));
        // With mode 0 and no value, only the start byte and the command are set before the CRC.
        assertArrayEquals(withCrc(0xEC, -44), sentFor((byte) -44, null, (byte) 0));
        assertArrayEquals(withCrc(0xEC, -39, 4), sentFor((byte) -39, null, (byte) 4));
        // A page write whose file carries 4F 4E at 3885 starts with its page command too.
        byte[] file = new byte[4096];
        file[3885] = 0x4F;
        file[3886] = 0x4E;
        assertArrayEquals(withCrc(0xEC, -54, 0xBB, 0, 0, 0x10), sentFor((byte) -54, file, (byte) 0xBB));
    }

    /** A driver of the app's context, its permission action test.USB_PERMISSION. */
    private static Ch34xDriver driver() {
        Context context = App.getContext();
        // The permission action given here is the one
        // theDriverTakesTheSystemsPermissionGrantAndDetach broadcasts, so the driver must react to
        // that exact string.
        return new Ch34xDriver((android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE),
                context, "test.USB_PERMISSION");
    }

    @Test
    public void theDriverTakesTheSystemsPermissionGrantAndDetach() throws Exception {
        Context context = App.getContext();
        Ch34xDriver driver = driver();
        UsbDevice device = driver.findDevice();
        // sendBroadcast delivers through the main looper, which is why idle() has to run before
        // isOpen is checked.
        context.sendBroadcast(new Intent("test.USB_PERMISSION").putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(driver.isOpen());
        // A detach broadcast that names the same device must leave the driver closed.
        context.sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device));
        idle();
        assertFalse(driver.isOpen());
    }

    @Test
    public void theDriverConnectedAgainReadsFromTheNewConnection() throws Exception {
        Ch34xDriver driver = driver();
        UsbDevice device = driver.findDevice();
        // The second connectDevice on the same device must leave a working connection; the reply
        // read below has to come through it.
        driver.connectDevice(device);
        driver.connectDevice(device);
        driver.write(BTCommandUtil.CMDGetDeviceMode, 10);
        byte[] reply = new byte[10];
        // read is polled until it returns all 10 bytes, because the answer to the written command
        // arrives later.
        idleUntil(() -> driver.read(reply, 10, 0) == 10);
        assertEquals(0x21, reply[2]);
        driver.close();
    }

    /**
     * Records only progress; every other callback is left empty because the programming test
     * checks frames and broadcasts instead.
     */
    private class ProgressListener implements OnBtControllerListener {
        public void EC_BTSTATE_CHANGE(int state) {}
        public void EC_MESSAGE_PROGRESS(int percent) { progress.add(percent); }
        public void EC_FWUPDATE_FILE_PROGRESS(ArrayList<String> fileList, int no) {}
        public void EC_MESSAGE_STATE_SEARCH(int state) {}
        public void EC_DEVICE_PARAMETERS(byte[] value, byte flag) {}
        public void EC_MESSAGE_FREQUENCY(byte[] freqList) {}
        public void EC_MESSAGE_RESPONSECODE(byte code) {}
    }
}
