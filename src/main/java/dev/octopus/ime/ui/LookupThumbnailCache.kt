package dev.octopus.ime.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Thumbnails by URL, bounded by their bytes. Evicted and cleared bitmaps are never recycled, as a
 * view may still be showing them.
 */
internal class LookupThumbnailCache {
    private val bitmaps = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    fun get(url: String): Bitmap? = bitmaps.get(url)
    fun put(url: String, bitmap: Bitmap) { bitmaps.put(url, bitmap) }
    fun clear() = bitmaps.evictAll()
}
