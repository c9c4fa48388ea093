/*
 * Holds numeric resource ids as static fields, here the GlimShareWindow style.
 */
package app.dalderen.accountcrypto;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class style {
        public static int GlimShareWindow = 2132017485;

        private style() {
        }
    }
}
