/*
 * Lazily yields a chain of values: the first comes from the seed, and each later one comes from
 * mapping the previous value, until a null ends the sequence. hasNext and next share the one-step
 * lookahead held in state and nextValue.
 */
package sequences

class SequenceIterator<T : Any>(private val source: GeneratedSequence<T>) : Iterator<T> {
    private var nextValue: Any? = null

    // -2: nothing produced yet, -1: next value pending, 0: exhausted, 1: value ready
    private var state = -2

    fun computeNext() {
        // At -2 the seed is used; otherwise the last returned value is mapped, so each element is
        // computed only when it is asked for.
        nextValue = if (state == -2) source.seedFunction.provide() else source.nextFunction.map(nextValue!!)
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }

        val result = nextValue
        state = -1
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
