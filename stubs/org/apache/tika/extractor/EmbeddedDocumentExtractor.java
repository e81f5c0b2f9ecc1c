// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.extractor;

import java.io.IOException;

import org.apache.tika.exception.EmbeddedLimitReachedException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Takes the attachments that a parser hands on. */
public interface EmbeddedDocumentExtractor {

    /** Whether the attachment is wanted; throws when no more are taken. */
    boolean shouldParseEmbedded(Metadata metadata, ParseContext context)
            throws EmbeddedLimitReachedException;

    void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata metadata,
                       ParseContext context, boolean outputHtml) throws IOException, SAXException;
}
