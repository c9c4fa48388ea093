/*
 * Chooses how media store Uris are loaded from a File-model loader and a Uri-model loader. It
 * claims a Uri only on API 29 and later, when MediaStoreUtil recognises it as a media store Uri.
 * For each request it pairs a MediaErrorListener keyed on the Uri with a SupplierDispatcher that
 * carries both loaders and the request values.
 */
package app.loader;

import model.LoadData;
import model.ModelLoader;

import support.MediaStoreUtil;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import keys.MediaErrorListener;

import options.ElapsedClock;

public final class MediaStoreUriLoader implements ModelLoader {
    public final Context context;
    public final Class dataClass;
    public final ModelLoader fileLoader;
    public final ModelLoader uriLoader;

    public MediaStoreUriLoader(Context context, ModelLoader fileLoader, ModelLoader uriLoader, Class cls) {
        // Keeps the application context rather than the caller's context, so the loader does not
        // hold onto a shorter-lived one.
        this.context = context.getApplicationContext();
        this.fileLoader = fileLoader;
        this.uriLoader = uriLoader;
        this.dataClass = cls;
    }

    @Override // model.ModelLoader
    public final boolean handles(Object obj) {
        Uri uri = (Uri) obj;
        // Below API 29 it returns false for every Uri.
        return Build.VERSION.SDK_INT >= 29 && MediaStoreUtil.isMediaStoreUri(uri);
    }

    @Override // model.ModelLoader
    public final LoadData buildLoadData(Object obj, int i, int i2, ElapsedClock options) {
        Uri uri = (Uri) obj;
        MediaErrorListener mediaErrorListener = new MediaErrorListener(uri);
        Object projection = SupplierDispatcher.projection;
        Context context = this.context;
        ModelLoader fileLoader = this.fileLoader;
        ModelLoader uriLoader = this.uriLoader;
        Uri uri2 = uri;
        // Both loaders, the Uri, the two int arguments, the options and the data class are passed
        // unchanged to the dispatcher.
        SupplierDispatcher factory = new SupplierDispatcher(context, fileLoader, uriLoader, uri2, i, i2, options, this.dataClass);
        return new LoadData(mediaErrorListener, factory);
    }
}
