package securestore.auth;

import expo.modules.kotlin.exception.CodedException;

/**
 * Thrown when the user could not be authenticated.
 */
public final class UserAuthenticationException extends CodedException {
  public UserAuthenticationException(String message) {
    // A null message becomes "unknown"; no cause is attached.
    super("Could not Authenticate the user: " + (message == null ? "unknown" : message), null);
  }
}
