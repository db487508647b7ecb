// Stand-in for the KD programmer on its CH34x USB cable: a Robolectric shadow of UsbDeviceConnection
// (register it with @Config(shadows = KdUsbProgrammer.class)) under the app's own Ch34xDriver and
// UsbController, whose bulk transfers talk to a small model of the device's KD frames, plus
// attach(), which plugs the cable in.
package stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.torrorix.kd.spp.UsbController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class KdUsbProgrammer extends ShadowUsbDeviceConnection {

	/** Parameters answered to CMD_Parameters 0x50 (id) and 0x51 (version; byte 1 is the cable, 03). */
	public static byte[] id = {0x17, 0x0A, 0x44, 0x4B};
	public static byte[] version = {0x02, 0x03, 0x01, 0x00};
	/** Status of every page acknowledgement while set; 0 is success. */
	public static byte error = 0;
	/** Every frame the host sent, in order. */
	public static final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
	private volatile boolean frequency;

	/** Attaches the cable (VID 0x1A86, PID 0x7523) with permission granted and USB host support. */
	public static UsbDevice attach(Context context) {
		version = new byte[]{0x02, 0x03, 0x01, 0x00};
		error = 0;
		received.clear();
		UsbInterface serial = new UsbInterface(0, 0, "CH340", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
		serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "CH340", 0x80, 49);
		configuration.setInterfaces(new Parcelable[]{serial});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", UsbController.VendorId, UsbController.ProductId,
				UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "QinHeng", "USB Serial",
				"2.64", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] frame = Arrays.copyOf(buffer, length);
			received.add(frame);
			answer(frame);
			return length;
		}
		try {
			Thread.sleep(20); // one frame per transfer, so the host reads each one alone
			byte[] reply = replies.poll(100, TimeUnit.MILLISECONDS);
			if (reply == null && frequency) {
				int f = Float.floatToIntBits(433.92f);
				reply = frame(0x51, 0, 1, 0, f, f >> 8, f >> 16, f >> 24);
			}
			if (reply == null) {
				return -1;
			}
			System.arraycopy(reply, 0, buffer, 0, reply.length);
			return reply.length;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	private void answer(byte[] f) {
		frequency = false;
		if (f[0] == (byte) 0xE9) {
			replies.add(frame(0x04, error)); // page written
		} else if (f[0] == (byte) 0xEC) {
			switch (f[1]) {
				case 0x0F: replies.add(frame(0x0F, 0x21)); break; // ready
				case 0x10: replies.add(frame(0x10, 0)); break; // send the pages
				case 0x20:
					byte[] p = f[2] == 0x50 ? id : version;
					replies.add(frame(0x20, 0, 0, 0, p[0], p[1], p[2], p[3]));
					break;
				case 0x51: frequency = true; break;
			}
		}
	}

	/** EB, the echoed command, the status, then bytes 3.. as given; the last byte is left 0. */
	private static byte[] frame(int... bytes) {
		byte[] frame = new byte[10];
		frame[0] = (byte) 0xEB;
		for (int i = 0; i < bytes.length; i++) {
			frame[i + 1] = (byte) bytes[i];
		}
		return frame;
	}
}
