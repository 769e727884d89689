/*
 * Runs MainActivity under Robolectric with the check pointed at a local LicenseServerStub. It
 * waits for the refusal toast, then writes license_status to see the text follow it.
 */
package app.automation.tasks

import android.os.Looper
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.LicenseServerStub

/** The app started as Android starts it, against the licence server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The refusal shows in a toast, and the text follows the stored license status. */
    @Test
    fun showsRefusalAndStoredStatus() {
        val server = LicenseServerStub.start()
        System.setProperty("license.server", "http://127.0.0.1:${server.address.port}/exec")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 20_000
            // Posted main-thread work runs only when the looper is idled. This polls every 10 ms
            // for up to 20 seconds until the check's onComplete has shown its toast.
            while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val status = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
            assertEquals("server_error", ShadowToast.getTextOfLatestToast())
            // The refused expired answer was not stored, so the callback got a null value and
            // shows unknown.
            assertEquals("unknown", status.text.toString())
            UssdDialer.getPreferences(activity).edit().putString("license_status", "expired").apply()
            // The preference change reaches the tracker through the main looper, so the text
            // changes only after idling.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("expired", status.text.toString())
        } finally {
            server.stop(0)
        }
    }
}
