/*
 * Turns a cinematic's shots.json text into one timeline object holding camera shots with keyframes
 * and shakes, overlay timing, an optional door animation and shake tuning, and then looks shots up
 * by time, id or index. load gets the text through CinematicData and passes it to parse, which
 * walks the JSON tree with small accessor extensions that either require a key or fall back to a
 * default. Missing required values throw, while missing optional ones take literal defaults. Shots
 * keep their file order, so shotAt gives the right shot only when t1 rises through the list.
 */
package com.allabex.game.runetek5.cinematic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The timeline: plain data, read straight out of shots.json.
 */
class CinematicTimeline(
    val movie: String,
    val runtime: Double,
    val tickSeconds: Double,
    val sensorMm: Double,
    val maxInteriorH: Double,
    val cues: IntArray,
    val shots: List<CineShot>,
    val overlay: CineOverlay,
    val doors: CineDoors?,
    val shake: CineShakeConfig,
) {
    // Every shot's shakes, flattened and time-sorted.
    val shakes: List<CineShake> = shots.flatMap { it.shakes }.sortedBy { it.t }

    /** The shot on screen at time [t]. */
    fun shotAt(t: Double): CineShot = shots.firstOrNull { t < it.t1 } ?: shots.last()

    /**
     * Looks up a shot by id, ignoring case; if ids repeat, the earliest shot in the list wins.
     */
    fun shot(id: String): CineShot? = shots.firstOrNull { it.id.equals(id, ignoreCase = true) }

    /** Camera shot #k, or null if there is none. */
    fun shotForCue(k: Int): CineShot? = shots.getOrNull(k)

    companion object {
        /**
         * The timeline for [movie], or null if it has no `shots.json`.
         */
        fun load(movie: String): CinematicTimeline? =
            CinematicData.text(movie, "shots.json")?.let { parse(it) }

        // Throws IllegalStateException when a required number or array is missing. An empty shots
        // array makes shots.last() throw below, because both the runtime default and the cue
        // fallback read it.
        fun parse(text: String): CinematicTimeline {
            val root = json.parseToJsonElement(text).jsonObject

            val shots = root.arr("shots").mapIndexed { i, el ->
                val s = el.jsonObject
                val t1 = s.num("t1")
                // Keys are sorted by t, so their order in the file does not matter. A lens_mm of
                // NaN marks a key that sets no lens of its own.
                val keys = s.arr("keys").map { k ->
                    val ko = k.jsonObject
                    CineKey(
                        t = ko.num("t"),
                        pos = ko.vec("pos"),
                        look = ko.vec("look"),
                        rollDeg = ko.num("roll", 0.0),
                        ease = ko.str("ease", "linear"),
                        lensMm = ko.num("lens_mm", Double.NaN),
                    )
                }.sortedBy { it.t }
                // Every shake is given its shot's t1 as holdUntil. A decay of -1 and a ramp_to of
                // NaN are the values used when those keys are absent.
                val shakes = s.arrOrEmpty("shake").map { sh ->
                    val so = sh.jsonObject
                    val dur = so.num("dur", 0.0)
                    CineShake(
                        t = so.num("t"),
                        amp = so.num("amp", 0.0),
                        decay = so.num("decay", -1.0),
                        rampTo = so.num("ramp_to", Double.NaN),
                        dur = dur,
                        holdUntil = t1,
                    )
                }
                // With no id, shot index 2 becomes "S2". An explicit handheld value always wins;
                // otherwise it defaults to 0.5 for interior shots and 0.35 for the rest.
                CineShot(
                    index = i,
                    id = s.str("id", "S$i"),
                    t0 = s.num("t0"),
                    t1 = t1,
                    tick0 = s.int("tick0", 0),
                    tick1 = s.int("tick1", 0),
                    plane = s.int("plane", 0),
                    interior = s.bool("interior", false),
                    lensMm = s.num("lens_mm", 35.0),
                    keys = keys,
                    shakes = shakes,
                    handheld = s.num("handheld", if (s.bool("interior", false)) 0.5 else 0.35),
                )
            }

            val ov = root.obj("overlay")
            // A flash t of -1 is used when there is no flash object. rgb is parsed as base-16
            // text, so a string that is not hex throws NumberFormatException.
            val flash = ov?.obj("flash")
            // Each `?:` default covers a missing overlay object, and each num default covers a
            // missing key. Entries of black and blink must be arrays, and any entry in them that
            // is not a number reads as 0.0.
            val overlay = CineOverlay(
                letterbox = ov?.num("letterbox", 2.39) ?: 2.39,
                fadeIn = ov?.vecOrNull("fade_in") ?: doubleArrayOf(0.0, 0.9),
                black = ov?.arrOrEmpty("black")?.map { it.jsonArray.toDoubles() } ?: emptyList(),
                blink = ov?.arrOrEmpty("blink")?.map { it.jsonArray.toDoubles() } ?: emptyList(),
                flashT = flash?.num("t", -1.0) ?: -1.0,
                flashDur = flash?.num("dur", 0.25) ?: 0.25,
                flashRgb = (flash?.str("rgb", "ff8a2a") ?: "ff8a2a").toInt(16),
                flashPeak = flash?.num("peak", 0.55) ?: 0.55,
                fadeOut = ov?.vecOrNull("fade_out") ?: doubleArrayOf(29.4, 30.7),
                holdBlackFrom = ov?.num("hold_black_from", 30.7) ?: 30.7,
                endFadeIn = ov?.num("end_fade_in", 0.8) ?: 0.8,
            )

            val d = root.obj("doors")
            // doors stays null when the root has no doors object. outward, doorway_centre and
            // swing must each hold at least two numbers, or the index reads below throw.
            val doors = d?.let {
                val outward = it.vecOrNull("outward") ?: doubleArrayOf(1.0, 0.0)
                val centre = it.vecOrNull("doorway_centre") ?: doubleArrayOf(3217.0, 3219.0)
                val swing = it.vecOrNull("swing") ?: doubleArrayOf(23.7, 24.6)
                // Leaf tiles are truncated by toInt, so 3.9 becomes 3. Entries in locs and
                // exclude_locs that are not integers are dropped, and duplicates merge in the
                // sets.
                CineDoors(
                    plane = it.int("plane", 0),
                    outwardX = outward[0],
                    outwardY = outward[1],
                    centreX = centre[0],
                    centreY = centre[1],
                    leaves = it.arrOrEmpty("leaves").map { l ->
                        val t = l.jsonObject.vec("tile"); CineDoorLeaf(t[0].toInt(), t[1].toInt())
                    },
                    locs = it.arrOrEmpty("locs").mapNotNull { v ->
                        v.jsonPrimitive.intOrNull
                    }.toSet(),
                    excludeLocs = it.arrOrEmpty("exclude_locs").mapNotNull { v ->
                        v.jsonPrimitive.intOrNull
                    }.toSet(),
                    swing0 = swing[0],
                    swing1 = swing[1],
                    openDeg = it.num("open_deg", 90.0),
                    slams = it.arrOrEmpty("slams").mapNotNull { v ->
                        v.jsonPrimitive.doubleOrNull
                    },
                    flexDeg = it.num("flex_deg", 2.0),
                    bounceDeg = it.num("bounce_deg", 1.5),
                )
            }

            val sc = root.obj("shake_cfg")
            val shake = CineShakeConfig(
                exponent = sc?.num("exponent", 1.5) ?: 1.5,
                interior = sc?.num("interior", 0.6) ?: 0.6,
                posUnits = sc?.num("pos_units", 36.0) ?: 36.0,
                liftUnits = sc?.num("lift_units", 26.0) ?: 26.0,
                yawDeg = sc?.num("yaw_deg", 1.6) ?: 1.6,
                pitchDeg = sc?.num("pitch_deg", 1.3) ?: 1.3,
                rollDeg = sc?.num("roll_deg", 2.0) ?: 2.0,
                kickFromAmp = sc?.num("kick_from_amp", 4.0) ?: 4.0,
                driftUnits = sc?.num("drift_units", 6.0) ?: 6.0,
                driftYawDeg = sc?.num("drift_yaw_deg", 0.35) ?: 0.35,
                driftPitchDeg = sc?.num("drift_pitch_deg", 0.25) ?: 0.25,
                driftRollDeg = sc?.num("drift_roll_deg", 0.3) ?: 0.3,
                driftHz = sc?.num("drift_hz", 0.3) ?: 0.3,
            )
            // Entries that are not integers are dropped. For example, shots with tick0 values 0,
            // 10 and 25 and a last tick1 of 40 give fallback cues [0, 10, 25, 40].
            val cues = root.arrOrEmpty("cues").mapNotNull { it.jsonPrimitive.intOrNull }.toIntArray()
            return CinematicTimeline(
                movie = root.str("movie", "lumbridge_intro"),
                runtime = root.num("runtime_s", shots.last().t1),
                tickSeconds = root.num("tick_s", 0.6),
                sensorMm = root.num("sensor_mm", 36.0),
                maxInteriorH = root.num("max_interior_h", 1.5),
                // Without authored cues, each shot's first tick plus the last shot's end tick.
                cues = if (cues.isNotEmpty()) cues
                else shots.map { it.tick0 }.plus(shots.last().tick1).toIntArray(),
                shots = shots,
                overlay = overlay,
                doors = doors,
                shake = shake,
            )
        }

        // -- tiny JSON accessors (missing/optional keys with defaults) ----------

        private fun JsonObject.num(k: String): Double =
            get(k)?.jsonPrimitive?.doubleOrNull ?: error("shots.json: missing number '$k'")
        // The safe cast makes a value that is not a primitive fall back to d instead of throwing.
        // An explicit null or a non-numeric string also gives d, while a quoted "1.5" still parses
        // as 1.5.
        private fun JsonObject.num(k: String, d: Double): Double = (get(k) as? JsonPrimitive)?.doubleOrNull ?: d
        // intOrNull rejects fractional text, so a value written as 2.0 falls back to d.
        private fun JsonObject.int(k: String, d: Int): Int = (get(k) as? JsonPrimitive)?.intOrNull ?: d
        private fun JsonObject.bool(k: String, d: Boolean): Boolean = (get(k) as? JsonPrimitive)?.booleanOrNull ?: d
        // JsonNull is a primitive whose content is "null", so an explicit null returns the text
        // "null" rather than d.
        private fun JsonObject.str(k: String, d: String): String = (get(k) as? JsonPrimitive)?.content ?: d
        private fun JsonObject.obj(k: String): JsonObject? = get(k) as? JsonObject
        // Unlike arrOrEmpty, this throws when the key is absent, and jsonArray throws when the
        // value is not an array.
        private fun JsonObject.arr(k: String): JsonArray = get(k)?.jsonArray ?: error("shots.json: missing array '$k'")
        private fun JsonObject.arrOrEmpty(k: String): List<JsonElement> = (get(k) as? JsonArray) ?: emptyList()
        private fun JsonObject.vec(k: String): DoubleArray = arr(k).toDoubles()
        private fun JsonObject.vecOrNull(k: String): DoubleArray? = (get(k) as? JsonArray)?.toDoubles()
        private fun JsonArray.toDoubles(): DoubleArray = DoubleArray(size) { this[it].jsonPrimitive.doubleOrNull ?: 0.0 }

        // Lenient mode lets the parser accept relaxed syntax such as unquoted strings.
        // ignoreUnknownKeys has no effect on parseToJsonElement.
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
