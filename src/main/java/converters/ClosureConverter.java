/*
 * FunctionConverter built from a one-argument Kotlin function passed to its superclass.
 */
package converters;

import kotlin.jvm.functions.Function1;

public final class ClosureConverter extends FunctionConverter {

  public ClosureConverter(Function1 function1) {
    super(function1);
  }
}
