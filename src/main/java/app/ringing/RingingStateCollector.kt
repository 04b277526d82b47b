package app.ringing

import collectors.OwnerFlowCollector
import kotlinx.coroutines.flow.conflate
import y4.m_2

/** Waits for the owner's start-up job, then collects the owner's updates, keeping only the latest one. */
internal class RingingStateCollector(private val owner: RingingOwner) {
    suspend fun collect() {
        (owner.startup.job as m_2).T()

        // conflate drops updates that arrive while the collector is busy, so a slow collector sees
        // only the newest one.
        owner.store().updates.conflate().collect(OwnerFlowCollector(owner, 1))
    }
}
