package com.allabex.game.runetek5.plugin

import java.net.HttpURLConnection
import java.net.URI

/**
 * Fetches a page on one daemon thread, handing the raw body (or null on any
 * failure) to [done], which runs on that worker thread.
 */
internal fun fetchText(url: String, done: (String?) -> Unit) {
    val thread = Thread({
        val body = try {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "634-client")
            connection.setRequestProperty("Accept", "application/json")
            // Any status other than 200 is treated as failure, which is reported as null.
            val result = if (connection.responseCode == 200) {
                connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } else null
            connection.disconnect()
            result
        } catch (_: Throwable) {
            // Any failure is reported as null, never thrown.
            null
        }
        // Called exactly once per fetch, with a body or null, on this worker thread.
        done(body)
    }, "item-prices")
    // A daemon thread, so a pending fetch never keeps the JVM from exiting.
    thread.isDaemon = true
    thread.start()
}
