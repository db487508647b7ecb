/*
 * Drives a USB serial adapter through Android's USB host API. scanDevices or findDevice look for a
 * device matching UsbController's vendor and product IDs and register usbReceiver; a granted
 * permission, or requestDevicePermission when permission is already held, leads to connectDevice.
 * connectDevice claims a vendor-specific interface, picks its bulk endpoints and starts a
 * ReadThread that fills a 64 KiB ring buffer shared with read and readChars through writeIndex,
 * readIndex and available. write splits outgoing data into packet-sized bulk transfers, while
 * initialize, setLineCoding and setFlowControl configure the chip with vendor control transfers
 * that do nothing until a connection exists. close releases the interface, ends the read loop and
 * unregisters the receiver.
 */
package usb.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.torrorix.kd.spp.UsbController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * USB serial port driver
 */
public class Ch34xDriver {

	public static final String DRIVER_NAME = "CH34xUARTDriver";

	/**
	 * Set when scanDevices or findDevice registers usbReceiver, so close unregisters it only when
	 * it was registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Loop condition of ReadThread; connectDevice sets it before starting the thread and close
	 * clears it, which ends the loop once the current transfer returns.
	 */
	public boolean running = false;
	/**
	 * Names added by addPortName; their count in portCount sets how many times the device test in
	 * scanDevices and findDevice is repeated.
	 */
	private ArrayList<String> portNames = new ArrayList<String>();
	private int portCount;

	// USB dev management
	private UsbManager usbManager;
	/**
	 * Current device, connection and claimed interface; isOpen needs all three, and findInterface
	 * and close release and clear them.
	 */
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint controlEndpoint;
	private UsbEndpoint writeEndpoint;
	private UsbEndpoint readEndpoint;
	/**
	 * Taken from the last bulk endpoint findEndpoints sees; bulkWrite splits writes into chunks no
	 * larger than this.
	 */
	private int maxPacketSize;
	private Context context;
	/**
	 * Broadcast of permissionAction that the system sends after a permission request; usbReceiver
	 * listens for that action.
	 */
	private PendingIntent permissionIntent;

	// Thread write lock, support / sync
	public final Object writeLock = new Object();

	// Timeouts
	public int writeTimeout;
	/**
	 * Passed to every bulk read in ReadThread; the constructor sets 1500 ms on API 26 and later,
	 * else 0.
	 */
	public int readTimeout;
	/**
	 * Timeout in milliseconds for every vendorWrite and vendorRead control transfer.
	 */
	private int controlTimeout = 500;

	// Android broadcast intent (connected, disconnected USB etc..)
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		// Handles three actions: attach does nothing, a granted permission result connects the
		// device carried in the intent, and detach closes the driver.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

			} else if (permissionAction.equals(action)) {
				// Locks the receiver object, the same one scanDevices and requestDevicePermission
				// hold while requesting permission; connectDevice then takes the driver's own lock
				// as well.
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// A denied grant, or a missing extra that defaults to false, leaves the device
					// unconnected.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						connectDevice(usbDevice);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
				Ch34xDriver.this.close();
		}
	};

	// Used to store read data while operations
	private volatile byte[] ringBuffer = new byte[65536];

	/**
	 * Staging array for one bulk read of up to 1024 bytes, copied byte by byte into ringBuffer.
	 */
	private byte[] readBuffer = new byte[1024];
	private int bytesRead;

	/**
	 * Next slot ReadThread fills and next slot read or readChars takes; both wrap at 65536.
	 */
	private volatile int writeIndex = 0;
	private volatile int readIndex = 0;

	/**
	 * Count of unread bytes between readIndex and writeIndex; ReadThread recomputes it after each
	 * read and the readers subtract what they take.
	 */
	private volatile int available;

	// Thread for read operations
	public ReadThread readThread;

	// Permission broadcast action
	private String permissionAction;

	// USB ref constants
    public final class ModemFlags
    {
		public static final int FLAG_1 = 1;
		public static final int FLAG_2 = 2;
		public static final int FLAG_4 = 4;
		public static final int FLAG_8 = 8;
		public static final int FLAG_16 = 16;
		public static final int FLAG_32 = 32;
		public static final int FLAG_64 = 64;
		public static final int FLAG_128 = 128;

		public static final int FLAG_256 = 256;
		/**
		 * FLAG_CTRL_128 and FLAG_CTRL_64 share their values with FLAG_128 and FLAG_64.
		 */
		public static final int FLAG_CTRL_128 = 128;
		public static final int FLAG_CTRL_64 = 64;

		public static final int FLAG_8192 = 8192;
		public static final int FLAG_16384 = 16384;
		public static final int FLAG_32768 = 32768;
    }

    public final class Directions
    {
		public static final int DIR_NONE = 0;

		public static final int DIR_IN_NONE = 0;

		public static final int DIR_IN = 128;
		public static final int DIR_OUT = 64;
    }

    public final class Requests
    {
		public static final int REQ_CHECK_STATE = 95;
		public static final int REQ_MODEM_CONTROL = 164;
		public static final int REQ_INIT = 161;
		public static final int REQ_WRITE_STATUS = 154;
		public static final int REQ_READ_STATUS = 149;
		/**
		 * vendorRead and vendorWrite pass these two as the request type of the control transfer,
		 * not as the request code.
		 */
		public static final int REQ_VENDOR_READ = 192;
		public static final int REQ_VENDOR_WRITE = 64;
    }

    public final class DataBits
    {
		public static final int PARITY_EVEN = 2;
		public static final int PARITY_ODD = 7;
		public static final int BITS_5 = 0;
		public static final int BITS_6 = 1;
		public static final int BITS_7 = 2;
		public static final int BITS_8 = 6;
    }

    public final class FlowControl
    {
		/**
		 * Bits that setFlowControl combines before writeModemControl sends their complement.
		 */
		public static final int FLOW_DTR = 32;
		public static final int FLOW_RTS = 64;
    }

	/**
	 * Stores the manager, context and permission action, sets a 10000 ms write timeout and adds
	 * one port name; no USB call happens until scan, find or permission methods run.
	 */
	public Ch34xDriver(UsbManager usbManager, Context context, String permissionAction) {
		this.usbManager = usbManager;
		this.context = context;
		this.permissionAction = permissionAction;
		writeTimeout = 10000;
		readTimeout = (getSdkVersion() >= Build.VERSION_CODES.O) ? 1500 : 0;

		addPortName("1a86:7523");
	}

	/**
	 * Returns Build.VERSION.SDK_INT, or -1 if reading it throws NumberFormatException.
	 */
	public static int getSdkVersion() {
		int ver = -1;
		try {
			ver = Build.VERSION.SDK_INT;
		} catch (NumberFormatException er) {
			ver = -1;
		}
		return ver;
	}

	private int writeModemControl(int lines) {
		// Sends the bitwise complement of lines as the value, with index 0.
		return vendorWrite(Requests.REQ_MODEM_CONTROL, ~lines, 0);
	}

	/**
	 * Appends a name and keeps portCount equal to the list size.
	 */
	private void addPortName(String portName)
	{
		portNames.add(portName);
		portCount = portNames.size();
	}
	/**
	 * Walks every endpoint, keeping the last bulk IN as readEndpoint, the last bulk OUT as
	 * writeEndpoint and the last control endpoint; it returns false only for a null interface, so
	 * true does not show that both bulk endpoints were found.
	 */
	private boolean findEndpoints(UsbInterface usbIface)
	{
		if (usbIface == null)
			return false;
		for(int i = 0; i < usbIface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbIface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					readEndpoint = ep;
				} else {
					writeEndpoint = ep;
				}
				maxPacketSize = ep.getMaxPacketSize();
			} else if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
				controlEndpoint = ep;
			}
		}
		return  true;
	}
	/**
	 * Sends writeLength bytes in chunks of at most maxPacketSize, each copied into a fresh array
	 * and sent under writeLock; e.g. 150 bytes with a 64-byte packet size go as 64, 64 and 22.
	 * Returns -1 without a write endpoint, -2 when a transfer fails, else the total sent, and 0
	 * for an empty write.
	 */
	private int bulkWrite(byte[] dataBuffer, int writeLength, int timeOut)
	{
		if(writeEndpoint == null)
			return -1;
		int offset = 0;
		while (offset < writeLength) {
			synchronized (writeLock) {
				byte[] newBuffer;
				int txSize = Math.min(writeLength - offset, maxPacketSize);

				newBuffer = new byte[txSize];
				if(offset == 0) {
					System.arraycopy(dataBuffer, 0, newBuffer, 0, txSize);
				} else {
					System.arraycopy(dataBuffer, offset, newBuffer, 0, txSize);
				}
				int ret = connection.bulkTransfer(writeEndpoint, newBuffer, newBuffer.length, timeOut);
				// A failed chunk stops the loop, and the bytes already sent are not reported to
				// the caller.
				if(ret < 0)
					return -2;
				offset += ret;
			}
		}
		return offset;
	}
	/**
	 * First releases and closes any open connection, even when usbDev is null, then returns the
	 * first interface with vendor-specific class, subclass 1 and protocol 2, or null if none
	 * matches.
	 */
	private UsbInterface findInterface(UsbDevice usbDev)
	{
		UsbInterface usbIface = null;
		if(connection != null) {
			if(usbInterface != null) {
				connection.releaseInterface(usbInterface);
				usbInterface = null;
			}
			connection.close();
			device = null;
			usbInterface = null;
		}
		if (usbDev == null)
			return null;
		int i = 0;
		for(;;) {
			if(i >= usbDev.getInterfaceCount())
				return null;
			usbIface = usbDev.getInterface(i);
			if ((usbIface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) && (usbIface.getInterfaceSubclass() == 1) && (usbIface.getInterfaceProtocol() == 2))
				break;
			i++;
		}
		return usbIface;
	}

	/**
	 * Sends a vendor control request with no data stage and returns controlTransfer's result, or 0
	 * when no connection is open.
	 */
	public int vendorWrite(int request, int value, int index)
	{
		if(connection != null) {
			return connection.controlTransfer(Requests.REQ_VENDOR_WRITE, request, value, index, null, 0, controlTimeout);
		}
		return 0;
	}

	/**
	 * Fills up to len bytes of buffer from a vendor control request; returns the transfer result,
	 * negative on failure, or 0 without a connection.
	 */
	public int vendorRead(int request, int value, int index, byte[] buffer, int len)
	{
		if(connection != null) {
			return connection.controlTransfer(Requests.REQ_VENDOR_READ, request, value, index, buffer, len, controlTimeout);
		}
		return 0;
	}

	/**
	 * Reads up to 1024 bytes per bulk transfer into ringBuffer while running is true;
	 * connectDevice can replace its endpoint and connection while it loops, and the next transfer
	 * uses them.
	 */
	public class ReadThread extends Thread {
		public UsbDeviceConnection deviceConnection;
		public UsbEndpoint endpoint;

		public ReadThread(UsbEndpoint readEndpoint, UsbDeviceConnection conn) {
			endpoint = readEndpoint;
			deviceConnection = conn;
			setPriority(MAX_PRIORITY);
		}

		@Override
		public void run() {
			while (running) {
				// More than 816 unread bytes makes the thread drop all buffered data: both indexes
				// and available reset, fresh buffers are allocated and it pauses 5 ms before
				// reading again.
				if (available > 816) {
					try {
						readBuffer = new byte[1024];
						writeIndex = 0;
						readIndex = 0;
						ringBuffer = new byte[65536];
						available = 0;
						Thread.sleep(5L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// readLock is held across the whole transfer and copy; no other method takes it.
				synchronized (readLock) {
					if (endpoint != null) {
						// Blocks for up to readTimeout ms; a zero or negative result adds nothing
						// to the buffer.
						bytesRead = deviceConnection.bulkTransfer(endpoint, readBuffer, 1024, readTimeout);
						if (bytesRead > 0) {
							for (int i = 0; i < bytesRead; i++) {
								ringBuffer[writeIndex] = readBuffer[i];
								writeIndex++;
								writeIndex %= 65536;
							}
							// available is (writeIndex - readIndex) modulo 65536; e.g. readIndex
							// 65000 and writeIndex 100 after a wrap give 65536 - 65000 + 100 =
							// 636. It is set under the driver's lock, which read() and readChars() take too.
							synchronized (Ch34xDriver.this) {
								if (writeIndex >= readIndex) {
									available = writeIndex - readIndex;
								} else {
									available = 65536 - readIndex + writeIndex;
								}
							}
						}
					}
				}
			}
		}
	}
	public final Object readLock = new Object();

	/**
	 * Sends through bulkWrite with writeTimeout and turns either negative code into an
	 * IOException; otherwise returns the bytes sent.
	 */
	public int write(byte[] dataBuffer, int writeLength) throws IOException
	{
		int size;

		size = bulkWrite(dataBuffer, writeLength, this.writeTimeout);
		if(size < 0)
			throw new IOException("Expected Write Actual Bytes");
		return size;
	}

	public synchronized int read(byte[] dataBuffer, int maxLength, int timeOut) {
		if (maxLength < 1 || available == 0) {
			return 0;
		}
		// Data is only handed out when the buffered count is one of these sizes
		if (!(available == 10 || available == 130 || available == 816)) {
			return 0;
		}
		// Caps the copy at what is buffered; e.g. available 130 and maxLength 64 return 64 and
		// leave 66, and later calls return 0 until the count is again 10, 130 or 816.
		int readLength = maxLength;
		if (maxLength > available) {
			readLength = available;
		}
		// available drops before the copy; both run under the driver's lock, so ReadThread's
		// recount waits until readIndex has moved as well.
		available -= readLength;
		int i = 0;
		while (i < readLength) {
			dataBuffer[i] = ringBuffer[readIndex];
			readIndex++;
			readIndex %= 65536;
			i++;
		}
		return readLength;
	}
	/**
	 * Same ring-buffer copy as read without the size test, returning whatever is buffered up to
	 * maxLength; each byte is sign-extended to char, so byte -1 becomes 0xFFFF and -128 becomes
	 * 0xFF80.
	 */
	public synchronized int readChars(char[] charBuffer, int maxLength)
	{
		int length;
		if(maxLength < 1 || available == 0)
			return 0;
		if (maxLength > available) {
			length = available;
		} else {
			length = maxLength;
		}
		available -= length;
		for(int loopLen = 0; loopLen < length; loopLen++) {
			charBuffer[loopLen] = (char) ringBuffer[readIndex];
			readIndex++;
			readIndex %= 65536;
		}
		return length;
	}
	/**
	 * Finds the interface, opens the device and claims it with force, then records device,
	 * connection and interface and looks up endpoints; an early return leaves isOpen false, since
	 * findInterface has already cleared the old device.
	 */
	public synchronized void connectDevice(UsbDevice usbDev)
	{
		if ( usbDev == null )
			return;
		UsbInterface usbIface = findInterface(usbDev);
		if(usbIface == null) {
			return;
		}
		UsbDeviceConnection usbConn;
		usbConn = usbManager.openDevice(usbDev);
		if((usbConn == null) || (usbConn.claimInterface(usbIface, true) == false)) {
			return;
		}
		device = usbDev;
		connection = usbConn;
		usbInterface = usbIface;
		if(findEndpoints(usbInterface) == false)
			return;
		// The read thread is only started while none is running; a second connect hands the
		// existing thread the new connection.
		if(!running) {
			running = true;
			readThread = new ReadThread(readEndpoint, connection);
			readThread.start();
		} else {
			readThread.endpoint = readEndpoint;
			readThread.deviceConnection = connection;
		}
	}

	// Line coding
	public boolean setLineCoding(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl)
	{
		// Parity 0 to 4 sets the parity bits 0, 8, 24, 40 or 56; any other value counts as none.
		int lineControl = 0;
		switch(parity) {
			case 0: {
				lineControl = 0;
				break;
			}
			case 1: {
				lineControl = 8;
				break;
			}
			case 2: {
				lineControl = 24;
				break;
			}
			case 3: {
				lineControl = 40;
				break;
			}
			case 4: {
				lineControl = 56;
				break;
			}
			default: {
				lineControl = 0;
				break;
			}
		}

		// Two stop bits set bit 4; any other value keeps one stop bit.
		if(stopBits == 2) {
			lineControl |= 4;
		}
		int dataBitsIndex;
		// Data bits 5, 6 and 7 map to 0, 1 and 2; any other value, including 8, maps to 3.
		switch(dataBits) {
			case 5: {
				dataBitsIndex = 0;
				break;
			}
			case 6: {
				dataBitsIndex = 1;
				break;
			}
			case 7: {
				dataBitsIndex = 2;
				break;
			}
			default: {
				dataBitsIndex = 3;
				break;
			}
		}
		// Puts the line settings with 0xc0 in the high byte and 0x9c in the low byte; e.g. 8 data
		// bits, no parity and one stop bit give (3 | 0xc0) << 8 | 0x9c = 0xc39c.
		lineControl = (lineControl | dataBitsIndex | 0xc0) << 8 | 0x9c;

		int div = 0;
		int mul = 0;
		// Each listed rate picks a prescaler mul and a divisor byte div; an unlisted rate falls
		// back to the 9600 entry.
		switch(baudRate) {
			case 50: {
				mul = 0;
				div = 0x16;
				break;
			}
			case 75: {
				mul = 0;
				div = 100;
				break;
			}
			case 110: {
				mul = 0;
				div = 150;
				break;
			}
			case 135: {
				mul = 0;
				div = 0xa9;
				break;
			}
			case 150: {
				mul = 0;
				div = 178;
				break;
			}
			case 300: {
				mul = 0;
				div = 0xd9;
				break;
			}
			case 600: {
				mul = 1;
				div = 100;
				break;
			}
			case 1200: {
				mul = 1;
				div = 178;
				break;
			}
			case 1800: {
				mul = 1;
				div = 204;
				break;
			}
			case 2400: {
				mul = 1;
				div = 0xd9;
				break;
			}
			case 4800: {
				mul = 2;
				div = 100;
				break;
			}
			case 9600: {
				mul = 2;
				div = 178;
				break;
			}
			case 19200: {
				mul = 2;
				div = 0xd9;
				break;
			}
			case 38400: {
				mul = 3;
				div = 100;
				break;
			}
			case 57600: {
				mul = 3;
				div = 152;
				break;
			}
			case 115200: {
				mul = 3;
				div = 204;
				break;
			}
			case 230400: {
				mul = 3;
				div = 0xe6;
				break;
			}
			case 256000 : {
				mul = 3;
				div = 0xe9;
				break;
			}
			case 460800: {
				mul = 3;
				div = 0xf3;
				break;
			}
			case 500000: {
				mul = 3;
				div = 0xf4;
				break;
			}
			case 921600: {
				mul = 7;
				div = 0xf3;
				break;
			}
			case 1000000: {
				mul = 3;
				div = 0xfa;
				break;
			}
			case 2000000: {
				mul = 3;
				div = 0xfd;
				break;
			}
			case 3000000: {
				mul = 3;
				div = 0xfe;
				break;
			}
			default: {
				mul = 2;
				div = 178;
			}
		}
		int divisorLatchValue;
		// div goes to the high byte and mul | 0x88 to the low byte; e.g. 115200 gives 204 << 8 | 3
		// | 0x88 = 0xcc8b.
		divisorLatchValue = mul | 0x88 | div << 8;
		// The transfer result is not checked, so the method returns true in every case.
		vendorWrite(Requests.REQ_INIT, lineControl, divisorLatchValue);
		// flowControl 1 raises both lines through setFlowControl(6, 0); any other value sends no
		// modem-control request.
		if(flowControl == 1) {
			int flag = 4 | 2;
			setFlowControl(flag, 0);
		}
		return  true;
	}
	/**
	 * Only stores the values; ReadThread picks up the new readTimeout on its next transfer.
	 */
	public boolean setTimeouts(int writeTimeoutX, int readTimeoutX)
	{
		writeTimeout = writeTimeoutX;
		readTimeout = readTimeoutX;
		return true;
	}
	public int setFlowControl(int enableFlowCtrl, int disableFlowCtrl)
	{
		int flag = 0;
		// A bit in enableFlowCtrl sets the flag and the same bit in disableFlowCtrl removes it again;
		// e.g. (6, 0) gives 96 and writeModemControl sends ~96.
		if((enableFlowCtrl & 0x04) == 4) {
			flag |= FlowControl.FLOW_RTS;
		}
		if((enableFlowCtrl & 0x02) == 2) {
			flag |= FlowControl.FLOW_DTR;
		}
		if((disableFlowCtrl & 0x04) == 4) {
			flag &= ~FlowControl.FLOW_RTS;
		}
		if((disableFlowCtrl & 0x02) == 2) {
			flag &= ~FlowControl.FLOW_DTR;
		}
		return writeModemControl(flag);
	}
	/**
	 * Waits 10 ms, releases and closes the connection, clears device and usbManager, ends the read
	 * loop, unregisters usbReceiver when registered and resets the ring indexes; scanDevices and
	 * findDevice fetch usbManager again from the context.
	 */
	public synchronized void close()
	{
		try {
			Thread.sleep(10L);
		} catch(Exception ignored) {
		}

		if (connection != null) {
			if (usbInterface != null) {
				connection.releaseInterface(usbInterface);
				usbInterface = null;
			}
			connection.close();
		}

		if (device != null) {
			device = null;
		}

		if (usbManager != null)
		{
			usbManager = null;
		}
		if(running) {
			running = false;
		}
		if(receiverRegistered) {
			context.unregisterReceiver(usbReceiver);
			receiverRegistered = false;
		}
		writeIndex = 0;
		readIndex = 0;
		available = 0;
	}
	public synchronized void requestDevicePermission(UsbDevice usbDev)
	{
		// FLAG_MUTABLE is chosen on API 31 and later so the system can add the device and grant
		// extras that usbReceiver reads.
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		// With permission already held it connects at once; otherwise the result arrives as a
		// broadcast to usbReceiver, which scanDevices or findDevice register.
		if(usbManager.hasPermission(usbDev))
			connectDevice(usbDev);
		else {
			synchronized (usbReceiver) {
				usbManager.requestPermission(usbDev, permissionIntent);
			}
		}
	}

	/**
	 * Discards buffered input by resetting both indexes and available; old bytes stay in
	 * ringBuffer but can no longer be read.
	 */
	public synchronized void reset() {
		writeIndex = 0;
		readIndex = 0;
		available = 0;
	}

	public boolean hasUsbHostFeature() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	/**
	 * Returns 2 when no USB device is attached, else 0 whether or not one matched; for each match
	 * it registers usbReceiver, then connects or asks for permission.
	 */
	public int scanDevices()
	{
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> usbDevList = usbManager.getDeviceList();

		if(usbDevList.isEmpty()){
			return 2;
		}

		Iterator<UsbDevice> iterator = usbDevList.values().iterator();

		while(iterator.hasNext()){
			UsbDevice usbDev = iterator.next();
			for(int portIdx = 0; portIdx < portCount; portIdx++)
			{
				if(usbDev.getVendorId() == UsbController.VendorId && usbDev.getProductId() == UsbController.ProductId)
				{
					IntentFilter filter = new IntentFilter(permissionAction);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

					context.registerReceiver(usbReceiver, filter);
					receiverRegistered = true;
					if(usbManager.hasPermission(usbDev))
						connectDevice(usbDev);
					else {
						synchronized (usbReceiver) {
							usbManager.requestPermission(usbDev, permissionIntent);
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Refreshes usbManager and permissionIntent, registers usbReceiver for the first device
	 * matching UsbController's IDs and returns it without connecting, or null when none matches;
	 * requestDevicePermission can then connect it.
	 */
	public UsbDevice findDevice() {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		HashMap<String, UsbDevice> usbDevList = usbManager.getDeviceList();
		if (usbDevList.isEmpty()) {
			return null;
		}
		Iterator<UsbDevice> iterator = usbDevList.values().iterator();
		while (iterator.hasNext()) {
			UsbDevice usbDev = iterator.next();
			for (int portIdx = 0; portIdx < portCount; portIdx++) {
				if (usbDev.getVendorId() == UsbController.VendorId && usbDev.getProductId() == UsbController.ProductId) {
					IntentFilter filter = new IntentFilter(permissionAction);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					context.registerReceiver(usbReceiver, filter);
					receiverRegistered = true;
					return usbDev;
				}
			}
		}
		return null;
	}

	public boolean isOpen()
	{
		return (device != null && usbInterface != null && connection != null);
	}

	/**
	 * Runs a fixed order of vendor writes and status reads, returning false if either read fails;
	 * the writes are unchecked, and without a connection every call returns 0 and it reports true.
	 */
	public boolean initialize() {
		byte[] buffer = new byte[8];
		vendorWrite(Requests.REQ_INIT, 0, 0);
		if (vendorRead(Requests.REQ_CHECK_STATE, 0, 0, buffer, 2) < 0) {
			return false;
		}
		vendorWrite(Requests.REQ_WRITE_STATUS, 0x1312, 0xd982);
		vendorWrite(Requests.REQ_WRITE_STATUS, 0x0f2c, 0x04);
		if (vendorRead(Requests.REQ_READ_STATUS, 0x2518, 0, buffer, 2) < 0) {
			return false;
		}
		vendorWrite(Requests.REQ_WRITE_STATUS, 0x2727, 0);
		// Sends 0xff straight through REQ_MODEM_CONTROL rather than through writeModemControl, so
		// no complement is taken.
		vendorWrite(Requests.REQ_MODEM_CONTROL, 0xff, 0);
		return true;
	}

}
