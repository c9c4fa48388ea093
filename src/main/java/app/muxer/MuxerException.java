package app.muxer;

import media.GalleryClickListener;

public final class MuxerException extends Exception {
    static {
        // Runs once, when this class is first initialised.
        GalleryClickListener.registerModule("media3.muxer");
    }

    public MuxerException(String message, Throwable cause) {
        super(message, cause);
    }
}
