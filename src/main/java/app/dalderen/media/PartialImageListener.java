/*
 * Answers ImageDecoder's partial-image question by delegating to one of three static handlers; the
 * kind picks which, and no owner object is captured.
 */
package app.dalderen.media;

import android.graphics.ImageDecoder;

public final class PartialImageListener implements ImageDecoder.OnPartialImageListener {
    public final int kind;

    public PartialImageListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onPartialImage(ImageDecoder.DecodeException p0) {
        // ImageDecoder treats true as keeping the partially decoded image and false as failing the
        // decode.
        switch (this.kind) {
            case 0: return GlimCleanCopyModule.isRecoverableDecodeError(p0);
            case 1: return GlimDocumentScannerModule.ignoreDecodeError(p0);
            default: return SvoiMediaPreview.handlePartialImage(p0);
        }
    }
}
