package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.cinematic.look.CinematicLights
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberEmitter
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberField
import com.allabex.game.runetek5.movement.combat.powers.PowerVfx
import com.allabex.game.runetek5.scene.MapRegion
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sanctum scene effects: local point lights, anchored particles and flowing water, placed from the authored anchor
 * file. They are layered on top of the emitters already in [EmberField] and taken back out again on [stop].
 */
object SanctumMagic {

    private var saved: List<EmberEmitter> = emptyList()
    private var savedWind = FloatArray(3)
    private var savedTime = 0.0
    private var baseX = Int.MIN_VALUE
    private var baseY = Int.MIN_VALUE
    private var started = 0L

    // Shared sanctum point for code-driven effects, rebuilt with each scene.
    val sceneAnchor = FloatArray(3)

    // Every light added for the current scene, so the next rebuild can drop them whole.
    private val lights = ArrayList<CinematicLights.FrameLight>()
    private val placed = ArrayList<EmberEmitter>()

    // A light whose brightness oscillates about its base colour.
    private class Pulse(val light: CinematicLights.FrameLight, val base: FloatArray, val speed: Double, val depth: Double, val phase: Double)

    private val pulses = ArrayList<Pulse>()

    // A pool of light that flares briefly when the player steps inside its radius.
    private class Arrival(val light: CinematicLights.FrameLight, val base: FloatArray, val x: Double, val y: Double, val radius: Double) {
        var inside = false
        // Starting far in the past keeps the flare age above 2.4, so the pool stays dark until the
        // player first steps in.
        var since = -100.0
    }

    private var arrival: Arrival? = null

    /** The authored fx anchors, read once from the bundled resource. */
    val anchors: List<JsonObject> by lazy {
        val text = SanctumMagic::class.java.getResourceAsStream("/sanctum/sanctum-fx-anchors.json")
            ?.bufferedReader()?.use { it.readText() } ?: return@lazy emptyList<JsonObject>()
        val list = Json.parseToJsonElement(text).jsonObject["anchors"]?.jsonArray ?: return@lazy emptyList<JsonObject>()
        list.map { it.jsonObject }
    }

    // Spill-light colour for each portal style.
    private val PORTAL_COLOURS = arrayOf(
        floatArrayOf(0.075f, 0.17f, 0.25f),
        floatArrayOf(0.075f, 0.21f, 0.12f),
        floatArrayOf(0.17f, 0.095f, 0.23f)
    )

    fun start() {
        saved = EmberField.emitters.toList()
        savedWind = EmberField.wind.copyOf()
        savedTime = EmberField.now
        // Resetting the remembered base and scene forces the update below to rebuild.
        baseX = Int.MIN_VALUE
        sceneIdentity = null
        started = System.nanoTime()
        update()
    }

    fun update() {
        // Nothing runs until a region is loaded. Time, wind and light animation only advance once
        // a base is available.
        val base = Resource.mapRegion?.baseCoordinates ?: return
        // Ember time counts from start, so pulse and arrival timing begin at zero for each sanctum
        // visit.
        EmberField.now = (System.nanoTime() - started) / 1e9
        EmberField.wind[0] = 8f; EmberField.wind[1] = 0f; EmberField.wind[2] = 4f
        animateLights()
        val scene = Resource.mapRegion?.scene ?: return
        // Everything placed here is built once per loaded scene, not per frame; rebuild when the base or the scene
        // changes.
        if (baseX == base.x && baseY == base.y && sceneIdentity === scene) return
        baseX = base.x; baseY = base.y

        sceneIdentity = scene

        // Clear what the previous scene's anchors put in before.
        removeLights()

        val emitters = ArrayList<EmberEmitter>()

        point(11632.5, 11624.5, 0.0).copyInto(sceneAnchor)

        // Raise the anchor to the highest of the floor probes.
        run {
            val hMid = point(11632.5, 11605.5, 0.0)[1]
            val hEast = point(11632.0, 11594.0, 0.0)[1]
            // Height is measured downward (floor minus height), so a taller floor has a smaller
            // value. The maximum therefore picks the lower of the probes, keeping the anchor from
            // sitting above a dip.
            sceneAnchor[1] = Math.max(sceneAnchor[1], Math.max(hMid, hEast))
        }
        val counts = HashMap<String, Int>()
        for (a in anchors) {
            // Anchors without a kind are skipped. Unknown kinds and anchors missing required
            // vectors are not counted.
            val kind = text(a, "kind") ?: continue
            if (place(kind, a, emitters)) counts[kind] = (counts[kind] ?: 0) + 1
        }

        // Cascades are given the floor height at the sanctum point before the probe adjustment,
        // not the adjusted sceneAnchor.
        SanctumCascades.place(baseX, baseY, point(11632.5, 11624.5, 0.0)[1], emitters)

        // frameLights is locked because other code reads it. Lights are added only after every
        // anchor has been placed.
        synchronized(CinematicLights.frameLights) { CinematicLights.frameLights += lights }
        // Emitters from the previous rebuild are swapped for this scene's. Emitters other code
        // added in between are left in place.
        EmberField.emitters.removeAll(placed.toSet()); placed.clear()
        placed += emitters; EmberField.emitters += emitters
        println("[Sanctum] ${anchors.size} fx anchors placed in scene $baseX,$baseY: $counts, ${emitters.size} emitters, ${lights.size} lights")
    }

    private fun place(kind: String, a: JsonObject, emitters: MutableList<EmberEmitter>): Boolean {
        // Anchors carry absolute tile coordinates and heights in tiles; yaw is in radians.
        when (kind) {
            "motes" -> {
                val w = vec(a, "world") ?: return false
                val c = point(w[0], w[1], 0.0); val r = num(a, "radius", 2.0).toFloat() * 512f
                // a curtain of dust drifting above the tile
                emitters += EmberEmitter(c[0] - r, c[1] - (num(a, "top", 3.0) * 512).toFloat(), c[2] - r,
                    c[0] + r, c[1] - 190f, c[2] + r, ash = false, rate = num(a, "rate", 1.0).toFloat(),
                    life = num(a, "life", 10.0).toFloat(), rise = 12f,
                    size = num(a, "size", 0.5).toFloat(), effect = 1)
            }
            "light" -> {
                val w = vec(a, "world") ?: return false
                val rgb = vec(a, "rgb"); val col = colour(a, "colour") ?: floatArrayOf(1f, 0.78f, 0.45f); val strength = num(a, "strength", 0.14).toFloat()
                val tint = if (rgb != null) floatArrayOf(rgb[0].toFloat(), rgb[1].toFloat(), rgb[2].toFloat()) else floatArrayOf(col[0] * strength, col[1] * strength, col[2] * strength)
                light(w[0], w[1], w[2], num(a, "radius", 2.5).toFloat(), tint,
                    wrap = 0.85f, glow = num(a, "glow", 0.35).toFloat())
            }
            "water-stream" -> {
                val f = vec(a, "from") ?: return false; val t = vec(a, "to") ?: return false
                val p = point(f[0], f[1], f[2]); val q = point(t[0], t[1], t[2])
                emitters += EmberEmitter(p[0], p[1], p[2], q[0], q[1], q[2], ash = false,
                    rate = num(a, "rate", 4.0).toFloat(), life = 1f,
                    portalHalfWidth = num(a, "width", 0.036).toFloat() * 512f, effect = 8)
            }
            "water-ripple" -> {
                val w = vec(a, "world") ?: return false
                val p = point(w[0], w[1], w[2])
                emitters += EmberEmitter(p[0], p[1], p[2], p[0], p[1], p[2], ash = false,
                    rate = 1f, life = 1f,
                    portalHalfWidth = num(a, "radius", 1.0).toFloat() * 512f, effect = 9)
            }
            "lamp-glow" -> {
                val w = vec(a, "world") ?: return false
                val rgb = vec(a, "rgb"); val col = colour(a, "colour") ?: floatArrayOf(1f, 0.78f, 0.45f); val strength = num(a, "strength", 0.14).toFloat()
                val tint = if (rgb != null) floatArrayOf(rgb[0].toFloat(), rgb[1].toFloat(), rgb[2].toFloat()) else floatArrayOf(col[0] * strength, col[1] * strength, col[2] * strength)
                val fl = light(w[0], w[1], w[2], num(a, "radius", 2.5).toFloat(), tint,
                    wrap = 0.85f, glow = num(a, "glow", 0.6).toFloat())
                // Phase comes from the position, so lamps at different tiles flicker out of step.
                pulse(fl, 7.3, 0.04, w[0] * 1.7 + w[1])
            }
            "portal" -> {
                val w = vec(a, "world") ?: return false
                val yaw = num(a, "yaw", -PI / 2).toFloat(); val front = num(a, "front", -0.04).toFloat() * 512f
                // Style picks the portal colour row and the dot modes 2+style and 5+style, so it
                // is clamped to the three defined styles.
                val style = num(a, "style", 0.0).toInt().coerceIn(0, 2)
                val p = point(w[0], w[1], w[2])
                // Offset along the yaw-facing direction. With the default yaw of -PI/2 and front
                // of -0.04 tiles (-20.48 units), the ring moves 20.48 units along x toward
                // negative.
                p[0] -= sin(yaw) * front; p[2] += cos(yaw) * front     // stand the ring off the flat behind it
                val hw = num(a, "halfWidth", 0.79).toFloat() * 512f; val hh = num(a, "halfHeight", 1.48).toFloat() * 512f
                // the portal disc (modes 2..4 by style)
                emitters += EmberEmitter(p[0], p[1], p[2], p[0], p[1], p[2], ash = false, rate = 1f, life = 1f,
                    portalHalfWidth = hw, effect = 2 + style, portalHalfHeight = hh, portalYaw = yaw)
                // sparks off the rim (modes 5..7 by style)
                emitters += EmberEmitter(p[0], p[1], p[2], p[0], p[1], p[2], ash = false, rate = num(a, "sparks", 12.0).toFloat(),
                    life = 1f, portalHalfWidth = hw, effect = 5 + style, portalHalfHeight = hh, portalYaw = yaw)
                // coloured light spilling out in front of the portal
                val spill = num(a, "spill", 0.65)
                val pc = PORTAL_COLOURS[style].copyOf()
                // The spill light sits spill tiles in front of the portal along the same yaw, at a
                // fixed height of 1.25 tiles.
                val sx = w[0] + spill * sin(yaw.toDouble()); val sy = w[1] - spill * cos(yaw.toDouble())
                val fl = light(sx, sy, 1.25, 3.1f, pc, wrap = 0.85f, glow = 0f)
                // each style breathes out of phase with the others
                pulse(fl, 0.62, 0.06, style * 2.1)
            }
            "arrival-pulse" -> {
                val w = vec(a, "world") ?: return false
                // Starts dark; animateLights brings it up when the player enters the radius.
                val col = colour(a, "colour") ?: floatArrayOf(0.95f, 0.82f, 0.5f)
                val fl = light(w[0], w[1], 0.35, num(a, "reach", 4.0).toFloat(), floatArrayOf(0f, 0f, 0f), wrap = 0.9f, glow = 0.5f)
                // Only one arrival pool is kept. A later arrival-pulse anchor replaces the earlier
                // one, though both lights stay registered.
                this.arrival = Arrival(fl, col, w[0], w[1], num(a, "radius", 3.3))
            }
            "rune-pulse" -> {
                val w = vec(a, "world") ?: return false
                val rgb = vec(a, "rgb"); val col = colour(a, "colour") ?: floatArrayOf(1f, 0.78f, 0.45f); val strength = num(a, "strength", 0.14).toFloat()
                val tint = if (rgb != null) floatArrayOf(rgb[0].toFloat(), rgb[1].toFloat(), rgb[2].toFloat()) else floatArrayOf(col[0] * strength, col[1] * strength, col[2] * strength)
                val fl = light(w[0], w[1], w[2], num(a, "radius", 2.5).toFloat(), tint, wrap = 0.85f, glow = num(a, "glow", 0.35).toFloat())
                // Phase taken from the position so neighbouring lights do not beat in unison.
                pulse(fl, num(a, "speed", 1.1), num(a, "depth", 0.45), w[0] + w[1])
            }
            else -> return false
        }
        return true
    }

    private fun animateLights() {
        val t = EmberField.now
        // pulsing lights breathe about their base brightness
        for (p in pulses) {
            // Gain runs from 1 - depth up to 1, so depth 0.45 swings the light between 55% and
            // 100% of its base colour.
            val gain = (1.0 - p.depth + p.depth * (0.5 + 0.5 * sin(t * p.speed + p.phase))).toFloat()
            for (c in 0..2) p.light.colour[c] = p.base[c] * gain
        }
        // the arrival pool flares when the player steps in and fades over the next 2.4 seconds
        val ar = arrival ?: return
        val me = PlayerUpdate.MY_PLAYER
        if (me != null && baseX != Int.MIN_VALUE) {
            // Player tile offsets are made absolute with the scene base, then moved to the tile
            // centre (+0.5) to compare against authored coordinates.
            val px = baseX + me.movementBaseX[0] + 0.5; val py = baseY + me.movementBaseY[0] + 0.5
            val inside = Math.hypot(px - ar.x, py - ar.y) <= ar.radius
            // The flare restarts only on the step from outside to inside, not while the player
            // stands in the pool.
            if (inside && !ar.inside) ar.since = t
            ar.inside = inside
        }
        val age = t - ar.since
        // Brightness follows half a sine over 2.4 s, scaled by a ramp falling from 1 to 0.65 and
        // by 0.55. At age 1.2 the sine is 1 and the ramp 0.825, giving about 0.45 of the base
        // colour. Outside 0..2.4 the pool is dark.
        val bright = if (age in 0.0..2.4) (sin(age / 2.4 * PI) * (1.0 - age / 2.4 * 0.35)).toFloat() * 0.55f else 0f
        for (c in 0..2) ar.light.colour[c] = ar.base[c] * bright
    }

    /** Absolute tile coordinates plus a height in tiles -> a scene-unit point relative to the terrain at that spot. */
    fun point(x: Double, y: Double, height: Double): FloatArray {
        // Tiles are 512 scene units. For example, x = baseX + 2.5 gives sx = 1280.
        val sx = ((x - baseX) * 512.0).toFloat(); val sz = ((y - baseY) * 512.0).toFloat()
        val floor = MapRegion.tileheightForAbsolutePosition(sx.toInt(), sz.toInt(), 0).toDouble()
        // Scene y grows downward, so the height is subtracted from the floor.
        return floatArrayOf(sx, (floor - height * 512.0).toFloat(), sz)
    }

    private fun light(x: Double, y: Double, height: Double, reach: Float, colour: FloatArray, wrap: Float, glow: Float): CinematicLights.FrameLight {
        val p = point(x, y, height)
        // Reach is authored in tiles.
        val f = CinematicLights.FrameLight(p[0], p[1], p[2], reach * 512f, colour, wrap, glow)
        lights += f; return f
    }

    private fun pulse(light: CinematicLights.FrameLight, speed: Double, depth: Double, phase: Double) {
        // The base colour is copied before animation starts, because animateLights writes into
        // light.colour every frame.
        pulses += Pulse(light, light.colour.copyOf(), speed, depth, phase)
    }

    fun stop() {
        // Keep emitters a power effect added during the sanctum, neither placed here nor present
        // at start. They survive the restore below.
        val mine = EmberField.emitters.filter { it !in placed && it !in saved && PowerVfx.owns(it) }
        // Saved power-owned emitters are dropped rather than restored, so stale power effects from
        // before start do not come back.
        placed.clear(); EmberField.emitters.clear(); EmberField.emitters += saved.filterNot { PowerVfx.owns(it) }; EmberField.emitters += mine
        savedWind.copyInto(EmberField.wind)
        EmberField.now = savedTime
        removeLights(); baseX = Int.MIN_VALUE; sceneIdentity = null
    }

    /** Drop every light this object registered. */
    private fun removeLights() {
        synchronized(CinematicLights.frameLights) { CinematicLights.frameLights -= lights.toSet() }
        lights.clear(); pulses.clear(); arrival = null
    }

    // Scene seen at the last rebuild, so a new scene at the same base is rebuilt too.
    private var sceneIdentity: Any? = null

    // anchor JSON readers
    private fun text(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.content
    private fun num(o: JsonObject, k: String, dflt: Double) = o[k]?.jsonPrimitive?.doubleOrNull ?: dflt
    private fun vec(o: JsonObject, k: String): DoubleArray? {
        val ar = (o[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: return null
        // Missing components become 0, and non-numeric entries are skipped before indexing, so [1,
        // "a", 2] reads as (1, 2, 0).
        return DoubleArray(3) { ar.getOrNull(it) ?: 0.0 }
    }

    /** "#4ad8d8" -> approximately linear rgb (each channel squared). */
    private fun colour(o: JsonObject, k: String): FloatArray? {
        val hex = text(o, k)?.removePrefix("#") ?: return null
        // Text that is not hex yields null, so callers fall back to their default colour.
        val n = hex.toIntOrNull(16) ?: return null
        // Squaring approximates the sRGB-to-linear curve. For example, 0x80 gives (128/255)^2 ≈
        // 0.25.
        fun l(c: Int) = ((c / 255f).let { it * it })
        return floatArrayOf(l(n shr 16 and 0xff), l(n shr 8 and 0xff), l(n and 0xff))
    }
}
