/*
 * Lets one listener class serve two audio engine error paths: kind 0 forwards errors to the alert
 * handler, and other kinds release the ring player.
 */
package app.dalderen.androidruntime;

import android.media.MediaPlayer;

/** MediaPlayer error listener for the audio engine's players, dispatched by kind. */
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final AndroidAudioEngine engine;
    public final int kind;
    public PlayerErrorListener(int kind, AndroidAudioEngine engine) {
        this.kind = kind;
        this.engine = engine;
    }
    @Override public final boolean onError(MediaPlayer player, int what, int extra) {
        // The returned boolean tells MediaPlayer whether the error was handled.
        return kind == 0 ? AndroidAudioEngine.onAlertError(engine, player, what, extra)
                : AndroidAudioEngine.releaseRingPlayerOnError(engine, player, what, extra);
    }
}
