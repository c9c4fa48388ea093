/*
 * FunctionConverter built from a one-argument Kotlin function passed to its superclass.
 */
package converters;

import kotlin.jvm.functions.Function1;

public final class LambdaConverter extends FunctionConverter {
  public LambdaConverter(Function1 function1) {
    super(function1);
  }
}
