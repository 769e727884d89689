/*
 * Turns preference-change callbacks for one key into SlotState deliveries. refresh registers the
 * change listener, and remove unregisters it once the registry empties. Within this class,
 * registry and current are touched only under lock, so a delivery and a removal from another
 * thread can't interleave.
 */
package subscription

import flow.DefaultSlotState
import flow.SlotState

import android.content.SharedPreferences

/**
 * Keeps the state of the slot [key] in [prefs] and delivers each change to the
 * registered holders. It follows the key only while a holder is registered.
 */
internal class SlotTracker(
    private val prefs: SharedPreferences,
    private val key: String,
) {
    /** Guards [registry] and [current]. */
    internal val lock = Any()

    /** The holders to deliver to. */
    internal val registry = mutableSetOf<ListenerHolder>()

    /** The last state read. */
    internal var current: SlotState = DefaultSlotState

    /** Delivers each change of the key; a field, as SharedPreferences holds its listeners only weakly. */
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key) {
            synchronized(lock) {
                // The value is read again rather than taken from the callback, so a removed key
                // yields DefaultSlotState.
                current = readCurrent()
                registry.forEach { it.deliver(current) }
            }
        }
    }

    /** The key's stored value, or [DefaultSlotState] when none is stored. */
    internal fun readCurrent() = SlotState(prefs.getString(key, null))

    /** Starts following the key. */
    internal fun refresh() = prefs.registerOnSharedPreferenceChangeListener(changeListener)

    /** Unregisters [holder], and stops following the key once the last holder has gone. */
    internal fun remove(holder: ListenerHolder) = synchronized(lock) {
        // remove returns false for a holder not in the set, so removing one twice never
        // unregisters again.
        if (registry.remove(holder) && registry.isEmpty()) {
            prefs.unregisterOnSharedPreferenceChangeListener(changeListener)
        }
    }
}
