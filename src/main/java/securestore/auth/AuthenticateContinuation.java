/*
 * Holds the suspended state of AuthenticationHelper method b. When resumed, invokeSuspend stores
 * the incoming result, sets label's high bit, and calls b again with this continuation.
 */
package securestore.auth;

import expo.modules.securestore.AuthenticationHelper;

public final class AuthenticateContinuation extends continuations.SuspendContinuation {
  public int label;
  public Object result;
  public final AuthenticationHelper helper;

  public AuthenticateContinuation(AuthenticationHelper authenticationHelper, continuations.SuspendContinuation completion) {
    super(completion);
    this.helper = authenticationHelper;
  }

  @Override
  public final Object invokeSuspend(Object obj) throws UserAuthenticationException {
    this.result = obj;
    this.label |= Integer.MIN_VALUE;
    return this.helper.b(null, false, null, this);
  }
}
