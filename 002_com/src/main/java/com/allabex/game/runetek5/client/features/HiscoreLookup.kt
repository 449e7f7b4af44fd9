package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.fetchText

import java.util.Locale

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis
import lang.getProperty

/**
 * Hiscore lookups against a JSON endpoint: the endpoint URL is a template with the encoded
 * player name appended at the end. Results are cached per player.
 *
 * Parsing is string scanning only: entries look like
 * {"player":"Name",...,"overall":{"rank":4726,"level":2020,"xp":821187810},...}.
 */
object HiscoreLookup {
    const val DEFAULT_URL: String = "https://hiscores.example/m=hiscore/index_lite.json?player="

    /** Wait this long before retrying a failed player. */
    private const val RETRY_MILLIS = 60_000L

    class Result(
        @JvmField val player: String,
        /** Level per [Skill], -1 when missing. */
        @JvmField val levels: IntArray,
        @JvmField val ranks: IntArray = IntArray(levels.size) { -1 },
        @JvmField val xp: LongArray = LongArray(levels.size) { -1L },
    ) {
        @JvmField var overallRank: Int = -1

        @JvmField var overallLevel: Int = -1

        @JvmField var overallXp: Long = -1L
    }

    private val lock = Any()
    private val results: HashMap<String, Result> = HashMap()

    /** Key -> millis of the last failed attempt, 0 while a fetch runs (absent = succeeded or never tried). */
    private val tried: HashMap<String, Long> = HashMap()

    /**
     * The endpoint URL (template + encoded name appended). The `client.hiscores` property
     * overrides it, an empty value or `none` turns lookups off. Also off while the
     * `client.test` property is set.
     */
    @JvmStatic
    fun url(): String? {
        val override = getProperty("client.hiscores")
        if (override != null) {
            val trimmed = override.trim()
            return if (trimmed.isEmpty() || trimmed.equals("none", ignoreCase = true)) null else trimmed
        }
        return if (getProperty("client.test") != null) null else DEFAULT_URL
    }

    /**
     * The result for [name], or null while the fetch runs (or never started). Starts the fetch
     * on a miss; a failed player is retried after [RETRY_MILLIS].
     */
    @JvmStatic
    fun lookup(name: String): Result? {
        val key = key(name)
        val now = currentTimeMillis()
        var fetch = false
        val cached: Result?
        synchronized(lock) {
            cached = results[key]
            if (cached == null) {
                val last = tried[key]
                // A 0 entry means a fetch is already running, so repeated per-frame calls never
                // start a second one. A failed player is only retried once 60 s have passed since
                // its failure.
                if (last == null || (last != 0L && now - last >= RETRY_MILLIS)) {
                    // Claimed inside the lock, but the fetch itself starts outside it so the
                    // network call never runs while holding the lock.
                    tried[key] = 0L
                    fetch = true
                }
            }
        }
        if (fetch) {
            val base = url()
            if (base == null) {
                // With lookups turned off the player is marked failed at once, so the panel
                // reports no hiscores instead of waiting forever.
                failed(key)
            } else {
                fetchText(base + encode(name)) { body -> arrived(key, body) }
            }
        }
        return cached
    }

    /** True when [name] has no result and its last fetch failed. */
    @JvmStatic
    fun notFound(name: String): Boolean =
        synchronized(lock) { results[key(name)] == null && (tried[key(name)] ?: 0L) != 0L }

    /** Seed a result directly. */
    @JvmStatic
    fun put(
        name: String,
        result: Result,
    ) {
        synchronized(lock) {
            results[key(name)] = result
            // A seeded result replaces any failure or running-fetch mark, so the player is not
            // fetched again.
            tried.remove(key(name))
        }
    }

    @JvmStatic
    fun clear() {
        synchronized(lock) {
            results.clear()
            tried.clear()
        }
    }

    private fun arrived(
        key: String,
        body: String?,
    ) {
        // A null body and an unparsable body are handled alike: both are recorded as a failure
        // with a retry time.
        val result = if (body == null) null else parse(body)
        if (result == null) {
            failed(key)
            return
        }
        synchronized(lock) {
            results[key] = result
            tried.remove(key)
        }
    }

    private fun failed(key: String) {
        synchronized(lock) { tried[key] = currentTimeMillis() }
    }

    /** Cache keys ignore case and the no-break spaces of tagged player names. */
    private fun key(name: String): String = name.replace('\u00A0', ' ').trim().lowercase(Locale.ROOT)

    @JvmStatic
    fun parse(body: String): Result? {
        val player = stringField(body, "player") ?: return null
        // One slot per skill, 25 in all; missing skills stay -1.
        val levels = IntArray(25) { -1 }
        val result = Result(player, levels)
        for (skill in 0 until 25) {
            val entry = skillEntry(body, Skill.NAMES[skill].lowercase(Locale.ROOT)) ?: continue
            val rank = numberField(entry, "rank")
            // The endpoint reports unranked skills with rank -1; their level and xp are ignored
            // too.
            if (rank == -1L) continue // unranked: leave it at -1
            levels[skill] = numberField(entry, "level")?.toInt() ?: -1
            result.ranks[skill] = rank?.toInt() ?: -1
            result.xp[skill] = numberField(entry, "xp") ?: -1L
        }
        val overall = skillEntry(body, "overall")
        // The overall totals follow the same rule: a rank of -1 leaves all three at -1.
        if (overall != null && numberField(overall, "rank") != -1L) {
            result.overallRank = numberField(overall, "rank")?.toInt() ?: -1
            result.overallLevel = numberField(overall, "level")?.toInt() ?: -1
            result.overallXp = numberField(overall, "xp") ?: -1L
        }
        return result
    }

    /** The `{...}` object of [name] (fields never nest braces, so to the first one). */
    private fun skillEntry(
        body: String,
        name: String,
    ): String? {
        // Matches the first occurrence only, so a skill name must not appear earlier as another
        // key.
        val at = body.indexOf("\"$name\":{")
        if (at < 0) return null
        val end = body.indexOf('}', at)
        // The slice ends before the closing brace; a missing brace runs to the end of the body.
        return body.substring(at, if (end < 0) body.length else end)
    }

    private fun stringField(
        body: String,
        name: String,
    ): String? {
        val key = "\"$name\":\""
        val at = body.indexOf(key)
        if (at < 0) return null
        val end = body.indexOf('"', at + key.length)
        return if (end < 0) null else body.substring(at + key.length, end)
    }

    private fun numberField(
        body: String,
        name: String,
    ): Long? {
        val key = "\"$name\":"
        val at = body.indexOf(key)
        if (at < 0) return null
        var i = at + key.length
        val start = i
        // Takes the run of digits and minus signs after the key; anything unparsable, such as a
        // bare "-", yields null.
        while (i < body.length && (body[i] == '-' || body[i].isDigit())) i++
        return body.substring(start, i).toLongOrNull()
    }

    private const val HEX = "0123456789ABCDEF"

    /** Player name as a URL query value (spaces as %20, other bytes as UTF-8 percent-escapes). */
    @JvmStatic
    fun encode(name: String): String {
        val out = StringBuilder()
        for (b in name.replace('\u00A0', ' ').trim().encodeToByteArray()) {
            val b = b.toInt() and 0xFF
            val c = b.toChar()
            // Only ASCII letters, digits and - _ . stay as they are. Each other byte is escaped,
            // for example a space becomes %20 and a two-byte UTF-8 character becomes two escapes.
            if (b < 0x80 && (c.isLetterOrDigit() || c == '-' || c == '_' || c == '.')) {
                out.append(c)
            } else {
                out.append('%').append(HEX[b shr 4]).append(HEX[b and 0xF])
            }
        }
        return out.toString()
    }
}
