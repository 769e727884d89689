/*
 * Runs LicenseCheckRunnable on a plain thread against a local LicenseServerStub or a closed port.
 * It then checks what onComplete got, that onComplete ran on the main looper, and which failure
 * LicenseManager recorded. lastFailure is a shared singleton, so each assertion on it must follow
 * its own check.
 */
package license

import app.automation.tasks.LicenseManager
import app.automation.tasks.UssdDialer

import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.LicenseServerStub

/** The license check as the app runs it: on a worker thread, then on the main looper. */
@RunWith(RobolectricTestRunner::class)
class LicenseCheckRunnableTest {
    /** The app, as the check gets it. */
    private val context = RuntimeEnvironment.getApplication()

    /** Runs one check against [port] and returns what onComplete got, and on which thread. */
    private fun check(port: Int): Pair<Boolean?, Boolean> {
        System.setProperty("license.server", "http://127.0.0.1:$port/exec")
        var verified: Boolean? = null
        var onMain = false
        val worker = Thread(LicenseCheckRunnable(context, false, {
            verified = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }, null))
        worker.start()
        // join only waits for the worker. onComplete is expected to be posted to the main looper,
        // which runs it here, so before idling verified is still null.
        worker.join()
        shadowOf(Looper.getMainLooper()).idle()
        return verified to onMain
    }

    /** The stand-in's unsigned answer is a server error, and nothing is stored as the status. */
    @Test
    fun unsignedAnswerIsRefused() {
        val server = LicenseServerStub.start()
        try {
            assertEquals(false to true, check(server.address.port))
        } finally {
            server.stop(0)
        }
        val prefs = UssdDialer.getPreferences(context)
        assertEquals("server_error", LicenseManager.lastFailure)
        // recordServerError stores the current time, so a nonzero value shows it ran for this
        // answer.
        assertNotEquals(0L, prefs.getLong("last_server_error_millis", 0L))
        assertFalse(prefs.contains("license_status"))
    }

    /** With no server listening, the failure is the network's and onComplete still runs. */
    @Test
    fun unreachableServerIsNetworkFailure() {
        val server = LicenseServerStub.start()
        val port = server.address.port
        // Stopping the server right after start leaves a port with no listener, so the connection
        // is expected to be refused.
        server.stop(0)
        assertEquals(false to true, check(port))
        assertEquals("network", LicenseManager.lastFailure)
    }
}
