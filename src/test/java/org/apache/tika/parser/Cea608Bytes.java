/*
 * Builds the CEA-608 byte pairs that the caption tests place in cdat boxes and SEI payloads. Both
 * the named control-code pairs and the text pairs pass through codes, so every byte carries odd
 * parity.
 */
package org.apache.tika.parser;

import java.nio.charset.StandardCharsets;

/** CEA-608 byte pairs with their odd parity bit set, as a caption stream carries them. */
public final class Cea608Bytes {

    public static final byte[] RCL = codes(0x14, 0x20);
    public static final byte[] BS = codes(0x14, 0x21);
    public static final byte[] RU2 = codes(0x14, 0x25);
    public static final byte[] RDC = codes(0x14, 0x29);
    public static final byte[] EDM = codes(0x14, 0x2C);
    public static final byte[] CR = codes(0x14, 0x2D);
    public static final byte[] EOC = codes(0x14, 0x2F);

    private Cea608Bytes() {
    }

    /** The seven-bit codes, each with its parity bit. */
    public static byte[] codes(int... sevenBit) {
        byte[] b = new byte[sevenBit.length];
        for (int i = 0; i < b.length; i++) {
            // Bit 7 is set only when the seven low bits hold an even number of ones, which makes
            // the total odd: 0x14 has two ones and becomes 0x94, while 0x20 has one and stays
            // 0x20.
            b[i] = (byte) (Integer.bitCount(sevenBit[i]) % 2 == 0 ? sevenBit[i] | 0x80 : sevenBit[i]);
        }
        return b;
    }

    /** The text as pairs, the last one padded with a null. */
    public static byte[] chars(String text) {
        // Odd-length text gets a NUL so the bytes fill whole pairs; NUL has no ones and becomes
        // 0x80, and getBytes replaces any non-ASCII character rather than failing.
        byte[] ascii = (text.length() % 2 == 0 ? text : text + "\0").getBytes(StandardCharsets.US_ASCII);
        int[] sevenBit = new int[ascii.length];
        for (int i = 0; i < ascii.length; i++) {
            sevenBit[i] = ascii[i];
        }
        return codes(sevenBit);
    }
}
