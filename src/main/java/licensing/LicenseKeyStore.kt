package licensing

import app.automation.tasks.UssdDialer

import android.content.Context

/** Keeps the licence key that the user entered. */
internal object LicenseKeyStore {
    /** The stored licence key, or null when none is stored. */
    internal fun getKey(context: Context): String? =
        UssdDialer.getPreferences(context).getString("license_key", null)
}
