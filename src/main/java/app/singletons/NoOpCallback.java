/*
 * Implements Callback while declaring no members of its own.
 */
package app.singletons;

import callbacks.Callback;

public final class NoOpCallback implements Callback {
}
