package subscription

import flow.SlotState

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Builds the flow of a listener's slot states: each collector registers a
 * [ListenerHolder] with the listener's tracker and stays registered until
 * the flow is closed.
 */
internal object ListenerCoroutine {
    internal fun flowFor(
        listener: Listener,
    ): Flow<SlotState> = callbackFlow {
        val holder = ListenerHolder(listener, this)
        val tracker = listener.tracker
        // The lock keeps two collectors from both seeing size 1 and both doing the
        // first-subscriber refresh.
        synchronized(tracker.lock) {
            if (tracker.registry.add(holder)) {
                // Only the first holder reads the current state and starts refreshing. Later
                // holders reuse tracker.current.
                if (tracker.registry.size == 1) {
                    tracker.current = tracker.readCurrent()
                    tracker.refresh()
                }
                // The newcomer gets the state already known instead of
                // waiting for the next change.
                holder.deliver(tracker.current)
            }
        }
        // Unregisters the holder when the collector cancels or the channel closes.
        awaitClose { listener.tracker.remove(holder) }
    }
}
