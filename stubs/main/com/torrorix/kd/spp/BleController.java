// Stand-in for the KD SDK's Bluetooth LE link to the KD programmer (no GATT ids exist in the tree):
// it answers like the device, on the main looper, with the serial and firmware of
// MYSILCAREMOTE_BLE_SERIAL / MYSILCAREMOTE_BLE_FIRMWARE (system property or environment, hex).
package com.torrorix.kd.spp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrorix.kd.listener.OnBtControllerListener;

import java.util.ArrayList;
import java.util.function.Consumer;

public class BleController {

	public static boolean isSearchKD = false;
	private static BleController instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<OnBtControllerListener> listeners = new ArrayList<OnBtControllerListener>();
	private int state = 0;

	private final Runnable frequency = new Runnable() {
		@Override
		public void run() {
			int f = Float.floatToIntBits(433.92f);
			byte[] frame = {-21, 81, 0, 1, 0, (byte) f, (byte) (f >> 8), (byte) (f >> 16), (byte) (f >> 24), 0};
			emit(l -> l.EC_MESSAGE_FREQUENCY(frame));
			handler.postDelayed(this, 500);
		}
	};

	public static BleController getinstance(Context context) {
		if (instance == null) {
			instance = new BleController();
		}
		return instance;
	}

	public static void ExitSearchKD() {
		isSearchKD = false;
	}

	public void registerOnBtControllerListener(OnBtControllerListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void unregisterOnBtControllerListener(OnBtControllerListener l) {
		listeners.remove(l);
	}

	public int getState() {
		return state;
	}

	public void connect_bymac(String mac) {
		handler.postDelayed(() -> setState(1), 300);
	}

	public void shutdownConnection() {
		handler.removeCallbacksAndMessages(null);
		setState(2);
	}

	public void write(byte cmd, byte[] data, short addr, byte mode) {
		if (state != 1) {
			return;
		}
		handler.removeCallbacks(frequency);
		if (cmd == 32) {
			byte[] value = setting(mode == 80 ? "MYSILCAREMOTE_BLE_SERIAL" : "MYSILCAREMOTE_BLE_FIRMWARE", mode == 80 ? "4B440A17" : "01030002");
			handler.postDelayed(() -> emit(l -> l.EC_DEVICE_PARAMETERS(value, mode)), 100);
		} else if (cmd == 81) {
			handler.postDelayed(frequency, 200);
		} else if (cmd == 16) {
			program(0, (data.length + 255) / 256);
		}
	}

	/** Step 0 arms the search, 1..3 report searching, found and pressed, then one progress step per page. */
	private void program(int step, int pages) {
		handler.postDelayed(() -> {
			if (step == 0) {
				isSearchKD = true;
			} else if (step <= 3) {
				if (!isSearchKD) {
					return;
				}
				emit(l -> l.EC_MESSAGE_STATE_SEARCH(step));
			} else {
				emit(l -> l.EC_MESSAGE_PROGRESS((step - 4) * 100 / pages));
				if (step - 4 == pages) {
					return;
				}
			}
			program(step + 1, pages);
		}, 200);
	}

	private void setState(int newState) {
		state = newState;
		emit(l -> l.EC_BTSTATE_CHANGE(newState));
	}

	private void emit(Consumer<OnBtControllerListener> event) {
		for (OnBtControllerListener l : new ArrayList<OnBtControllerListener>(listeners)) {
			event.accept(l);
		}
	}

	private static byte[] setting(String name, String def) {
		String env = System.getenv(name);
		int n = (int) Long.parseLong(System.getProperty(name, env != null ? env : def), 16);
		return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
	}
}
