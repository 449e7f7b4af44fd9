package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL30
import kotlin.math.abs
import kotlin.math.floor

/**
 * Directional sun shadow map: a depth map rendered from the sun's point of view.
 *
 * __Two maps, alternated.__ This frame renders into one map while the other, complete
 * as of last frame, is the one the scene samples.
 */
class SunShadows(
    val mapSize: Int = MAP_SIZE,
    private val name: String = "near",
) {

    private class DepthMap {
        var fbo = 0
        var texture = 0
        var size = 0

        fun ensure(mapSize: Int): Boolean {
            // The existing map is reused only when it was fully created at the requested size;
            // anything else is torn down and rebuilt.
            if (fbo != 0 && size == mapSize) return true
            destroy()

            texture = GLWrapper.genTextures()
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, texture)
            GLWrapper.texImage2D(
                GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, mapSize, mapSize, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, null
            )
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER)
            // Outside the map reads as open sky, so geometry beyond it is never shadowed.
            GLWrapper.texParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, OPEN_SKY)
            // The compare mode makes the sampler return a filtered pass/fail result instead of the
            // raw depth; LINEAR filtering then blends the comparisons of neighbouring texels.
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL14.GL_COMPARE_R_TO_TEXTURE)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)

            fbo = GLWrapper.genFramebuffers()
            GLWrapper.bindFramebuffer(GL30.GL_FRAMEBUFFER, fbo)
            GLWrapper.framebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0)
            // A depth-only target has no colour attachment, so the draw and read buffers must be
            // NONE for the framebuffer to be complete.
            GLWrapper.drawBuffer(GL11.GL_NONE)
            GLWrapper.readBuffer(GL11.GL_NONE)
            size = mapSize
            // size is set before the status check, so a failed map with the same size would be
            // treated as ready next time; callers avoid this through failed.
            return GLWrapper.checkFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE
        }

        fun destroy() {
            if (fbo != 0) GLWrapper.deleteFramebuffers(fbo)
            if (texture != 0) GLWrapper.deleteTextures(texture)
            fbo = 0
            texture = 0
            size = 0
        }
    }

    private val maps = arrayOf(DepthMap(), DepthMap())
    private var writeIndex = 0

    // Last completed map. read* is what the scene samples; write* stages the next publish.
    private var readTexture = 0
    private val readMatrix = FloatArray(16)
    private val writeMatrix = FloatArray(16)
    private var readTexelWorld = 0f
    private var readDepthRange = 1f
    private var writeTexelWorld = 0f
    private var writeDepthRange = 1f

    private var failed = false
    private var lastSunHigh: Boolean? = null
    private var casterPasses = 0
    private var reportedFirstFrame = false

    /** Sun view-projection of the map being written (set by a successful [begin]). */
    val lightViewProjection = FloatArray(16)

    /** True between a successful [begin] and [end] - while the map is being written. */
    var capturing = false
        private set

    private val rotation = Matrix4f()
    private val projection = Matrix4f()
    private val viewProjection = Matrix4f()
    private val textureSpace = Matrix4f()
    private val point = Vector3f()
    private val viewport = IntArray(4)

    /**
     * Begin capturing into whichever map is safe to write. Call per frame. Returns false
     * when nothing is captured this frame.
     *
     * @param target the framebuffer to restore afterwards; pass [BOUND_FRAMEBUFFER] to
     *   snapshot the bound one.
     * @param scissor re-enable the scissor test once the map has been cleared.
     */
    fun begin(
        sunDirection: FloatArray,
        focusX: Float,
        focusY: Float,
        focusZ: Float,
        range: Float,
        target: Int = BOUND_FRAMEBUFFER,
        scissor: Boolean = true,
    ): Boolean {
        // Cleared first, so any early return leaves drawCasters and end as no-ops for this frame.
        capturing = false
        val elevation = -sunDirection[1]
        val sunHigh = elevation >= MIN_SUN_ELEVATION
        // The message is logged only on a change, including the first call while lastSunHigh is
        // still null, not every frame.
        if (sunHigh != lastSunHigh) {
            lastSunHigh = sunHigh
            System.err.println(
                "[SunShadows] $name: ${if (sunHigh) "casting" else "off, sun too low"}: " +
                    "sun=(${"%.2f".format(sunDirection[0])}, ${"%.2f".format(sunDirection[1])}, " + "${
                        "%.2f".format(
                            sunDirection[2]
                        )
                    }) elevation=${"%.2f".format(elevation)} " + "focus=(${"%.0f".format(focusX)}, ${"%.0f".format(focusY)}, ${
                        "%.0f".format(
                            focusZ
                        )
                    })"
            )
        }
        // Below the minimum elevation nothing is cast.
        if (failed || !sunHigh) return false

        val map = maps[writeIndex]
        // Read the current binding before ensure or the clear below rebind anything.
        val framebuffer = boundOr(target)
        // Once ensure fails, failed stays set, and every later begin returns false without
        // retrying the allocation.
        if (!map.ensure(mapSize)) {
            failed = true
            System.err.println("[SunShadows] shadow map framebuffer incomplete; sun shadows off")
            // Put back the caller's framebuffer, because ensure left the new one bound.
            GLWrapper.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer)
            return false
        }

        // Direction towards the sun; a nearly vertical one takes the X axis as up instead of Z.
        val dx = -sunDirection[0]
        val dy = -sunDirection[1]
        val dz = -sunDirection[2]
        // The up vector must not be parallel to the view direction, or setLookAt has no defined
        // orientation.
        if (abs(dz) > 0.95f) {
            rotation.setLookAt(0f, 0f, 0f, dx, dy, dz, 1f, 0f, 0f)
        } else {
            rotation.setLookAt(0f, 0f, 0f, dx, dy, dz, 0f, 0f, 1f)
        }
        // Snap the focus to texel-sized light-space steps so the map slides in texel
        // increments instead of crawling between them.
        point.set(focusX, focusY, focusZ)
        rotation.transformPosition(point)
        // The map spans 2 * range in light space, so this is the world width of one texel.
        val texel = 2f * range / mapSize
        // Example: range 1536 and mapSize 3072 give a texel of 1 unit, so a focus at x = 10.7
        // snaps to 10.0. The window then moves only in whole texels, and a given world point keeps
        // falling on the same texel.
        val snappedX = floor(point.x / texel) * texel
        val snappedY = floor(point.y / texel) * texel
        val depthRange = range * DEPTH_RANGE_FACTOR
        // View space looks down -z, so depth increases as points recede along the sun ray.
        val near = -point.z
        projection.setOrtho(
            snappedX - range, snappedX + range, snappedY - range, snappedY + range,
            near - depthRange, near + depthRange
        )
        projection.mul(rotation, viewProjection)
        viewProjection.get(lightViewProjection)
        // NDC xyz -> texture uvw in [0,1].
        textureSpace.translation(0.5f, 0.5f, 0.5f).scale(0.5f).mul(viewProjection).get(writeMatrix)
        writeTexelWorld = texel
        // Stored as the full near-to-far span, because dividing by it turns a world distance into
        // the [0,1] depth units the shader compares.
        writeDepthRange = 2f * depthRange

        GLWrapper.bindFramebuffer(GL30.GL_FRAMEBUFFER, map.fbo)
        // Clear the whole map rather than just the scissored area.
        GLWrapper.disable(GL11.GL_SCISSOR_TEST)
        GLWrapper.depthMask(true)
        GLWrapper.clear(GL11.GL_DEPTH_BUFFER_BIT)
        if (scissor) GLWrapper.enable(GL11.GL_SCISSOR_TEST)
        GLWrapper.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer)

        capturing = true
        return true
    }

    /**
     * Render one caster pass into the map being written; [draw] receives [lightViewProjection].
     * Viewport, scissor and framebuffer are restored afterwards.
     */
    fun drawCasters(target: Int = BOUND_FRAMEBUFFER, viewport: IntArray? = null, scissor: Boolean = true, draw: (lightViewProjection: FloatArray) -> Unit) {
        if (!capturing) return
        val framebuffer = boundOr(target)
        // The caller's viewport array is used as given; otherwise the current viewport is read
        // into a reused buffer.
        val restoreViewport = viewport ?: this.viewport.also { GLWrapper.getIntegers(GL11.GL_VIEWPORT, it) }

        GLWrapper.bindFramebuffer(GL30.GL_FRAMEBUFFER, maps[writeIndex].fbo)
        // Casters draw over the whole map.
        GLWrapper.disable(GL11.GL_SCISSOR_TEST)
        GLWrapper.viewport(0, 0, mapSize, mapSize)
        GLWrapper.enable(GL11.GL_DEPTH_TEST)
        GLWrapper.depthFunc(GL11.GL_LEQUAL)
        GLWrapper.depthMask(true)
        GLWrapper.enable(GL11.GL_POLYGON_OFFSET_FILL)
        GLWrapper.polygonOffset(SLOPE_BIAS, CONSTANT_BIAS)

        // Counted even if draw throws; the count is used only for the one-off first-map log.
        casterPasses++
        try {
            draw(lightViewProjection)
        } finally {
            GLWrapper.disable(GL11.GL_POLYGON_OFFSET_FILL)
            if (scissor) GLWrapper.enable(GL11.GL_SCISSOR_TEST)
            GLWrapper.viewport(restoreViewport[0], restoreViewport[1], restoreViewport[2], restoreViewport[3])
            GLWrapper.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer)
        }
    }

    /** End capture; the map just rendered becomes the one the scene samples from here on. */
    fun end() {
        if (!capturing) return
        capturing = false
        if (!reportedFirstFrame) {
            reportedFirstFrame = true
            System.err.println(
                "[SunShadows] $name: first map finished: $casterPasses caster passes, $mapSize" +
                    "px over ${"%.0f".format(writeTexelWorld * mapSize)} units"
            )
        }
        casterPasses = 0
        // The read side copies the matrix, texel size and depth range of this same capture, so the
        // texture and its parameters always match.
        readTexture = maps[writeIndex].texture
        System.arraycopy(writeMatrix, 0, readMatrix, 0, 16)
        readTexelWorld = writeTexelWorld
        readDepthRange = writeDepthRange
        // Flip only after publishing, so the map just finished stays readable while the next frame
        // writes into the other one.
        writeIndex = 1 - writeIndex
    }

    /** Texture of the newest completed map, or 0 before the first one (or after failure). */
    val newestTexture: Int
        get() = if (failed) 0 else readTexture

    /** World-to-texture matrix matching [newestTexture]. */
    val newestMatrix: FloatArray
        get() = readMatrix

    /** Depth bias of the newest map, in depth-range units. */
    val newestDepthBias: Float
        get() = readTexelWorld * DEPTH_BIAS_TEXELS / readDepthRange

    /** Capture this frame's map into the state the scene shader reads. */
    fun publish(state: SunShadowState, strength: Float) {
        // Before the first end, readTexture is 0, so nothing is published and the shader never
        // samples an empty map.
        state.active = !failed && readTexture != 0 && strength > 0f
        if (!state.active) return
        state.texture = readTexture
        System.arraycopy(readMatrix, 0, state.matrix, 0, 16)
        state.strength = strength
        state.texelSize = 1f / mapSize
        state.normalOffset = readTexelWorld * NORMAL_OFFSET_TEXELS
        // One texel's world width as a fraction of depth. Example: texel 1 and a depth range of
        // 7680 give a bias of about 0.00013.
        state.depthBias = readTexelWorld * DEPTH_BIAS_TEXELS / readDepthRange
        state.actorBias = actorDepthBias(SceneEffectSettings.shadowActorBias, readDepthRange)
    }

    /** Capture this frame's map into the far slot of the state. */
    fun publishFar(state: SunShadowState, on: Boolean) {
        state.farActive = on && !failed && readTexture != 0
        if (!state.farActive) return
        state.farTexture = readTexture
        System.arraycopy(readMatrix, 0, state.farMatrix, 0, 16)
        state.farTexelSize = 1f / mapSize
        state.farNormalOffset = readTexelWorld * NORMAL_OFFSET_TEXELS
        state.farDepthBias = readTexelWorld * DEPTH_BIAS_TEXELS / readDepthRange
        state.farActorBias = actorDepthBias(SceneEffectSettings.shadowActorBias, readDepthRange)
    }

    /**
     * Re-base the published matrix when the origin shifts: positions are offset by
     * (dx, 0, dz) before the matrix applies, folded into its translation column [m12..m15].
     */
    fun shiftOrigin(dx: Float, dz: Float) {
        // With no published map there is no matrix to keep in step, and the next begin rebuilds it
        // from scratch.
        if (readTexture == 0) return
        val m = readMatrix
        // Adds M·(dx, 0, dz, 0) to the translation column; the y column (m[4..7]) takes no part
        // because the shift has no y component.
        m[12] += m[0] * dx + m[8] * dz
        m[13] += m[1] * dx + m[9] * dz
        m[14] += m[2] * dx + m[10] * dz
        m[15] += m[3] * dx + m[11] * dz
    }

    /** Discard published shadows; the next frame re-captures. */
    fun reset() {
        capturing = false
        // The textures are kept here, and only the published handle is dropped; destroy frees the
        // GL objects.
        readTexture = 0
    }

    fun destroy() {
        maps.forEach(DepthMap::destroy)
        reset()
    }

    private fun boundOr(target: Int): Int =
        if (target == BOUND_FRAMEBUFFER) GLWrapper.getInteger(GL30.GL_FRAMEBUFFER_BINDING) else target

    companion object {
        /** [begin]'s `target` value: snapshot the framebuffer bound at call time. */
        const val BOUND_FRAMEBUFFER = -1

        @JvmField
        var replacingBlobShadows: Boolean = false

        /** Default map resolution. */
        const val MAP_SIZE = 3072

        /** Below this elevation the sun casts nothing. */
        private const val MIN_SUN_ELEVATION = 0.06f

        /** Light-space depth extent as a multiple of the xy extent. */
        private const val DEPTH_RANGE_FACTOR = 2.5f

        /** Normal offset in texel widths. */
        private const val NORMAL_OFFSET_TEXELS = 1.5f

        /** Depth bias in texel widths. */
        private const val DEPTH_BIAS_TEXELS = 1f

        /** glPolygonOffset factors for caster passes (slope factor, constant units). */
        private const val SLOPE_BIAS = 1.1f
        private const val CONSTANT_BIAS = 4f

        private val OPEN_SKY = floatArrayOf(1f, 1f, 1f, 1f)

        /** Depth bias for [worldUnits] of world distance, in depth-range units; 0 unless both are positive. */
        fun actorDepthBias(worldUnits: Float, depthRange: Float): Float =
            if (worldUnits > 0f && depthRange > 0f) worldUnits / depthRange else 0f
    }
}
