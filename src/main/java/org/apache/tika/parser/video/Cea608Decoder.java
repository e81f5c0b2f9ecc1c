package org.apache.tika.parser.video;

import java.util.Arrays;

/**
 * Decoder for CEA-608 byte pairs. It applies the 608 parity checks, keeps
 * the paint-on, roll-up and pop-on modes apart and writes one VTT track per
 * channel.
 */
final class Cea608Decoder {

    private enum Mode {POP_ON, ROLL_UP, PAINT_ON}

    private static final int ROWS = 15;
    private static final int COLS = 32;

    // Basic character set at 0x20..0x7F
    private static final char[] BASIC = new char[128];
    /**
     * Indexed by the second byte minus 0x30, giving 16 characters; the extended tables below are
     * indexed by the second byte minus 0x20, giving 32.
     */
    private static final String SPECIAL =
            "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0 \u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
    private static final String EXTENDED_12 =
            "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
    private static final String EXTENDED_13 =
            "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u00a6\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

    // EIA-608 preamble address code rows, indexed by the first byte and by
    // bit 0x20 of the second byte
    private static final int[][] PAC_ROWS = {
            {10, 10}, {0, 1}, {2, 3}, {11, 12},
            {13, 14}, {4, 5}, {6, 7}, {8, 9}
    };

    static {
        for (int c = 0x20; c < 0x80; c++) {
            BASIC[c] = (char) c;
        }
        // positions where the 608 basic set differs from ASCII
        BASIC[0x2A] = '\u00e1';
        BASIC[0x5C] = '\u00e9';
        BASIC[0x5E] = '\u00ed';
        BASIC[0x5F] = '\u00f3';
        BASIC[0x60] = '\u00fa';
        BASIC[0x7B] = '\u00e7';
        BASIC[0x7C] = '\u00f7';
        BASIC[0x7D] = '\u00d1';
        BASIC[0x7E] = '\u00f1';
        BASIC[0x7F] = '\u2588';
    }

    private final SubtitleTracks owner;
    private final String prefix;
    private final String language;

    /**
     * Index is field * 2 + channel, so slots 0 to 3 become CC1 to CC4; a channel is created on its
     * first use.
     */
    private final Channel[] channels = new Channel[4];
    /**
     * Per field, the data channel chosen by bit 0x08 of the last control code; character pairs go
     * to that channel.
     */
    private final int[] current = new int[2];
    /**
     * Control pairs are sent twice, so an identical second copy is dropped; resetting to -1 lets a
     * third copy act again.
     */
    private final int[] lastControl = {-1, -1};
    private final Filter filter = new Filter();
    private long lastMillis;

    Cea608Decoder(SubtitleTracks owner, String prefix, String language) {
        this.owner = owner;
        this.prefix = prefix;
        this.language = language;
    }

    void pair(long millis, int field, int b1, int b2) {
        // Recorded before the spent check so that finish never ends cues before the last pair
        // seen.
        lastMillis = Math.max(lastMillis, millis);
        if (owner.isSpent()) {
            return;
        }
        int code = filter.filter(field, b1, b2);
        if (code == Filter.DAMAGED) {
            return;
        }
        if (code <= 0) {
            // padding and non-caption pairs end a repeated control pair
            lastControl[field] = -1;
            return;
        }
        int c1 = code >> 8;
        int c2 = code & 0xff;
        if (isControl(c1)) {
            if (lastControl[field] == code) {
                lastControl[field] = -1;
                return;
            }
            lastControl[field] = code;
            current[field] = (c1 & 0x08) != 0 ? 1 : 0;
            Channel ch = channel(field, current[field]);
            control(ch, c1 & 0xF7, c2, millis);
        } else {
            lastControl[field] = -1;
            Channel ch = channel(field, current[field]);
            // Bytes below 0x20 are either parity-blanked (0) or not printable, and they are
            // skipped.
            if (c1 >= 0x20) {
                ch.put(BASIC[c1], millis);
            }
            if (c2 >= 0x20) {
                ch.put(BASIC[c2], millis);
            }
        }
    }

    void finish(long endMillis) {
        // Cues still open at the end close at the later of the stream end and the last pair time.
        long end = Math.max(lastMillis, endMillis);
        for (Channel ch : channels) {
            if (ch != null) {
                ch.flushAll(end);
                // The held-back cue is emitted after flushAll, which may itself have just queued
                // one.
                ch.emitPending();
            }
        }
    }

    private Channel channel(int field, int channel) {
        int i = field * 2 + channel;
        if (channels[i] == null) {
            channels[i] = new Channel(owner, prefix + "cc" + (i + 1) + ".vtt",
                    language, "CC" + (i + 1));
        }
        return channels[i];
    }

    private static void control(Channel ch, int c1, int c2, long t) {
        if ((c1 == 0x14 || c1 == 0x15) && c2 >= 0x20 && c2 <= 0x2F) {
            ch.misc(c2, t);
        } else if (c1 == 0x17 && c2 >= 0x21 && c2 <= 0x23) {
            ch.tab(c2 - 0x20);
        } else if (c1 == 0x11 && c2 >= 0x20 && c2 <= 0x2F) {
            ch.put(' ', t);
        } else if (c1 == 0x11 && c2 >= 0x30 && c2 <= 0x3F) {
            ch.put(SPECIAL.charAt(c2 - 0x30), t);
        } else if ((c1 == 0x12 || c1 == 0x13) && c2 >= 0x20 && c2 <= 0x3F) {
            ch.extended((c1 == 0x12 ? EXTENDED_12 : EXTENDED_13).charAt(c2 - 0x20), t);
        } else if (c2 >= 0x40 && c2 <= 0x7F) {
            // Only c1 values 0x10 to 0x17 reach this point, because the channel bit was masked
            // off, so the index is 0 to 7.
            int row = PAC_ROWS[c1 - 0x10][(c2 & 0x20) != 0 ? 1 : 0];
            // Indents are multiples of four, e.g. c2 0x52 has bit 0x10 set and (0x02 >> 1) * 4
            // gives column 4.
            int col = (c2 & 0x10) != 0 ? ((c2 & 0x0E) >> 1) * 4 : 0;
            ch.pac(row, col, t);
        }
        // mid-row codes store a space; other codes are ignored
    }

    static boolean oddParity(int b) {
        // The byte 0x94 has three set bits, so it passes; after 0x7F stripping it is 0x14.
        return (Integer.bitCount(b & 0xFF) & 1) == 1;
    }

    private static boolean isControl(int c1) {
        return c1 >= 0x10 && c1 <= 0x1F;
    }

    /**
     * Blanks 608 bytes that do not pass parity, strips the parity bit and
     * drops the XDS content that rides on field 2.
     */
    static final class Filter {

        static final int NOT_CAPTION = -1;

        // a control byte that failed parity
        static final int DAMAGED = -2;

        private final boolean[] xds = new boolean[2];

        /**
         * Returns the stripped pair, 0 for nothing, NOT_CAPTION for XDS and
         * other non-caption data, or DAMAGED for a control byte that failed
         * parity.
         */
        int filter(int field, int b1, int b2) {
            // a control byte failing parity marks the unit damaged; other
            // parity failures are blanked to 0
            if (!oddParity(b1) && isControl(b1 & 0x7F)) {
                return DAMAGED;
            }
            // A failed non-control byte becomes 0, so the other byte of the pair can still be
            // used.
            int c1 = oddParity(b1) ? b1 & 0x7F : 0;
            int c2 = oddParity(b2) ? b2 & 0x7F : 0;
            if (c1 == 0 && c2 == 0) {
                return 0;
            }
            if (isControl(c1)) {
                xds[field] = false;
                return (c1 << 8) | c2;
            }
            if (field == 1 && c1 > 0 && c1 < 0x10) {
                // XDS control code; 0x0F ends the XDS packet
                xds[field] = c1 != 0x0F;
                return NOT_CAPTION;
            }
            // While an XDS packet is open on a field, every non-control pair there is dropped
            // until a control code ends it.
            if (xds[field] || (c1 < 0x20 && c1 != 0x00)) {
                return NOT_CAPTION;
            }
            return (c1 << 8) | c2;
        }

        static boolean isCharacter(int code) {
            if (code <= 0) {
                return false;
            }
            int c1 = code >> 8;
            int c2 = code & 0xff;
            if (!isControl(c1)) {
                return c1 >= 0x20 || c2 >= 0x20;
            }
            // of the control codes only special and extended characters count
            int c = c1 & 0xF7;
            return (c == 0x11 && c2 >= 0x30 && c2 <= 0x3F)
                    || ((c == 0x12 || c == 0x13) && c2 >= 0x20 && c2 <= 0x3F);
        }
    }

    private static final class Channel {

        final SubtitleTracks owner;
        final String name;
        final String language;
        final String title;
        SubtitleTrack track;
        boolean refused;

        Mode mode = Mode.ROLL_UP;
        boolean textService;
        String pendingText;
        long pendingStart;
        long pendingEnd;
        boolean pendingMergeable;
        char[][] displayed = new char[ROWS][COLS];
        char[][] hidden = new char[ROWS][COLS];
        int row = ROWS - 1;
        int col;
        int rollRows = 2;
        boolean atLastCol;
        // whether a paint-on frame may be split off by the next changing write
        boolean settled;
        // appearance time of the currently shown screen, -1 if none
        long shownSince = -1;
        // appearance time of the roll-up line currently being written, -1 if none
        long lineSince = -1;

        Channel(SubtitleTracks owner, String name, String language, String title) {
            this.owner = owner;
            this.name = name;
            this.language = language;
            this.title = title;
        }

        void misc(int c2, long t) {
            if (c2 == 0x20 || c2 == 0x25 || c2 == 0x26 || c2 == 0x27
                    || c2 == 0x29 || c2 == 0x2F) {
                textService = false;
            }
            // in text mode, BS, DER and CR belong to the text service
            if (textService && (c2 == 0x21 || c2 == 0x24 || c2 == 0x2D)) {
                return;
            }
            switch (c2) {
                case 0x20: // RCL resume caption loading: screen becomes pop-on
                    enter(Mode.POP_ON, t);
                    break;
                case 0x21: // BS backspace: erase the previous position when the
                    // position can now move back (a cell was written at the
                    // last column, or earlier columns remain)
                    if (atLastCol || col > 0) {
                        // After a write to the last column the cursor did not move, so that same
                        // cell is erased.
                        col -= atLastCol ? 0 : 1;
                        atLastCol = false;
                        erase(col, col + 1, t); // splits paint-on, keeps painting
                    }
                    break;
                case 0x24: // DER delete from the cursor to end of row
                    erase(col, COLS, t);
                    break;
                case 0x25: // RU2/3/4
                case 0x26:
                case 0x27:
                    // RU2, RU3 and RU4 (0x25 to 0x27) give rollRows 2, 3 and 4.
                    rollRows = c2 - 0x23;
                    if (mode != Mode.ROLL_UP) {
                        enter(Mode.ROLL_UP, t);
                        clear(hidden);
                        row = ROWS - 1;
                        col = 0;
                        atLastCol = false;
                    }
                    break;
                case 0x29: // RDC resume direct captioning: screen becomes paint-on
                    enter(Mode.PAINT_ON, t);
                    break;
                case 0x2A: // TR text restart: text service, drop until resumed
                case 0x2B: // RTD resume text display
                    textService = true;
                    break;
                case 0x2C: // EDM erase displayed memory
                    if (mode == Mode.ROLL_UP) {
                        flushLine(t);
                    } else {
                        flushShown(t);
                    }
                    clear(displayed);
                    break;
                case 0x2D: // CR carriage return: roll up, line ending now
                    if (mode == Mode.ROLL_UP) {
                        flushLine(t);
                        roll();
                    }
                    break;
                case 0x2E: // ENM erase non-displayed memory
                    clear(hidden);
                    break;
                case 0x2F: { // EOC: the whole hidden screen becomes visible now
                    enter(Mode.POP_ON, t);
                    // The previous screen's cue is ended before the swap, so it closes exactly
                    // when the new screen appears.
                    flushShown(t);
                    char[][] swap = displayed;
                    displayed = hidden;
                    hidden = swap;
                    // An empty hidden screen shows nothing, so no cue is opened for it.
                    shownSince = hasText(displayed) ? t : -1;
                    mode = Mode.POP_ON;
                    break;
                }
                default:
                    break;
            }
        }

        void enter(Mode next, long t) {
            if (mode == next) {
                return;
            }
            // Leaving roll-up ends its open line; entering roll-up from pop-on or paint-on ends
            // the shown screen.
            if (mode == Mode.ROLL_UP) {
                flushLine(t);
                clear(displayed);
            } else if (next == Mode.ROLL_UP) {
                flushShown(t);
                clear(displayed);
            }
            // entering PAINT_ON from pop-on keeps the displayed memory
            mode = next;
        }

        void pac(int newRow, int newCol, long t) {
            if (textService) {
                return;
            }
            if (mode == Mode.ROLL_UP) {
                // In roll-up, a PAC to another row ends the current line and clears the screen.
                if (newRow != row) {
                    flushLine(t);
                    clear(displayed);
                }
            }
            row = newRow;
            col = newCol;
            atLastCol = false;
            settled = true;
        }

        void tab(int n) {
            // move the cursor right, clamped to the last column
            if (!textService) {
                col = Math.min(col + n, COLS - 1);
                atLastCol = false;
            }
        }

        void put(char c, long t) {
            if (textService) {
                return;
            }
            char[][] target = target();
            if (target[row][col] == 0) {
                // writing into an empty cell settles the frame
                settled = true;
            } else if (target[row][col] != c) {
                // a distinct overwrite of an existing cell splits a paint-on
                // frame (exact repeats stay one cue)
                splitPaintOn(t);
            }
            if (mode == Mode.ROLL_UP && lineSince < 0) {
                lineSince = t;
            } else if (mode == Mode.PAINT_ON && shownSince < 0) {
                shownSince = t;
            }
            target[row][col] = c;
            atLastCol = col == COLS - 1;
            // The cursor stays on column 31; atLastCol records that this cell has already been
            // written.
            col = Math.min(col + 1, COLS - 1);
        }

        void extended(char c, long t) {
            if (textService) {
                return;
            }
            // an extended char replaces the basic char before the cursor
            if (!atLastCol && col > 0) {
                col--;
            }
            target()[row][col] = 0;
            put(c, t);
        }

        void erase(int from, int to, long t) {
            char[] r = target()[row];
            boolean shown = false;
            for (int c = from; c < to; c++) {
                shown |= r[c] != 0;
            }
            if (shown) {
                splitPaintOn(t);
            }
            Arrays.fill(r, from, to, (char) 0);
            // erasing the last painted cell removes the painting frame itself,
            // so it must not be restored as an open-ended cue
            if (mode == Mode.PAINT_ON && shownSince >= 0 && !hasText(displayed)) {
                shownSince = -1;
            }
        }

        // in paint-on mode, ends the current frame as a cue and starts a new
        // one at t
        void splitPaintOn(long t) {
            // A frame is split only once it is settled, so a series of overwrites before any new
            // cell stays one cue.
            if (mode == Mode.PAINT_ON && settled) {
                flushShown(t);
                shownSince = t;
                settled = false;
            }
        }

        char[][] target() {
            return mode == Mode.POP_ON ? hidden : displayed;
        }

        boolean closed() {
            // Once refused or spent, no further cues are built or emitted for this channel.
            return refused || owner.isSpent();
        }

        void flushShown(long t) {
            if (shownSince >= 0 && !closed()) {
                cue(shownSince, t, text(displayed, 0, ROWS), true);
            }
            shownSince = -1;
        }

        void flushLine(long t) {
            if (lineSince >= 0 && !closed()) {
                cue(lineSince, t, text(displayed, row, row + 1), false);
            }
            lineSince = -1;
        }

        // the latest cue is held back, so a following mergeable cue with the
        // same text that starts where it ends extends it instead of becoming
        // a separate cue
        void cue(long start, long end, String text, boolean mergeable) {
            if (text.isEmpty()) {
                return;
            }
            // Only screen cues are merged; roll-up lines are marked unmergeable and are always
            // kept separate.
            if (mergeable && pendingMergeable && start == pendingEnd
                    && text.equals(pendingText)) {
                pendingEnd = end;
                return;
            }
            // Flushed before it is overwritten, so each held cue is emitted once, in order.
            emitPending();
            pendingText = text;
            pendingStart = start;
            pendingEnd = end;
            pendingMergeable = mergeable;
        }

        void emitPending() {
            String text = pendingText;
            pendingText = null;
            if (text == null || closed()) {
                return;
            }
            if (track == null) {
                // The track is created lazily on the first cue; a null return means no track is
                // allowed, and the channel stops.
                track = owner.add(name, language, title);
                if (track == null) {
                    refused = true;
                    return;
                }
            }
            if (!track.addCue(pendingStart, pendingEnd, text)) {
                // A refused cue stops the channel; later cues are dropped.
                refused = true;
            }
        }

        void flushAll(long t) {
            if (mode == Mode.ROLL_UP) {
                flushLine(t);
            } else {
                flushShown(t);
            }
        }

        void roll() {
            // Only the rollRows window scrolls, e.g. with row 14 and two rows, row 14 moves to 13;
            // rows above the window are kept.
            int top = Math.max(0, row - rollRows + 1);
            for (int r = top; r < row; r++) {
                System.arraycopy(displayed[r + 1], 0, displayed[r], 0, COLS);
            }
            // A fresh row gives the new line a blank start without touching the row just copied
            // upward.
            displayed[row] = new char[COLS];
            col = 0;
            atLastCol = false;
        }

        // each row is stripped of surrounding blanks; blank rows are dropped
        // and the rest joined with newlines
        static String text(char[][] rows, int from, int to) {
            StringBuilder sb = new StringBuilder();
            for (int r = from; r < to; r++) {
                StringBuilder line = new StringBuilder(COLS);
                for (char c : rows[r]) {
                    // Empty cells become spaces so gaps between words keep their width before the
                    // row is stripped.
                    line.append(c == 0 ? ' ' : c);
                }
                String s = line.toString().strip();
                if (!s.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(s);
                }
            }
            return sb.toString();
        }

        static boolean hasText(char[][] rows) {
            for (char[] r : rows) {
                for (char c : r) {
                    if (c != 0 && c != ' ') {
                        return true;
                    }
                }
            }
            return false;
        }

        static void clear(char[][] rows) {
            for (char[] r : rows) {
                Arrays.fill(r, (char) 0);
            }
        }
    }
}
