/*
 * Each call to tick() takes one of three paths. It restores the saved state when the player stops
 * belonging while the look is active. It only advances SanctumMagic while the look stays active.
 * It applies the look once on entry. Applying first copies settings, switches, every SceneLook
 * scalar and colour field, the bounds and boundsFade into private snapshots, and only then writes
 * the fixed values. SceneLook.active works as a shared claim: entry waits while it is already set,
 * and restore() hands back the captured value.
 */
package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.cinematic.CinematicSpace
import com.allabex.game.runetek5.cinematic.look.LookSpace
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneLook

// While the local player is logged in inside the sanctum region and no cinematic plays,
// applies the sanctum's scene settings and look. Everything overwritten is snapshotted
// first, and restore() puts it back once the player leaves.
object SanctumAtmosphere {

    /**
     * Keys are SceneEffectSettings.values ids. An id with no matching setting is skipped both when
     * snapshotting and when applying, so it is neither saved nor changed.
     */
    internal val values: Map<String, Float> = mapOf(
        "clouds" to 0.6f,
        "haze" to 0.025f,
        "shadowstrength" to 0.74f,
        "aointensity" to 1.15f,
        "aostrength" to 0.58f,
        "fogstart" to 62f,
        "fogdensity" to 0.0012f,
        "edgefade" to 9f,
        "raystrength" to 0.95f,
        "raydensity" to 0.000008f,
        "raystreaks" to 1.05f,
        "raybudget" to 0.14f,
        "rayceiling" to 0.31f,
        "exposure" to 1.14f,
        "warmth" to 0.1f,
        "contrast" to 1.09f,
        "saturation" to 1.22f,
        "vignette" to 0.02f,
        // Fallback sun direction; aimSunAtHalo() replaces it when the computed angle is usable.
        "sunelevation" to 10f,
        "sunazimuth" to 0f,
        "skyblue" to 0.62f,
        "grassdensity" to 0.85f,
        "wind" to 0.65f,
        "leafrate" to 2.4f,
        "emberrate" to 1.0f,
    )

    /**
     * Follows the same id rules as values, but for SceneEffectSettings.switches; dof is the one
     * entry switched off.
     */
    private val toggles: Map<String, Boolean> = mapOf(
        "sky" to true,
        "shadows" to true,
        "ssao" to true,
        "fog" to true,
        "grade" to true,
        "dof" to false,
        "sunrays" to true,
        "raycap" to true,
        "grass" to true,
        "leaves" to true,
        "canopy" to true,
        "leaflight" to true,
        "embers" to true,
    )

    // Eye position on arrival and the halo's centre, as world x, world y and height.
    internal val ARRIVAL_EYE: DoubleArray = doubleArrayOf(11632.5, 11619.0, 3.0)
    internal val HALO_CENTRE: DoubleArray = doubleArrayOf(11632.3, 11675.0, 11.5)

    /**
     * Set only at the end of a completed apply in tick(), and cleared only by restore().
     */
    var active: Boolean = false
        private set

    val calmWater: Boolean
        get() = active

    // Snapshot of the state in place before the sanctum look was applied.
    private var settings: Map<String, Float> = emptyMap()
    private var switches: Map<String, Boolean> = emptyMap()
    /**
     * Covers every entry in SceneLook.scalars, not just the ones changed here, so restore() writes
     * all of them back.
     */
    private var scalars: Map<String, Float> = emptyMap()
    /**
     * Holds copies, so later writes into the live FloatArrays leave the snapshot untouched.
     */
    private var colours: Map<String, FloatArray> = emptyMap()
    private var lookBounds: FloatArray = FloatArray(4)
    private var boundsFade: Float = 0f
    /**
     * Captured after the SceneLook.active check, so it is false whenever the apply path stores it.
     */
    private var lookActive: Boolean = false

    fun tick() {
        // Logging out, starting a cinematic or leaving the region each make belongs false.
        val belongs = Client.gameState == GameState.LOGGED_INGAME
                && !CinematicSpace.playing
                && inside()
        if (!belongs) {
            // Guarded by active, so the snapshot is written back once and never before it has been
            // taken.
            if (active) restore()
            return
        }
        if (active) {
            // Later ticks do not retake the snapshot, so it keeps the state from before the look
            // was applied.
            SanctumMagic.update()
            return
        }
        // Nothing is captured here, so entry is simply retried on each tick until the look is
        // free.
        if (SceneLook.active) return // another owner holds the look

        // Snapshots must be taken before any write below; otherwise restore() would bring back
        // sanctum values.
        settings = values.keys.mapNotNull { id ->
            SceneEffectSettings.values[id]?.let { id to it.get() }
        }.toMap()
        switches = toggles.keys.mapNotNull { id ->
            SceneEffectSettings.switches[id]?.let { id to it.get() }
        }.toMap()
        scalars = SceneLook.scalars.mapValues { it.value.get() }
        colours = SceneLook.fields.mapValues { it.value.copyOf() }
        lookBounds = SceneLook.bounds.copyOf()
        boundsFade = SceneLook.boundsFade
        lookActive = SceneLook.active

        values.forEach { (id, value) ->
            SceneEffectSettings.values[id]?.set(value)
        }
        // Runs after the values loop, so that loop cannot overwrite the sun direction set here.
        aimSunAtHalo()
        toggles.forEach { (id, value) ->
            SceneEffectSettings.switches[id]?.set(value)
        }

        set(SceneLook.skyZenith, 0.14f, 0.42f, 0.8f)
        set(SceneLook.skyHorizon, 0.63f, 0.8f, 0.95f)
        set(SceneLook.skyGlow, 1.0f, 0.92f, 0.74f)
        set(SceneLook.fogColour, 0.72f, 0.82f, 0.94f)
        set(SceneLook.keyColour, 1.0f, 0.95f, 0.84f)
        set(SceneLook.particleTint, 1.0f, 0.98f, 0.92f)
        set(SceneLook.shadowTint, 0.94f, 1.0f, 1.06f)
        set(SceneLook.highlightTint, 1.07f, 1.02f, 0.93f)
        SceneLook.smoke = 0f
        SceneLook.smokeSpeed = 0.28f
        SceneLook.glowPulse = 1.0f
        SceneLook.hazeFromFog = 0f
        SceneLook.keyIntensity = 1.08f
        SceneLook.keyBack = 0.47f
        SceneLook.ambient = 0.9f
        SceneLook.daylight = 1f
        SceneLook.particleAmbient = 0.78f
        SceneLook.splitTone = 0.14f
        // The previous boundsFade was saved above and is put back by restore().
        SceneLook.boundsFade = 0f
        SceneLook.cameraEmbers = 0f
        SceneLook.cameraAsh = 0f
        SceneLook.filmic = 0.35f
        SceneLook.toe = 0.025f
        SceneLook.bloom = 0.09f
        SceneLook.bloomThreshold = 0.95f
        SceneLook.autoExposure = 0f
        SceneLook.lightGlow = 0f
        SceneLook.active = true

        active = true
        SanctumMagic.start()
        // Recomputes fog after the fog-related values change; restore() does the same after
        // writing back.
        Resource.mapRegion?.environmentManager?.calculateFog()
        println("[Sanctum] regional daylight, halo light shafts, cloud sea, breeze and falling leaves enabled")
    }

    // Points the sun from the arrival eye towards the halo, if the resulting elevation
    // lies between 4 and 40 degrees.
    private fun aimSunAtHalo() {
        // World x maps to scene x, world y to scene z, and height to scene y, which also takes the
        // scene x and z just computed.
        val ex = LookSpace.sceneX(ARRIVAL_EYE[0])
        val ez = LookSpace.sceneZ(ARRIVAL_EYE[1])
        val ey = LookSpace.sceneY(ex, ez, 0, ARRIVAL_EYE[2])
        val hx = LookSpace.sceneX(HALO_CENTRE[0])
        val hz = LookSpace.sceneZ(HALO_CENTRE[1])
        val hy = LookSpace.sceneY(hx, hz, 0, HALO_CENTRE[2])
        val (azimuth, elevation) = haloSun((hx - ex).toDouble(), (hz - ez).toDouble(), (ey - hy).toDouble())
        // The range is inclusive; outside it, the sun keeps the fallback direction from values.
        if (elevation !in 4f..40f) return
        SceneEffectSettings.sunAzimuth = azimuth
        SceneEffectSettings.sunElevation = elevation
        println("[Sanctum] sun aimed at the halo: azimuth %.1f, elevation %.1f".format(azimuth, elevation))
    }

    // Azimuth in [0, 360) and elevation, both in degrees, for the given offset.
    internal fun haloSun(dx: Double, dz: Double, rise: Double): Pair<Float, Float> {
        // Adding 360 before the modulo maps negative atan2 results into range: dx = -1, dz = 0
        // gives -90, and (-90 + 360) % 360 = 270.
        val azimuth = (Math.toDegrees(Math.atan2(dx, dz)) + 360.0) % 360.0
        // Elevation is measured against the horizontal distance: rise 10 at dx 0, dz 56 gives
        // about 10.1 degrees, and zero horizontal distance with a positive rise gives 90.
        return azimuth.toFloat() to Math.toDegrees(Math.atan2(rise, Math.hypot(dx, dz))).toFloat()
    }

    private fun inside(): Boolean {
        // A missing player or region counts as outside, which triggers restore() if the look is
        // active.
        val player = PlayerUpdate.MY_PLAYER ?: return false
        val base = Resource.mapRegion?.baseCoordinates ?: return false
        val x = base.x + player.movementBaseX[0]
        val y = base.y + player.movementBaseY[0]
        // Region base plus the player's first movement entry gives a world tile; the test is an
        // inclusive 256 by 256 tile square.
        return x in 11520..11775 && y in 11520..11775
    }

    private fun restore() {
        // Stops the effects before any settings are written back.
        SanctumMagic.stop()
        settings.forEach { (id, value) ->
            SceneEffectSettings.values[id]?.set(value)
        }
        switches.forEach { (id, value) ->
            SceneEffectSettings.switches[id]?.set(value)
        }
        scalars.forEach { (id, value) ->
            SceneLook.scalars[id]?.set(value)
        }
        colours.forEach { (id, value) ->
            SceneLook.fields[id]?.let { value.copyInto(it) }
        }
        lookBounds.copyInto(SceneLook.bounds)
        SceneLook.boundsFade = boundsFade
        SceneLook.active = lookActive
        active = false
        Resource.mapRegion?.environmentManager?.calculateFog()
        println("[Sanctum] original area atmosphere restored")
    }

    /**
     * Writes only the first three components; any further elements keep their values.
     */
    private fun set(target: FloatArray, r: Float, g: Float, b: Float) {
        target[0] = r; target[1] = g; target[2] = b
    }
}
