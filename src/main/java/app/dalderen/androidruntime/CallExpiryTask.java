/*
 * Runs one of eight static cleanup or follow-up calls when posted, passing its single stored value
 * cast to the type that call needs.
 */
package app.dalderen.androidruntime;

/** Runnable for static single-argument tasks, dispatched by kind. */
public final class CallExpiryTask implements Runnable {
    public final Object value;
    /**
     * Kinds 0 to 6 each pick a handler; any other value reaches the default.
     */
    public final int kind;
    public CallExpiryTask(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: AndroidAudioEngine.stopConnectedCueOf((AndroidAudioEngine) value); break;
            case 1: AndroidRuntimeState.finishReportedCall((NativeRuntimeCall) value); break;
            case 2: GlimBackgroundService.clearReconnectAndConnect((GlimBackgroundService) value); break;
            case 3: GlimBadgeSetup.cancelPending((GlimBadgeSetup) value); break;
            case 4: GlimFullScreenSetup.cancelPrompt((GlimFullScreenSetup) value); break;
            case 5: GlimPushRegistrationWorker.runCancelTask((GlimPushRegistrationWorker) value); break;
            case 6: GlimPushWorkService.runDeadline((GlimPushWorkService) value); break;
            // The only branch that takes a String rather than an owning object.
            default: GlimPushWorkService.Companion.completeCurrent((String) value);
        }
    }
}
