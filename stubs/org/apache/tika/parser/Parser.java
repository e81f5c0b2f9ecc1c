// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.parser;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** A parser plug-in: the host hands it a stream, a content handler and a context. */
public interface Parser extends Serializable {

    Set<MediaType> getSupportedTypes(ParseContext context);

    void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException;
}
