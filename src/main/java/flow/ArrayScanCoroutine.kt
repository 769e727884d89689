package flow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the first slot state that differs from [DefaultSlotState], or
 * [DefaultSlotState] itself when every slot matches it.
 */
internal suspend fun scanSlots(
    collector: FlowCollector<SlotState>,
    slots: Array<SlotState>,
) {
    // Slots are scanned in array order, so the first non-default slot wins over any later one.
    val found = slots.firstOrNull { it != DefaultSlotState } ?: DefaultSlotState
    collector.emit(found)
}
