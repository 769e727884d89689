/*
 * Holds the licence state that the check and the screen share: a per-install device id kept in the
 * app preferences, the last failure kind in memory, and the time of the last untrusted answer in
 * the preferences. verifySignature checks a server answer against the built-in RSA key,
 * recordServerError marks an answer it refuses, and computeHmac ties a status and day count to
 * this install by keying on the device id.
 */
package app.automation.tasks

import android.content.Context

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The license state shared by the checks: the device id, signatures and the last failure. */
internal object LicenseManager {
    /**
     * The server's RSA public key, base64 X.509. It belongs to the deployment, like
     * DEPLOYMENT_ID in the server's URL; until it is filled in, no signature verifies.
     */
    private const val SERVER_PUBLIC_KEY = "SERVER_PUBLIC_KEY"

    /** The last check's failure: "none", "network", "server_busy" or "server_error". */
    internal var lastFailure = "none"

    /** The statuses that a check stores. */
    internal val validStatuses = setOf("trial", "active", "expired")

    /**
     * An id made once for this install and kept in the preferences. ANDROID_ID can be
     * missing, and an empty id would leave [computeHmac] without a key.
     */
    internal fun getDeviceId(context: Context): String {
        val prefs = UssdDialer.getPreferences(context)
        // The first call makes a random UUID and stores it. apply updates the in-memory
        // preferences at once, so later calls in the process get the same id.
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    /** Records an answer that could not be trusted; a verified check resets the time to 0. */
    internal fun recordServerError(context: Context) {
        lastFailure = "server_error"
        UssdDialer.getPreferences(context).edit()
            .putLong("last_server_error_millis", System.currentTimeMillis())
            .apply()
    }

    /** Whether [signature], base64 SHA256withRSA, signs [data] with the server's key; false on any error. */
    internal fun verifySignature(data: String, signature: String): Boolean = try {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_PUBLIC_KEY)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(data.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (e: Exception) {
        false
    }

    /** HmacSHA256 of the stored [status] and [daysRemaining], keyed by the device id, as hex. */
    internal fun computeHmac(daysRemaining: Int, context: Context, status: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(getDeviceId(context).toByteArray(), "HmacSHA256"))
        // Each byte becomes two lowercase hex digits, negatives included (-1 gives ff), so the
        // 32-byte MAC is always 64 characters. For status trial and 5 days, the MAC'd text is
        // trial|5.
        return mac.doFinal("$status|$daysRemaining".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
