/*
 * Checks the byte-level helpers of the KD link: a CRC8 over a slice of a buffer, the layout of
 * command frames, the byte order of the number conversions, text splitting with an empty separator
 * and a division that rounds up.
 */
package com.torrorix.kd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.text.CommonHelpers;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** CRC8 and the frame-building rules the KD link relies on. */
public class FrameRulesTest {

    @Test
    public void crc8IsPolynomial07OverTheGivenRange() {
        byte[] check = "x123456789x".getBytes(StandardCharsets.US_ASCII);
        // Only the nine digits fall in the range. The x at each end lies outside it, so a range
        // that reached them would change the result.
        assertEquals((byte) 0xF4, CRC8.calcCrc8(check, 1, 9));
        // Eight zero bytes, taken from index 1 of a zeroed buffer, give a CRC of zero.
        assertEquals(0, CRC8.calcCrc8(new byte[10], 1, 8));
    }

    @Test
    public void commandFramesCarryTheirCommandAndCrc() {
        byte[] frame = BTCommandUtil.CMD_Parameters((byte) 0x51);
        // The frame is ten bytes: two fixed leading bytes, the command at index 2, six zeros, and
        // at index 9 the CRC of indexes 1 to 8, so the first byte is left out of the CRC.
        assertArrayEquals(new byte[]{-20, 0x20, 0x51, 0, 0, 0, 0, 0, 0, CRC8.calcCrc8(frame, 1, 8)}, frame);
        // Each ready-made command array holds its command code at index 1.
        assertEquals(0x0F, BTCommandUtil.CMDGetDeviceMode[1]);
        assertEquals(0x14, BTCommandUtil.CMDWDINITIAL[1]);
        assertEquals(0x15, BTCommandUtil.CMDSEARCHKD[1]);
        assertEquals(0x51, BTCommandUtil.CMDCHECKFREQUENCY[1]);
    }

    @Test
    public void numbersAreLaidOutWithTheirByteOrder() {
        // shortByte_ puts the low byte first; shortByte and short2Byte_big put the high byte
        // first.
        assertArrayEquals(new byte[]{0x10, 0x00}, TorrorixTools.shortByte_((short) 0x10));
        assertArrayEquals(new byte[]{0x01, 0x02}, TorrorixTools.shortByte((short) 0x102));
        assertArrayEquals(new byte[]{0x01, 0x02}, BTCommandUtil.short2Byte_big((short) 0x102));
        // Reading starts at index 1 with the low byte, so 0x02 then 0x01 gives 0x0102.
        assertEquals(0x0102, BTCommandUtil.getShortFromBytes(new byte[]{0, 0x02, 0x01}, 1));
        assertEquals(0x01020304, TorrorixTools.bytesToInt_big(new byte[]{1, 2, 3, 4}, 0));
        assertEquals(0x04030201, TorrorixTools.bytesToInt_small(new byte[]{1, 2, 3, 4}, 0));
    }

    /**
     * The timeout turns a split that never returns into a failure instead of a hung run.
     */
    @Test(timeout = 5000)
    public void analysisWithAnEmptySeparatorKeepsTheWholeText() {
        assertArrayEquals(new String[]{"a,b"}, SystemMethod.Analysis("a,b", ""));
    }

    @Test
    public void pageCountsRoundUp() {
        // 4096 over 256 is exactly 16 pages; one byte more needs a 17th, so the result rounds up.
        assertEquals(16, CommonHelpers.divideOffset(4096, 1, 256, 1));
        assertEquals(17, CommonHelpers.divideOffset(4097, 1, 256, 1));
        assertEquals(4096, CommonHelpers.divideOffset(1048576, 1, 256, 1));
    }
}
