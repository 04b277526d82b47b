/*
 * Implements Sequence by handing each iterator() call a new SequenceIterator over this instance.
 */
package sequences

import mappers.ValueMapper
import providers.ValueProvider

/** The sequence of [seedFunction]'s value, then [nextFunction] of each value, until null. */
class GeneratedSequence<T : Any>(val seedFunction: ValueProvider, val nextFunction: ValueMapper) : Sequence<T> {
    override fun iterator(): Iterator<T> = SequenceIterator(this)
}
