/*
 * A Kotlin fun interface, so a lambda can implement it.
 */
package mappers

/** Maps a generated sequence's value to the next one; null ends the sequence. */
fun interface ValueMapper {
    fun map(value: Any): Any?
}
