/*
 * Mutable bookkeeping for one track during muxing. It holds lists of pending samples, chunks and
 * sample sizes, plus two buffer queues, the codec data and a header flag. The timescale that
 * getTimescale returns depends only on the format's sample MIME type, not on the isAudio flag or
 * the track type passed in.
 */
package app.muxer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;

public final class TrackState {
    public byte[] codecData;
    public final ArrayDeque completedBuffers;
    public final ArrayList chunks;
    public final Format format;
    public boolean headerWritten;
    public final boolean isAudio;
    public long lastTimestamp;
    public final ArrayDeque pendingBuffers;
    public final ArrayList pendingSamples;
    public final ArrayList sampleSizes;

    public TrackState(int trackType, Format format, boolean isAudio) {
        this.format = format;
        this.isAudio = isAudio;
        this.pendingSamples = new ArrayList();
        this.chunks = new ArrayList();
        this.sampleSizes = new ArrayList();
        this.pendingBuffers = new ArrayDeque();
        this.completedBuffers = new ArrayDeque();
        // Starts at C.TIME_UNSET rather than 0, so no timestamp is recorded when the track is
        // created.
        this.lastTimestamp = C.TIME_UNSET;
    }

    /**
     * Chosen by the MIME type in format.sampleMimeType. Audio uses 48000 units per second and all others 90000,
     * so two seconds is 96000 or 180000.
     */
    public final int getTimescale() {
        if (MimeTypes.isAudio(this.format.sampleMimeType)) {
            return 48000;
        }
        return 90000;
    }
}
