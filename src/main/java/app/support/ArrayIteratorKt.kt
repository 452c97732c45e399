package app.support

/**
 * An [Iterator] over a mutable [Array].
 */
fun <T> Array<T>.iterator(): Iterator<T> = ArrayIterator(this)
