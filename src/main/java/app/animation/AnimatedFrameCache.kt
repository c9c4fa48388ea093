/*
 * Serves animation frames at a size derived from the requested bounds, backed by an
 * AnimationCache. Between uses, that cache is parked in the shared AnimationRegistry.cacheMap
 * under cacheKey. getCache lazily takes it out of that map or builds a new one. getFrame and
 * setBounds work through the cache, and saveCache hands it back to the map and clears the local
 * field, so the next getCache reclaims it. getFrame also feeds AnimationStats with per-result
 * counters and registers this animation there once.
 */
package app.animation

import app.animation.cache.AnimationCache
import app.animation.cache.AnimationRegistry
import app.animation.cache.AnimationStats
import app.animation.cache.CacheEntry
import app.animation.cache.FrameResult
import app.animation.callbacks.FrameCallback
import app.animation.callbacks.FrameListener
import app.animation.frames.FrameInfo
import app.errors.IllegalStateFault
import app.gif.GifFrameRenderer
import app.media.codec.MediaCodecWrapper
import app.pipeline.PipelineConfig
import app.references.MediaErrorListener
import java.util.Date
import java.util.concurrent.TimeUnit

class AnimatedFrameCache(
    cacheKey: String?,
    val frameHolders: PipelineConfig,
    val frameInfo: FrameInfo,
    val cacheCapacity: AnimationRegistry,
    val useCache: Boolean,
) : AnimationBackend {
    /**
     * Null until getCache runs and again after saveCache; only getCache fills it.
     */
    var cache: AnimationCache? = null

    /**
     * Falls back to this object's hashCode as text when no key is passed.
     */
    val cacheKey: String = cacheKey ?: hashCode().toString()
    /**
     * Intrinsic size is read from the GIF behind the renderer; the cast throws ClassCastException
     * if the renderer is of another type.
     */
    val width = (frameHolders.renderer as GifFrameRenderer).gifImage.getWidth()
    val height = (frameHolders.renderer as GifFrameRenderer).gifImage.getHeight()
    val intrinsicFrameDuration: Int
    var framesToNextCache: Int
    val animationKey: AnimationListener

    init {
        // The average per-frame time is totalDurationMs divided by the frame count, floored at 1
        // ms, and 1000 is divided by it. For example, 2000 ms over 20 frames gives 100 ms and a
        // result of 10. 3000 ms over 2 frames gives 1500 ms, and 1000/1500 truncates to 0, which
        // the check below raises to 1.
        intrinsicFrameDuration = (TimeUnit.SECONDS.toMillis(1) / ((frameHolders.renderer as GifFrameRenderer).totalDurationMs / frameHolders.getFrameCount()).coerceAtLeast(1)).let {
            if (it < 1L) {
                1L
            } else {
                it
            }
        }.toInt()
        framesToNextCache = intrinsicFrameDuration
        // This listener is the key under which getFrame registers the animation in
        // AnimationStats.animations.
        animationKey = AnimationListener(this)
    }

    fun computeTargetSize(w: Int, h: Int): Size {
        var targetWidth = width
        var targetHeight = height
        if (!useCache) {
            return Size(targetWidth, targetHeight) // Вернётся текущий width и height
        }

        // Downscale to the requested bounds, keeping the aspect ratio
        if (w < width || h < height) {
            // The intrinsic width-to-height ratio is multiplied for a bounded height and divided
            // for a bounded width.
            val aspectRatio = targetWidth.toDouble() / targetHeight
            // Take an intrinsic size of 400x200 (ratio 2.0). A request of 200x100 takes the width
            // branch and yields 200x100. A request of 100x150 takes this height branch and yields
            // 300x150. The requested side is first capped at the intrinsic one, and results are
            // truncated by toInt.
            if (h > w) {
                var boundedHeight = h
                if (h > height) {
                    boundedHeight = height
                }
                targetWidth = (boundedHeight * aspectRatio).toInt()
                targetHeight = boundedHeight
            } else {
                var boundedWidth = w
                if (w > width) {
                    boundedWidth = width
                }
                targetHeight = (boundedWidth / aspectRatio).toInt()
                targetWidth = boundedWidth
            }
        }

        return Size(targetWidth, targetHeight)
    }

    /**
     * Goes through getCache before saving, so a cache exists to store even if no frame was ever
     * drawn.
     */
    override fun release() {
        getCache()
        saveCache()
    }

    fun getCache(): AnimationCache? {
        if (this.cache == null) {
            val registry = this.cacheCapacity
            val key = this.cacheKey
            val cacheMap = AnimationRegistry.cacheMap
            // Lookup and removal happen together under the map's lock, so one entry is handed to
            // one instance; the entry's date is dropped.
            val reused = synchronized(cacheMap) {
                val entry = cacheMap[key]
                if (entry != null) {
                    cacheMap.remove(key)
                    entry.cache
                } else {
                    null
                }
            }
            // A new cache gets a StateTracker over the registry executor, plus the registry's
            // frameFactory and cacheLimit.
            this.cache = reused ?: AnimationCache(
                registry.frameFactory,
                this.frameInfo,
                StateTracker(registry.executor, 1),
                this.frameHolders,
                registry.cacheLimit
            )
        }
        return this.cache
    }

    override fun getFrame(frameIndex: Int, width: Int, height: Int): MediaErrorListener? {
        val size = this.computeTargetSize(width, height)
        val cache = this.getCache()

        val frame: MediaCodecWrapper?
        if (cache != null) {
            val targetWidth = size.width
            val targetHeight = size.height
            // frameIndexMap translates the caller's index to a slot in cache.frames; an unmapped
            // index is rendered directly from the caller's index below.
            val mappedIndex = cache.frameIndexMap[frameIndex]
            if (mappedIndex != null) {
                cache.currentIndex = mappedIndex
                var holder = cache.frames[mappedIndex]
                // A released holder, or one whose reference is no longer valid, counts as absent
                // and forces a render.
                if (holder == null || holder.isReleased || !holder.reference.isValid()) {
                    holder = null
                }
                if (holder != null) {
                    val tracker = cache.indexTracker
                    val start = cache.startIndex
                    // The window end is startIndex plus windowSize passed through tracker.wrap. If
                    // the end does not land above start, the range splits; for example, start 8,
                    // end 2 and maxIndex 9 accept 8, 9, 0, 1 and 2.
                    val end = tracker.wrap(cache.windowSize + start)
                    // The cached window may wrap around the end of the frame range
                    val insideWindow = if (start < end) {
                        start <= mappedIndex && mappedIndex <= end
                    } else {
                        start <= mappedIndex && mappedIndex <= tracker.maxIndex || mappedIndex >= 0 && mappedIndex <= end
                    }
                    // Only hits inside the window trigger prepareFrames; a hit outside returns the
                    // cached frame without preparing.
                    if (insideWindow) {
                        cache.prepareFrames(targetWidth, targetHeight)
                    }
                    // The caller gets a clone of the stored reference wrapped as a SUCCESS result,
                    // and the cached holder stays in place.
                    frame = MediaCodecWrapper(16, holder.reference.clone(), FrameResult.SUCCESS)
                } else {
                    // On a miss, preparation for the target size is requested before the slot
                    // itself is rendered.
                    cache.prepareFrames(targetWidth, targetHeight)
                    frame = cache.renderFrame(mappedIndex)
                }
            } else {
                frame = cache.renderFrame(frameIndex)
            }
        } else {
            frame = null
        }

        // For statistics
        if (frame != null) {
            val animation = this.animationKey
            val animations = AnimationStats.animations
            // Each animation is registered once, with 20% of its frame count truncated; for
            // example, 47 frames gives 9.
            if (!animations.contains(animation)) {
                animations[animation] = (animation.frameCount * 0.2f).toInt()
            }
            // Ordinals 0, 1 and 2 feed the hit, miss and failure counters; any other ordinal
            // throws IllegalStateFault.
            when ((frame.kind as FrameResult).ordinal) {
                0 -> AnimationStats.hitCount.incrementAndGet()
                1 -> AnimationStats.missCount.incrementAndGet()
                2 -> AnimationStats.failureCount.incrementAndGet()
                else -> throw IllegalStateFault(0)
            }
        }

        return frame?.value as MediaErrorListener?
    }

    override fun setBounds(w: Int, h: Int) {
        // Non-positive requested or intrinsic sizes skip preparation entirely.
        if (w > 0 && h > 0 && this@AnimatedFrameCache.width > 0 && this@AnimatedFrameCache.height > 0) {
            val size = this.computeTargetSize(w, h)
            this.getCache()?.prepareFrames(size.width, size.height)
        }
    }

    override fun saveCache() {
        val cache = getCache()
        if (cache != null) {
            // Stored with the current time; any entry already under the same key is replaced.
            AnimationRegistry.cacheMap[this.cacheKey] = CacheEntry(
                cache,
                Date()
            )
        }

        // Cleared even when nothing was stored, so the next getCache looks in the registry again.
        this.cache = null
    }

    override fun prepareFrame(
        bitmapFramePreparer: AudioEngineRunnable,
        listener: FrameListener,
        callback: FrameCallback,
        frameNumber: Int,
    ) {}
}
