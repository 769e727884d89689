/*
 * Lets SlotTracker push states into one flow: trySend never suspends, and its result, a failure
 * once the flow is closed, is ignored.
 */
package subscription

import flow.SlotState

import kotlinx.coroutines.channels.ProducerScope

/** One collection of [listener]'s flow, which [scope] produces. */
internal class ListenerHolder(
    internal val listener: Listener,
    private val scope: ProducerScope<SlotState>,
) {
    /** Sends [state] into the flow without suspending, as the tracker calls it under its lock. */
    internal fun deliver(state: SlotState) {
        scope.trySend(state)
    }
}
