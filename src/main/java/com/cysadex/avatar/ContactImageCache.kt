package com.cysadex.avatar

import android.graphics.drawable.Drawable

/**
 * Thread-safe least-recently-used cache of contact images, keyed by the loader's contact
 * identifier. At most maxSize entries are kept, default pictures included. When full, the least
 * recently used entry holding a default picture goes first, since it costs no decode to rebuild;
 * otherwise the least recently used entry goes.
 */
class ContactImageCache<T>(private val maxSize: Int) {

    // Access order, so iteration runs from the least to the most recently used entry.
    private val cache = LinkedHashMap<T?, ExpirableDrawable>(maxSize, 0.75f, true)
    private val defaultPictures = ArrayList<Drawable>()

    @Synchronized
    fun setDefaultPictures(unknownPicture: Drawable, groupContactPicture: Drawable, maxContactPicture: Drawable) {
        defaultPictures.clear()
        defaultPictures.add(unknownPicture)
        defaultPictures.add(groupContactPicture)
        defaultPictures.add(maxContactPicture)
    }

    @Synchronized
    fun synchronizedGet(id: T?): ExpirableDrawable? = cache[id]

    @Synchronized
    fun synchronizedPut(id: T?, drawable: Drawable) {
        // A new entry replaces any expired one for the same id.
        cache.remove(id)
        if (cache.size >= maxSize) {
            val victim = cache.entries.firstOrNull { entry -> defaultPictures.any { it === entry.value.drawable } }
                ?: cache.entries.first()
            cache.remove(victim.key)
        }
        cache[id] = ExpirableDrawable(drawable)
    }

    @Synchronized
    fun clear() {
        cache.clear()
    }

    /**
     * Marks every cached image expired: it is still shown, but is loaded again on its next use.
     */
    @Synchronized
    fun expire() {
        cache.values.forEach { it.expire() }
    }
}
