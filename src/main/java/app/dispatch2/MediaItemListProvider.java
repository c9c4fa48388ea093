/*
 * Fetches by adding its single media item to the session for the calling controller. Every kind,
 * whether 0, 1 or any other, builds a one-element ImmutableList and returns the result of
 * addMediaItems unchanged.
 */
package app.dispatch2;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

public final class MediaItemListProvider implements Fetcher {
    public final int kind;
    public final MediaItem item;

    public MediaItemListProvider(int kind, MediaItem mediaItem) {
        this.kind = kind;
        this.item = mediaItem;
    }

    @Override
    public final Object fetch(ClickActionListener session, ControllerInfo controllerInfo, int sequence) {
        switch (this.kind) {
            case 0: {
                // ImmutableList.of rejects null, so item must be non-null or fetch throws
                // NullPointerException.
                ImmutableList immutableList = ImmutableList.of(this.item);
                return session.addMediaItems(controllerInfo, immutableList);
            }
            case 1: {
                ImmutableList immutableList = ImmutableList.of(this.item);
                return session.addMediaItems(controllerInfo, immutableList);
            }
            default: {
                break;
            }
        }
        ImmutableList immutableList = ImmutableList.of(this.item);
        Object object = session.addMediaItems(controllerInfo, immutableList);
        return object;
    }
}
