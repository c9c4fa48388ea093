/*
 * Passes one WireField to each StorageListener in a public list, which starts with a single
 * LockFileListener built from the given context and lock file.
 */
package app.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import wire.WireField;

public final class CompositeListenerDispatcher implements StorageListener
{
  public final ArrayList listeners = new ArrayList();

  public CompositeListenerDispatcher(Context context, LockFile lockFile)
  {
    listeners.add(new LockFileListener(context, lockFile));
  }

  @Override
  public final void dispatch(WireField type)
  {
    Iterator<StorageListener> iterator = listeners.iterator();
    // Listeners run in list order. An exception from one skips the rest, and changing the list
    // mid-loop makes the iterator throw ConcurrentModificationException.
    while (iterator.hasNext()) {
      StorageListener listener = iterator.next();
      listener.dispatch(type);
    }
  }
}
