package flow

/** The value stored in one slot, or null when the slot holds nothing; compared by value. */
internal data class SlotState(internal val value: String?)

/** The state of a slot that holds nothing. */
internal val DefaultSlotState = SlotState(null)
