package com.allabex.game.runetek5.cinematic.look

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneLook
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/*
    Named frame lights placed around a subject. A rig maps names to specs; a later rig inherits
    the earlier same-named lights, a spec overrides what it states, and `off:true` removes it.
*/
internal object LightRig {
    /* One light: anchored to a subject, `dist` tiles out along `bearing` degrees (world) or
       along the subject-to-camera direction turned by `angle` degrees, `h` tiles above it,
       colour scaled by `intensity`, falloff in `radius`; `flicker` makes it flutter. */
    class Spec(
        val subject:   String,
        val angle:     Double?,
        val bearing:   Double?,
        val dist:      Double,
        val h:         Double,
        val colour:    FloatArray,
        val intensity: Double,
        val radius:    Double,
        val wrap:      Double,
        val flicker:   Double
    )

    /**
     * Starts from a copy of the base rig, so the base map is never modified and unmentioned lights
     * carry over unchanged.
     */
    fun parse(o: JsonObject?, base: Map<String, Spec>? = null): Map<String, Spec> {
        val out = LinkedHashMap<String, Spec>()
        if (base != null) out.putAll(base)
        if (o == null) return out
        for ((name, v) in o) {
            // Entries that are not objects are skipped and leave any inherited light as it was.
            val l = v as? JsonObject ?: continue
            // Only the JSON literal true or the string "true" removes the light.
            if ((l["off"] as? JsonPrimitive)?.content == "true") {
                out.remove(name); continue
            }
            // A missing or non-numeric value falls back, so a bad number keeps the inherited or
            // default setting.
            fun d(key: String, fallback: Double): Double =
                (l[key] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: fallback
            val prev = out[name]
            // Angle and bearing are mutually exclusive: stating one clears the other, and stating
            // neither keeps the inherited pair.
            val hasAngle = l["angle"] != null
            val hasBearing = l["bearing"] != null
            out[name] = Spec(
                subject = l.str("subject") ?: prev?.subject ?: "player",
                angle = if (hasAngle) d("angle", 0.0) else if (hasBearing) null else prev?.angle,
                bearing = if (hasBearing) d("bearing", 0.0) else if (hasAngle) null else prev?.bearing,
                dist = d("dist", prev?.dist ?: 1.5),
                h = d("h", prev?.h ?: 1.2),
                colour = (l["rgb"] ?: l["colour"]).colour() ?: prev?.colour ?: floatArrayOf(1.0f, 0.7f, 0.45f),
                intensity = d("intensity", prev?.intensity ?: 1.0),
                radius = d("radius", prev?.radius ?: 3.0),
                wrap = d("wrap", prev?.wrap ?: 0.0),
                flicker = d("flicker", prev?.flicker ?: 0.0)
            )
        }
        return out
    }

    /*
        Replaces the frame lights with the rig's lights at time [t]. Each light stands `dist`
        tiles from its subject (the player, or [look] for subject "look") and `h` tiles up.
        Nothing is placed when the rig is empty or no scene is loaded.
    */
    fun place(rig: Map<String, Spec>, t: Double, look: FloatArray?) {
        val out = CinematicLights.frameLights
        synchronized(out) {
            // The frame lights are always cleared, even when nothing is placed afterwards.
            out.clear()
            if (rig.isEmpty() || !LookSpace.ready()) return
            val cam = SceneLook.cameraPosition
            val player = PlayerUpdate.MY_PLAYER?.absolutePosition?.coords
            var ordinal = 0
            for (spec in rig.values) {
                // Each light gets a distinct flicker seed from its order in the rig, counting
                // skipped lights too, so reordering the rig changes the flicker.
                ordinal += 7
                if (spec.intensity <= 0.0) continue
                val px: Float
                val py: Float
                val pz: Float
                if (spec.subject == "look" && look != null) {
                    px = look[0]; py = look[1]; pz = look[2]
                } else {
                    // Without a player, lights tied to the player, or to "look" when no look point
                    // is given, are skipped.
                    px = player?.x ?: continue; py = player?.y ?: continue; pz = player?.z ?: continue
                }
                val hx: Double
                val hz: Double
                val bearing = spec.bearing
                if (bearing != null) {
                    hx = sin(Math.toRadians(bearing)); hz = cos(Math.toRadians(bearing))
                } else {
                    var lx = (cam[0] - px).toDouble()
                    var lz = (cam[2] - pz).toDouble()
                    val flat = sqrt(lx * lx + lz * lz)
                    // When the camera stands within one scene unit horizontally of the subject, a
                    // fixed direction of -z is used instead of an unstable normalisation.
                    if (flat < 1.0) { lx = 0.0; lz = -1.0 } else { lx /= flat; lz /= flat }
                    val signed = Math.toRadians(spec.angle ?: 0.0)
                    // Rotates the subject-to-camera direction by the angle; for example, an angle
                    // of 90 turns (0, -1) into (1, 0).
                    hx = lx * cos(signed) - lz * sin(signed)
                    hz = lx * sin(signed) + lz * cos(signed)
                }
                val intensity = (spec.intensity * CinematicLights.flickerAt(t, 9001 + ordinal, spec.flicker)).toFloat()
                out.add(
                    CinematicLights.FrameLight(
                        (px + hx * spec.dist * 512.0).toFloat(),
                        py - (spec.h * 512.0).toFloat(),
                        (pz + hz * spec.dist * 512.0).toFloat(),
                        (spec.radius * 512.0).toFloat(),
                        floatArrayOf(
                            spec.colour[0] * intensity,
                            spec.colour[1] * intensity,
                            spec.colour[2] * intensity
                        ),
                        spec.wrap.toFloat(),
                        0f
                    )
                )
            }
        }
    }

    fun clear() = synchronized(CinematicLights.frameLights) { CinematicLights.frameLights.clear() }
}
