/*
 * Bundles an object payload with an int and a long and reuses them for four unrelated callbacks:
 * writing an encoded cue group as a sample, seeking a player, replacing the session's media items,
 * and reporting dropped frames. Each constructor stores a different payload type, and each method
 * casts payload to the type it needs. An instance therefore only works through the method that
 * matches how it was built; the others throw ClassCastException.
 */
package app.dispatch2;

import analytics.EventListener;
import analytics.EventTimestamp;
import codec.CueEncoder;

import java.util.List;

import tasks3.Checks;
import app.tasks3.Listener;
import tasks3.ParsableBytes;
import app.tasks3.SessionListener;
import text.CueGroup;
import text.CueSampleWriter;

public final class MediaDataHandler implements PlayerTask, Fetcher, Listener, SessionListener {
    public final Object payload;
    public final int trackIndex;
    public final long timeOffset;

    public MediaDataHandler(long timeOffset, Object object, int trackIndex) {
        this.payload = object;
        this.trackIndex = trackIndex;
        this.timeOffset = timeOffset;
    }

    public MediaDataHandler(CueSampleWriter writer, long timeOffset, int trackIndex) {
        this.payload = writer;
        this.timeOffset = timeOffset;
        this.trackIndex = trackIndex;
    }

    public MediaDataHandler(EventTimestamp eventTime, int trackIndex, long timeOffset, long unusedTime) {
        this.payload = eventTime;
        this.trackIndex = trackIndex;
        this.timeOffset = timeOffset;
    }

    @Override
    public void accept(Object object) {
        CueSampleWriter writer = (CueSampleWriter)this.payload;
        CueGroup cueGroup = (CueGroup)object;
        Checks.checkNotNull(writer.format);
        byte[] bytes = CueEncoder.encode(cueGroup.cues, cueGroup.durationUs);
        ParsableBytes scratch = writer.scratch;
        scratch.getClass();
        scratch.reset(bytes, bytes.length);
        writer.output.sampleData(scratch, bytes.length, 0);
        long startTime = cueGroup.startTimeUs;
        long sampleTime = this.timeOffset;
        // For the start time tested here, the format's subsample offset must be Long.MAX_VALUE,
        // and the sample time stays at timeOffset.
        if (startTime == -9223372036854775807L) {
            long offset = writer.format.subsampleOffsetUs;
            boolean offsetUnset = offset == Long.MAX_VALUE;
            Checks.checkState(offsetUnset);
        } else {
            long offset = writer.format.subsampleOffsetUs;
            // Otherwise, with an offset of Long.MAX_VALUE the start time is added to timeOffset
            // (1000 + 500 gives 1500). With any other offset the start time is shifted by that
            // offset instead (500 + 200 gives 700), and timeOffset is not used.
            sampleTime = offset == Long.MAX_VALUE ? (sampleTime += startTime) : (startTime += offset);
        }
        // The low bit of the flags argument is always set, whatever trackIndex holds.
        writer.output.sampleMetadata(sampleTime, this.trackIndex | 1, bytes.length, 0, null);
    }

    @Override
    public void execute(Player player, ControllerInfo controllerInfo) {
        MediaSessionStub stub = (MediaSessionStub)this.payload;
        long position = this.timeOffset;
        player.seekTo(stub.resolveItemIndex(controllerInfo, player, this.trackIndex), position);
    }

    @Override
    public Object fetch(ClickActionListener session, ControllerInfo controllerInfo, int sequence) {
        List list = (List)this.payload;
        int trackIndex = this.trackIndex;
        Player player = session.player;
        // A trackIndex of -1 keeps the player's current item and current position. Any other index
        // is used with timeOffset as the start position; for example, 2 and 3000 start item 2 at
        // 3000.
        int index = trackIndex == -1 ? player.getCurrentMediaItemIndex() : trackIndex;
        long position = trackIndex == -1 ? player.getCurrentPosition() : this.timeOffset;
        return session.setMediaItems(controllerInfo, list, index, position);
    }

    @Override
    public void invoke(Object object) {
        EventTimestamp eventTime = (EventTimestamp)this.payload;
        long position = this.timeOffset;
        EventListener listener = (EventListener)object;
        listener.onDroppedFrames(eventTime, this.trackIndex, position);
    }
}
