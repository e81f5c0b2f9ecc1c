/*
 * Builds one WebVTT document in memory from timed cue text and hands it to the embedded document
 * extractor as an attachment. Each addCue cleans the text with cueText, formats both times with
 * time, appends the cue block and asks the owning SubtitleTracks to charge the added chars. A
 * refused charge rolls the buffer back. Because every track charges the same owner, once its
 * budget is spent no track keeps more cues. emit runs after all cues are added and does nothing
 * for a track that kept none.
 */
package org.apache.tika.parser.video;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * One subtitle track under construction. Cues accumulate in a single {@link StringBuilder}
 * and become one synthesized {@code .vtt} attachment at {@link #emit} time, passed to the
 * embedded document extractor.
 */
final class SubtitleTrack {

    /** U+2028; treated as a line break like CR and LF. */
    private static final char LINE_SEPARATOR = 0x2028;

    private final SubtitleTracks owner;
    private final String name;
    private final String language;
    private final String title;
    private final StringBuilder vtt = new StringBuilder("WEBVTT\n");
    /**
     * Counts kept cue blocks; emit checks this rather than the buffer, so a track holding only the
     * header is never emitted.
     */
    private int cues;

    SubtitleTrack(SubtitleTracks owner, String name, String language, String title) {
        this.owner = owner;
        this.name = name;
        this.language = language;
        this.title = title;
    }

    /**
     * @return false once the container's budget is spent; the cue is then not kept.
     */
    boolean addCue(long startMillis, long endMillis, String text) {
        if (owner.isSpent()) {
            return false;
        }
        String body = cueText(text);
        // A cue whose text cleans to nothing is skipped but reported as success, since the budget
        // is not spent.
        if (body.isEmpty()) {
            return true;
        }
        int before = vtt.length();
        vtt.append('\n')
                .append(time(startMillis))
                .append(" --> ")
                .append(time(Math.max(startMillis, endMillis)))
                .append('\n')
                .append(body)
                .append('\n');
        // The charge covers the whole block, timing line and newlines included; on refusal
        // setLength drops the partial block, so the buffer only ever holds charged text.
        if (!owner.chargeChars(vtt.length() - before)) {
            vtt.setLength(before);
            return false;
        }
        cues++;
        return true;
    }

    void emit(XHTMLContentHandler xhtml, ParseContext context)
            throws IOException, SAXException {
        if (cues == 0) {
            return;
        }
        Metadata m = metadata(name, language, title, context);
        EmbeddedDocumentExtractor extractor =
                EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
        // The extractor is asked again at emit time, with metadata rebuilt from the same fields
        // used when the track was added.
        if (extractor.shouldParseEmbedded(m, context)) {
            try (TikaInputStream tis =
                    TikaInputStream.get(vtt.toString().getBytes(StandardCharsets.UTF_8), m)) {
                extractor.parseEmbedded(tis, xhtml, m, context, true);
            }
        }
    }

    static Metadata metadata(String name, String language, String title, ParseContext context) {
        Metadata m = Metadata.newInstance(context);
        m.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
        m.set(HttpHeaders.CONTENT_TYPE, "text/vtt; charset=UTF-8");
        m.set(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE,
                TikaCoreProperties.EmbeddedResourceType.ATTACHMENT.name());
        if (language != null) {
            m.set(TikaCoreProperties.LANGUAGE, language);
        }
        if (title != null && !title.isBlank()) {
            m.set(TikaCoreProperties.TITLE, title);
        }
        return m;
    }

    static String time(long millis) {
        // Negative times clamp to zero, and hours do not wrap: 3_723_004 ms gives 01:02:03.004.
        long ms = Math.max(0, millis);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60, ms % 1000);
    }

    /**
     * Cue text to WebVTT: {@code &}, {@code <} and {@code >} are escaped, NULs dropped,
     * leading whitespace of each line dropped, empty lines collapsed, and lines joined with
     * single newlines.
     */
    static String cueText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean lineHasText = false;
        boolean pendingBreak = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // NULs are dropped.
            if (c == 0) {
                continue;
            }
            if (c == '\n' || c == '\r' || c == LINE_SEPARATOR) {
                // A break counts only after a line with text, and the newline is written only
                // before the next visible char, so runs of breaks collapse to one and none lead or
                // trail.
                pendingBreak |= lineHasText;
                lineHasText = false;
                continue;
            }
            // Leading whitespace of each line is skipped: "  a\r\n\r\n b" becomes "a\nb".
            if (!lineHasText && Character.isWhitespace(c)) {
                continue;
            }
            if (pendingBreak) {
                sb.append('\n');
                pendingBreak = false;
            }
            lineHasText = true;
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                default -> sb.append(c);
            }
        }
        // strip trims trailing whitespace of the last line; interior lines keep theirs.
        return sb.toString().strip();
    }
}
