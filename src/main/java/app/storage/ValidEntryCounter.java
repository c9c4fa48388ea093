/*
 * Counts how many tracks of a selection are excluded at the current moment and packs that count
 * into media3 fallback options.
 */
package app.storage;

import android.os.SystemClock;

import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public abstract class ValidEntryCounter
{
  public static LoadErrorHandlingPolicy.FallbackOptions countValid(ExoTrackSelection entries) {
    // elapsedRealtime counts milliseconds since boot, including sleep, and this one reading is
    // used for every track.
    long nowElapsedNanos = SystemClock.elapsedRealtime();
    int size = entries.length();
    int excludedCount = 0;
    
    for (int i = 0; i < size; i++) {
      if (entries.isTrackExcluded(i, nowElapsedNanos)) {
        excludedCount++;
      }
    }
    // The arguments are one location, none excluded, the track count and the excluded count; 4
    // tracks with 1 excluded give (1, 0, 4, 1).
    return new LoadErrorHandlingPolicy.FallbackOptions(1, 0, size, excludedCount);
  }
}
