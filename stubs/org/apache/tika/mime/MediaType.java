// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.mime;

/** A media type such as video/mp4, equal by value. */
public record MediaType(String type, String subtype) {

    public static MediaType application(String subtype) {
        return new MediaType("application", subtype);
    }

    public static MediaType video(String subtype) {
        return new MediaType("video", subtype);
    }

    public static MediaType audio(String subtype) {
        return new MediaType("audio", subtype);
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
