/*
 * Holds the three HTTP method names POST, PUT and PATCH.
 */
package fetch;

public abstract class RequestMethods {
   public static final String[] bodyMethods = new String[]{"POST", "PUT", "PATCH"};
}
