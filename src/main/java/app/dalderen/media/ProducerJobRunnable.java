/*
 * Wraps a coordinator and one of its jobs as a Runnable that calls releaseJob for kind 0 or
 * cancelJob for any other kind.
 */
package app.dalderen.media;

public final class ProducerJobRunnable implements Runnable {
    public final int kind;
    public final GlimMediaV2ProducerCoordinator coordinator;
    public final GlimMediaV2ProducerCoordinator.Job job;

    public ProducerJobRunnable(GlimMediaV2ProducerCoordinator coordinator, GlimMediaV2ProducerCoordinator.Job job, int kind) {
        this.kind = kind;
        this.coordinator = coordinator;
        this.job = job;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: GlimMediaV2ProducerCoordinator.releaseJob(coordinator, job); break;
            default: GlimMediaV2ProducerCoordinator.cancelJob(coordinator, job); break;
        }
    }
}
