package com.allabex.game.runetek5.plugin

import java.io.File
import lang.currentTimeMillis
import lang.getProperty
import kotlin.jvm.JvmStatic

/**
 * The item price guide: a `{ "6585": 13500000, ... }` map of item id to GP
 * value, fetched off the game thread and cached to disk.
 *
 * The URL comes from `client.prices` when set; it defaults to [DEFAULT_URL];
 * and under `client.test` it is off, so [poll] does nothing and every read
 * returns -1 ("no price") unless a guide is installed with [setForTest].
 *
 * The game thread swaps, refreshes and reads the guide; the fetch worker only
 * hands the raw text back under [lock], and the game thread swaps it in on
 * the next [poll].
 */
object ItemPrices {

    const val DEFAULT_URL = "https://prices.example/items/prices.json"

    /** How often the guide is re-fetched. */
    private const val REFRESH_MILLIS = 60L * 60_000L

    /** How soon a failed fetch is retried after completion (game thread). */
    private const val RETRY_MILLIS = 5L * 60_000L

    private const val CACHE_FILE = "prices.json"

    private var prices = HashMap<Int, Int>()
    private val lock = Any()
    /**
     * Handoff fields guarded by lock and shared with the fetch worker. prices and nextFetch are
     * touched only by the game thread.
     */
    private var arrived: String? = null
    private var failed = false
    private var fetching = false
    private var nextFetch = 0L
    private var loadedCache = false

    /** GP value of an item, or -1 when the guide has no entry (or it is off). */
    @JvmStatic
    fun price(id: Int): Int = prices[id] ?: -1

    /** Number of priced items. */
    @JvmStatic
    fun count(): Int = prices.size

    /**
     * The effective guide URL: `client.prices` (empty or "none" means off),
     * else the default — unless `client.test` is set, when there is no
     * default and the feature is off.
     */
    @JvmStatic
    fun url(): String? {
        val configured = getProperty("client.prices")
        if (configured != null) {
            val trimmed = configured.trim()
            // A set client.prices always wins, even under client.test. It is only trimmed and
            // never validated here.
            return if (trimmed.isEmpty() || trimmed.equals("none", ignoreCase = true)) null else trimmed
        }
        if (getProperty("client.test") != null) return null
        return DEFAULT_URL
    }

    /**
     * Main-thread tick: swap in any fetched guide (caching it) and start a
     * fetch when the URL is set, nothing is in flight, and one is due (hourly,
     * or a failed attempt's retry delay already elapsed).
     */
    @JvmStatic
    fun poll() {
        val requested = url() ?: return
        // The disk cache is read at most once, on the first poll that has a URL.
        if (!loadedCache) {
            loadedCache = true
            loadCache()
        }
        var freshText: String? = null
        var fetchFailed = false
        val inFlight: Boolean
        // Take and clear in one locked step so each fetched body or failure is consumed exactly
        // once.
        synchronized(lock) {
            freshText = arrived
            arrived = null
            fetchFailed = failed
            failed = false
            inFlight = fetching
        }
        val now = currentTimeMillis()
        freshText?.let { text ->
            val parsed = parse(text)
            // An unparsable or empty body keeps the current guide. Only a non-empty guide
            // overwrites the cache file.
            if (parsed != null && parsed.isNotEmpty()) {
                prices = parsed
                saveCache(text)
            }
        }
        // A failure replaces the hourly due time set when the fetch began. Failing at t=2s makes
        // the next attempt due at 5 min 2 s.
        if (fetchFailed) nextFetch = now + RETRY_MILLIS
        if (!inFlight && now >= nextFetch) {
            // Schedule and mark in-flight before starting, so the next poll cannot launch a second
            // fetch.
            nextFetch = now + REFRESH_MILLIS
            synchronized(lock) { fetching = true }
            // Runs on the worker thread: only hand the result over under the lock.
            fetchText(requested) { text ->
                synchronized(lock) {
                    fetching = false
                    if (text == null) failed = true else arrived = text
                }
            }
        }
    }

    private fun loadCache() {
        val root = PluginPaths.root() ?: return
        val text = PluginPaths.readLines(File("${root.path}/$CACHE_FILE"))?.joinToString("\n") ?: return
        val parsed = parse(text) ?: return
        // A guide already installed, fetched or set by setForTest, is never replaced by the older
        // disk copy.
        if (prices.isEmpty()) prices = parsed
    }

    private fun saveCache(text: String) {
        val root = PluginPaths.root() ?: return
        PluginPaths.writeText(File("${root.path}/$CACHE_FILE"), text)
    }

    /**
     * Parse `{ "6585": 13500000, ... }`.  Returns null when there is no
     * opening brace; entries without an integer key and numeric value are
     * skipped.
     */
    @JvmStatic
    fun parse(text: String): HashMap<Int, Int>? {
        val open = text.indexOf('{')
        if (open < 0) return null
        val out = HashMap<Int, Int>()
        var i = open + 1
        // parseEntry returns -1 when no entry remains, which ends the loop.
        while (i > 0 && i < text.length) {
            i = parseEntry(text, i, out)
        }
        return out
    }

    /** Parse one `"key": value` entry at or after from; returns the index to
     * continue scanning at, or -1 when no further entry is found. */
    private fun parseEntry(text: String, from: Int, out: HashMap<Int, Int>): Int {
        val keyStart = text.indexOf('"', from)
        val keyEnd = if (keyStart < 0) -1 else text.indexOf('"', keyStart + 1)
        val colon = if (keyEnd < 0) -1 else text.indexOf(':', keyEnd)
        if (colon < 0) return -1
        var valueStart = colon + 1
        while (valueStart < text.length && text[valueStart] == ' ') valueStart++
        var end = valueStart
        // A minus is accepted only as the first character, so "-5" is read and then clamped to 0.
        while (end < text.length && (text[end].isDigit() || (end == valueStart && text[end] == '-'))) end++
        val id = text.substring(keyStart + 1, keyEnd).toIntOrNull()
        val value = text.substring(valueStart, end).toLongOrNull()
        if (id != null && value != null) {
            out[id] = when {
                // Clamp into Int range: 3000000000 becomes Int.MAX_VALUE and negatives become 0.
                value > Int.MAX_VALUE -> Int.MAX_VALUE
                value < 0 -> 0
                else -> value.toInt()
            }
        }
        // Even with no digits, end is past the colon, so scanning always moves forward.
        return end // continue just past the value
    }

    /** Test hook: install a parsed guide directly, never touching the disk. */
    @JvmStatic
    fun setForTest(values: Map<Int, Int>) {
        prices = HashMap(values)
        // Marks the cache as loaded so a later poll skips the disk read.
        loadedCache = true
    }
}
