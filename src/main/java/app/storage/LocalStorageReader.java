/*
 * Reads the values for a list of keys from the catalystLocalStorage table into an
 * insertion-ordered map while bounding the memory used. For each key, a first query measures the
 * value's byte length and charges it against a heap-derived budget. A second query then fetches
 * the value through a CursorWindow sized for it. All queries run inside one non-exclusive
 * transaction, which is marked successful only after every key is read. Missing keys map to null,
 * and a bad key, value or row count raises IOException.
 */
package app.storage;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class LocalStorageReader
{
  public static LinkedHashMap readAllItems(SQLiteDatabase storage, ArrayList keys) throws IOException {
    CursorWindow window;
    boolean transferred;
    long minBudget = 0L, maxBudget = 128L * 1024 * 1024;
    // For example, a max of 512 MiB, total of 256 MiB and free of 64 MiB leave 320 MiB still
    // obtainable, so the budget is 40 MiB.
    long maxRuntime = Runtime.getRuntime().maxMemory(), totalRuntime = Runtime.getRuntime().totalMemory(), freeRuntime = Runtime.getRuntime().freeMemory();
    // Total read budget: an eighth of the heap still available, capped at 128 MiB
    long budget = Math.min(maxBudget, Math.max(minBudget, (maxRuntime - totalRuntime + freeRuntime) / 8L));
    if(budget < minBudget || budget > maxBudget) throw new IOException("LOCAL_STORAGE_READ_BUDGET");

    LinkedHashMap result = new LinkedHashMap();
    // An empty key list returns an empty map without opening a transaction.
    if(keys.isEmpty()) return result;
    storage.beginTransactionNonExclusive();
    try {
      for (Iterator it = keys.iterator(); it.hasNext(); ) {
        String key = (String) it.next();
        if (key == null) throw new IOException("LOCAL_STORAGE_INVALID_KEY");
        // A repeated key is read only once; a missing key stored as null also counts as already
        // seen.
        if (result.containsKey(key)) continue;
        long size = 0L;
        boolean missing = false;
        // The CAST to BLOB makes SQLite's length() count bytes rather than characters.
        Cursor metadata = storage.rawQuery("SELECT length(CAST(value AS BLOB)) FROM catalystLocalStorage WHERE key=?", new String[]{key});
        try {
          if (!metadata.moveToFirst()) {
            result.put(key, null);
            missing = true;
          } else {
            if (metadata.isNull(0)) throw new IOException("LOCAL_STORAGE_INVALID_VALUE");
            size = metadata.getLong(0);
            if (metadata.moveToNext()) throw new IOException("LOCAL_STORAGE_DUPLICATE_KEY");
          }
        } catch (Throwable th) {
          if (metadata != null) {
            try {
              metadata.close();
            } catch (Throwable x) {
              th.addSuppressed(x);
            }
          }
          throw th;
        }
        // Closed here on success; the catch above closes it only on failure, so the cursor is
        // closed exactly once either way.
        metadata.close();
        if (missing) continue;
        // The budget shrinks with each value, so it caps the sum of all values read, not each one.
        // With 40 MiB, two 15 MiB values pass and a third is rejected with 10 MiB left.
        if (size < 0 || size > budget) throw new IOException("LOCAL_STORAGE_VALUE_EXCEEDS_SAFE_READ_MEMORY; source preserved");
        budget -= size;
        // The window is sized to the measured byte length plus 64 KiB of headroom.
        window = new CursorWindow("Corvana-bounded-storage-read", size + 64L * 1024L);
        transferred = false;
        try {
          Cursor row = storage.rawQuery("SELECT value FROM catalystLocalStorage WHERE key=?", new String[]{key});
          try {
            // setWindow exists only on SQLiteCursor, so any other cursor type is refused before
            // the window is attached.
            if (!(row instanceof SQLiteCursor)) throw new IOException("LOCAL_STORAGE_UNSUPPORTED_CURSOR");
            ((SQLiteCursor) row).setWindow(window);
            transferred = true;
            if (row.moveToFirst()) {
              // A row that is gone or NULL here, after being measured above, is reported as a
              // changed snapshot.
              if (row.isNull(0)) throw new IOException("LOCAL_STORAGE_SNAPSHOT_CHANGED");
              String value = row.getString(0);
              if (row.moveToNext()) throw new IOException("LOCAL_STORAGE_DUPLICATE_KEY");
              result.put(key, value);
            } else throw new IOException("LOCAL_STORAGE_SNAPSHOT_CHANGED");
          } catch (Throwable th) {
            if (row != null) {
              try {
                row.close();
              } catch (Throwable x) {
                th.addSuppressed(x);
              }
            }
            throw th;
          }
          row.close();
        } catch (Throwable th) {
          // Once attached, the window is owned and closed by the cursor
          if (!transferred) window.close();
          throw th;
        }
      }
      // This is reached only if every key succeeded; on any throw, endTransaction ends the
      // transaction without it being marked successful.
      storage.setTransactionSuccessful();
      return result;
    } finally {
      storage.endTransaction();
    }
  }
}
