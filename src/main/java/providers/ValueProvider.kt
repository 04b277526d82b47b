/*
 * A fun interface, so a lambda such as { 1 } implements it.
 */
package providers

/** Gives a generated sequence its first value; null gives an empty sequence. */
fun interface ValueProvider {
    fun provide(): Any?
}
