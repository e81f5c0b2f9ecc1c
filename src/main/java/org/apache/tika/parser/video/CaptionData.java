package org.apache.tika.parser.video;

import java.util.Arrays;

/**
 * Extraction of CEA-608 caption byte pairs from the SEI messages of an H.264
 * or HEVC elementary stream, as carried in the "GA94"
 * user_data_registered_itu_t_t35 message.
 */
final class CaptionData {

    /**
     * Receives the byte pairs of valid units whose cc_type is a CEA-608
     * field (0 or 1).
     */
    interface PairSink {
        void pair(int field, int cc0, int cc1);
    }

    /**
     * SEI payload type of a user data registered ITU-T T.35 message.
     */
    private static final int SEI_USER_DATA_REGISTERED = 4;

    private CaptionData() {
    }

    /**
     * Checks the T.35 header of a user data registered payload and, for GA94
     * caption data, hands the cc_data to {@link #ccData}.
     */
    private static int t35(byte[] b, int i, int end, PairSink sink) {
        // itu_t_t35_country_code 0xB5 + provider code 0x0031 +
        // user_identifier "GA94", then user_data_type_code 0x03
        if (end - i < 8 || (b[i] & 0xff) != 0xb5 || b[i + 1] != 0x00 || b[i + 2] != 0x31
                || b[i + 3] != 'G' || b[i + 4] != 'A' || b[i + 5] != '9' || b[i + 6] != '4'
                || (b[i + 7] & 0xff) != 0x03) {
            return 0;
        }
        // The eight header bytes are skipped so that cc_data starts at the flags byte.
        return ccData(b, i + 8, end, sink);
    }

    /**
     * cc_data: a flags byte holding process_cc_data_flag and cc_count, one
     * further byte, then cc_count three byte units of marker/valid/cc_type,
     * cc_data byte one and cc_data byte two. Valid units with a CEA-608
     * cc_type are reported to the sink.
     */
    static int ccData(byte[] b, int i, int end, PairSink sink) {
        if (end - i < 2) {
            return 0;
        }
        int process = b[i] & 0xff;
        // Without process_cc_data_flag (0x40) the units are not to be processed, so none are
        // reported.
        if ((process & 0x40) == 0) {
            return 0;
        }
        // The five-bit cc_count is at most 31, so at most 93 unit bytes are read.
        int ccCount = process & 0x1f;
        int j = i + 2;
        int n = 0;
        // The loop also stops at a truncated unit, so a short payload reports only its complete
        // units.
        for (int k = 0; k < ccCount && j + 3 <= end; k++, j += 3) {
            int markerValid = b[j] & 0xff;
            // Bit 0x04 is cc_valid and the low two bits are cc_type; types 2 and 3 are not CEA-608
            // and are skipped.
            if ((markerValid & 0x04) != 0 && (markerValid & 0x03) < 2) {
                sink.pair(markerValid & 0x03, b[j + 1] & 0xff, b[j + 2] & 0xff);
                n++;
            }
        }
        return n;
    }

    /**
     * Removes emulation prevention bytes (0x03 after 0x00 0x00) to obtain
     * the RBSP.
     */
    static byte[] unescape(byte[] nal, int from) {
        // Unescaping only removes bytes, so the input length is an upper bound; a start past the
        // end gives an empty array.
        byte[] rbsp = new byte[Math.max(0, nal.length - from)];
        int n = 0;
        int zeros = 0;
        for (int j = from; j < nal.length; j++) {
            int v = nal[j] & 0xff;
            if (zeros >= 2 && v == 3) {
                // emulation prevention byte
                zeros = 0;
                continue;
            }
            zeros = (v == 0) ? zeros + 1 : 0;
            rbsp[n++] = (byte) v;
        }
        return (n == rbsp.length) ? rbsp : Arrays.copyOf(rbsp, n);
    }

    /**
     * headerBytes is the NAL header length, which is skipped before unescaping.
     */
    static int fromSei(byte[] nal, int headerBytes, PairSink sink) {
        byte[] b = unescape(nal, headerBytes);
        int n = 0;
        // the last non-zero byte holds rbsp_trailing_bits and is not a message
        int last = b.length - 1;
        // Zero bytes after the trailing bits are skipped, so the stop byte is found even when
        // padding follows.
        while (last >= 0 && b[last] == 0) {
            last--;
        }
        for (int i = 0; i < b.length; ) {
            if (i == last) {
                break;
            }
            long type = 0;
            // Type and size are each a run of 0xFF bytes worth 255 apiece plus a final byte, e.g.
            // FF 05 gives 260.
            while (i < b.length && (b[i] & 0xff) == 0xff) {
                type += 255;
                i++;
            }
            if (i >= b.length) {
                break;
            }
            type += b[i++] & 0xff;
            long size = 0;
            while (i < b.length && (b[i] & 0xff) == 0xff) {
                size += 255;
                i++;
            }
            if (i >= b.length) {
                break;
            }
            size += b[i++] & 0xff;
            // Clamp in long arithmetic so a large size neither overflows the
            // int cast nor runs the payload past the end of the buffer
            int end = (int) Math.min(b.length, i + size);
            if (type == SEI_USER_DATA_REGISTERED) {
                n += t35(b, i, end, sink);
            }
            // A zero size still makes progress, because the type and size bytes were consumed.
            i = end;
        }
        return n;
    }
}
