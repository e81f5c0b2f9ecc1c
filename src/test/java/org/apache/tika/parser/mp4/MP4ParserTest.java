/*
 * Tests MP4 subtitle and caption extraction on files built in memory by the box writer below. Trak
 * lays out a moov track whose samples sit in one mdat chunk, mp4 places the chunks and fills in
 * their offsets, and fragmented and moof add movie fragments. Captions come from POP_ON, carried
 * either in c608 cdat boxes or in AVC and HEVC SEI messages built by video and sei. Each test
 * checks the WebVTT text, file names and metadata that KeptAttachments collects, along with any
 * warnings.
 */
package org.apache.tika.parser.mp4;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.tika.parser.Cea608Bytes.EDM;
import static org.apache.tika.parser.Cea608Bytes.EOC;
import static org.apache.tika.parser.Cea608Bytes.RCL;
import static org.apache.tika.parser.Cea608Bytes.chars;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.KeptAttachments;
import org.apache.tika.parser.video.VideoCaptionScan;
import org.junit.jupiter.api.Test;

class MP4ParserTest {

    /**
     * Eight zero bytes fill the base sample entry's reserved bytes and data reference index, with
     * no fields of their own after them.
     */
    private static final byte[] TX3G = box("tx3g", new byte[8]);
    private static final byte[] C608 = box("c608", new byte[8]);
    /**
     * The 78 zero bytes are the visual sample entry's fields before its configuration box.
     */
    private static final byte[] AVC1 = box("avc1", new byte[78], box("avcC", new byte[]{1, 0x64, 0, 0x1F, -1}));
    /** Byte 21 of hvcC gives four-byte NAL lengths. */
    private static final byte[] HVC1 = box("hvc1", new byte[78], box("hvcC", new byte[21], new byte[]{3, 0}));
    /** The pop-on caption "HI", shown from the second sample to the fourth. */
    private static final byte[][] POP_ON = {cat(RCL, RCL, chars("HI")), cat(EOC, EOC), new byte[0], cat(EDM, EDM)};
    /**
     * With one-second samples, EOC in sample 1 shows "HI" at 1.000, and EDM in sample 3 clears it
     * at 3.000.
     */
    private static final String HI = "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHI\n";

    @Test
    void textTracksBecomeWebVtt() throws Exception {
        // Track 1's 1500-unit samples at timescale 1000 span 0–1.5, 1.5–3.0 and 3.0–4.5 s, and the
        // empty middle one gives no cue. Track 2's 600 units at timescale 600 make one second, and
        // its language 0 falls back to eng. The lone byte 0xD5 is expected to come out as U+2019.
        byte[] file = mp4(
                new Trak(1, "sbtl", TX3G, 1000, lang("fre"), 1500, new byte[0],
                        text("Hello & <you>".getBytes(UTF_8)), text(new byte[0]), text("Bye".getBytes(UTF_8))),
                new Trak(2, "text", box("text", new byte[8]), 600, 0, 600, new byte[0],
                        text(new byte[]{'I', 't', (byte) 0xD5, 's'})));
        KeptAttachments kept = KeptAttachments.parse(new MP4Parser(), file);
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nHello &amp; &lt;you&gt;\n"
                + "\n00:00:03.000 --> 00:00:04.500\nBye\n", kept.vtt.get("track-1.vtt"));
        assertEquals("fre", kept.metadata.get("track-1.vtt").get(TikaCoreProperties.LANGUAGE));
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:01.000\nIt\u2019s\n", kept.vtt.get("track-2.vtt"));
        assertEquals("eng", kept.metadata.get("track-2.vtt").get(TikaCoreProperties.LANGUAGE));
    }

    @Test
    void fragmentedTextTrack() throws Exception {
        // The trex default of 500 per sample from decode time 2000 puts the cues at 2.000–2.500
        // and 2.500–3.000.
        byte[] file = fragmented(moof(1, 2000, 2, text("One".getBytes(UTF_8)), text("Two".getBytes(UTF_8))));
        assertEquals("WEBVTT\n\n00:00:02.000 --> 00:00:02.500\nOne\n\n00:00:02.500 --> 00:00:03.000\nTwo\n",
                KeptAttachments.parse(new MP4Parser(), file).vtt.get("track-1.vtt"));
    }

    @Test
    void cea608Track() throws Exception {
        // Each pair sample goes in a cdat box, and the file name adds the channel, cc1, to the
        // track number.
        byte[][] samples = new byte[4][];
        for (int i = 0; i < 4; i++) {
            samples[i] = box("cdat", POP_ON[i]);
        }
        KeptAttachments kept = KeptAttachments.parse(new MP4Parser(),
                mp4(new Trak(3, "clcp", C608, 1000, lang("spa"), 1000, new byte[0], samples)));
        assertEquals(List.of("track-3-cc1.vtt"), List.copyOf(kept.vtt.keySet()));
        assertEquals(HI, kept.vtt.get("track-3-cc1.vtt"));
        assertEquals("spa", kept.metadata.get("track-3-cc1.vtt").get(TikaCoreProperties.LANGUAGE));
    }

    @Test
    void captionsInAvcAndHevcSei() throws Exception {
        // 90000 units at timescale 90000 make each sample one second, so both video tracks match
        // the c608 cue; FULL scans every sample.
        byte[] file = mp4(new Trak(1, "vide", AVC1, 90000, 0, 90000, new byte[0], video(false, 0, 4)),
                new Trak(2, "vide", HVC1, 90000, 0, 90000, new byte[0], video(true, 0, 4)));
        MP4Parser parser = new MP4Parser();
        parser.setVideoCaptionScan(VideoCaptionScan.FULL);
        Map<String, String> vtt = KeptAttachments.parse(parser, file).vtt;
        assertEquals(Map.of("track-1-cc1.vtt", HI, "track-2-cc1.vtt", HI), vtt);
    }

    @Test
    void probeRescansLateCaptionsAndSettingsTurnCaptionsOff() throws Exception {
        // 100 ms samples: the head ends at 30 s, and the probe window at 40 s finds the captions.
        byte[] file = mp4(new Trak(1, "vide", AVC1, 1000, 0, 100, new byte[0], video(false, 400, 440)),
                new Trak(2, "clcp", C608, 1000, 0, 1000, new byte[0], box("cdat", cat(RCL, chars("CC"), EOC))));
        // Samples 400 to 403 carry the caption, so EOC at 401 and EDM at 403 give 40.100–40.300.
        // NONE still leaves the c608 track, and closed captions off leaves nothing even under
        // FULL.
        MP4Parser parser = new MP4Parser();
        Map<String, String> probed = KeptAttachments.parse(parser, file).vtt;
        assertEquals("WEBVTT\n\n00:00:40.100 --> 00:00:40.300\nHI\n", probed.get("track-1-cc1.vtt"));
        parser.setVideoCaptionScan(VideoCaptionScan.FULL);
        assertEquals(probed, KeptAttachments.parse(parser, file).vtt);
        parser.setVideoCaptionScan(VideoCaptionScan.NONE);
        assertEquals(List.of("track-2-cc1.vtt"), List.copyOf(KeptAttachments.parse(parser, file).vtt.keySet()));
        parser.setVideoCaptionScan(VideoCaptionScan.FULL);
        parser.setExtractClosedCaptions(false);
        assertEquals(Map.of(), KeptAttachments.parse(parser, file).vtt);
    }

    @Test
    void chapterTrackIsSkipped() throws Exception {
        // Track 2's tref chap box names track 1 as its chapter track, so track 1 gives no
        // attachment though it is a tx3g text track.
        byte[] file = mp4(new Trak(1, "text", TX3G, 1000, 0, 1000, new byte[0], text("Chapter".getBytes(UTF_8))),
                new Trak(2, "sbtl", TX3G, 1000, 0, 1000, box("tref", box("chap", u32(1))),
                        text("Subtitle".getBytes(UTF_8))));
        assertEquals(List.of("track-2.vtt"),
                List.copyOf(KeptAttachments.parse(new MP4Parser(), file).vtt.keySet()));
    }

    @Test
    void damagedFragmentsAndCutFilesKeepTheCuesBefore() throws Exception {
        // This trun declares three samples but carries one, so the parser stops there with a
        // warning, and the first fragment's cue stays.
        byte[] shortRun = moof(1, 5000, 3, text("Lost".getBytes(UTF_8)));
        KeptAttachments kept = KeptAttachments.parse(new MP4Parser(),
                fragmented(moof(1, 0, 1, text("Kept".getBytes(UTF_8))), shortRun));
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:00.500\nKept\n", kept.vtt.get("track-1.vtt"));
        assertEquals(List.of("subtitles: MP4 trun shorter than its sample count declares"), kept.warnings());

        // cut inside the last sample: the boxes are cut at the end of the file, and the cut is reported
        byte[] whole = fragmented(moof(1, 0, 2, text("Kept".getBytes(UTF_8)), text("Cut".getBytes(UTF_8))));
        // Two bytes short leaves only the C of "Cut", whose length prefix still says three.
        kept = KeptAttachments.parse(new MP4Parser(), Arrays.copyOf(whole, whole.length - 2));
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:00.500\nKept\n\n00:00:00.500 --> 00:00:01.000\nC\n",
                kept.vtt.get("track-1.vtt"));
        assertEquals(List.of("subtitles: MP4 box runs past the end of the file"), kept.warnings());
    }

    // A small box writer.

    /** A trak whose samples, each {@code duration} long, lie in one chunk of mdat. */
    private record Trak(int id, String handler, byte[] entry, int timescale, int language,
                        int duration, byte[] more, byte[]... samples) {

        byte[] box(long offset) {
            // tkhd holds the ID, and mdhd holds the timescale and the packed language in the top
            // half of its last word. stts gives every sample one duration, stsc puts all n in
            // chunk 1, stsz lists each size, and stco points chunk 1 at offset.
            ByteArrayOutputStream sizes = new ByteArrayOutputStream();
            for (byte[] s : samples) {
                sizes.writeBytes(u32(s.length));
            }
            int n = samples.length;
            return MP4ParserTest.box("trak", full("tkhd", 0, u32(0, 0, id, 0, 0)), more,
                    MP4ParserTest.box("mdia",
                            full("mdhd", 0, u32(0, 0, timescale, 0, (long) language << 16)),
                            full("hdlr", 0, u32(0), handler.getBytes(ISO_8859_1), u32(0, 0, 0)),
                            MP4ParserTest.box("minf", MP4ParserTest.box("stbl",
                                    full("stsd", 0, u32(1), entry),
                                    full("stts", 0, u32(1, n, duration)),
                                    full("stsc", 0, u32(1, 1, n, 1)),
                                    full("stsz", 0, u32(0, n), sizes.toByteArray()),
                                    full("stco", 0, u32(1, offset))))));
        }
    }

    private static byte[] mp4(Trak... traks) {
        byte[] ftyp = box("ftyp", "isom".getBytes(ISO_8859_1), u32(0));
        // The first sample lands past ftyp and mdat's eight-byte header; at then advances by each
        // sample, so every track's chunk offset is where its samples begin, back to back in track
        // order.
        long at = ftyp.length + 8;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        for (Trak t : traks) {
            moov.writeBytes(t.box(at));
            for (byte[] s : t.samples) {
                data.writeBytes(s);
                at += s.length;
            }
        }
        return cat(ftyp, box("mdat", data.toByteArray()), box("moov", moov.toByteArray()));
    }

    /** A tx3g track 1 at timescale 1000 with no samples of its own, then the fragments. */
    private static byte[] fragmented(byte[]... fragments) {
        // The base track has no samples, and trex gives every fragment sample of track 1 a default
        // duration of 500.
        byte[] moov = box("moov", new Trak(1, "sbtl", TX3G, 1000, 0, 0, new byte[0]).box(0),
                box("mvex", full("trex", 0, u32(1, 1, 500, 0, 0))));
        return cat(box("ftyp", "iso6".getBytes(ISO_8859_1), u32(0)), moov, cat(fragments));
    }

    /** A moof with one traf whose trun declares {@code count} samples, then its mdat. */
    private static byte[] moof(int track, long decodeTime, int count, byte[]... samples) {
        // trun's flags 0x201 mean a data offset plus one size per sample, tfhd's 0x020000 makes
        // that offset count from the moof start, and tfdt version 1 takes the decode time as two
        // words.
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (byte[] s : samples) {
            rows.writeBytes(u32(s.length));
        }
        byte[] moof = new byte[0];
        // The first pass writes a wrong offset, but its size is already final because the offset
        // field has a fixed width; the second pass uses that size plus mdat's eight header bytes.
        for (int pass = 0; pass < 2; pass++) {
            // the data offset, from the moof's start, is known once the moof's size is
            moof = box("moof", full("mfhd", 0, u32(1)), box("traf",
                    full("tfhd", 0x020000, u32(track)),
                    full("tfdt", 0x01000000, u32(decodeTime >> 32, decodeTime)),
                    full("trun", 0x201, u32(count, moof.length + 8), rows.toByteArray())));
        }
        return cat(moof, box("mdat", samples));
    }

    private static byte[] text(byte[] text) {
        // A tx3g sample is a 16-bit big-endian length, then the bytes.
        return cat(new byte[]{(byte) (text.length >> 8), (byte) text.length}, text);
    }

    /**
     * Samples of a video track: an SEI NAL with the pop-on caption's pairs at the samples
     * {@code from}, +1 and +3, then a slice NAL; the other samples hold the slice alone.
     */
    private static byte[][] video(boolean hevc, int from, int count) {
        // Slices, like SEI NALs from sei, carry four-byte length prefixes, which the sample
        // entries must declare.
        byte[] slice = hevc ? new byte[]{0, 0, 0, 3, 2, 1, 0} : new byte[]{0, 0, 0, 2, 1, 0};
        byte[][] samples = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte[] pairs = i >= from && i < from + 4 ? POP_ON[i - from] : new byte[0];
            samples[i] = pairs.length == 0 ? slice : cat(sei(hevc, pairs), slice);
        }
        return samples;
    }

    private static byte[] sei(boolean hevc, byte[] pairs) {
        ByteArrayOutputStream cc = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            // Each pair becomes a cc_data triple headed by 0xFC, a valid field-1 pair.
            cc.writeBytes(new byte[]{(byte) 0xFC, pairs[i], pairs[i + 1]});
        }
        // The GA94 user-data layout keeps cc_count in the five bits under 0x40, so at most 31
        // pairs fit.
        byte[] payload = cat(new byte[]{(byte) 0xB5, 0, 0x31, 'G', 'A', '9', '4', 3,
                (byte) (0x40 | pairs.length / 2), -1}, cc.toByteArray(), new byte[]{-1});
        // The one-byte payload type 4 and one-byte size hold payloads up to 255 bytes, and 0x80
        // ends the NAL's payload.
        byte[] nal = cat(hevc ? new byte[]{39 << 1, 1} : new byte[]{6}, new byte[]{4, (byte) payload.length},
                payload, new byte[]{(byte) 0x80});
        return cat(u32(nal.length), nal);
    }

    private static int lang(String code) {
        // Five bits per lowercase letter, as mdhd packs them: "fre" gives (6 << 10) | (18 << 5) |
        // 5 = 6725.
        return ((code.charAt(0) - 0x60) << 10) | ((code.charAt(1) - 0x60) << 5) | (code.charAt(2) - 0x60);
    }

    private static byte[] full(String type, int versionAndFlags, byte[]... payload) {
        return box(type, u32(versionAndFlags), cat(payload));
    }

    private static byte[] box(String type, byte[]... payload) {
        byte[] p = cat(payload);
        return cat(u32(8 + p.length), type.getBytes(ISO_8859_1), p);
    }

    private static byte[] u32(long... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < b.length; i++) {
            // Four big-endian bytes per value, keeping only the low 32 bits, which is how
            // decodeTime >> 32 and decodeTime split into two words.
            b[i] = (byte) (values[i / 4] >> (24 - 8 * (i % 4)));
        }
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
