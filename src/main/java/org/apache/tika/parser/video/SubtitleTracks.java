package org.apache.tika.parser.video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tika.exception.EmbeddedLimitReachedException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * A container's embedded subtitles under construction. Tracks surface as synthesized
 * {@code .vtt} attachments at {@link #emit} time; every count below is container-wide, so many
 * tiny tracks cannot add up to an unbounded parse.
 */
public final class SubtitleTracks {

    static final int MAX_TRACKS = 64;
    /**
     * This is 2^24 chars.
     */
    static final int MAX_TOTAL_CHARS = 16_777_216;
    /**
     * This is 256 MiB.
     */
    static final long MAX_DECODED_BYTES = 256L << 20;
    static final int MAX_SAMPLES = 1_000_000;
    static final int MAX_CAPTION_SAMPLES = 1_000_000;
    static final long MAX_CAPTION_BYTES = 128L << 20;
    static final int CAPTION_PAIR_BITS = 21;
    /**
     * This is 2,097,152 pairs.
     */
    static final int MAX_CAPTION_PAIRS = 1 << CAPTION_PAIR_BITS;
    private static final int MAX_WARNINGS = 32;

    private final Metadata containerMetadata;
    private final ParseContext context;
    private final List<SubtitleTrack> tracks = new ArrayList<>();
    private final Set<String> warned = new HashSet<>();
    private long decodedBytes;
    private int samples;
    private int chars;
    private boolean spent;
    private int captionSamples;
    private long captionBytes;
    private int captionPairs;
    private boolean captionsSpent;
    private EmbeddedLimitReachedException limit;

    SubtitleTracks(Metadata containerMetadata, ParseContext context) {
        this.containerMetadata = containerMetadata;
        this.context = context;
    }

    public static SubtitleTracks readMp4(TikaInputStream tis, Metadata containerMetadata,
            ParseContext context, boolean closedCaptions, VideoCaptionScan videoScan) {
        SubtitleTracks out = new SubtitleTracks(containerMetadata, context);
        // With closed captions off, the scan mode is forced to NONE whatever videoScan says.
        Mp4SubtitleExtractor.extract(tis, out, closedCaptions
                ? new Mp4SubtitleExtractor.Captions(true, videoScan)
                : new Mp4SubtitleExtractor.Captions(false, VideoCaptionScan.NONE));
        return out;
    }

    public static SubtitleTracks readMatroska(TikaInputStream tis, Metadata containerMetadata,
            ParseContext context) {
        SubtitleTracks out = new SubtitleTracks(containerMetadata, context);
        MkvSubtitleExtractor.extract(tis, out);
        return out;
    }

    /**
     * The new track, or null: the budgets are spent, the track limit is reached, the extractor
     * rejects the track, or the embedded limit was hit (rethrown by {@link #emit}).
     */
    SubtitleTrack add(String name, String language, String title) {
        if (spent) {
            return null;
        }
        // Reaching the track cap warns but does not spend the budget, so existing tracks keep
        // taking cues.
        if (tracks.size() >= MAX_TRACKS) {
            warn("more than " + MAX_TRACKS + " subtitle tracks; the rest skipped");
            return null;
        }
        try {
            // The extractor is asked up front so rejected tracks never accumulate cues.
            if (!EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context).shouldParseEmbedded(
                    SubtitleTrack.metadata(name, language, title, context), context)) {
                return null;
            }
        } catch (EmbeddedLimitReachedException e) {
            // The exception is held and thrown by emit only after the tracks already built are
            // attached. Setting spent stops further tracks and cues.
            limit = e;
            spent = true;
            return null;
        }
        SubtitleTrack t = new SubtitleTrack(this, name, language, title);
        tracks.add(t);
        return t;
    }

    /** Limit check before decoding; false means the container budget is spent. */
    boolean charge(long bytes) {
        if (spent) {
            return false;
        }
        // The comparison subtracts rather than adds, so a huge byte count cannot overflow the
        // running total.
        if (bytes > MAX_DECODED_BYTES - decodedBytes) {
            spend("subtitle text exceeds " + MAX_DECODED_BYTES + " decoded bytes");
            return false;
        }
        decodedBytes += bytes;
        return true;
    }

    boolean chargeSample() {
        if (spent) {
            return false;
        }
        // Once the container is spent, the spent check above stops this counter from moving.
        if (++samples > MAX_SAMPLES) {
            spend("more than " + MAX_SAMPLES + " subtitle samples");
            return false;
        }
        return true;
    }

    boolean chargeChars(int n) {
        if (spent) {
            return false;
        }
        // The comparison uses the same subtraction form as the decoded-byte check, which avoids
        // int overflow.
        if (n > MAX_TOTAL_CHARS - chars) {
            spend("subtitle text exceeds " + MAX_TOTAL_CHARS + " chars");
            return false;
        }
        chars += n;
        return true;
    }

    /** Counts one caption sample; false means the caption budget is spent. */
    boolean chargeCaptionSample() {
        // Caption budgets are separate: spending them never sets spent, so subtitle tracks
        // continue.
        if (captionsSpent) {
            return false;
        }
        if (++captionSamples > MAX_CAPTION_SAMPLES) {
            spendCaptions("more than " + MAX_CAPTION_SAMPLES + " caption samples");
            return false;
        }
        return true;
    }

    /** Counts bytes read for captions; false means the caption budget is spent. */
    boolean chargeCaptionBytes(long bytes) {
        if (captionsSpent) {
            return false;
        }
        if (bytes > MAX_CAPTION_BYTES - captionBytes) {
            spendCaptions("more than " + MAX_CAPTION_BYTES + " bytes read for captions");
            return false;
        }
        captionBytes += bytes;
        return true;
    }

    /** Counts one caption byte pair; false means the caption budget is spent. */
    boolean chargeCaptionPair() {
        if (captionsSpent) {
            return false;
        }
        if (++captionPairs > MAX_CAPTION_PAIRS) {
            spendCaptions("more than " + MAX_CAPTION_PAIRS + " caption byte pairs");
            return false;
        }
        return true;
    }

    /** Gives back up to {@code n} counted pairs, never going below zero. */
    void refundCaptionPairs(int n) {
        // The refund is clamped at zero: refunding 5 with 3 counted leaves 0.
        captionPairs -= Math.min(n, captionPairs);
    }

    /** Whether the caption budget is spent. */
    boolean captionsSpent() {
        return captionsSpent;
    }

    private void spendCaptions(String why) {
        captionsSpent = true;
        warn(why + "; the rest skipped");
    }

    /** Whether the container-wide subtitle budget is spent. */
    boolean isSpent() {
        return spent;
    }

    /**
     * A once-per-message warning, deduplicated across the container's tracks and capped at
     * {@link #MAX_WARNINGS} distinct messages.
     */
    void warn(String message) {
        // The size check runs first, so once 32 messages are recorded new ones are dropped; a
        // repeated message is recorded only once.
        if (warned.size() < MAX_WARNINGS && warned.add(message)) {
            EmbeddedDocumentUtil.recordException(new TikaException("subtitles: " + message),
                    containerMetadata, context);
        }
    }

    /** Records I/O damage as a warning; tracks read so far are kept. */
    void damaged(IOException e) {
        // A null message falls back to the class name, so a warning always has text.
        warn(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    private void spend(String why) {
        spent = true;
        warn(why + "; the rest skipped");
    }

    public void emit(XHTMLContentHandler xhtml) throws IOException, SAXException {
        for (SubtitleTrack t : tracks) {
            t.emit(xhtml, context);
        }
        // The held limit is rethrown after all tracks are emitted, so earlier output is not lost.
        if (limit != null) {
            throw limit;
        }
    }
}
