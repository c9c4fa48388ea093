/*
 * Lets one class serve as the ImageDecoder header callback at three sites. Kind 0 routes to
 * GlimShareActivity.decodeThumbnail, kind 1 to GlimCleanCopyModule, and any other value to
 * GlimDocumentScannerModule, with decoder, info and source passed unchanged.
 */
package app.dalderen.accountcrypto;

import android.graphics.ImageDecoder;

import app.dalderen.media.GlimCleanCopyModule;
import app.dalderen.media.GlimDocumentScannerModule;

// Forwards decoded image headers to the handler selected by kind.
public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int kind;

    public ImageHeaderListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onHeaderDecoded(final ImageDecoder decoder, final ImageDecoder.ImageInfo info, final ImageDecoder.Source source) {
        switch (this.kind) {
            case 0: GlimShareActivity.decodeThumbnail(decoder, info, source); return;
            case 1: GlimCleanCopyModule.configureDecoder(decoder, info, source); return;
            default: GlimDocumentScannerModule.configureDecoder(decoder, info, source);
        }
    }
}
