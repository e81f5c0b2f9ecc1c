package org.apache.tika.parser.video;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tika.io.EndianUtils;
import org.apache.tika.io.TikaInputStream;

/**
 * Reads ISOBMFF ({@code .mp4}/{@code .m4v}) subtitle and captions from sample
 * payloads through seekable-channel reads: the {@code moov} box is located by
 * walking top-level boxes without buffering {@code mdat}, every table whose
 * rows are returned is capped at 16MiB and validated against its declared
 * counts, and total caption text is capped by {@link SubtitleTracks}.
 */
final class Mp4SubtitleExtractor {
    /**
     * Caption work for one scan. {@code c608} enables standalone CEA-608 tracks;
     * the embedded-caption scan is gated by {@code scan} alone, so it covers
     * both AVC and HEVC.
     */
    record Captions(boolean c608, VideoCaptionScan scan) {
        Captions {
            // A null scan means no embedded-caption scan.
            scan = scan == null ? VideoCaptionScan.NONE : scan;
        }

        boolean video() {
            return scan != VideoCaptionScan.NONE;
        }

        boolean probe() {
            return scan == VideoCaptionScan.PROBE;
        }
    }

    /**
     * {@code Charset.forName} throws on JDKs whose charset set lacks
     * x-MacRoman, and that throw inside a static initializer would fail the
     * class. Falling back to null reads the same {@code text} samples as
     * UTF-8.
     */
    private static final Charset MAC_ROMAN =
            Charset.isSupported("x-MacRoman") ?
                    Charset.forName("x-MacRoman") : null;

    // Hard caps. They bound table buffering and box-walking cost.
    /** Largest sample table read. */
    static final int MAX_TABLE_BYTES = 16 * 1024 * 1024;
    /** Most boxes walked at one level. */
    private static final int MAX_CHILDREN = 100_000;
    /** Largest single sample payload read: a 16-bit text length plus its prefix. */
    private static final int MAX_SAMPLE_READ = 0xFFFF + 2;
    /** Leading samples always scanned even when the caller would probe. */
    static final int PROBE_HEAD = 300;
    /** After that, one probe window of samples is decoded per this many seconds. */
    static final int PROBE_INTERVAL_SECONDS = 5;
    /** Samples decoded per probe tick after the head. */
    static final int PROBE_WINDOW = 8;
    /** Captioned traks carried while scanning; further captioned traks are noted and skipped. */
    static final int MAX_CAPTION_SOURCES = 16;
    /** Most NAL units walked per caption sample. */
    private static final int MAX_NALS_PER_SAMPLE = 32;
    /** Bytes read at a time while walking a sample's NAL units. */
    private static final int NAL_WINDOW = 128;
    /** Smallest charge to the budget for one read of sample bytes. */
    private static final int MIN_READ_CHARGE = 64;
    /** Largest SEI payload or CEA-608 sample read. */
    private static final int MAX_SEI_BYTES = 8 * 1024;

    private Mp4SubtitleExtractor() {
    }

    static void extract(TikaInputStream tis, SubtitleTracks out, Captions captions) {
        try (SeekableByteChannel ch = tis.getSeekableByteChannel()) {
            extract(ch, out, captions);
        } catch (IOException e) {
            // Any I/O failure, including a box that runs past the end of the file, is reported as
            // damage instead of being thrown.
            out.damaged(e);
        }
    }

    static void extract(SeekableByteChannel ch, SubtitleTracks out, Captions captions)
            throws IOException {
        Box moov = null;
        long position = 0;
        long end = ch.size();
        int count = 0;
        while (moov == null) {
            Box b = next(ch, position, end, out);
            if (b == null) {
                // Without a moov there is nothing to extract.
                return;
            }
            // At most MAX_CHILDREN top-level boxes are examined, moov included.
            if (count++ >= MAX_CHILDREN) {
                out.warn("more than " + MAX_CHILDREN + " MP4 boxes before moov; skipped");
                return;
            }
            if (b.is("moov")) {
                moov = b;
            }
            position = b.end;
        }
        List<Box> traks = new ArrayList<>();
        Map<Long, long[]> trex = new HashMap<>();
        for (Box b : children(ch, moov.payload, moov.end, out)) {
            if (b.is("trak")) {
                traks.add(b);
            } else if (b.is("mvex")) {
                readTrex(ch, b, trex, out);
            }
        }
        // Tracks named by a tref 'chap' are chapter tracks and are not read as subtitles.
        Set<Long> chapterTracks = chapterTracks(ch, traks, out);
        Map<Long, Track> tracks = new LinkedHashMap<>();
        try {
            readTracks(ch, end, traks, trex, chapterTracks, tracks, captions, out);
        } finally {
            // Decode the collected captions even when reading stopped early.
            for (Track t : tracks.values()) {
                // Tracks whose pairs held no characters produce nothing.
                if (t.pairs != null && t.pairs.found) {
                    // SEI captions carry no language of their own; only a
                    // standalone CEA-608 track's language applies
                    t.pairs.decode(out, "track-" + t.id + "-",
                            t.kind == Kind.C608 ? t.language : null);
                }
            }
        }
    }

    private static void readTracks(SeekableByteChannel ch, long end, List<Box> traks,
                                   Map<Long, long[]> trex, Set<Long> chapterTracks,
                                   Map<Long, Track> tracks, Captions captions,
                                   SubtitleTracks out)
            throws IOException {
        int captionSources = 0;
        for (Box trak : traks) {
            boolean room = captionSources < MAX_CAPTION_SOURCES;
            // without room a caption trak is read without its tables
            Track t = Track.read(ch, trak, chapterTracks, tracks.keySet(), captions, room, out);
            if (t == null) {
                continue;
            }
            if (t.kind == Kind.TEXT) {
                // A text track the output refuses is left out entirely.
                t.out = out.add("track-" + t.id + ".vtt", t.language, null);
                if (t.out == null) {
                    continue;
                }
            } else if (!room) {
                out.warn("more than " + MAX_CAPTION_SOURCES
                        + " caption sources; the rest skipped");
                continue;
            } else {
                captionSources++;
                t.startCaptions(trak, captions.probe(), out);
            }
            tracks.put(t.id, t);
            t.readCues(ch, out);
            if (out.isSpent()) {
                return;
            }
        }
        if (tracks.isEmpty()) {
            return;
        }
        List<Box> moofs = new ArrayList<>();
        // Fragments are found by walking the whole file's top level a second time.
        for (Box b : children(ch, 0, end, out)) {
            if (b.is("moof")) {
                moofs.add(b);
            }
        }
        readFragments(ch, moofs, trex, tracks, out);
        // Tracks whose captions first appeared past the probe head are read
        // again in full.
        rescan(ch, moofs, trex, chapterTracks, tracks, captions, out);
    }

    private static void rescan(SeekableByteChannel ch, List<Box> moofs,
                               Map<Long, long[]> trex, Set<Long> chapterTracks,
                               Map<Long, Track> tracks, Captions captions,
                               SubtitleTracks out)
            throws IOException {
        Map<Long, Track> again = new LinkedHashMap<>();
        for (Track t : tracks.values()) {
            if (t.rescan && !out.captionsSpent()) {
                // An empty seen set lets the same ID be read again, and room is granted because
                // this trak was already counted.
                Track r = Track.read(ch, t.trak, chapterTracks, Set.of(), captions, true, out);
                if (r == null) {
                    continue;
                }
                // the first pass's pairs are replaced, so give back their budget
                out.refundCaptionPairs(t.pairs.count);
                // Probing is off, so every sample is decoded.
                r.startCaptions(t.trak, false, out);
                again.put(r.id, r);
                r.readCues(ch, out);
            }
        }
        if (!again.isEmpty()) {
            readFragments(ch, moofs, trex, again, out);
            for (Track r : again.values()) {
                // A rescan that found nothing leaves the first pass's track in place.
                if (r.pairs.found) {
                    tracks.put(r.id, r);
                }
            }
        }
    }

    private static void readTrex(SeekableByteChannel ch, Box mvex, Map<Long, long[]> trex, SubtitleTracks out) throws IOException {
        for (Box b : children(ch, mvex.payload, mvex.end, out)) {
            if (b.is("trex")) {
                byte[] p = payload(ch, b, 24);
                if (p.length >= 24) {
                    // trex holds the track ID at 4, the default duration at 12 and the default
                    // size at 16. The map keeps {duration, size} per track.
                    trex.put(EndianUtils.getUIntBE(p, 4), new long[]{EndianUtils.getUIntBE(p, 12), EndianUtils.getUIntBE(p, 16)});
                }
            }
        }
    }

    private static Set<Long> chapterTracks(SeekableByteChannel ch, List<Box> traks, SubtitleTracks out) throws IOException {
        Set<Long> ids = new HashSet<>();
        for (Box trak : traks) {
            for (Box tref : children(ch, trak.payload, trak.end, out)) {
                if (!tref.is("tref")) {
                    continue;
                }
                for (Box chap : children(ch, tref.payload, tref.end, out)) {
                    if (chap.is("chap")) {
                        // 256 bytes hold at most 64 track IDs.
                        byte[] p = payload(ch, chap, 256);
                        for (int i = 0; i + 4 <= p.length; i += 4) {
                            ids.add(EndianUtils.getUIntBE(p, i));
                        }
                    }
                }
            }
        }
        return ids;
    }

    private static void readFragments(SeekableByteChannel ch, List<Box> moofs, Map<Long, long[]> trex,
                                      Map<Long, Track> tracks, SubtitleTracks out) throws IOException {
        for (Box moof : moofs) {
            // The walk stops once the budget is spent or every track has ended.
            if (out.isSpent() || tracks.values().stream().allMatch(t -> t.done)) {
                return;
            }
            // A first traf that states no base takes the moof start as its base.
            long dataEnd = moof.start;
            // Whether dataEnd is a known base for a traf that states none.
            boolean endKnown = true;
            for (Box traf : children(ch, moof.payload, moof.end, out)) {
                if (!traf.is("traf")) {
                    continue;
                }
                try {
                    dataEnd = readTraf(ch, traf, moof.start, dataEnd, endKnown, trex, tracks, out);
                    // A traf that decoded restores a known base for the next traf.
                    endKnown = true;
                } catch (Unlocated e) {
                    // the data location stays lost until a traf states its base again
                    endKnown = false;
                    if (e.getMessage() != null) {
                        out.warn(e.getMessage());
                    }
                }
            }
        }
    }

    private static long readTraf(SeekableByteChannel ch, Box traf, long moofStart, long prevEnd,
                                 boolean prevKnown, Map<Long, long[]> trex,
                                 Map<Long, Track> tracks, SubtitleTracks out) throws IOException {
        List<Box> boxes = children(ch, traf.payload, traf.end, out);
        Box tfhd = null;
        for (Box b : boxes) {
            if (b.is("tfhd")) {
                tfhd = b;
                break;
            }
        }
        byte[] p = tfhd == null ? new byte[0] : payload(ch, tfhd, 40);
        // without a usable tfhd neither the track nor the data location is known
        if (p.length < 8) {
            throw new Unlocated("MP4 traf without a usable tfhd");
        }
        int flags = flags(p);
        long trackId = EndianUtils.getUIntBE(p, 4);
        Track t = tracks.get(trackId);
        // An ended track is walked like an unknown one, only to learn where its data ends.
        if (t != null && t.done) {
            t = null;
        }
        // The fixed tfhd fields take 8 bytes: version/flags, then track ID. Each flag adds an
        // optional field: 0x01 base data offset (8), 0x02 sample description index (4), 0x08
        // default duration (4), 0x10 default size (4), 0x20 default flags (4). Flags 0x09 need 8 +
        // 8 + 4 = 20 bytes.
        int need = 8 + ((flags & 0x01) != 0 ? 8 : 0) + ((flags & 0x02) != 0 ? 4 : 0) +
                ((flags & 0x08) != 0 ? 4 : 0) + ((flags & 0x10) != 0 ? 4 : 0) +
                ((flags & 0x20) != 0 ? 4 : 0);
        if (p.length < need) {
            throw lost(t, "MP4 tfhd shorter than its flags declare");
        }
        int i = 8;
        long base;
        if ((flags & 0x01) != 0) {
            base = s64(p, i);
            i += 8;
        } else if ((flags & 0x020000) != 0) {
            base = moofStart;
        } else {
            // no base data offset: the data follows the previous traf's data,
            // which must therefore be known
            if (!prevKnown) {
                throw new Unlocated(t == null ? null :
                        "MP4 fragment data of track " + t.id +
                                " follows a damaged or oversized traf; skipped");
            }
            base = prevEnd;
        }
        long[] defaults = trex.get(trackId);
        long defDuration = defaults == null ? 0 : defaults[0];
        long defSize = defaults == null ? 0 : defaults[1];
        if ((flags & 0x02) != 0) {
            i += 4;
        }
        if ((flags & 0x08) != 0) {
            defDuration = EndianUtils.getUIntBE(p, i);
            i += 4;
        }
        if ((flags & 0x10) != 0) {
            defSize = EndianUtils.getUIntBE(p, i);
        }
        if (t != null) {
            // a tfdt too short for its version is damage, not defaults
            for (Box b : boxes) {
                if (b.is("tfdt")) {
                    byte[] d = payload(ch, b, 12);
                    // Version 1 needs 12 bytes for its 64-bit time; version 0 needs 8.
                    if (d.length < (d.length > 0 && d[0] == 1 ? 12 : 8)) {
                        throw lost(t, "MP4 tfdt shorter than its version declares");
                    }
                    // The fragment's decode time replaces the running track time.
                    t.time = d[0] == 1 ? s64(d, 4) : EndianUtils.getUIntBE(d, 4);
                }
            }
        }
        // where this traf's data ends: the next traf's base when it states none
        long next = base;
        for (Box b : boxes) {
            if (b.is("trun")) {
                next = readTrun(ch, b, base, next, defDuration, defSize, t, out);
            }
        }
        return next;
    }

    /** Ends the track and reports a lost fragment data location. */
    private static Unlocated lost(Track t, String message) {
        if (t != null) {
            t.done = true;
        }
        return new Unlocated(message);
    }

    private static long readTrun(SeekableByteChannel ch, Box trun, long base, long next,
                                 long defDuration, long defSize, Track t,
                                 SubtitleTracks out)
            throws IOException {
        long boxBytes = trun.end - trun.payload;
        if (boxBytes > MAX_TABLE_BYTES) {
            // too large to read, so the data location past it is lost
            throw t == null ? new Unlocated(null) :
                    lost(t, "MP4 trun of " + boxBytes + " bytes exceeds the subtitle table limit of " +
                            MAX_TABLE_BYTES);
        }
        byte[] p = payload(ch, trun, MAX_TABLE_BYTES);
        int flags = p.length >= 4 ? flags(p) : 0;
        // Rows start after version/flags and the sample count (8 bytes), plus 4 for a data offset
        // (0x001) and 4 for first-sample flags (0x004). Each of the bits 0x100 to 0x800 adds a
        // 4-byte column, so flags 0x301 give rows from byte 12 that are 8 bytes wide.
        int i = 8 + ((flags & 0x001) != 0 ? 4 : 0) + ((flags & 0x004) != 0 ? 4 : 0);
        int width = 4 * Integer.bitCount(flags & 0xF00);
        long count = p.length >= 8 ? EndianUtils.getUIntBE(p, 4) : 0;
        // count is at most 2^32 - 1 and width at most 16, so the product cannot overflow a long.
        // Every declared row must be present before any is read.
        if (p.length < i || p.length - i < count * width) {
            throw lost(t, "MP4 trun shorter than its sample count declares");
        }
        // The data offset is a signed 32-bit value relative to base. Without it the run starts
        // where the previous run of this traf ended.
        long offset = (flags & 0x001) != 0 ? base + (int) EndianUtils.getUIntBE(p, 8) : next;
        long fileSize = ch.size();
        // t == null still walks a run that carries per-sample rows, only to
        // learn its end for the next traf's base; a run without rows is
        // answered in closed form below.
        for (long s = 0; s < count; s++) {
            // Answering here keeps a run that declares billions of rowless samples from being
            // walked one by one.
            if (width == 0 && t == null) {
                // with no per-sample rows every remaining size is the default
                return runEnd(offset, count - s, defSize);
            }
            long duration = defDuration, size = defSize;
            if ((flags & 0x100) != 0) {
                duration = EndianUtils.getUIntBE(p, i);
                i += 4;
            }
            if ((flags & 0x200) != 0) {
                size = EndianUtils.getUIntBE(p, i);
                i += 4;
            }
            if ((flags & 0x400) != 0) {
                i += 4;
            }
            long cto = 0;
            if ((flags & 0x800) != 0) {
                // Read as signed, so a negative composition offset moves the time back.
                cto = (int) EndianUtils.getUIntBE(p, i);
                i += 4;
            }
            if (t != null && !t.cue(ch, offset, size, duration, cto, fileSize, out)) {
                // the track stopped; walk on only to find the run's end
                t.done = true;
                t = null;
            }
            offset += size;
        }
        return offset;
    }

    /** Where a run of {@code count} default-sized samples at {@code offset} ends,
     * saturating at {@link Long#MAX_VALUE}. */
    private static long runEnd(long offset, long count, long defSize) {
        // Math.max keeps a negative offset from widening the bound. For example, 3 samples of 200
        // bytes at offset 1000 end at 1600.
        if (defSize > 0 && count > (Long.MAX_VALUE - Math.max(offset, 0)) / defSize) {
            return Long.MAX_VALUE;
        }
        return offset + count * defSize;
    }

    private enum Kind {TEXT, AVC, HEVC, C608}

    private static final class Track {
        long id;
        Kind kind;
        int nalLength;
        byte[] ctts;
        CaptionPairs pairs;
        Box trak;
        boolean probing;
        boolean rescan;
        long sampleIndex;
        int probeLeft;
        long nextProbe;
        long timescale;
        String language;
        byte[] stts;
        byte[] stsc;
        byte[] stsz;
        boolean stz2;
        byte[] chunkOffsets;
        boolean co64;
        SubtitleTrack out;
        boolean macText;
        boolean done;
        long time;

        static Track read(SeekableByteChannel ch, Box trak, Set<Long> skip, Set<Long> seen,
                          Captions captions, boolean room, SubtitleTracks out)
                throws IOException {
            Track t = new Track();
            Box mdia = null;
            for (Box b : children(ch, trak.payload, trak.end, out)) {
                if (b.is("tkhd")) {
                    byte[] p = payload(ch, b, 32);
                    // The track ID follows version/flags and the creation and modification times.
                    // It sits at 12 with 32-bit times and at 20 with version 1's 64-bit times. A
                    // short tkhd leaves ID 0.
                    t.id = p.length >= 24 ? EndianUtils.getUIntBE(p, p[0] == 1 ? 20 : 12) : 0;
                } else if (b.is("mdia")) {
                    mdia = b;
                }
            }
            // Chapter tracks are skipped, and so is an ID already taken by an earlier trak.
            if (mdia == null || skip.contains(t.id) || seen.contains(t.id)) {
                return null;
            }
            Box minf = null;
            String handler = "";
            for (Box b : children(ch, mdia.payload, mdia.end, out)) {
                if (b.is("hdlr")) {
                    byte[] p = payload(ch, b, 12);
                    // The handler type follows version/flags and a 4-byte pre_defined field.
                    handler = p.length >= 12 ? fourCc(p, 8) : "";
                } else if (b.is("mdhd")) {
                    byte[] p = payload(ch, b, 34);
                    boolean v1 = p.length > 0 && p[0] == 1;
                    // Version 1 widens the times to 64 bits, which moves timescale from 12 to 20
                    // and language from 20 to 32. 34 bytes cover the version 1 language.
                    int ts = v1 ? 20 : 12;
                    int lang = v1 ? 32 : 20;
                    if (p.length >= lang + 2) {
                        t.timescale = EndianUtils.getUIntBE(p, ts);
                        t.language = language(EndianUtils.getUShortBE(p, lang));
                    }
                } else if (b.is("minf")) {
                    minf = b;
                }
            }
            boolean text = handler.equals("text") || handler.equals("sbtl") ||
                    handler.equals("subt");
            boolean c608 = captions.c608() && handler.equals("clcp");
            boolean video = captions.video() && handler.equals("vide");
            // A zero timescale is refused because millis divides by it.
            if (!text && !c608 && !video || minf == null || t.timescale == 0) {
                return null;
            }
            Box stbl = null;
            for (Box b : children(ch, minf.payload, minf.end, out)) {
                if (b.is("stbl")) {
                    stbl = b;
                }
            }
            if (stbl == null) {
                return null;
            }
            List<Box> tables = children(ch, stbl.payload, stbl.end, out);
            for (Box b : tables) {
                if (b.is("stsd")) {
                    t.kind = text ? textKind(ch, b, t) : sampleKind(ch, b, c608, t, out);
                }
            }
            if (t.kind == null) {
                return null;
            }
            if (t.kind != Kind.TEXT && !room) {
                return t;
            }
            // caption traks keep the first MAX_TABLE_BYTES of an oversize
            // table; text traks drop it
            boolean prefix = t.kind != Kind.TEXT;
            for (Box b : tables) {
                switch (b.type) {
                    case "stts":
                        t.stts = table(ch, b, prefix, out);
                        break;
                    case "stsc":
                        t.stsc = table(ch, b, prefix, out);
                        break;
                    case "stsz":
                    case "stz2":
                        t.stsz = table(ch, b, prefix, out);
                        t.stz2 = b.is("stz2");
                        break;
                    case "stco":
                    case "co64":
                        t.chunkOffsets = table(ch, b, prefix, out);
                        t.co64 = b.is("co64");
                        break;
                    case "ctts":
                        t.ctts = prefix ? table(ch, b, true, out) : null;
                        break;
                    default:
                        break;
                }
            }
            return t;
        }

        private static Kind textKind(SeekableByteChannel ch, Box stsd, Track t) throws IOException {
            byte[] p = payload(ch, stsd, 16);
            // The first entry's format follows version/flags, the entry count and the entry size.
            String format = p.length >= 16 ? fourCc(p, 12) : "";
            t.macText = format.equals("text");
            return format.equals("tx3g") || format.equals("text") ? Kind.TEXT : null;
        }

        private static Kind sampleKind(SeekableByteChannel ch, Box stsd, boolean c608, Track t,
                                       SubtitleTracks out) throws IOException {
            // This skips version/flags and the entry count; only the first sample entry is
            // examined.
            Box entry = next(ch, stsd.payload + 8, stsd.end, out);
            if (entry == null) {
                return null;
            }
            if (c608) {
                return entry.is("c608") ? Kind.C608 : null;
            }
            // dva1/dvav, dvh1/dvhe are Dolby Vision sample entries carrying the
            // same avcC or hvcC box as the plain codecs
            boolean avc = entry.is("avc1") || entry.is("avc3") || entry.is("dva1") ||
                    entry.is("dvav");
            boolean hevc = entry.is("hvc1") || entry.is("hev1") || entry.is("dvh1") ||
                    entry.is("dvhe");
            if (!avc && !hevc) {
                return null;
            }
            // Child boxes start after the 78 bytes of fixed visual sample entry fields.
            for (Box b : children(ch, entry.payload + 78, entry.end, out)) {
                if (b.is(avc ? "avcC" : "hvcC")) {
                    // The NAL length size, minus one, is in the low two bits of byte 4 of avcC and
                    // byte 21 of hvcC, so nalLength ends as 1, 2, 3 or 4.
                    int at = avc ? 4 : 21;
                    byte[] p = payload(ch, b, at + 1);
                    if (p.length <= at) {
                        return null;
                    }
                    t.nalLength = (p[at] & 3) + 1;
                    // a 3-byte NAL length is refused
                    return t.nalLength == 3 ? null : avc ? Kind.AVC : Kind.HEVC;
                }
            }
            return null;
        }

        /**
         * Keeps the trak for a later rescan and starts collecting caption pairs.
         */
        void startCaptions(Box trak, boolean probe, SubtitleTracks budget) {
            this.trak = trak;
            pairs = new CaptionPairs(budget);
            // CEA-608 tracks are never probed.
            probing = probe && kind != Kind.C608;
        }

        // the sample tables are dropped once read
        void readCues(SeekableByteChannel ch, SubtitleTracks budget) throws IOException {
            try {
                readTables(ch, budget);
            } finally {
                // The tables are dropped even when reading fails; a rescan reads them again from
                // the trak.
                stts = stsc = stsz = chunkOffsets = ctts = null;
            }
        }

        private void readTables(SeekableByteChannel ch, SubtitleTracks budget) throws IOException {
            if (stsz == null || stsc == null || chunkOffsets == null) {
                return;
            }
            SampleSizes sizes = new SampleSizes(stsz, stz2);
            int samples = sizes.count;
            int walked = 0;
            int chunkWidth = co64 ? 8 : 4;
            // Both counts are bounded by their declared value and by the rows the table holds.
            long chunks = Math.min(EndianUtils.getUIntBE(chunkOffsets, 4),
                    (chunkOffsets.length - 8L) / chunkWidth);
            long stscEntries = Math.min(EndianUtils.getUIntBE(stsc, 4), (stsc.length - 8L) / 12);
            Runs durations = new Runs(stts);
            Runs offsets = new Runs(ctts);
            // chunk numbers only move forward; entries going back are skipped
            long fileSize = ch.size();
            long nextChunk = 1;
            for (long e = 0; e < stscEntries && walked < samples; e++) {
                // e is bounded by the rows of a table of at most MAX_TABLE_BYTES, so e * 12 fits
                // in an int.
                long firstChunk = EndianUtils.getUIntBE(stsc, 8 + (int) e * 12);
                long perChunk = EndianUtils.getUIntBE(stsc, 12 + (int) e * 12);
                // The last entry runs through the final chunk.
                long nextFirst = e + 1 < stscEntries ?
                        EndianUtils.getUIntBE(stsc, 8 + (int) (e + 1) * 12) : chunks + 1;
                for (long c = Math.max(firstChunk, nextChunk); c < nextFirst &&
                        c <= chunks && walked < samples; c++) {
                    nextChunk = c + 1;
                    // Chunk numbers start at 1.
                    long offset = co64 ? s64(chunkOffsets, 8 + (int) (c - 1) * 8) :
                            EndianUtils.getUIntBE(chunkOffsets, 8 + (int) (c - 1) * 4);
                    for (long s = 0; s < perChunk && walked < samples; s++) {
                        long duration = durations.next();
                        // Composition offsets are read as signed 32-bit values.
                        long cto = (int) offsets.next();
                        long size = sizes.get(walked);
                        walked++;
                        if (!cue(ch, offset, size, duration, cto, fileSize, budget)) {
                            done = true;
                            return;
                        }
                        offset += size;
                    }
                }
            }
        }

        boolean cue(SeekableByteChannel ch, long offset, long size, long duration,
                    long cto, long fileSize, SubtitleTracks budget) throws IOException {
            if (kind != Kind.TEXT) {
                boolean more = captionSample(ch, offset, size, time + cto, duration, fileSize, budget);
                // Time moves by the full duration whether or not the sample was decoded.
                time += duration;
                return more;
            }
            if (!budget.chargeSample()) {
                return false;
            }
            // fileSize - 2 keeps the 2-byte prefix inside the file.
            if (offset < 0 || size < 2 || offset > fileSize - 2) {
                // a sample that cannot hold a size prefix yields no cue
                time += duration;
                return true;
            }
            // At most the 16-bit length plus its prefix is read.
            String text = sampleText(ch, offset, Math.min(size, MAX_SAMPLE_READ), budget, macText);
            // sampleText returns null only when the byte budget refuses the payload.
            if (text == null || !out.addCue(millis(time), millis(time + duration), text)) {
                // budget spent or the cue refused: the track ends here
                return false;
            }
            time += duration;
            return true;
        }

        /**
         * timescale is never zero here, because Track.read refuses a zero timescale. At timescale
         * 90000, 135000 units give 1 * 1000 + 45000 * 1000 / 90000 = 1500 ms.
         */
        private long millis(long units) {
            // split so that units * 1000 cannot overflow
            return units / timescale * 1000 + units % timescale * 1000 / timescale;
        }

        /**
         * Leading samples always decode; with a probe still pending, later
         * ones decode only for a {@link #PROBE_WINDOW}-sample tick once per
         * {@link #PROBE_INTERVAL_SECONDS} of video, and captions first found
         * past the head mark the trak for a full rescan. A CEA-608 track is
         * never probed.
         */
        private boolean captionSample(SeekableByteChannel ch, long offset, long size, long pts,
                                      long duration, long fileSize, SubtitleTracks budget)
                throws IOException {
            // Every sample is charged, including the ones the probe skips.
            if (!budget.chargeCaptionSample()) {
                return false;
            }
            // Skipped samples are counted too, so the head is the first PROBE_HEAD samples of the
            // track.
            long index = sampleIndex++;
            if (probing && index >= PROBE_HEAD) {
                if (probeLeft > 0) {
                    probeLeft--;
                } else if (time < nextProbe) {
                    return true;
                } else {
                    probeLeft = PROBE_WINDOW - 1;
                    // The next window opens PROBE_INTERVAL_SECONDS of track time later: at
                    // timescale 90000, that is 450000 units on.
                    nextProbe = time + PROBE_INTERVAL_SECONDS * timescale;
                }
            }
            // Samples outside the file still count toward the probe schedule above, but they are
            // not read.
            if (offset < 0 || size <= 0 || offset >= fileSize) {
                return true;
            }
            // A sample that runs past the file is cut at its end.
            long end = Math.min(offset + size, fileSize);
            long ms = millis(pts);
            // This extends the decode end even for samples that hold no pairs.
            pairs.shownUntil(millis(pts + duration));
            boolean more = kind == Kind.C608 ?
                    c608(ch, offset, end, ms, budget) : nals(ch, offset, end, ms, budget);
            // Captions found within the head just end probing, and this pass goes on in full.
            if (probing && pairs.found) {
                probing = false;
                if (index >= PROBE_HEAD) {
                    // captions past the probe head: stop this pass and read
                    // the trak again in full
                    rescan = true;
                    return false;
                }
            }
            return more;
        }

        private boolean nals(SeekableByteChannel ch, long offset, long end, long ms, SubtitleTracks budget)
                throws IOException {
            // The NAL header is 1 byte for AVC and 2 for HEVC. Each NAL needs its length prefix
            // and header inside the window.
            int header = kind == Kind.AVC ? 1 : 2;
            int need = nalLength + header;
            byte[] window = new byte[0];
            long windowAt = offset;
            for (long pos = offset, n = 0; n < MAX_NALS_PER_SAMPLE && pos + need <= end; n++) {
                if (pos + need > windowAt + window.length) {
                    // A new window is read only when the next prefix and header fall outside the
                    // current one. It always holds at least need bytes, because the loop requires
                    // pos + need <= end.
                    window = readCharged(ch, pos, (int) Math.min(NAL_WINDOW, end - pos), budget);
                    if (window == null) {
                        return false;
                    }
                    windowAt = pos;
                }
                int o = (int) (pos - windowAt);
                long len = 0;
                for (int i = 0; i < nalLength; i++) {
                    len = (len << 8) | (window[o + i] & 0xFF);
                }
                long start = pos + nalLength;
                // A length too short for the header, or one that runs past the sample, ends the
                // walk.
                if (len < header || len > end - start) {
                    break;
                }
                int h = window[o + nalLength] & 0xFF;
                int type = kind == Kind.AVC ? h & 0x1F : (h >> 1) & 0x3F;
                // AVC types 1 to 5 and HEVC types 0 to 31 are slice data.
                if (kind == Kind.AVC ? type >= 1 && type <= 5 : type <= 31) {
                    break; // AVCC samples rarely carry SEI after the slices
                }
                // Type 6 is AVC SEI and type 39 is HEVC prefix SEI. A payload longer than
                // MAX_SEI_BYTES is cut.
                if (kind == Kind.AVC ? type == 6 : type == 39) {
                    int take = (int) Math.min(len, MAX_SEI_BYTES);
                    int from = (int) (start - windowAt);
                    // The window is reused when the whole SEI already lies inside it.
                    byte[] nal = start + take <= windowAt + window.length ?
                            Arrays.copyOfRange(window, from, from + take) :
                            readCharged(ch, start, take, budget);
                    if (nal == null) {
                        return false;
                    }
                    CaptionData.fromSei(nal, header, (field, b1, b2) -> pairs.add(ms, field, b1, b2));
                    if (pairs.overflow) {
                        return false;
                    }
                }
                pos = start + len;
            }
            return true;
        }

        private boolean c608(SeekableByteChannel ch, long offset, long end, long ms, SubtitleTracks budget)
                throws IOException {
            byte[] b = readCharged(ch, offset, (int) Math.min(end - offset, MAX_SEI_BYTES), budget);
            if (b == null) {
                return false;
            }
            for (int pos = 0; pos + 8 <= b.length; ) {
                long size = EndianUtils.getUIntBE(b, pos);
                // A box size under its 8-byte header, or past the bytes read, ends the walk.
                if (size < 8 || size > b.length - pos) {
                    break;
                }
                String type = fourCc(b, pos + 4);
                // cdat pairs go to field 0 and cdt2 pairs to field 1; other boxes are stepped over
                // by their size.
                int field = type.equals("cdat") ? 0 : type.equals("cdt2") ? 1 : -1;
                for (int i = pos + 8; field >= 0 && i + 2 <= pos + size; i += 2) {
                    pairs.add(ms, field, b[i] & 0xFF, b[i + 1] & 0xFF);
                }
                pos += size;
            }
            return !pairs.overflow;
        }
    }

    /** Cursor over a run-length table (stts or ctts rows). */
    private static final class Runs {
        private final byte[] table;
        private final long entries;
        private int index;
        private long left;
        private long value;

        Runs(byte[] table) {
            this.table = table;
            // Each row holds a sample count and a value, 8 bytes in all, after version/flags and
            // the entry count.
            entries = table == null ? 0 : Math.min(EndianUtils.getUIntBE(table, 4),
                    (table.length - 8L) / 8);
        }

        long next() {
            // Rows with a count of 0 are skipped, and after the last row every call returns 0.
            while (left == 0 && index < entries) {
                left = EndianUtils.getUIntBE(table, 8 + index * 8);
                value = EndianUtils.getUIntBE(table, 12 + index * 8);
                index++;
            }
            if (left == 0) {
                return 0;
            }
            left--;
            return value;
        }
    }

    /**
     * Caption pairs collected for one track. Each key packs the biased
     * timestamp above a 21-bit insertion index, so sorting the keys orders
     * pairs by time with arrival order breaking ties; the index then locates
     * the pair's bytes.
     */
    private static final class CaptionPairs {
        private static final int INDEX_BITS = 21;
        private static final long TIME_BIAS = 1L << 41;
        private final SubtitleTracks budget;
        private long[] keys = new long[256];
        private int[] data = new int[256];
        int count;
        boolean overflow;
        boolean found;
        private final Cea608Decoder.Filter filter = new Cea608Decoder.Filter();
        long lastMillis;

        CaptionPairs(SubtitleTracks budget) {
            this.budget = budget;
        }

        /**
         * Records the latest time a caption may stay shown; decoding finishes
         * there.
         */
        void shownUntil(long ms) {
            lastMillis = Math.max(lastMillis, ms);
        }

        void add(long ms, int field, int b1, int b2) {
            shownUntil(ms);
            // The 2^21 cap keeps every index within the 21 low bits of its key. Past it, or once
            // the budget refuses, overflow stays set and every later pair is dropped.
            if (overflow || count >= 1 << INDEX_BITS || !budget.chargeCaptionPair()) {
                overflow = true;
                return;
            }
            if (count == keys.length) {
                // Both arrays double together, so one index always addresses both.
                keys = Arrays.copyOf(keys, count * 2);
                data = Arrays.copyOf(data, count * 2);
            }
            // clamp so the biased time fits above the index bits
            long t = Math.max(-TIME_BIAS, Math.min(ms, TIME_BIAS - 1)) + TIME_BIAS;
            // The biased time lies in [0, 2^42), so shifted left by 21 bits the key stays below
            // 2^63 and positive, and signed sorting orders by time. For 1000 ms at index 5 the key
            // is ((2^41 + 1000) << 21) | 5.
            keys[count] = (t << INDEX_BITS) | count;
            data[count] = (field << 16) | (b1 << 8) | b2;
            count++;
            // found becomes true only when the filter reports a character for this pair.
            found |= Cea608Decoder.Filter.isCharacter(filter.filter(field, b1, b2));
        }

        void decode(SubtitleTracks owner, String prefix, String language) {
            Arrays.sort(keys, 0, count);
            Cea608Decoder decoder = new Cea608Decoder(owner, prefix, language);
            for (int i = 0; i < count; i++) {
                long key = keys[i];
                // Only the keys were sorted. Their low 21 bits point back into data, which stays
                // in insertion order.
                int v = data[(int) (key & ((1 << INDEX_BITS) - 1))];
                // Times that were clamped below zero when recorded come out as 0.
                long ms = Math.max(0, (key >>> INDEX_BITS) - TIME_BIAS);
                decoder.pair(ms, v >> 16, (v >> 8) & 0xFF, v & 0xFF);
            }
            // Decoding ends at the latest shown time, not at the last pair's time.
            decoder.finish(lastMillis);
        }
    }

    /** A fragment data location the walk cannot recover. */
    private static final class Unlocated extends IOException {
        private static final long serialVersionUID = 1L;

        Unlocated(String message) {
            super(message);
        }
    }

    private static int flags(byte[] p) {
        // The 24-bit flags follow the version byte of a full box.
        return ((p[1] & 0xFF) << 16) | ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
    }

    /** Declared sample sizes; {@code count} is bounded by what the table holds. */
    private static final class SampleSizes {
        final int count;
        private final byte[] table;
        private final long fixed;
        private final int bits;

        SampleSizes(byte[] table, boolean compact) {
            this.table = table;
            // stsz and stz2 both hold the sample count at byte 8. A table under 12 bytes gives no
            // samples.
            long declared = table.length >= 12 ? EndianUtils.getUIntBE(table, 8) : 0;
            if (compact) {
                fixed = 0;
                // The stz2 field size is the last byte of its reserved-and-size word. Widths other
                // than 4, 8 and 16 give no samples.
                int b = table.length >= 12 ? table[7] & 0xFF : 0;
                bits = b == 4 || b == 8 || b == 16 ? b : 0;
            } else {
                // A nonzero stsz size means all samples share it and no rows follow.
                fixed = table.length >= 12 ? EndianUtils.getUIntBE(table, 4) : 0;
                bits = fixed != 0 ? 0 : 32;
            }
            // For example, a 20-byte stz2 table with 4-bit rows holds (20 - 12) * 8 / 4 = 16
            // samples.
            long available = fixed != 0 ? declared : (bits == 0 ? 0 : (table.length - 12L) * 8 / bits);
            count = (int) Math.min(Math.min(declared, available), Integer.MAX_VALUE);
        }

        long get(int i) {
            if (fixed != 0) {
                return fixed;
            }
            switch (bits) {
                case 32:
                    return EndianUtils.getUIntBE(table, 12 + i * 4);
                case 16:
                    return EndianUtils.getUShortBE(table, 12 + i * 2);
                case 8:
                    return table[12 + i] & 0xFF;
                default:
                    // Each byte holds two 4-bit sizes, high nibble first.
                    int v = table[12 + i / 2] & 0xFF;
                    return i % 2 == 0 ? v >>> 4 : v & 0xF;
            }
        }
    }

    /**
     * A sample payload: a 16-bit length, then that many bytes of text.
     * A UTF-16 BOM is honoured, otherwise UTF-8 or, for old QuickTime
     * {@code text} samples that are not valid UTF-8, Mac Roman.
     */
    static String sampleText(SeekableByteChannel ch, long offset, long size,SubtitleTracks budget, boolean macText) throws IOException {
        byte[] h = read(ch, offset, 2);
        // available is negative when fewer than 2 bytes follow the prefix, and the length is
        // clamped to it.
        long available = Math.min(size, ch.size() - offset) - 2;
        int len = (int) Math.min(EndianUtils.getUShortBE(h, 0), available);
        // An empty or clamped-away payload gives an empty string without charging the budget.
        if (len <= 0) {
            return "";
        }
        // null tells the caller the byte budget is spent.
        if (!budget.charge(len)) {
            return null;
        }
        byte[] b = read(ch, offset + 2, len);
        if (len >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, len - 2, StandardCharsets.UTF_16BE);
        }
        if (len >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, len - 2, StandardCharsets.UTF_16LE);
        }
        if (macText && MAC_ROMAN != null) {
            // old QuickTime text tracks predate UTF-8: a lone byte >= 0x80 that
            // strict UTF-8 rejects is Mac Roman punctuation, not malformed
            // input - permissive decoding would write U+FFFD into the caption
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(b)).toString();
            } catch (CharacterCodingException e) {
                return new String(b, MAC_ROMAN);
            }
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    // QuickTime Macintosh language codes as ISO 639-2 codes, indexed by code.
    private static final String[] MAC_LANGUAGES = {
            "eng", "fra", "deu", "ita", "nld", "swe", "spa", "dan", "por", "nor",      //  0-9
            "heb", "jpn", "ara", "fin", "ell", "isl", "mlt", "tur", "hrv", "zho",      // 10-19
            "urd", "hin", "tha", "kor", "lit", "pol", "hun", "est", "lav", "smi",      // 20-29
            "fao", "fas", "rus", "zho", "nld", "gle", "sqi", "ron", "ces", "slk",      // 30-39
            "slv", "yid", "srp", "mkd", "bul", "ukr", "bel", "uzb", "kaz", "aze",      // 40-49
            "aze", "hye", "kat", "ron", "kir", "tgk", "tuk", "mon", "mon", "pus",      // 50-59
            "kur", "kas", "snd", "bod", "nep", "san", "mar", "ben", "asm", "guj",      // 60-69
            "pan", "ori", "mal", "kan", "tam", "tel", "sin", "mya", "khm", "lao",      // 70-79
            "vie", "ind", "tgl", "msa", "msa", "amh", "tir", "orm", "som", "swa",      // 80-89
            "kin", "run", "nya", "mlg", "epo", null, null, null, null, null,           // 90-99
            null, null, null, null, null, null, null, null, null, null,                // 100-109
            null, null, null, null, null, null, null, null, null, null,                // 110-119
            null, null, null, null, null, null, null, null, "cym", "eus",              // 120-129
            "cat", "lat", "que", "grn", "aym", "tat", "uig", "dzo", "jav", "sun",      // 130-139
            "glg", "afr", "bre", "iku", "gla", "glv", "gle", "ton", "grc", "kal",      // 140-149
            "aze"                                                                      // 150
    };

    /**
     * Decodes an mdhd language: a Macintosh code below 0x400, otherwise three
     * packed 5-bit letters offset by 0x60. Undetermined yields null.
     */
    static String language(int packed) {
        // Packed codes are never below 0x400, because each letter is at least 1. 'eng' packs to (5
        // << 10) | (14 << 5) | 7 = 0x15C7.
        if (packed < 0x400) {
            // Macintosh codes past the table yield null.
            return packed < MAC_LANGUAGES.length ? MAC_LANGUAGES[packed] : null;
        }
        if (packed == 0x7FFF) {
            return null;
        }
        char[] c = new char[3];
        for (int i = 0; i < 3; i++) {
            int v = (packed >> (10 - 5 * i)) & 0x1F;
            if (v < 1 || v > 26) {
                return null;
            }
            c[i] = (char) (v + 0x60);
        }
        String lang = new String(c);
        return lang.equals("und") ? null : lang;
    }

    private record Box(String type, long start, long payload, long end) {
        boolean is(String t) {return type.equals(t);}
    }

    private static List<Box> children(SeekableByteChannel ch, long start, long end, SubtitleTracks out) throws IOException {
        List<Box> boxes = new ArrayList<>();
        long pos = start;
        for (Box b = next(ch, pos, end, out); b != null; b = next(ch, pos, end, out)) {
            // The boxes found before the cap are kept.
            if (boxes.size() >= MAX_CHILDREN) {
                out.warn("more than " + MAX_CHILDREN + " MP4 boxes in one box; the rest skipped");
                break;
            }
            boxes.add(b);
            pos = b.end;
        }
        return boxes;
    }

    private static Box next(SeekableByteChannel ch, long pos, long end, SubtitleTracks out) throws IOException {
        // Fewer than 8 bytes cannot hold a box header.
        if (pos + 8 > end) {
            return null;
        }
        byte[] h = read(ch, pos, 8);
        long size = EndianUtils.getUIntBE(h, 0);
        String type = fourCc(h, 4);
        long header = 8;
        if (size == 1) {
            if (pos + 16 > end) {
                return null;
            }
            // A 64-bit size with its top bit set reads as negative and is refused below.
            size = s64(read(ch, pos + 8, 8), 0);
            header = 16;
        } else if (size == 0) {
            // Size 0 means the box runs to the end of the enclosing range.
            size = end - pos;
        }
        // A size smaller than its header would leave the walk standing still or stepping back, so
        // the walk ends instead.
        if (size < header) {
            return null;
        }
        // A child that runs past its parent is cut at the parent's end, so the walk never leaves
        // the parent; one that runs past the end of the file is also reported as damage.
        if (size > ch.size() - pos) {
            out.warn("MP4 box runs past the end of the file");
        }
        return new Box(type, pos, pos + header, size > end - pos ? end : pos + size);
    }

    private static byte[] payload(SeekableByteChannel ch, Box b, int max) throws IOException {
        return read(ch, b.payload, (int) Math.min(max, b.end - b.payload));
    }

    /**
     * Reads a sample table. An oversized table is dropped, except with
     * {@code prefix} (caption traks), which keeps its first
     * {@link #MAX_TABLE_BYTES}. A table shorter than 8 bytes yields null.
     */
    private static byte[] table(SeekableByteChannel ch, Box b, boolean prefix, SubtitleTracks out) throws IOException {
        long len = b.end - b.payload;
        if (prefix && len > MAX_TABLE_BYTES) {
            out.warn("MP4 '" + b.type + "' box of " + len + " bytes; captions read from its first " +
                    MAX_TABLE_BYTES);
            len = MAX_TABLE_BYTES;
        } else if (len > MAX_TABLE_BYTES) {
            out.warn("MP4 '" + b.type + "' box of " + len +
                    " bytes exceeds the subtitle table limit of " + MAX_TABLE_BYTES);
            return null;
        }
        byte[] p = read(ch, b.payload, (int) len);
        // Callers read an entry count at byte 4, so 8 bytes is the least kept.
        return p.length >= 8 ? p : null;
    }

    private static byte[] readCharged(SeekableByteChannel ch, long pos, int len, SubtitleTracks budget)
            throws IOException {
        // charged at a fixed floor so a flood of sparse samples cannot turn
        // into an unbounded stream of one-byte channel reads
        return budget.chargeCaptionBytes(Math.max(len, MIN_READ_CHARGE)) ?
                read(ch, pos, len) : null;
    }

    private static byte[] read(SeekableByteChannel ch, long pos, int len) throws IOException {
        // A negative length yields an empty array.
        ByteBuffer buf = ByteBuffer.allocate(Math.max(0, len));
        ch.position(pos);
        while (buf.hasRemaining()) {
            if (ch.read(buf) < 0) {
                throw new EOFException("MP4 box runs past the end of the file");
            }
        }
        return buf.array();
    }

    private static String fourCc(byte[] b, int off) {
        // ISO-8859-1 maps each byte to one char, so any four bytes give a four-char type.
        return new String(b, off, 4, StandardCharsets.ISO_8859_1);
    }

    private static long s64(byte[] b, int off) {
        // The high half is shifted above the low half, so a set top bit gives a negative result.
        return (EndianUtils.getUIntBE(b, off) << 32) | EndianUtils.getUIntBE(b, off + 4);
    }
}
