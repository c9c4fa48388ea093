/*
 * Turns four lifecycle handlers of SvoiAndroidRuntimeModule into Function0 values bound to one
 * module instance, so each can be registered as a plain callback.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function0;

/** Function0 adapter for SvoiAndroidRuntimeModule callbacks, dispatched by kind. */
public final class ModuleCallback implements Function0 {
    public final SvoiAndroidRuntimeModule module;
    public final int kind;

    public ModuleCallback(SvoiAndroidRuntimeModule module, int kind) {
        this.module = module;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return SvoiAndroidRuntimeModule.handleCreate(module);
            case 1: return SvoiAndroidRuntimeModule.handleDestroy(module);
            case 2: return SvoiAndroidRuntimeModule.handleForeground(module);
            // Kinds 0 to 2 cover create, destroy and foreground; any other value, negatives
            // included, runs the background handler.
            default: return SvoiAndroidRuntimeModule.handleBackground(module);
        }
    }
}
