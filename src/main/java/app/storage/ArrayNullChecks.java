/*
 * Throws NullPointerException naming the first null index among the first count slots of the
 * array; a count of zero checks nothing.
 */
package app.storage;

public abstract class ArrayNullChecks
{
  public static void checkNoNulls(int count, Object[] array) {
    for (int i = 0; i < count; i++) {
      if (array[i] == null) {
        throw new NullPointerException("at index " + i);
      }
    }
  }
}
