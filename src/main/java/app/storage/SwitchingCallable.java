/*
 * A Callable that returns source.get(). Kinds 0, 1 and 2, and any other kind, all reach the same
 * call, so kind does not change the result.
 */
package app.storage;

import java.util.concurrent.Callable;

import sources.ValueSource;

public final class SwitchingCallable
       implements Callable
{
  public final int kind;
  public final ValueSource source;

  public SwitchingCallable(ValueSource supplier, int id)
  {
    this.kind = id;
    this.source = supplier;
  }

  @Override
  public final Object call()
  {
    switch (this.kind)
    {
      case 0:
        return this.source.get();
      case 1:
        return this.source.get();
      case 2:
        return this.source.get();
    }
    return this.source.get();
  }
}
