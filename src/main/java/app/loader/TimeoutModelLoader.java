/*
 * Turns a UrlModel into load data that carries a timeout read from the request options. When a
 * PipelineConfig is given, equal models are deduplicated through its LRU cache, so later requests
 * reuse the first instance. The lookup key is drawn from BrowserAction's pool and returned to it
 * after the lookup.
 */
package app.loader;

import cache.LruCache;

import java.util.ArrayDeque;

import model.BrowserAction;
import model.LoadData;
import model.ModelLoader;
import model.ModelLruCache;
import model.UrlModel;

import options.AudioFocusListener;
import options.ElapsedClock;

import pipeline.PipelineConfig;

public final class TimeoutModelLoader implements ModelLoader {
    /**
     * Option key created with 2500 and a string name; buildLoadData reads its value as an Integer.
     */
    public static final AudioFocusListener TIMEOUT = AudioFocusListener.create(2500, "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout");
    public final PipelineConfig delegate;

    public TimeoutModelLoader(PipelineConfig concreteLoader) {
        this.delegate = concreteLoader;
    }

    @Override // model.ModelLoader
    public final boolean handles(Object obj) {
        UrlModel urlModel = (UrlModel) obj;
        // Accepts every model; an argument that is not a UrlModel fails the cast first.
        return true;
    }

    @Override // model.ModelLoader
    public final LoadData buildLoadData(Object obj, int i, int i2, ElapsedClock options) {
        UrlModel urlModel = (UrlModel) obj;
        PipelineConfig pipelineConfig = this.delegate;
        if (pipelineConfig != null) {
            // Reuse an equal cached model instance, or cache this one.
            LruCache cache = (ModelLruCache) pipelineConfig.cache;
            BrowserAction key = BrowserAction.obtain(urlModel);
            Object cached = cache.get(key);
            ArrayDeque pool = BrowserAction.pool;
            synchronized (pool) {
                // The lookup key goes back to the shared pool under its lock, so a separate key is
                // obtained for put rather than storing the pooled one.
                pool.offer(key);
            }
            UrlModel cachedModel = (UrlModel) cached;
            if (cachedModel == null) {
                cache.put(BrowserAction.obtain(urlModel), urlModel);
            } else {
                urlModel = cachedModel;
            }
        }
        // The options must hold a non-null Integer for TIMEOUT, or unboxing throws.
        int intValue = ((Integer) options.get(TIMEOUT)).intValue();
        return new LoadData(urlModel, new com.bumptech.glide.load.data.j_2(urlModel, intValue));
    }
}
