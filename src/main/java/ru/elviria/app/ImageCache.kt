/*
 * Bounded in-memory cache of decoded images keyed by URL, used by RadarModel.fetchImage. It is an
 * LruCache sized by bitmap bytes: an eighth of the heap, so the least recently used images go
 * first when it is full.
 */
package ru.elviria.app

import android.graphics.Bitmap
import android.util.LruCache

class ImageCache(maxBytes: Int = (Runtime.getRuntime().maxMemory() / 8).toInt()) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
