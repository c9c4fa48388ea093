package app.storage;

import android.os.SystemClock;

import selection.EntryList;
import stats.EntryStats;

public abstract class ValidEntryCounter
{
  public static EntryStats countValid(EntryList entries) {
    // Reads the clock once so every entry is judged against the same instant.
    long nowElapsedNanos = SystemClock.elapsedRealtime();
    int size = entries.length();
    int validCount = 0;
    
    for (int i = 0; i < size; i++) {
      if (entries.isValid(i, nowElapsedNanos)) {
        validCount++;
      }
    }
    return new EntryStats(1, 0, size, validCount);
  }
}
