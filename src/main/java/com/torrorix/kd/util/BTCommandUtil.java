package com.torrorix.kd.util;

/**
 * Frames sent to the KD device: 10 bytes, 0xEC, the command, parameters, CRC8 over bytes 1..8.
 */
public class BTCommandUtil {

	public static final byte[] CMDGetDeviceMode = command((byte) 0x0F, (byte) 0);
	public static final byte[] CMDWDINITIAL = command((byte) 0x14, (byte) 0);
	public static final byte[] CMDSEARCHKD = command((byte) 0x15, (byte) 0);
	public static final byte[] CMDHighSpeed = command((byte) 0x1F, (byte) 0);
	public static final byte[] CMDSYSTEMFILELIST = command((byte) 0x40, (byte) 0);
	public static final byte[] CMDCHECKFREQUENCY = command((byte) 0x51, (byte) 0);

	private static byte[] command(byte cmd, byte param) {
		byte[] frame = new byte[10];
		frame[0] = -20;
		frame[1] = cmd;
		frame[2] = param;
		frame[9] = CRC8.calcCrc8(frame, 1, 8);
		return frame;
	}

	/** Asks for the device parameter selected by mode (0x50 id, 0x51 version). */
	public static byte[] CMD_Parameters(byte mode) {
		return command((byte) 0x20, mode);
	}

	/** Little-endian short at index. */
	public static short getShortFromBytes(byte[] b, int index) {
		return (short) ((b[index] & 0xFF) | (b[index + 1] << 8));
	}

	public static byte[] short2Byte_big(short s) {
		return SystemMethod.shortByte_max(s);
	}
}
