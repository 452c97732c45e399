package app.support

private val EMPTY: Array<Any?> = emptyArray()

/**
 * Returns an [Array] containing all elements of [collection].
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // more elements than the reported size: grow the array by half
                    var newSize = (index * 3 + 1) ushr 1
                    // ushr reads an overflowed index * 3 + 1 as unsigned, e.g. index 10 gives 15.
                    // If that still does not exceed index, the size is capped at Int.MAX_VALUE -
                    // 2.
                    if (newSize <= index) {
                        if (index >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // fewer elements than the reported size: trim the array
                    return result.copyOf(index)
                }
            }
        }
    }
    return EMPTY
}

/**
 * Copies all elements of [collection] into [array], or into a new array of the same type
 * when [array] is too small.
 */
@Suppress("UNCHECKED_CAST")
fun copyToArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) {
        throw NullPointerException()
    }
    val size = collection.size
    if (size == 0) {
        // nothing to copy: mark the end at the first slot
        if (array.isNotEmpty()) {
            array[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // reuse the given array if it is large enough, else create one with its component type
            var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // more elements than the reported size: grow the array by half
                    var newSize = (index * 3 + 1) ushr 1
                    if (newSize <= index) {
                        if (index >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // When the caller's array is longer than the elements copied, a null right
                    // after the last one marks the end, as Collection.toArray(T[]) specifies.
                    if (result === array) {
                        // null-terminated
                        array[index] = null
                        return array
                    }
                    return result.copyOf(index)
                }
            }
        }
        // A nonzero size with an iterator that yields nothing is treated as empty.
        if (array.isNotEmpty()) {
            array[0] = null
        }
    }
    return array
}
