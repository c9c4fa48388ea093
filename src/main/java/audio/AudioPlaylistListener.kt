/*
 * Turns player callbacks into state on an AudioPlaylist and follow-up work launched on
 * playlist.v0. Playing changes update x0 and call u0, but pauses caused by the ended or buffering
 * state skip the A0 update and the launch. Track changes are found by comparing the player's
 * current media item index with C0, which holds the last reported index.
 */
package audio

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import app.contacts.tasks.AudioFocusListener
import expo.modules.audio.AudioPlaylist
import kotlinx.coroutines.launch
import playback.ActionDispatcher
import playback.DiagnosticRecorder
import playback.PlaybackFailure

class AudioPlaylistListener(private val playlist: AudioPlaylist) : DiagnosticRecorder {
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    val player = playlist.X

    playlist.x0 = isPlaying
    playlist.u0?.invoke(isPlaying)

    // Media3 playbackState 4 is STATE_ENDED and 2 is STATE_BUFFERING, so a stop from reaching the
    // end or from rebuffering leaves A0 unchanged.
    val isActive =
      !isPlaying &&
          ((player as ExoPlayer).playbackState == 4 || player.playbackState == 2)
    if (!isActive) {
      playlist.A0 = isPlaying
    }

    if (isActive) {
      return
    }

    playlist.v0.launch(block = VideoScreenClickListener(playlist, isPlaying, null))
  }

  override fun onIsLoadingChanged(isLoading: Boolean) {
    playlist.v0.launch(block = CallActivityButtonClickListener(playlist, null, 0))
  }

  override fun onPlaybackStateChanged(state: Int) {
    // True only on entering state 4, so a repeated 4 while z0 already holds 4 gives false.
    val hasFinishedPlaying = state == 4 && playlist.z0 != 4
    playlist.z0 = state

    if (hasFinishedPlaying) {
      playlist.A0 = false
    }

    playlist.v0.launch(block = VideoScreenClickListener(hasFinishedPlaying, playlist, null))
  }

  override fun onPlayerError(error: PlaybackFailure) {
    playlist.v0.launch(block = AudioFocusListener(playlist, error, null, 2))
  }

  override fun onMediaItemTransition(reason: Int, mediaItem: MediaItem?) {
    val sharedRef = playlist.v0
    val newIndex = (playlist.X as ExoPlayer).currentMediaItemIndex
    val previousIndex = playlist.C0

    if (newIndex != previousIndex) {
      val trackChangedParams =
        mapOf(
          "previousIndex" to previousIndex,
          "currentIndex" to newIndex)
      playlist.i(arrayOf(trackChangedParams), "trackChanged")
      sharedRef.launch(block = CallActivityButtonClickListener(playlist, null, 3))
      playlist.C0 = newIndex
    }
    // Runs on every transition, whether or not the index changed.
    sharedRef.launch(block = CallActivityButtonClickListener(playlist, null, 1))
  }

  override fun onPositionDiscontinuity(
    reason: Int,
    oldPosition: ActionDispatcher,
    newPosition: ActionDispatcher
  ) {
    // Reason 1 is Media3's seek discontinuity, and other reasons launch nothing.
    if (reason == 1) {
      playlist.v0.launch(block = AudioFocusListener(playlist, newPosition, null, 3))
    }
  }
}
