/*
 * Tests Matroska subtitle extraction on small files built in memory by the EBML writer at the
 * bottom, reading the attachments back through KeptAttachments. Each test pins one path: SRT, ASS
 * and WebVTT text turned into WebVTT cues, and cue ends taken from BlockDuration, the next cue or
 * a track default. Others cover content encodings, extraction switched off, damaged input and the
 * embedded-document limit. The expected cues show cluster and block times as milliseconds, so a
 * cluster at 1000 with a block at 500 starts at 00:00:01.500.
 */
package org.apache.tika.parser.mkv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.exception.EmbeddedLimitReachedException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.KeptAttachments;
import org.apache.tika.parser.ParseContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatroskaParserTest {

    /**
     * IDs keep their length-marker bits and are written as the file's own bytes, with only the
     * leading zero bytes dropped by el.
     */
    private static final int TRACKS = 0x1654AE6B;
    private static final int CLUSTER = 0x1F43B675;
    private static final int BLOCK_GROUP = 0xA0;
    private static final int BLOCK = 0xA1;
    private static final int SIMPLE_BLOCK = 0xA3;
    private static final int BLOCK_DURATION = 0x9B;
    private static final int CODEC_ID = 0x86;
    private static final int CONTENT_ENCODINGS = 0x6D80;

    /** Two SRT tracks: timing from BlockDuration, from a pending cue, and from DefaultDuration. */
    private static final byte[] SRT = mkv(
            el(TRACKS,
                    track(1, "S_TEXT/UTF8", str(0x22B59C, "fre"), str(0x536E, "Fran\u00e7ais")),
                    track(2, "S_TEXT/UTF8", uint(0x23E383, 2_000_000_000L))),
            cluster(1000,
                    el(BLOCK_GROUP,
                            el(BLOCK, block(1, 0, "<i>Hello</i> & {\\an8}<b>you</b>\n1 < 2")),
                            uint(BLOCK_DURATION, 1500)),
                    el(SIMPLE_BLOCK, block(2, 500, "Two")),
                    el(SIMPLE_BLOCK, block(1, 3000, "<font color=\"red\">pending</font>")),
                    el(SIMPLE_BLOCK, block(1, 4000, "last"))));

    /**
     * Track 1's first block starts at 1000 + 0, and BlockDuration 1500 ends it at 2.500. Track 2's
     * block at 1000 + 500 takes its default duration of 2,000,000,000, which comes out as two
     * seconds, ending at 3.500. "pending" at 4000 has no duration, so it ends where track 1's next
     * cue starts, 5.000, and "last", with nothing after it, gets a zero-length cue. Brace and
     * angle-bracket markup is dropped, & and < are escaped, and track 2, having no language
     * element, is expected to read eng.
     */
    @Test
    void srtTrackBecomesWebVtt() throws Exception {
        KeptAttachments kept = KeptAttachments.parse(new MatroskaParser(), SRT);
        assertEquals(List.of("track-1.vtt", "track-2.vtt"), List.copyOf(kept.vtt.keySet()));
        assertEquals("WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello &amp; you\n1 &lt; 2\n"
                + "\n00:00:04.000 --> 00:00:05.000\npending\n"
                + "\n00:00:05.000 --> 00:00:05.000\nlast\n", kept.vtt.get("track-1.vtt"));
        assertEquals("WEBVTT\n\n00:00:01.500 --> 00:00:03.500\nTwo\n", kept.vtt.get("track-2.vtt"));
        Metadata first = kept.metadata.get("track-1.vtt");
        assertEquals("fre", first.get(TikaCoreProperties.LANGUAGE));
        assertEquals("Fran\u00e7ais", first.get(TikaCoreProperties.TITLE));
        assertEquals("eng", kept.metadata.get("track-2.vtt").get(TikaCoreProperties.LANGUAGE));
        assertTrue(kept.warnings().isEmpty());
    }

    @Test
    void fileAndStreamGiveTheSameTracks(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("a.mkv"), SRT);
        KeptAttachments fromFile = new KeptAttachments(Integer.MAX_VALUE);
        fromFile.run(new MatroskaParser(), TikaInputStream.get(file));
        assertEquals(KeptAttachments.parse(new MatroskaParser(), SRT).vtt, fromFile.vtt);
        assertEquals(2, fromFile.vtt.size());
    }

    @Test
    void assWebVttAndWebmTracks() throws Exception {
        byte[] file = mkv(
                el(TRACKS, track(1, "S_TEXT/ASS"), track(2, "S_TEXT/WEBVTT"),
                        track(3, "D_WEBVTT/SUBTITLES")),
                cluster(0,
                        el(BLOCK_GROUP, el(BLOCK,
                                block(1, 0, "1,0,Default,,0,0,0,,{\\b1}Hi, there\\Nsecond")),
                                uint(BLOCK_DURATION, 1000)),
                        el(BLOCK_GROUP, el(BLOCK, block(2, 0, "<v Bob>Fish &amp; chips</v>")),
                                uint(BLOCK_DURATION, 1000)),
                        el(BLOCK_GROUP, el(BLOCK, block(3, 0, "cue-1\nline:0\n<i>Webm</i>")),
                                uint(BLOCK_DURATION, 1000))));
        Map<String, String> vtt = KeptAttachments.parse(new MatroskaParser(), file).vtt;
        String timing = "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\n";
        assertEquals(timing + "Hi, there\nsecond\n", vtt.get("track-1.vtt"));
        assertEquals(timing + "Fish &amp; chips\n", vtt.get("track-2.vtt"));
        assertEquals(timing + "Webm\n", vtt.get("track-3.vtt"));
    }

    @Test
    void zlibAndHeaderStrippedTracks() throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput("Packed text".getBytes(UTF_8));
        deflater.finish();
        // 256 bytes holds this short input's compressed form; copyOf trims the array to the count
        // deflate returns.
        byte[] packed = new byte[256];
        packed = Arrays.copyOf(packed, deflater.deflate(packed));
        byte[] file = mkv(
                el(TRACKS,
                        track(1, "S_TEXT/UTF8", el(CONTENT_ENCODINGS, encoding(0, 0, null))),
                        track(2, "S_TEXT/UTF8", el(CONTENT_ENCODINGS, encoding(0, 3, "Stri")))),
                cluster(0,
                        el(BLOCK_GROUP, el(BLOCK, block(1, 0, packed)), uint(BLOCK_DURATION, 10)),
                        el(BLOCK_GROUP, el(BLOCK, block(2, 0, "pped".getBytes(UTF_8))),
                                uint(BLOCK_DURATION, 10))));
        Map<String, String> vtt = KeptAttachments.parse(new MatroskaParser(), file).vtt;
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:00.010\nPacked text\n", vtt.get("track-1.vtt"));
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:00.010\nStripped\n", vtt.get("track-2.vtt"));
    }

    @Test
    void extractionOffGivesAnEmptyDocumentAndReadsNothing() throws Exception {
        MatroskaParser parser = new MatroskaParser();
        parser.setExtractSubtitles(false);
        StringWriter xml = new StringWriter();
        TransformerHandler handler =
                ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(new StreamResult(xml));
        TikaInputStream tis = TikaInputStream.get(SRT, new Metadata());
        parser.parse(tis, handler, new Metadata(), new ParseContext());
        assertTrue(xml.toString().contains("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body/></html>"),
                xml.toString());
        // An unread stream still reports its full length, showing that the parser reads nothing
        // when extraction is off.
        assertEquals(SRT.length, tis.available());
    }

    @Test
    void encryptedAndChainedEncodingsAreSkippedWithWarnings() throws Exception {
        byte[] file = mkv(
                el(TRACKS,
                        track(1, "S_TEXT/UTF8", el(CONTENT_ENCODINGS, encoding(1, -1, null))),
                        track(2, "S_TEXT/UTF8", el(CONTENT_ENCODINGS,
                                encoding(0, 3, "a"), encoding(0, 3, "b"))),
                        track(3, "S_TEXT/UTF8")),
                cluster(0, el(SIMPLE_BLOCK, block(1, 0, "secret")),
                        el(SIMPLE_BLOCK, block(2, 0, "chained")),
                        el(SIMPLE_BLOCK, block(3, 0, "plain"))));
        KeptAttachments kept = KeptAttachments.parse(new MatroskaParser(), file);
        assertEquals(List.of("track-3.vtt"), List.copyOf(kept.vtt.keySet()));
        assertEquals(List.of("subtitles: track 1: encrypted; skipped",
                "subtitles: track 2: chained content encodings; skipped"), kept.warnings());
    }

    @Test
    void unknownSizeAndCutFileKeepTheCuesBefore() throws Exception {
        // The two raw bytes after the first cluster form an element whose size the parser reports
        // as unknown, so it stops there and the second cluster's cue is lost.
        byte[] unknown = mkv(el(TRACKS, track(1, "S_TEXT/UTF8")),
                cluster(0, el(SIMPLE_BLOCK, block(1, 0, "kept"))),
                new byte[]{(byte) 0xEC, (byte) 0xFF},
                cluster(0, el(SIMPLE_BLOCK, block(1, 500, "lost"))));
        KeptAttachments kept = KeptAttachments.parse(new MatroskaParser(), unknown);
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:00.000\nkept\n", kept.vtt.get("track-1.vtt"));
        assertEquals(List.of("subtitles: Matroska element of unknown size; the rest of the file skipped"),
                kept.warnings());

        // Three bytes short cuts into the final block, so "pending" has no next cue and ends at
        // its own start, 4.000.
        kept = KeptAttachments.parse(new MatroskaParser(), Arrays.copyOf(SRT, SRT.length - 3));
        assertEquals("WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello &amp; you\n1 &lt; 2\n"
                + "\n00:00:04.000 --> 00:00:04.000\npending\n", kept.vtt.get("track-1.vtt"));
        assertEquals(List.of("subtitles: Matroska element runs past the end of the input"),
                kept.warnings());
    }

    @Test
    void limitReachedKeepsTheTracksAcceptedBefore() throws Exception {
        byte[] file = mkv(el(TRACKS, track(1, "S_TEXT/UTF8")),
                cluster(0, el(BLOCK_GROUP, el(BLOCK, block(1, 0, "first")),
                        uint(BLOCK_DURATION, 10))),
                el(TRACKS, track(2, "S_TEXT/UTF8")),
                cluster(0, el(SIMPLE_BLOCK, block(2, 0, "second"))));
        KeptAttachments kept = new KeptAttachments(1);
        assertThrows(EmbeddedLimitReachedException.class,
                () -> kept.run(new MatroskaParser(), TikaInputStream.get(file, new Metadata())));
        assertEquals(List.of("track-1.vtt"), List.copyOf(kept.vtt.keySet()));
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:00.010\nfirst\n", kept.vtt.get("track-1.vtt"));
    }

    // A small EBML writer: every size takes eight bytes.

    private static byte[] mkv(byte[]... segment) {
        // Puts a fixed header element first, then wraps a fixed child and the given segment
        // children in one outer element.
        return cat(el(0x1A45DFA3, str(0x4282, "matroska")),
                el(0x18538067, cat(el(0x1549A966, uint(0x2AD7B1, 1_000_000)), cat(segment))));
    }

    private static byte[] track(int number, String codec, byte[]... more) {
        // The track number and codec ID come first; more appends optional children such as
        // language, title, default duration or content encodings.
        return el(0xAE, uint(0xD7, number), str(CODEC_ID, codec), cat(more));
    }

    /** A ContentEncoding of the given type; with an algorithm of 0 or more, a ContentCompression. */
    private static byte[] encoding(int type, int algo, String settings) {
        // A negative algorithm leaves out the compression child, which the encrypted case needs;
        // null settings leave out the settings child.
        byte[] compression = algo < 0 ? new byte[0] : el(0x5034, uint(0x4254, algo),
                settings == null ? new byte[0] : str(0x4255, settings));
        return el(0x6240, uint(0x5033, type), compression);
    }

    private static byte[] cluster(long time, byte[]... blocks) {
        return el(CLUSTER, uint(0xE7, time), cat(blocks));
    }

    private static byte[] block(int track, int relative, String text) {
        return block(track, relative, text.getBytes(UTF_8));
    }

    private static byte[] block(int track, int relative, byte[] data) {
        // One byte holds the track number with marker bit 0x80, so track must be below 128; then
        // come a signed 16-bit big-endian relative time and a zero flags byte.
        return cat(new byte[]{(byte) (0x80 | track), (byte) (relative >> 8), (byte) relative, 0}, data);
    }

    private static byte[] str(int id, String value) {
        return el(id, value.getBytes(UTF_8));
    }

    private static byte[] uint(int id, long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Big-endian over eight bytes, leading zeros kept: a value of 1000 is stored as 00 00
            // 00 00 00 00 03 E8.
            b[i] = (byte) (value >> (56 - 8 * i));
        }
        return el(id, b);
    }

    private static byte[] el(int id, byte[]... children) {
        byte[] payload = cat(children);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Bytes are written from the highest non-zero one down: 0x6D80 becomes 6D 80, and 0xA1
            // stays a single byte.
            if (id >>> shift != 0) {
                out.write(id >>> shift);
            }
        }
        // The byte 1 marks an eight-byte size, and the seven bytes after it hold the payload
        // length: a 3-byte payload gets 01 00 00 00 00 00 00 03.
        out.write(1);
        for (int shift = 48; shift >= 0; shift -= 8) {
            out.write((int) ((long) payload.length >> shift));
        }
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
