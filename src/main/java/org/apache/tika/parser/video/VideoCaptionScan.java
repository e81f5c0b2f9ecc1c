package org.apache.tika.parser.video;

/**
 * How video samples are scanned for closed captions.
 */
public enum VideoCaptionScan {
    /**
     * NONE is always used when closed captions are turned off.
     */
    NONE,
    PROBE,
    FULL
}
