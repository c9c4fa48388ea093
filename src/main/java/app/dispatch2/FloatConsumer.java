/*
 * Applies a stored float to a player or reports it to a listener. In accept, mode 0 sets the
 * player's volume and any other mode sets its playback speed; invoke ignores mode and always
 * reports the value through onVolumeChanged.
 */
package app.dispatch2;

import app.dispatch2.PlayerListener;
import app.tasks3.Listener;
import app.tasks3.SessionListener;

public final class FloatConsumer implements Listener, SessionListener {
    public final float value;
    public final int mode;

    public FloatConsumer(float value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public void accept(Object object) {
        switch (this.mode) {
            case 0: {
                float value = this.value;
                // The argument must be a Player; anything else throws ClassCastException.
                Player player = (Player)object;
                player.setVolume(value);
                return;
            }
            default: {
                float value = this.value;
                Player player = (Player)object;
                player.setPlaybackSpeed(value);
                return;
            }
        }
    }

    @Override
    public void invoke(Object object) {
        float value = this.value;
        PlayerListener listener = (PlayerListener)object;
        listener.onVolumeChanged(value);
    }
}
