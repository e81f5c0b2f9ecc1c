// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.metadata;

/** HTTP header names used as metadata names. */
public final class HttpHeaders {

    public static final String CONTENT_TYPE = "Content-Type";

    private HttpHeaders() {
    }
}
