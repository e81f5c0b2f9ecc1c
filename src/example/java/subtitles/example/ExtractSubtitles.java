/*
 * Picks a parser for one file and runs a whole extraction with it, printing the result. The first
 * four bytes choose between MatroskaParser and MP4Parser, and only the MP4 path takes the optional
 * caption-scan mode. The parser writes its XHTML through an indenting TransformerHandler to
 * standard output. After parse returns, the warnings it added to the shared Metadata are printed.
 */
package subtitles.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.mkv.MatroskaParser;
import org.apache.tika.parser.mp4.MP4Parser;
import org.apache.tika.parser.video.VideoCaptionScan;

/**
 * Plays the host's part for one file: picks the parser, parses with the default extractor,
 * writes the XHTML to standard output, then the warnings that the container's metadata holds.
 */
public final class ExtractSubtitles {

    /**
     * Compared with the file's first four bytes; a file shorter than four bytes yields a shorter
     * array, which never matches, so it goes to the MP4 parser.
     */
    private static final byte[] EBML_MAGIC = {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};

    private ExtractSubtitles() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ExtractSubtitles FILE [NONE|PROBE|FULL]");
            return;
        }
        Path file = Path.of(args[0]);
        byte[] head;
        // The file is opened once only to read its head, and closed before TikaInputStream opens
        // it again for the parse.
        try (InputStream in = Files.newInputStream(file)) {
            head = in.readNBytes(EBML_MAGIC.length);
        }
        Parser parser;
        if (Arrays.equals(head, EBML_MAGIC)) {
            parser = new MatroskaParser();
        } else {
            MP4Parser mp4 = new MP4Parser();
            // The mode must spell a VideoCaptionScan constant exactly, or valueOf throws; a
            // Matroska file ignores it.
            if (args.length > 1) {
                mp4.setVideoCaptionScan(VideoCaptionScan.valueOf(args[1]));
            }
            parser = mp4;
        }
        TransformerHandler xml =
                ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        xml.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        xml.setResult(new StreamResult(System.out));
        Metadata metadata = new Metadata();
        try (TikaInputStream tis = TikaInputStream.get(file)) {
            parser.parse(tis, xml, metadata, new ParseContext());
        }
        // Ends the last XHTML line so each warning starts on a line of its own; the warnings exist
        // in metadata only once parse has returned.
        System.out.println();
        for (String warning : metadata.getValues(TikaCoreProperties.WARNING)) {
            System.out.println("warning: " + warning);
        }
    }
}
