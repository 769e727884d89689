package app.automation.tasks

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's dialer. Of it, the license check and the slot pipeline use only
 * the preferences, where license results and keys are stored.
 */
internal object UssdDialer {
    /** The app's own preferences: one named file, private to the app. */
    internal fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("app.automation.tasks", Context.MODE_PRIVATE)
}
