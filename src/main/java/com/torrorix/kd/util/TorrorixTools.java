/*
 * Static helpers for byte-order conversion, plus the device check outcome codes.
 */
package com.torrorix.kd.util;

import android.os.Build;

public class TorrorixTools {

	/** Outcome of the device check made on the first page acknowledgement. */
	public static final int IsAvailable = 0;
	public static final int IsLimited = 1;
	public static final int IsWarned = 2;

	/**
	 * Big-endian: the bytes 00 00 01 02 at index give 258. Needs index+3 inside the array, or it
	 * throws.
	 */
	public static int bytesToInt_big(byte[] b, int index) {
		return (b[index] & 0xFF) << 24 | (b[index + 1] & 0xFF) << 16 | (b[index + 2] & 0xFF) << 8 | (b[index + 3] & 0xFF);
	}

	/**
	 * Little-endian: the bytes 02 01 00 00 at index give 258.
	 */
	public static int bytesToInt_small(byte[] b, int index) {
		return (b[index] & 0xFF) | (b[index + 1] & 0xFF) << 8 | (b[index + 2] & 0xFF) << 16 | (b[index + 3] & 0xFF) << 24;
	}

	/** Little-endian. */
	public static byte[] shortByte_(short s) {
		// 0x1234 becomes {0x34, 0x12}. Each cast keeps only the low eight bits.
		return new byte[]{(byte) s, (byte) (s >> 8)};
	}

	/** Big-endian. */
	public static byte[] shortByte(short s) {
		return SystemMethod.shortByte_max(s);
	}

	public static int getSystemSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
}
