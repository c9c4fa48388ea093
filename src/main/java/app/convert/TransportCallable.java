/*
 * Runs one of two jobs chosen by kind, which each constructor fixes. With kind 0 it calls a module
 * function with its arguments and promise, turns any thrown error into a CodedException wrapped in
 * an ArgumentException, and then rejects the promise unless the a flag is set, in which case the
 * error is rethrown. With kind 1 it hands uri, target, payload and params to the transport's
 * sendRequest and returns the result. The four Object fields hold different types depending on
 * kind, and any throwable leaves invoke unchecked.
 */
package app.convert;

import common.PromiseRejector;

import app.dalderen.media.GlimMediaV2WireTransport;

import exceptions.ArgumentException;

import errors.AndroidException;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.exception.CodedException;
import expo.modules.kotlin.exception.UnexpectedException;
import expo.modules.kotlin.jni.PromiseImpl;

import java.io.Serializable;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TransportCallable implements Function0 {
    // 0: call a module function and settle its promise, otherwise: forward to the transport
    public final int kind;
    /**
     * Holds the SyncModuleFunction for kind 0 or the target String for kind 1.
     */
    public final Object moduleObject;
    /**
     * Holds the AppContext for kind 0 or the params Map for kind 1.
     */
    public final Object moduleRegistry;
    /**
     * Holds the PromiseImpl for kind 0 or the transport for kind 1.
     */
    public final Object owner;
    public final String uri;
    /**
     * Holds the Object[] arguments for kind 0 or the payload String for kind 1.
     */
    public final Serializable value;

    public TransportCallable(PromiseImpl promiseImpl, SyncModuleFunction syncModuleFunction, String uri, Object[] args, AppContext appContext) {
        this.kind = 0;
        this.owner = promiseImpl;
        this.moduleObject = syncModuleFunction;
        this.uri = uri;
        this.value = args;
        this.moduleRegistry = appContext;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    {
                        PromiseImpl promise = (PromiseImpl) this.owner;
                        SyncModuleFunction function = (SyncModuleFunction) this.moduleObject;
                        Object[] args = (Object[]) this.value;
                        AppContext appContext = (AppContext) this.moduleRegistry;
                        try {
                            // The function receives the promise, so any result reaches the caller
                            // through it; invoke itself returns Unit either way.
                            function.call(args, promise, appContext);
                        } catch (Throwable th) {
                            try {
                                // A CodedException is kept as it is. An AndroidException becomes
                                // ERR_UNSPECIFIED_ANDROID_EXCEPTION with its message and cause
                                // kept. Anything else is wrapped in an UnexpectedException.
                                CodedException codedException = !(th instanceof CodedException)
                                        ? th instanceof AndroidException
                                        ? new CodedException("ERR_UNSPECIFIED_ANDROID_EXCEPTION",
                                        ((AndroidException) th).getMessage(), ((AndroidException) th).getCause())
                                        : new UnexpectedException(th)
                                        : (CodedException) th;
                                // Thrown at once so the catch below handles it, carrying the
                                // function name and uri as context.
                                throw new ArgumentException(function.name, this.uri, codedException);
                            } catch (Throwable wrapped) {
                                // a promise that was already settled gets the error thrown instead
                                if (promise.a) {
                                    throw wrapped;
                                }
                                // The caught throwable is used directly when it is a
                                // CodedException; otherwise it goes through the same Android or
                                // unexpected mapping as above.
                                PromiseRejector.reject(promise,
                                        wrapped instanceof CodedException ? (CodedException) wrapped
                                        : wrapped instanceof AndroidException
                                        ? new CodedException("ERR_UNSPECIFIED_ANDROID_EXCEPTION",
                                        ((AndroidException) wrapped).getMessage(), ((AndroidException) wrapped).getCause())
                                        : new UnexpectedException(wrapped));
                            }
                        }
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        GlimMediaV2WireTransport transport = (GlimMediaV2WireTransport) this.owner;
                        String target = (String) this.moduleObject;
                        String payload = (String) this.value;
                        Map params = (Map) this.moduleRegistry;
                        // Whatever sendRequest returns becomes the result of invoke.
                        return GlimMediaV2WireTransport.sendRequest(transport, this.uri, target, payload, params);
                    }
            }
        } catch (Throwable thrown) {
            // Lets checked throwables escape a method that declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The argument order differs from the field layout: target goes to moduleObject and payload to
     * value.
     */
    public TransportCallable(GlimMediaV2WireTransport glimMediaV2WireTransport, String uri, String target, String payload, Map params) {
        this.kind = 1;
        this.owner = glimMediaV2WireTransport;
        this.uri = uri;
        this.moduleObject = target;
        this.value = payload;
        this.moduleRegistry = params;
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable propagate unchanged, and the return type
        // is never reached; callers write throw sneakyThrow(...) only to satisfy flow analysis.
        throw (T) thrown;
    }
}
