/*
 * A test extractor for the parser's embedded documents. run sets it on a fresh ParseContext, and
 * the parser then asks shouldParseEmbedded about each attachment before handing its bytes to
 * parseEmbedded. parseEmbedded keeps the bytes as UTF-8 text and the attachment's metadata, both
 * under its resource name. Warnings the parser adds to the container metadata are read back
 * through warnings, and the limit lets a test stop a parse partway.
 */
package org.apache.tika.parser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tika.exception.EmbeddedLimitReachedException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/** An extractor that keeps each attachment that a parser hands on, with its metadata. */
public class KeptAttachments implements EmbeddedDocumentExtractor {

    /**
     * Insertion order is kept, so tests can compare key order; a repeated name replaces the
     * earlier text but keeps its first position.
     */
    public final Map<String, String> vtt = new LinkedHashMap<>();
    public final Map<String, Metadata> metadata = new LinkedHashMap<>();
    public final Metadata container = new Metadata();
    private final Set<String> accepted = new HashSet<>();
    private final int limit;

    /** Accepts up to {@code limit} distinct attachments, then throws for a new one. */
    public KeptAttachments(int limit) {
        this.limit = limit;
    }

    public static KeptAttachments parse(Parser parser, byte[] file) throws Exception {
        KeptAttachments kept = new KeptAttachments(Integer.MAX_VALUE);
        // With Integer.MAX_VALUE as the limit, the set can never be full enough for
        // shouldParseEmbedded to throw.
        kept.run(parser, TikaInputStream.get(file, new Metadata()));
        return kept;
    }

    /** Parses the stream with this extractor set on the context, then closes it. */
    public void run(Parser parser, TikaInputStream tis) throws Exception {
        ParseContext context = new ParseContext();
        context.set(EmbeddedDocumentExtractor.class, this);
        try (tis) {
            // DefaultHandler discards the XHTML, so only the attachments and the container
            // metadata remain.
            parser.parse(tis, new DefaultHandler(), container, context);
        }
    }

    public List<String> warnings() {
        return Arrays.asList(container.getValues(TikaCoreProperties.WARNING));
    }

    @Override
    public boolean shouldParseEmbedded(Metadata m, ParseContext context)
            throws EmbeddedLimitReachedException {
        String name = m.get(TikaCoreProperties.RESOURCE_NAME_KEY);
        // Only a name not accepted before counts against the limit, so the same name offered again
        // always passes; with limit 1, the first name passes and a second, different one throws.
        if (!accepted.contains(name) && accepted.size() >= limit) {
            throw new EmbeddedLimitReachedException("no more than " + limit);
        }
        accepted.add(name);
        return true;
    }

    @Override
    public void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata m,
                              ParseContext context, boolean outputHtml) throws IOException {
        String name = m.get(TikaCoreProperties.RESOURCE_NAME_KEY);
        vtt.put(name, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        metadata.put(name, m);
    }
}
