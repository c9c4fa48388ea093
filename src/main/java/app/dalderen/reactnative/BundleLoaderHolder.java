/*
 * Supplies a React host with its JS bundle loader, packages, turbo-module delegate builder and
 * exception handling, drawing on the host handlers in bundleCandidates. createBundleLoader asks
 * those handlers in order for a bundle file path, then for an asset name, and falls back to
 * defaultBundleName. Each query passes the dev-support flag from getUseDevSupport. The context is
 * held weakly, so building a loader fails once it has been cleared. Instance exceptions go to
 * every handler, or are rethrown when there are none.
 */
package app.dalderen.reactnative;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate;
import com.facebook.react.runtime.ReactHostDelegate;

import expo.modules.core.interfaces.ReactNativeHostHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

public final class BundleLoaderHolder implements ReactHostDelegate {
    public final ArrayList loaderList;
    public final WeakReference contextRef;
    public final ReactPackageTurboModuleManagerDelegate.Builder bundleLoaderState;
    public final ArrayList bundleCandidates;
    public final String defaultBundleName;
    public final String bundleName;

    public BundleLoaderHolder(WeakReference contextRef, ArrayList loaderList, String bundleName, String defaultBundleName, ArrayList bundleCandidates) {
        this.contextRef = contextRef;
        this.loaderList = loaderList;
        this.bundleName = bundleName;
        this.defaultBundleName = defaultBundleName;
        // Each holder gets its own builder, and getTurboModuleManagerDelegateBuilder returns this
        // same instance on every call.
        this.bundleLoaderState = new DefaultTurboModuleManagerDelegate.Builder();
        this.bundleCandidates = bundleCandidates;
    }

    /** The first host handler that decides developer support decides it; a release build has none. */
    public final boolean getUseDevSupport() {
        // mapNotNull skips handlers that return null, so the next handler gets to decide; when no
        // handler decides, the result is false.
        Boolean decided = (Boolean) SequencesKt.firstOrNull(SequencesKt.mapNotNull(CollectionsKt.asSequence(this.bundleCandidates),
                handler -> ((ReactNativeHostHandler) handler).getUseDeveloperSupport()));
        return decided != null && decided;
    }

    @Override
    public String getJsMainModulePath() {
        return this.bundleName;
    }

    @Override
    public JSBundleLoader getJsBundleLoader() {
        return createBundleLoader();
    }

    @Override
    public List<ReactPackage> getReactPackages() {
        // The stored list itself is returned, so the host sees any later changes made to it.
        return this.loaderList;
    }

    @Override
    public ReactPackageTurboModuleManagerDelegate.Builder getTurboModuleManagerDelegateBuilder() {
        return this.bundleLoaderState;
    }

    @Override
    public void handleInstanceException(Exception error) {
        handleLoadFailure(error);
    }

    public final JSBundleLoader createBundleLoader() {
        // The weak reference is empty once the context has been collected, and then no loader can
        // be built.
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Unable to get concrete Context");
        } else {
            ArrayList candidates = this.bundleCandidates;
            // The sequence is lazy, so getUseDevSupport is recomputed for each handler queried.
            // The first non-null path wins: handlers returning null and then "/x.bundle" give
            // "/x.bundle".
            String filePath = (String) SequencesKt.firstOrNull(SequencesKt.mapNotNull(CollectionsKt.asSequence(candidates),
                    handler -> ((ReactNativeHostHandler) handler).getJSBundleFile(getUseDevSupport())));
            String bundleFile;
            if (filePath == null) {
                bundleFile = null;
            } else {
                bundleFile = filePath;
            }

            if (bundleFile != null) {
                return (JSBundleLoader)(bundleFile.startsWith("assets://") ? JSBundleLoader.Companion.createAssetLoader(context, bundleFile, true) : JSBundleLoader.Companion.createFileLoader(bundleFile));
            } else {
                JSBundleLoader.Companion loaderFactory = JSBundleLoader.Companion;
                String asset = (String) SequencesKt.firstOrNull(SequencesKt.mapNotNull(CollectionsKt.asSequence(candidates),
                        handler -> ((ReactNativeHostHandler) handler).getBundleAssetName(getUseDevSupport())));
                String assetName;
                if (asset == null) {
                    assetName = this.defaultBundleName;
                } else {
                    assetName = asset;
                }

                return loaderFactory.createAssetLoader(context, "assets://" + assetName, true);
            }
        }
    }

    /**
     * With no host handlers, the given error itself is rethrown; otherwise each handler is told.
     */
    public final void handleLoadFailure(Exception error) {
        try {
            ArrayList candidates = this.bundleCandidates;
            // With no handlers the error itself propagates; sneakyRethrow lets a checked Exception
            // out without wrapping it.
            if (candidates.isEmpty()) {
                throw error;
            }
            // getUseDevSupport is evaluated again for each handler that is notified.
            for (Object handler : candidates) {
                ((ReactNativeHostHandler) handler).onReactInstanceException(getUseDevSupport(), error);
            }
        } catch (Throwable thrown) {
            // Both the rethrown error and any exception a handler throws pass through here
            // unchanged.
            throw sneakyRethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the throwable propagates
        // as is; the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
