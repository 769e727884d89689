package subscription

import app.automation.tasks.LicenseStore

import android.content.SharedPreferences

/** Follows one slot, the preference [key] in [prefs]. */
internal class Listener(prefs: SharedPreferences, internal val key: String) {
    /** Keeps the slot's state and the holders that want it. */
    internal val tracker = SlotTracker(prefs, key)

    /** Whether [spec] follows this listener's key. */
    internal fun accepts(spec: LicenseStore) = key in spec.keys
}
