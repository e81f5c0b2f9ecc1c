// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.extractor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** The extractor of a parse, and the warnings recorded in a container's metadata. */
public final class EmbeddedDocumentUtil {

    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    private EmbeddedDocumentUtil() {
    }

    /** The extractor set on the context, or else one that writes every attachment into the handler. */
    public static EmbeddedDocumentExtractor getEmbeddedDocumentExtractor(ParseContext context) {
        EmbeddedDocumentExtractor set = context.get(EmbeddedDocumentExtractor.class);
        // With no extractor set, this stub writes each attachment's raw text inside a div, whereas
        // Tika falls back to an extractor that parses each attachment.
        return set != null ? set : new EmbeddedDocumentExtractor() {
            @Override
            public boolean shouldParseEmbedded(Metadata metadata, ParseContext c) {
                return true;
            }

            @Override
            public void parseEmbedded(TikaInputStream stream, ContentHandler handler,
                                      Metadata metadata, ParseContext c, boolean outputHtml)
                    throws IOException, SAXException {
                AttributesImpl attributes = new AttributesImpl();
                attributes.addAttribute("", "class", "class", "CDATA", "embedded");
                handler.startElement(XHTML, "div", "div", attributes);
                element(handler, "h1", "", metadata.get(TikaCoreProperties.RESOURCE_NAME_KEY));
                element(handler, "p", "language: ", metadata.get(TikaCoreProperties.LANGUAGE));
                element(handler, "p", "title: ", metadata.get(TikaCoreProperties.TITLE));
                element(handler, "pre", "",
                        new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                handler.endElement(XHTML, "div", "div");
            }
        };
    }

    /** Writes the labelled value in an element, or nothing when there is no value. */
    private static void element(ContentHandler handler, String name, String label, String value)
            throws SAXException {
        if (value == null) {
            return;
        }
        String text = label + value;
        handler.startElement(XHTML, name, name, new AttributesImpl());
        handler.characters(text.toCharArray(), 0, text.length());
        handler.endElement(XHTML, name, name);
    }

    /** Adds the exception's message to the container's warnings. */
    public static void recordException(Throwable t, Metadata metadata, ParseContext context) {
        // Only the message is added here, whereas Tika's recordException stores the full stack
        // trace.
        metadata.add(TikaCoreProperties.WARNING, t.getMessage());
    }
}
