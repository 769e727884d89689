package flow

import app.automation.tasks.LicenseStore

import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged

import subscription.ListenerCoroutine

/**
 * Follows the combined slot state of the listeners in [listenerSet] that
 * accept [spec] and reports every change to [callback].
 */
internal suspend fun runPipeline(
    listenerSet: ListenerSet,
    spec: LicenseStore,
    callback: SlotStateCallback,
) {
    val accepted = listenerSet.listeners.filter { it.accepts(spec) }
    val flows = accepted.map { ListenerCoroutine.flowFor(it) }
    // Each slot array holds the latest state of every accepted listener, in the order of accepted.
    val merged = combineTransform<SlotState, SlotState>(flows) { slots -> scanSlots(this, slots) }
        .distinctUntilChanged()
    // distinctUntilChanged means the callback fires only when the combined state actually changes.
    merged.collect { state -> callback.onSlotStateChanged(spec, state) }
}
