/*
 * Helpers for the catalystLocalStorage key-value table: building an IN clause of bind markers,
 * deep-merging JSON objects, and writing one item merged with its stored value.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalStorageSql
{
  /**
   * Count 3 yields "key IN (?, ?, ?)", count 0 yields "key IN ()", and a negative count fails on
   * the array size.
   */
  public static String placeholders(int count) {
    String[] placeholders = new String[count];
    Arrays.fill(placeholders, "?");
    return "key IN (" + TextUtils.join(", ", placeholders) + ")";
  }

  // Deep-merges source into target; nested objects present on both sides are merged recursively
  public static void mergeJson(JSONObject target, JSONObject source) throws JSONException {
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject sourceChild = source.optJSONObject(key);
      JSONObject targetChild = target.optJSONObject(key);
      // If either side is not a JSON object, the source value replaces the target's. For example,
      // {"a":{"x":1}} merged with {"a":{"y":2},"b":3} becomes {"a":{"x":1,"y":2},"b":3}.
      if ((sourceChild == null) || (targetChild == null)) {
        target.put(key, source.get(key));
      } else {
        mergeJson(targetChild, sourceChild);
        target.put(key, targetChild);
      }
    }
  }

  public static boolean upsertItem(SQLiteDatabase storage, String key, String value) throws JSONException {
    Cursor cursor = storage.query("catalystLocalStorage", new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
    String oldValue;
    try {
      if (cursor.moveToFirst()) {
        oldValue = cursor.getString(0);
      } else {
        oldValue = null;
      }
    } finally {
      cursor.close();
    }
    // When a row exists, both the old and new values must parse as JSON objects, or JSONException
    // is thrown before anything is written.
    if (oldValue != null) {
      JSONObject old = new JSONObject(oldValue);
      mergeJson(old, new JSONObject(value));
      value = old.toString();
    }
    ContentValues contentValues = new ContentValues();
    contentValues.put("key", key);
    contentValues.put("value", value);
    // Conflict algorithm 5 is CONFLICT_REPLACE, so an existing row for the key is overwritten; a
    // return of -1 means the insert failed.
    return ((-1L) != storage.insertWithOnConflict("catalystLocalStorage", null, contentValues, 5));
  }
}
