package com.allabex.game.runetek5.cinematic.audio

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.PI
import kotlin.math.cos

/**
 * The cinematic's *audio* track, read-only: the `owner:"audio"` cues plus the
 * `fade`, `states`, `duck`, `wall`, `music` and `area` blocks of a JSON script.
 * A cue carries only absolute gain, pan, and trim: the data needed to build a
 * mixer voice.
 *
 * The output is a master gain that dips to silence at the `fade` point, a region
 * gain that lowers the target area's sounds while its `wall` is closed and, with
 * `duck`, scales them by the duck level as well, a music overlay that can mute
 * the game music, a wall amount that slides from closed to open, and a per-cue
 * synth flag.
 *
 * Parsed with `kotlinx-serialization-json`. A missing or non-numeric value falls
 * back to a default.
 */
class AudioScript(
    val runtime: Double,
    val fadeStart: Double,
    val fadeEnd: Double,
    val openAt: Double,
    val wallLowpass: Double,
    val wallGain: Double,
    val wallOpen: Double,
    val duck: List<DuckKey>,
    val musicFile: String?,
    val musicAt: Double,
    val musicGain: Double,
    val muteGameMusic: Boolean,
    val musicSync: List<Double>,
    val areaAllowSounds: Set<Int>?,
    val areaAllowLocs: Set<Int>,
    val muffledAt: Double,
    val areaWallGain: Double,
    val areaDuck: Boolean,
    val cues: List<Cue>,
) {
    /** One scripted sound, parsed from a `cues[]` entry whose `owner` is `"audio"` or absent. */
    class Cue(
        val t: Double,
        val id: Int,
        val synth: Boolean,
        val gain: Double,
        val pan: Double,
        val loop: Boolean,
        val end: Double,
        val fadeIn: Double,
        val fadeOut: Double,
        val offset: Double,
        val rate: Double,
        val lowpass: Double,
        val wall: Boolean,
        val noDuck: Boolean,
    )

    /** One ducking key from the top-level `duck` list. */
    class DuckKey(val t: Double, val gain: Double, val ramp: Double)

    /** Duck level at time [t]: each key reached so far eases the level toward its gain over its `ramp`. */
    fun duckAt(t: Double): Double {
        var gain = 1.0
        for (key in duck) {
            // Keys are sorted by time in parse, so the first future key ends the walk.
            if (t < key.t) break
            // A ramp of zero or less jumps straight to the key's gain. Each key starts from the
            // level left by the earlier keys, so keys (0, 0.5, ramp 1) then (0.5, 0.2, ramp 0)
            // give 1 → 0.75 at t=0.5, then 0.2.
            val progress = if (key.ramp <= 0.0) 1.0 else ((t - key.t) / key.ramp).coerceIn(0.0, 1.0)
            gain += (key.gain - gain) * raisedCosine(progress)
        }
        return gain
    }

    /** Master gain at time [t]: 1 up to the fade start, a raised-cosine dip to 0, then 0. */
    fun masterAt(t: Double): Double = when {
        // Checked before the fade end so that fadeStart == fadeEnd (the default, both at runtime)
        // gives 1 at that instant and never divides by zero.
        t <= fadeStart -> 1.0
        t >= fadeEnd -> 0.0
        else -> 1.0 - raisedCosine((t - fadeStart) / (fadeEnd - fadeStart))
    }

    /**
     * Wall closure at time [t]: 1 (closed) up to `states.OPEN`, then a raised-cosine
     * slide over `wall.open` seconds down to 0 (open).
     */
    fun wallAt(t: Double): Double = when {
        // Same ordering as masterAt: a wallOpen of 0 snaps from closed to open without dividing by
        // zero.
        t <= openAt -> 1.0
        t >= openAt + wallOpen -> 0.0
        else -> 1.0 - raisedCosine((t - openAt) / wallOpen)
    }

    /** Wall closure for the area: 0 before [muffledAt], otherwise [wallAt]. */
    fun areaWallAt(t: Double): Double = if (t < muffledAt) 0.0 else wallAt(t)

    /**
     * Region gain at time [t]: full before [muffledAt], [areaWallGain] while the wall is
     * closed, lifting back to full as the wall opens. With `duck`, the result is also
     * scaled by [duckAt].
     */
    fun areaGainAt(t: Double): Double {
        // Example: areaWallGain 0.4 with the wall fully closed gives 1 - 0.6 * 1 = 0.4; halfway
        // open gives 0.7. The default of 1.0 leaves the level at 1 throughout.
        val level = 1.0 - (1.0 - areaWallGain) * areaWallAt(t)
        // The duck scales the area level only when the area opts in; cue-level noDuck is kept on
        // each Cue.
        return if (areaDuck) level * duckAt(t) else level
    }

    companion object {
        /** Raised-cosine ease over `0..1`; [t] is clamped first. */
        fun raisedCosine(t: Double): Double = 0.5 - 0.5 * cos(PI * t.coerceIn(0.0, 1.0))

        /** Parses an audio script from JSON [text]; missing fields fall back to defaults. */
        fun parse(text: String): AudioScript {
            val root = Json.parseToJsonElement(text).jsonObject
            val runtime = root.double("runtime", 0.0)
            val fade = root["fade"]?.jsonObject
            val states = root["states"] as? JsonArray
            // With no OPEN marker the wall stays closed until runtime; a marker without "t" also
            // falls back to runtime.
            val openAt = states.stateAt("OPEN", runtime) ?: runtime
            // With no MUFFLED marker, muffling starts at the same moment as OPEN, so areaWallAt
            // stays 0 until then and the wall then slides open at once.
            val muffledAt = states.stateAt("MUFFLED", runtime) ?: openAt
            val wall = root["wall"]?.jsonObject
            val music = root["music"]?.jsonObject
            val area = root["area"]?.jsonObject
            val cues = root["cues"]?.jsonArray
                ?.map { it.jsonObject }
                ?.filter { (it["owner"]?.jsonPrimitive?.content ?: "audio") == "audio" }
                ?.map { c ->
                    Cue(
                        t = c.double("t", 0.0),
                        id = c["id"]?.jsonPrimitive?.intOrNull ?: -1,
                        synth = c["type"]?.jsonPrimitive?.content == "synth",
                        gain = c.double("gain", 1.0),
                        pan = c.double("pan", 0.0).coerceIn(-1.0, 1.0),
                        loop = c.boolean("loop"),
                        end = c.double("end", Double.MAX_VALUE),
                        fadeIn = c.double("in", 0.004),
                        fadeOut = c.double("out", 0.004),
                        offset = c.double("offset", 0.0),
                        rate = c.double("rate", 1.0),
                        lowpass = c.double("lowpass", 0.0),
                        wall = c["bus"]?.jsonPrimitive?.content == "wall",
                        noDuck = c.boolean("noduck"),
                    )
                }
                ?.filter { it.id >= 0 }
                ?.sortedBy { it.t }
                ?: emptyList()
            return AudioScript(
                runtime = runtime,
                fadeStart = fade?.double("start", runtime) ?: runtime,
                fadeEnd = fade?.double("end", runtime) ?: runtime,
                openAt = openAt,
                wallLowpass = wall?.double("lowpass", 650.0) ?: 650.0,
                wallGain = wall?.double("gain", 0.7) ?: 0.7,
                wallOpen = wall?.double("open", 0.35) ?: 0.35,
                duck = (root["duck"] as? JsonArray)?.map { it.jsonObject }
                    ?.map { DuckKey(it.double("t", 0.0), it.double("gain", 1.0), it.double("ramp", 0.0)) }
                    ?.sortedBy { it.t } ?: emptyList(),
                musicFile = music?.get("file")?.jsonPrimitive?.content,
                musicAt = music?.double("t", 0.0) ?: 0.0,
                musicGain = music?.double("gain", 1.0) ?: 1.0,
                // Game-music muting defaults on; only an explicit "keep" lets the game's
                // own music through.
                muteGameMusic = music?.get("game_music")?.jsonPrimitive?.content != "keep",
                musicSync = (music?.get("sync") as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.doubleOrNull }
                    ?.sorted() ?: emptyList(),
                areaAllowSounds = area?.let { a -> a.intSet("allow_sounds") },
                areaAllowLocs = area?.intSet("allow_locs") ?: emptySet(),
                muffledAt = muffledAt,
                areaWallGain = area?.double("wall_gain", 1.0) ?: 1.0,
                areaDuck = area?.boolean("duck") ?: false,
                cues = cues,
            )
        }

        /**
         * A present but non-numeric value, such as a string that does not parse, also yields the
         * default; a nested object or array throws.
         */
        private fun JsonObject.double(key: String, default: Double): Double =
            this[key]?.jsonPrimitive?.doubleOrNull ?: default

        /**
         * Only a JSON boolean (or its string form) counts; anything else is false.
         */
        private fun JsonObject.boolean(key: String): Boolean =
            this[key]?.jsonPrimitive?.booleanOrNull ?: false

        /** Time of the named `states[]` marker, or null when absent. */
        private fun JsonArray?.stateAt(name: String, runtime: Double): Double? {
            val keys = this?.map { it.jsonObject } ?: return null
            // Only the first marker with a matching name is used.
            val state = keys.firstOrNull { it["name"]?.jsonPrimitive?.content == name }
            return state?.double("t", runtime)
        }

        /** An int-array `key`, or null when the key is missing (so "absent" differs from "empty"). */
        private fun JsonObject.intSet(key: String): Set<Int>? {
            val array = this[key] as? JsonArray ?: return null
            // Non-integer entries are dropped silently and duplicates collapse.
            return array.mapNotNull { it.jsonPrimitive.intOrNull }.toSet()
        }
    }
}
