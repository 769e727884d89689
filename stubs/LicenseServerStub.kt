// Stand-in for the licence server, for tests and tries on this machine. It holds no
// signing key, so every answer carries an empty signature and the app refuses it.
package stubs

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

import org.json.JSONObject

/** Serves GET /exec on loopback as the licence server would, always answering "expired", unsigned. */
internal object LicenseServerStub {
    /** Starts the stand-in on a free loopback port; its URL is http://127.0.0.1:port/exec. */
    internal fun start(): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/exec") { exchange ->
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
                }
                // The answer echoes the request's device id and nonce, as the app expects.
                val body = JSONObject()
                    .put("status", "expired")
                    .put("daysRemaining", 0)
                    .put("deviceId", query["deviceId"])
                    .put("nonce", query["nonce"])
                    .put("rsaSignatureV2", "")
                    .toString()
                    .toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
}
