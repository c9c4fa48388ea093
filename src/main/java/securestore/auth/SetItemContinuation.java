/*
 * Holds the suspended state of SecureStoreModule.setItemImpl, with public fields for a key name,
 * value, service, preferences, options and an authentication flag. On resume it records the
 * result, sets label's high bit, and re-enters setItemImpl with itself.
 */
package securestore.auth;

import android.content.SharedPreferences;

import expo.modules.securestore.SecureStoreModule;
import expo.modules.securestore.SecureStoreOptions;

import kotlin.coroutines.Continuation;

public final class SetItemContinuation extends continuations.SuspendContinuation {
  public Object result;
  public int label;
  public final SecureStoreModule module;
  public boolean useAuthentication;
  public String service;
  public String keyName;
  public String value;
  public SharedPreferences prefs;
  public SecureStoreOptions options;

  public SetItemContinuation(SecureStoreModule secureStoreModule, Continuation continuation) {
    super(continuation);
    this.module = secureStoreModule;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.result = obj;
    this.label |= Integer.MIN_VALUE;
    return this.module.setItemImpl(null, null, null, false, this);
  }
}
