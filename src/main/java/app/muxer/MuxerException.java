/*
 * Checked exception for muxer failures, carrying a message and a cause.
 */
package app.muxer;

import androidx.media3.common.MediaLibraryInfo;

public final class MuxerException extends Exception {
    static {
        // Runs once when the class is initialised, recording the media3.muxer module with
        // MediaLibraryInfo.
        MediaLibraryInfo.registerModule("media3.muxer");
    }

    public MuxerException(String message, Throwable cause) {
        super(message, cause);
    }
}
