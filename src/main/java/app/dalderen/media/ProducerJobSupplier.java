/*
 * Exposes a check on a GlimMediaV2ProducerCoordinator job as a no-argument Kotlin function,
 * returning whatever the checking method returns.
 */
package app.dalderen.media;

import kotlin.jvm.functions.Function0;

public final class ProducerJobSupplier implements Function0 {
    public final int kind;
    public final GlimMediaV2ProducerCoordinator coordinator;
    public final GlimMediaV2ProducerCoordinator.Job job;

    public ProducerJobSupplier(GlimMediaV2ProducerCoordinator coordinator, GlimMediaV2ProducerCoordinator.Job job, int kind) {
        this.kind = kind;
        this.coordinator = coordinator;
        this.job = job;
    }

    @Override
    public final Object invoke() {
        // Kind 0 uses the coordinator's own checkActiveJob; other kinds use checkJobActive in the
        // class GlimMediaV2ProducerCoordinator$launchNext$boundedEncoders$1.
        switch (this.kind) {
            case 0: return GlimMediaV2ProducerCoordinator.checkActiveJob(coordinator, job);
            default: return GlimMediaV2ProducerCoordinator$launchNext$boundedEncoders$1.checkJobActive(coordinator, job);
        }
    }
}
