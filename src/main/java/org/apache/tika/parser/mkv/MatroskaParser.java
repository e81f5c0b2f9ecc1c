/*
 * Parses Matroska and WebM input into an XHTML document that, when subtitle extraction is on,
 * holds the subtitle tracks that SubtitleTracks.readMatroska reads and that its emit writes.
 * Otherwise only the document start and end are written. Each parse call reads the
 * extractSubtitles flag, so changing it affects only later parses.
 */
package org.apache.tika.parser.mkv;

import java.io.IOException;
import java.util.Set;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.video.SubtitleTracks;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses subtitles out of a matroska container.
 */
@TikaComponent(name = "matroska-parser")
public class MatroskaParser implements Parser {

    private static final long serialVersionUID = 6012879212349816312L;

    /**
     * The same four types are returned whatever the parse context holds.
     */
    private static final Set<MediaType> SUPPORTED_TYPES = Set.of(
            MediaType.application("x-matroska"),
            MediaType.video("x-matroska"),
            MediaType.audio("x-matroska"),
            MediaType.video("webm"));

    private boolean extractSubtitles = true;

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    /**
     * Is subtitle extraction currently enabled? (defaults to <code>true</code>)
     */
    public boolean isExtractSubtitles() {
        return extractSubtitles;
    }

    /**
     * Should subtitles be extracted? (defaults to <code>true</code>)
     */
    public void setExtractSubtitles(boolean extractSubtitles) {
        this.extractSubtitles = extractSubtitles;
    }

    @Override
    public void parse(TikaInputStream tis,
                      ContentHandler handler,
                      Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        // Starting the document before emit and ending it after keeps the handler's events
        // balanced around the subtitle output.
        xhtml.startDocument();

        // With extraction off, the stream is not read at all.
        if (extractSubtitles) {
            SubtitleTracks result =
                    SubtitleTracks.readMatroska(tis, metadata, context);
            result.emit(xhtml);
        }

        xhtml.endDocument();
    }
}
