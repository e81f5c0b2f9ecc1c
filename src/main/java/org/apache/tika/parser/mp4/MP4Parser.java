/*
 * Runs MP4 subtitle and caption extraction with two settings, kept as plain fields. Each parse
 * passes both settings to SubtitleTracks.readMp4, which reads the container into tracks. The
 * result's emit then writes those tracks inside an XHTML document opened and closed around it. The
 * tests show that switching closed captions off drops captions from caption tracks and from video
 * samples alike, while the scan mode governs only captions carried in video samples.
 */
package org.apache.tika.parser.mp4;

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
import org.apache.tika.parser.video.VideoCaptionScan;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses subtitles and closed captions out of an MP4 or QuickTime container.
 */
@TikaComponent(name = "mp4-parser")
public class MP4Parser implements Parser {

    private static final long serialVersionUID = 4187305429810365733L;

    private static final Set<MediaType> SUPPORTED_TYPES = Set.of(
            MediaType.video("mp4"),
            MediaType.video("quicktime"),
            MediaType.video("x-m4v"),
            MediaType.audio("mp4"));

    /**
     * When false, the tests expect no closed captions at all, neither from a c608 track nor from
     * SEI in video samples, whatever the scan mode.
     */
    private boolean extractClosedCaptions = true;

    /**
     * With the default PROBE, the tests expect the same late captions that FULL finds, while NONE
     * leaves only the caption-track output.
     */
    private VideoCaptionScan videoCaptionScan = VideoCaptionScan.PROBE;

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    /**
     * Is closed caption extraction currently enabled? (defaults to <code>true</code>)
     */
    public boolean isExtractClosedCaptions() {
        return extractClosedCaptions;
    }

    /**
     * Should closed captions be extracted? (defaults to <code>true</code>)
     */
    public void setExtractClosedCaptions(boolean extractClosedCaptions) {
        this.extractClosedCaptions = extractClosedCaptions;
    }

    /**
     * How video samples are currently scanned for captions (defaults to <code>PROBE</code>)
     */
    public VideoCaptionScan getVideoCaptionScan() {
        return videoCaptionScan;
    }

    /**
     * How should video samples be scanned for captions? (defaults to <code>PROBE</code>)
     */
    public void setVideoCaptionScan(VideoCaptionScan videoCaptionScan) {
        this.videoCaptionScan = videoCaptionScan;
    }

    @Override
    public void parse(TikaInputStream tis,
                      ContentHandler handler,
                      Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        // The document is started before any byte is read, so if reading throws, the handler has
        // an opened document that endDocument never closes.
        xhtml.startDocument();

        // Tracks are read in full first and only then written, so nothing reaches the handler
        // before the container has been read.
        SubtitleTracks result = SubtitleTracks.readMp4(tis, metadata, context,
                extractClosedCaptions, videoCaptionScan);
        result.emit(xhtml);

        xhtml.endDocument();
    }
}
