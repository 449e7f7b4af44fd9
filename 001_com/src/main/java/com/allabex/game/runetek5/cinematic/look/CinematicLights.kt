package com.allabex.game.runetek5.cinematic.look

import com.allabex.game.runetek5.cinematic.CinematicSpace
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneLook

import kotlin.jvm.JvmField
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CinematicLights {

    /* -- scripted lights -------------------------------------------------------
     *
     * Point lights pushed by the cinematic. Each one falls off smoothly over a
     * finite reach (-255 / reach^2), with a wrap term so surfaces facing away
     * are not simply black. Positions are placed into scene units at the live
     * height under them and cached until the region or fire-radius changes. */

    /** the lights, in GAME units: position, colour, reach, and when on air. */
    class Light(
        val x: Double,
        val y: Double,
        val plane: Int,
        val h: Double,
        val colour: FloatArray,
        val radius: Double,
        val intensity: Double,
        val flicker: Double,
        /** scene-time in seconds the light switches on (-1e9 = always on). */
        val from: Double = -1.0e9,
        /** scene-time in seconds it switches off (+1e9 = forever). */
        val until: Double = 1.0e9,
        /** seconds to fade up from [from]; 0 snaps on. */
        val attack: Double = 0.0,
        /** seconds of exponential decay after the peak; 0 holds flat. */
        val decay: Double = 0.0,
        val seed: Int = 0,
        /** breathe across the live window (a flame) rather than a one-shot
         *  attack/decay (a flash). */
        val pulse: Boolean = false,
        /** how far the light wraps around a surface. */
        val wrap: Double = DEFAULT_WRAP,
        /** self-emission for the glow orb; negative packs as 1, 0 draws none. */
        val glow: Double = -1.0,
    )

    @JvmField
    val frameLights = java.util.ArrayList<FrameLight>()

    /**
     * A light added for the current frame by an effect, already in scene units.
     * Folded into [packPerPixel] alongside the scripted lights.
     */
    class FrameLight(
        @JvmField val x: Float,
        @JvmField val y: Float,
        @JvmField val z: Float,
        @JvmField val reach: Float,
        @JvmField val colour: FloatArray,
        @JvmField val wrap: Float,
        @JvmField val glow: Float,
    )

    private val lights = ArrayList<Light>()

    /** how many scripted lights are set. */
    val count: Int get() = lights.size

    /** Push the scripted light set - empty clears it. */
    fun set(list: List<Light>) {
        // Both pack methods lock on lights as well, so a new set never shows up half-copied in a
        // pack.
        synchronized(lights) {
            lights.clear()
            lights.addAll(list)
            placedFor = -1L   // re-place under the next pack
        }
    }

    fun clear() = set(emptyList())

    /** Set the cinematic clock the lights are evaluated at. */
    fun at(t: Double) { time = t }

    /** Force a re-place - the height under the lights may have changed, so the
     *  cached sample points are stale. */
    fun replace() { placedFor = -1L }

    /** The current cinematic clock. */
    @Volatile
    private var time: Double = 0.0

    /** falloff coefficient that switches a packed light off. */
    private const val OFF_KQ = -1.0e9f

    private const val DEFAULT_WRAP = 0.35

    /** A signature of the loaded region, its scene and the cinematic offset;
     *  a change re-places the lights. */
    private fun regionKey(): Long {
        // With no region loaded the key is 0, which still differs from the -1 that marks the cache
        // stale.
        val r = Resource.mapRegion ?: return 0L
        // The parts are XORed at different shifts, so different regions could in rare cases give
        // the same key and skip a re-place.
        return (r.baseCoordinates.x.toLong() shl 32) xor
                r.baseCoordinates.y.toLong() xor
                (System.identityHashCode(r.scene).toLong() shl 16) xor
                (CinematicSpace.dx.toLong() shl 48) xor
                CinematicSpace.dy.toLong()
    }

    private var placed = FloatArray(0)
    private var placedFor = -1L
    // The placement cache built its anchors at the radius in force when it was
    // cached; a live fire-radius edit must re-place them.
    private var placedRadius = 1f

    /** Pack the lights for the shader: vec4 (x, y, z, kq) position+falloff
     *  and vec3 lit colour. Returns the count (0 when the look is inactive or
     *  the space is not ready). */
    fun pack(pos: FloatArray, colour: FloatArray, max: Int): Int {
        if (!SceneLook.active || !LookSpace.ready()) return 0
        synchronized(lights) {
        // Only max / 2 lights are packed, so the caller's arrays must hold at least 4 * (max / 2)
        // position and 3 * (max / 2) colour floats.
        val n = min(lights.size, max / 2)
        if (n == 0) return 0
        // Map the sources into scene units at the live terrain height.
        // Re-placed when the region OR the fire-radius scale moves.
        val r = regionKey()
        val rs = SceneLook.fireRadius.coerceIn(0.25f, 4f)
        // The cache is rebuilt when the region signature, the clamped fire radius or the needed
        // size changes; pack and packPerPixel share this one cache, so pack may shrink it to n
        // lights and packPerPixel then rebuilds it for all of them.
        if (placed.size < n * 4 || placedFor != r || placedRadius != rs) {
            placedRadius = rs
            placed = FloatArray(n * 4)
            for (i in 0 until n) {
                val l = lights[i]
                val x = LookSpace.sceneX(l.x)
                val z = LookSpace.sceneZ(l.y)
                placed[i * 4] = x
                placed[i * 4 + 1] = LookSpace.sceneY(x, z, l.plane, l.h)
                placed[i * 4 + 2] = z
                // Reach is radius in game tiles times 512 scene units, scaled by the fire radius
                // and held at 64 or more; e.g. radius 5 at scale 1 gives reach 2560 and kq =
                // -255/2560^2, about -3.9e-5.
                val reach = (l.radius * 512f * rs).toFloat().coerceAtLeast(64f)
                placed[i * 4 + 3] = -255f / (reach * reach)
            }
            placedFor = r
        }
        val t = time
        val boost = SceneLook.fireLight
        for (i in 0 until n) {
            val l = lights[i]
            placed.copyInto(pos, i * 4, i * 4, i * 4 + 4)
            // A light outside its window is pushed with an off falloff
            // coefficient.
            if (t < l.from || t > l.until) { pos[i * 4 + 3] = OFF_KQ }
            val e = envelope(l, t) * flicker(l, t, i) * l.intensity * boost
            colour[i * 3] = (l.colour[0] * e).toFloat()
            colour[i * 3 + 1] = (l.colour[1] * e).toFloat()
            colour[i * 3 + 2] = (l.colour[2] * e).toFloat()
        }
        return n
        }
    }

    const val MAX_GLOW = 24  // glow-capable lights per frame

    /** Glow orbs packed by [packPerPixel]: position + disc radius, and
     *  normalised colour + level. */
    @JvmField
    val glowPosition = FloatArray(96)

    @JvmField
    val glowColour = FloatArray(96)

    @JvmField
    var glowCount = 0

    /** Pack the per-pixel lights: frame lights first, then the scripted lights
     *  that are lit, ranked and cut to [max] when there are too many.
     *  [pos] gets vec4 (x, y, z, kq), [colour] vec4 (r, g, b, wrap).
     *  Lights with glow also fill [glowPosition]/[glowColour] up to [MAX_GLOW].
     *  @return the count packed. */
    fun packPerPixel(pos: FloatArray, colour: FloatArray, max: Int): Int {
        glowCount = 0
        if (!SceneLook.active || !LookSpace.ready()) return 0
        synchronized(lights) {
            val r = regionKey()
            val rs = SceneLook.fireRadius.coerceIn(0.25f, 4f)
            val n = lights.size
            if (placed.size < n * 4 || placedFor != r || placedRadius != rs) {
                placedRadius = rs
                placed = FloatArray(n * 4)
                for (i in 0 until n) {
                    val l = lights[i]
                    val x = LookSpace.sceneX(l.x)
                    val z = LookSpace.sceneZ(l.y)
                    placed[i * 4] = x
                    placed[i * 4 + 1] = LookSpace.sceneY(x, z, l.plane, l.h)
                    placed[i * 4 + 2] = z
                    val reach = (l.radius * 512f * rs).toFloat().coerceAtLeast(64f)
                    placed[i * 4 + 3] = -255f / (reach * reach)
                }
                placedFor = r
            }
            val t = time
            val boost = SceneLook.fireLight
            val eye = SceneLook.cameraPosition
            var used = 0
            // Hands out pooled candidates, growing the pool when it runs out.
            fun next(): Candidate {
                if (used == candidatePool.size) candidatePool.add(Candidate())
                return candidatePool[used++]
            }
            // Candidates: frame lights first, then the scripted lights that are lit.
            candidates.clear()
            // Effects fill frameLights under this same lock; every one of them goes in, with no
            // lit or budget test at this step.
            synchronized(frameLights) {
                for (f in frameLights) {
                    val c = next()
                    c.x = f.x; c.y = f.y; c.z = f.z
                    // Reach is squared before the floor of 1, so a reach of 0 gives kq = -255
                    // instead of dividing by zero.
                    c.kq = -255f / (f.reach * f.reach).coerceAtLeast(1f)
                    c.r = f.colour[0]; c.g = f.colour[1]; c.b = f.colour[2]
                    c.wrap = f.wrap; c.glow = f.glow
                    c.rank = -1.0e9f  // frame lights always survive the budget
                    candidates.add(c)
                }
            }
            for (i in 0 until n) {
                val l = lights[i]
                if (t < l.from || t > l.until) continue
                val e = envelope(l, t) * flicker(l, t, i) * l.intensity * boost
                // Lights too dim to see are dropped before ranking so they never take a budget
                // slot.
                if (e <= 0.002) continue
                val c = next()
                c.x = placed[i * 4]; c.y = placed[i * 4 + 1]; c.z = placed[i * 4 + 2]
                c.kq = placed[i * 4 + 3]
                c.r = (l.colour[0] * e).toFloat()
                c.g = (l.colour[1] * e).toFloat()
                c.b = (l.colour[2] * e).toFloat()
                c.wrap = l.wrap.toFloat()
        // The same sign rule as Light.glow: negative packs as 1, and 0 keeps the light out of the
        // glow arrays.
        c.glow = (if (l.glow < 0.0) 1.0 else l.glow).toFloat()  // negative glow packs as 1
                // distance from the eye minus the light's reach
                val dx = c.x - eye[0]
                val dy = c.y - eye[1]
                val dz = c.z - eye[2]
        // Rank is eye distance minus reach, so a wide light far away can outrank a small one
        // nearby; e.g. 3000 away with reach 2560 ranks 440. Frame lights rank -1e9 and sort ahead
        // of every scripted light.
        c.rank = sqrt(dx * dx + dy * dy + dz * dz) - sqrt(-255f / c.kq)
                candidates.add(c)
            }
            if (candidates.size > max) {
                // Sorting only when over budget keeps the insertion order (frame lights first)
                // when everything fits.
                candidates.sortWith(CinematicLightsPackPerPixelLambdaInlinedSortByClosure0x1())
            }
        val count = minOf(candidates.size, max)
            for (i in 0 until count) {
                val c = candidates[i]
                pos[i * 4] = c.x; pos[i * 4 + 1] = c.y; pos[i * 4 + 2] = c.z
                pos[i * 4 + 3] = c.kq
                colour[i * 4] = c.r; colour[i * 4 + 1] = c.g
                colour[i * 4 + 2] = c.b; colour[i * 4 + 3] = c.wrap
                // Glow orbs follow the packed order, so a light cut by the budget never gets an
                // orb, and at most MAX_GLOW (24) orbs fit the 96-float arrays.
                if (c.glow > 0.0f && glowCount < MAX_GLOW) {
                    val gi = glowCount++
                    glowPosition[gi * 4] = c.x; glowPosition[gi * 4 + 1] = c.y
                    glowPosition[gi * 4 + 2] = c.z
                    // disc radius from the light's reach (kq = -255/reach^2,
                    // so reach = sqrt(-255/kq))
                    glowPosition[gi * 4 + 3] = sqrt(-255f / c.kq)
                    // The level keeps the brightness, capped at 4, while the colour is divided by
                    // its largest channel; the 1e-4 floor stops a black light dividing by zero.
                    val mag = maxOf(c.r, maxOf(c.g, c.b)).coerceAtMost(4.0f)
                    val mx = maxOf(c.r, c.g, c.b, 1e-4f)
                    glowColour[gi * 4] = c.r / mx
                    glowColour[gi * 4 + 1] = c.g / mx
                    glowColour[gi * 4 + 2] = c.b / mx
                    glowColour[gi * 4 + 3] = c.glow * mag
                }
            }
            return count
        }
    }

    // -- pooled candidates for the per-pixel selection, reused across frames.
    internal class Candidate(
        var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var kq: Float = 0f,
        var r: Float = 0f, var g: Float = 0f, var b: Float = 0f, var wrap: Float = 0f, var rank: Float = 0f,
        var glow: Float = 0f,  // 0 draws no glow
    )
    private val candidates = java.util.ArrayList<Candidate>()
    private val candidatePool = java.util.ArrayList<Candidate>()

    /** Light level at time [t], in 0..1: zero outside the window, a sine pulse
     *  across it for a pulsing light, otherwise an attack ramp followed by
     *  exponential decay. */
    private fun envelope(l: Light, t: Double): Double {
        if (t < l.from || t > l.until) return 0.0   // out of the window: hard off
        if (l.pulse) {
            // The window length is held at 0.001 or more, so from == until cannot divide by zero;
            // with the defaults of +-1e9 the pulse barely moves.
            val tu = ((t - l.from) / (l.until - l.from).coerceAtLeast(0.001)).coerceIn(0.0, 1.0)
            val u = kotlin.math.sin(tu * Math.PI)
            return u * u  // smooth rise and fall across the window
        }
        // A one-shot switch: ramp up over the attack, sag after the peak if it
        // decays.
        var e = 1.0
        /**
         * Before from + attack this is a linear ramp; e.g. attack 0.02 at t = from + 0.01 gives
         * 0.5.
         */
        if (l.attack > 0.0) e = minOf(e, (t - l.from) / l.attack)
        if (l.decay > 0.0) {
            val after = (t - l.from) - l.attack
            // Decay counts from the end of the attack, so the peak of 1 is reached before it
            // starts to sag.
            if (after > 0.0) e *= kotlin.math.exp(-after / l.decay)
        }
        return e.coerceIn(0.0, 1.0)
    }

    /** Per-light multi-band flicker. [index] separates two lights with the same
     *  seed so they don't flicker in unison. */
    private fun flicker(l: Light, t: Double, index: Int): Double =
        flickerAt(t, l.seed + index * 7919, l.flicker)

    /** The flicker multiplier at time [t] for a seed/amount; an amount of 0
     *  or less holds steady at 1. */
    fun flickerAt(t: Double, seedIn: Int, amount: Double): Double {
        if (amount <= 0.0) return 1.0
        val s = seedIn.toDouble()
        val a = noise(t * 2.1 + s * 0.37)          // slow drift
        val b = noise(t * 7.3 + s * 1.91)          // mid flicker
        val c = 0.5 + 0.5 * kotlin.math.sin(t * 31.0 + s)  // fast shimmer
        val n = a * 0.55 + b * 0.35 + c * 0.1      // 0..1, weighted
        // With n in 0..1 the multiplier spans 1 - amount to 1 + 0.7 * amount; e.g. amount 0.3
        // gives 0.7..1.21, so flicker can brighten as well as dim.
        return 1.0 - amount + amount * 2.0 * n * 0.85
    }

    /** 1D value noise in 0..1. */
    private fun noise(x: Double): Double {
        val i = floor(x)
        val f = x - i
        // Smoothstep on the fraction keeps the noise free of kinks at whole-number points.
        val u = f * f * (3 - 2 * f)
        return hash(i) * (1 - u) + hash(i + 1) * u
    }

    private fun hash(i: Double): Double {
        // A sine hash gives a fixed pseudo-random 0..1 value per whole-number input, so the same
        // time and seed always give the same flicker.
        val v = sin(i * 127.1 + 311.7) * 43758.5453
        return v - floor(v)
    }

    fun parse(
        element: JsonElement?,
        seedBase: Int = 0,
        skipFallback: Boolean = false,
    ): List<Light> {
        val arr = when {
            element is JsonArray -> element
            element is JsonObject -> (element["lights"] as? JsonArray) ?: return emptyList()
            else -> return emptyList()
        }
        return arr.mapIndexedNotNull { i, it ->
            val o = it as? JsonObject ?: return@mapIndexedNotNull null
            // Lights marked as fallbacks are skipped when asked.
            if (skipFallback && (o["fallback"] as? JsonPrimitive)?.content == "true") {
                return@mapIndexedNotNull null
            }
            // `t:[on,off]` or t0/t1 - both land in the Light's window.
            val win = o["t"].floats()
            // An explicit t array takes precedence over t0/t1; a one-element array sets only the
            // on time.
            val t0 = win?.getOrNull(0)?.toDouble() ?: o.num("t0", -1.0e9)
            val t1 = win?.getOrNull(1)?.toDouble() ?: o.num("t1", 1.0e9)
            val envelope = o.str("envelope")?.lowercase()
            // A flash needs a finite window: off must be after on and below 1e8, so the default
            // 'forever' never counts as a flash.
            val flash = envelope == "flash" && t1 > t0 && t1 < 1.0e8
            Light(
                x = o.num("x"),
                y = o.num("y"),
                plane = o.num("plane").toInt(),
                h = o.num("h", 1.0),
                colour = (o["rgb"] ?: o["colour"] ?: o["color"]).colour()
                    ?: floatArrayOf(1.0f, 0.55f, 0.2f),
                radius = o.num("radius", 5.0),
                intensity = o.num("intensity", 1.0),
                flicker = o.num("flicker", 0.3),
                from = t0,
                until = t1,
                attack = o.num("attack", if (flash) 0.02 else 0.0),
                decay = o.num("decay", if (flash) (t1 - t0) / 4.0 else 0.0),
                // A stable seed keeps a flame flickering identically across runs;
                // the index keeps simultaneous flames from flickering in unison.
                seed = seedBase + i * 31,
                pulse = envelope == "pulse",
                // The wrap term (see Light.wrap): absent = 0.35.
                wrap = o.num("wrap", DEFAULT_WRAP),
                // Emission (see Light.glow): absent = -1, packed as 1.
                glow = o.num("glow", -1.0),
            )
        }
    }
}
