package app.dalderen.reactnative;

import Zd.r_2;

import android.content.Context;

import com.facebook.react.bridge.JSBundleLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import n5.s_2;

public final class BundleLoaderHolder {
    public final ArrayList loaderList;
    public final WeakReference contextRef;
    public final s_2 bundleLoaderState;
    public final ArrayList bundleCandidates;
    public final String defaultBundleName;

    public BundleLoaderHolder(WeakReference contextRef, ArrayList loaderList, String bundleName, String defaultBundleName, ArrayList bundleCandidates) {
        this.contextRef = contextRef;
        this.loaderList = loaderList;
        this.defaultBundleName = defaultBundleName;
        this.bundleLoaderState = new u5.d_2();
        this.bundleCandidates = bundleCandidates;
    }

    /**
     * Fails with IllegalStateException once the weakly held Context has been cleared.
     */
    public final JSBundleLoader createBundleLoader() {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Unable to get concrete Context");
        } else {
            ArrayList candidates = this.bundleCandidates;
            // First pass over the candidates: a hit decides the loader directly.
            String filePath = (String) Yd.k_2.f(Yd.k_2.l(uc.j_2.u(candidates), new Bb.b_2(8, this)));
            String bundleFile;
            if (filePath == null) {
                bundleFile = null;
            } else {
                bundleFile = filePath;
            }

            if (bundleFile != null) {
                return (JSBundleLoader)(r_2.p(bundleFile, "assets://", false) ? JSBundleLoader.Companion.createAssetLoader(context, bundleFile, true) : JSBundleLoader.Companion.createFileLoader(bundleFile));
            } else {
                JSBundleLoader.Companion loaderFactory = JSBundleLoader.Companion;
                // Second pass over the same candidates: its hit only names the asset.
                String asset = (String) Yd.k_2.f(Yd.k_2.l(uc.j_2.u(candidates), new Bb.b_2(7, this)));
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
     * Every path through this method ends in a throw. With no candidates, the given error itself
     * is rethrown.
     */
    public final void handleLoadFailure(Exception error) {
        try {
            ArrayList candidates = this.bundleCandidates;
            if (candidates.isEmpty()) {
                throw error;
            }
            Iterator iterator = candidates.iterator();
            if (!iterator.hasNext()) {
                return;
            }
            if (iterator.next() == null) {
                Yd.k_2.f(Yd.k_2.l(uc.j_2.u(candidates), new Bb.b_2(6)));
                throw null;
            }
            // A non-null entry never has the handler type, so its cast fails.
            throw new ClassCastException();
        } catch (Throwable thrown) {
            // Whatever was thrown passes through unwrapped, whether checked or unchecked.
            throw sneakyRethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
