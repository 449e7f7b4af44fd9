/*
 * Tests ItemPrices against a local HttpServer that serves a fixed JSON guide and counts the
 * requests it gets. With client.prices set to "none" there is no URL and lookups give -1. With a
 * URL, polling fetches the guide, parses it and writes it to prices.json under the overridden
 * home. tearDown stops the server and clears the property and the home override.
 */
package com.allabex.game.runetek5.plugin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ItemPricesTest {
    /**
     * Port 0 lets the system choose a free port, which the test reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val requests = AtomicInteger()

    @AfterEach
    fun tearDown() {
        server.stop(0)
        System.clearProperty("client.prices")
        PluginPaths.homeOverride = null
    }

    @Test
    fun `--prices url fetches the guide from that address and caches it, and --prices none looks nothing up`() {
        // The guide has a non-numeric key "x" and a price past Int's range, so the count of 3
        // shows "x" is dropped and 3000000000 comes back as Int.MAX_VALUE.
        val body = """{ "995": 1, "6585": 13500000, "x": 5, "4151": 3000000000 }""".toByteArray()
        server.createContext("/prices.json") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val home = Files.createTempDirectory("prices").toFile()
        PluginPaths.homeOverride = home.path

        System.setProperty("client.prices", "none")
        assertNull(ItemPrices.url())
        ItemPrices.poll()
        assertEquals(-1, ItemPrices.price(6585))

        // The spaces around the URL are left in on purpose: the fetch below still succeeds.
        System.setProperty("client.prices", " http://localhost:${server.address.port}/prices.json ")
        // Bounds the polling loop at ten seconds, so a guide that never arrives fails the
        // assertion rather than hanging the test.
        val deadline = System.currentTimeMillis() + 10_000
        // The client polls once per client tick; the guide is swapped in on the tick after it arrives.
        while (ItemPrices.price(6585) < 0 && System.currentTimeMillis() < deadline) {
            ItemPrices.poll()
            Thread.sleep(20)
        }
        assertEquals(13_500_000, ItemPrices.price(6585))
        assertEquals(Int.MAX_VALUE, ItemPrices.price(4151))
        assertEquals(3, ItemPrices.count())
        // The cache holds the body exactly as served.
        assertEquals(String(body), File(home, ".634-client/prices.json").readText())
        // Fetched once: the next fetch is only due in an hour.
        ItemPrices.poll()
        assertEquals(1, requests.get())
    }
}
