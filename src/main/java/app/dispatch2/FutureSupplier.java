/*
 * Supplies a Guava ListenableFuture each time run is called, as WeakSessionCallable does.
 */
package app.dispatch2;

import com.google.common.util.concurrent.ListenableFuture;

public interface FutureSupplier {
    ListenableFuture run();
}
