/*
 * Binds a full-screen setup and its prompt to a dialog button, so a press calls acceptChoice or
 * declineChoice with the dialog and the pressed button.
 */
package app.dalderen.androidruntime;

import android.content.DialogInterface;

/** Dialog button listener for the full-screen setup prompt, dispatched by kind. */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final GlimFullScreenSetup.Prompt prompt;
    public final GlimFullScreenSetup setup;
    public final int kind;
    public DialogButtonListener(GlimFullScreenSetup setup, GlimFullScreenSetup.Prompt prompt, int kind) {
        this.setup = setup;
        this.prompt = prompt;
        this.kind = kind;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: GlimFullScreenSetup.acceptChoice(setup, prompt, dialog, which); break;
            // Any kind other than 0 declines; which is the button value the platform passes to
            // onClick.
            default: GlimFullScreenSetup.declineChoice(setup, prompt, dialog, which);
        }
    }
}
