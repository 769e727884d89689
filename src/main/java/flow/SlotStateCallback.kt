package flow

import app.automation.tasks.LicenseStore

/** Told by [runPipeline] of each change of the combined slot state. */
internal fun interface SlotStateCallback {
    /** The combined state of the slots that [spec] follows is now [state]. */
    fun onSlotStateChanged(spec: LicenseStore, state: SlotState)
}
