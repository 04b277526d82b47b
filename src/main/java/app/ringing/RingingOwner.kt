/*
 * Holds one ringing flag that collectors write and readers poll; the store's flow replays its
 * latest update to each new collector.
 */
package app.ringing

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Owns a ringing state: the start-up job that must finish before its updates count, the store that
 * publishes the updates, and [ringing], the latest update handed to it.
 */
class RingingOwner(val startup: Startup) {
    class Startup(val job: Job)

    class Store {
        val updates = MutableSharedFlow<Boolean>(replay = 1)
    }

    private val store = Store()

    /**
     * Volatile, so a write from a collector's coroutine thread is seen by other threads.
     */
    @Volatile
    var ringing = false

    fun store(): Store = store
}
