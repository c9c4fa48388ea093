/*
 * Defers a deadline check on a SvoiVideoEncoder job as a no-argument Kotlin function, capturing
 * the encoder, the job and a start time at construction.
 */
package app.dalderen.media;

import kotlin.jvm.functions.Function0;

public final class EncoderJobSupplier implements Function0 {
    public final int kind;
    public final SvoiVideoEncoder encoder;
    public final SvoiVideoEncoder.Job job;
    public final long startTime;

    public EncoderJobSupplier(SvoiVideoEncoder encoder, SvoiVideoEncoder.Job job, long startTime, int kind) {
        this.kind = kind;
        this.encoder = encoder;
        this.job = job;
        this.startTime = startTime;
    }

    @Override
    public final Object invoke() {
        // Every kind reaches checkDeadline with the same three captured values, so kind does not
        // change the result.
        switch (this.kind) {
            case 0: return SvoiVideoEncoder.checkDeadline(encoder, job, startTime);
            default: return SvoiVideoEncoder.checkDeadline(encoder, job, startTime);
        }
    }
}
