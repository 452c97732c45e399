package app.support

/**
 * An [Iterator] over a mutable [Array].
 */
internal class ArrayIterator<T>(private val array: Array<T>): MutableIterator<T> {
    private var index = 0
    override fun hasNext() = index < array.size
    override fun next(): T {
        /* Report running past the end as NoSuchElementException */
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so index stays at array.size and hasNext keeps returning false.
            index--
            throw NoSuchElementException(e.message)
        }
    }
    override fun remove() {
	    /* Remove is supported only for mutable collections */
		throw UnsupportedOperationException("Operation is not supported for read-only collection")
	}
}
