// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.exception;

import org.xml.sax.SAXException;

/** Thrown by an extractor that takes no more attachments. */
public class EmbeddedLimitReachedException extends SAXException {

    private static final long serialVersionUID = 1L;

    public EmbeddedLimitReachedException(String message) {
        super(message);
    }
}
