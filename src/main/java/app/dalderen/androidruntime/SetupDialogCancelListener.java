/*
 * Forwards a dialog's cancel event, together with the owner and prompt captured at construction,
 * to GlimBadgeSetup for kind 0 or to GlimFullScreenSetup for any other kind.
 */
package app.dalderen.androidruntime;

import android.content.DialogInterface;

public final class SetupDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;
    public final Object prompt;

    public SetupDialogCancelListener(int kind, Object owner, Object prompt) {
        this.kind = kind;
        this.owner = owner;
        this.prompt = prompt;
    }

    @Override
    public final void onCancel(DialogInterface p0) {
        switch (this.kind) {
            // The owner and prompt casts must match the kind, so kind 0 needs a GlimBadgeSetup and
            // a GlimBadgeSetup.Prompt.
            case 0: GlimBadgeSetup.onCancelChoice((GlimBadgeSetup) owner, (GlimBadgeSetup.Prompt) prompt, p0); break;
            default: GlimFullScreenSetup.onPromptCancelled((GlimFullScreenSetup) owner, (GlimFullScreenSetup.Prompt) prompt, p0); break;
        }
    }
}
