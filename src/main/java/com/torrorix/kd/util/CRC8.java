package com.torrorix.kd.util;

/**
 * CRC-8, polynomial 0x07, initial value 0, over the frame bytes between the header and the CRC.
 */
public class CRC8 {

	public static byte calcCrc8(byte[] data, int offset, int len) {
		int crc = 0;
		for (int i = offset; i < offset + len; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
			}
		}
		return (byte) crc;
	}
}
