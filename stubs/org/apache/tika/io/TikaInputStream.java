// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.tika.metadata.Metadata;

/** A stream that may stand on a file, whose channel a parser can seek. */
public class TikaInputStream extends FilterInputStream {

    private final Path path;

    private TikaInputStream(InputStream in, Path path) {
        super(in);
        this.path = path;
    }

    public static TikaInputStream get(byte[] data, Metadata metadata) {
        // The metadata is ignored here, whereas Tika's get records the array's length in it as
        // Content-Length.
        return new TikaInputStream(new ByteArrayInputStream(data), null);
    }

    public static TikaInputStream get(Path path) throws IOException {
        return new TikaInputStream(new BufferedInputStream(Files.newInputStream(path)), path);
    }

    public boolean hasFile() {
        return path != null;
    }

    public boolean hasReliableLength() {
        return path != null;
    }

    /**
     * A channel on the file; for a stream with no file, the rest of the stream is spooled to a
     * temporary file first, deleted when the channel is closed.
     */
    public SeekableByteChannel getSeekableByteChannel() throws IOException {
        if (path != null) {
            return Files.newByteChannel(path, StandardOpenOption.READ);
        }
        Path spool = Files.createTempFile("tika-spool", ".bin");
        Files.copy(in, spool, StandardCopyOption.REPLACE_EXISTING);
        return Files.newByteChannel(spool, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE);
    }
}
