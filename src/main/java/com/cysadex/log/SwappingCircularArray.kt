package com.cysadex.log

/**
 * Class which wraps a circular array so that it can be safely written to
 * and iterated without blocking.
 */
class SwappingCircularArray<E>(private val capacity: Int) : Iterable<E> {

    private var cachedArray: CircularArray<E>? = null

    private var array = CircularArray<E>(capacity)

    @Synchronized
    fun isWrapped(): Boolean {
        return array.isWrapped
    }

    @Synchronized
    fun add(elt: E): E? {
        return array.add(elt)
    }

    @Synchronized
    override fun iterator(): Iterator<E> {
        val arr: CircularArray<E>

        // Swap the array and cached array, reusing the cached one for new writes
        arr = array

        if (cachedArray == null) {
            cachedArray = CircularArray(capacity)
        }

        array = cachedArray!!
        array.reset()

        // The returned array becomes the spare, and the next iterator() call resets it, so
        // iteration must finish before then.
        cachedArray = arr

        return arr.CircularIterator()
    }
}
