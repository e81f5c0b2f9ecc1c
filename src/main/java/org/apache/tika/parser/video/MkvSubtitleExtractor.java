package org.apache.tika.parser.video;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.io.IOUtils;
import org.apache.tika.io.TikaInputStream;

/**
 * Reads a Matroska or WebM file and writes each subtitle track to its own
 * WebVTT rendition: SubRip, SSA/ASS, WebVTT and {@code D_WEBVTT} blocks. Only
 * the header elements and the Cluster blocks that carry subtitle material are
 * read; everything else is skipped. Every length claim is checked against a
 * cap, and on the channel also against the bytes actually present, so a forged
 * size fails with an I/O error rather than exhausting the heap. An I/O failure
 * ends the walk and is reported as damage; the cues read before it are kept.
 */
final class MkvSubtitleExtractor {

    /** The largest block worth materialising; bigger blocks are skipped and zlib output is truncated here. */
    static final int MAX_BLOCK_BYTES = 1 << 20;

    /** The largest header element materialised for the top-level walk; anything larger fails the walk. */
    static final long MAX_HEADER_ELEMENT_BYTES = 16L * 1024 * 1024;

    /** The longest track name taken from a TrackEntry, in bytes. */
    static final int MAX_NAME_BYTES = 4096;

    /** The longest ContentCompSettings taken from a ContentEncoding, in bytes. */
    static final int MAX_COMP_SETTINGS_BYTES = 4096;

    /**
     * The kind of subtitle track, carried by the codec ID of {@code TrackEntry}.
     */
    private enum Kind {
        SRT,
        ASS,
        VTT,
        WEBM_VTT
    }

    /** EBML element IDs. */
    private static final int SEGMENT = 0x18538067;
    private static final int INFO = 0x1549A966;
    private static final int TIMECODE_SCALE = 0x2AD7B1;
    private static final int TRACKS = 0x1654AE6B;
    private static final int TRACK_ENTRY = 0xAE;
    private static final int TRACK_NUMBER = 0xD7;
    private static final int CODEC_ID = 0x86;
    private static final int LANGUAGE = 0x22B59C;
    private static final int LANGUAGE_BCP47 = 0x22B59D;
    private static final int NAME = 0x536E;
    private static final int CONTENT_ENCODINGS = 0x6D80;
    private static final int CONTENT_ENCODING = 0x6240;
    private static final int CONTENT_ENCODING_SCOPE = 0x5032;
    private static final int CONTENT_ENCODING_TYPE = 0x5033;
    private static final int CONTENT_COMPRESSION = 0x5034;

    private static final int CONTENT_COMP_ALGO = 0x4254;
    private static final int CONTENT_COMP_SETTINGS = 0x4255;
    private static final int CLUSTER = 0x1F43B675;
    private static final int TIMECODE = 0xE7;
    private static final int SIMPLE_BLOCK = 0xA3;
    private static final int BLOCK_GROUP = 0xA0;
    private static final int BLOCK = 0xA1;
    private static final int BLOCK_DURATION = 0x9B;
    private static final int DEFAULT_DURATION = 0x23E383;

    /** An SRT formatting tag. */
    private static final Pattern SRT_TAG =
            Pattern.compile("</?(?:i|b|u|s|font)(?:\\s[^<>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SSA_OVERRIDE = Pattern.compile("\\{[^{}]*}");
    private static final Pattern SRT_OVERRIDE = Pattern.compile("\\{\\\\[^{}]*}");
    private static final Pattern VTT_TAG = Pattern.compile("<[^>]*>?");

    private MkvSubtitleExtractor() {
    }

    /**
     * Extracts the subtitle tracks of the Matroska or WebM file in the stream,
     * writing one VTT rendition per track into {@code out}. Texts still pending
     * are closed when the walk ends; an I/O failure is reported to {@code out}
     * as damage.
     *
     * @param tis the container stream.
     * @param out where the renditions are written.
     */
    static void extract(TikaInputStream tis, SubtitleTracks out) {
        try {
            // A file-backed stream is read through its channel, so every element
            // skip is a position move rather than a copy loop.
            Source src = tis.hasFile() && tis.hasReliableLength() ?
                    new ChannelSource(tis.getSeekableByteChannel()) :
                    new StreamSource(tis);
            Walk walk = new Walk(src, out);
            // Closing a StreamSource leaves the caller's stream open; closing a ChannelSource
            // closes the channel.
            try (src) {
                walk.run();
            } finally {
                // In the finally block, so cues read before an I/O failure are still written. It
                // runs after the source is closed and touches only track state.
                walk.flush();
            }
        } catch (IOException e) {
            out.damaged(e);
        }
    }

    /** A track entry found in the Tracks element and the state of its block pass. */
    private static final class Track {
        long number;
        Kind kind;
        String language = "eng";
        String name;
        int compAlgo = -1;
        byte[] compSettings;
        String unsupported;
        SubtitleTrack out;
        long defaultDuration = -1;
        long pendingStart = -1;
        String pendingText;
    }

    private static final class Walk {

        private final Source src;
        private final SubtitleTracks out;
        private final Map<Long, Track> tracks = new HashMap<>();
        /** In nanoseconds. */
        private long timecodeScale = 1000000;
        private long clusterTime;
        private boolean sawTracks;

        Walk(Source src, SubtitleTracks out) {
            this.src = src;
            this.out = out;
        }

        /**
         * Walks the elements, descending into Segment and Cluster. The walk stops
         * at the first Cluster when no subtitle track is known by then.
         */
        void run() throws IOException {
            // Once the output is spent the walk stops, even mid-file.
            while (!out.isSpent()) {
                long id = src.readId();
                if (id < 0) {
                    return;
                }
                long size = src.readSize();
                if (id == CLUSTER) {
                    if (tracks.isEmpty()) {
                        // No usable track before the first Cluster: stop, warning
                        // only when no Tracks element was seen at all.
                        if (!sawTracks) {
                            out.warn("Matroska Tracks after the first Cluster not supported");
                        }
                        return;
                    }
                    // Descend into the Cluster: its children are read in place.
                    clusterTime = 0;
                    continue;
                }
                if (id == SEGMENT) {
                    continue;
                }
                // This check comes after Segment and Cluster because those two may carry an
                // unknown size and are descended into rather than skipped.
                if (size < 0) {
                    // An element of unknown size has no known end; the rest of
                    // the file cannot be walked safely.
                    out.warn("Matroska element of unknown size; the rest of the file skipped");
                    return;
                }
                if (id == TIMECODE) {
                    // A Timecode of more than eight bytes fails the walk.
                    clusterTime = uint(src.readBytes(size, 8));
                } else if (id == INFO) {
                    info(src.readBytes(size, MAX_HEADER_ELEMENT_BYTES));
                } else if (id == TRACKS) {
                    sawTracks = true;
                    tracks(src.readBytes(size, MAX_HEADER_ELEMENT_BYTES));
                } else if (id == SIMPLE_BLOCK) {
                    Cue cue = readBlock(size);
                    if (cue != null) {
                        addCue(cue, -1);
                    }
                } else if (id == BLOCK_GROUP) {
                    blockGroup(size);
                } else {
                    // Any other element is skipped; only the Tracks and Info
                    // header elements are materialised.
                    src.skip(size);
                }
            }
        }

        private void info(byte[] p) {
            new Children(p, 0, p.length).forEach((id, off, len) -> {
                if (id == TIMECODE_SCALE) {
                    long v = uint(p, off, len);
                    // A zero TimecodeScale, or one with the top bit set that reads negative, would
                    // make every time zero or negative, so the default is kept.
                    timecodeScale = v > 0 ? v : 1000000;
                }
            });
        }

        private void tracks(byte[] p) {
            new Children(p, 0, p.length).forEach((id, off, len) -> {
                if (id != TRACK_ENTRY) {
                    return;
                }
                Track t = trackEntry(p, off, len);
                // The first TrackEntry with a given number wins; later ones, also from a second
                // Tracks element, are ignored. A track for which no rendition is returned is left
                // out, so its blocks are skipped.
                if (t != null && !tracks.containsKey(t.number)) {
                    if (t.unsupported != null) {
                        out.warn("track " + t.number + ": " + t.unsupported + "; skipped");
                    } else {
                        t.out = out.add("track-" + t.number + ".vtt", t.language, t.name);
                        if (t.out != null) {
                            tracks.put(t.number, t);
                        }
                    }
                }
            });
        }

        private Track trackEntry(byte[] p, int start, int length) {
            Track t = new Track();
            new Children(p, start, length).forEach((id, off, len) -> {
                if (id == CODEC_ID) {
                    t.kind = kind(ascii(p, off, len));
                } else if (id == TRACK_NUMBER) {
                    t.number = uint(p, off, len);
                } else if (id == LANGUAGE) {
                    // LanguageBCP47 takes precedence: Language only replaces the default.
                    if (t.language.equals("eng")) {
                        t.language = ascii(p, off, len);
                    }
                } else if (id == LANGUAGE_BCP47) {
                    t.language = ascii(p, off, len);
                } else if (id == NAME) {
                    // The name is bounded and decoded in place as UTF-8.
                    t.name = new String(p, off, Math.min(len, MAX_NAME_BYTES), StandardCharsets.UTF_8);
                } else if (id == DEFAULT_DURATION) {
                    t.defaultDuration = uint(p, off, len);
                } else if (id == CONTENT_ENCODINGS) {
                    contentEncodings(t, p, off, len);
                }
            });
            // An entry without a recognised subtitle codec, or with track number zero, is dropped.
            if (t.kind == null || t.number <= 0) {
                return null;
            }
            if ("und".equals(t.language) || t.language.isBlank()) {
                // An undetermined language is left unset.
                t.language = null;
            }
            return t;
        }

        private void contentEncodings(Track t, byte[] p, int start, int length) {
            // Only one encoding that applies to the block data is supported: zlib
            // (0) or header stripping (3). Encryption, other algorithms and a
            // second applying encoding mark the track unsupported. Encodings whose
            // scope excludes the block data are ignored.
            int[] applying = {0};
            new Children(p, start, length).forEach((id, off, len) -> {
                if (id != CONTENT_ENCODING) {
                    return;
                }
                // The defaults stand for absent elements: scope 1 (block data), type 0
                // (compression), algorithm 0 (zlib).
                long[] scope = {1};
                long[] type = {0};
                boolean[] compressed = {false};
                int[] algo = {0};
                byte[][] settings = {null};
                new Children(p, off, len).forEach((eid, eoff, elen) -> {
                    if (eid == CONTENT_ENCODING_SCOPE) {
                        scope[0] = uint(p, eoff, elen);
                    } else if (eid == CONTENT_ENCODING_TYPE) {
                        type[0] = uint(p, eoff, elen);
                    } else if (eid == CONTENT_COMPRESSION) {
                        compressed[0] = true;
                        new Children(p, eoff, elen).forEach((cid, coff, clen) -> {
                            if (cid == CONTENT_COMP_ALGO) {
                                // Clamped before the cast so a large value cannot wrap onto a
                                // supported one: (int) 0x100000000L would be 0 and pass as zlib.
                                algo[0] = (int) Math.min(uint(p, coff, clen), 255);
                            } else if (cid == CONTENT_COMP_SETTINGS) {
                                // One byte over the limit is read so an oversized
                                // stripped header is caught and declares the track
                                // unsupported.
                                byte[] s = new byte[Math.min(clen, MAX_COMP_SETTINGS_BYTES + 1)];
                                System.arraycopy(p, coff, s, 0, s.length);
                                settings[0] = s;
                            }
                        });
                    }
                });
                // Bit 1 of the scope marks the block data.
                if ((scope[0] & 1) == 0) {
                    // The encoding does not apply to the block data.
                    return;
                }
                applying[0]++;
                if (applying[0] > 1) {
                    t.unsupported = "chained content encodings";
                } else if (type[0] != 0) {
                    t.unsupported = "encrypted";
                } else if (compressed[0]) {
                    t.compAlgo = algo[0];
                    t.compSettings = settings[0];
                    if (algo[0] != 0 && algo[0] != 3) {
                        t.unsupported = "compression algorithm " + algo[0] + " not supported";
                    } else if (settings[0] != null &&
                            settings[0].length > MAX_COMP_SETTINGS_BYTES) {
                        t.unsupported = "stripped header over " + MAX_COMP_SETTINGS_BYTES +
                                " bytes";
                    }
                }
            });
        }

        private void blockGroup(long size) throws IOException {
            long end = src.position() + size;
            Cue cue = null;
            long duration = -1;
            while (src.position() < end) {
                long id = src.readId();
                long childSize = id < 0 ? -1 : src.readSize();
                // A group ending before a child's ID can be read ends the walk the same way.
                if (childSize < 0 || src.position() + childSize > end) {
                    // A child overrunning its group ends the walk.
                    throw new EOFException("damaged Matroska BlockGroup");
                }
                if (id == BLOCK) {
                    cue = readBlock(childSize);
                } else if (id == BLOCK_DURATION) {
                    duration = uint(src.readBytes(childSize, 8));
                } else {
                    src.skip(childSize);
                }
            }
            if (cue != null) {
                addCue(cue, duration);
            }
        }

        /** A decoded block awaiting its timing. */
        private record Cue(Track track, long time, String text) {
        }

        /**
         * Reads a block of a kept track. Blocks of other tracks, oversized blocks,
         * blocks refused by the sample budget and laced blocks are skipped.
         */
        private Cue readBlock(long size) throws IOException {
            long start = src.position();
            // The block header is the track number as a size-coded integer, then a signed 16-bit
            // timecode relative to the Cluster and one flags byte; those three fixed bytes are
            // subtracted below. An all-ones track number reads as -1 and matches no track.
            long trackNumber = src.readSize();
            long remaining = start + size - src.position();
            if (remaining < 0) {
                throw new IOException("Matroska block shorter than its header");
            }
            Track t = trackNumber < 0 ? null : tracks.get(trackNumber);
            long dataSize = remaining - 3;
            if (t == null || dataSize < 0) {
                // A block of an unwanted track advances the position without
                // charging the budget.
                src.skip(remaining);
                return null;
            }
            // The short-circuit means an oversized block is skipped without charging the budget;
            // only blocks that fit charge one sample.
            if (dataSize > MAX_BLOCK_BYTES || !out.chargeSample()) {
                // A block over the per-block cap, or one the sample budget refuses,
                // is skipped and the walk continues.
                if (dataSize > MAX_BLOCK_BYTES) {
                    out.warn("track " + t.number + ": block over " + MAX_BLOCK_BYTES +
                            " bytes skipped");
                }
                src.skip(remaining);
                return null;
            }
            byte[] h = src.readBytes(3, 3);
            // The lacing bits of the block flags.
            int lacing = (h[2] >> 1) & 3;
            if (lacing != 0) {
                out.warn("track " + t.number + ": laced blocks not supported; skipped");
                src.skip(dataSize);
                return null;
            }
            byte[] data = src.readBytes(dataSize, MAX_BLOCK_BYTES);
            byte[] raw = raw(t, data, out);
            if (raw == null) {
                return null;
            }
            // The relative timecode is signed: bytes 0xFF 0xFE give -2, placing the cue two ticks
            // before the Cluster timecode.
            long relative = (short) (((h[0] & 0xFF) << 8) | (h[1] & 0xFF));
            return new Cue(t, clusterTime + relative, text(t, raw));
        }

        private void addCue(Cue cue, long duration) {
            Track t = cue.track;
            long startMs = millis(cue.time);
            // A new cue closes the track's pending one. Without a BlockDuration the
            // cue takes the track's DefaultDuration (in nanoseconds), or else stays
            // pending until the next cue.
            endPending(t, startMs);
            if (duration >= 0) {
                // BlockDuration is in ticks, so it is added before the conversion to milliseconds.
                t.out.addCue(startMs, millis(cue.time + duration), cue.text);
            } else if (t.defaultDuration > 0) {
                // DefaultDuration is in nanoseconds, not ticks, so it is divided straight to
                // milliseconds: 2,000,000,000 gives 2000 ms.
                t.out.addCue(startMs, startMs + t.defaultDuration / 1000000, cue.text);
            } else {
                t.pendingStart = startMs;
                t.pendingText = cue.text;
            }
        }

        private void endPending(Track t, long endMs) {
            if (t.pendingText != null) {
                t.out.addCue(t.pendingStart, endMs, t.pendingText);
                t.pendingText = null;
            }
        }

        /** Closes the texts still open when the walk ends at a failure or at the end of the file. */
        void flush() {
            for (Track t : tracks.values()) {
                // A cue still pending has no successor to end it, so it closes at its own start
                // with zero length.
                endPending(t, t.pendingStart);
            }
        }

        private long millis(long ticks) {
            // Ticks are in units of TimecodeScale nanoseconds. At the default of 1,000,000 a tick
            // is one millisecond; at 100,000, 1500 ticks give 150 ms.
            return (long) (ticks * (timecodeScale / 1e6));
        }
    }

    static Kind kind(String codecId) {
        switch (codecId) {
            case "S_TEXT/UTF8":
            case "S_TEXT/ASCII":
                return Kind.SRT;
            case "S_TEXT/ASS":
            case "S_TEXT/SSA":
            case "S_ASS":
            case "S_SSA":
                return Kind.ASS;
            case "S_TEXT/WEBVTT":
                return Kind.VTT;
            case "D_WEBVTT/SUBTITLES":
            case "D_WEBVTT/CAPTIONS":
            case "D_WEBVTT/DESCRIPTIONS":
                return Kind.WEBM_VTT;
            default:
                return null;
        }
    }

    /**
     * Returns the raw text of a block: the stripped header of a header-stripping
     * encoding prepended back on, or an inflated zlib block capped at
     * {@link #MAX_BLOCK_BYTES}.
     */
    private static byte[] raw(Track t, byte[] data, SubtitleTracks out) {
        if (t.compAlgo == 0) {
            return inflate(t, data, out);
        }
        if (t.compAlgo == 3 && t.compSettings != null) {
            // The joined size is charged before it is allocated.
            if (!out.charge((long) t.compSettings.length + data.length)) {
                return null;
            }
            byte[] joined = new byte[t.compSettings.length + data.length];
            System.arraycopy(t.compSettings, 0, joined, 0, t.compSettings.length);
            System.arraycopy(data, 0, joined, t.compSettings.length, data.length);
            return joined;
        }
        // A compAlgo of -1 means no compression; algorithm 3 without settings also lands here and
        // returns the block data as is.
        return out.charge(data.length) ? data : null;
    }

    /** Converts a block's raw text to the cue text in WebVTT. */
    private static String text(Track t, byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8);
        switch (t.kind) {
            case SRT:
                // Formatting tags go first, then override blocks such as {\an8}.
                return SRT_OVERRIDE.matcher(SRT_TAG.matcher(text).replaceAll("")).replaceAll("");
            case ASS:
                return assText(text);
            case VTT:
                return vttText(text);
            case WEBM_VTT:
                // A WebM block holds the cue ID and settings on the first two lines, then the payload.
                int a = text.indexOf('\n');
                int b = a < 0 ? -1 : text.indexOf('\n', a + 1);
                // "1\n00:00.000 line:0\nHello" gives "Hello"; fewer than two line ends gives empty
                // text.
                return b < 0 ? "" : vttText(text.substring(b + 1));
            default:
                return text;
        }
    }

    /** Strips the WebVTT inline tags and restores the entities they may contain. */
    private static String vttText(String text) {
        // &amp; is decoded last so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        return VTT_TAG.matcher(text).replaceAll("")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /**
     * Converts an SSA/ASS block to the visible text: the event's eight leading
     * fields are dropped, override blocks are stripped, {@code \N} and
     * {@code \n} become line ends and {@code \h} a space.
     */
    static String assText(String line) {
        // Only eight commas are consumed, so commas in the text survive: "1,0,Default,,0,0,0,,Hi,
        // there" gives "Hi, there".
        int pos = 0;
        for (int i = 0; i < 8; i++) {
            pos = line.indexOf(',', pos);
            if (pos < 0) {
                return "";
            }
            pos++;
        }
        return SSA_OVERRIDE.matcher(line.substring(pos)).replaceAll("")
                .replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ");
    }

    /**
     * Inflates a zlib block whole, stopping at {@link #MAX_BLOCK_BYTES} of output
     * rather than materialising a decompression bomb. A damaged block is skipped
     * with a warning.
     */
    private static byte[] inflate(Track t, byte[] data, SubtitleTracks out) {
        Inflater inflater = new Inflater();
        // The first buffer is four times the input, at least 64 bytes and at most
        // the block cap; it doubles as needed up to the cap.
        byte[] buf = new byte[Math.min(MAX_BLOCK_BYTES, Math.max(64, data.length * 4))];
        int n = 0;
        boolean damaged = false;
        long produced;
        try {
            inflater.setInput(data);
            while (!inflater.finished() && n < MAX_BLOCK_BYTES) {
                if (n == buf.length) {
                    byte[] bigger = new byte[Math.min(MAX_BLOCK_BYTES, buf.length * 2)];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
                int r = inflater.inflate(buf, n, buf.length - n);
                // No output while input or a dictionary is wanted means the data ran out before
                // the end of the zlib stream.
                if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    // A truncated stream keeps what was inflated so far.
                    break;
                }
                n += r;
            }
        } catch (DataFormatException e) {
            damaged = true;
        } finally {
            // The decompressed bytes charge the sample budget whether the block
            // completes or fails, since they were materialised either way.
            produced = inflater.getBytesWritten();
            inflater.end();
        }
        if (!out.charge(produced)) {
            return null;
        }
        if (damaged) {
            out.warn("track " + t.number + ": damaged zlib block skipped");
            return null;
        }
        // Reaching the cap means output stopped there, possibly before the end of the stream.
        if (n == MAX_BLOCK_BYTES) {
            out.warn("track " + t.number + ": block inflating past " + MAX_BLOCK_BYTES + " bytes truncated");
        }
        byte[] result = new byte[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }

    /** Reads an unsigned big endian integer of up to eight bytes. */
    private static long uint(byte[] p) {
        return uint(p, 0, p.length);
    }

    private static long uint(byte[] p, int off, int len) {
        long v = 0;
        // Only the first eight bytes count: 0x0F 0x42 0x40 gives 1,000,000.
        for (int i = 0; i < Math.min(len, 8); i++) {
            v = (v << 8) | (p[off + i] & 0xFFL);
        }
        return v;
    }

    private static String ascii(byte[] p, int off, int len) {
        int end = off;
        int max = off + Math.min(len, 64);
        // Stops at the first NUL and after 64 bytes; surrounding white space is stripped.
        while (end < max && p[end] != 0) {
            end++;
        }
        return new String(p, off, end - off, StandardCharsets.US_ASCII).strip();
    }

    /** Visits the direct children of an element held in memory. */
    @FunctionalInterface
    private interface ChildVisitor {
        void visit(int id, int offset, int length);
    }

    private record Children(byte[] p, int start, int length) {
        /** Visits each direct child with its ID and its payload range. */
        void forEach(ChildVisitor v) {
            int pos = start;
            int end = start + length;
            while (pos < end) {
                int idLen = vintLength(p[pos], 4);
                // The ID needs at least one byte after it for the size; otherwise the visit ends.
                if (idLen == 0 || pos + idLen >= end) {
                    return;
                }
                int id = 0;
                for (int i = 0; i < idLen; i++) {
                    id = (id << 8) | (p[pos + i] & 0xFF);
                }
                pos += idLen;
                int sizeLen = vintLength(p[pos], 8);
                if (sizeLen == 0 || pos + sizeLen > end) {
                    return;
                }
                // Decoded as in Source.readSize. An unknown size, or a size running past the
                // parent's end, ends the visit, so a damaged child hides the ones after it but
                // nothing outside the array is read.
                long size = p[pos] & (0xFF >> sizeLen);
                boolean allOnes = size == (0xFF >> sizeLen);
                for (int i = 1; i < sizeLen; i++) {
                    allOnes &= (p[pos + i] & 0xFF) == 0xFF;
                    size = (size << 8) | (p[pos + i] & 0xFF);
                }
                pos += sizeLen;
                if (allOnes || size > end - pos) {
                    return;
                }
                v.visit(id, pos, (int) size);
                pos += (int) size;
            }
        }
    }

    /** The length of a variable size integer from its first byte, or zero when invalid. */
    static int vintLength(byte first, int max) {
        int b = first & 0xFF;
        if (b == 0) {
            return 0;
        }
        // Counts the byte's leading zero bits, less the 24 of the int's upper bytes, plus one:
        // 0x81 gives 1, 0x40 gives 2, 0x1A gives 4 and 0x01 gives 8. A length over max returns
        // zero, so an ID takes at most four bytes and a size eight.
        int len = Integer.numberOfLeadingZeros(b) - 23;
        return len <= max ? len : 0;
    }

    /** Moves through the EBML stream, either forward on the stream or by seeking. */
    private abstract static class Source implements AutoCloseable {

        abstract long position() throws IOException;

        /** Reads one byte, or -1 at the end of the file. */
        abstract int readByte() throws IOException;

        abstract void skip(long n) throws IOException;

        /** A no-op for sources over streams the caller manages. */
        @Override
        public void close() throws IOException {
        }

        /** Reads an element ID, or -1 at the end of the file. */
        long readId() throws IOException {
            int b = readByte();
            if (b < 0) {
                return -1;
            }
            int len = vintLength((byte) b, 4);
            if (len == 0) {
                throw new IOException("invalid EBML element ID");
            }
            // Unlike a size, an ID keeps its marker bits, which is why the ID constants read as
            // 0x18538067 rather than 0x08538067.
            long id = b;
            for (int i = 1; i < len; i++) {
                id = (id << 8) | next();
            }
            return id;
        }

        /** Reads an element size; -1 marks an unknown size. */
        long readSize() throws IOException {
            int b = next();
            int len = vintLength((byte) b, 8);
            if (len == 0) {
                throw new IOException("invalid EBML size");
            }
            // The length marker bit is masked off the first byte: 0x82 is a size of 2, and 0x40
            // 0x02 is also 2. A size whose value bits are all ones, such as 0xFF, is the reserved
            // unknown size and comes back as -1.
            long v = b & (0xFF >> len);
            boolean allOnes = v == (0xFF >> len);
            for (int i = 1; i < len; i++) {
                int n = next();
                allOnes &= n == 0xFF;
                v = (v << 8) | n;
            }
            return allOnes ? -1 : v;
        }

        /**
         * Reads an element payload of {@code size} bytes, failing when the size
         * is negative or exceeds {@code max}, or when the payload runs past the
         * end of the input.
         */
        abstract byte[] readBytes(long size, long max) throws IOException;

        static void checkMax(long size, long max) throws IOException {
            if (size < 0 || size > max) {
                throw new IOException("EBML element of " + size + " bytes exceeds " + max);
            }
        }

        private int next() throws IOException {
            int b = readByte();
            if (b < 0) {
                throw new EOFException("Matroska element runs past the end of the input");
            }
            return b;
        }
    }

    /** Moves through a Matroska stream strictly forward. */
    private static final class StreamSource extends Source {

        private final InputStream in;
        private long pos;

        StreamSource(InputStream in) {
            this.in = in;
        }

        @Override
        long position() {
            return pos;
        }

        @Override
        int readByte() throws IOException {
            int b = in.read();
            if (b >= 0) {
                pos++;
            }
            return b;
        }

        @Override
        byte[] readBytes(long size, long max) throws IOException {
            checkMax(size, max);
            // The payload is copied rather than preallocated, so a claim whose
            // bytes do not exist fails at the end of the input instead of at an
            // upfront array.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.min(size, 8192));
            long copied = IOUtils.copyLarge(in, out, 0, size);
            pos += copied;
            if (copied < size) {
                throw new EOFException("Matroska element runs past the end of the input");
            }
            return out.toByteArray();
        }

        @Override
        void skip(long n) throws IOException {
            if (n < 0) {
                throw new IOException("negative EBML skip");
            }
            // skipFully fails when the stream ends first, so pos advances only after a full skip.
            IOUtils.skipFully(in, n);
            pos += n;
        }
    }

    /** Moves through the seekable channel of a Matroska file, seeking to skip. */
    private static final class ChannelSource extends Source {

        private final SeekableByteChannel ch;
        private final long size;
        private final byte[] buf = new byte[256];
        private long bufStart;
        private int bufLen;
        private long pos;

        ChannelSource(SeekableByteChannel ch) throws IOException {
            this.ch = ch;
            size = ch.size();
        }

        @Override
        long position() {
            return pos;
        }

        @Override
        int readByte() throws IOException {
            // Refills whenever the position leaves the 256-byte window, as it does after a skip or
            // a readFully.
            if (pos < bufStart || pos >= bufStart + bufLen) {
                fill();
                if (bufLen == 0) {
                    return -1;
                }
            }
            return buf[(int) (pos++ - bufStart)] & 0xFF;
        }

        /**
         * Fills the array with what the buffer holds at the position, then reads
         * the rest from the channel.
         */
        private void readFully(byte[] b) throws IOException {
            int done = 0;
            if (pos >= bufStart && pos < bufStart + bufLen) {
                done = (int) Math.min(b.length, bufStart + bufLen - pos);
                System.arraycopy(buf, (int) (pos - bufStart), b, 0, done);
                pos += done;
            }
            ByteBuffer out = ByteBuffer.wrap(b, done, b.length - done);
            // The channel is repositioned because a fill or a skip may have left it elsewhere.
            ch.position(pos);
            while (out.hasRemaining()) {
                int r = ch.read(out);
                if (r < 0) {
                    throw new EOFException("Matroska element runs past the end of the file");
                }
                pos += r;
            }
        }

        @Override
        byte[] readBytes(long n, long max) throws IOException {
            checkMax(n, max);
            // Checked before the array is allocated, so a size larger than the bytes left fails
            // without allocating.
            if (n > size - pos) {
                throw new EOFException("Matroska element runs past the end of the file");
            }
            byte[] b = new byte[(int) n];
            readFully(b);
            return b;
        }

        @Override
        void skip(long n) throws IOException {
            if (n < 0 || n > size - pos) {
                throw new EOFException("Matroska element runs past the end of the file");
            }
            // A skip only moves the position: the next read seeks the channel when
            // its window is off target, so the skipped bytes are never read.
            pos += n;
        }

        private void fill() throws IOException {
            bufStart = pos;
            bufLen = 0;
            ch.position(pos);
            ByteBuffer in = ByteBuffer.wrap(buf);
            int r = ch.read(in);
            bufLen = Math.max(r, 0);
        }

        @Override
        public void close() throws IOException {
            ch.close();
        }
    }
}
