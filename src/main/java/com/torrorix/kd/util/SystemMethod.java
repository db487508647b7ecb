/*
 * Static helpers for splitting strings, converting numbers to and from byte arrays, shuffling bits
 * and reading display and resource data. Float2Byte and byte2float put the least significant byte
 * first. The _bin variants, intToByte, shortByte_max, long2Bytes and bytes2Long put the most
 * significant byte first. byteShrot reads b[0] as the low byte and byteShrot2 reads it as the high
 * byte. The class has no fields, so each method works only on its arguments.
 */
package com.torrorix.kd.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import app.text.CommonHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SystemMethod {

	/**
	 * 分析字符串
	 * 
	 * @param str
	 *            目标字符串
	 * @param spl
	 *            分离字符串
	 */
	public static String[] Analysis(String str, String spl) {
		// A null string or separator returns null, not an empty array.
		if (str == null || spl == null) {
			return null;
		}
		String strCopy = str;
		ArrayList<String> list = new ArrayList<String>();
		// Each pass cuts off the text before the next separator. Example: Analysis("a,,b", ",")
		// gives ["a", "", "b"], keeping the empty field between adjacent separators.
		while (true) {
			int s = strCopy.indexOf(spl);
			// The length check stops an empty separator from looping forever, because indexOf("")
			// is 0 and the string would never shrink.
			if (s != -1 && spl.length() > 0) {
				list.add(strCopy.substring(0, s));
				strCopy = strCopy.substring(s + spl.length());
			} else {
				break;
			}
		}
		// The text after the last separator is always added, so input without the separator, even
		// an empty string, returns a one-element array, as does an empty separator.
		list.add(strCopy);
		return list.toArray(new String[] {});
	}

	/**
	 * Writes the float's raw IEEE 754 bits with the least significant byte first. Example: 1.0f
	 * (0x3F800000) gives {0x00, 0x00, 0x80, 0x3F}.
	 */
	public static byte[] Float2Byte(float b) {
		int l;
		l = Float.floatToRawIntBits(b);
		byte[] by = new byte[4];
		by[0] = (byte) (l & 0xFF);
		by[1] = (byte) (l >> 8 & 0xFF);
		by[2] = (byte) (l >> 16 & 0xFF);
		by[3] = (byte) (l >> 24 & 0xFF);
		return by;
	}

	/**
	 * Inverse of Float2Byte: reads four bytes from index, low byte first, so index + 3 must be
	 * inside b. A shifted byte is sign-extended, so the mask after each OR clears those extra high
	 * bits before the next byte is added. The last byte fills the top 8 bits, where the extension
	 * is cut off.
	 */
	public static float byte2float(byte[] b, int index) {
		int l;
		l = b[index + 0];
		l &= 0xff;
		l |= ((long) b[index + 1] << 8);
		l &= 0xffff;
		l |= ((long) b[index + 2] << 16);
		l &= 0xffffff;
		l |= ((long) b[index + 3] << 24);
		return Float.intBitsToFloat(l);
	}

	/**
	 * Same bits as Float2Byte but with the most significant byte first: 1.0f gives {0x3F, 0x80,
	 * 0x00, 0x00}.
	 */
	public static byte[] Float2Byte_bin(float b) {
		int i = Float.floatToRawIntBits(b);
		byte[] b2 = new byte[4];
		b2[3] = (byte) (i & 0xff);
		b2[2] = (byte) (i >> 8 & 0xff);
		b2[1] = (byte) (i >> 16 & 0xff);
		b2[0] = (byte) (i >> 24 & 0xff);
		return b2;
	}

	/**
	 * Element ix takes the bits at offset 56 - 8*ix, so element 0 holds the top byte. Example: 258
	 * (0x102) gives {0, 0, 0, 0, 0, 0, 0x01, 0x02}.
	 */
	public static byte[] long2Bytes(long num) {
		byte[] byteNum = new byte[8];
		for (int ix = 0; ix < 8; ++ix) {
			int offset = 64 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((num >> offset) & 0xff);
		}
		return byteNum;
	}

	/**
	 * Inverse of long2Bytes. It shifts the total left 8 bits and ORs in each of the first eight
	 * bytes masked to 0..255, so the array needs at least 8 elements.
	 */
	public static long bytes2Long(byte[] byteNum) {
		long num = 0;
		for (int ix = 0; ix < 8; ++ix) {
			num <<= 8;
			num |= (byteNum[ix] & 0xff);
		}
		return num;
	}

	/**
	 * Four bytes, high byte first. Example: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
	 */
	public static byte[] intToByte(int number) {
		int temp = number;
		byte[] b = new byte[4];
		b[3] = (byte) (temp & 0xff);
		b[2] = (byte) (temp >> 8 & 0xff);
		b[1] = (byte) (temp >> 16 & 0xff);
		b[0] = (byte) (temp >> 24 & 0xff);
		return b;
	}

	/**
	 * Two bytes, high byte first. Example: -2 (0xFFFE) gives {(byte) 0xFF, (byte) 0xFE}.
	 */
	public static byte[] shortByte_max(short ia) {
		byte[] b = new byte[2];
		int temp = ia;
		b[1] = (byte) (temp & 0xff);
		b[0] = (byte) (temp >> 8 & 0xff);
		return b;
	}

	/**
	 * Counterpart of byte2float with b[index] as the top byte and b[index + 3] as the bottom,
	 * using the same masking. It reads Float2Byte_bin output back to the original float.
	 */
	public static float byte2float_bin(byte[] b, int index) {
		int l;
		l = b[index + 3];
		l &= 0xff;
		l |= ((long) b[index + 2] << 8);
		l &= 0xffff;
		l |= ((long) b[index + 1] << 16);
		l &= 0xffffff;
		l |= ((long) b[index + 0] << 24);
		return Float.intBitsToFloat(l);
	}

	/**
	 * Turns pairs of hex characters into bytes, with byte i built from characters 2i and 2i + 1,
	 * so src must hold at least 2*size characters. Example: ("1AFF", 2) gives {0x1A, (byte) 0xFF}.
	 */
	public static byte[] HexString2Bytes(String src, int size) {
		byte[] ret = new byte[size];
		byte[] tmp = src.getBytes();
		for (int i = 0; i < size; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Decodes each character as one hex digit by building "0x" plus that character for
	 * Byte.decode, so a non-hex character throws NumberFormatException. The high digit is shifted
	 * into the upper nibble. XOR then joins the two, and because the bits never overlap it acts as
	 * OR.
	 */
	private static byte uniteBytes(byte src0, byte src1) {
		byte b0 = Byte.decode(CommonHelpers.newBuilderWithString("0x").append(new String(new byte[] { src0 })).toString()).byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode(CommonHelpers.newBuilderWithString("0x").append(new String(new byte[] { src1 })).toString()).byteValue();
		byte ret = (byte) (b0 ^ b1);
		return ret;
	}

	/**
	 * A null context falls back to Resources.getSystem() instead of failing.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		Resources res = null;
		if (context == null) {
			res = Resources.getSystem();
		} else {
			res = context.getResources();
		}
		return res.getDisplayMetrics();
	}

	/**
	 * Unlike getDisplayMetrics, this and the next two getters need a non-null context.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dis = context.getResources().getDisplayMetrics();
		return dis.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dis = context.getResources().getDisplayMetrics();
		return dis.heightPixels;
	}

	public static float getScreenDensity(Context context) {
		DisplayMetrics dis = context.getResources().getDisplayMetrics();
		return dis.density;
	}

	/**
	 * Adds 0.5 before the int cast to round positive results to the nearest pixel. Example: 10 dp
	 * at density 2.75 gives 27.5 + 0.5 = 28 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		return (int) ((getScreenDensity(context) * dipValue) + 0.5);
	}

	/**
	 * Parses binary digits: null or any length other than 4 or 8 returns 0, and non-binary
	 * characters make parseInt throw. Eight digits starting with 1 are read as two's complement,
	 * e.g. "11111110" gives 254 - 256 = -2. Four digits give 0 to 15.
	 */
	public static byte bitToByte(String bit) {

		if (bit == null)
			return 0;

		int len = bit.length();

		if (len != 4 && len != 8)
			return 0;

		if (len == 8) {// 8 bit处理
			if (bit.charAt(0) == '0') {// 正数
				return (byte) Integer.parseInt(bit, 2);
			} else {// 负数
				return (byte) (Integer.parseInt(bit, 2) - 256);
			}
		} else {// 4 bit处理
			return (byte) Integer.parseInt(bit, 2);
		}

	}

	/**
	 * 半字反转方法
	 * 
	 * @param bit
	 *            目标字节
	 * @return 反转结果
	 */
	public static byte byteRotate(byte bit) {
		 // Swaps the two nibbles, e.g. 0x3C becomes 0xC3. Masking with 0xf0 before the shift drops
		 // the sign extension of negative bytes.
		 return (byte) (((bit & 0xf0) >> 4 )| ((bit & 0x0f) << 4));
	}

	/**
	 * reverse the bits , such as input 0x89 (1000 1001) should output 0x91 (1001
	 * 0001)
	 * 
	 * @param bit
	 *            目标值
	 * @return 翻转后的结果
	 */
	public static byte reverse(byte bit) {
		// Reverses the bit order in three swap rounds: adjacent bits, then bit pairs, then
		// nibbles. Tracing 0x89: the first round gives 0x46, the second 0x19 and the third 0x91.
		byte temp = (byte) (((bit & 0xaa) >> 1) | ((bit & 0x55) << 1));
		
		temp = (byte) (((temp & 0xcc) >> 2) | ((temp & 0x33) << 2));
		
		return (byte) (((temp & 0xf0) >> 4) | ((temp & 0x0f) << 4));
	}

	/**
	 * Decodes a raw resource at half width and height (inSampleSize 2, a quarter of the pixels) in
	 * RGB_565, which uses 2 bytes per pixel and has no alpha. The stream is closed after decoding,
	 * and the bitmap is wrapped with the context's resources.
	 */
	public static BitmapDrawable setBackground(Context context, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(id);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(context.getResources(), bm);
	}

	public static short byteShrot(byte[] b) {
		// Because & binds tighter than |, b[0] is masked to 0..255 before it is joined, which
		// keeps its sign bits out of the high byte. Example: {0x34, 0x12} gives 0x1234.
		return (short) ((b[1] << 8) | b[0] & 0xff);
	}

	public static short byteShrot2(byte[] b) {
		// Same as byteShrot with the bytes swapped: {0x12, 0x34} gives 0x1234.
		return (short) ((b[0] << 8) | b[1] & 0xff);
	}

	/**
	 * Hides the soft keyboard for the focused view. Nothing happens when the input method is not
	 * active, no view has focus, or the focused view has no window token. HIDE_NOT_ALWAYS leaves
	 * the keyboard up if the user opened it explicitly.
	 */
	public static void hintKbTwo(Activity mActivity) {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && mActivity.getCurrentFocus() != null) {
			if (mActivity.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

}
