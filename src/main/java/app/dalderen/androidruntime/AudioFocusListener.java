package app.dalderen.androidruntime;

import android.media.AudioManager;

import kotlin.jvm.functions.Function0;

/** Audio focus change listener for the audio engine or recording focus, dispatched by kind. */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * An AndroidAudioEngine when kind is 0. Any other kind treats it as a Function0 for recording
     * focus.
     */
    public final Object value;
    public final int kind;
    public AudioFocusListener(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
    /**
     * focusChange is the AudioManager code, passed on unchanged.
     */
    @Override public final void onAudioFocusChange(int focusChange) {
        if (kind == 0) {
            AndroidAudioEngine.onFocusChanged(focusChange, (AndroidAudioEngine) value);
        } else {
            RecordingAudioFocus.onFocusChange((Function0) value, focusChange);
        }
    }
}
