/*
 * Holds the suspended state of SecureStoreModule.readJSONEncodedItem, with public name and options
 * fields. On resume it records the result, sets label's high bit, and re-enters that method with
 * itself.
 */
package securestore.auth;

import expo.modules.securestore.SecureStoreModule;
import expo.modules.securestore.SecureStoreOptions;

import kotlin.coroutines.Continuation;

public final class ReadJsonEncodedItemContinuation extends continuations.SuspendContinuation {
  public String name;
  public SecureStoreOptions options;
  public Object result;
  public int label;
  public final SecureStoreModule module;

  public ReadJsonEncodedItemContinuation(SecureStoreModule secureStoreModule, Continuation continuation) {
    super(continuation);
    this.module = secureStoreModule;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.result = obj;
    this.label |= Integer.MIN_VALUE;
    return this.module.readJSONEncodedItem(null, null, null, this);
  }
}
