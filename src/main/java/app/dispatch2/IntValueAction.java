/*
 * Carries one int and, depending on kind, applies it to a player, a player listener or an event
 * listener. As a transform it ignores its input and returns that int. The event-based constructor
 * fixes kind at 7, which matches no explicit case, so accept sets the device volume and invoke
 * calls onStateChanged.
 */
package app.dispatch2;

import analytics.EventListener;
import analytics.EventTimestamp;
import common.PlaybackPosition;
import app.dispatch2.PlayerListener;
import mapping.Transform;
import app.tasks3.Listener;
import app.tasks3.SessionListener;

public final class IntValueAction implements Listener, SessionListener, Transform {
    /**
     * Branch selector shared by accept (0 to 2) and invoke (4 and 5); any other kind falls through
     * to the last call in each method.
     */
    public final int kind;
    public final int value;

    public IntValueAction(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    public IntValueAction(EventTimestamp eventTime, int value, PlaybackPosition oldPosition, PlaybackPosition newPosition) {
        this.kind = 7;
        this.value = value;
    }

    @Override
    public void accept(Object object) {
        switch (this.kind) {
            case 0: {
                int value = this.value;
                Player player = (Player)object;
                player.setRepeatMode(value);
                return;
            }
            case 1: {
                int value = this.value;
                Player player = (Player)object;
                player.removeMediaItem(value);
                return;
            }
            case 2: {
                int value = this.value;
                Player player = (Player)object;
                player.seekToDefaultPosition(value);
                return;
            }
        }
        // Kinds outside 0 to 2 reach here; for example, kind 4 passed to accept sets the device
        // volume to value.
        int value = this.value;
        Player player = (Player)object;
        player.setDeviceVolume(value);
    }

    @Override
    public Object apply(Object object) {
        // The cast still rejects non-Integer input with ClassCastException; null passes the cast,
        // and value is returned regardless.
        Integer input = (Integer)object;
        return this.value;
    }

    @Override
    public void invoke(Object object) {
        switch (this.kind) {
            case 4: {
                int value = this.value;
                PlayerListener listener = (PlayerListener)object;
                listener.onRepeatModeChanged(value);
                return;
            }
            case 5: {
                int value = this.value;
                PlayerListener listener = (PlayerListener)object;
                listener.onPlaybackStateChanged(value);
                return;
            }
        }
        EventListener eventListener = (EventListener)object;
        // getClass only null-checks the listener before the call.
        eventListener.getClass();
        eventListener.onStateChanged(this.value);
    }
}
