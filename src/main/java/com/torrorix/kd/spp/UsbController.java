/*
 * Drives a USB serial adapter that matches a fixed vendor and product id, exchanging CRC-checked
 * frames with it and turning its replies into listener callbacks. A caller registers listeners,
 * opens the device, then calls write with a command code, payload, address and mode. write stores
 * that state, arms a retry timer and sends a mode query. A background reader posts each received
 * chunk to a Handler, where handleResponse answers the device's ready reply by sending the pending
 * command, streams payloads in acknowledged chunks, assembles multi-part replies and reports
 * progress, status codes and results. Retry and timeout runnables share that Handler and the same
 * fields.
 */
package com.torrorix.kd.spp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.torrorix.kd.listener.OnBtControlAdvancedListener;
import com.torrorix.kd.listener.OnBtControllerListener;
import com.torrorix.kd.util.BTCommandUtil;
import com.torrorix.kd.util.CRC8;
import com.torrorix.kd.util.TorrorixTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Process-wide singleton obtained through getinstance. The mutable fields below are shared between
 * write, the Handler callbacks and the reader thread, so state left by one write call stays in
 * place until a later call replaces it.
 */
public class UsbController {

    private static final String TAG = "UsbController";
    private static UsbController instance;
    /**
     * Public and mutable; both the permission receiver and OpenKDUsbDevice compare candidate
     * devices against this id and VendorId before connecting.
     */
    public static int ProductId = 29987;
    public static int VendorId = 6790;
    /**
     * Must be the same action the driver is built with in initialize and the one the receiver
     * filter listens for, or permission results never reach usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.ecar.usbdriver.USB_PERMISSION";
    /**
     * Used only by retryRunnable as a fallback rate after the resends at the normal rate have all
     * gone unanswered.
     */
    private static int DEFAULT_BAUD_RATE = 115200;// 默认波特率

    private static int MID_BAUD_RATE = 0x0003E800;//256000;

    /**
     * Selected after the device acknowledges the high-speed request with reply code 31.
     */
    private static int HIGH_BAUD_RATE = 921600;// 高波特率
    private static final long TIMEOUT_MS = 2000;
    /**
     * Gap between resends of the mode query; write posts the first retry this long after its own
     * query.
     */
    private static int RETRY_DELAY_MS = 500;
    /**
     * Payload bytes per upload frame for most commands; the frame adds a -23 header byte before
     * and a CRC byte after, which is why writeBuffer holds 258 bytes.
     */
    private static final int CHUNK_SIZE = 256;
    /**
     * Payload bytes per upload frame for commands 3 and 65, which use a 130-byte writeBuffer
     * (header, 128 bytes, CRC at index 129).
     */
    private static final int PACKET_SIZE = 128;
    private Context context;
    private UsbManager usbManager;
    private usb.serial.Ch34xDriver driver;
    /**
     * Notified in registration order; callbacks run on the Handler thread for replies and on the
     * receiver's thread for USB broadcasts.
     */
    private ArrayList<OnBtControllerListener> controllerListeners = new ArrayList<OnBtControllerListener>();
    private ArrayList<OnBtControlAdvancedListener> advancedListeners = new ArrayList<OnBtControlAdvancedListener>();
    /**
     * Cleared by CloseDevice; the read loop and every write check it, so clearing it stops both.
     */
    private boolean connected = false;
    private UsbDevice usbDevice = null;
    /**
     * Code of the operation most recently requested through write, which handleResponse can
     * replace (reply -41 switches it to -49). It chooses the frame sent on the ready reply, the
     * reply timeout, and how status frames and multi-part replies are interpreted.
     */
    private volatile byte command = 0;
    /**
     * Number of resends of the mode query already triggered by a code-4 ready status; capped at 2
     * and reset by write and by each baud-rate change.
     */
    private int counter = 0;
    /**
     * Two-byte start address built from the address passed to write; copied into bytes 3 and 4 of
     * page commands and of the -26 and -21 frames.
     */
    private byte[] pageAddress = null;
    /**
     * Mode argument of the last write, kept apart from deviceMode because deviceMode is
     * overwritten during page reads and clamped for 96/98.
     */
    private byte mode = 0;
    /**
     * Starts as the write mode but is reused: the -19 read uses it as the page number 1 to 4, and
     * the 96/98 frame clamps it to 0, 1 or 15.
     */
    private byte deviceMode = 0;
    /**
     * Set when the last page command carried a marker that needs follow-up data; with command 16
     * it stretches the reply timeout to 6 seconds.
     */
    private boolean pendingAck = false;
    /**
     * Reused frame for chunk uploads, rewritten in place for each chunk; write and the -20 and -18
     * paths replace it with a 258-byte or 130-byte array to match the chunk size.
     */
    private byte[] writeBuffer = new byte[258];
    private byte[] pageBuffer = null;
    private int totalChunks = 0;
    /**
     * Byte length of the current upload payload; ChunkTracker.split divides this value, so it must
     * be set before split is called, and exactly 1048576 selects a longer timeout.
     */
    private int totalLength = 0;
    /**
     * The caller's payload array itself, not a copy; the -20 reply path and write for -54 write
     * random bytes into it before extracting data.
     */
    private byte[] fileData = null;
    /**
     * Working payload for the current command: a copy of the caller's data, a rearranged subset of
     * it, or pages read back from the device. Chunk uploads and most frame builders read from it.
     */
    private byte[] firmware = null;
    private ChunkTracker chunkTracker = new ChunkTracker();
    /**
     * Names collected while command 64 runs; write clears it and the same list object is handed to
     * listeners when the listing starts.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();
    /**
     * Counts unsuccessful search replies; at 10 a reinitialise command is sent and the count
     * restarts.
     */
    private int searchRetries = 0;
    /**
     * Shared by retryRunnable (up to 4 resends) and reply code 1 (up to 3), so both sources
     * together stay bounded until write or the baud fallback resets it.
     */
    private int retryCount = 0;
    /**
     * Assembly area for multi-part replies, usually 130 bytes; replaced whenever a chunk starting
     * with -22 arrives.
     */
    private byte[] responseBuffer = null;
    /**
     * Bytes gathered so far for the current multi-part reply; a reply is processed only when this
     * equals the expected size exactly.
     */
    private int responseLength = 0;
    /**
     * Acknowledgement frame of the first upload chunk; paramsSecond holds the most recent later
     * one. notifyParameterState compares the two.
     */
    private byte[] paramsFirst = null;
    private byte[] paramsSecond = null;
    /**
     * Once true, later ready replies no longer request the high rate; only a command-32 write with
     * mode 80 or 81 resets it.
     */
    private volatile boolean highSpeed = false;
    /**
     * Becomes true on any inbound data; retryRunnable falls back to the default rate only while it
     * is still false.
     */
    private boolean dataReceived = false;
    /**
     * Records that the default-rate fallback has already been tried, so it happens at most once
     * until a command-32 write with mode 80 or 81 resets it.
     */
    private boolean forced = false;
    /**
     * Four bytes from a reply-32 frame kept only when deviceMode is 81; consulted by the
     * limited-state check during uploads and by the file-list parser.
     */
    private byte[] deviceParams = null;
    /**
     * Result reported by notifyParameterState; write resets it to IsAvailable and the first upload
     * acknowledgement may set IsLimited.
     */
    private int verifyState = TorrorixTools.IsAvailable;
    private Thread readerThread;
    private ReadLoop readerTask;
    /**
     * Reused by the reader thread for every read; each read is copied out before posting so the
     * Handler never sees later overwrites.
     */
    private byte[] readBuffer = new byte[1024];
    private BleController bleController = null;
    /**
     * Allows one automatic resend of the mode query per write when a status frame carries 0x80.
     */
    private boolean waitingForDevice = false;
    /**
     * Created without a Looper argument, so it is bound to the thread that first builds this
     * singleton. handleResponse, retryRunnable and timeoutRunnable all run there one at a time,
     * and their Thread.sleep calls block that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // -1 is the message tag the reader thread uses for received data.
            if (msg.what == -1) {  // 接收到数据
                handleResponse((byte[]) msg.obj);
            }
        }
    };

    /**
     * Private so that only getinstance creates the controller; initialize builds the driver and
     * registers the USB broadcast receiver.
     */
    private UsbController(Context context) {
        this.context = context;
        initialize(context);
    }


    /**
     * Handles the permission result and attach/detach broadcasts. Attach only notifies listeners
     * with state 6; connecting happens here solely after permission is granted, and detach
     * notifies state 7 before closing.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Ignores permission results that arrive before initialize has built a driver.
                if (driver == null) return;
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        // Closing first clears connected, which ends any old read loop before a
                        // new one is started on the same driver.
                        CloseDevice();
                        connected = false;
                        // Looks the device up again through the driver rather than using the
                        // intent's device, then re-checks both ids.
                        UsbDevice found = driver.findDevice();
                        if (found != null && found.getVendorId() == VendorId && found.getProductId() == ProductId) {
                            driver.connectDevice(found);
                            // connected is set only if init, open and the mid baud rate all
                            // succeed; otherwise listeners hear nothing and no reader starts.
                            if (driver.initialize() && driver.isOpen()
                                    && driver.setLineCoding(getMidBaudRate(), (byte) 8, (byte) 1, (byte) 0, (byte) 0)) {
                                connected = true;
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_BTSTATE_CHANGE(1);
                                }
                                readerTask = new ReadLoop();
                                readerThread = new Thread(readerTask);
                                readerThread.start();
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_BTSTATE_CHANGE(6);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_BTSTATE_CHANGE(7);
                }
                connected = false;
                CloseDevice();
            }
        }
    };


    /**
     * Resends the mode query until the device answers. Timeline from write at t=0: resends at 500,
     * 1000, 1500 and 2000 ms; at 2500 ms, if nothing was ever received, it switches to the default
     * rate and resends; four more resends follow, and on the next run it restores the mid rate,
     * closes the device and reports -16.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any queued copy so only one retry is ever pending.
            if (handler != null)
                handler.removeCallbacks(retryRunnable);
            if (retryCount < 4) {
                retryCount++;
                WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                /*重发**/
                handler.postDelayed(retryRunnable, getRetryDelay());
            } else {
                if (handler != null)
                    handler.removeCallbacks(timeoutRunnable);
                // The fallback runs only when no data has arrived and it has not been tried; a
                // device that answered but never became ready goes straight to closing.
                if (!dataReceived && !forced) {
                    // 用默认波特率再试一次
                    forced = true;
                    // If the driver refuses the default rate, nothing is reposted and the retry
                    // sequence ends without a report.
                    if (driver.setLineCoding(getDefaultBaudRate(), (byte) 8, (byte) 1, (byte) 0, (byte) 0)) {
                        retryCount = 0;
                        counter = 0;
                        if (handler != null) {
                            handler.removeCallbacks(retryRunnable);
                            handler.postDelayed(retryRunnable, getRetryDelay());
                        }
                        WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                    }
                } else {
                    // Restores the mid rate before closing so the next open starts from the usual
                    // rate.
                    driver.setLineCoding(getMidBaudRate(), (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                    CloseDevice();
                    for (int i = 0; i < controllerListeners.size(); i++) {
                        controllerListeners.get(i).EC_MESSAGE_RESPONSECODE((byte) -16);
                    }
                }
            }

        }
    };
    /**
     * Armed by WriteToDevice with a delay chosen per command and cancelled when a status frame or
     * the start of a multi-part reply arrives; when it fires, listeners get code 3 unless the
     * current command is 1.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (command != 1) {
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_RESPONSECODE((byte) 3);
                }
            }
        }
    };

    /**
     * Runs on its own thread and only forwards bytes; all parsing happens on the Handler thread,
     * so reply handling never runs concurrently with itself.
     */
    public class ReadLoop implements Runnable {
        private ReadLoop() {
        }

        @Override
        public void run() {
            if (readBuffer == null) {
                readBuffer = new byte[1024];
            }
            // Polls until CloseDevice clears connected or the driver reports closed; nothing here
            // sleeps between reads.
            while (connected && driver.isOpen()) {
                int len = driver.read(readBuffer, 1024, 0);
                if (len > 0) {
                    Message msg = handler.obtainMessage(-1);
                    // Copies exactly len bytes so the posted array is independent of readBuffer,
                    // which the next read reuses.
                    byte[] data = new byte[len];
                    System.arraycopy(readBuffer, 0, data, 0, len);
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Entry point for every inbound chunk, on the Handler thread. A 10-byte chunk starting with
     * -21 is a status frame dispatched on byte 1, the reply code, with byte 2 as its status, where
     * 0 means success in most branches. Any other chunk is treated as part of a multi-part reply
     * and assembled according to the current command.
     */
    private void handleResponse(byte[] data) {
        if (data != null && data.length > 0) {
            // Any received bytes count as a sign of life for the baud fallback, even if they are
            // never parsed.
            dataReceived = true;
            if (data.length == 10 && data[0] == -21) {
                if (handler != null) {
                    // Every status frame cancels the reply timeout, including error frames.
                    handler.removeCallbacks(timeoutRunnable);
                }
                // A status frame with a nonzero reply code also stops the pending mode-query
                // retry; frames with code 0 leave it running.
                if (handler != null && retryRunnable != null && data[1] != 0) {
                    handler.removeCallbacks(retryRunnable);
                }
                // Error path for non-handshake frames: the status byte goes to listeners unless it
                // is 0x80. The reply-code switch below still runs afterwards, but most of its
                // branches act only on status 0.
                if (data.length >= 2 && data[1] != 15 && data[1] != 0 && data[2] != 0) {
                    //回复错误编码的回调
                    if (data[2] != (byte) 0x80) {
                        for (int i = 0; i < controllerListeners.size(); i++) {
                            controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(data[2]);
                        }
                    }

                    // Treats 0x80 after a write as not ready yet and resends the mode query once;
                    // waitingForDevice is cleared here and only write sets it again.
                    if (waitingForDevice && data[2] == (byte) 0x80 && command != 0) {
                        waitingForDevice = false;
                        WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                    }
                }
                switch (data[1]) {
                    // The device accepted a -55 step; the answer is a 254-byte frame built from a
                    // 120-byte block of fileData. For command -55 the block comes from a random
                    // slot when bytes 4036-4037 are -18 -1 (slot count at 4035, 1 to 22, slot i at
                    // 96 + 176*i, so slot 2 is at 448), from 96 when the count is out of range,
                    // and from 3920 without that marker. Command -54 always uses 3920.
                    case -55:
                        if (data[2] == 0) {
                            if (command == -55) {
                                if (fileData != null && fileData.length >= 4096) {
                                    byte[] keyData = new byte[120];
                                    if (fileData[4036] == -18 && fileData[4037] == -1) {
                                        byte slots = fileData[4035];
                                        Random random = new Random();
                                        if (slots > 0 && slots <= 22) {
                                            int index = random.nextInt(slots);
                                            System.arraycopy(fileData, index * 176 + 96, keyData, 0, 120);
                                        } else {
                                            System.arraycopy(fileData, 96, keyData, 0, 120);
                                        }
                                    } else {
                                        System.arraycopy(fileData, 3920, keyData, 0, 120);
                                    }
                                    // Forces byte 1 into the range 0xF1 to 0xFE: any value 0 to
                                    // 240, or 0xFF, becomes 0xF1 (-15). So 0x10 becomes 0xF1 while
                                    // 0xF5 is kept.
                                    if ((keyData[1] & 0xff) <= 240 || keyData[1] == -1) {
                                        keyData[1] = -15;
                                    }
                                    // scrambleBuffer edits the block in place, then
                                    // buildBlockFrames packs it into 28 nine-byte sub-frames
                                    // behind a -18 header.
                                    WriteToDevice(buildBlockFrames(scrambleBuffer(keyData)));
                                }
                            } else if (command == -54) {
                                if (fileData != null && fileData.length >= 4096) {
                                    byte[] keyData = new byte[120];
                                    System.arraycopy(fileData, 3920, keyData, 0, 120);
                                    if ((keyData[1] & 0xff) <= 240 || keyData[1] == -1) {
                                        keyData[1] = -15;
                                    }
                                    WriteToDevice(buildBlockFrames(scrambleBuffer(keyData)));
                                }
                            }
                        }
                        break;
                    case -54: {
                        // The number check applies only to a payload of at least 4096 bytes
                        // carrying -35 -52 at 4038-4039 whose byte 3920 is 0x90 or more; after
                        // write's -54 rearrangement, shorter payloads skip it.
                        if (firmware != null && firmware.length >= 4096 && firmware[4038] == -35 && firmware[4039] == -52
                                && (firmware[3920] & 0xff) >= 144) {
                            // 固件版本不能低于设备版本
                            byte[] firmwareNo = new byte[4];
                            byte[] deviceNo = new byte[4];
                            firmwareNo[1] = firmware[3953];
                            firmwareNo[2] = firmware[3954];
                            firmwareNo[3] = firmware[3958];
                            deviceNo[1] = data[3];
                            deviceNo[2] = data[4];
                            deviceNo[3] = data[5];
                            if (TorrorixTools.bytesToInt_big(firmwareNo, 0) > TorrorixTools.bytesToInt_big(deviceNo, 0)) {
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_RESPONSECODE((byte) -13);
                                }
                                return;
                            }
                        }
                        // On success starts the 256-byte chunk upload at chunk 0; firmware must
                        // hold at least 256 bytes here or the copy throws.
                        if (data[2] == 0) {
                            chunkTracker.chunkIndex = 0;
                            writeBuffer[0] = -23;
                            System.arraycopy(firmware, 0, writeBuffer, 1, 256);
                            writeBuffer[257] = CRC8.calcCrc8(writeBuffer, 1, 256);
                            sendFrame(writeBuffer);
                        }
                        break;
                    }
                    // Plain acknowledgements: on success the whole frame goes to advanced
                    // listeners with the current command and deviceMode.
                    case -51:
                    case -50:
                    case -49:
                    case -47:
                    case -46:
                    case -38:
                    case -37:
                    case -36:
                    case -34:
                    case -33:
                    case -27:
                    case -22:
                        if (data[2] == 0) {
                            for (int i = 0; i < advancedListeners.size(); i++) {
                                advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, data, deviceMode);
                            }
                        }
                        break;
                    // Follow-up is a 20-byte frame: header -17, the reply code echoed in byte 1,
                    // firmware in bytes 2 to 13 only when it is exactly 12 bytes, and CRC of bytes
                    // 1 to 18 in byte 19.
                    case -44:
                    case -43:
                        if (data[2] == 0) {
                            byte[] tempData = new byte[20];
                            tempData[0] = -17;
                            tempData[1] = data[1];
                            if (firmware != null && firmware.length == 12) {
                                System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                            }
                            tempData[19] = CRC8.calcCrc8(tempData, 1, 18);
                            WriteToDevice(tempData);
                        }
                        break;
                    // Forwarded only when both the status byte and byte 3 are zero.
                    case -16:
                        if (data[2] == 0 && data[3] == 0) {
                            for (int i = 0; i < advancedListeners.size(); i++) {
                                advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, data, deviceMode);
                            }
                        }
                        break;
                    // Follow-up is a 254-byte frame: header -18, firmware from byte 1 only when it
                    // is exactly 70 bytes, and CRC of bytes 1 to 252 at 253, sent after a 50 ms
                    // pause on the Handler thread.
                    case -35:
                        if (data[2] == 0) {
                            byte[] tempData = new byte[254];
                            tempData[0] = -18;
                            if (firmware != null && firmware.length == 70) {
                                System.arraycopy(firmware, 0, tempData, 1, firmware.length);
                            }
                            tempData[253] = CRC8.calcCrc8(tempData, 1, 252);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            WriteToDevice(tempData);
                        }
                        break;
                    // Same 254-byte frame, but any firmware up to 252 bytes is copied; a longer
                    // payload is sent as zeros.
                    case -15:
                    case -26:
                    case -21:
                        if (data[2] == 0) {
                            byte[] tempData = new byte[254];
                            tempData[0] = -18;
                            if (firmware != null && firmware.length <= 252) {
                                System.arraycopy(firmware, 0, tempData, 1, firmware.length);
                            }
                            tempData[253] = CRC8.calcCrc8(tempData, 1, 252);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            WriteToDevice(tempData);
                        }
                        break;
                    // Under command 3 a success re-queries the mode; under any command except 1 it
                    // cancels the timed retry and resends the query directly, at most 3 times
                    // through the shared retryCount.
                    case 1:
                        if (command == 3) {
                            if (data[2] == 0) {
                                WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                            }
                        } else if (command != 1) {
                            if (handler != null) {
                                handler.removeCallbacks(retryRunnable);
                            }
                            if (retryCount < 3) {
                                retryCount++;
                                WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                            }
                        }
                        break;
                    // Success re-queries the mode for every command except 3.
                    case 2:
                        if (command != 3 && data[2] == 0) {
                            WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                        }
                        break;
                    // Starts the 128-byte chunk upload for command 3, using the 130-byte
                    // writeBuffer that write allocated so the CRC lands at index 129. Firmware
                    // shorter than 128 bytes leaves the rest of the buffer as it was.
                    case 3:
                        if (data[2] == 0) {
                            writeBuffer[0] = -23;
                            chunkTracker.chunkIndex = 0;
                            if (firmware != null && firmware.length >= 1) {
                                if (firmware.length < 128) {
                                    System.arraycopy(firmware, 0, writeBuffer, 1, firmware.length);
                                } else {
                                    System.arraycopy(firmware, 0, writeBuffer, 1, 128);
                                }
                            }
                            writeBuffer[129] = CRC8.calcCrc8(writeBuffer, 1, 128);
                            sendFrame(writeBuffer);
                        }
                        break;
                    // Acknowledgement of one uploaded chunk. It advances the chunk index, reports
                    // progress for the current command and hands off to sendFirmwareChunk, which
                    // sends the next piece or finishes the upload.
                    case 4:
                        if (data[2] == 0) {
                            // 一包写入成功，计算进度并发送下一包
                            short sent = ++chunkTracker.chunkIndex;
                            short count = chunkTracker.chunkCount;
                            int percent;
                            if (count != 0) {
                                percent = sent * 100 / count;
                            } else {
                                percent = 100;
                            }
                            if (percent > 100) {
                                percent = 100;
                            }
                            byte lastCommand = command;
                            int chunkSize;
                            // Commands 3 and 65 report file progress only below 100 and use
                            // 128-byte chunks; every other command uses 256-byte chunks.
                            if (lastCommand == 3 || lastCommand == 65) {
                                if (percent < 100) {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_FWUPDATE_FILE_PROGRESS(null, percent);
                                    }
                                }
                                chunkSize = PACKET_SIZE;
                            } else {
                                if (lastCommand == 13) {
                                    if (percent < 100) {
                                        for (int i = 0; i < controllerListeners.size(); i++) {
                                            controllerListeners.get(i).EC_FWUPDATE_FILE_PROGRESS(null, percent);
                                        }
                                    }
                                } else if (lastCommand == -54 || lastCommand == -20 || lastCommand == -18
                                        || lastCommand == 16 || lastCommand == 17) {
                                    // For -54 with the -35 -52 marker the 100% report is skipped,
                                    // because sendFirmwareChunk then either sends a -55 frame or
                                    // reports 100 itself.
                                    if (!(percent == 100 && command == -54 && fileData[4038] == -35
                                            && fileData[4039] == -52)) {
                                        for (int i = 0; i < controllerListeners.size(); i++) {
                                            controllerListeners.get(i).EC_MESSAGE_PROGRESS(percent);
                                        }
                                    }
                                    // The acknowledgement of the first chunk is kept as
                                    // paramsFirst and checked against deviceParams; later
                                    // acknowledgements replace paramsSecond.
                                    if (chunkTracker.chunkIndex == 1) {
                                        paramsFirst = data;
                                        paramsSecond = null;
                                        TorrorixTools.bytesToInt_small(data, 5);
                                        verifyState = TorrorixTools.IsAvailable;
                                        byte[] params = deviceParams;
                                        // Limited when the stored device parameters have 2 and 3
                                        // in bytes 1 and 2, and this frame has 0x2 in the high
                                        // nibble of byte 3, 0xA9 in byte 4 and a byte 8 above 8.
                                        if (params != null && params[2] == 3 && params[1] == 2
                                                && (data[3] & 0xF0) == 0x20 && data[4] == (byte) 0xA9 && data[8] > 8) {
                                            verifyState = TorrorixTools.IsLimited;
                                        }
                                        // In the limited state the payload is zeroed, so the
                                        // remaining chunks carry only zeros and
                                        // notifyParameterState later reports 0xF1.
                                        if (verifyState == TorrorixTools.IsLimited) {
                                            Arrays.fill(firmware, (byte) 0);
                                        }
                                    } else {
                                        paramsSecond = data;
                                    }
                                }
                                chunkSize = CHUNK_SIZE;
                            }
                            sendFirmwareChunk(data, percent, chunkSize);
                        }
                        break;
                    // Forwarded with the reply code itself and -1 instead of the current command
                    // and deviceMode.
                    case -64:
                    case -59:
                        if (data[2] == 0) {
                            for (int i = 0; i < advancedListeners.size(); i++) {
                                advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(data[1], data, (byte) -1);
                            }
                        }
                        break;
                    // Forwarded with the reply code itself and the current deviceMode.
                    case -57:
                    case -29:
                        if (data[2] == 0) {
                            for (int i = 0; i < advancedListeners.size(); i++) {
                                advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(data[1], data, deviceMode);
                            }
                        }
                        break;
                    // Switches the current command to -49 before replying, so the next timeout and
                    // acknowledgement are handled as -49. The 20-byte frame carries 6 in byte 2
                    // and, when firmware is exactly 10 bytes, those bytes from byte 3.
                    case -41:
                        if (data[2] == 0) {
                            command = -49;
                            byte[] tempData = new byte[20];
                            tempData[0] = -17;
                            tempData[1] = -41;
                            tempData[2] = 6;
                            if (firmware != null && firmware.length == 10) {
                                System.arraycopy(firmware, 0, tempData, 3, firmware.length);
                            }
                            tempData[19] = CRC8.calcCrc8(tempData, 1, 18);
                            WriteToDevice(tempData);
                        }
                        break;
                    // Same 20-byte layout with 10 firmware bytes starting at byte 2 and no extra
                    // operand.
                    case -39:
                        if (data[2] == 0) {
                            byte[] tempData = new byte[20];
                            tempData[0] = -17;
                            tempData[1] = -39;
                            if (firmware != null && firmware.length == 10) {
                                System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                            }
                            tempData[19] = CRC8.calcCrc8(tempData, 1, 18);
                            WriteToDevice(tempData);
                        }
                        break;
                    // Byte 3 picks the outcome: 0 sends the 254-byte payload frame, 1 or more
                    // forwards the frame to advanced listeners.
                    case -32:
                        if (data[2] == 0 && data[3] == 0) {
                            byte[] tempData = new byte[254];
                            tempData[0] = -18;
                            if (firmware != null && firmware.length <= 252) {
                                System.arraycopy(firmware, 0, tempData, 1, firmware.length);
                            }
                            tempData[253] = CRC8.calcCrc8(tempData, 1, 252);
                            WriteToDevice(tempData);
                        } else if (data[2] == 0 && data[3] >= 1) {
                            for (int i = 0; i < advancedListeners.size(); i++) {
                                advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, data, deviceMode);
                            }
                        }
                        break;
                    // Starts the 256-byte chunk upload for these commands from chunk 0.
                    case 13:
                    case 16:
                    case 17:
                        if (data[2] == 0) {
                            chunkTracker.chunkIndex = 0;
                            writeBuffer[0] = -23;
                            System.arraycopy(firmware, 0, writeBuffer, 1, 256);
                            writeBuffer[257] = CRC8.calcCrc8(writeBuffer, 1, 256);
                            sendFrame(writeBuffer);
                        }
                        break;
                    // Enters search mode: sets the shared BleController flag that gates reply 21,
                    // then sends the first search query.
                    case 20:
                        BleController.isSearchKD = true;
                        WriteToDevice(BTCommandUtil.CMDSEARCHKD);
                        break;
                    // Search loop: status bytes 2 and 5 pick the outcome. Listeners get state 1 or
                    // 2 on a miss, and the query is repeated. On the tenth consecutive miss a
                    // reinitialise command is sent instead and the count restarts.
                    case 21:
                        if (BleController.isSearchKD) {
                            if (data[5] == 0) {
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_STATE_SEARCH(1);
                                }
                                searchRetries++;
                                if (searchRetries >= 10) {
                                    searchRetries = 0;
                                    WriteToDevice(BTCommandUtil.CMDWDINITIAL);
                                } else {
                                    WriteToDevice(BTCommandUtil.CMDSEARCHKD);
                                }
                            } else if (data[2] == 91 && data[5] == 1) {
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_STATE_SEARCH(2);
                                }
                                searchRetries++;
                                if (searchRetries >= 10) {
                                    searchRetries = 0;
                                    WriteToDevice(BTCommandUtil.CMDWDINITIAL);
                                } else {
                                    WriteToDevice(BTCommandUtil.CMDSEARCHKD);
                                }
                            } else if (data[2] == 0 && data[5] == 1) {
                                searchRetries = 0;
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_STATE_SEARCH(3);
                                }
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(0);
                                }
                                sendCommandPage(mode, pageAddress, totalChunks, fileData);
                            }
                        }
                        break;
                    // Only the status byte is forwarded, as the third argument with a null frame,
                    // whether or not it signals success.
                    case 27:
                    case 96:
                    case 98:
                        for (int i = 0; i < advancedListeners.size(); i++) {
                            advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, null, data[2]);
                        }
                        break;
                    // Switches the line to the high rate, then restarts the handshake with a fresh
                    // query and a reset code-4 counter; if the rate change fails, nothing is sent.
                    case 31:
                        if (data[2] == 0) {
                            // 切换高波特率
                            highSpeed = true;
                            if (driver.setLineCoding(HIGH_BAUD_RATE, (byte) 8, (byte) 1, (byte) 0, (byte) 0)) {
                                counter = 0;
                                WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                            }
                        }
                        break;
                    // Bytes 5 to 8 are reported to every listener, but kept as deviceParams only
                    // when deviceMode is 81.
                    case 32: {
                        byte[] params = new byte[4];
                        System.arraycopy(data, 5, params, 0, 4);
                        if (deviceMode == 81) {
                            deviceParams = params;
                        }
                        for (int i = 0; i < controllerListeners.size(); i++) {
                            controllerListeners.get(i).EC_DEVICE_PARAMETERS(params, deviceMode);
                        }
                        break;
                    }
                    // On success listeners get the fileNames list object with progress 0; names
                    // are added to that same list as 130-byte replies arrive under command 64.
                    case 64:
                        if (data[2] == 0) {
                            for (int i = 0; i < controllerListeners.size(); i++) {
                                controllerListeners.get(i).EC_FWUPDATE_FILE_PROGRESS(fileNames, 0);
                            }
                        }
                        break;
                    // Like reply 3 but sends the first 128-byte chunk only when firmware is
                    // non-empty.
                    case 65:
                        if (data[2] == 0) {
                            chunkTracker.chunkIndex = 0;
                            writeBuffer[0] = -23;
                            if (firmware != null && firmware.length >= 1) {
                                if (firmware.length < 128) {
                                    System.arraycopy(firmware, 0, writeBuffer, 1, firmware.length);
                                } else {
                                    System.arraycopy(firmware, 0, writeBuffer, 1, 128);
                                }
                                writeBuffer[129] = CRC8.calcCrc8(writeBuffer, 1, 128);
                                sendFrame(writeBuffer);
                            }
                        }
                        break;
                    case 81:
                        for (int i = 0; i < controllerListeners.size(); i++) {
                            controllerListeners.get(i).EC_MESSAGE_FREQUENCY(data);
                        }
                        break;
                    // Resends the chunk at chunkIndex*256 after forwarding the status; chunkIndex
                    // is not advanced, so the current chunk is repeated.
                    case 97:
                        for (int i = 0; i < advancedListeners.size(); i++) {
                            advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, null, data[2]);
                        }
                        if (data[2] == 0) {
                            writeBuffer[0] = -23;
                            System.arraycopy(firmware, chunkTracker.chunkIndex * 256, writeBuffer, 1, 256);
                            writeBuffer[257] = CRC8.calcCrc8(writeBuffer, 1, 256);
                            sendFrame(writeBuffer);
                        }
                        break;
                    // In deviceMode 8 with byte 3 zero, a 20-byte frame with 12 firmware bytes
                    // follows after 10 ms; any other successful frame goes to advanced listeners.
                    case -30:
                        if (data[2] == 0) {
                            if (deviceMode == 8 && data[3] == 0) {
                                byte[] tempData = new byte[20];
                                tempData[0] = -17;
                                tempData[1] = -30;
                                if (firmware != null && firmware.length == 12) {
                                    System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                                }
                                tempData[19] = CRC8.calcCrc8(tempData, 1, 18);
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                WriteToDevice(tempData);
                            } else {
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK((byte) -30, data, deviceMode);
                                }
                            }
                        }
                        break;
                    // Sends the 254-byte payload frame only when both status and byte 3 are zero;
                    // other frames are dropped.
                    case -28:
                        if (data[2] == 0 && data[3] == 0) {
                            byte[] tempData = new byte[254];
                            tempData[0] = -18;
                            if (firmware != null && firmware.length <= 252) {
                                System.arraycopy(firmware, 0, tempData, 1, firmware.length);
                            }
                            tempData[253] = CRC8.calcCrc8(tempData, 1, 252);
                            WriteToDevice(tempData);
                        }
                        break;
                    // A 20-byte frame carrying up to 17 firmware bytes from byte 2, which ends
                    // just before the CRC at byte 19.
                    case -25:
                        if (data[2] == 0 && data[3] == 0) {
                            byte[] tempData = new byte[20];
                            tempData[0] = -17;
                            tempData[1] = -25;
                            if (firmware != null && firmware.length <= 17) {
                                System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                            }
                            tempData[19] = CRC8.calcCrc8(tempData, 1, 18);
                            WriteToDevice(tempData);
                        }
                        break;
                    // Splits a validated fileData into three segments laid out on 256-byte page
                    // boundaries in a new firmware array, then sends a 20-byte frame announcing
                    // page counts and lengths.
                    case -20:
                        if (data[2] == 0 && isFirmwareValid(fileData)) {
                            // 从固件文件中拆出三段数据
                            int firstLength = BTCommandUtil.getShortFromBytes(fileData, 8)
                                    - BTCommandUtil.getShortFromBytes(fileData, 6) + 1;
                            int secondLength = BTCommandUtil.getShortFromBytes(fileData, 22552)
                                    - BTCommandUtil.getShortFromBytes(fileData, 22550) + 1;
                            // The third length adds 80 to cover a separate 80-byte block placed in
                            // front of it; its bounds come from offsets 23176 and 23174.
                            int thirdLength = BTCommandUtil.getShortFromBytes(fileData, 23176) + 80
                                    - BTCommandUtil.getShortFromBytes(fileData, 23174) + 1;
                            // Requires non-negative lengths and end offsets within fixed limits;
                            // otherwise the reply is ignored and nothing is sent.
                            if (firstLength >= 0 && secondLength >= 0 && thirdLength >= 0
                                    && BTCommandUtil.getShortFromBytes(fileData, 8) <= 22543
                                    && BTCommandUtil.getShortFromBytes(fileData, 22552) <= 23071) {
                                short thirdEnd = BTCommandUtil.getShortFromBytes(fileData, 23176);
                                if (thirdEnd <= fileData.length - 1) {
                                    // Pages round up: a length of 600 gives (599/256)+1 = 3 pages
                                    // and a length of 256 gives 1.
                                    int firstPages = (firstLength - 1) / 256 + 1;
                                    int secondPages = (secondLength - 1) / 256 + 1;
                                    int thirdPages = (thirdLength - 1) / 256 + 1;
                                    // When byte 22554 is nonzero, three random bytes are written
                                    // at the second segment's start in the caller's array; this
                                    // happens before the copy, so firmware receives them too.
                                    if (fileData[22554] != 0) {
                                        Random random = new Random();
                                        short start = BTCommandUtil.getShortFromBytes(fileData, 22550);
                                        fileData[start] = (byte) random.nextInt(256);
                                        fileData[start + 1] = (byte) random.nextInt(256);
                                        fileData[start + 2] = (byte) random.nextInt(256);
                                    }
                                    // Example: first 600 bytes (3 pages), second 100 (1 page),
                                    // third 300 (2 pages) give a 1536-byte firmware. The second
                                    // segment sits at 768, the 80-byte block at 1024, and the
                                    // remaining 220 third-segment bytes at 1104.
                                    int headPages = firstPages + secondPages;
                                    firmware = new byte[(headPages + thirdPages) * 256];
                                    System.arraycopy(fileData, BTCommandUtil.getShortFromBytes(fileData, 6),
                                            firmware, 0, firstLength);
                                    System.arraycopy(fileData, BTCommandUtil.getShortFromBytes(fileData, 22550),
                                            firmware, firstPages * 256, secondLength);
                                    int thirdOffset = headPages * 256;
                                    // The 80-byte block's source offset is read from fileData
                                    // offset 23078.
                                    System.arraycopy(fileData, BTCommandUtil.getShortFromBytes(fileData, 23078),
                                            firmware, thirdOffset, 80);
                                    System.arraycopy(fileData, BTCommandUtil.getShortFromBytes(fileData, 23174),
                                            firmware, thirdOffset + 80, thirdLength - 80);
                                    // Chunk state is rebuilt for 256-byte chunks over the new
                                    // firmware before the announcement is sent, so the upload can
                                    // start as soon as the device answers.
                                    writeBuffer = new byte[258];
                                    pageAddress = TorrorixTools.shortByte((short) 0);
                                    totalLength = firmware.length;
                                    totalChunks = app.text.CommonHelpers.divideOffset(totalLength, 1, CHUNK_SIZE, 1);
                                    chunkTracker.split(CHUNK_SIZE);
                                    byte[] tempData = new byte[20];
                                    tempData[0] = -17;
                                    tempData[1] = -20;
                                    // Six two-byte values are written via short2Byte_big into
                                    // bytes 2 to 13: pages then length for each segment in order.
                                    byte[] value = BTCommandUtil.short2Byte_big((short) firstPages);
                                    tempData[2] = value[0];
                                    tempData[3] = value[1];
                                    value = BTCommandUtil.short2Byte_big((short) firstLength);
                                    tempData[4] = value[0];
                                    tempData[5] = value[1];
                                    value = BTCommandUtil.short2Byte_big((short) secondPages);
                                    tempData[6] = value[0];
                                    tempData[7] = value[1];
                                    value = BTCommandUtil.short2Byte_big((short) secondLength);
                                    tempData[8] = value[0];
                                    tempData[9] = value[1];
                                    value = BTCommandUtil.short2Byte_big((short) thirdPages);
                                    tempData[10] = value[0];
                                    tempData[11] = value[1];
                                    value = BTCommandUtil.short2Byte_big((short) thirdLength);
                                    tempData[12] = value[0];
                                    tempData[13] = value[1];
                                    tempData[19] = CRC8.calcCrc8(tempData, 1, 18);
                                    WriteToDevice(tempData);
                                }
                            }
                        }
                        break;
                    // Status 0 with byte 3 zero starts a four-page read: deviceMode becomes page 1
                    // and a -20 -19 request with 1 in byte 2 is sent. The pages arrive as 130-byte
                    // replies under command -19.
                    case -19:
                        if (data[2] == 0) {
                            if (data[3] == 0) {
                                byte[] tempData = new byte[10];
                                tempData[0] = -20;
                                tempData[1] = -19;
                                deviceMode = 1;
                                tempData[2] = 1;
                                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                                WriteToDevice(tempData);
                            } else {
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, data, deviceMode);
                                }
                            }
                        }
                        break;
                    // Byte 3 zero starts the 256-byte upload; any other value is forwarded to
                    // advanced listeners.
                    case -18:
                        if (data[2] == 0) {
                            if (data[3] == 0) {
                                chunkTracker.chunkIndex = 0;
                                writeBuffer[0] = -23;
                                System.arraycopy(firmware, 0, writeBuffer, 1, 256);
                                writeBuffer[257] = CRC8.calcCrc8(writeBuffer, 1, 256);
                                sendFrame(writeBuffer);
                            } else {
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, data, deviceMode);
                                }
                            }
                        }
                        break;
                    // Handshake status for the mode query, with the status code in byte 2.
                    case 15: {
                        byte code = data[2];
                        if (code == 4) {
                            // Code 4 re-queries up to twice, 20 ms apart on the Handler thread;
                            // the third occurrence is reported to listeners instead.
                            if (counter < 2) {
                                counter++;
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
                            } else {
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(data[2]);
                                }
                            }
                        } else if (code == 32) {
                            if (command == 3) {
                                // Under command 3 this sends a -20 3 frame with the chunk count in
                                // bytes 5-6; any other command gets an empty write.
                                byte[] size = TorrorixTools.shortByte_((short) totalChunks);
                                byte[] tempData = new byte[10];
                                tempData[0] = -20;
                                tempData[1] = 3;
                                tempData[5] = size[0];
                                tempData[6] = size[1];
                                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                                WriteToDevice(tempData);
                            } else {
                                // A zero-length write still goes through driver.reset and
                                // driver.write, but WriteToDevice leaves the timers alone for
                                // frames shorter than 2 bytes.
                                WriteToDevice(new byte[]{});
                            }
                        } else if (code == 33) {
                            // 设备已就绪，发送上次操作的指令
                            if (handler != null && retryRunnable != null) {
                                handler.removeCallbacks(retryRunnable);
                            }
                            // The first ready reply with this byte pattern in bytes 5 to 8
                            // requests the high rate; break leaves the switch, so the pending
                            // command waits for the next ready reply after reply 31.
                            if (!highSpeed && data[5] == -4 && data[6] == -5 && data[7] == -6 && data[8] == -85) {
                                highSpeed = true;
                                WriteToDevice(BTCommandUtil.CMDHighSpeed);
                                break;
                            }
                            sendPendingCommand();
                        } else {
                            // Any other code is reported to listeners as a status.
                            for (int i = 0; i < controllerListeners.size(); i++) {
                                controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(data[2]);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Multi-part path: a chunk starting with -22 begins a new 130-byte reply and
                // cancels the timeout.
                if (data[0] == -22) {
                    responseLength = 0;
                    responseBuffer = new byte[130];
                    if (handler != null) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }

                // Each branch accumulates the same way: a -22 chunk is copied to offset 0, a chunk
                // that fits is appended, and anything else is only counted. Example: 64 + 66 bytes
                // reach exactly 130 and are processed; 64 + 64 + 64 reaches 192, never matches,
                // and waits for the next -22 chunk.
                switch (command) {
                    case 0:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        // Command 0 reports byte 2 as an error when nonzero; otherwise the full
                        // buffer goes to advanced listeners with -1.
                        if (responseLength == 130 && responseBuffer != null && responseBuffer[0] == -22) {
                            if (responseBuffer[2] != 0) {
                                for (int i = 0; i < controllerListeners.size(); i++) {
                                    controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(responseBuffer[2]);
                                }
                            } else {
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, responseBuffer, (byte) -1);
                                }
                            }
                        }
                        break;
                    // Command 32: bytes 16 to 47 are trimmed at the first zero byte and reported
                    // as device parameters.
                    case 32:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                byte[] temp = new byte[32];
                                System.arraycopy(responseBuffer, 16, temp, 0, 32);
                                int count = -1;
                                for (int i = 0; i < temp.length; i++) {
                                    if (temp[i] == 0x00) {
                                        count = i;
                                        break;
                                    }
                                }
                                byte[] resultByte;
                                // A zero at index 0, or no zero at all, keeps all 32 bytes.
                                if (count > 0) {
                                    resultByte = new byte[count];
                                    System.arraycopy(temp, 0, resultByte, 0, resultByte.length);
                                } else {
                                    resultByte = new byte[32];
                                    System.arraycopy(temp, 0, resultByte, 0, resultByte.length);
                                }
                                // Reported only when deviceMode is 0x60 or above.
                                if (deviceMode >= 0x60) {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_DEVICE_PARAMETERS(resultByte, deviceMode);
                                    }
                                }
                            }
                        }
                        break;
                    // Command 64 collects one file name per 130-byte reply and requests the next
                    // with the list command, so the exchange continues for as long as the device
                    // keeps answering.
                    case 64:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                // When deviceParams byte 2 is 2, bytes 1 to 128 are decoded with
                                // the default charset and cut at the first CRLF; this branch
                                // reports no progress.
                                if (deviceParams != null && deviceParams[2] == 2) {
                                    byte[] b = new byte[128];
                                    System.arraycopy(responseBuffer, 1, b, 0, 128);
                                    String returnModel = new String(b).split("\r\n")[0];
                                    fileNames.add(returnModel);
                                    WriteToDevice(BTCommandUtil.CMDSYSTEMFILELIST);
                                } else {
                                    byte[] a = new byte[128];
                                    System.arraycopy(responseBuffer, 1, a, 0, 128);
                                    // Otherwise the name is cut at the first zero byte, keeping
                                    // all 128 bytes when the zero is at index 0 or missing.
                                    int count = -1;
                                    for (int i = 0; i < a.length; i++) {
                                        if (a[i] == 0x00) {
                                            count = i;
                                            break;
                                        }
                                    }
                                    byte[] resultByte;
                                    if (count > 0) {
                                        resultByte = new byte[count];
                                        System.arraycopy(a, 0, resultByte, 0, resultByte.length);
                                    } else {
                                        resultByte = new byte[128];
                                        System.arraycopy(a, 0, resultByte, 0, resultByte.length);
                                    }
                                    String s = new String(resultByte);
                                    fileNames.add(s);
                                    // Progress assumes about 600 names: 150 names give 150*100/600
                                    // = 25, and nothing is reported once it reaches 100.
                                    int percent = (fileNames.size() * 100) / 600;
                                    if (percent < 100) {
                                        for (int i = 0; i < controllerListeners.size(); i++) {
                                            controllerListeners.get(i).EC_FWUPDATE_FILE_PROGRESS(null, percent);
                                        }
                                    }
                                    WriteToDevice(BTCommandUtil.CMDSYSTEMFILELIST);
                                }
                            }
                        }
                        break;
                    // Command -54: a nonzero status is reported; otherwise listeners get 100% and
                    // the parameter result.
                    case -54:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                if (responseBuffer[2] != 0) {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(responseBuffer[2]);
                                    }
                                } else {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_MESSAGE_PROGRESS(100);
                                    }
                                    notifyParameterState();
                                }
                            }
                        }
                        break;
                    // Command -20: on success the 256-byte upload starts from chunk 0 of the
                    // firmware prepared in the status-frame path.
                    case -20:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                if (responseBuffer[2] != 0) {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(responseBuffer[2]);
                                    }
                                } else {
                                    chunkTracker.chunkIndex = 0;
                                    writeBuffer[0] = -23;
                                    System.arraycopy(firmware, 0, writeBuffer, 1, 256);
                                    writeBuffer[257] = CRC8.calcCrc8(writeBuffer, 1, 256);
                                    sendFrame(writeBuffer);
                                }
                            }
                        }
                        break;
                    // Command -19 reads four 128-byte pages into a 512-byte firmware, using
                    // deviceMode as the page number.
                    case -19:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                // 分4次读取，每次128字节
                                if (deviceMode <= 4) {
                                    if (deviceMode == 1) {
                                        // Page 1 allocates a fresh buffer, so a restarted read
                                        // never mixes old pages in.
                                        firmware = new byte[512];
                                        System.arraycopy(responseBuffer, 1, firmware, (deviceMode - 1) * 128, 128);
                                    } else if (deviceMode >= 2 && deviceMode <= 4) {
                                        if (firmware != null && firmware.length == 512) {
                                            // Pages 2 to 4 land at (page-1)*128, so page 3 goes to
                                            // offset 256; they are dropped if the buffer is
                                            // missing or not 512 bytes.
                                            System.arraycopy(responseBuffer, 1, firmware, (deviceMode - 1) * 128, 128);
                                        }
                                    }
                                    // After page 4 the whole buffer goes to advanced listeners;
                                    // before that deviceMode advances and the next page is
                                    // requested.
                                    if (deviceMode == 4) {
                                        for (int i = 0; i < advancedListeners.size(); i++) {
                                            advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, firmware, deviceMode);
                                        }
                                    } else if (deviceMode < 4) {
                                        byte next = (byte) (deviceMode + 1);
                                        deviceMode = next;
                                        byte[] cmd = new byte[10];
                                        cmd[0] = -20;
                                        cmd[1] = -19;
                                        if (next <= 4) {
                                            cmd[2] = next;
                                        }
                                        cmd[9] = CRC8.calcCrc8(cmd, 1, 8);
                                        WriteToDevice(cmd);
                                    }
                                }
                            }
                        }
                        break;
                    case 96:
                    case 98:
                        // In deviceMode 15 the reply is 816 bytes instead of 130.
                        if (deviceMode == 15) {
                            if (data[0] == -22 && data.length <= 816) {
                                // Replaces the 130-byte buffer allocated above for the -22 chunk,
                                // so the first part fits.
                                responseBuffer = new byte[816];
                                responseLength = data.length;
                                System.arraycopy(data, 0, responseBuffer, 0, data.length);
                            } else {
                                if (data.length + responseLength <= 816 && responseBuffer != null) {
                                    System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                                }
                                responseLength += data.length;
                            }
                            if (responseLength == 816 && responseBuffer != null) {
                                byte[] paramArray = new byte[816];
                                System.arraycopy(responseBuffer, 0, paramArray, 0, 816);
                                // Resetting the count lets a later reply start cleanly; the
                                // listeners get a copy, not the assembly buffer.
                                responseLength = 0;
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, paramArray, (byte) -1);
                                }
                            }
                            break;
                        }
                        // Outside mode 15 the usual 130-byte assembly applies, and bytes 1 to 128
                        // are forwarded.
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                byte[] paramArray = new byte[128];
                                System.arraycopy(responseBuffer, 1, paramArray, 0, paramArray.length);
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, paramArray, (byte) -1);
                                }
                            }
                        }
                        break;
                    // Same 130-byte handling as 96 and 98, forwarding bytes 1 to 128.
                    case 97:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                byte[] paramArray = new byte[128];
                                System.arraycopy(responseBuffer, 1, paramArray, 0, paramArray.length);
                                for (int i = 0; i < advancedListeners.size(); i++) {
                                    advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, paramArray, (byte) -1);
                                }
                            }
                        }
                        break;
                    // These commands report byte 2 as an error when nonzero, otherwise forward the
                    // whole buffer with deviceMode.
                    case -30:
                    case -16:
                    case -15:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                if (responseBuffer[2] != 0) {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(responseBuffer[2]);
                                    }
                                } else {
                                    for (int i = 0; i < advancedListeners.size(); i++) {
                                        advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, responseBuffer, deviceMode);
                                    }
                                }
                            }
                        }
                        break;
                    // These commands report byte 2 as an error when nonzero, otherwise forward the
                    // whole buffer with -1.
                    case -63:
                    case -62:
                    case -61:
                    case -60:
                    case -59:
                    case -58:
                    case -55:
                    case -53:
                    case -52:
                    case -48:
                    case -45:
                    case -44:
                    case -43:
                    case -41:
                    case -40:
                    case -39:
                    case -38:
                    case -35:
                    case -28:
                    case -26:
                    case -25:
                    case -24:
                    case -23:
                    case -21:
                    case -17:
                        if (data[0] == -22 && responseBuffer != null && data.length <= responseBuffer.length) {
                            responseLength = data.length;
                            System.arraycopy(data, 0, responseBuffer, 0, data.length);
                        } else if ((data.length + responseLength <= 130) && (responseBuffer != null)) {
                            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
                            responseLength += data.length;
                        } else {
                            responseLength += data.length;
                        }
                        if (responseLength == 130) {
                            if (responseBuffer != null) {
                                if (responseBuffer[2] != 0) {
                                    for (int i = 0; i < controllerListeners.size(); i++) {
                                        controllerListeners.get(i).EC_MESSAGE_RESPONSECODE(responseBuffer[2]);
                                    }
                                } else {
                                    for (int i = 0; i < advancedListeners.size(); i++) {
                                        advancedListeners.get(i).EC_REMOTENORMAL_FEEDBACK(command, responseBuffer, (byte) -1);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 设备就绪后，发送上次操作对应的指令
     **/
    private void sendPendingCommand() {
        // Runs when the device reports ready (status 15, code 33). Most branches send a 10-byte
        // frame: header -20, the command in byte 1, operands in bytes 2 to 8 and the CRC of bytes
        // 1 to 8 in byte 9. Upload commands first prepare chunk state or send page commands; 1, 3,
        // -61, -53 and 97 send an empty write, and unlisted codes send nothing.
        byte lastCommand = command;
        switch (lastCommand) {
            case 1:
            case 3:
                WriteToDevice(new byte[]{});
                break;
            case 13: {
                // Commands 13, 17, 65 and -18 put the chunk count computed by write into bytes 5
                // and 6.
                byte[] size = TorrorixTools.shortByte_((short) totalChunks);
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = 13;
                tempData[5] = size[0];
                tempData[6] = size[1];
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case 27: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = 27;
                // The stored write mode goes in byte 2.
                tempData[2] = mode;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case 32: {
                // The parameter request is built from deviceMode by a helper and sent after 20 ms.
                byte[] tempData = BTCommandUtil.CMD_Parameters(deviceMode);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case 81:
                WriteToDevice(BTCommandUtil.CMDCHECKFREQUENCY);
                break;
            case 16: {
                // Modes other than -69, -86 and -5 send no page command: mode 59 starts the search
                // loop with a reinitialise command, the rest send nothing.
                if (mode != -69 && mode != -86 && mode != -5) {
                    if (mode == 59) {
                        searchRetries = 0;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        WriteToDevice(BTCommandUtil.CMDWDINITIAL);
                    }
                    break;
                }
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(0);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The stored mode, address, chunk count and caller data form the page command; the
                // upload starts when the device acknowledges it.
                sendCommandPage(mode, pageAddress, totalChunks, fileData);
                break;
            }
            case 17: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = 17;
                byte[] size = TorrorixTools.shortByte_((short) totalChunks);
                tempData[5] = size[0];
                tempData[6] = size[1];
                // The first two firmware bytes go in bytes 7 and 8 when available.
                if (firmware != null && firmware.length >= 2) {
                    tempData[7] = firmware[0];
                    tempData[8] = firmware[1];
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case 64:
                WriteToDevice(BTCommandUtil.CMDSYSTEMFILELIST);
                break;
            case 65: {
                byte[] size = TorrorixTools.shortByte_((short) totalChunks);
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = 65;
                tempData[5] = size[0];
                tempData[6] = size[1];
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -64:
            case -62: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                // The current deviceMode goes in byte 2 as the only operand.
                tempData[2] = deviceMode;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -63: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -63;
                // A two-byte payload is sent as 1 followed by the two bytes; a payload of up to 7
                // bytes is copied as is from byte 2.
                if (firmware != null && firmware.length == 2) {
                    tempData[2] = 1;
                    tempData[3] = firmware[0];
                    tempData[4] = firmware[1];
                } else if (firmware != null && firmware.length <= 7) {
                    System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -61:
            case -53:
            case 97:
                WriteToDevice(new byte[]{});
                break;
            case -60:
            case -59: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                // Exactly six bytes are copied from byte 2; any other length leaves the operands
                // zero.
                if (firmware != null && firmware.length == 6) {
                    System.arraycopy(firmware, 0, tempData, 2, 6);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -58: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -58;
                // Five to seven bytes are copied from byte 2; other lengths leave the operands
                // zero.
                if (firmware != null && firmware.length >= 5 && firmware.length <= 7) {
                    System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -57: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -57;
                tempData[2] = deviceMode;
                // deviceMode 8 carries one payload byte in byte 3; other modes carry four bytes
                // from byte 3.
                if (deviceMode == 8) {
                    if (firmware != null && firmware.length == 1) {
                        tempData[3] = firmware[0];
                    }
                } else {
                    if (firmware != null && firmware.length == 4) {
                        System.arraycopy(firmware, 0, tempData, 3, 4);
                    }
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -55: {
                // Progress restarts at 0 before the -55 step; the device's acknowledgement then
                // triggers the 120-byte block frame.
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(0);
                }
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -55;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -54:
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(0);
                }
                // Sends the page command with flags; the acknowledgement with status 0 starts the
                // 256-byte upload.
                sendPageWithFlag(mode, pageAddress, totalChunks, fileData);
                break;
            case -52:
            case -51: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                // Exactly five bytes are copied from byte 2.
                if (firmware != null && firmware.length == 5) {
                    System.arraycopy(firmware, 0, tempData, 2, 5);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -50:
            case -48: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -49: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -49;
                tempData[2] = deviceMode;
                // deviceMode in byte 2 plus up to six firmware bytes from byte 3.
                if (firmware != null && firmware.length <= 6) {
                    System.arraycopy(firmware, 0, tempData, 3, firmware.length);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -47: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -47;
                // Up to seven firmware bytes from byte 2, filling the frame up to the CRC.
                if (firmware != null && firmware.length <= 7) {
                    System.arraycopy(firmware, 0, tempData, 2, firmware.length);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case -46:
            case -36:
            case -27: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[2] = deviceMode;
                // deviceMode in byte 2 plus up to six firmware bytes from byte 3, after 50 ms.
                if (firmware != null && firmware.length <= 6) {
                    System.arraycopy(firmware, 0, tempData, 3, firmware.length);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -45: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -45;
                // deviceMode goes in byte 2 only when it is 8 or less as a signed byte; larger
                // values leave it zero.
                if (deviceMode <= 8) {
                    tempData[2] = deviceMode;
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -44:
            case -43:
            case -41:
            case -40: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -39: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -39;
                tempData[2] = deviceMode;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -38: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -38;
                tempData[2] = deviceMode;
                // A single payload byte is added in byte 3 only in deviceMode 0.
                if (deviceMode == 0) {
                    if (firmware != null && firmware.length == 1) {
                        tempData[3] = firmware[0];
                    }
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -37:
            case -35:
            case -34: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -33:
            case -32:
            case -28:
            case -25:
            case -24:
            case -22: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[2] = deviceMode;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -30:
            case -29: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[2] = deviceMode;
                if (firmware != null && firmware.length == 4) {
                    System.arraycopy(firmware, 0, tempData, 3, 4);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -26:
            case -21: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[2] = deviceMode;
                // The two address bytes go in bytes 3 and 4 after deviceMode.
                if (pageAddress != null && pageAddress.length == 2) {
                    System.arraycopy(pageAddress, 0, tempData, 3, 2);
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -23: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -23;
                tempData[2] = deviceMode;
                if (firmware != null && firmware.length == 1) {
                    tempData[3] = firmware[0];
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -20: {
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(0);
                }
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -20;
                // Byte 2 is fixed at 41; the device's answer leads to the three-segment split in
                // the status-frame path.
                tempData[2] = 41;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -19: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -19;
                // deviceMode, the page number for this read, goes in byte 2 when it is 4 or less.
                if (deviceMode <= 4) {
                    tempData[2] = deviceMode;
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -18: {
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(0);
                }
                // Rebuilds chunk state from the current firmware, which must be non-null here,
                // then announces the chunk count in bytes 5 and 6.
                writeBuffer = new byte[258];
                pageAddress = TorrorixTools.shortByte((short) 0);
                totalLength = firmware.length;
                totalChunks = app.text.CommonHelpers.divideOffset(totalLength, 1, CHUNK_SIZE, 1);
                chunkTracker.split(CHUNK_SIZE);
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = -18;
                byte[] size = TorrorixTools.shortByte_((short) totalChunks);
                tempData[5] = size[0];
                tempData[6] = size[1];
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WriteToDevice(tempData);
                break;
            }
            case -17:
            case -16:
            case -15: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                tempData[1] = lastCommand;
                tempData[2] = deviceMode;
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            case 96:
            case 98: {
                byte[] tempData = new byte[10];
                tempData[0] = -20;
                // deviceMode -1 sends 0 as the command byte; otherwise deviceMode is clamped to 0
                // unless it is 0, 1 or 15 and sent in byte 5.
                if (deviceMode == -1) {
                    tempData[1] = 0;
                } else {
                    tempData[1] = command;
                    if (deviceMode != 0 && deviceMode != 1 && deviceMode != 15) {
                        deviceMode = 0;
                    }
                    tempData[5] = deviceMode;
                }
                tempData[9] = CRC8.calcCrc8(tempData, 1, 8);
                WriteToDevice(tempData);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Reports the outcome of an upload according to verifyState. When available and both captured
     * acknowledgement frames hold at least 10 bytes, it compares strings built from bytes 3 to 8
     * of each. Equal strings report paramsFirst with flag 2; different strings report paramsFirst
     * with flag 1 and then paramsSecond with flag 0. The limited and warned states send fixed
     * status codes instead.
     */
    private void notifyParameterState() {
        int state = verifyState;
        if (state == TorrorixTools.IsAvailable) {
            if (paramsFirst != null && paramsFirst.length >= 10 && paramsSecond != null && paramsSecond.length >= 10) {
                String arrayN = String.format("", paramsFirst[3])
                        + String.format("", paramsFirst[4])
                        + String.format("", paramsFirst[5])
                        + String.format("", paramsFirst[6])
                        + String.format("", paramsFirst[7])
                        + String.format("", paramsFirst[8]);
                String arrayB = String.format("", paramsSecond[3])
                        + String.format("", paramsSecond[4])
                        + String.format("", paramsSecond[5])
                        + String.format("", paramsSecond[6])
                        + String.format("", paramsSecond[7])
                        + String.format("", paramsSecond[8]);
                for (int i = 0; i < controllerListeners.size(); i++) {
                    if (arrayB.equals(arrayN)) {
                        controllerListeners.get(i).EC_DEVICE_PARAMETERS(paramsFirst, (byte) 2);
                    } else {
                        controllerListeners.get(i).EC_DEVICE_PARAMETERS(paramsFirst, (byte) 1);
                    }
                }
                if (!arrayB.equals(arrayN)) {
                    for (int i = 0; i < controllerListeners.size(); i++) {
                        if (paramsSecond != null) {
                            controllerListeners.get(i).EC_DEVICE_PARAMETERS(paramsSecond, (byte) 0);
                        }
                    }
                }
            }
        } else if (state == TorrorixTools.IsLimited) {
            // The limited state, set during the first acknowledgement, reports status 0xF1.
            for (int i = 0; i < controllerListeners.size(); i++) {
                controllerListeners.get(i).EC_MESSAGE_RESPONSECODE((byte) 0xF1);
            }
        } else if (state == TorrorixTools.IsWarned) {
            for (int i = 0; i < controllerListeners.size(); i++) {
                controllerListeners.get(i).EC_MESSAGE_RESPONSECODE((byte) 0xF2);
            }
        }

    }

    /**
     * Builds and sends the 10-byte page command (header -20, code 16) for a 4096-byte data image,
     * then sends follow-up data whose size depends on marker bytes in the image. frameBuffer must
     * hold at least 4040 bytes, and startAddress at least 2.
     */
    private void sendCommandPage(byte command, byte[] startAddress, int length, byte[] frameBuffer) {
        byte[] command58Page = new byte[10];
        command58Page[0] = -20;
        command58Page[1] = 16;
        command58Page[2] = command;
        // A 4096-byte image ending in 00 10 00 00 sets bit 0x40 in the command byte.
        if (frameBuffer != null && frameBuffer.length == 4096) {
            if (frameBuffer[4092] == (byte) 0 && frameBuffer[4093] == (byte) 0x10 && frameBuffer[4094] == (byte) 0 && frameBuffer[4095] == (byte) 0) {
                command58Page[2] = (byte) (command | 0x40);
            }
        }
        System.arraycopy(startAddress, 0, command58Page, 3, 2);
        // The count goes in bytes 5 and 6 low byte first: 0x10 gives 10 00 and 0x1000 gives 00 10;
        // other values go through shortByte_.
        if (length == 0x10) {
            command58Page[5] = (byte) 0x10;
            command58Page[6] = (byte) 0x00;
        } else if (length == 0x1000) {
            command58Page[5] = (byte) 0x00;
            command58Page[6] = (byte) 0x10;
        } else {
            byte[] sizeArray = TorrorixTools.shortByte_((short) length);
            command58Page[5] = sizeArray[0];
            command58Page[6] = sizeArray[1];
        }

        // Image bytes 4038 and 4039 are echoed in bytes 7 and 8, so the device sees the same
        // marker that picks the follow-up below.
        command58Page[7] = frameBuffer[4038];
        command58Page[8] = frameBuffer[4039];
        command58Page[9] = CRC8.calcCrc8(command58Page, 1, 8);

        // With the -35 -52 marker, a 120-byte block follows the command 10 ms later, but only if
        // the command write succeeded.
        if (frameBuffer[4038] == (byte) 0xDD && frameBuffer[4039] == (byte) 0xCC) {
            pendingAck = true;
            if (WriteToDevice(command58Page)) { //成功发送了第一帧
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pageBuffer = new byte[120];
                if (frameBuffer[4036] == (byte) 0xEE && frameBuffer[4037] == (byte) 0xFF) {
                    byte actualIndex = frameBuffer[4035];
                    Random random = new Random();
                    if (actualIndex > 0 && actualIndex <= 22) {
                        // A slot is picked at random from the count in byte 4035: with 3 slots,
                        // offsets 96, 272 or 448.
                        int index = random.nextInt(actualIndex) * 176;
                        System.arraycopy(frameBuffer, 96 + index, pageBuffer, 0, 120);
                    } else {
                        System.arraycopy(frameBuffer, 96, pageBuffer, 0, 120);
                    }
                } else {
                    System.arraycopy(frameBuffer, 3920, pageBuffer, 0, 120);
                }
                WriteToDevice(pageBuffer);
            }
        } else if ((frameBuffer[3885] == (byte) 0x4F && frameBuffer[3886] == (byte) 0x4E) ||
                (frameBuffer[3885] == (byte) 0x2E && frameBuffer[3886] == (byte) 0xA9)) {
            pendingAck = true;
            if (WriteToDevice(command58Page)) { //成功发送了第一帧
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pageBuffer = new byte[40];
                System.arraycopy(frameBuffer, (3860), pageBuffer, 0, 40);
                WriteToDevice(pageBuffer);
            }
        } else {
            // With no marker, only the command is sent and the timeout for command 16 stays at the
            // shorter value.
            pendingAck = false;
            WriteToDevice(command58Page);
        }

    }

    /*单帧发送**/
    private void sendFrame(byte[] frameData) {
        // The write result is dropped, so a failed chunk write surfaces only through the reply
        // timeout.
        WriteToDevice(frameData);
    }

    /**
     * 一包数据确认后，发送下一包数据，全部发送完成后处理结果
     **/
    private void sendFirmwareChunk(byte[] value, int percent, int chunkSize) {
        // Called after each acknowledged chunk with chunkIndex already advanced. It sends the next
        // full chunk, then a trailing partial chunk, and once everything is acknowledged it runs
        // the completion step for the current command.
        short index = chunkTracker.chunkIndex;
        short count = chunkTracker.chunkCount;
        if (index < count) {
            writeBuffer[0] = -23;
            if (firmware != null) {
                int offset = index * chunkSize;
                if (firmware.length < chunkSize) {
                    System.arraycopy(firmware, offset, writeBuffer, 1, firmware.length);
                } else {
                    System.arraycopy(firmware, offset, writeBuffer, 1, chunkSize);
                }
            }
            // The CRC goes right after the payload; for 256-byte chunks it is at 257, for 128-byte
            // chunks at 129.
            writeBuffer[chunkSize + 1] = CRC8.calcCrc8(writeBuffer, 1, chunkSize);
            sendFrame(writeBuffer);
            return;
        }
        // Example: 1000 bytes at 256 per chunk give 3 full chunks and a remainder of 232.
        // Acknowledgements 1 and 2 send chunks 1 and 2, acknowledgement 3 sends the last 232
        // bytes, and acknowledgement 4 reaches completion.
        int remainder = chunkTracker.remainder;
        if (remainder > 0 && index == count) {
            // 最后不足一包的数据
            writeBuffer[0] = -23;
            System.arraycopy(firmware, firmware.length - remainder, writeBuffer, 1, remainder);
            // The CRC still spans the full chunkSize, so bytes after the remainder keep whatever
            // the buffer held from the previous chunk.
            writeBuffer[chunkSize + 1] = CRC8.calcCrc8(writeBuffer, 1, chunkSize);
            sendFrame(writeBuffer);
            return;
        }
        // For commands 13, 65 and 3 completion is just a final file-progress report.
        if (command == 13) {
            for (int i = 0; i < controllerListeners.size(); i++) {
                controllerListeners.get(i).EC_FWUPDATE_FILE_PROGRESS(null, percent);
            }
            return;
        }
        if (command == 65 || command == 3) {
            for (int i = 0; i < controllerListeners.size(); i++) {
                controllerListeners.get(i).EC_FWUPDATE_FILE_PROGRESS(null, percent);
            }
            return;
        }
        // Command 17 with no remainder reports the last acknowledgement frame; with a remainder it
        // returns below without a report.
        if (remainder <= 0 && command == 17) {
            for (int i = 0; i < controllerListeners.size(); i++) {
                controllerListeners.get(i).EC_DEVICE_PARAMETERS(paramsSecond, (byte) 0);
            }
            return;
        }
        if (command == -54) {
            if (fileData != null && fileData[4038] == -35 && fileData[4039] == -52) {
                // Unless bytes 4036-4037 are -103 -120, the -54 upload continues with a -55 frame
                // after 100 ms, and the device's acknowledgement sends the 120-byte block from
                // offset 3920.
                if (fileData[4036] != -103 || fileData[4037] != -120) {
                    byte[] temp = new byte[10];
                    temp[0] = -20;
                    temp[1] = -55;
                    temp[9] = CRC8.calcCrc8(temp, 1, 8);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WriteToDevice(temp);
                    return;
                }
                for (int i = 0; i < controllerListeners.size(); i++) {
                    controllerListeners.get(i).EC_MESSAGE_PROGRESS(100);
                }
            }
        } else if (command != -20 && !(remainder <= 0 && command == 16)) {
            return;
        }
        notifyParameterState();
    }

    /** 把120字节的数据拆成28个指令帧 */
    private byte[] buildBlockFrames(byte[] brd) {
        // Returns a 254-byte frame: header -18, 28 nine-byte sub-frames at offsets 1, 10, ... 244,
        // and the CRC of bytes 1 to 252 at 253. A null block or one that is not 120 bytes yields
        // an all-zero array with no header.
        byte[] frame_Bty = new byte[254];
        // Blocks whose byte 0 is 0x90 or more take most sub-command codes from the block itself:
        // byte 3 leads the data at 4, byte 8 the data at 9, and so on in steps of five.
        if (brd != null && brd.length == 120 && (brd[0] & 0xFF) >= 0x90) {
            byte[] w1_Bty = buildFrame((byte) 0x69, brd, 0);
            byte[] w2_Bty = buildFrame(brd[3], brd, 4);
            byte[] w3_Bty = buildFrame(brd[8], brd, 9);
            byte[] w4_Bty = buildFrame(brd[13], brd, 14);
            byte[] w5_Bty = buildFrame(brd[18], brd, 19);
            byte[] w6_Bty = buildFrame(brd[23], brd, 24);
            byte[] pl1_Bty = buildFrame(brd[28], brd, 29);
            byte[] pl2_Bty = buildFrame(brd[40], brd, 41);
            byte[] pl3_Bty = buildFrame(brd[45], brd, 46);
            byte[] pl4_Bty = buildFrame(brd[50], brd, 51);
            byte[] pl5_Bty = buildFrame(brd[55], brd, 56);
            byte[] pl6_Bty = buildFrame(brd[60], brd, 61);
            byte[] pl7_Bty = buildFrame(brd[65], brd, 66);
            byte[] pl8_Bty = buildFrame(brd[70], brd, 71);
            byte[] pl9_Bty = buildFrame(brd[75], brd, 76);
            byte[] pl10Bty = buildFrame(brd[80], brd, 81);
            byte[] pl11Bty = buildFrame(brd[85], brd, 86);
            byte[] pl12Bty = buildFrame(brd[90], brd, 91);
            byte[] pl13Bty = buildFrame(brd[95], brd, 96);
            byte[] pl14Bty = buildFrame(brd[100], brd, 101);
            byte[] dsgtyBty = buildFrame(brd[105], brd, 106);
            // The last seven sub-frames repeat the same code and data taken from bytes 110 to 114.
            byte[] dsgtReBt = buildFrame(brd[110], brd, 111);
            byte[] dsgtleBt = buildFrame(brd[110], brd, 111);
            byte[] rkyt1Bty = buildFrame(brd[110], brd, 111);
            byte[] rkyt2Bty = buildFrame(brd[110], brd, 111);
            byte[] key1_Bty = buildFrame(brd[110], brd, 111);
            byte[] key2_Bty = buildFrame(brd[110], brd, 111);
            byte[] key3_Bty = buildFrame(brd[110], brd, 111);
            frame_Bty[0] = -18;
            System.arraycopy(w1_Bty, 0, frame_Bty, 1, 9);
            System.arraycopy(w2_Bty, 0, frame_Bty, 10, 9);
            System.arraycopy(w3_Bty, 0, frame_Bty, 19, 9);
            System.arraycopy(w4_Bty, 0, frame_Bty, 28, 9);
            System.arraycopy(w5_Bty, 0, frame_Bty, 37, 9);
            System.arraycopy(w6_Bty, 0, frame_Bty, 46, 9);
            System.arraycopy(pl1_Bty, 0, frame_Bty, 55, 9);
            System.arraycopy(pl2_Bty, 0, frame_Bty, 64, 9);
            System.arraycopy(pl3_Bty, 0, frame_Bty, 73, 9);
            System.arraycopy(pl4_Bty, 0, frame_Bty, 82, 9);
            System.arraycopy(pl5_Bty, 0, frame_Bty, 91, 9);
            System.arraycopy(pl6_Bty, 0, frame_Bty, 100, 9);
            System.arraycopy(pl7_Bty, 0, frame_Bty, 109, 9);
            System.arraycopy(pl8_Bty, 0, frame_Bty, 118, 9);
            System.arraycopy(pl9_Bty, 0, frame_Bty, 127, 9);
            System.arraycopy(pl10Bty, 0, frame_Bty, 136, 9);
            System.arraycopy(pl11Bty, 0, frame_Bty, 145, 9);
            System.arraycopy(pl12Bty, 0, frame_Bty, 154, 9);
            System.arraycopy(pl13Bty, 0, frame_Bty, 163, 9);
            System.arraycopy(pl14Bty, 0, frame_Bty, 172, 9);
            System.arraycopy(dsgtyBty, 0, frame_Bty, 181, 9);
            System.arraycopy(dsgtReBt, 0, frame_Bty, 190, 9);
            System.arraycopy(dsgtleBt, 0, frame_Bty, 199, 9);
            System.arraycopy(rkyt1Bty, 0, frame_Bty, 208, 9);
            System.arraycopy(rkyt2Bty, 0, frame_Bty, 217, 9);
            System.arraycopy(key1_Bty, 0, frame_Bty, 226, 9);
            System.arraycopy(key2_Bty, 0, frame_Bty, 235, 9);
            System.arraycopy(key3_Bty, 0, frame_Bty, 244, 9);
            frame_Bty[frame_Bty.length - 1] = CRC8.calcCrc8(frame_Bty, 1, (frame_Bty.length - 2));

        } else {
            // Other blocks use fixed sub-command codes, each followed by four bytes from fixed
            // offsets, mostly stepping by four from 3 to 112.
            byte[] same_E = new byte[]{};
            if (brd != null && brd.length == 120) {
                byte[] datav_1 = buildFrame((byte) 0x69, brd, 0);
                byte[] szsr_MIN = buildFrame((byte) 0x04, brd, 3);
                byte[] szsr_MAX = buildFrame((byte) 0x05, brd, 7);
                byte[] szzr_Voh = buildFrame((byte) 0x06, brd, 11);
                byte[] szzr_Vol = buildFrame((byte) 0x07, brd, 15);
                byte[] szzr_SOR = buildFrame((byte) 0x03, brd, 19);
                byte[] paramlb2 = buildFrame((byte) 0x02, brd, 23);
                byte[] paramlb3 = buildFrame((byte) 0x01, brd, 27);
                byte[] EID_Data = buildFrame((byte) 0x28, brd, 31);
                // This sub-frame and the one before read the same four bytes at 31 under different
                // codes.
                byte[] eidcmddt = buildFrame((byte) 0x68, brd, 31);
                byte[] keyArry1 = null, paramlb6 = null, keyArry2 = null;
                if (brd[113] == 0x12) {
                    keyArry1 = buildFrame((byte) 0x18, same_E, 0);
                    paramlb6 = buildFrame((byte) 0x19, same_E, 4);
                    keyArry2 = buildFrame((byte) 0x1A, same_E, 8);
                } else if (brd[113] == 0x13) {
                    keyArry1 = buildFrame((byte) 0x18, same_E, 12);
                    paramlb6 = buildFrame((byte) 0x19, same_E, 16);
                    keyArry2 = buildFrame((byte) 0x1C, same_E, 20);
                } else {
                    keyArry1 = buildFrame((byte) 0x08, brd, 40);
                    paramlb6 = buildFrame((byte) 0x09, brd, 44);
                    keyArry2 = buildFrame((byte) 0x0A, brd, 48);
                }
                byte[] keyArry3 = buildFrame((byte) 0x0B, brd, 52);
                byte[] ENDData1 = buildFrame((byte) 0x78, brd, 56);
                byte[] ENDData2 = buildFrame((byte) 0x79, brd, 60);
                byte[] ENDData3 = buildFrame((byte) 0x7A, brd, 64);
                byte[] ENDData4 = buildFrame((byte) 0x7B, brd, 68);
                byte[] EIDcmd1 = buildFrame((byte) 0x0C, brd, 72);
                byte[] EIDcmd2 = buildFrame((byte) 0x0D, brd, 76);
                byte[] EIDcmd3 = buildFrame((byte) 0x0E, brd, 80);
                byte[] EIDcmd4 = buildFrame((byte) 0x0F, brd, 84);
                byte[] EIDcmd5 = buildFrame(brd[93], brd, 88);
                byte[] paramlb8 = buildFrame((byte) 0x2B, brd, 92);
                byte[] REF_DEVI = buildFrame((byte) 0x70, brd, 100);
                byte[] SOC_FA02 = buildFrame((byte) 0x71, brd, 104);
                byte[] SOC_FA03 = buildFrame((byte) 0x72, brd, 108);
                byte[] SOC_FA04 = buildFrame((byte) 0x73, brd, 112);
                frame_Bty[0] = -18;
                System.arraycopy(datav_1, 0, frame_Bty, 1, 9);
                System.arraycopy(szsr_MIN, 0, frame_Bty, 10, 9);
                System.arraycopy(szsr_MAX, 0, frame_Bty, 19, 9);
                System.arraycopy(szzr_Voh, 0, frame_Bty, 28, 9);
                System.arraycopy(szzr_Vol, 0, frame_Bty, 37, 9);
                System.arraycopy(szzr_SOR, 0, frame_Bty, 46, 9);
                System.arraycopy(paramlb2, 0, frame_Bty, 55, 9);
                System.arraycopy(paramlb3, 0, frame_Bty, 64, 9);
                System.arraycopy(EID_Data, 0, frame_Bty, 73, 9);
                System.arraycopy(eidcmddt, 0, frame_Bty, 82, 9);
                System.arraycopy(keyArry1, 0, frame_Bty, 91, 9);
                System.arraycopy(paramlb6, 0, frame_Bty, 100, 9);
                System.arraycopy(keyArry2, 0, frame_Bty, 109, 9);
                System.arraycopy(keyArry3, 0, frame_Bty, 118, 9);
                System.arraycopy(ENDData1, 0, frame_Bty, 127, 9);
                System.arraycopy(ENDData2, 0, frame_Bty, 136, 9);
                System.arraycopy(ENDData3, 0, frame_Bty, 145, 9);
                System.arraycopy(ENDData4, 0, frame_Bty, 154, 9);
                System.arraycopy(EIDcmd1, 0, frame_Bty, 163, 9);
                System.arraycopy(EIDcmd2, 0, frame_Bty, 172, 9);
                System.arraycopy(EIDcmd3, 0, frame_Bty, 181, 9);
                System.arraycopy(EIDcmd4, 0, frame_Bty, 190, 9);
                System.arraycopy(EIDcmd5, 0, frame_Bty, 199, 9);
                System.arraycopy(paramlb8, 0, frame_Bty, 208, 9);
                System.arraycopy(REF_DEVI, 0, frame_Bty, 217, 9);
                System.arraycopy(SOC_FA02, 0, frame_Bty, 226, 9);
                System.arraycopy(SOC_FA03, 0, frame_Bty, 235, 9);
                System.arraycopy(SOC_FA04, 0, frame_Bty, 244, 9);
                frame_Bty[frame_Bty.length - 1] = CRC8.calcCrc8(frame_Bty, 1, (frame_Bty.length - 2));
            }
        }
        return frame_Bty;
    }

    /** 按数据类型重新生成 31~34 字节及对应的编码字节 **/
    private byte[] scrambleBuffer(byte[] brd) {
        // Prepares a 120-byte block before it is framed. Blocks whose byte 0 is 0x90 or more are
        // changed only when byte 35 is 90: bytes 29 to 31 are replaced with random values and the
        // same array is returned.
        if (brd != null && (brd[0] & 0xFF) >= 0x90) {
            if (brd[35] == 90) {
                Random random = new Random();
                brd[29] = (byte) random.nextInt(256);
                brd[30] = (byte) random.nextInt(256);
                brd[31] = (byte) random.nextInt(256);
            }
            return brd;
        }
        // Four random bytes are drawn for every other block, though only the 0xA1 to 0xA3 cases
        // use them.
        byte[] array_A = new byte[4];
        Random random = new Random();
        array_A[0] = (byte) random.nextInt(256);
        array_A[1] = (byte) random.nextInt(256);
        array_A[2] = (byte) random.nextInt(256);
        array_A[3] = (byte) random.nextInt(256);
        // A null block or one that is not 120 bytes gets a fresh all-zero array instead.
        if (brd != null && brd.length == 120) {
            byte[] array_B = new byte[4];
            // With 0x3A in byte 35, bytes 31 to 34 are kept; otherwise bytes 31 and 32 are
            // replaced in the block with random values.
            if (brd[35] == (byte) 0x3A) {
                array_B[0] = brd[31];
                array_B[1] = brd[32];
                array_B[2] = brd[33];
                array_B[3] = brd[34];
            } else {
                array_B[0] = (byte) random.nextInt(256);
                array_B[1] = (byte) random.nextInt(256);
                array_B[2] = brd[33];
                array_B[3] = brd[34];
                brd[31] = array_B[0];
                brd[32] = array_B[1];
            }
            byte cmdID;
            // The selector comes from byte 38 when byte 1 is above 0xF0, else from byte 36.
            if ((brd[1] & 0xFF) > 0xF0) {
                cmdID = brd[38];
            } else {
                cmdID = brd[36];
            }

            // Byte 37 values 0xA1, 0xA2 and 0xA3 replace one, two or three of bytes 32, 31 and 33
            // with the random values, writing them into the block as well.
            if (brd[37] == (byte) 0xA1) {
                array_B[1] = array_A[0];
                brd[32] = array_B[1];
            } else if (brd[37] == (byte) 0xA2) {
                array_B[1] = array_A[0];
                array_B[0] = array_A[1];
                brd[32] = array_B[1];
                brd[31] = array_B[0];
            } else if (brd[37] == (byte) 0xA3) {
                array_B[1] = array_A[0];
                array_B[0] = array_A[1];
                array_B[2] = array_A[2];
                brd[32] = array_B[1];
                brd[31] = array_B[0];
                brd[33] = array_B[2];
            } else {
                array_B[0] = brd[31];
                array_B[1] = brd[32];
                array_B[2] = brd[33];
            }
            array_B[3] = brd[34];

            switch (cmdID) {
                case 0x01:
                case 0x02:
                    // Nibble mix: with bytes 12 34 56 this gives byte 4 = 0x23, byte 5 = 0x16 and
                    // byte 6 = 0x45; the & 0x0F masks drop the sign bits that >> copies from
                    // negative bytes.
                    brd[4] = (byte) (array_B[0] << 4 & 0xF0 | array_B[1] >> 4 & 0x0F);
                    brd[5] = (byte) (array_B[0] & 0xF0 | array_B[2] & 0x0F);
                    brd[6] = (byte) (array_B[1] << 4 & 0xF0 | array_B[2] >> 4 & 0x0F);
                    break;
                case 0x03:
                    brd[31] = array_B[0];
                    brd[32] = array_B[1];
                    brd[33] = array_B[2];
                    brd[34] = array_B[3];
                    // Writes the four bytes back first, so the nibble mix below reads the final
                    // values, then derives bytes 11 and 12 from the inverted results.
                    brd[3] = 0x55;
                    brd[4] = (byte) (brd[31] << 4 & 0xF0 | brd[32] >> 4 & 0x0F);
                    brd[5] = (byte) (brd[31] & 0xF0 | brd[33] & 0x0F);
                    brd[6] = (byte) (brd[32] << 4 & 0xF0 | brd[33] >> 4 & 0x0F);
                    brd[11] = (byte) ((brd[4] ^ 0xFF) & 0xF0 | brd[5] >> 4 & 0x0F);
                    brd[12] = (byte) (0xF0 & (brd[6] ^ 0xFF) | 0x1A);
                    break;
                case 0x04:
                    // Bytes 4 to 6 are the three bytes reversed and XORed with 0x55, so 12 34 56
                    // becomes 03 61 47.
                    brd[4] = (byte) (array_B[2] ^ 0x55);
                    brd[5] = (byte) (array_B[1] ^ 0x55);
                    brd[6] = (byte) (array_B[0] ^ 0x55);
                    break;
                case 0x05:
                case 0x06:
                case 0x07:
                    brd[4] = (byte) (array_B[2] ^ 0x55);
                    brd[5] = (byte) (array_B[1] ^ 0x55);
                    brd[6] = (byte) (array_B[0] ^ 0x55);
                    // Bytes 8 to 10 hold the complements; when byte 36 is 0x06, bytes 4 to 6 are
                    // then zeroed while the complements stay.
                    brd[8] = (byte) (brd[4] ^ 0xFF);
                    brd[9] = (byte) (brd[5] ^ 0xFF);
                    brd[10] = (byte) (brd[6] ^ 0xFF);
                    if (brd[36] == 0x06) {
                        brd[4] = 0;
                        brd[5] = 0;
                        brd[6] = 0;
                    }
                    break;
                case 0x08:
                    // Selector 0x08 writes a fixed byte pattern into bytes 19 to 30.
                    brd[27] = 0x14;
                    brd[28] = (byte) 0xA4;
                    brd[29] = (byte) 0xB1;
                    brd[30] = (byte) 0x95;
                    brd[23] = (byte) 0x96;
                    brd[24] = (byte) 0xF8;
                    brd[25] = (byte) 0x85;
                    brd[26] = (byte) 0xC3;
                    brd[19] = (byte) 0xB6;
                    brd[20] = (byte) 0xAA;
                    brd[21] = (byte) 0x48;
                    brd[22] = (byte) 0x54;
                    break;
                default:
                    // Other selectors return at once, without the write-back below; bytes changed
                    // above stay changed.
                    return brd;
            }

            // Stores the possibly replaced bytes at 31 to 34 so the block and its derived bytes
            // agree.
            brd[31] = array_B[0];
            brd[32] = array_B[1];
            brd[33] = array_B[2];
            brd[34] = array_B[3];
            return brd;
        }
        return new byte[120];
    }

    /** 9字节的指令帧：0x10 0x23 子指令 + 4字节数据 **/
    private byte[] buildFrame(byte subCmd, byte[] buffer, int offset) {
        // Needs offset + 3 inside buffer. Example: code 0x04 with offset 3 gives 16 35 04 b3 b4 b5
        // b6 00 00.
        return new byte[]{16, 35, subCmd, buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3], 0, 0};
    }

    /**
     * Builds and sends the 10-byte page command with code -54 (header -20) and sets pendingAck
     * from the image markers, without sending follow-up data. value must hold at least 4040 bytes,
     * and startAddress at least 2.
     */
    private void sendPageWithFlag(byte command, byte[] startAddress, int dataCount, byte[] value) {
        byte[] command59Page = new byte[10];
        command59Page[0] = -20;
        command59Page[1] = -54;
        command59Page[2] = command;
        // A 4096-byte image ending in 00 10 00 00 sets the command byte to 0x5B.
        if (value != null && value.length == 4096) {  // 检查内容长度
            if ((value[4092] == (byte) 0) && (value[4093] == (byte) 0x10) && (value[4094] == (byte) 0x00) && (value[4095] == (byte) 0x00)) {
                command59Page[2] = (byte) 0x5B;
            }
        }
        System.arraycopy(startAddress, 0, command59Page, 3, 2);
        // A longer image carrying 0x99 0x88 0xDD 0xCC at 4036 sets the command byte to 0x98 and,
        // with more than 4097 bytes, replaces the address with bytes 4096 and 4097.
        if (value != null && value.length > 4096) {
            if (value[4036] == (byte) 0x99 && value[4037] == (byte) 0x88 && value[4038] == (byte) 0xDD && value[4039] == (byte) 0xCC) {
                command59Page[2] = ((byte) 0x98);
                if (value.length > 4097) {
                    command59Page[3] = value[4096];
                    command59Page[4] = value[4097];
                }
            }
        }
        // The count goes in bytes 5 and 6 low byte first, as in sendCommandPage.
        if (dataCount == 0x10) {
            command59Page[5] = (byte) 0x10;
            command59Page[6] = (byte) 0x00;
        } else if (dataCount == 0x1000) {
            command59Page[5] = (byte) 0x00;
            command59Page[6] = (byte) 0x10;
        } else {
            byte[] sizeArray = TorrorixTools.shortByte_((short) dataCount);
            command59Page[5] = sizeArray[0];
            command59Page[6] = sizeArray[1];
        }

        command59Page[7] = value[4038];
        command59Page[8] = value[4039];
        command59Page[9] = CRC8.calcCrc8(command59Page, 1, 8);

        // pendingAck follows the same marker rules as sendCommandPage, so command 16's longer
        // timeout stays consistent across both builders.
        if (value[4038] == (byte) 0xDD && value[4039] == (byte) 0xCC) {
            pendingAck = true;
        } else if ((value[3885] == (byte) 0x4F && value[3886] == (byte) 0x4E) ||
                (value[3885] == (byte) 0x2E && value[3886] == (byte) 0xA9)) {
            pendingAck = true;
        } else {
            pendingAck = false;
        }
        WriteToDevice(command59Page);
    }

    /**
     * Gets the USB service, replaces any existing driver, closing the old one, and registers
     * usbReceiver for the permission action and attach/detach broadcasts. Run once by the
     * constructor.
     */
    @SuppressLint("InlinedApi")
    public void initialize(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (driver != null) {
            driver.close();
        }
        driver = new usb.serial.Ch34xDriver(usbManager, context, ACTION_USB_PERMISSION);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Builds the controller on first use with the application context, so it does not hold on to
     * an Activity.
     */
    public static UsbController getinstance(Context context) {
        if (instance == null) {
            synchronized (UsbController.class) {
                instance = new UsbController(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Reports whether a device with the expected ids is attached, without opening it; it closes
     * any current connection first, so a true result still needs OpenKDUsbDevice.
     */
    public boolean findKDUsbDevice() {
        if (driver != null) {
            CloseDevice();
            if (driver.hasUsbHostFeature()) {
                HashMap<String, UsbDevice> dl = usbManager.getDeviceList();
                if (dl.isEmpty()) return false;
                for (UsbDevice d : dl.values()) {
                    if (d != null && d.getVendorId() == VendorId && d.getProductId() == ProductId) {
                        return true; // 找到KD
                    }
                }
            }
        }
        return false;
    }

    /**
     * 本机检测是否有识别到KD USB 转接器
     ***/
    public boolean isConnected() {
        // Only an open connection counts; when a BleController connection is in state 1 it is shut
        // down so USB stays the only link, and any exception from that is ignored.
        if (connected && driver.isOpen()) {
            if (TorrorixTools.getSystemSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (bleController == null) {
                    bleController = BleController.getinstance(context.getApplicationContext());
                }
                if (bleController != null && bleController.getState() == 1) {
                    //防止2者都连上
                    try {
                        bleController.shutdownConnection();
                    } catch (Exception e) {
                    }
                }
            }
            return true;
        }
        // Checking also closes the device when it is not connected, so this call has a side
        // effect.
        CloseDevice();
        return false;
    }

    /**
     * 打开KD USB 转接器设备
     ***/
    public void OpenKDUsbDevice() {
        // Returns without action when already connected or when no matching device is found.
        if (driver == null) return;
        if (connected) return; //已经连接
        usbDevice = driver.findDevice();
        if (usbDevice != null && usbDevice.getVendorId() == VendorId && usbDevice.getProductId() == ProductId) {
            // With permission already granted it connects at once at the mid rate, starts the
            // reader and notifies state 1.
            if (usbManager.hasPermission(usbDevice)) {
                driver.connectDevice(usbDevice);
                if (driver.initialize() && driver.isOpen()
                        && driver.setLineCoding(MID_BAUD_RATE, (byte) 8, (byte) 1, (byte) 0, (byte) 0)) {
                    connected = true;
                    readerTask = new ReadLoop();
                    readerThread = new Thread(readerTask);
                    readerThread.start();
                    for (int i = 0; i < controllerListeners.size(); i++) {
                        controllerListeners.get(i).EC_BTSTATE_CHANGE(1);
                    }
                }
            } else {
                // Without permission it asks for it; the result comes back as a broadcast to
                // usbReceiver, which then performs the connection. Android 12 and later get
                // FLAG_MUTABLE.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                usbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }
    }

    /**
     * 关闭 KDUSB转接板
     ***/
    public void CloseDevice() {
        // Clearing connected first makes the read loop and later writes stop even before the
        // driver closes.
        connected = false;
        if (driver != null) {
            driver.close();
        }
    }

    /**
     * 释放USB 接口
     ***/
    public void CloseAll() {
        // Clears the singleton so the next getinstance builds a fresh controller, then unregisters
        // the receiver; an exception, such as for a receiver that is not registered, is ignored.
        CloseDevice();
        try {
            instance = null;
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * 写数据到KDUTE接口板
     ****/
    public synchronized boolean WriteToDevice(byte[] data) {
        // Sends one frame, returning true only if the driver accepts it. Frames of 2 bytes or more
        // first re-arm the reply timeout with a delay chosen by the current command: 6 s for 16
        // with pendingAck or 17, per-code delays for -64 to -1, and 3 s otherwise (8 s for a
        // 1048576-byte upload). No delay is armed for 0, 97 or the silent codes.
        boolean written = false;
        if (connected && driver.isOpen()) {
            if (handler != null && data.length >= 2) {
                // 按上次操作设定应答超时
                handler.removeCallbacks(timeoutRunnable);
                // Reads as (command 16 and pendingAck) or command 17; command 16 without
                // pendingAck falls through to the 3 s branch.
                if (command == 16 && pendingAck || command == 17) {
                    handler.postDelayed(timeoutRunnable, 6000);
                } else if (command >= -64 && command <= -1) {
                    byte lastCommand = command;
                    switch (lastCommand) {
                        case -25:
                            handler.postDelayed(timeoutRunnable, 20000);
                            break;
                        case -63:
                        case -59:
                        case -52:
                        case -49:
                        case -40:
                        case -39:
                        case -38:
                        case -19:
                        case -18:
                        case -16:
                            handler.postDelayed(timeoutRunnable, 8000);
                            break;
                        case -55:
                        case -54:
                        case -26:
                        case -23:
                        case -21:
                        case -20:
                            handler.postDelayed(timeoutRunnable, 12000);
                            break;
                        case -62:
                        case -61:
                        case -58:
                        case -53:
                        case -37:
                        case -36:
                        case -34:
                        case -33:
                        case -32:
                        case -22:
                        // These codes arm no timeout at all, so a missing reply is never reported.
                        case -17:
                            break;
                        default:
                            handler.postDelayed(timeoutRunnable, 4000);
                            break;
                    }
                } else if (command != 97 && command != 0) {
                    if (totalLength != 1048576) {
                        handler.postDelayed(timeoutRunnable, 3000);
                    } else {
                        handler.postDelayed(timeoutRunnable, 8000);
                    }
                }
            }
            if (driver != null) {
                // The driver is reset before every write, including empty ones.
                driver.reset();
            }
            try {
                if (driver.write(data, data.length) >= 0) {
                    written = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return written;
    }

    /**
     * 增加硬件事件的监听
     **/
    public void registerOnBtControllerListener(OnBtControllerListener l) {
        // Adding the same listener twice has no effect, so each event reaches it once.
        if (!controllerListeners.contains(l)) {
            controllerListeners.add(l);
        }
    }

    /**
     * 移除硬件事件的监听
     **/
    public void unregisterOnBtControllerListener(OnBtControllerListener l) {
        if (controllerListeners.contains(l)) {
            controllerListeners.remove(l);
        }
    }

    /**
     * 注册高级控制事件监听
     **/
    public void registerOnBtAdvancedListener(OnBtControlAdvancedListener l) {
        // Adding the same listener twice has no effect, so each event reaches it once.
        if (!advancedListeners.contains(l)) {
            advancedListeners.add(l);
        }
    }

    /**
     * 取消高级控制事件的监听
     **/
    public void unregisterOnBtAdvancedListener(OnBtControlAdvancedListener l) {
        if (advancedListeners.contains(l)) {
            advancedListeners.remove(l);
        }
    }

    /**
     * Starts an operation: records the command, keeps value as fileData, prepares firmware and
     * chunk state by command, resets per-operation state, arms the retry timer and sends the mode
     * query. The real command frame is sent later by sendPendingCommand, when the device reports
     * it is ready.
     */
    public void write(byte command, byte[] value, short address, byte mode) {
        this.command = command;
        fileData = value;
        // Commands 16, 13, 97, -54, -55 and 17 take the upload branch below; everything else is
        // handled here.
        if (command != 16 && command != 13 && command != 97 && command != -54 && command != -55 && command != 17) {
            if (command == 32) {
                // Modes 81 and 80 restart the baud negotiation by clearing the high-speed,
                // data-received and fallback flags.
                if (mode == 81 || mode == 80) {
                    highSpeed = false;
                    dataReceived = false;
                    forced = false;
                }
                deviceMode = mode;
            } else if (command == 64) {
                fileNames.clear();
            } else {
                // Ordinary commands keep a copy of value as firmware with the address; a null
                // value keeps the previous firmware.
                if (command != 65 && command != 3) {
                    if (value != null) {
                        firmware = new byte[value.length];
                        System.arraycopy(value, 0, firmware, 0, value.length);
                    }
                    pageAddress = TorrorixTools.shortByte(address);
                } else if (value != null) {
                    firmware = new byte[value.length];
                    System.arraycopy(value, 0, firmware, 0, value.length);
                    writeBuffer = new byte[130];
                    pageAddress = TorrorixTools.shortByte(address);
                    totalLength = firmware.length;
                    totalChunks = app.text.CommonHelpers.divideOffset(totalLength, 1, PACKET_SIZE, 1);
                    chunkTracker.split(PACKET_SIZE);
                }
                deviceMode = mode;
            }
        } else if (value != null) {
            // A -54 image with 0x99 0x88 0xDD 0xCC at 4036 is rearranged rather than copied, using
            // the total stored at offset 4096.
            if (command == -54 && value.length >= 4096 && value[4036] == (byte) 0x99 && value[4037] == (byte) 0x88
                    && value[4038] == (byte) 0xDD && value[4039] == (byte) 0xCC) {
                int total = BTCommandUtil.getShortFromBytes(value, 4096);
                // The total must be at most 0x2000 and above 4111. Example: a total of 5000 gives
                // realLength 889 and a 1657-byte firmware; an out-of-range total leaves firmware
                // and chunk state from the previous call.
                if (total <= 0x2000 && total + 1 - 0x1000 - 16 > 0) {
                    int realLength = total - 4111;
                    firmware = new byte[realLength + 256 * 3];
                    Random r = new Random();
                    // Bytes 656 and 657 are randomised in the caller's array before the copy, so
                    // firmware carries them.
                    value[656] = (byte) r.nextInt(256);
                    value[657] = (byte) r.nextInt(256);
                    // Layout: 492 bytes from 244 at offset 0, 80 bytes from 0x2F0 at 512, and
                    // realLength bytes from 4112 at 768.
                    System.arraycopy(value, 244, firmware, 0, 492);
                    System.arraycopy(value, 0x2F0, firmware, 512, 80);
                    System.arraycopy(value, 4112, firmware, 512 + 256, realLength);
                    writeBuffer = new byte[258];
                    pageAddress = TorrorixTools.shortByte(address);
                    totalLength = firmware.length;
                    totalChunks = app.text.CommonHelpers.divideOffset(totalLength, 1, CHUNK_SIZE, 1);
                    chunkTracker.split(CHUNK_SIZE);
                }
            } else {
                // Other upload commands copy value as is and chunk it in 256-byte pieces.
                firmware = new byte[value.length];
                System.arraycopy(value, 0, firmware, 0, value.length);
                writeBuffer = new byte[258];
                pageAddress = TorrorixTools.shortByte(address);
                totalLength = firmware.length;
                totalChunks = app.text.CommonHelpers.divideOffset(totalLength, 1, CHUNK_SIZE, 1);
                chunkTracker.split(CHUNK_SIZE);
            }
        }
        // Applies to every command; it also overrides anything set above.
        deviceMode = mode;
        verifyState = TorrorixTools.IsAvailable;
        this.mode = mode;
        counter = 0;
        pendingAck = false;
        retryCount = 0;
        // Permits one automatic resend if the device answers with 0x80 before it is ready.
        waitingForDevice = true;
        if (handler != null) {
            handler.removeCallbacks(retryRunnable);
            // The first retry fires 500 ms after this query unless a reply cancels it.
            handler.postDelayed(retryRunnable, RETRY_DELAY_MS);
        }
        if (driver != null) {
            driver.reset();
        }
        // The device's reply to this query (code 15, status 33) triggers sendPendingCommand.
        WriteToDevice(BTCommandUtil.CMDGetDeviceMode);
    }

    public static int getDefaultBaudRate() {
        return DEFAULT_BAUD_RATE;
    }

    public static int getRetryDelay() {
        return RETRY_DELAY_MS;
    }

    public static int getMidBaudRate() {
        return MID_BAUD_RATE;
    }

    /**
     * Accepts only data of at least 22592 bytes whose first six bytes are all 0x29.
     */
    private static boolean isFirmwareValid(byte[] firmwareVersionData) {
        return !(firmwareVersionData == null || firmwareVersionData.length < 22592 ||
                firmwareVersionData[0] != (byte) 0x29 || firmwareVersionData[1] != (byte) 0x29 ||
                firmwareVersionData[2] != (byte) 0x29 || firmwareVersionData[3] != (byte) 0x29 ||
                firmwareVersionData[4] != (byte) 0x29 || firmwareVersionData[5] != (byte) 0x29);
    }

    /**
     * Progress of a chunked upload: chunkIndex is the next chunk to send after the current
     * acknowledgement, chunkCount the number of full chunks, and remainder the size of the
     * trailing partial chunk.
     */
    public class ChunkTracker {
        public short chunkIndex = 0;
        public short chunkCount = 0;
        public int remainder = 0;

        private ChunkTracker() {
        }

        /**
         * Restarts at chunk 0 using the outer totalLength, which must already be set. 1000 bytes
         * at 256 give 3 chunks and remainder 232; chunkCount is a short, so quotients above 32767
         * wrap.
         */
        public void split(int blockSize) {
            chunkIndex = 0;
            chunkCount = (short) (totalLength / blockSize);
            remainder = totalLength % blockSize;
        }
    }
}
