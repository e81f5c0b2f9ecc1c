// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.io;

/** Big-endian reads from a byte array. */
public final class EndianUtils {

    private EndianUtils() {
    }

    /** The unsigned 32-bit value at the offset. */
    public static long getUIntBE(byte[] b, int off) {
        return ((b[off] & 0xFFL) << 24) | ((b[off + 1] & 0xFFL) << 16)
                | ((b[off + 2] & 0xFFL) << 8) | (b[off + 3] & 0xFFL);
    }

    /** The unsigned 16-bit value at the offset. */
    public static int getUShortBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }
}
