/*
 * Checks the range, progression, sequence and ringing-collector helpers directly, without an
 * activity; only the last test uses coroutines and this package's RingingOwner.
 */
package app.ringing

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import mappers.ValueMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import providers.ValueProvider
import ranges.IntProgression
import ranges.IntProgressionIterator
import ranges.IntRange
import sequences.GeneratedSequence

/** The utility calls (job 20): int progression and range, generated sequence, ringing collector. */
// Under Robolectric, since coroutines look for Android's classes and the class path holds them.
@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    @Test
    fun progressionEndsOnTheLastValueThatWholeStepsReach() {
        // 1, 6, step 2 trims last to 5; 10, 0, step -3 trims it to 1.
        assertEquals(listOf(1, 3, 5), IntProgression(1, 6, 2).toList())
        assertEquals(listOf(10, 7, 4, 1), IntProgression(10, 0, -3).toList())
        // Built directly, so the test reaches nextInt's throwing branch.
        val empty = IntProgressionIterator(5, 1, 1)
        assertFalse(empty.hasNext())
        try {
            empty.nextInt()
            throw AssertionError("an empty progression gave a value")
        } catch (expected: NoSuchElementException) {
        }
    }

    @Test
    fun rangesCompareByBoundsAndAllEmptyOnesAreEqual() {
        assertEquals(listOf(1, 2, 3), IntRange(1, 3, 1).toList())
        assertEquals("1..3", IntRange(1, 3, 1).toString())
        assertEquals(IntRange(1, 3, 1), IntRange(1, 3, 1))
        assertNotEquals(IntRange(1, 3, 1), IntRange(1, 4, 1))
        // 9, 2 and the shared 1, 0 have different bounds but are both empty, so they are equal and
        // both hash to -1.
        assertEquals(IntRange.EMPTY, IntRange(9, 2, 1))
        assertEquals(-1, IntRange(9, 2, 1).hashCode())
        assertTrue(IntRange.EMPTY.isEmpty())
    }

    @Test
    fun generatedSequenceMapsFromTheSeedUntilNull() {
        // Steps up while below 4, then returns null: 1, 2, 3, 4 and stop.
        val next = ValueMapper { v -> (v as Int).takeIf { it < 4 }?.plus(1) }
        assertEquals(listOf(1, 2, 3, 4), GeneratedSequence<Int>(ValueProvider { 1 }, next).toList())
        assertEquals(emptyList<Int>(), GeneratedSequence<Int>(ValueProvider { null }, next).toList())
    }

    @Test
    fun collectorWaitsForStartupThenHandsTheLatestUpdateToTheOwner() = runBlocking {
        val startup = Job()
        val owner = RingingOwner(RingingOwner.Startup(startup))
        val collecting = launch { RingingStateCollector(owner).collect() }
        // Emitted before startup completes; replay 1 keeps it for the collector.
        owner.store().updates.emit(true)
        // The yields give the collector turns to run, and ringing must still be false while
        // startup is open.
        repeat(5) { yield() }
        assertFalse(owner.ringing)
        startup.complete()
        // A time-boxed poll until the replayed true arrives.
        withTimeout(5_000) { while (!owner.ringing) yield() }
        owner.store().updates.emit(false)
        withTimeout(5_000) { while (owner.ringing) yield() }
        // Collecting a SharedFlow never ends and runBlocking waits for its children, so the job
        // has to be cancelled.
        collecting.cancel()
    }
}
