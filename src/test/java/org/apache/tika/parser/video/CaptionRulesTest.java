/*
 * Drives Cea608Decoder with timed byte pairs and checks the WebVTT text it produces for the CC1
 * track. It also checks that CaptionData.fromSei pulls caption pairs out of a NAL unit. feed turns
 * byte arrays into pairs, all at one timestamp on field 0. decode connects the decoder to a
 * SubtitleTracks whose attachments go to a KeptAttachments, which is set as the context's
 * extractor. It then calls finish at 3000 ms and emit before reading the kept file, so any cue
 * still open at the end closes at 3 s.
 */
package org.apache.tika.parser.video;

import static org.apache.tika.parser.Cea608Bytes.BS;
import static org.apache.tika.parser.Cea608Bytes.CR;
import static org.apache.tika.parser.Cea608Bytes.EDM;
import static org.apache.tika.parser.Cea608Bytes.EOC;
import static org.apache.tika.parser.Cea608Bytes.RCL;
import static org.apache.tika.parser.Cea608Bytes.RDC;
import static org.apache.tika.parser.Cea608Bytes.RU2;
import static org.apache.tika.parser.Cea608Bytes.chars;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.KeptAttachments;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.DefaultHandler;

class CaptionRulesTest {

    @Test
    void rollUpAndPaintOnModes() throws Exception {
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:01.000\nAB\n"
                + "\n00:00:01.500 --> 00:00:03.000\nCD\n", decode(d -> {
                    // Roll-up: AB appears at 0, and the carriage return at 1000 ms ends its cue at
                    // 1.000. CD, sent at 1500 ms, gets no end code, so finish(3000) closes it at
                    // 3.000.
                    feed(d, 0, RU2, chars("AB"));
                    feed(d, 1000, CR);
                    feed(d, 1500, chars("CD"));
                }));
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nXY\n", decode(d -> {
            // Paint-on: XY shows at once, and the erase at 2000 ms gives the 2.000 end.
            feed(d, 0, RDC, chars("XY"));
            feed(d, 2000, EDM);
        }));
    }

    @Test
    void repeatedControlPairIsTakenOnceAndParityFailuresAreDropped() throws Exception {
        // The second 'A' and the first EDM fail parity: the character is blanked, the control code ignored.
        assertEquals("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nAB\n", decode(d -> {
            // The doubled RCL and EOC each act once. The two backspaces take off both characters
            // of the failing pair, one of them the blank, so only AB remains.
            feed(d, 0, RCL, RCL, chars("AB"), new byte[]{0x43, 0x41}, BS, BS);
            feed(d, 1000, EOC, EOC);
            // Because this EDM is dropped, AB stays on screen from the EOC at 1000 ms until the
            // EDM at 2000 ms.
            feed(d, 1500, new byte[]{0x14, 0x2C});
            feed(d, 2000, EDM);
        }));
    }

    @Test
    void seiWithEmulationPreventionAndMultiByteSize() {
        // The first payload: 300 bytes that the parser has to step over by their declared size.
        byte[] other = new byte[300];
        Arrays.fill(other, (byte) 0x11);
        byte[] ga94 = {(byte) 0xB5, 0x00, 0x31, 'G', 'A', '9', '4', 0x03, 0x43, (byte) 0xFF,
                (byte) 0xFC, (byte) 0x80, 0x00, 0x00, 0x03, 0x00, 0x02,
                (byte) 0xFD, 0x41, 0x42};
        byte[] nal = new byte[4 + other.length + 2 + ga94.length + 1];
        nal[0] = 0x06;
        nal[1] = 0x05;
        nal[2] = (byte) 0xFF;
        // A size of 300 is written as one 0xFF byte plus 45, because each 0xFF size byte adds 255
        // and the last byte ends the size.
        nal[3] = 300 - 255;
        System.arraycopy(other, 0, nal, 4, other.length);
        nal[4 + other.length] = 0x04;
        // 19 bytes once the emulation prevention byte is removed
        nal[5 + other.length] = 19;
        System.arraycopy(ga94, 0, nal, 6 + other.length, ga94.length);
        nal[nal.length - 1] = (byte) 0x80;
        List<List<Integer>> pairs = new ArrayList<>();
        // Parsing starts at index 1, just past the header byte. The callback gets the field and
        // then both bytes, and fromSei returns how many pairs it passed on.
        assertEquals(2, CaptionData.fromSei(nal, 1, (field, b1, b2) -> pairs.add(List.of(field, b1, b2))));
        assertEquals(List.of(List.of(0, 0x80, 0x00), List.of(1, 0x41, 0x42)), pairs);
    }

    private static void feed(Cea608Decoder d, long ms, byte[]... parts) {
        for (byte[] part : parts) {
            // The i + 1 < length test drops a lone last byte of an odd-length part, and & 0xFF
            // passes each byte as a value from 0 to 255.
            for (int i = 0; i + 1 < part.length; i += 2) {
                d.pair(ms, 0, part[i] & 0xFF, part[i + 1] & 0xFF);
            }
        }
    }

    /** Decodes field 0 up to 3 s and returns the CC1 track. */
    private static String decode(Consumer<Cea608Decoder> pairs) throws Exception {
        // The count limit is effectively unlimited, so the track file is not refused.
        KeptAttachments kept = new KeptAttachments(Integer.MAX_VALUE);
        ParseContext context = new ParseContext();
        context.set(EmbeddedDocumentExtractor.class, kept);
        SubtitleTracks tracks = new SubtitleTracks(kept.container, context);
        // The "t-" prefix starts the name of the kept file read at the end, t-cc1.vtt.
        Cea608Decoder decoder = new Cea608Decoder(tracks, "t-", null);
        pairs.accept(decoder);
        decoder.finish(3000);
        // emit hands the track files to the context's extractor, kept. The DefaultHandler discards
        // the XHTML events themselves.
        tracks.emit(new XHTMLContentHandler(new DefaultHandler(), new Metadata(), context));
        return kept.vtt.get("t-cc1.vtt");
    }
}
