// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.sax;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/** Forwards to the handler that it wraps, inside an XHTML document (html, body). */
public class XHTMLContentHandler extends XMLFilterImpl {

    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    /**
     * Metadata is ignored here, whereas Tika's handler also writes a head with the title taken
     * from it.
     */
    public XHTMLContentHandler(ContentHandler handler, Metadata metadata, ParseContext context) {
        setContentHandler(handler);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        startPrefixMapping("", XHTML);
        startElement(XHTML, "html", "html", new AttributesImpl());
        startElement(XHTML, "body", "body", new AttributesImpl());
    }

    @Override
    public void endDocument() throws SAXException {
        endElement(XHTML, "body", "body");
        endElement(XHTML, "html", "html");
        endPrefixMapping("");
        super.endDocument();
    }
}
