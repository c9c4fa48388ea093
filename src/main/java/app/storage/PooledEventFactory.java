/*
 * Hands out a PooledEvent, reusing one from PooledEvent.POOL when it yields one and creating a new
 * one otherwise. Every listed field is then overwritten with the caller's values and the current
 * uptime.
 */
package app.storage;

import android.os.SystemClock;

import events.EventType;
import events.PooledEvent;

public abstract class PooledEventFactory
{
  public static PooledEvent obtain(int frequency, int priority, EventType type, float value1, float value2, float value3, float value4, int value5, int value6, int value7, int value8)
  {
    Object pooledEvent = PooledEvent.POOL.acquire();
    if (pooledEvent == null)
    {
      pooledEvent = new PooledEvent();
    }
    PooledEvent event = (PooledEvent)pooledEvent;
    // uptimeMillis counts milliseconds since boot, excluding deep sleep; the same reading is
    // passed to init and stored in timestamp.
    long timeNanos = SystemClock.uptimeMillis();
    event.init(frequency, priority, timeNanos);
    event.type = type;
    event.firstFloat = value1;
    event.secondFloat = value2;
    event.thirdFloat = value3;
    event.fourthFloat = value4;
    event.firstInt = value5;
    event.secondInt = value6;
    event.thirdInt = value7;
    event.fourthInt = value8;
    event.timestamp = timeNanos;
    return event;
  }
}
