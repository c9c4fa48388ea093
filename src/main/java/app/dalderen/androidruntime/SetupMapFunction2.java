/*
 * Adapts a two-argument Kotlin function taking a String and a Map into an event handler on
 * GlimBadgeSetup or GlimFullScreenSetup, bound to the owner and prompt given at construction.
 */
package app.dalderen.androidruntime;

import java.util.Map;

import kotlin.jvm.functions.Function2;

public final class SetupMapFunction2 implements Function2 {
    public final int kind;
    public final Object owner;
    public final Object prompt;

    public SetupMapFunction2(int kind, Object owner, Object prompt) {
        this.kind = kind;
        this.owner = owner;
        this.prompt = prompt;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        // Both branches cast p0 to String and p1 to Map, so callers must pass those types whatever
        // the kind.
        switch (this.kind) {
            case 0: return GlimBadgeSetup.onPromptEvent((GlimBadgeSetup) owner, (GlimBadgeSetup.Prompt) prompt, (String) p0, (Map) p1);
            default: return GlimFullScreenSetup.onSettingsEvent((GlimFullScreenSetup) owner, (GlimFullScreenSetup.Prompt) prompt, (String) p0, (Map) p1);
        }
    }
}
