// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.metadata;

/** Metadata names shared by all parsers. */
public final class TikaCoreProperties {

    public static final String RESOURCE_NAME_KEY = "resourceName";
    public static final String EMBEDDED_RESOURCE_TYPE = "embeddedResourceType";
    public static final String LANGUAGE = "language";
    /**
     * Tika's TITLE is a Property named dc:title, not a string.
     */
    public static final String TITLE = "title";
    /** The warnings recorded while parsing a container. */
    public static final String WARNING = "warning";

    public enum EmbeddedResourceType {
        ATTACHMENT
    }

    private TikaCoreProperties() {
    }
}
