/*
 * Writes each emitted Boolean into the owner's ringing flag when kind is 1; any other kind drops
 * every value.
 */
package collectors

import app.ringing.RingingOwner
import kotlinx.coroutines.flow.FlowCollector

/** Hands each collected update to [owner]; kind 1 is its ringing state. */
class OwnerFlowCollector(private val owner: RingingOwner, private val kind: Int) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (kind == 1) owner.ringing = value
    }
}
