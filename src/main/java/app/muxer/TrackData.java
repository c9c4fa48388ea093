/*
 * Immutable record of one track: its id, Format, track type, default flag and two lists of MIME
 * types. All fields are final and are set only by the constructor.
 */
package app.muxer;

import androidx.media3.common.Format;

import com.google.common.collect.ImmutableList;

public final class TrackData {
    public final ImmutableList compatibleTypes;
    public final Format format;
    public final boolean isDefault;
    public final ImmutableList sampleTypes;
    public final int trackId;
    public final int trackType;

    public TrackData(int id, Format format, int trackType, boolean isDefault, ImmutableList sampleTypes, ImmutableList compatibleTypes) {
        this.trackId = id;
        this.format = format;
        this.trackType = trackType;
        this.isDefault = isDefault;
        this.sampleTypes = sampleTypes;
        this.compatibleTypes = compatibleTypes;
    }
}
