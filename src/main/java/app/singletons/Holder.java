/*
 * Exposes one shared NoOpCallback, created when the class loads.
 */
package app.singletons;

public abstract class Holder {
    public static final NoOpCallback instance = new NoOpCallback();
}
