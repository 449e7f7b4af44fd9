/*
 * Runs an OpenGL post-processing chain over a rendered scene. captureScene and setAtmosphere store
 * the camera matrices and the sun and fog state, and ready stays false until both have run.
 * drawSky paints the sky. apply then copies the frame's colour and depth, runs ambient occlusion,
 * fog, distance blur, sun rays or shafts, bloom and luminance passes into private targets, and
 * composites the result back into the caller's framebuffer, splitting that work around a
 * translucent-geometry callback when it can. Shader programs are built lazily on first use, and a
 * failure in any build or in the scene copy turns every effect off for the life of the object.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import com.allabex.game.runetek5.cinematic.look.CinematicLights
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.decal.EnemyDecalRenderer
import com.allabex.game.runetek5.enemy.decal.EnemyDecals
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.graphics.modern.vfx.VfxRibbons
import com.allabex.game.runetek5.sanctum.SanctumAtmosphere
import com.allabex.game.runetek5.sanctum.SanctumMagic
import kotlin.jvm.JvmField
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt
import org.joml.Matrix4f

/**
 * Every method issues GL calls, so each one must run while the owning GL context is current. Apart
 * from the sanctum branch of drawSky and specialise, the entry points finish by setting a fixed GL
 * state rather than restoring what the caller had bound.
 */
class SceneEffects {
    /**
     * Set only by fail. Once set, programsReady, warmUp and the decal-only path return early, and
     * neither destroy nor any other method clears it.
     */
    private var failed = false
    /**
     * Empty vertex array, created together with the programs and bound for every
     * fullscreenTriangle draw. No attribute buffers are attached to it here.
     */
    private var vertexArray = 0

    /**
     * All programs stay null until programsReady builds the whole set. compositeProgram is
     * assigned last, so a non-null value there means every build before it succeeded.
     */
    private var skyProgram: ShaderProgram? = null
    private var sanctumSkyResolveProgram: ShaderProgram? = null
    private var aoProgram: ShaderProgram? = null
    private var aoBlurProgram: ShaderProgram? = null
    private var atmosphereProgram: ShaderProgram? = null
    private var blurProgram: ShaderProgram? = null
    private var raysProgram: ShaderProgram? = null
    private var shaftsProgram: ShaderProgram? = null
    private var streakSourceProgram: ShaderProgram? = null
    private var streakBlurProgram: ShaderProgram? = null
    private var rayMeanProgram: ShaderProgram? = null
    private var compositeProgram: ShaderProgram? = null
    private var filmBrightProgram: ShaderProgram? = null
    private var bloomBlurProgram: ShaderProgram? = null
    private var lumaMeanProgram: ShaderProgram? = null
    /**
     * Window-sized copy of the target's colour and of depthSource's depth-stencil, refreshed each
     * frame by copyScene. Its depth texture is read by the AO, fog, blur, ray, streak and
     * composite passes, and by decals, ribbons and embers.
     */
    private val copy = SceneCopy()
    /**
     * Half-float, window-sized framebuffer used only on the split path. The spatial composite and
     * a copy of the scene depth land here, and then the translucent callback draws into it.
     */
    private val translucentScene = SceneCopy(GLWrapper.GL_RGBA16F)
    /**
     * Viewport-sized copy of translucentScene's colour taken after the translucents are drawn. On
     * the split path, bloom, luma and the final grade composite read from it.
     */
    private val combinedTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * The sanctum sky is drawn here at half size, rounded up: a 1281x721 viewport gives (1281+1)/2
     * = 641 by (721+1)/2 = 361.
     */
    private val sanctumSkyTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * Latched when the half-size sky target is incomplete, so this frame and every later frame
     * draw the sky straight into the destination. Only destroy clears it.
     */
    private var sanctumSkyTargetFailed = false

    /**
     * Half-size ambient occlusion buffer. The second blur pass writes back into it, so after
     * ambientOcclusion it holds the blurred result that atmosphere reads.
     */
    private val aoTarget = Target(GLWrapper.GL_RGBA8, GLWrapper.GL_LINEAR)
    /**
     * Holds the horizontal AO blur between the two blur passes.
     */
    private val aoBlurTarget = Target(GLWrapper.GL_RGBA8, GLWrapper.GL_LINEAR)
    /**
     * Viewport-sized 8-bit output of the atmosphere pass. It is the default source for the
     * distance blur, bloom, luma and composite, and the fallback texture for unused composite
     * samplers.
     */
    private val atmosphereTarget = Target(GLWrapper.GL_RGBA8, GLWrapper.GL_LINEAR)

    /**
     * Half-size ping-pong pair for the separable distance blur. blurredTarget ends up holding the
     * vertical pass, which composite samples.
     */
    private val blurTarget = Target(GLWrapper.GL_RGBA8, GLWrapper.GL_LINEAR)
    private val blurredTarget = Target(GLWrapper.GL_RGBA8, GLWrapper.GL_LINEAR)

    /**
     * Half-size half-float output of sunRays or sunShafts. sunShafts also writes its vertically
     * blurred result back into it.
     */
    private val raysTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * Horizontal shaft blur, read back by the vertical pass.
     */
    private val raysBlurTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * Streak source image, later overwritten by the coarse streak pass. When streaks run, that
     * final image replaces raysTarget as raysOutput.
     */
    private val streakTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    private val streakBlurTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * 1x1 nearest-filtered target written by rayMean. Composite always binds it on unit 4, whether
     * or not rayMean ran this frame.
     */
    private val rayMeanTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_NEAREST)
    /**
     * Half-size bright pass of the bloom source.
     */
    private val filmBrightTarget = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * Quarter-size ping-pong pair for the bloom blur. filmBloomB holds the final blur, which
     * composite samples on unit 5.
     */
    private val filmBloomA = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    private val filmBloomB = Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_LINEAR)
    /**
     * Two 1x1 targets that alternate on each lumaMean call. The one just written holds the new
     * mean and the other keeps the previous one, so the shader can read last frame's value from a
     * different texture than the one it writes.
     */
    private val lumaTargets = arrayOf(
        Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_NEAREST),
        Target(GLWrapper.GL_RGBA16F, GLWrapper.GL_NEAREST),
    )
    /**
     * Index (0 or 1) of the luma target written most recently. Composite samples this one.
     */
    private var lumaCurrent = 0
    /**
     * Time of the last lumaMean call. It stays 0 before the first call, which then uses a dt of
     * one second.
     */
    private var lumaNanos = 0L

    /**
     * Decided in apply and read by composite to choose whether to bind filmBloomB and apply bloom
     * strength.
     */
    private var filmBloomThisFrame = false

    /**
     * Counts split-path diagnostic prints so that at most three are written.
     */
    private var translucentSplitDiagLogs = 0
    private var autoExposureThisFrame = false
    /**
     * Ray texture that composite samples: reset to raysTarget each frame, and switched to
     * streakTarget by sunStreaks.
     */
    private var raysOutput = 0
    /**
     * Texture that sunShafts samples on SHAFT_MAP_UNIT. A value of 0 makes apply use screen-space
     * rays instead of shafts.
     */
    private var volumeTexture = 0
    /**
     * Matrix passed to the shafts shader as uShadowMatrix, copied in by setSunVolume.
     */
    private val volumeMatrix = FloatArray(16)
    private var volumeBias = 0f
    private var volumeReach = 0f

    /**
     * Scratch JOML matrix reused for every inversion in captureScene.
     */
    private val matrix = Matrix4f()
    /**
     * Scene view-projection with its Y row negated by flipClipY. It projects the sun in the
     * visibility functions and is handed to decals, ribbons and embers.
     */
    private val viewProjection = FloatArray(16)
    private val inverseViewProjection = FloatArray(16)
    private val projection = FloatArray(16)
    private val inverseProjection = FloatArray(16)
    private val inverseView = FloatArray(16)
    /**
     * Translation column of the inverse view matrix, which gives the camera position in world
     * space.
     */
    private val cameraPosition = FloatArray(3)
    /**
     * Half of |projection[5]|, for example 0.75 when that element is 1.5. AO passes it as
     * uProjScale after multiplying by the viewport height, giving 540 for a 720-pixel viewport.
     */
    private var projectionScaleY = 0f
    private var matricesValid = false

    /**
     * Unit vector. It stays (0,0,0) until setAtmosphere receives a non-zero sun, and a later zero
     * vector leaves the previous direction in place.
     */
    private val sunDirection = FloatArray(3) { 0f }
    private val sunColor = FloatArray(3)
    private val fogColor = FloatArray(3)
    /**
     * Multiplier on fog density derived from fogDepth, always within [0.75, 1.25].
     */
    private var fogDensityScale = 1f
    /**
     * World-space map extent, the tile count times TILE. For example, 104 tiles gives 53248.
     */
    private var mapWidth = 0f
    private var mapLength = 0f
    private var atmosphereValid = false
    /**
     * Origin for the wrapped uTime value.
     */
    private val startNanos = System.nanoTime()
    private var sunlit = true
    /**
     * When set, sun visibility and sunlight return 0 and uHazeFromFog is forced to 1.
     */
    private var skyboxBehind = false
    /**
     * Last values printed by the debug log. sunlitLogged starts as null, so the first debug call
     * prints whatever the other values are.
     */
    private var loggedFog = -1
    private var loggedSun = -1
    private var loggedFogDepth = -1
    /**
     * 10 lies far outside the -1..1 range of a unit component, so the first comparison against it
     * exceeds LOG_SUN_STEP.
     */
    private var loggedSunX = UNLOGGED
    private var loggedSunY = UNLOGGED
    private var loggedSunZ = UNLOGGED
    private var loggedMapTiles = -1
    private var sunlitLogged: Boolean? = null

    /**
     * Particle renderer owned here. apply draws it last, and destroy releases it.
     */
    val embers = Embers()

    /**
     * All three conditions must hold before drawSky or apply run their effects.
     */
    val ready: Boolean
        get() = !failed && matricesValid && atmosphereValid

    /**
     * Call once per frame before drawSky or apply. It stores the Y-flipped view-projection and
     * projection matrices with their inverses, and reads the camera position from elements 12 to
     * 14 of the inverse view, which hold the translation in column-major layout. It also publishes
     * that position to SceneLook.
     */
    fun captureScene(sceneViewProjection: FloatArray, sceneView: FloatArray, sceneProjection: FloatArray) {
        flipClipY(sceneViewProjection, viewProjection)
        matrix.set(viewProjection).invert().get(inverseViewProjection)

        flipClipY(sceneProjection, projection)
        matrix.set(projection).invert().get(inverseProjection)

        matrix.set(sceneView).invert().get(inverseView)
        cameraPosition[0] = inverseView[12]
        cameraPosition[1] = inverseView[13]
        cameraPosition[2] = inverseView[14]
        System.arraycopy(cameraPosition, 0, SceneLook.cameraPosition, 0, 3)

        // Element 5 is the Y scale in column-major layout. abs() removes any sign, so the Y flip
        // has no effect here.
        projectionScaleY = abs(sceneProjection[5]) * 0.5f
        matricesValid = true
    }

    /**
     * SceneLook overrides the result, and underground always returns 0. Otherwise the Rec. 601
     * luma of the fog colour goes through smoothstep(0.05, 0.35): a fog luma of 0.2 gives t = 0.5
     * and returns 0.5, and a mid-grey fog (luma about 0.5) returns 1.
     */
    fun daylight(): Float {
        if (SceneLook.active) return SceneLook.daylight
        if (!sunlit) return 0f
        val fogLuma = fogColor[0] * 0.299f + fogColor[1] * 0.587f + fogColor[2] * 0.114f
        return smoothstep(0.05f, 0.35f, fogLuma)
    }

    /**
     * The colours arrive packed as 0xRRGGBB, which unpack splits into 0..1 floats. The sun vector
     * is normalised here, so callers may pass any length.
     */
    fun setAtmosphere(
        fogColour: Int,
        fogDepth: Int,
        sunColour: Int,
        sunX: Float,
        sunY: Float,
        sunZ: Float,
        mapTilesX: Int,
        mapTilesY: Int,
        skybox: Boolean,
        underground: Boolean,
    ) {
        skyboxBehind = skybox
        sunlit = !underground
        unpack(fogColour, fogColor)
        unpack(sunColour, sunColor)
        val sunLength = sqrt(sunX * sunX + sunY * sunY + sunZ * sunZ)
        if (sunLength > 0f) {
            sunDirection[0] = sunX / sunLength
            sunDirection[1] = sunY / sunLength
            sunDirection[2] = sunZ / sunLength
        }
        // sqrt((fogDepth + 256) / 256), clamped. fogDepth 0 gives 1, fogDepth 256 gives 1.414
        // clamped to 1.25, and fogDepth -128 gives 0.707 clamped to 0.75.
        fogDensityScale = sqrt((fogDepth + FOG_DEPTH_BASE) / FOG_DEPTH_BASE).coerceIn(0.75f, 1.25f)
        mapWidth = mapTilesX * TILE
        mapLength = mapTilesY * TILE
        atmosphereValid = true
        // Prints only when the debug property is set and some value has moved past its step since
        // the last print, which keeps per-frame calls from flooding stderr.
        if (ATMOSPHERE_DEBUG &&
            (colourMoved(fogColour, loggedFog) || colourMoved(sunColour, loggedSun) ||
                    abs(fogDepth - loggedFogDepth) > LOG_FOG_DEPTH_STEP ||
                    abs(sunDirection[0] - loggedSunX) > LOG_SUN_STEP ||
                    abs(sunDirection[1] - loggedSunY) > LOG_SUN_STEP ||
                    abs(sunDirection[2] - loggedSunZ) > LOG_SUN_STEP ||
                    mapTilesX != loggedMapTiles || sunlitLogged != !underground)
        ) {
            loggedFog = fogColour
            loggedSun = sunColour
            loggedFogDepth = fogDepth
            loggedSunX = sunDirection[0]
            loggedSunY = sunDirection[1]
            loggedSunZ = sunDirection[2]
            loggedMapTiles = mapTilesX
            sunlitLogged = !underground
            System.err.println(
                "[SceneEffects] atmosphere: fog=#%06x sun=#%06x fogDepth=%d sunDir=(%.2f, %.2f, %.2f) map=%dx%d tiles skybox=%b underground=%b daylight=%.2f".format(
                    fogColour and 0xFFFFFF, sunColour and 0xFFFFFF, fogDepth,
                    sunDirection[0], sunDirection[1], sunDirection[2],
                    mapTilesX, mapTilesY, skybox, underground, daylight()
                )
            )
        }
    }

    /**
     * True when the red, green or blue byte differs by more than 12. For example, 0x8C8080 against
     * 0x808080 differs by exactly 12 in red and does not count.
     */
    private fun colourMoved(a: Int, b: Int): Boolean {
        return abs(((a shr 16) and 255) - ((b shr 16) and 255)) > LOG_COLOUR_STEP ||
                abs(((a shr 8) and 255) - ((b shr 8) and 255)) > LOG_COLOUR_STEP ||
                abs((a and 255) - (b and 255)) > LOG_COLOUR_STEP
    }

    /**
     * Copies the normalised direction. out needs room for at least three floats.
     */
    fun sunDirectionInto(out: FloatArray) {
        System.arraycopy(sunDirection, 0, out, 0, 3)
    }

    /**
     * Writes a point that lies distance ahead along the horizontal part of the inverse view's Z
     * axis (elements 8 and 10, renormalised without Y), offset by drop in Y. When that axis is
     * almost vertical (horizontal length at most 0.001), only the Y drop is applied.
     */
    fun focusAhead(out: FloatArray, distance: Float, drop: Float) {
        var forwardX = inverseView[8]
        var forwardZ = inverseView[10]
        val horizontal = sqrt(forwardX * forwardX + forwardZ * forwardZ)
        if (horizontal > MIN_EDGE_FADE) {
            forwardX /= horizontal
            forwardZ /= horizontal
        } else {
            forwardX = 0f
            forwardZ = 0f
        }
        out[0] = cameraPosition[0] + forwardX * distance
        out[1] = cameraPosition[1] + drop
        out[2] = cameraPosition[2] + forwardZ * distance
    }

    /**
     * Returns false without drawing when the sky setting is off, ready is false or the programs
     * are unavailable. Otherwise it draws the sky as one fullscreen triangle using the inverse
     * view-projection, re-enables depth testing and blending according to the flags, leaves
     * culling off, and unbinds the program and vertex array.
     */
    fun drawSky(
        viewport: IntArray,
        depthTest: Boolean = true,
        blend: Boolean = true,
        target: Int = -1,
        scissor: Boolean = true,
    ): Boolean {
        if (!SceneEffectSettings.sky || !ready || !programsReady()) return false
        val program = skyProgram!!
        GLWrapper.disable(GLWrapper.GL_DEPTH_TEST)
        GLWrapper.disable(GLWrapper.GL_BLEND)
        GLWrapper.disable(GLWrapper.GL_CULL_FACE)
        // The half-size path also needs a viewport wider and taller than one pixel.
        val sanctum = SanctumAtmosphere.active && !sanctumSkyTargetFailed && viewport[2] > 1 && viewport[3] > 1
        // Only the sanctum path uses this value: an explicit target when one is given, otherwise
        // whatever draw framebuffer is currently bound, so the resolve returns there.
        val destination = if (sanctum) target.takeIf { it >= 0 } ?: GLWrapper.getInteger(GLWrapper.GL_DRAW_FRAMEBUFFER_BINDING) else target
        // Saved because binding GL_FRAMEBUFFER below replaces the read binding as well as the draw
        // binding.
        val readDestination = if (sanctum) GLWrapper.getInteger(GLWrapper.GL_READ_FRAMEBUFFER_BINDING) else 0
        // Saved so that the same value can be passed back to activeTexture once the sanctum path
        // finishes.
        val activeTexture = if (sanctum) GLWrapper.getInteger(34016) else GLWrapper.GL_TEXTURE0
        var previousTexture = 0

        // The sanctum sky renders at half resolution and is resolved back up afterwards.
        var reducedSky = false
        if (sanctum) {
            // The resolve binds the half-size sky on unit 0, so that unit's current texture is
            // saved first.
            GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0)
            previousTexture = GLWrapper.getInteger(GLWrapper.GL_TEXTURE_BINDING_2D)
            // Scissor is turned off so that the whole half-size target is written. It is
            // re-enabled afterwards when the scissor flag is set.
            GLWrapper.disable(GLWrapper.GL_SCISSOR_TEST)
            sanctumSkyTarget.ensure(maxOf(1, (viewport[2] + 1) / 2), maxOf(1, (viewport[3] + 1) / 2))
            sanctumSkyTarget.bind()
            // An incomplete target falls back to direct drawing, and the latch keeps later frames
            // from retrying.
            if (GLWrapper.checkFramebufferStatus(GLWrapper.GL_FRAMEBUFFER) == GLWrapper.GL_FRAMEBUFFER_COMPLETE) {
                reducedSky = true
            } else {
                sanctumSkyTargetFailed = true
                GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, destination)
                if (scissor) GLWrapper.enable(GLWrapper.GL_SCISSOR_TEST)
                System.err.println("[Sanctum] cloud target unavailable; using direct sky rendering")
            }
        }
        // On the half-size path, sanctumSkyTarget.bind has already set a viewport covering the
        // whole target.
        if (!reducedSky) {
            GLWrapper.viewport(viewport[0], viewport[1], viewport[2], viewport[3])
        }
        program.bind()
        atmosphereUniforms(program)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        fullscreenTriangle()
        // The resolve draws the half-size sky into the destination at the full viewport.
        // uCloudTexel is one texel in UV units, about 0.00156 for a width of 641.
        if (reducedSky) {
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, destination)
            GLWrapper.viewport(viewport[0], viewport[1], viewport[2], viewport[3])
            if (scissor) GLWrapper.enable(GLWrapper.GL_SCISSOR_TEST)
            val resolve = sanctumSkyResolveProgram!!
            resolve.bind()
            texture(0, sanctumSkyTarget.texture)
            resolve.setUniform("uCloudSky", 0)
            resolve.setUniform("uCloudTexel", 1f / sanctumSkyTarget.width, 1f / sanctumSkyTarget.height)
            fullscreenTriangle()
        }
        // Restores the read binding, the unit-0 texture and the active unit that the sanctum path
        // changed. The draw binding is already back on destination.
        if (sanctum) {
            GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, readDestination)
            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, previousTexture)
            GLWrapper.activeTexture(activeTexture)
        }
        GLWrapper.useProgram(0)
        GLWrapper.bindVertexArray(0)
        if (depthTest) GLWrapper.enable(GLWrapper.GL_DEPTH_TEST)
        if (blend) GLWrapper.enable(GLWrapper.GL_BLEND)
        return true
    }

    /**
     * target receives the final image. depthSource supplies depth and stencil and may be the same
     * framebuffer as target. viewport is in window pixels. The translucent callback receives the
     * framebuffer id it should draw into, and every return path below calls it exactly once when
     * it is given.
     */
    fun apply(
        target: Int, depthSource: Int,
        windowWidth: Int, windowHeight: Int,
        viewport: IntArray, scissor: Boolean = true,
        translucent: ((Int) -> Unit)? = null,
    ) {
        // With effects off or not ready, translucents are drawn straight into target, and decals
        // and ribbons still get their own copy-and-draw path.
        if (!ready || !SceneEffectSettings.anyScreenEffect) {
            translucent?.invoke(target)
            decalsOnly(target, depthSource, windowWidth, windowHeight, viewport, scissor)
            return
        }
        // When the programs cannot be built, only the translucents are drawn.
        if (!programsReady()) {
            translucent?.invoke(target)
            return
        }
        val vx = viewport[0]
        val vy = viewport[1]
        val vw = viewport[2]
        val vh = viewport[3]
        if (vw <= 1 || vh <= 1 || windowWidth <= 0 || windowHeight <= 0) {
            translucent?.invoke(target)
            return
        }

        // The passes below assume this state: unit 0 active and scissor, depth, blend and culling
        // all off.
        GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0)
        GLWrapper.disable(GLWrapper.GL_SCISSOR_TEST)
        GLWrapper.disable(GLWrapper.GL_DEPTH_TEST)
        GLWrapper.disable(GLWrapper.GL_BLEND)
        GLWrapper.disable(GLWrapper.GL_CULL_FACE)

        // An incomplete scene copy latches failure, so later frames take the fallback paths.
        if (!copy.ensure(windowWidth, windowHeight)) {
            endApply(target, scissor)
            fail("the scene copy target is incomplete")
            translucent?.invoke(target)
            return
        }
        // Half-size targets are floored at one pixel. A 1280x720 viewport gives 640x360.
        val halfWidth = maxOf(1, vw / 2)
        val halfHeight = maxOf(1, vh / 2)
        aoTarget.ensure(halfWidth, halfHeight)
        aoBlurTarget.ensure(halfWidth, halfHeight)
        atmosphereTarget.ensure(vw, vh)
        blurTarget.ensure(halfWidth, halfHeight)
        blurredTarget.ensure(halfWidth, halfHeight)
        raysTarget.ensure(halfWidth, halfHeight)
        raysBlurTarget.ensure(halfWidth, halfHeight)
        streakTarget.ensure(halfWidth, halfHeight)
        streakBlurTarget.ensure(halfWidth, halfHeight)
        rayMeanTarget.ensure(1, 1)
        // The split path needs a callback, ray debug switched off and a complete translucent
        // framebuffer. Without it, the translucents are drawn into target before the copy, so
        // every effect sees them.
        val split = translucent != null && RAY_DEBUG <= 0f && translucentScene.ensure(windowWidth, windowHeight)
        // The passes after this point assume these capabilities are off, whatever the callback
        // left enabled.
        if (translucent != null && !split) {
            translucent.invoke(target)
            GLWrapper.disable(GLWrapper.GL_SCISSOR_TEST)
            GLWrapper.disable(GLWrapper.GL_DEPTH_TEST)
            GLWrapper.disable(GLWrapper.GL_BLEND)
            GLWrapper.disable(GLWrapper.GL_CULL_FACE)
            GLWrapper.disable(GLWrapper.GL_STENCIL_TEST)
        }
        if (split) combinedTarget.ensure(vw, vh)

        // Must run before any pass, since every pass reads copy.color or copy.depth.
        copyScene(target, depthSource, vx, vy, vw, vh)

        // Maps viewport UVs into the window-sized copy. A viewport at (100,50) of 640x360 in a
        // 1280x720 window gives offset (0.078125, 0.0694) and scale (0.5, 0.5).
        val uvOffsetX = vx.toFloat() / windowWidth
        val uvOffsetY = vy.toFloat() / windowHeight
        val uvScaleX = vw.toFloat() / windowWidth
        val uvScaleY = vh.toFloat() / windowHeight

        GLWrapper.bindVertexArray(vertexArray)
        val ao = SceneEffectSettings.ambientOcclusion
        if (ao) ambientOcclusion(vw, vh, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)
        // Runs every frame because atmosphereTarget is the base image for every later pass.
        atmosphere(ao, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)

        val blur = SceneEffectSettings.distanceBlur
        if (blur) distanceBlur(uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)
        val film = SceneLook.active && SceneEffectSettings.grade && SceneLook.filmic > 0f
        filmBloomThisFrame = film && SceneLook.bloom > 0f
        // On the split path, bloom waits until the translucents are in combinedTarget. Here it
        // reads atmosphereTarget straight away.
        if (!split && filmBloomThisFrame) filmBloom(halfWidth, halfHeight)
        autoExposureThisFrame = film && SceneLook.autoExposure > 0f
        // While auto exposure is off, exposureCut stays set, so the first lumaMean after it turns
        // on uses rate 1 and jumps straight to the measured luminance.
        if (!split && autoExposureThisFrame) lumaMean() else if (!autoExposureThisFrame) SceneLook.exposureCut = true
        // Shafts need both the ray setting and a volume texture. Otherwise, screen-space rays are
        // weighted by sunVisibility.
        val volumetric = SceneEffectSettings.sunRays && volumeTexture != 0
        val rayVisibility = when {
            !SceneEffectSettings.sunRays -> 0f
            volumetric -> sunlight()
            else -> sunVisibility()
        }
        // Read by composite to choose the ray scale and uRayShareMode.
        shaftsThisFrame = volumetric
        raysOutput = raysTarget.texture
        // streakVisibility also rewrites sunUv. It projects the same point as sunVisibility, so
        // sunRays still gets matching coordinates.
        glareFacing = if (rayVisibility > 0f) streakVisibility() else 0f
        if (rayVisibility > 0f) {
            if (volumetric) {
                sunShafts(rayVisibility, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)
                val streaks = streakVisibility() * rayVisibility
                if (streaks > 0f && SceneEffectSettings.rayStreaks > 0f) {
                    sunStreaks(streaks, vw.toFloat() / vh, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)
                }
            } else {
                sunRays(rayVisibility, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)
            }
            // rayMean reads raysOutput, so it must follow the shaft, streak or ray passes.
            if (SceneEffectSettings.rayBudget > 0f) rayMean()
        }

        // On the split path, the spatial effects are composited into translucentScene, the
        // translucents are drawn over them, and bloom, luma and grading then run on the combined
        // image.
        if (split) {
            if (java.lang.Boolean.getBoolean("render.translucentdiag") && translucentSplitDiagLogs < 3) {
                translucentSplitDiagLogs++
                System.err.println(
                    "[SceneEffects] translucent split: opaque=$target alpha=${translucentScene.fbo} viewport=$vx,$vy,$vw,$vh; spatial -> ordered alpha -> HDR bloom/luma -> grade"
                )
            }
            GLWrapper.disable(GLWrapper.GL_STENCIL_TEST)
            // Copies the opaque depth into translucentScene so that the translucents depth-test
            // against the scene.
            GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, depthSource)
            GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, translucentScene.fbo)
            GLWrapper.blitFramebuffer(vx, vy, vx + vw, vy + vh, vx, vy, vx + vw, vy + vh, GLWrapper.GL_DEPTH_BUFFER_BIT, GLWrapper.GL_NEAREST)
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, translucentScene.fbo)
            GLWrapper.viewport(vx, vy, vw, vh)
            // Writes at the viewport's own offset, since translucentScene is window-sized like the
            // copy.
            composite(blur, rayVisibility > 0f, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY, POST_SPATIAL)
            decals(vx, vy, vw, vh, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY)
            translucent!!.invoke(translucentScene.fbo)
            GLWrapper.disable(GLWrapper.GL_SCISSOR_TEST)
            GLWrapper.disable(GLWrapper.GL_DEPTH_TEST)
            GLWrapper.disable(GLWrapper.GL_BLEND)
            GLWrapper.disable(GLWrapper.GL_CULL_FACE)
            GLWrapper.disable(GLWrapper.GL_STENCIL_TEST)
            GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0)
            GLWrapper.bindVertexArray(vertexArray)
            // Moves the viewport region to the origin of the viewport-sized combinedTarget.
            GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, translucentScene.fbo)
            GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, combinedTarget.fbo)
            GLWrapper.blitFramebuffer(vx, vy, vx + vw, vy + vh, 0, 0, vw, vh, GLWrapper.GL_COLOR_BUFFER_BIT, GLWrapper.GL_NEAREST)
            // copy.depth now holds whatever depth the translucent pass left, and ribbons and
            // embers read it afterwards.
            GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, copy.fbo)
            GLWrapper.blitFramebuffer(vx, vy, vx + vw, vy + vh, vx, vy, vx + vw, vy + vh, GLWrapper.GL_DEPTH_BUFFER_BIT, GLWrapper.GL_NEAREST)
            if (filmBloomThisFrame) filmBloom(halfWidth, halfHeight, combinedTarget.texture)
            if (autoExposureThisFrame) lumaMean(combinedTarget.texture)
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, target)
            GLWrapper.viewport(vx, vy, vw, vh)
            // Blur and rays are passed as off because the spatial stage already applied them.
            composite(false, false, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY, POST_GRADE, combinedTarget.texture)
        } else {
            // Brings depthSource's stencil into target so the stencil tests below see which pixels
            // carry the effect bit.
            if (depthSource != target) {
                GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, depthSource)
                GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, target)
                GLWrapper.blitFramebuffer(vx, vy, vx + vw, vy + vh, vx, vy, vx + vw, vy + vh, GLWrapper.GL_STENCIL_BUFFER_BIT, GLWrapper.GL_NEAREST)
            }
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, target)
            GLWrapper.viewport(vx, vy, vw, vh)
            // stencilMask(0) keeps composite from writing stencil. The first pass covers pixels
            // whose bit 128 is clear, with blur applied.
            GLWrapper.enable(GLWrapper.GL_STENCIL_TEST)
            GLWrapper.stencilMask(0)
            GLWrapper.stencilFunc(GLWrapper.GL_EQUAL, 0, EFFECT_STENCIL_BIT)
            composite(blur, rayVisibility > 0f, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY, POST_COMBINED)
            // Pixels with the bit set get a second composite without distance blur. A framebuffer
            // without stencil passes the first test everywhere, so the second pass is skipped.
            if (blur && hasStencil(target)) {
                GLWrapper.stencilFunc(GLWrapper.GL_NOTEQUAL, 0, EFFECT_STENCIL_BIT)
                composite(false, rayVisibility > 0f, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY, POST_COMBINED)
            }
            GLWrapper.stencilMask(STENCIL_ALL)
            GLWrapper.disable(GLWrapper.GL_STENCIL_TEST)
        }
        if (!split) {
            // Decals skip the effect pixels when target has a stencil buffer.
            decals(vx, vy, vw, vh, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY, effectPixels(target))
        }
        VfxRibbons.draw(
            viewProjection, inverseProjection, cameraPosition, copy.depth,
            uvOffsetX, uvOffsetY, uvScaleX, uvScaleY, vx, vy, vw, vh
        )
        // Embers draw last, over decals and ribbons, using the same depth copy.
        if (SceneEffectSettings.embers && embers.hasWork()) {
            embers.draw(
                viewProjection,
                inverseProjection,
                cameraPosition,
                copy.depth,
                uvOffsetX, uvOffsetY, uvScaleX, uvScaleY,
                vx, vy, vw, vh,
            )
        }
        endApply(target, scissor)
    }

    /**
     * Installs the enemy client before checking for decal work. skipStencilBits selects stencil
     * bits where decals are not drawn, and 0 draws everywhere.
     */
    private fun decals(
        vx: Int,
        vy: Int,
        vw: Int,
        vh: Int,
        ox: Float,
        oy: Float,
        sx: Float,
        sy: Float,
        skipStencilBits: Int = 0,
    ) {
        EnemyClient.install()
        if (!EnemyDecals.hasWork()) return
        EnemyDecalRenderer.draw(
            copy.depth,
            viewProjection,
            inverseViewProjection,
            vx,
            vy,
            vw,
            vh,
            ox,
            oy,
            sx,
            sy,
            skipStencilBits,
        )
    }

    /**
     * Returns the effect bit only when the bound target has stencil to test against.
     */
    private fun effectPixels(target: Int): Int =
        if (hasStencil(target))
            EFFECT_STENCIL_BIT
        else
            0

    /**
     * Fallback used when screen effects are off. It still copies the scene so that decals and
     * ribbons can read its depth.
     */
    private fun decalsOnly(
        target: Int,
        depthSource: Int,
        windowWidth: Int,
        windowHeight: Int,
        viewport: IntArray,
        scissor: Boolean,
    ) {
        EnemyClient.install()
        VfxRibbons.frame()
        // VfxRibbons.frame runs before the early return, so it runs every frame even when nothing
        // is drawn.
        if (failed || !matricesValid || (!EnemyDecals.hasWork() && !VfxRibbons.hasWork() && !VfxRibbons.warmDue())) return

        val vw = viewport[2]
        val vh = viewport[3]
        if (vw <= 1 || vh <= 1 || windowWidth <= 0 || windowHeight <= 0 || !copy.ensure(windowWidth, windowHeight)) return

        // Decals and ribbons sample copy.depth, so the copy is refreshed even without effects.
        copyScene(target, depthSource, viewport[0], viewport[1], vw, vh)
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, target)
        val skip = effectPixels(target)
        // The stencil is copied only when it will be tested and it lives in a separate
        // framebuffer.
        if (skip != 0 && depthSource != target) {
            GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, depthSource)
            GLWrapper.blitFramebuffer(
                viewport[0],
                viewport[1],
                viewport[0] + vw,
                viewport[1] + vh,
                viewport[0],
                viewport[1],
                viewport[0] + vw,
                viewport[1] + vh,
                GLWrapper.GL_STENCIL_BUFFER_BIT,
                GLWrapper.GL_NEAREST,
            )
            // Rebinds target as both read and draw framebuffer after the stencil blit changed the
            // read binding.
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, target)
        }
        GLWrapper.viewport(viewport[0], viewport[1], vw, vh)
        decals(
            viewport[0],
            viewport[1],
            vw,
            vh,
            viewport[0].toFloat() / windowWidth,
            viewport[1].toFloat() / windowHeight,
            vw.toFloat() / windowWidth,
            vh.toFloat() / windowHeight,
            skip,
        )
        VfxRibbons.draw(
            viewProjection,
            inverseProjection,
            cameraPosition,
            copy.depth,
            viewport[0].toFloat() / windowWidth,
            viewport[1].toFloat() / windowHeight,
            vw.toFloat() / windowWidth,
            vh.toFloat() / windowHeight,
            viewport[0],
            viewport[1],
            vw,
            vh,
        )
        endApply(target, scissor)
    }

    /**
     * Leaves target bound, no program or vertex array, unit 0 active, stencil off and blending on.
     * Depth testing and culling stay off, and scissor follows the flag.
     */
    private fun endApply(target: Int, scissor: Boolean) {
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, target)
        GLWrapper.useProgram(0)
        GLWrapper.bindVertexArray(0)
        GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0)
        GLWrapper.disable(GLWrapper.GL_STENCIL_TEST)
        GLWrapper.enable(GLWrapper.GL_BLEND)
        if (scissor) GLWrapper.enable(GLWrapper.GL_SCISSOR_TEST)
    }

    /**
     * Cache of the last framebuffer id queried. Int.MIN_VALUE matches no id, so the first call
     * always queries.
     */
    private var stencilCheckedFor = Int.MIN_VALUE
    private var stencilPresent = false

    /**
     * Queries the currently bound draw framebuffer rather than the argument, so callers must bind
     * the framebuffer first. The default framebuffer is asked about GL_STENCIL and other
     * framebuffers about GL_STENCIL_ATTACHMENT.
     */
    private fun hasStencil(framebuffer: Int): Boolean {
        if (framebuffer != stencilCheckedFor) {
            stencilCheckedFor = framebuffer
            val attachment = if (framebuffer == 0)
                GLWrapper.GL_STENCIL
            else
                GLWrapper.GL_STENCIL_ATTACHMENT
            stencilPresent =
                GLWrapper.getFramebufferAttachmentParameteri(
                    GLWrapper.GL_DRAW_FRAMEBUFFER,
                    attachment,
                    GLWrapper.GL_FRAMEBUFFER_ATTACHMENT_STENCIL_SIZE,
                ) > 0
        }
        return stencilPresent
    }

    /**
     * A null matrix disables shafts by zeroing the texture. Otherwise 16 floats are copied. Bias
     * and reach are stored either way.
     */
    fun setSunVolume(texture: Int, matrix: FloatArray?, bias: Float, reach: Float) {
        volumeTexture = if (matrix == null) 0 else texture
        if (matrix != null) System.arraycopy(matrix, 0, volumeMatrix, 0, 16)
        volumeBias = bias
        volumeReach = reach
    }

    /**
     * Releases every target and the listed programs, then nulls them. Because compositeProgram
     * becomes null, the next programsReady call rebuilds all programs and a new vertex array. The
     * sanctum latch is also cleared so that target is tried again.
     */
    fun destroy() {
        copy.destroy()
        translucentScene.destroy()
        combinedTarget.destroy()
        sanctumSkyTarget.destroy()
        aoTarget.destroy()
        aoBlurTarget.destroy()
        atmosphereTarget.destroy()
        filmBrightTarget.destroy()
        filmBloomA.destroy()
        filmBloomB.destroy()
        lumaTargets.forEach { it.destroy() }
        blurTarget.destroy()
        blurredTarget.destroy()
        raysTarget.destroy()
        raysBlurTarget.destroy()
        streakTarget.destroy()
        streakBlurTarget.destroy()
        rayMeanTarget.destroy()
        embers.release()
        VfxRibbons.destroy()
        arrayOf(
            skyProgram,
            sanctumSkyResolveProgram,
            aoProgram,
            aoBlurProgram,
            atmosphereProgram,
            blurProgram,
            raysProgram,
            shaftsProgram,
            streakSourceProgram,
            streakBlurProgram,
            rayMeanProgram,
            compositeProgram,
        ).forEach { it?.destroy() }
        skyProgram = null
        sanctumSkyResolveProgram = null
        sanctumSkyTargetFailed = false
        aoProgram = null
        aoBlurProgram = null
        atmosphereProgram = null
        blurProgram = null
        raysProgram = null
        shaftsProgram = null
        streakSourceProgram = null
        streakBlurProgram = null
        rayMeanProgram = null
        compositeProgram = null
        if (vertexArray != 0) GLWrapper.deleteVertexArrays(vertexArray)
        vertexArray = 0
    }

    /**
     * Copies colour from target (its back buffer when target is the default framebuffer) and
     * depth-stencil from depthSource into the copy at the same coordinates. GL requires nearest
     * filtering for depth blits.
     */
    private fun copyScene(target: Int, depthSource: Int, x: Int, y: Int, w: Int, h: Int) {
        GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, target)
        if (target == 0) GLWrapper.readBuffer(GLWrapper.GL_BACK)
        GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, copy.fbo)
        GLWrapper.blitFramebuffer(x, y, x + w, y + h, x, y, x + w, y + h, GLWrapper.GL_COLOR_BUFFER_BIT, GLWrapper.GL_NEAREST)
        GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, depthSource)
        GLWrapper.blitFramebuffer(x, y, x + w, y + h, x, y, x + w, y + h, GLWrapper.GL_DEPTH_BUFFER_BIT, GLWrapper.GL_NEAREST)
    }

    /**
     * Computes AO at half size, then applies a depth-aware blur: horizontal into aoBlurTarget,
     * then vertical back into aoTarget. The depth stays bound on unit 0 through all three draws.
     * The radius is given in tiles times 512.
     */
    private fun ambientOcclusion(vw: Int, vh: Int, ox: Float, oy: Float, sx: Float, sy: Float) {
        val program = aoProgram!!
        aoTarget.bind()
        program.bind()
        texture(0, copy.depth)
        program.setUniform("uDepth", 0)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uInvProj"), false, inverseProjection)
        program.setUniform("uDepthUvOffset", ox, oy)
        program.setUniform("uDepthUvScale", sx, sy)
        program.setUniform("uViewportSize", vw.toFloat(), vh.toFloat())
        program.setUniform("uProjScale", projectionScaleY * vh)
        program.setUniform("uRadius", SceneEffectSettings.aoRadiusTiles * TILE)
        program.setUniform("uIntensity", SceneEffectSettings.aoIntensity)
        fullscreenTriangle()

        val blur = aoBlurProgram!!
        blur.bind()
        blur.setUniform("uSource", 1)
        blur.setUniform("uDepth", 0)
        blur.setUniform("uDepthUvOffset", ox, oy)
        blur.setUniform("uDepthUvScale", sx, sy)
        aoBlurTarget.bind()
        texture(1, aoTarget.texture)
        blur.setUniform("uStep", 1f / aoTarget.width, 0f)
        fullscreenTriangle()
        aoTarget.bind()
        texture(1, aoBlurTarget.texture)
        blur.setUniform("uStep", 0f, 1f / aoTarget.height)
        fullscreenTriangle()
    }

    /**
     * Writes atmosphereTarget. When AO is off, unit 2 receives the scene colour so the sampler
     * still has a texture, and uAoStrength is 0.
     */
    private fun atmosphere(ao: Boolean, ox: Float, oy: Float, sx: Float, sy: Float) {
        val program = atmosphereProgram!!
        atmosphereTarget.bind()
        program.bind()
        atmosphereUniforms(program)
        texture(0, copy.color)
        texture(1, copy.depth)
        texture(2, if (ao) aoTarget.texture else copy.color)
        program.setUniform("uScene", 0)
        program.setUniform("uDepth", 1)
        program.setUniform("uAo", 2)
        program.setUniform("uSceneUvOffset", ox, oy)
        program.setUniform("uSceneUvScale", sx, sy)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        program.setUniform("uCameraPos", cameraPosition[0], cameraPosition[1], cameraPosition[2])
        program.setUniform("uAoStrength", if (ao) SceneEffectSettings.aoStrength else 0f)

        val fog = SceneEffectSettings.fog
        program.setUniform("uFogStart", SceneEffectSettings.fogStartTiles * TILE)
        // Density is turned into a per-world-unit value: setting times fogDensityScale divided by
        // 512. Fog off sends 0.
        program.setUniform("uFogDensity", if (fog) SceneEffectSettings.fogDensity * fogDensityScale / TILE else 0f)
        program.setUniform("uMapBounds", 0f, 0f, mapWidth, mapLength)
        program.setUniform("uEdgeFade", if (fog) SceneEffectSettings.edgeFadeTiles * TILE else MIN_EDGE_FADE)
        val look = SceneLook.active
        // A skybox forces full haze from fog. Otherwise SceneLook's value, clamped to 0..1,
        // applies only while the look is active.
        program.setUniform("uHazeFromFog", if (skyboxBehind) 1f else if (look) SceneLook.hazeFromFog.coerceIn(0f, 1f) else 0f)
        val bounds = SceneLook.bounds
        program.setUniform("uLookBounds", bounds[0], bounds[1], bounds[2], bounds[3])
        program.setUniform("uLookEdge", if (look && fog && SceneLook.boundsFade > 0f) SceneLook.boundsFade * TILE else 0f)
        // The scratch arrays hold 96 floats, room for 24 glows at four floats each.
        val glows = if (look && SceneLook.lightGlow > 0f) CinematicLights.glowCount else 0
        program.setUniform("uGlowCount", glows)
        if (glows > 0) {
            val colour = CinematicLights.glowColour
            for (i in 0 until glows) {
                glowScratch[i * 4] = colour[i * 4]
                glowScratch[i * 4 + 1] = colour[i * 4 + 1]
                glowScratch[i * 4 + 2] = colour[i * 4 + 2]
                // The glow alpha is scaled by the look's lightGlow.
                glowScratch[i * 4 + 3] = colour[i * 4 + 3] * SceneLook.lightGlow
            }
            // Reach is at least 0.1 tile (51.2 units) and caps each glow's own radius. A glowReach
            // of 2 caps it at 1024.
            val reach = SceneLook.glowReach.coerceAtLeast(0.1f) * TILE
            for (i in 0 until glows) {
                glowPositionScratch[i * 4] = CinematicLights.glowPosition[i * 4]
                glowPositionScratch[i * 4 + 1] = CinematicLights.glowPosition[i * 4 + 1]
                glowPositionScratch[i * 4 + 2] = CinematicLights.glowPosition[i * 4 + 2]
                glowPositionScratch[i * 4 + 3] = minOf(CinematicLights.glowPosition[i * 4 + 3], reach)
            }
            GLWrapper.uniform4fv(program.getArrayUniformLocation("uGlowPos"), glowPositionScratch, glows)
            GLWrapper.uniform4fv(program.getArrayUniformLocation("uGlowColour"), glowScratch, glows)
            // Core size is at least 0.02 tile, which is 10.24 units.
            program.setUniform("uGlowCore", SceneLook.glowCore.coerceAtLeast(0.02f) * TILE)
            program.setUniform("uGlowSkyReach", GLOW_SKY_REACH_TILES * TILE)
        }

        fullscreenTriangle()
    }

    private val glowScratch = FloatArray(96)
    private val glowPositionScratch = FloatArray(96)

    /**
     * Both values are set in apply and read by composite in the same frame.
     */
    private var glareFacing = 0f
    private var shaftsThisFrame = false

    /**
     * Runs a bright pass at half size, then two separable blur rounds at quarter size with spreads
     * of 1 and 2.2 texels, the second round reading the first round's result. For halfWidth 640,
     * qw is 320 and the second horizontal step is 2.2/320. Unit 0 is unbound at the end.
     */
    private fun filmBloom(halfWidth: Int, halfHeight: Int, sourceTexture: Int = atmosphereTarget.texture) {
        filmBrightTarget.ensure(halfWidth, halfHeight)
        val qw = maxOf(1, halfWidth / 2)
        val qh = maxOf(1, halfHeight / 2)
        filmBloomA.ensure(qw, qh)
        filmBloomB.ensure(qw, qh)

        val bright = filmBrightProgram!!
        filmBrightTarget.bind()
        bright.bind()
        texture(0, sourceTexture)
        bright.setUniform("uSource", 0)
        bright.setUniform("uExposure", SceneEffectSettings.exposure)
        bright.setUniform("uThreshold", SceneLook.bloomThreshold)
        // The knee is half the threshold plus 0.001. A threshold of 1 gives 0.501.
        bright.setUniform("uKnee", SceneLook.bloomThreshold * 0.5f + MIN_EDGE_FADE)
        fullscreenTriangle()

        val blur = bloomBlurProgram!!
        blur.bind()
        blur.setUniform("uBaseTex", 0)
        var source = filmBrightTarget.texture
        for (spread in BLOOM_SPREADS) {
            filmBloomA.bind()
            texture(0, source)
            blur.setUniform("uStep", spread / qw, 0f)
            fullscreenTriangle()
            filmBloomB.bind()
            texture(0, filmBloomA.texture)
            blur.setUniform("uStep", 0f, spread / qh)
            fullscreenTriangle()
            source = filmBloomB.texture
        }
        texture(0, 0)
    }

    /**
     * Swaps the luma targets before drawing, so the new mean is written into the target that held
     * the older value, while the other target supplies the previous mean.
     */
    private fun lumaMean(sourceTexture: Int = atmosphereTarget.texture) {
        val program = lumaMeanProgram!!
        val previous = lumaTargets[lumaCurrent]
        lumaCurrent = 1 - lumaCurrent
        val target = lumaTargets[lumaCurrent]
        previous.ensure(1, 1)
        target.ensure(1, 1)

        val now = System.nanoTime()
        // dt is capped at one second and is one second on the first call.
        val dt = if (lumaNanos == 0L) 1f else ((now - lumaNanos) / 1_000_000_000f).coerceIn(0f, 1f)
        lumaNanos = now
        // Exponential easing. At dt = 1/60 and autoTime = 0.5, rate = 1 - exp(-0.0333), about
        // 0.033. A cut, or autoTime of 0 or less, gives 1, which jumps straight to the new mean.
        val rate = if (SceneLook.exposureCut || SceneLook.autoTime <= 0f) 1f else 1f - exp(-dt / SceneLook.autoTime)
        SceneLook.exposureCut = false

        target.bind()
        program.bind()
        texture(0, sourceTexture)
        texture(1, previous.texture)
        program.setUniform("uSource", 0)
        program.setUniform("uPrevious", 1)
        program.setUniform("uRate", rate)
        fullscreenTriangle()
        texture(1, 0)
        texture(0, 0)
    }

    /**
     * A separable blur weighted by depth. The horizontal pass reads atmosphereTarget into
     * blurTarget and the vertical pass writes blurredTarget. The source UV is left as identity
     * because those textures are already viewport-sized, and only depth needs the window mapping.
     */
    private fun distanceBlur(ox: Float, oy: Float, sx: Float, sy: Float) {
        val program = blurProgram!!
        program.bind()
        program.setUniform("uSource", 0)
        program.setUniform("uDepth", 1)
        program.setUniform("uDepthUvOffset", ox, oy)
        program.setUniform("uDepthUvScale", sx, sy)

        program.setUniform("uSourceUvOffset", 0f, 0f)
        program.setUniform("uSourceUvScale", 1f, 1f)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        program.setUniform("uCameraPos", cameraPosition[0], cameraPosition[1], cameraPosition[2])
        program.setUniform("uBlurStart", SceneEffectSettings.blurStartTiles * TILE)
        program.setUniform("uBlurEnd", SceneEffectSettings.blurEndTiles * TILE)

        texture(1, copy.depth)
        blurTarget.bind()
        texture(0, atmosphereTarget.texture)
        // The step is 1.6 texels. For a 640-wide target, that is 0.0025 in UV.
        program.setUniform("uStep", BLUR_SPREAD / blurTarget.width, 0f)
        fullscreenTriangle()

        blurredTarget.bind()
        texture(0, blurTarget.texture)
        program.setUniform("uStep", 0f, BLUR_SPREAD / blurredTarget.height)
        fullscreenTriangle()
    }

    /**
     * Screen-space rays from sunUv, which the visibility functions must already have written this
     * frame.
     */
    private fun sunRays(visibility: Float, ox: Float, oy: Float, sx: Float, sy: Float) {
        val program = raysProgram!!
        raysTarget.bind()
        program.bind()
        atmosphereUniforms(program)
        texture(0, copy.depth)
        program.setUniform("uDepth", 0)
        program.setUniform("uDepthUvOffset", ox, oy)
        program.setUniform("uDepthUvScale", sx, sy)
        program.setUniform("uSunUv", sunUv[0], sunUv[1])
        program.setUniform("uSunVisibility", visibility)
        fullscreenTriangle()
    }

    /**
     * Marches the volume texture on unit 4, then reuses the depth-aware AO blur with a 1.5-texel
     * spread, leaving the blurred shafts in raysTarget. Anisotropy is clamped to 0..0.95.
     */
    private fun sunShafts(visibility: Float, ox: Float, oy: Float, sx: Float, sy: Float) {
        val program = shaftsProgram!!
        raysTarget.bind()
        program.bind()
        atmosphereUniforms(program)
        texture(0, copy.depth)
        texture(SHAFT_MAP_UNIT, volumeTexture)
        program.setUniform("uDepth", 0)
        program.setUniform("uShadowMap", SHAFT_MAP_UNIT)
        program.setUniform("uDepthUvOffset", ox, oy)
        program.setUniform("uDepthUvScale", sx, sy)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uShadowMatrix"), false, volumeMatrix)
        program.setUniform("uShadowBias", volumeBias)
        program.setUniform("uCameraPos", cameraPosition[0], cameraPosition[1], cameraPosition[2])
        program.setUniform("uMaxDistance", volumeReach)
        program.setUniform("uDensity", SceneEffectSettings.rayDensity)
        program.setUniform("uAnisotropy", SceneEffectSettings.rayAnisotropy.coerceIn(0f, 0.95f))
        program.setUniform("uPhaseCap", SceneEffectSettings.rayPhaseCap)
        program.setUniform("uShaftReach", SceneEffectSettings.shaftReachTiles.coerceAtLeast(0f) * TILE)
        program.setUniform("uVisibility", visibility)
        fullscreenTriangle()
        texture(SHAFT_MAP_UNIT, 0)

        val blur = aoBlurProgram!!
        blur.bind()
        blur.setUniform("uSource", 1)
        blur.setUniform("uDepth", 0)
        blur.setUniform("uDepthUvOffset", ox, oy)
        blur.setUniform("uDepthUvScale", sx, sy)
        raysBlurTarget.bind()
        texture(1, raysTarget.texture)
        blur.setUniform("uStep", SHAFT_BLUR_SPREAD / raysTarget.width, 0f)
        fullscreenTriangle()
        raysTarget.bind()
        texture(1, raysBlurTarget.texture)
        blur.setUniform("uStep", 0f, SHAFT_BLUR_SPREAD / raysTarget.height)
        fullscreenTriangle()
        texture(1, 0)
    }

    /**
     * Draws a streak source from depth and colour, then runs two passes of the streak blur. The
     * fine pass (length 0.0625, no decay, gain 1) writes streakBlurTarget. The coarse pass (length
     * 1, decay 0.96, gain rayStreaks times visibility) writes streakTarget and adds raysTarget at
     * weight 1, so raysOutput then carries shafts plus streaks.
     */
    private fun sunStreaks(visibility: Float, aspect: Float, ox: Float, oy: Float, sx: Float, sy: Float) {
        val source = streakSourceProgram!!
        streakTarget.bind()
        source.bind()
        atmosphereUniforms(source)
        texture(0, copy.depth)
        texture(1, copy.color)
        source.setUniform("uDepth", 0)
        source.setUniform("uScene", 1)
        source.setUniform("uDepthUvOffset", ox, oy)
        source.setUniform("uDepthUvScale", sx, sy)
        GLWrapper.uniformMatrix4fv(source.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        source.setUniform("uCameraPos", cameraPosition[0], cameraPosition[1], cameraPosition[2])
        fullscreenTriangle()

        val blur = streakBlurProgram!!
        blur.bind()
        blur.setUniform("uSource", 1)
        blur.setUniform("uAdd", 2)
        blur.setUniform("uSunUv", sunUv[0], sunUv[1])
        blur.setUniform("uAspect", aspect)
        blur.setUniform("uStreakCeiling", SceneEffectSettings.streakCeiling)
        streakBlurTarget.bind()
        texture(1, streakTarget.texture)
        texture(2, raysTarget.texture)
        blur.setUniform("uLength", STREAK_FINE_LENGTH)
        blur.setUniform("uDecay", 1f)
        blur.setUniform("uGain", 1f)
        blur.setUniform("uReach", NO_STREAK_FADE)
        blur.setUniform("uAddWeight", 0f)
        fullscreenTriangle()
        streakTarget.bind()
        texture(1, streakBlurTarget.texture)
        blur.setUniform("uLength", STREAK_COARSE_LENGTH)
        blur.setUniform("uDecay", STREAK_DECAY)
        blur.setUniform("uGain", SceneEffectSettings.rayStreaks * visibility)
        blur.setUniform("uReach", STREAK_REACH)
        blur.setUniform("uAddWeight", 1f)
        fullscreenTriangle()
        texture(2, 0)
        texture(1, 0)
        raysOutput = streakTarget.texture
    }

    /**
     * Projects a point 40000 units from the camera along the sun direction, and returns 0 when it
     * falls behind the camera. outside measures how far sunUv lies beyond [0,1]. The result stays
     * 1 up to 0.05 and fades to 0 at 0.9: sunUv (1.3, 0.5) gives outside 0.3 and a result of about
     * 0.79.
     */
    private fun streakVisibility(): Float {
        val x = cameraPosition[0] + sunDirection[0] * SUN_DISTANCE
        val y = cameraPosition[1] + sunDirection[1] * SUN_DISTANCE
        val z = cameraPosition[2] + sunDirection[2] * SUN_DISTANCE
        val m = viewProjection
        val clipX = m[0] * x + m[4] * y + m[8] * z + m[12]
        val clipY = m[1] * x + m[5] * y + m[9] * z + m[13]
        val clipW = m[3] * x + m[7] * y + m[11] * z + m[15]
        if (clipW <= 0f) return 0f
        sunUv[0] = clipX / clipW * 0.5f + 0.5f
        sunUv[1] = clipY / clipW * 0.5f + 0.5f
        val outside = max(max(-sunUv[0], sunUv[0] - 1f), max(-sunUv[1], sunUv[1] - 1f))
        return 1f - smoothstep(0.05f, STREAK_MARGIN, outside)
    }

    /**
     * Draws rayMean.frag over raysOutput into the 1x1 target that composite samples as uRayMean.
     */
    private fun rayMean() {
        val program = rayMeanProgram!!
        rayMeanTarget.bind()
        program.bind()
        texture(0, raysOutput)
        program.setUniform("uRays", 0)
        fullscreenTriangle()
        texture(0, 0)
    }

    /**
     * Elevation is the negated Y component, matching uUp (0,-1,0). An elevation of 0.025 gives 0.5
     * before the daylight factor.
     */
    private fun sunlight(): Float {
        if (skyboxBehind) return 0f
        return smoothstep(-0.05f, 0.1f, -sunDirection[1]) * daylight()
    }

    /**
     * stage selects the shader's branch: POST_COMBINED does everything at once, while POST_SPATIAL
     * and POST_GRADE split it around the translucents. Samplers for disabled features fall back to
     * atmosphereTarget so that each unit has a texture bound.
     */
    private fun composite(
        blur: Boolean,
        rays: Boolean,
        ox: Float,
        oy: Float,
        sx: Float,
        sy: Float,
        stage: Int,
        source: Int = atmosphereTarget.texture,
    ) {
        val program = compositeProgram!!
        program.bind()
        program.setUniform("uPostStage", stage)
        texture(0, source)
        texture(1, if (blur) blurredTarget.texture else atmosphereTarget.texture)
        texture(2, if (rays) raysOutput else atmosphereTarget.texture)
        texture(3, copy.depth)
        texture(4, rayMeanTarget.texture)
        program.setUniform("uAtmosphere", 0)
        program.setUniform("uBlurred", 1)
        program.setUniform("uRays", 2)
        program.setUniform("uDepth", 3)
        program.setUniform("uDepthUvOffset", ox, oy)
        program.setUniform("uDepthUvScale", sx, sy)
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        program.setUniform("uCameraPos", cameraPosition[0], cameraPosition[1], cameraPosition[2])
        program.setUniform("uBlurStart", SceneEffectSettings.blurStartTiles * TILE)
        program.setUniform("uBlurEnd", SceneEffectSettings.blurEndTiles * TILE)
        program.setUniform("uBlurStrength", if (blur) SceneEffectSettings.blurStrength else 0f)
        // Screen-space rays are scaled by 0.45 and shafts by 1.
        val rayScale = if (shaftsThisFrame) 1f else SCREEN_RAY_SCALE
        program.setUniform("uRayStrength", if (rays) SceneEffectSettings.rayStrength * rayScale else 0f)
        program.setUniform("uRayDebug", RAY_DEBUG)
        // When the cap is on, the ceiling is at least 0.01. When it is off, 0 is sent.
        program.setUniform("uRayCeiling", if (SceneEffectSettings.rayCap) SceneEffectSettings.rayCeiling.coerceAtLeast(0.01f) else 0f)
        program.setUniform("uRaySkyShare", if (SceneEffectSettings.rayCap) RAY_SKY_SHARE else 1f)
        // The glare limit only applies while the ray cap is off.
        val glareLimit = SceneEffectSettings.glareLimit && !SceneEffectSettings.rayCap
        program.setUniform("uRayWhite", if (glareLimit) SceneEffectSettings.rayWhite else 0f)
        program.setUniform("uRayKnee", SceneEffectSettings.rayKnee.coerceIn(0f, 0.95f))
        program.setUniform("uRayFloor", SceneEffectSettings.rayFloor.coerceAtLeast(0f))
        program.setUniform("uGlareFacing", if (glareLimit) glareFacing else 0f)
        program.setUniform("uRayAir", SceneEffectSettings.rayAirTiles.coerceAtLeast(0f) * TILE)
        program.setUniform("uRayNear", SceneEffectSettings.rayNear.coerceIn(0f, 1f))
        // 2 means screen-space rays, 1 means shafts combined with streaks, and 0 means shafts
        // alone.
        program.setUniform(
            "uRayShareMode",
            when {
                !shaftsThisFrame -> 2
                raysOutput == streakTarget.texture -> 1
                else -> 0
            },
        )
        program.setUniform("uRayMean", 4)
        program.setUniform("uRayBudget", if (rays) SceneEffectSettings.rayBudget.coerceAtLeast(0f) else 0f)
        val grade = SceneEffectSettings.grade
        // With grading, the shoulder is clamped to [0.1, 0.99]. Without grading, 0.99 is sent.
        program.setUniform("uShoulder", if (grade) SceneEffectSettings.shoulder.coerceIn(0.1f, NO_SHOULDER) else NO_SHOULDER)
        program.setUniform("uContrast", if (grade) SceneEffectSettings.contrast else 1f)
        program.setUniform("uSaturation", if (grade) SceneEffectSettings.saturation else 1f)
        program.setUniform("uVignette", if (grade) SceneEffectSettings.vignette else 0f)
        // The arrival veil only applies while it is fresh, and never to the spatial stage.
        val veil = if (
            stage != POST_SPATIAL &&
            System.nanoTime() - arrivalVeilAtNs <= VEIL_STALE_NS
        ) arrivalVeil.coerceIn(0f, 1f) else 1f
        // The veil counts as fresh for 250 ms after arrivalVeilAtNs and scales both exposure and
        // bloom. A veil of 0.3 set 100 ms ago multiplies exposure by 0.3, and after 250 ms it has
        // no effect.
        program.setUniform("uExposure", (if (grade) SceneEffectSettings.exposure else 1f) * veil)
        program.setUniform("uWarmth", if (grade) SceneEffectSettings.warmth else 0f)
        val split = if (grade && SceneLook.active) SceneLook.splitTone else 0f
        program.setUniform("uSplitTone", split)
        program.setUniform("uShadowTint", SceneLook.shadowTint[0], SceneLook.shadowTint[1], SceneLook.shadowTint[2])
        program.setUniform("uHighlightTint", SceneLook.highlightTint[0], SceneLook.highlightTint[1], SceneLook.highlightTint[2])
        val film = grade && SceneLook.active && SceneLook.filmic > 0f
        program.setUniform("uFilmic", if (film) 1f else 0f)
        program.setUniform("uToe", SceneLook.toe.coerceIn(0f, 0.2f))
        // Unit 5 and unit 6 get texture 0 when bloom or auto exposure is off this frame.
        texture(5, if (filmBloomThisFrame) filmBloomB.texture else 0)
        texture(6, if (autoExposureThisFrame) lumaTargets[lumaCurrent].texture else 0)
        program.setUniform("uBloom", 5)
        program.setUniform("uLumaMean", 6)
        program.setUniform("uBloomStrength", (if (film && filmBloomThisFrame) SceneLook.bloom else 0f) * veil)
        program.setUniform("uAutoExposure", if (film && autoExposureThisFrame) SceneLook.autoExposure.coerceIn(0f, 1f) else 0f)
        program.setUniform("uAutoKey", SceneLook.autoKey.coerceAtLeast(MIN_EDGE_FADE))
        // The minimum is at least 0.05, and the maximum is never below the minimum.
        program.setUniform("uAutoRange", SceneLook.autoMin.coerceAtLeast(0.05f), SceneLook.autoMax.coerceAtLeast(SceneLook.autoMin))

        fullscreenTriangle()
        // Unbinds every unit composite used, ending with unit 0 active.
        texture(6, 0)
        texture(5, 0)
        texture(4, 0)
        texture(3, 0)
        texture(2, 0)
        texture(1, 0)
        texture(0, 0)
    }

    /**
     * Uses the same projection as streakVisibility but fades faster: outside 0.25 gives t = 0.5,
     * so onScreen is 0.5. The result is multiplied by the elevation fade and daylight. The skybox
     * check comes after sunUv is written, so sunRays still gets current coordinates.
     */
    private fun sunVisibility(): Float {
        val x = cameraPosition[0] + sunDirection[0] * SUN_DISTANCE
        val y = cameraPosition[1] + sunDirection[1] * SUN_DISTANCE
        val z = cameraPosition[2] + sunDirection[2] * SUN_DISTANCE
        val m = viewProjection
        val clipX = m[0] * x + m[4] * y + m[8] * z + m[12]
        val clipY = m[1] * x + m[5] * y + m[9] * z + m[13]
        val clipW = m[3] * x + m[7] * y + m[11] * z + m[15]
        if (clipW <= 0f) return 0f
        sunUv[0] = clipX / clipW * 0.5f + 0.5f
        sunUv[1] = clipY / clipW * 0.5f + 0.5f
        val outside = max(max(-sunUv[0], sunUv[0] - 1f), max(-sunUv[1], sunUv[1] - 1f))
        val onScreen = 1f - smoothstep(0f, 0.5f, outside)
        val elevation = -sunDirection[1]
        if (skyboxBehind) return 0f
        return onScreen * smoothstep(-0.05f, 0.1f, elevation) * daylight()
    }

    /**
     * Scratch shared by both visibility functions and read by sunRays and the streak blur.
     */
    private val sunUv = FloatArray(2)

    /**
     * Shared by the sky, atmosphere, ray, shaft and streak-source passes, so all of them see the
     * same sun, fog, time and look values.
     */
    private fun atmosphereUniforms(program: ShaderProgram) {
        program.setUniform("uUp", 0f, -1f, 0f)
        program.setUniform("uSunDir", sunDirection[0], sunDirection[1], sunDirection[2])
        program.setUniform("uSunColor", sunColor[0], sunColor[1], sunColor[2])
        program.setUniform("uFogColor", fogColor[0], fogColor[1], fogColor[2])
        // Time wraps every 3600 s, so the float stays below 3600 and keeps sub-millisecond
        // resolution.
        program.setUniform("uTime", ((System.nanoTime() - startNanos) / 1_000_000_000.0 % TIME_WRAP_SECONDS).toFloat())
        program.setUniform("uCloudCover", SceneEffectSettings.cloudCover)
        program.setUniform("uHaze", SceneEffectSettings.haze)
        program.setUniform("uSkyBlue", SceneEffectSettings.skyBlue.coerceIn(0f, 1f))
        program.setUniform("uSunlit", if (sunlit) 1f else 0f)
        program.setUniform("uSanctum", if (SanctumAtmosphere.active) 1f else 0f)
        if (SanctumAtmosphere.active) {
            val anchor = SanctumMagic.sceneAnchor
            program.setUniform("uSanctumOrigin", anchor[0], anchor[1], anchor[2])
            program.setUniform("uSanctumCamera", cameraPosition[0], cameraPosition[1], cameraPosition[2])
        }
        val look = SceneLook.active
        program.setUniform("uLook", if (look) 1f else 0f)
        if (look) {
            val pulse = SceneLook.glowPulse
            program.setUniform("uLookZenith", SceneLook.skyZenith[0], SceneLook.skyZenith[1], SceneLook.skyZenith[2])
            program.setUniform("uLookHorizon", SceneLook.skyHorizon[0], SceneLook.skyHorizon[1], SceneLook.skyHorizon[2])
            // The look's glow colour is scaled by the current pulse.
            program.setUniform("uLookGlow", SceneLook.skyGlow[0] * pulse, SceneLook.skyGlow[1] * pulse, SceneLook.skyGlow[2] * pulse)
            program.setUniform("uLookSmoke", SceneLook.smoke)
            program.setUniform("uLookSmokeSpeed", SceneLook.smokeSpeed)
            program.setUniform("uLookDaylight", SceneLook.daylight)
        }
    }

    /**
     * Binds the empty vertex array before each draw, since the caller's code may have bound
     * another one between passes.
     */
    private fun fullscreenTriangle() {
        GLWrapper.bindVertexArray(vertexArray)
        GLWrapper.drawArrays(GLWrapper.GL_TRIANGLES, 0, 3)
    }

    /**
     * Leaves the given unit active afterwards.
     */
    private fun texture(unit: Int, texture: Int) {
        GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0 + unit)
        GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, texture)
    }

    /**
     * Returns 0 when disabled. Otherwise it returns the number of programs built here plus the
     * warm-up counts of embers, ribbons and decals. An exception in specialise is logged and does
     * not change the count.
     */
    fun warmUp(): Int {
        if (failed || !programsReady()) return 0
        val programList = listOf(
            skyProgram,
            sanctumSkyResolveProgram,
            aoProgram,
            aoBlurProgram,
            atmosphereProgram,
            blurProgram,
            raysProgram,
            shaftsProgram,
            streakSourceProgram,
            streakBlurProgram,
            rayMeanProgram,
            filmBrightProgram,
            bloomBlurProgram,
            lumaMeanProgram,
            compositeProgram,
        ).filterNotNull()
        try {
            specialise(programList)
        } catch (t: Throwable) {
            System.err.println("[Warm] SceneEffects: $t")
        }
        return programList.size
            .plus(embers.warmUp())
            .plus(VfxRibbons.warmUp())
            .plus(EnemyDecalRenderer.warmUpPower())
    }

    /**
     * Saves the bindings, viewport and capabilities, then draws each program once into a throwaway
     * 1x1 RGBA8 target. An incomplete target returns early, and the finally block restores the
     * saved state and deletes the temporary objects in either case.
     */
    private fun specialise(programs: List<ShaderProgram>) {
        val savedDrawFramebuffer = GLWrapper.getInteger(GLWrapper.GL_DRAW_FRAMEBUFFER_BINDING)
        val savedReadFramebuffer = GLWrapper.getInteger(GLWrapper.GL_READ_FRAMEBUFFER_BINDING)
        val savedViewport = IntArray(4)
        GLWrapper.getIntegers(GLWrapper.GL_VIEWPORT, savedViewport)
        val savedProgram = GLWrapper.getInteger(GLWrapper.GL_CURRENT_PROGRAM)
        val savedVertexArray = GLWrapper.getInteger(GLWrapper.GL_VERTEX_ARRAY_BINDING)
        // Saved so that the finally block can pass it back to activeTexture after restoring unit
        // 0's texture.
        val savedActiveTexture = GLWrapper.getInteger(34016)
        GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0)
        val savedTexture = GLWrapper.getInteger(GLWrapper.GL_TEXTURE_BINDING_2D)
        val depthTest = GLWrapper.isEnabled(GLWrapper.GL_DEPTH_TEST)
        val blend = GLWrapper.isEnabled(GLWrapper.GL_BLEND)
        val cull = GLWrapper.isEnabled(GLWrapper.GL_CULL_FACE)
        val scissor = GLWrapper.isEnabled(GLWrapper.GL_SCISSOR_TEST)
        var framebuffer = 0
        var target = 0
        try {
            // Each program draws once into a throwaway 1x1 target; all GL state is restored afterwards.
            framebuffer = GLWrapper.genFramebuffers()
            target = GLWrapper.genTextures()
            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, target)
            GLWrapper.texImage2D(
                GLWrapper.GL_TEXTURE_2D,
                0,
                GLWrapper.GL_RGBA8,
                1,
                1,
                0,
                GLWrapper.GL_RGBA,
                GLWrapper.GL_UNSIGNED_BYTE,
                null,
            )
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, framebuffer)
            GLWrapper.framebufferTexture2D(
                GLWrapper.GL_FRAMEBUFFER,
                GLWrapper.GL_COLOR_ATTACHMENT0,
                GLWrapper.GL_TEXTURE_2D,
                target,
                0,
            )
            if (GLWrapper.checkFramebufferStatus(GLWrapper.GL_FRAMEBUFFER) !=
                GLWrapper.GL_FRAMEBUFFER_COMPLETE
            ) {
                return
            }
            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, 0)
            // Sets the shafts sampler to unit 4, as sunShafts does, before that program is drawn.
            shaftsProgram?.let {
                it.bind()
                it.setUniform("uShadowMap", SHAFT_MAP_UNIT)
                it.unbind()
            }
            GLWrapper.viewport(0, 0, 1, 1)
            GLWrapper.disable(GLWrapper.GL_SCISSOR_TEST)
            GLWrapper.disable(GLWrapper.GL_DEPTH_TEST)
            GLWrapper.disable(GLWrapper.GL_BLEND)
            GLWrapper.disable(GLWrapper.GL_CULL_FACE)
            for (program in programs) {
                program.bind()
                fullscreenTriangle()
                program.unbind()
            }
        } finally {
            GLWrapper.bindVertexArray(savedVertexArray)
            GLWrapper.useProgram(savedProgram)
            GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, savedReadFramebuffer)
            GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, savedDrawFramebuffer)
            GLWrapper.viewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
            GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0)
            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, savedTexture)
            GLWrapper.activeTexture(savedActiveTexture)
            if (depthTest) GLWrapper.enable(GLWrapper.GL_DEPTH_TEST) else GLWrapper.disable(GLWrapper.GL_DEPTH_TEST)
            if (blend) GLWrapper.enable(GLWrapper.GL_BLEND) else GLWrapper.disable(GLWrapper.GL_BLEND)
            if (cull) GLWrapper.enable(GLWrapper.GL_CULL_FACE) else GLWrapper.disable(GLWrapper.GL_CULL_FACE)
            if (scissor) GLWrapper.enable(GLWrapper.GL_SCISSOR_TEST) else GLWrapper.disable(GLWrapper.GL_SCISSOR_TEST)
            if (framebuffer != 0) GLWrapper.deleteFramebuffers(framebuffer)
            if (target != 0) GLWrapper.deleteTextures(target)
        }
    }

    /**
     * Builds everything on the first call after construction or destroy. An exception from any
     * build latches failure, and programs built before it stay assigned while compositeProgram
     * remains null.
     */
    private fun programsReady(): Boolean {
        if (failed) return false
        if (compositeProgram != null) return true
        return try {
            vertexArray = GLWrapper.genVertexArrays()
            skyProgram = pass("sky.frag")
            sanctumSkyResolveProgram = pass("sanctumSkyResolve.frag")
            aoProgram = pass("ssao.frag")
            aoBlurProgram = pass("depthAwareBlur.frag")
            atmosphereProgram = pass("atmosphere.frag")
            blurProgram = pass("distanceBlur.frag")
            raysProgram = pass("sunRays.frag")
            shaftsProgram = pass("sunShafts.frag")
            streakSourceProgram = pass("sunStreakSource.frag")
            streakBlurProgram = pass("sunStreakBlur.frag")
            rayMeanProgram = pass("rayMean.frag")
            filmBrightProgram = pass("filmBright.frag")
            bloomBlurProgram = pass("bloomBlur.frag")
            lumaMeanProgram = pass("lumaMean.frag")
            compositeProgram = pass("sceneComposite.frag")
            true
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
            false
        }
    }

    private fun fail(reason: String) {
        failed = true
        System.err.println("[SceneEffects] disabled: $reason")
    }

    /**
     * Every pass pairs the shared fullscreen vertex shader with the named fragment shader.
     */
    private fun pass(fragment: String): ShaderProgram =
        ShaderProgram.createFromResources("/shaders/fullscreen.vert", "/shaders/$fragment")

    /**
     * Colour texture plus depth-stencil texture behind one framebuffer. ensure reallocates both on
     * any size change and reports whether the framebuffer is complete.
     */
    private class SceneCopy(private val colorFormat: Int = GLWrapper.GL_RGBA8) {
        var fbo = 0
        var color = 0
        var depth = 0
        var width = 0
        var height = 0

        fun ensure(w: Int, h: Int): Boolean {
            // An existing framebuffer of the same size is reused without any GL calls.
            if (fbo != 0 && w == width && h == height) return true
            if (fbo == 0) {
                fbo = GLWrapper.genFramebuffers()
                color = GLWrapper.genTextures()
                depth = GLWrapper.genTextures()
            }

            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, color)
            GLWrapper.texImage2D(GLWrapper.GL_TEXTURE_2D, 0, colorFormat, w, h, 0, GLWrapper.GL_RGBA, GLWrapper.GL_UNSIGNED_BYTE, null)
            sampling(GLWrapper.GL_LINEAR)

            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, depth)
            GLWrapper.texImage2D(
                GLWrapper.GL_TEXTURE_2D, 0, GLWrapper.GL_DEPTH24_STENCIL8, w, h, 0,
                GLWrapper.GL_DEPTH_STENCIL, GLWrapper.GL_UNSIGNED_INT_24_8, null
            )
            // Depth is sampled with nearest filtering, colour with linear filtering.
            sampling(GLWrapper.GL_NEAREST)

            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fbo)
            GLWrapper.framebufferTexture2D(
                GLWrapper.GL_FRAMEBUFFER, GLWrapper.GL_COLOR_ATTACHMENT0,
                GLWrapper.GL_TEXTURE_2D, color, 0
            )
            GLWrapper.framebufferTexture2D(
                GLWrapper.GL_FRAMEBUFFER, GLWrapper.GL_DEPTH_STENCIL_ATTACHMENT,
                GLWrapper.GL_TEXTURE_2D, depth, 0
            )
            width = w
            height = h
            return GLWrapper.checkFramebufferStatus(GLWrapper.GL_FRAMEBUFFER) ==
                GLWrapper.GL_FRAMEBUFFER_COMPLETE
        }

        fun destroy() {
            if (fbo != 0) {
                GLWrapper.deleteFramebuffers(fbo)
                GLWrapper.deleteTextures(color)
                GLWrapper.deleteTextures(depth)
            }
            fbo = 0
        }
    }

    /**
     * Single colour attachment with no depth. Unlike SceneCopy, ensure does not check
     * completeness.
     */
    private class Target(private val format: Int, private val filter: Int) {
        var fbo = 0
        var texture = 0
        var width = 0
        var height = 0

        fun ensure(w: Int, h: Int) {
            if (fbo != 0 && w == width && h == height) return
            if (fbo == 0) {
                fbo = GLWrapper.genFramebuffers()
                texture = GLWrapper.genTextures()
            }

            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, texture)
            GLWrapper.texImage2D(GLWrapper.GL_TEXTURE_2D, 0, format, w, h, 0, GLWrapper.GL_RGBA, GLWrapper.GL_UNSIGNED_BYTE, null)
            sampling(filter)

            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fbo)
            GLWrapper.framebufferTexture2D(
                GLWrapper.GL_FRAMEBUFFER, GLWrapper.GL_COLOR_ATTACHMENT0,
                GLWrapper.GL_TEXTURE_2D, texture, 0
            )
            width = w
            height = h
        }

        /**
         * Sets the viewport to the whole target, so passes never need to set it themselves.
         */
        fun bind() {
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fbo)
            GLWrapper.viewport(0, 0, width, height)
        }

        fun destroy() {
            if (fbo != 0) {
                GLWrapper.deleteFramebuffers(fbo)
                GLWrapper.deleteTextures(texture)
            }
            fbo = 0
            texture = 0
        }
    }

    companion object {
        /**
         * Applies to whatever texture is bound to GL_TEXTURE_2D on the active unit. Clamping stops
         * edge taps from wrapping around.
         */
        private fun sampling(filter: Int) {
            GLWrapper.texParameteri(GLWrapper.GL_TEXTURE_2D, GLWrapper.GL_TEXTURE_MIN_FILTER, filter)
            GLWrapper.texParameteri(GLWrapper.GL_TEXTURE_2D, GLWrapper.GL_TEXTURE_MAG_FILTER, filter)
            GLWrapper.texParameteri(GLWrapper.GL_TEXTURE_2D, GLWrapper.GL_TEXTURE_WRAP_S, GLWrapper.GL_CLAMP_TO_EDGE)
            GLWrapper.texParameteri(GLWrapper.GL_TEXTURE_2D, GLWrapper.GL_TEXTURE_WRAP_T, GLWrapper.GL_CLAMP_TO_EDGE)
        }

        /**
         * Splits 0xRRGGBB into 0..1 floats. 0xFF8000 gives (1, 0.502, 0).
         */
        private fun unpack(rgb: Int, out: FloatArray) {
            out[0] = ((rgb shr 16) and 0xFF) / 255f
            out[1] = ((rgb shr 8) and 0xFF) / 255f
            out[2] = (rgb and 0xFF) / 255f
        }

        // Negates the Y row so clip space matches the GL framebuffer orientation.
        private fun flipClipY(source: FloatArray, out: FloatArray) {
            // Indices 1, 5, 9 and 13 form the second row in column-major order, so negating them
            // flips clip-space Y and leaves every other element unchanged.
            System.arraycopy(source, 0, out, 0, 16)
            out[1] = -source[1]
            out[5] = -source[5]
            out[9] = -source[9]
            out[13] = -source[13]
        }

        private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
            // Hermite ease of x between the edges, clamped. smoothstep(0, 1, 0.25) gives 0.0625 ×
            // 2.5 = 0.15625.
            val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
            return t * t * (3f - 2f * t)
        }

        /**
         * composite compares this value with System.nanoTime, so writers must stamp it with that
         * same clock.
         */
        @JvmField
        var arrivalVeilAtNs = 0L
        private val VEIL_STALE_NS = 250_000_000L
        @JvmField
        var arrivalVeil = 1f

        /**
         * Top bit of an 8-bit stencil. Composite skips blur on pixels that have it set, and decals
         * skip those pixels.
         */
        const val EFFECT_STENCIL_BIT = 128

        private val LOG_COLOUR_STEP = 12

        private val LOG_FOG_DEPTH_STEP = 64
        private val LOG_SUN_STEP = 0.05f

        private val UNLOGGED = 10f
        private val STENCIL_ALL = 0xff
        /**
         * Passed to composite as uPostStage.
         */
        private val POST_COMBINED = 0
        private val POST_SPATIAL = 1
        private val POST_GRADE = 2

        /**
         * World units per tile. Every tile-based setting is multiplied by it.
         */
        private val TILE = 512f

        private val FOG_DEPTH_BASE = 256f

        /**
         * Also serves as a small floor in focusAhead, the bloom knee and uAutoKey.
         */
        private val MIN_EDGE_FADE = 0.001f

        private val NO_SHOULDER = 0.99f

        private val BLUR_SPREAD = 1.6f

        /**
         * Far enough that the projected sun point is taken as lying in the sun's direction from
         * the camera.
         */
        private val SUN_DISTANCE = 40000f

        private val SHAFT_MAP_UNIT = 4

        private val SHAFT_BLUR_SPREAD = 1.5f

        private val SCREEN_RAY_SCALE = 0.45f

        private val RAY_SKY_SHARE = 0.35f

        /**
         * Read once from the render.raydebug system property. Any value above 0 disables the
         * translucent split path and is passed to composite.
         */
        private val RAY_DEBUG = System.getProperty("render.raydebug")?.toFloatOrNull() ?: 0f

        private val ATMOSPHERE_DEBUG = System.getProperty("render.sceneeffectsdebug") == "true"

        private val STREAK_FINE_LENGTH = 0.0625f

        private val STREAK_COARSE_LENGTH = 1.0f

        private val STREAK_DECAY = 0.96f

        private val STREAK_REACH = 1.6f

        /**
         * A reach large enough that the fine streak pass gets no distance fade.
         */
        private val NO_STREAK_FADE = 1000f

        /**
         * Distance past the screen edge, in UV, at which streak visibility reaches 0.
         */
        private val STREAK_MARGIN = 0.9f

        private val TIME_WRAP_SECONDS = 3600.0

        /**
         * 40 tiles, which is 20480 world units.
         */
        private val GLOW_SKY_REACH_TILES = 40f

        /**
         * Texel spreads of the two bloom blur rounds, in order.
         */
        private val BLOOM_SPREADS = floatArrayOf(1f, 2.2f)
    }
}
