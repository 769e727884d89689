/*
 * Starts the activity's two jobs. A coroutine on the main thread shows the license_status
 * preference in a TextView as runPipeline reports it, and a licence check on a worker thread shows
 * its failure kind in a toast.
 */
package app.automation.tasks

import flow.ListenerSet
import flow.runPipeline
import license.LicenseCheckRunnable

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import subscription.Listener

/**
 * The screen Android starts. It shows the stored license status as the slot
 * pipeline reports it, and starts the license check.
 */
class MainActivity : Activity() {
    /** Runs the pipeline on the main thread until the activity is destroyed. */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        setContentView(status)
        // The listener's key is also the only key in the LicenseStore below, so Listener.accepts
        // holds for it.
        val listeners = ListenerSet(listOf(Listener(UssdDialer.getPreferences(this), "license_status")))
        scope.launch {
            runPipeline(listeners, LicenseStore(listOf("license_status"))) { _, state ->
                // Nothing stored yet reads as one plain word.
                status.text = state.value ?: "unknown"
            }
        }
        // The check uses the network, so it runs off the main thread and reports back on it.
        val onComplete = { verified: Boolean ->
            if (!verified) {
                // lastFailure is read when onComplete runs, so it names the failure of the check
                // that just ended, such as server_error.
                Toast.makeText(this, LicenseManager.lastFailure, Toast.LENGTH_LONG).show()
            }
        }
        Thread(LicenseCheckRunnable(this, false, onComplete, null)).start()
    }

    override fun onDestroy() {
        // Cancelling closes the flows, which unregisters their holders.
        scope.cancel()
        super.onDestroy()
    }
}
