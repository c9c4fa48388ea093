/*
 * Creates a Muxer that writes to a path and reports which sample MIME types it accepts for each
 * track type.
 */
package app.muxer;

import androidx.media3.muxer.Muxer;

import com.google.common.collect.ImmutableList;

public interface MuxerFactory {
    Muxer create(String path) throws MuxerException;

    ImmutableList getSupportedSampleMimeTypes(int trackType);
}
