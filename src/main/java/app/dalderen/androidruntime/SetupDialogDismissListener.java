/*
 * Forwards a dialog's dismiss event to GlimBadgeSetup for kind 0 or to GlimFullScreenSetup
 * otherwise, passing the captured owner and prompt along with the dialog.
 */
package app.dalderen.androidruntime;

import android.content.DialogInterface;

public final class SetupDialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Object prompt;

    public SetupDialogDismissListener(int kind, Object owner, Object prompt) {
        this.kind = kind;
        this.owner = owner;
        this.prompt = prompt;
    }

    @Override
    public final void onDismiss(DialogInterface p0) {
        // Dismiss and cancel are separate Android callbacks; this class handles only dismiss, and
        // its kind codes follow the same 0-for-badge split as SetupDialogCancelListener.
        switch (this.kind) {
            case 0: GlimBadgeSetup.retireOnDismiss((GlimBadgeSetup) owner, (GlimBadgeSetup.Prompt) prompt, p0); break;
            default: GlimFullScreenSetup.onPromptDismissed((GlimFullScreenSetup) owner, (GlimFullScreenSetup.Prompt) prompt, p0); break;
        }
    }
}
