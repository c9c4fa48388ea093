/*
 * Function0 that returns the result of one of four static ExpoFetchModule accessors for the stored
 * module, picked by variant: 0 gives c, 1 gives b, 2 gives a, and any other value gives d.
 */
package fetch;

import expo.modules.fetch.ExpoFetchModule;

import kotlin.jvm.functions.Function0;

public final class FetchModuleAccessor implements Function0 {
  public final int variant;
  public final ExpoFetchModule module;

  public FetchModuleAccessor(ExpoFetchModule module, int variant) {
    this.variant = variant;
    this.module = module;
  }

  @Override
  public final Object invoke() {
    switch(this.variant) {
      case 0:
        return ExpoFetchModule.c(this.module);
      case 1:
        return ExpoFetchModule.b(this.module);
      case 2:
        return ExpoFetchModule.a(this.module);
      default:
        return ExpoFetchModule.d(this.module);
    }
  }
}
