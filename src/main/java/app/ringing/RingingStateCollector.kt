package app.ringing

import collectors.OwnerFlowCollector
import kotlinx.coroutines.flow.conflate

/** Waits for the owner's start-up job, then collects the owner's updates, keeping only the latest one. */
internal class RingingStateCollector(private val owner: RingingOwner) {
    suspend fun collect() {
        owner.startup.job.join()

        // conflate drops updates that arrive while the collector is busy, so a slow collector sees
        // only the newest one.
        owner.store().updates.conflate().collect(OwnerFlowCollector(owner, 1))
    }
}
