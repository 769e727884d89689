/*
 * Drives runPipeline with three listeners and a LicenseStore naming two of their keys. It writes
 * one preference at a time and records each reported state, then cancels and checks that every
 * tracker is left empty.
 */
package flow

import app.automation.tasks.LicenseStore
import app.automation.tasks.UssdDialer

import android.os.Looper

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import subscription.Listener

/** The slot pipeline as the app joins it: preferences, listeners and runPipeline on the main thread. */
@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    /** The app's preferences, whose keys are the slots. */
    private val prefs = UssdDialer.getPreferences(RuntimeEnvironment.getApplication())
    /** The states reported to the callback, in order. */
    private val states = mutableListOf<SlotState>()

    /** Stores [value] under [key] and lets the main looper deliver it. */
    private fun store(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first named slot that holds a value wins, and only changes of that reach the callback. */
    @Test
    fun reportsChangesOfTheFirstStoredSlot() {
        val listeners = ListenerSet(listOf("first", "second", "other").map { Listener(prefs, it) })
        val job = MainScope().launch {
            runPipeline(listeners, LicenseStore(listOf("first", "second"))) { _, state -> states += state }
        }
        // Lets the launched pipeline start; it is expected to report DefaultSlotState, since no
        // slot holds a value yet.
        shadowOf(Looper.getMainLooper()).idle()
        // other is not among the LicenseStore keys, so Listener.accepts is false and no state is
        // expected.
        store("other", "expired")
        store("second", "trial")
        store("first", "active")
        // first now holds active, so this change to the second slot is expected to report nothing.
        store("second", "expired")
        assertEquals(listOf(DefaultSlotState, SlotState("trial"), SlotState("active")), states)
        job.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // An empty registry means SlotTracker.remove has also unregistered each change listener.
        assertTrue(listeners.listeners.all { it.tracker.registry.isEmpty() })
    }
}
