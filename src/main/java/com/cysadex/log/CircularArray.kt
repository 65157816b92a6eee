/*
 * Fixed-size ring buffer in which add overwrites the slot at the write position and returns its
 * old value. Iteration yields entries from oldest to newest.
 */
package com.cysadex.log

import java.util.NoSuchElementException

class CircularArray<E>(capacity: Int) : Iterable<E> {
    private val array = arrayOfNulls<Any>(capacity)
    private var pointer = 0

    var isWrapped: Boolean = false
        private set

    /**
     * Returns null for a slot that has never been written. After wrapping, it returns the entry
     * being evicted.
     */
    fun add(item: E): E? {
        @Suppress("unchecked_cast")
        val previous = array[pointer] as E
        array[pointer] = item
        pointer++

        if (pointer >= array.size) {
            // Wrap around
            isWrapped = true
            pointer = 0
        }
        return previous
    }

    override fun iterator(): Iterator<E> {
        return CircularIterator()
    }

    /**
     * Only rewinds the position and clears the wrap flag. Old values stay in the slots and are
     * returned by later add calls.
     */
    fun reset() {
        pointer = 0
        isWrapped = false
    }

    @Suppress("UNCHECKED_CAST")
    inner class CircularIterator : Iterator<E> {

        /**
         * Example with capacity 3: adding a, b, c, d leaves [d, b, c] with pointer at 1, so
         * iteration yields b, c, d.
         */
        private var current = if (isWrapped) pointer else 0
        private var count = if (isWrapped) array.size else pointer

        override fun hasNext(): Boolean {
            return count > 0
        }

        override fun next(): E {
            if (count == 0) {
                throw NoSuchElementException()
            }
            count--
            val next = array[current]
            current++
            if (current >= array.size) {
                current = 0
            }
            return next!! as E
        }
    }
}
