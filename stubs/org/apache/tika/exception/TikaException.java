// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.exception;

/** A parse failure, or a warning recorded in the container's metadata. */
public class TikaException extends Exception {

    private static final long serialVersionUID = 1L;

    public TikaException(String message) {
        super(message);
    }
}
