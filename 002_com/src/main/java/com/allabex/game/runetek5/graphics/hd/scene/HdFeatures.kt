/*
 * Builds each frame's scene state for the HD renderer and pushes it into HdFrameUniforms. It reads
 * the GL state (modelview, the first light, global ambient and fog) and the local player's tile,
 * then looks up an environment definition for that tile. From these it derives camera, sun, fog,
 * sky, water, lighting, day/night and tonemap values and hands them to the shadows, lights and
 * light grid. The frame's viewport comes from beginFrame, which runs before prepare. Environment
 * values pass through two stages: a "live" set eased exponentially toward per-frame targets, and a
 * crossfade from a snapshot whenever the chosen environment object changes.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.graphics.hd.gl.GlState
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.gl.Mat4
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class HdFeatures {
    /**
     * Time base for the shader clock in prepare.
     */
    private val start = System.nanoTime()
    /**
     * Stays false until the first environment pass, so that pass snaps straight to its targets
     * instead of easing.
     */
    private var eased = false
    /**
     * nanoTime when the current crossfade began; far switches move it three seconds back so the
     * fade is already complete.
     */
    private var transitionStart = 0L
    /**
     * Player tile from the previous frame, used to measure how far an environment switch jumped;
     * Int.MIN_VALUE means there is no previous tile.
     */
    private var lastTileX = Int.MIN_VALUE
    private var lastTileY = Int.MIN_VALUE

    @JvmField
    val viewToWorld = FloatArray(16)
    @JvmField
    val worldToView = FloatArray(16)
    /**
     * The definition chosen in the last prepare; it is null whenever there is no local player.
     */
    var environment = null as HdContent.EnvironmentDef?
        private set
    /**
     * Compared by identity, so only a different definition object starts a crossfade.
     */
    private var lastEnvironment = null as HdContent.EnvironmentDef?
    private var cachedEnvironment = null as HdContent.EnvironmentDef?

    private val sky = FloatArray(6)
    /** The frame's fog: colour, depth, end, then the ground fog's start, end and opacity. */
    val fog = FloatArray(8)
    /**
     * Sun colour times intensity (RGB), then ambient colour times intensity (RGB).
     */
    private val envLight = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f)
    /**
     * Water tint RGB plus strength.
     */
    private val water = floatArrayOf(0.11f, 0.24f, 0.3f, 0.2f)
    /**
     * Water waves, speed, glint and size, in that order.
     */
    private val waterParams = floatArrayOf(1f, 1f, 1f, 1f)
    /**
     * NaN means no environment sun angle; easeAngle passes NaN targets straight through.
     */
    private var sunPitch = Float.NaN
    private var sunYaw = Float.NaN

    /**
     * The environmentAt lookup is redone only when the tile, level or content version changes.
     */
    private var cachedTileX = Int.MIN_VALUE
    private var cachedTileY = Int.MIN_VALUE
    private var cachedLevel = -1
    private var cachedVersion = -1
    /**
     * Values eased toward target every frame; the crossfade blends from the snapshot toward these.
     */
    private val liveSky = FloatArray(6)
    private val liveFog = FloatArray(8)
    private val liveEnvLight = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f)
    private val liveWater = floatArrayOf(0.11f, 0.24f, 0.3f, 0.2f)
    private val liveWaterParams = floatArrayOf(1f, 1f, 1f, 1f)
    private var liveSunPitch = Float.NaN
    private var liveSunYaw = Float.NaN
    /**
     * Snapshot of the blended outputs taken when the environment changes, so the fade starts from
     * what was last shown.
     */
    private val fromSky = FloatArray(6)
    private val fromFog = FloatArray(8)
    private val fromEnvLight = FloatArray(6)
    private val fromWater = FloatArray(4)
    private val fromWaterParams = FloatArray(4)
    private var fromSunPitch = Float.NaN
    private var fromSunYaw = Float.NaN
    /**
     * A change in content version makes the next pass snap.
     */
    private var easedVersion = -1
    private var lastNanos = 0L
    /**
     * Accumulates time scaled by water speed and wraps at 3600.
     */
    private var waterClock = 0f
    private var waterClockNanos = 0L

    /**
     * Indices 0..5 hold the sky, 6..8 the fog colour, 9 the fog depth, 10 the fog end in world
     * units and 11..13 the ground fog.
     */
    private val target = FloatArray(14)
    private var debugFrame = 0

    val shadows = HdShadows()
        get() = field

    val lights = HdLights()
        get() = field

    val reflections = HdReflections()
        get() = field
    val lightGrid = HdLightGrid()
        get() = field
    /**
     * The width and height are clamped to at least 1.
     */
    private var viewX = 0
    private var viewY = 0
    private var viewWidth = 1
    private var viewHeight = 1
    private var transitionProgress = 1f

    fun beginFrame(toolkit: HdToolkit, x: Int, y: Int, width: Int, height: Int) {
        viewX = x
        viewY = y
        viewWidth = max(1, width)
        viewHeight = max(1, height)
        HdGl.state.hdReflection[2] = 0f
    }

    /**
     * The order matters: environment() fills the water, fog and sky arrays before they are
     * uploaded, and dayNight() fills lightEye, dayLight and nightness before the lighting,
     * day/night and shadow angles read them.
     */
    fun prepare(toolkit: HdToolkit, uniforms: HdFrameUniforms) {
        val gl = HdGl
        val state = gl.state
        val view = state.matrixStack.modelview()
        System.arraycopy(view, 0, worldToView, 0, 16)
        val inverse = Mat4.invert(view) ?: Mat4.identity()
        System.arraycopy(inverse, 0, viewToWorld, 0, 16)
        uniforms.setViewToWorld(viewToWorld)
        uniforms.setViewport(viewX.toFloat(), viewY.toFloat(), viewWidth.toFloat(), viewHeight.toFloat())

        // Milliseconds wrap every hour: 3_725_400 ms becomes 125_400, which gives 125.4 seconds.
        val seconds = ((System.nanoTime() - start) / 1_000_000 % 3_600_000).toFloat() / 1000f
        uniforms.setTime(seconds, 1f, 0f, 0f)

        val sun = state.lightPosition[0]
        val len = sqrt(sun[0] * sun[0] + sun[1] * sun[1] + sun[2] * sun[2])
        // A zero light vector falls back to straight up, with the sun disabled.
        if (len > 0f) uniforms.setSun(sun[0] / len, sun[1] / len, sun[2] / len, state.lightEnabled[0]) else uniforms.setSun(0f, 1f, 0f, false)
        val diffuse = state.lightDiffuse[0]
        uniforms.setSunColour(diffuse[0], diffuse[1], diffuse[2])
        uniforms.setAmbient(state.globalAmbient[0], state.globalAmbient[1], state.globalAmbient[2])

        environment(toolkit.hdContent, state)
        uniforms.setWater(water[0], water[1], water[2], water[3])
        uniforms.setWaterParams(waterParams[0], waterParams[1], waterParams[2], waterParams[3])
        val now = System.nanoTime()
        // The first frame advances by 0 and any gap is capped at 0.25 s, so a stall does not jump
        // the waves.
        val dt = if (waterClockNanos == 0L) 0f else min(0.25f, (now - waterClockNanos) / 1_000_000_000f)
        waterClockNanos = now
        waterClock = (waterClock + dt * waterParams[1]) % 3600f
        uniforms.setWaterClock(waterClock, fromWaterParams[3], transitionProgress)
        // When grass displacement is off the actor count is 0.
        uniforms.setActors(actors, if (HdSettings.grassDisplacement) findActors() else 0)
        // Short-circuits, so dayNight() runs only while the cycle setting is nonzero.
        val night = HdSettings.dayNight != 0 && dayNight(worldToView)
        val lit = HdSettings.environmentLighting
        // Each channel is the environment light (when environment lighting is on) times the day
        // curve (when the cycle is on). For example, 0.8 × 0.5 gives 0.4; with both off the value
        // is 1.
        uniforms.setEnvironmentLight(
            (if (lit) envLight[0] else 1f) * (if (night) dayLight[0] else 1f), (if (lit) envLight[1] else 1f) * (if (night) dayLight[1] else 1f), (if (lit) envLight[2] else 1f) * (if (night) dayLight[2] else 1f),
            (if (lit) envLight[3] else 1f) * (if (night) dayLight[3] else 1f), (if (lit) envLight[4] else 1f) * (if (night) dayLight[4] else 1f), (if (lit) envLight[5] else 1f) * (if (night) dayLight[5] else 1f),
        )
        uniforms.setDayNight(
            lightEye[0], lightEye[1], lightEye[2], night,
            moonWorld[0], moonWorld[1], moonWorld[2], if (night) nightness else 0f,
        )
        uniforms.setTonemap(HdPost.exposure())
        val region = Resource.mapRegion!!
        // Each tile spans 512 world units, so a 104-tile scene is 53248 units wide.
        uniforms.setSceneSize(
            (region.sceneSizeX * 512).toFloat(), (region.sceneSizeY * 512).toFloat(),
            (region.baseCoordinates.x * 512).toFloat(), (region.baseCoordinates.y * 512).toFloat(),
        )
        // Under the cycle, the computed eye-space light direction replaces the direction set from
        // the GL light.
        if (night) uniforms.setSun(lightEye[0], lightEye[1], lightEye[2], true)
        gl.shadows = shadows
        // Shadow angles are quantised to 0.5 degrees, and the pitch is at least 12. A pitch of
        // 37.3 rounds to 37.5; a yaw of 359.8 rounds to 360, which wraps to 0.
        shadows.sunPitch = if (night) shadowStep(max(lightPitch, SHADOW_MIN_PITCH)) else sunPitch
        shadows.sunYaw = if (night) shadowStep(lightYaw) % 360f else sunYaw
        shadows.beginFrame(viewToWorld, state.lightPosition[0], state.lightEnabled[0] && len > 0f)
        if (shadows.active) uniforms.setShadowMatrix(shadows.shadowMatrix)
        // The AO bake runs before it is bound and before its matrices are uploaded.
        if (shadows.aoActive) {
            uniforms.setAmbientOcclusion(shadows.aoMatrix, shadows.aoParams)
            shadows.bake(toolkit.sceneRenderer)
            shadows.bindBaked()
            uniforms.setAmbientOcclusionBake(shadows.aoBakeMatrix, shadows.aoBakeParams)
        }
        // Fog depth is scaled by the fog end in tiles, capped at 90. A depth of 6.5 with an end of
        // 25600 gives 6.5 × 50 / 10 = 32.5, and the last argument is 0.065.
        val scaledDepth = fog[3] * min(fog[4] / 512f, 90f) / 10f
        uniforms.setFog(fog[0], fog[1], fog[2], scaledDepth, fog[4], fog[3] / 100f)
        uniforms.setGroundFog(fog[5], fog[6], fog[7])
        uniforms.setSky(sky[0], sky[1], sky[2], sky[3], sky[4], sky[5])
        val maxRange = if (HdSettings.fog) fog[4] else state.fogEnd
        // With a render distance of 12800 and extended distance, the fade width is max(1536, 3200)
        // = 3200, so the fade begins at 9600.
        val fadeWidth = if (ClientFeatures.RENDER_DISTANCE > 1.0) max(1536f, maxRange * 0.25f) else 1536f
        uniforms.setTime(seconds, 1f, maxRange - fadeWidth, fadeWidth)
        // Prints once every 120 frames, and only while the debug property is set.
        if (System.getProperty("client.test.hdDebug") != null && debugFrame++ % 120 == 0) {
            println(
                "HDDEBUG fog game ${state.fogStart}..${state.fogEnd} depth ${fog[3]} (scaled $scaledDepth, sky ${fog[3] / 100f}) " +
                    "end ${fog[4]} ground ${fog[5]}..${fog[6]} op ${fog[7]} t $transitionProgress env ${environment?.name} source ${environment?.source}"
            )
        }
        val lut = environment?.lut
        // Passes 0 when the environment has no LUT or colour grading is off.
        toolkit.hdPost.useGrading(if (lut != null && HdSettings.colourGrading) toolkit.hdPost.gradingTable(lut) else 0)
        lights.prepare(toolkit.hdContent, uniforms, worldToView, seconds, if (HdSettings.dayNight != 0) nightness else 0f)
        // With the cycle off, the light grid gets -1, while the lights get 0.
        lightGrid.prepare(uniforms, lights, toolkit.hdContent, if (HdSettings.dayNight != 0) nightness else -1f)
        uniforms.setDebug(toolkit.debugOverlay())
    }

    /**
     * Resolves the environment, builds the target values, eases the live set toward them and then
     * crossfades the output arrays from the snapshot.
     */
    private fun environment(content: HdContent, state: GlState) {
        content.poll()
        val local = PlayerUpdate.MY_PLAYER
        var tileX = Int.MIN_VALUE
        var tileY = Int.MIN_VALUE
        val environment = if (local == null) null else {
            // World units shift right by 9 into tiles (512 per tile): x 6400 becomes tile 12, plus
            // a base of 3200 gives 3212.
            tileX = (local.x shr 9) + Resource.mapRegion!!.baseCoordinates.x
            tileY = (local.z shr 9) + Resource.mapRegion!!.baseCoordinates.y
            val level = local.level
            if (tileX != cachedTileX || tileY != cachedTileY || level != cachedLevel || content.version != cachedVersion) {
                cachedTileX = tileX
                cachedTileY = tileY
                cachedLevel = level
                cachedVersion = content.version
                cachedEnvironment = content.environmentAt(tileX, tileY, level)
            }
            cachedEnvironment
        }
        this.environment = environment

        val fogColour = state.fogColor
        val envFog = environment?.fogColour
        // Each fog channel falls back to the GL fog colour when the environment gives none.
        target[6] = envFog?.get(0) ?: fogColour[0]
        target[7] = envFog?.get(1) ?: fogColour[1]
        target[8] = envFog?.get(2) ?: fogColour[2]
        val globalSky = environment?.skyTop
        val globalHorizon = environment?.skyHorizon
        // A missing sky is derived from the fog: fog at 0.5 grey gives a top of 0.31, 0.37 and
        // 0.515, and a horizon equal to the fog.
        target[0] = globalSky?.get(0) ?: (target[6] * 0.62f)
        target[1] = globalSky?.get(1) ?: (target[7] * 0.74f)
        target[2] = globalSky?.get(2) ?: min(1f, target[8] * 0.95f + 0.04f)
        target[3] = globalHorizon?.get(0) ?: target[6]
        target[4] = globalHorizon?.get(1) ?: target[7]
        target[5] = globalHorizon?.get(2) ?: target[8]
        // Depth falls back from the environment to the default environment, then to
        // DEFAULT_FOG_DEPTH.
        var depth = environment?.fogDepth ?: Float.NaN
        if (depth.isNaN()) depth = content.environments.firstOrNull { it.isDefault }?.fogDepth ?: Float.NaN
        target[9] = if (depth.isNaN()) DEFAULT_FOG_DEPTH else depth
        val fogEnd = environment?.fogEnd ?: Float.NaN
        // Environment fog end is given in tiles and is scaled by 512; the GL fog end is used as it
        // is.
        target[10] = if (fogEnd.isNaN()) state.fogEnd else fogEnd * 512f
        target[11] = environment?.groundFogStart ?: 0f
        target[12] = environment?.groundFogEnd ?: 0f
        target[13] = environment?.groundFogOpacity ?: 0f

        // nightness and sunElevationNow still hold the previous frame's values, because prepare
        // calls dayNight after this method. On the first frame they are 0 and 45.
        if (HdSettings.dayNight != 0) {
            val night = nightness
            // twilight is 1 at an elevation of 0 and falls to 0 once the elevation is 14 degrees
            // above or below the horizon.
            val twilight = 1f - smooth(0f, 14f, abs(sunElevationNow))
            val nightColours = floatArrayOf(0.02f, 0.03f, 0.07f, 0.05f, 0.07f, 0.13f, 0.04f, 0.05f, 0.10f)
            // nightColours line up with the target: sky top, horizon, then fog.
            for (i in 0..8) target[i] += (nightColours[i] - target[i]) * night
            // Warm glow on the horizon and fog around sunrise and sunset
            val sunsetGlow = floatArrayOf(0.95f, 0.55f, 0.32f)
            for (i in 0..2) {
                target[3 + i] += (sunsetGlow[i] - target[3 + i]) * twilight * 0.45f
                target[6 + i] += (sunsetGlow[i] - target[6 + i]) * twilight * 0.3f
            }
        }

        val now = System.nanoTime()
        // Snapping sets the rate to 1. Otherwise the rate uses a 0.4 s time constant, so a 16 ms
        // frame moves about 3.9% of the way.
        val snap = !eased || content.version != easedVersion
        val rate = if (snap) 1f else 1f - exp(-((now - lastNanos) / 1e9f) / 0.4f)
        easedVersion = content.version
        lastNanos = now
        eased = true

        for (i in 0 until 6) liveSky[i] += (target[i] - liveSky[i]) * rate
        // liveFog[i] follows target[6 + i], which covers the fog colour, depth, end and ground
        // fog.
        for (i in 0 until 8) liveFog[i] += (target[6 + i] - liveFog[i]) * rate
        val lightColour = environment?.sunColour
        val intensity = environment?.sunIntensity ?: 1f
        val ambientColour = environment?.ambientColour
        val ambient = environment?.ambientIntensity ?: 1f
        for (i in 0..2) {
            liveEnvLight[i] += (intensity * (lightColour?.get(i) ?: 1f) - liveEnvLight[i]) * rate
            liveEnvLight[3 + i] += (ambient * (ambientColour?.get(i) ?: 1f) - liveEnvLight[3 + i]) * rate
        }
        val waterColour = environment?.waterTint
        val strength = environment?.waterStrength ?: Float.NaN
        // The default strength is 0.45 when the environment has a tint and 0.2 when it has none.
        val waterTarget = if (waterColour != null) {
            floatArrayOf(waterColour[0], waterColour[1], waterColour[2], if (strength.isNaN()) 0.45f else strength)
        } else floatArrayOf(0.11f, 0.24f, 0.3f, if (strength.isNaN()) 0.2f else strength)
        val waterParamTarget = floatArrayOf(environment?.waterWaves ?: 1f, environment?.waterSpeed ?: 1f, environment?.waterGlint ?: 1f, environment?.waterSize ?: 1f)
        for (i in 0..3) {
            liveWater[i] += (waterTarget[i] - liveWater[i]) * rate
            liveWaterParams[i] += (waterParamTarget[i] - liveWaterParams[i]) * rate
        }
        // Water size is not eased; it takes the target at once.
        liveWaterParams[3] = waterParamTarget[3]
        liveSunPitch = easeAngle(liveSunPitch, environment?.sunPitch ?: Float.NaN, rate)
        liveSunYaw = easeAngle(liveSunYaw, environment?.sunYaw ?: Float.NaN, rate)

        if (environment !== lastEnvironment) {
            // Reloads and long jumps switch at once instead of fading
            val far = snap || lastEnvironment == null || lastTileX == Int.MIN_VALUE || tileX == Int.MIN_VALUE ||
                max(abs(tileX - lastTileX), abs(tileY - lastTileY)) >= SKIP_TRANSITION_TILES
            System.arraycopy(sky, 0, fromSky, 0, 6)
            System.arraycopy(fog, 0, fromFog, 0, 8)
            System.arraycopy(envLight, 0, fromEnvLight, 0, 6)
            System.arraycopy(water, 0, fromWater, 0, 4)
            System.arraycopy(waterParams, 0, fromWaterParams, 0, 4)
            fromSunPitch = sunPitch
            fromSunYaw = sunYaw
            transitionStart = if (far) now - 3_000_000_000L else now
            lastEnvironment = environment
        }
        lastTileX = tileX
        lastTileY = tileY
        // Smoothstep over three seconds: at 1.5 s t is 0.5, and at 0.75 s it is 0.15625.
        val t = smooth(0f, 1f, (now - transitionStart) / (TRANSITION_SECONDS * 1e9f))
        transitionProgress = t
        for (i in 0 until 6) sky[i] = fromSky[i] + (liveSky[i] - fromSky[i]) * t
        for (i in 0 until 8) fog[i] = fromFog[i] + (liveFog[i] - fromFog[i]) * t
        for (i in 0 until 6) envLight[i] = fromEnvLight[i] + (liveEnvLight[i] - fromEnvLight[i]) * t
        for (i in 0..3) {
            water[i] = fromWater[i] + (liveWater[i] - fromWater[i]) * t
            waterParams[i] = fromWaterParams[i] + (liveWaterParams[i] - fromWaterParams[i]) * t
        }
        waterParams[3] = liveWaterParams[3]
        // A NaN on either side yields the target at once, so a switch to or from an environment
        // without sun angles is not blended.
        sunPitch = easeAngle(fromSunPitch, liveSunPitch, t)
        sunYaw = easeAngle(fromSunYaw, liveSunYaw, t)
    }

    /**
     * Fills actors with x,z pairs: the player in slot 0, then up to seven NPCs within 5120 units
     * on both axes. It returns 0 when there is no local player.
     */
    private fun findActors(): Int {
        val player = PlayerUpdate.MY_PLAYER ?: return 0
        var count = 0
        actors[count * 2] = player.x.toFloat()
        actors[count * 2 + 1] = player.z.toFloat()
        count++
        val npcs = NPCList.NPC_UPDATE_INDEX
        val indices = NPCList.NPC_UPDATE_INDICES
        for (i in 0 until npcs) {
            if (count >= 8) break
            val node = NPCList.NPC_MAP.get(indices[i]) as ObjectNode? ?: continue
            val npc = node.value as NpcEntity? ?: continue
            if (abs(npc.x - player.x) > 5120 || abs(npc.z - player.z) > 5120) continue
            actors[count * 2] = npc.x.toFloat()
            actors[count * 2 + 1] = npc.z.toFloat()
            count++
        }
        return count
    }

    private val lightEye = FloatArray(3)
    private val moonWorld = FloatArray(3)
    private val actors = FloatArray(16)
    private val dayLight = FloatArray(6)
    private var nightness = 0f
    private var testTimeStart = 0L
    private var sunElevationNow = 45f
    /**
     * Rounds to the nearest multiple of SHADOW_STEP.
     */
    private fun shadowStep(degrees: Float) = Math.round(degrees / SHADOW_STEP) * SHADOW_STEP

    /**
     * Sets the light, moon and day curves from a day fraction in the range 0..1. That fraction
     * comes from fixed test properties, from the wall clock when the setting is negative, or from
     * a cycle of the setting's length in minutes.
     */
    private fun dayNight(viewMatrix: FloatArray): Boolean {
        val fixed = if (System.getProperty("client.test") != null) System.getProperty("client.test.timeOfDay")?.toDoubleOrNull() else null
        if (fixed != null && testTimeStart == 0L && System.getProperty("client.test.timeRuns") != null) testTimeStart = System.currentTimeMillis()
        // With the test property timeRuns set, a fixed time advances by elapsed time divided by
        // the cycle length.
        val offset = if (testTimeStart == 0L || HdSettings.dayNight <= 0) 0.0 else (System.currentTimeMillis() - testTimeStart) / (HdSettings.dayNight * 60_000.0)
        val time = when {
            fixed != null -> (fixed + offset) % 1.0
            HdSettings.dayNight < 0 -> LocalTime.now().toSecondOfDay() / 86_400.0
            else -> (System.currentTimeMillis() % (HdSettings.dayNight * 60_000L)) / (HdSettings.dayNight * 60_000.0)
        }
        // Sun elevation follows a sine over the day, peaking at 70 degrees at noon
        val elevation = 70.0 * sin(2.0 * PI * (time - 0.25))
        // The azimuth starts at 90 and turns a full circle each day.
        val azimuth = (90.0 + time * 360.0) % 360.0
        // Below -2 degrees the light is mirrored to the opposite side with a positive pitch: -30
        // gives pitch 30 and yaw plus 180. The pitch is never below 4.
        val up = elevation > -2.0
        val pitch = if (up) max(elevation, 4.0) else max(-elevation, 4.0)
        val yaw = if (up) azimuth else (azimuth + 180.0) % 360.0
        val e = Math.toRadians(pitch)
        val a = Math.toRadians(yaw)
        // A downward world direction is rotated into eye space by the view matrix's upper 3×3,
        // then normalised with a floor of 1e-4.
        val dx = (cos(e) * sin(a)).toFloat()
        val dy = (-sin(e)).toFloat()
        val dz = (cos(e) * cos(a)).toFloat()
        lightEye[0] = viewMatrix[0] * dx + viewMatrix[4] * dy + viewMatrix[8] * dz
        lightEye[1] = viewMatrix[1] * dx + viewMatrix[5] * dy + viewMatrix[9] * dz
        lightEye[2] = viewMatrix[2] * dx + viewMatrix[6] * dy + viewMatrix[10] * dz
        val keep = sqrt(lightEye[0] * lightEye[0] + lightEye[1] * lightEye[1] + lightEye[2] * lightEye[2]).coerceAtLeast(1e-4f)
        for (i in 0..2) lightEye[i] /= keep
        lightPitch = pitch.toFloat()
        lightYaw = yaw.toFloat()
        // The moon sits opposite the sun and is kept in world space, without any view transform.
        val me = Math.toRadians(-elevation)
        val ma = Math.toRadians((azimuth + 180.0) % 360.0)
        moonWorld[0] = (cos(me) * sin(ma)).toFloat()
        moonWorld[1] = (-sin(me)).toFloat()
        moonWorld[2] = (cos(me) * cos(ma)).toFloat()
        val e32 = elevation.toFloat()
        sunElevationNow = e32
        // At 30 degrees and above, the direct light is 1, 1, 1. At -12 only the dark term is left,
        // giving 0.176, 0.198 and 0.272, while the ambient falls to 0.3825, 0.396 and 0.45.
        val high = smooth(2f, 30f, e32)
        val day = smooth(-4f, 8f, e32)
        val dark = 0.32f * smooth(2f, -8f, e32)
        dayLight[0] = day * (1f * high + 1f * (1f - high)) + dark * 0.55f
        dayLight[1] = day * (1f * high + 0.62f * (1f - high)) + dark * 0.62f
        dayLight[2] = day * (1f * high + 0.38f * (1f - high)) + dark * 0.85f
        val amb = 0.45f + 0.55f * smooth(-10f, 15f, e32)
        dayLight[3] = amb * (0.85f + 0.15f * high)
        dayLight[4] = amb * (0.88f + 0.12f * high)
        dayLight[5] = amb
        // nightness is 0 at 4 degrees and above and 1 at -12 and below.
        nightness = smooth(4f, -12f, e32)
        return true
    }

    /**
     * Smoothstep clamped to 0..1, for example smooth(0, 14, 7) = 0.5. When from is greater than to
     * the curve falls instead of rising.
     */
    private fun smooth(from: Float, to: Float, x: Float): Float {
        val t = ((x - from) / (to - from)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    private var lightPitch = Float.NaN
    private var lightYaw = Float.NaN
    /**
     * Takes the shorter way around: from 350 to 10 the difference is 20, so a rate of 1 returns
     * 370. The result is not wrapped into 0..360.
     */
    private fun easeAngle(current: Float, target: Float, rate: Float): Float {
        if (current.isNaN() || target.isNaN()) return target
        var difference = (target - current) % 360f
        if (difference > 180f) difference -= 360f
        if (difference < -180f) difference += 360f
        return current + difference * rate
    }

    fun release() {
        shadows.release()
        lightGrid.release()
        // Clears the global only while it still refers to these shadows.
        if (HdGl.shadows === shadows) HdGl.shadows = null
    }

    private companion object {
        const val SHADOW_STEP = 0.5f
        const val SHADOW_MIN_PITCH = 12f
        const val TRANSITION_SECONDS = 3f
        const val SKIP_TRANSITION_TILES = 41
        const val DEFAULT_FOG_DEPTH = 6.5f
    }
}
