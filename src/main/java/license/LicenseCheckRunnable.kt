/*
 * Checks the license against a server and hands the answer to a callback on the main thread, using
 * two runs of the same runnable. When deliversResult is false, run sends a GET with the device id,
 * key and a fresh nonce, then accepts the JSON reply only if it echoes that nonce and id and its
 * signature verifies. A verified result is written to the shared preferences together with an HMAC
 * and clock anchors; failures set LicenseManager.lastFailure or call recordServerError instead.
 * Either way it then posts a copy with deliversResult true and the outcome to the main looper,
 * whose run only calls onComplete.
 */
package license

import licensing.LicenseKeyStore
import app.automation.tasks.LicenseManager
import app.automation.tasks.UssdDialer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONObject

/**
 * Checks the license with the server, stores a verified result and posts
 * itself back to the main thread with [deliversResult] set, which then tells
 * [onComplete] whether a result was obtained.
 */
internal class LicenseCheckRunnable(
    private val context: Context,
    private val deliversResult: Boolean,
    private val onComplete: (Boolean) -> Unit,
    private val result: Pair<String, Int>?,
) : Runnable {
    override fun run() {
        if (!deliversResult) {
            val id = LicenseManager.getDeviceId(context)
            val licenseKey = LicenseKeyStore.getKey(context) ?: ""
            // A random UUID with its dashes removed gives 32 hex characters, so each check carries
            // its own nonce and a reply to an earlier request fails the echo check.
            val nonce = UUID.randomUUID()
                .toString()
                .replace("-", "")
            // The device id and key are URL-encoded. A missing key is sent as an empty value, and
            // the hex-only nonce needs no encoding.
            // The license.server property, read at each check, points it at another server,
            // such as the stand-in on this machine.
            val server = System.getProperty("license.server", "https://script.google.com/macros/s/DEPLOYMENT_ID/exec")
            val url = "$server?deviceId=${URLEncoder.encode(
                id,
                "UTF-8"
            )}&key=${URLEncoder.encode(licenseKey, "UTF-8")}&nonce=$nonce"
            // The variable stays null on every failure path; only the fully verified branch below
            // assigns it.
            var outcome: Pair<String, Int>? = null
            val response = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.requestMethod = "GET"
                // Reading responseCode sends the request. Failure to connect, or either 10-second
                // timeout, lands in the catch, which marks a network failure and leaves response
                // null, so only the final post still runs.
                connection to connection.responseCode
            } catch (e: Exception) {
                e.message
                LicenseManager.lastFailure = "network"
                null
            }
            if (response != null) {
                val (connection, responseCode) = response
                // Any other status code is recorded as a server error, and so is any exception
                // while reading or parsing a 200 body.
                if (responseCode == 200) {
                    try {
                        val text = connection.inputStream.bufferedReader().readText()
                        val json = JSONObject(text)
                        val status = json.optString("status", "unknown")
                        // Missing fields fall back to defaults: status "unknown", zero days, zero
                        // expiry, and empty nonce, id and signature, which always fail the check
                        // below.
                        val daysRemaining = json.optInt("daysRemaining", 0)
                        val responseNonce = json.optString("nonce", "")
                        val responseDeviceId = json.optString("deviceId", "")
                        val signature = json.optString("rsaSignatureV2", "")
                        val expiresAtMillis = json.optLong("expiresAtMillis", 0)
                        // The response must echo this request's nonce and device id and carry a signature.
                        if (responseNonce != nonce || responseDeviceId != id || signature.isEmpty()) {
                            LicenseManager.recordServerError(context)
                        } else {
                            // The signed text joins the fields with "|" in a fixed order. For
                            // example, id "abc", status "active", 30 days, nonce n and expiry 0
                            // give "abc|active|30|n|0". Any change in order or formatting changes
                            // what verifySignature is given.
                            val data = "$responseDeviceId|$status|$daysRemaining|$responseNonce|$expiresAtMillis"
                            if (!LicenseManager.verifySignature(
                                    data,
                                    signature
                                )
                            ) {
                                LicenseManager.recordServerError(context)
                            } else if (status == "rate_limited") {
                                LicenseManager.lastFailure = "server_busy"
                            } else if (status !in LicenseManager.validStatuses) {
                                LicenseManager.lastFailure = "server_busy"
                            } else {
                                val latestVersionCode = json.optInt("latestVersionCode", 0)
                                val updateUrl = json.optString("updateUrl", "")
                                // Update details are saved only when a positive version code
                                // arrives, and the URL is saved with it even if it is empty.
                                if (latestVersionCode > 0) {
                                    val prefs = UssdDialer.getPreferences(
                                        context
                                    )
                                    prefs.edit()
                                        .putInt("latest_version_code", latestVersionCode)
                                        .putString("update_url", updateUrl)
                                        .apply()
                                }
                                // Only a positive expiry is written, so the default 0 never
                                // overwrites an expiry that is already saved.
                                if (expiresAtMillis > 0) {
                                    val prefs = UssdDialer.getPreferences(
                                        context
                                    )
                                    prefs.edit()
                                        .putLong("expires_at_millis", expiresAtMillis)
                                        .apply()
                                }
                                LicenseManager.lastFailure = "none"
                                outcome = Pair(status, daysRemaining)
                            }
                        }
                    } catch (e: Exception) {
                        e.message
                        LicenseManager.recordServerError(context)
                    }
                } else {
                    try {
                        LicenseManager.recordServerError(context)
                    } catch (e: Exception) {
                        e.message
                        LicenseManager.recordServerError(context)
                    }
                }
            }
            // On success the server-error timestamp is reset to 0. Only "trial" and "active" clear
            // expired_arrival_total and set license_ever_activated.
            if (outcome != null) {
                val prefs = UssdDialer.getPreferences(context)
                prefs.edit().putLong("last_server_error_millis", 0L).apply()
                if (outcome.first == "trial" || outcome.first == "active") {
                    prefs.edit().remove("expired_arrival_total").apply()
                    prefs.edit().putBoolean("license_ever_activated", true).apply()
                }
                prefs.edit()
                    .putString("license_status", outcome.first)
                    .putInt("license_days_remaining", outcome.second)
                    .putLong("license_last_check_success", System.currentTimeMillis())
                    .apply()
                // The HMAC is built from the same status and days that were just stored, so
                // changing either value in preferences without recomputing it leaves the two out
                // of step.
                val hmac = LicenseManager.computeHmac(
                    outcome.second,
                    context,
                    outcome.first
                )
                prefs.edit().putString("license_integrity_hmac", hmac).apply()
                // The wall-clock time and elapsedRealtime are captured together at this moment of
                // success.
                prefs.edit()
                    .putLong("clock_anchor_wall", System.currentTimeMillis())
                    .putLong("clock_anchor_elapsed", SystemClock.elapsedRealtime())
                    .apply()
            }
            // The copy carries the outcome to the main thread and is posted on every path, so
            // onComplete is reached even after a failure.
            Handler(
                Looper.getMainLooper()
            ).post(
                LicenseCheckRunnable(
                    this.context,
                    true,
                    this.onComplete,
                    outcome
                )
            )
        } else {
            // onComplete receives true only when a verified outcome was produced.
            this.onComplete(result != null)
        }
    }
}
