/*
 * Forwards a dialog click, with its which-value, to a static handler picked by the kind code: one
 * of two GlimBadgeSetup choices or an album pick in GlimGalleryActivity.
 */
package app.dalderen.androidruntime;

import android.content.DialogInterface;

import java.util.List;

public final class SetupDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object prompt;

    public SetupDialogClickListener(int kind, Object owner, Object prompt) {
        this.kind = kind;
        this.owner = owner;
        this.prompt = prompt;
    }

    @Override
    public final void onClick(DialogInterface p0, int p1) {
        // For kind 2 and above, the prompt field holds a List rather than a setup Prompt, and
        // owner must be a GlimGalleryActivity or the cast throws.
        switch (this.kind) {
            case 0: GlimBadgeSetup.chooseAndOpenSettings((GlimBadgeSetup) owner, (GlimBadgeSetup.Prompt) prompt, p0, p1); break;
            case 1: GlimBadgeSetup.chooseKeepOpen((GlimBadgeSetup) owner, (GlimBadgeSetup.Prompt) prompt, p0, p1); break;
            default: GlimGalleryActivity.selectAlbum((GlimGalleryActivity) owner, (List) prompt, p0, p1); break;
        }
    }
}
