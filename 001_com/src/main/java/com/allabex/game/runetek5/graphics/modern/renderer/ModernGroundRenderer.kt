package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.core.VertexFormats
import com.allabex.game.runetek5.graphics.modern.postprocess.FilmLighting
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.graphics.shadow.ShadowMapperGL
import com.allabex.game.runetek5.math.Matrix44
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL45C
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import kotlin.math.max
import kotlin.math.min
import java.nio.ByteOrder

/**
 * Modern OpenGL 3.3 Ground Renderer
 *
 * Renders terrain tiles using VBOs and shaders. Besides the plain ground shader
 * it drives a textured ground shader with water modes, depth fog, point lights
 * and a baked ground shadow overlay.
 */
class ModernGroundRenderer {

    // ========== CORE MODERN GL OBJECTS ==========
    private var shader: ShaderProgram? = null
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null

    // ========== TEXTURED RENDERING (External VBOs) ==========
    private var texturedShader: ShaderProgram? = null
    private var externalVao: VertexArray? = null  // Reusable VAO for external VBOs
    private var externalIbo: IndexBuffer? = null

    // Textured shader uniform locations
    private var uTexViewProjectionLocation: Int = -1
    private var uTexTextureScaleLocation: Int = -1
    private var uTexTextureScrollLocation: Int = -1
    private var uTexHasNormalsLocation: Int = -1
    private var uTexSunDirectionLocation: Int = -1
    private var uTexSunColorLocation: Int = -1
    private var uTexAmbientLocation: Int = -1
    private var uTexContrastLocation: Int = -1
    private var uTexFogStartLocation: Int = -1
    private var uTexFogEndLocation: Int = -1
    private var uTexFogEnabledLocation: Int = -1
    private var uTexFogColorLocation: Int = -1
    private var uTexTextureLocation: Int = -1
    private var uTexHasTextureLocation: Int = -1
    private var uTexCombineModeLocation: Int = -1
    private var uTexAlphaFromVertexLocation: Int = -1
    private var uTexSunBrightnessLocation: Int = -1
    private var uTexContrastPosLocation: Int = -1
    private var uTexContrastNegLocation: Int = -1
    private var uTexWaterModeLocation: Int = -1
    private var uTexClipPlaneLocation: Int = -1
    // Depth-buffer fog: the scene's depth texture plus the inverse VP and
    // viewport that turn a fragment's depth back into its world position.
    private var uTexDepthFogLocation: Int = -1
    private var uTexInvViewProjectionLocation: Int = -1
    private var uTexViewportLocation: Int = -1
    private var uTexFramebufferSizeLocation: Int = -1


    // Depth-buffer fog source texture + framebuffer size (texture 0 = off)
    private var depthFogTexture: Int = 0
    private var depthFogWidth: Int = 0
    private var depthFogHeight: Int = 0
    // Pre-allocated temps for the viewport query + matrix inverse
    private val depthFogInverse = org.joml.Matrix4f()
    private val depthFogInverseArray = FloatArray(16)
    private val depthFogViewport = IntArray(4)

    // Per-frame user clip plane
    private val clipPlane = FloatArray(4)

    // Water appearance uniforms of the textured ground shader. Mode 0 = off;
    // the mode is pushed per draw through applyWater().
    private var uTexWaterNoiseLocation: Int = -1     // noise map (unit 5)
    private var uTexHasWaterNoiseLocation: Int = -1
    private var uTexWaterColourLocation: Int = -1
    private var uTexStillFogLocation: Int = -1
    private var uTexLapNoiseLocation: Int = -1
    private var uTexLapTurbulenceLocation: Int = -1
    private var uTexLapAmbientLocation: Int = -1
    private var uTexWaterTimeLocation: Int = -1
    private var uTexRippleFogLocation: Int = -1
    // Texture units for the water noise map and the scene depth, above the
    // diffuse (0) and shadow overlay (4) units.
    private val WATER_TEXTURE_UNIT = 5
    private val SCENE_DEPTH_TEXTURE_UNIT = 6

    // Cached legacy sun / contrast params
    private var legacySunDirX = 0f
    private var legacySunDirY = -1f
    private var legacySunDirZ = 0f
    private var legacySunBrightness = 1.0f
    private var legacyContrastPos = 0.0f
    private var legacyContrastNeg = 0.0f
    // ===== ground shadow overlay + point lights =====
    // Per-mapper GL texture + sync state, evicted least-recently-used.
    private val shadowEntries = java.util.LinkedHashMap<ShadowMapperGL, ShadowTexEntry>()
    private var currentShadowMapper: ShadowMapperGL? = null
    // The mapper the shadow uniforms were last uploaded for
    private var boundShadowMapper: ShadowMapperGL? = null
    private var shadowTexelSize = 32f // world units per shadow texel
    // Dedicated texture unit for the shadow overlay
    private val SHADOW_TEXTURE_UNIT = 4
    // Maximum number of drawable (unparked) shadow textures kept resident
    private val MAX_SHADOW_ENTRIES = 6
    // Rows uploaded per prewarm band
    private val PREWARM_BAND_ROWS = 32
    // Whether the direct-state-access upload path can be used in this GL context
    // (GL 4.5 / ARB_direct_state_access); null until checked once
    private var prewarmDsa: Boolean? = null
    private var shadowUploadScratch: ByteBuffer? = null
    // Frame counter stamped into shadow entries for LRU eviction
    private var shadowFrame = 0L
    private var shadowDiagCount = 0
    // Diagnostics: -Dshadow.diag logs uploads and uniforms,
    // -Drender.shadowtexdiag=true times each sync,
    // -Drender.shadowtexverify=true cross-checks the uploaded texels
    private val SHADOW_DIAG = System.getProperty("shadow.diag") != null
    private val SHADOW_TEX_DIAG = System.getProperty("render.shadowtexdiag").equals("true", true)
    private val SHADOW_TEX_VERIFY = System.getProperty("render.shadowtexverify").equals("true", true)
    private var shadowVerifyMismatches = 0L
    // Scratch for deriveShadowOverlay
    private val shadowDeriveScratch = ShadowDeriveScratch()

    // ===== sun shadow map =====
    // Sun shadow state uploaded with the ground pass; null = no sun shadows.
    var sunShadow: SunShadowState? = null

    // ===== point lights + ground shadow overlay switches =====
    // -Drender.groundlights=false disables the ground point lights
    private val GROUND_POINT_LIGHTS = !System.getProperty("render.groundlights").equals("false", true)
    // -Drender.groundshadows=false disables the ground shadow overlay.
    // The overlay is not sampled when a sun shadow map replaces the blob shadows.
    private val GROUND_SHADOWS = !System.getProperty("render.groundshadows").equals("false", true)
    val groundShadowsOn: Boolean get() = GROUND_SHADOWS
    val groundShadowsSampled: Boolean get() = GROUND_SHADOWS && sunShadow?.replacesBlobShadows() != true
    private var plCount = 0
    private var plPos: FloatArray = FloatArray(0)      // 4 floats per light
    private var plColor: FloatArray = FloatArray(0)    // rgb per light

    // ========== STREAMING VERTEX DATA ==========
    private var vertexData: ByteBuffer? = null
    private var indexData: ShortBuffer? = null

    // ========== MATRICES ==========
    private val viewMatrix = Matrix4f()
    private val projectionMatrix = Matrix4f()
    private val modelViewMatrix = Matrix4f()
    private val modelViewProjectionMatrix = Matrix4f()
    private val normalMatrix = Matrix3f()
    private val shadowMatrix = Matrix4f()


    // ========== LIGHTING PARAMETERS ==========
    private val sunDirection = Vector3f(0f, 1f, 0f)    // Default: overhead
    private val sunColor = Vector3f(1f, 1f, 1f)        // Default: white
    private var ambient: Float = 0.3f                  // Ambient brightness
    private var contrast: Float = 0.7f                 // Contrast strength

    // ========== FOG PARAMETERS ==========
    private var fogEnabled: Boolean = false
    private var fogStart: Float = 100f
    private var fogEnd: Float = 500f
    private val fogColor = floatArrayOf(0.7f, 0.8f, 0.9f, 1.0f)  // Sky blue default

    // ========== SHADOW PARAMETERS ==========
    private var shadowEnabled: Boolean = false
    private var shadowMapTextureId: Int = 0
    private var shadowBias: Float = 0.005f
    private var shadowIntensity: Float = 0.5f
    private var shadowMapSize: Float = 2048f

    // ========== UNIFORM LOCATIONS ==========
    private var uMVPLocation: Int = -1
    private var uMVLocation: Int = -1
    private var uNormalMatrixLocation: Int = -1
    private var uSunDirectionLocation: Int = -1
    private var uSunColorLocation: Int = -1
    private var uAmbientLocation: Int = -1
    private var uContrastLocation: Int = -1
    private var uFogStartLocation: Int = -1
    private var uFogEndLocation: Int = -1
    private var uFogEnabledLocation: Int = -1
    private var uFogColorLocation: Int = -1
    private var uShadowMatrixLocation: Int = -1
    private var uShadowEnabledLocation: Int = -1
    private var uShadowMapLocation: Int = -1
    private var uShadowBiasLocation: Int = -1
    private var uShadowIntensityLocation: Int = -1
    private var uShadowMapSizeLocation: Int = -1

    // ========== STATE ==========
    private var isInitialized: Boolean = false
    private var drawCallsThisFrame: Int = 0
    private var trianglesThisFrame: Int = 0

    private val releaseAction = Runnable { closeGroundBatch() }
    private var groundBatchOpen = false

    // ========== BATCH STATE ==========
    // Cached bindings/uniforms of the open ground batch, so consecutive tiles
    // only push what changed. Reset when the batch opens or closes.
    private var boundVertexVbo: Int = 0
    private var boundStride: Int = -1
    private var boundTexCoordSize: Int = -1
    private var boundHasNormals: Int = -1
    private var boundTexture: Int = -1
    private var boundCombineMode: Int = Int.MIN_VALUE
    private var boundAlphaFromVertex: Boolean? = null
    private var boundTextureScale: Float = Float.NaN
    private var boundTextureScrollU: Float = Float.NaN
    private var boundTextureScrollV: Float = Float.NaN
    private var boundWaterMode: Int = -1
    private var boundWaterNoise: Int = -1

    // ========== MODERN GROUND PASS VBOs ==========
    private var modernVbo: Int = 0
    private var modernColorVbo: Int = 0

    // Scratch for the per-batch VP flip — avoids allocating a 16-float array per draw
    private val vpScratch = FloatArray(16)

    companion object {
        // Current vertex layout: Position (3f) + Normal (3f) + Color (4 bytes)
        // = 12 + 12 + 4 = 28 bytes
        const val BYTES_PER_VERTEX = 28

        // Initial buffer sizes
        private const val DEFAULT_VERTEX_CAPACITY = 65536   // ~1.8MB
        private const val DEFAULT_INDEX_CAPACITY = 131072   // ~256KB
    }

    data class FrameStats(
        val drawCalls: Int,
        val triangles: Int
    )

    /** Per-map shadow texture and the state that keeps it up to date. Keyed by
        mapper in [shadowEntries]. */
    private class ShadowTexEntry(val mapper: ShadowMapperGL) {
        var tex = 0
        // map size in texels
        val w = mapper.width
        val h = mapper.length
        // shadowVersion uploaded here (-1 = never uploaded)
        var uploadedVersion = -1
        // last frame it was used — LRU eviction picks the oldest
        var lastUsedFrame = 0L
        // prewarm progress: next row band to upload + the shadow version it
        // was working on (a version change restarts from row 0)
        var prewarmRow = 0
        var prewarmVersion = -1
        // parked = prewarmed but not yet drawable: not counted or evicted by
        // the LRU trim, promoted on first use
        var parked = false
    }

    // ================================
    // SETTERS
    // ================================

    /** Set the shadow mapper sampled by the ground pass and its texel size. */
    fun setShadowMapper(sm: ShadowMapperGL?, texelSize: Float) {
        if (!GROUND_SHADOWS) return
        currentShadowMapper = sm
        shadowTexelSize = texelSize
    }

    /** Find-or-create a map's entry. A parked entry is promoted here, which
        may trim another LRU entry. */
    private fun shadowEntryFor(sm: ShadowMapperGL): ShadowTexEntry {
        var e = shadowEntries[sm]
        if (e == null) {
            // Trim to one below the budget before inserting, so the drawable count is at most
            // MAX_SHADOW_ENTRIES once the new entry is added. Parked entries are not counted.
            trimShadowEntries(MAX_SHADOW_ENTRIES - 1, keep = null)
            e = ShadowTexEntry(sm)
            shadowEntries[sm] = e
            sm.markAllDirty()   // fresh texture → full upload
        } else if (e.parked) {
            e.parked = false
            e.lastUsedFrame = shadowFrame
            // promotion may push the drawable count past budget
            trimShadowEntries(MAX_SHADOW_ENTRIES, keep = e)
        }
        e.lastUsedFrame = shadowFrame
        return e
    }

    /** Delete LRU drawable entries until at most [max] remain, never touching
        parked ones or [keep]. */
    private fun trimShadowEntries(max: Int, keep: ShadowTexEntry?) {
        // Counts are recomputed on every pass because deleteShadowEntry changes the map. Each pass
        // removes one entry.
        while (true) {
            var live = 0
            var oldest: ShadowTexEntry? = null
            for (x in shadowEntries.values) {
                if (x.parked) continue
                live++
                if (x != keep
                    && (oldest == null || x.lastUsedFrame < oldest.lastUsedFrame)
                ) oldest = x
            }
            if (live <= max) return
            // When every drawable entry is the one in keep, oldest stays null and the loop returns
            // instead of spinning, so the budget can be exceeded by that one entry.
            deleteShadowEntry(oldest ?: return)
        }
    }

    private fun deleteShadowEntry(e: ShadowTexEntry) {
        if (e.tex != 0) GL33.glDeleteTextures(e.tex)
        shadowEntries.remove(e.mapper)
        // Clearing the bound mapper forces the next batch to upload the shadow uniforms again,
        // instead of pointing the sampler at a deleted texture name.
        if (boundShadowMapper === e.mapper) boundShadowMapper = null
    }

    /**
     * Bring the map's GL texture up to date: allocate it on first use, then
     * upload the mapper's dirty rects (the whole map after allocation).
     */
    private fun syncShadowTexture(e: ShadowTexEntry) {
        val sm = e.mapper
        val w = e.w
        val h = e.h
        if (w <= 0 || h <= 0) return // no map geometry — nothing to sample
        if (e.tex == 0) {
            e.tex = GL33.glGenTextures()
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, e.tex)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE)
            GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1)
            GL33.glTexImage2D(
                GL33.GL_TEXTURE_2D, 0, GL33.GL_R8,
                w, h, 0, GL33.GL_RED, GL33.GL_UNSIGNED_BYTE, null as java.nio.ByteBuffer?,
            )
            // fresh texture — first sync uploads everything
            sm.markAllDirty()
        }
        // Fast path: nothing dirty and the uploaded version matches, so there is no GL work this
        // frame.
        if (!sm.dirty && e.uploadedVersion == sm.shadowVersion) return

        // version changed without a dirty rect: upload the whole map
        if (!sm.dirty) sm.markAllDirty()
        // The version is recorded before the rects are uploaded. The dirty flags below are cleared
        // only after every rect has been sent.
        e.uploadedVersion = sm.shadowVersion
        // derive + upload each dirty rect straight from a direct buffer
        val diag = SHADOW_TEX_DIAG || SHADOW_TEX_VERIFY
        val t0 = if (diag) System.nanoTime() else 0L
        var texels = 0L
        val rectCount = sm.dirtyRectCount
        // A dirty rect count of 0 with dirty set means a single bounding box held in
        // dirtyMin/dirtyMax. Otherwise dirtyRects holds rectCount packed (x0, y0, x1, y1)
        // quadruples.
        if (rectCount == 0) {
            texels += syncShadowRect(e, sm.dirtyMinX, sm.dirtyMinY, sm.dirtyMaxX, sm.dirtyMaxY)
        } else {
            val rects = sm.dirtyRects
            for (k in 0 until rectCount) {
                // Rect k starts at element k*4, so rect 2 reads rects[8..11].
                val r = k * 4
                texels += syncShadowRect(e, rects[r], rects[r + 1], rects[r + 2], rects[r + 3])
            }
        }
        // The dirty state is cleared here so the mapper can collect fresh rects for the next sync.
        sm.dirty = false
        sm.dirtyRectCount = 0

        // per-sync upload cost
        if (diag) {
            System.err.println(
                String.format(
                    "[ShadowTex] ms=%.2f texels=%d rects=%d map=%dx%d%s",
                    (System.nanoTime() - t0) / 1e6, texels, maxOf(1, rectCount), w, h,
                    if (SHADOW_TEX_VERIFY) " mismatches=$shadowVerifyMismatches" else "",
                )
            )
            // The mismatch total is reset per sync, so each log line reports only that sync's
            // rects.
            shadowVerifyMismatches = 0L
        }
    }

    /** Cross-check for -Drender.shadowtexverify=true: recompute the rect from
        the neighbour counts of the map data and count byte mismatches against
        the uploaded buffer. */
    private fun verifyShadowRect(
        data: ByteArray, w: Int, h: Int,
        x0: Int, y0: Int, x1: Int, y1: Int, upload: ByteBuffer,
    ): Int {
        // The rect is half-open, so (x0, y0, x1, y1) = (2, 3, 6, 5) covers 4×2 = 8 texels.
        val texels = (x1 - x0) * (y1 - y0)
        // The verify scratch only grows and is reused by later checks.
        if (shadowVerifyScratch.size < texels) shadowVerifyScratch = ByteArray(texels)
        val ref = shadowVerifyScratch
        var k = 0
        for (y in y0 until y1) {
            val row = y * w
            for (x in x0 until x1) {
                val i = row + x
                // A set map texel becomes 0x44 (68). An empty texel becomes 17 per set
                // 4-neighbour, so 2 neighbours give 34 and 4 give 68, the same as a set texel.
                // Neighbours off the map edge count as empty.
                ref[k++] = (if (data[i] != 0.toByte()) 0x44
                else {
                    var n = 0
                    if (x > 0 && data[i - 1] != 0.toByte()) n++
                    if (x < w - 1 && data[i + 1] != 0.toByte()) n++
                    if (y > 0 && data[i - w] != 0.toByte()) n++
                    if (y < h - 1 && data[i + w] != 0.toByte()) n++
                    n * 17
                }).toByte()
            }
        }
        var mismatches = 0
        // Both the reference and the upload are packed row-major at the rect's own width, so index
        // idx lines up in each.
        for (idx in 0 until texels) if (upload.get(idx) != ref[idx]) mismatches++
        return mismatches
    }
    private var shadowVerifyScratch = ByteArray(0)

    /** Sync one dirty rect (map texels): derive the overlay into a direct
        buffer and upload it. Returns texels uploaded.
        [dsa] = direct-state-access upload (no texture binding). */
    private fun syncShadowRect(
        e: ShadowTexEntry, rx0: Int, ry0: Int, rx1: Int, ry1: Int, dsa: Boolean = false,
    ): Int {
        val sm = e.mapper
        val w = e.w
        val h = e.h
        // grow the rect by one texel: neighbouring texels depend on it too
        val x0 = max(0, rx0 - 1)
        val y0 = max(0, ry0 - 1)
        val x1 = min(w, rx1 + 1)
        val y1 = min(h, ry1 + 1)
        // The rect can be empty after clamping, for example when the dirty bounds lie wholly
        // outside the map.
        if (x1 <= x0 || y1 <= y0) return 0 // empty rect

        val data = sm.shadowMapperData
        val rectW = x1 - x0
        val rectH = y1 - y0
        val texels = rectW * rectH
        var scratch = shadowUploadScratch
        // The direct scratch buffer only grows. The old one is freed before it is replaced,
        // because memAlloc memory is not garbage-collected.
        if (scratch == null || scratch.capacity() < texels) {
            if (scratch != null) MemoryUtil.memFree(scratch)
            // A floor of 4096 bytes keeps small rects from reallocating the scratch buffer over
            // and over.
            scratch = MemoryUtil.memAlloc(max(texels, 4096))
            shadowUploadScratch = scratch
        }
        // deriveShadowOverlay writes through the raw address, so the buffer position is not moved.
        // The clear and limit below then frame exactly the texels just written.
        deriveShadowOverlay(data, w, h, x0, y0, x1, y1, MemoryUtil.memAddress(scratch, 0), shadowDeriveScratch)
        scratch.clear()
        // The limit of rectW*rectH bytes is what glTexSubImage2D reads from. Example: a 34×34 rect
        // uploads 1156 bytes.
        scratch.limit(texels)
        if (SHADOW_TEX_VERIFY) shadowVerifyMismatches += verifyShadowRect(data, w, h, x0, y0, x1, y1, scratch)

        // The bind-based path uses whatever texture unit is active. Callers set it to
        // SHADOW_TEXTURE_UNIT, or save and restore it, first.
        if (!dsa) GL33.glBindTexture(GL33.GL_TEXTURE_2D, e.tex)
        GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1)     // 1-byte rows: rectW is not 4-byte aligned in general
        // A row length of 0 means rows are packed at rectW, which matches the layout of the
        // derived buffer.
        GL33.glPixelStorei(GL33.GL_UNPACK_ROW_LENGTH, 0)
        if (dsa) GL45C.glTextureSubImage2D(e.tex, 0, x0, y0, rectW, rectH, GL33.GL_RED, GL33.GL_UNSIGNED_BYTE, scratch)
        else GL33.glTexSubImage2D(GL33.GL_TEXTURE_2D, 0, x0, y0, rectW, rectH, GL33.GL_RED, GL33.GL_UNSIGNED_BYTE, scratch)
        if (SHADOW_DIAG) {
            // how many uploaded texels are non-zero
            var nz = 0
            for (i in 0 until texels) if (scratch.get(i) != 0.toByte()) nz++
            System.err.println(
                "[GroundShadow] upload rect=($x0,$y0)-($x1,$y1) of ${w}x${h}" +
                    " tex=${e.tex} ver=${sm.shadowVersion} rectNonZero=$nz glErr=${GL33.glGetError()}"
            )
        }
        return texels
    }

    private fun uploadShadowUniforms(s: ShaderProgram) {
        val sm = currentShadowMapper
        // The mapper is recorded before any early return. Even an "off" upload counts as current
        // for the mapper-change check in renderWithModernData.
        boundShadowMapper = sm
        val en = s.getUniformLocation("uGroundShadowEnabled")
        if (SHADOW_DIAG && shadowDiagCount++ % 2000 == 1500)
            System.err.println("[GroundShadow] uniformLoc=$en mapper=${sm != null} entries=${shadowEntries.size} texel=$shadowTexelSize")
        // This shader has no overlay uniform, so nothing is bound or synced.
        if (en < 0) return
        // A sun shadow map that replaces the blob shadows keeps the overlay off.
        if (sm == null || sunShadow?.replacesBlobShadows() == true) {
            GLWrapper.uniform1i(en, 0)
            return
        }
        val e = shadowEntryFor(sm)
        // Switch to the shadow unit before syncing, because the bind-based upload in
        // syncShadowRect binds the texture on the active unit.
        GLWrapper.activeTexture(GL33.GL_TEXTURE0 + SHADOW_TEXTURE_UNIT)
        syncShadowTexture(e)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, e.tex)
        // Unit 0 is made active again because the diffuse texture binds assume it.
        GLWrapper.activeTexture(GL33.GL_TEXTURE0)
        GLWrapper.uniform1i(en, 1)
        val sc = s.getUniformLocation("uGroundShadowScale")
        // The shader maps world units to 0..1 across the map width. For example, a texel size of
        // 32 on a 104-texel-wide map gives 1/3328.
        if (sc >= 0) GLWrapper.uniform1f(sc, 1f / (shadowTexelSize * e.w))
        val tx = s.getUniformLocation("uGroundShadowTex")
        if (tx >= 0) GLWrapper.uniform1i(tx, SHADOW_TEXTURE_UNIT)
    }

    /** Set this frame's point lights (4 floats of position data per light, RGB per light). */
    fun setPointLights(count: Int, pos: FloatArray, color: FloatArray) {
        // The arrays are kept by reference, not copied, so the caller must not reuse them before
        // the frame is drawn.
        plCount = count
        plPos = pos
        plColor = color
    }

    /**
     * Set the scene depth texture for depth-buffer fog ([depthTexture] 0 = off)
     * and its framebuffer size. Closes the open ground batch and binds the
     * texture on its dedicated unit.
     */
    fun setDepthFog(depthTexture: Int, framebufferWidth: Int, framebufferHeight: Int) {
        // Closing first means tiles already batched were drawn with the old depth-fog uniforms.
        // The new values are picked up when the next batch opens.
        closeGroundBatch()
        depthFogTexture = depthTexture
        depthFogWidth = framebufferWidth
        depthFogHeight = framebufferHeight
        // Bound on its own unit (6) so that it never collides with the diffuse (0), shadow (4) or
        // water (5) units.
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + SCENE_DEPTH_TEXTURE_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, depthTexture)
        GL33.glActiveTexture(GL33.GL_TEXTURE0)
    }

    /** Set the per-frame user clip plane. */
    fun setClipPlane(a: Float, b: Float, c: Float, d: Float) {
        // Uniforms are pushed only when a batch opens, so the new plane takes effect with the next
        // batch.
        closeGroundBatch() // tiles already batched keep the old plane
        clipPlane[0] = a; clipPlane[1] = b; clipPlane[2] = c; clipPlane[3] = d
    }

    /** The point lights fed to the ground shader, for the water renderer. */
    val waterPointLightCount: Int get() = if (GROUND_POINT_LIGHTS) plCount else 0
    val waterPointLightPositions: FloatArray get() = plPos
    val waterPointLightColours: FloatArray get() = plColor

    /**
     * Pre-upload the shadow texture for [sm] in row bands within [budgetNs].
     * Returns true when the texture is fully uploaded, false when the budget
     * ran out; the next call resumes where this one stopped.
     */
    fun prewarmShadowTexture(sm: ShadowMapperGL, budgetNs: Long, diag: Boolean): Boolean {
        // With the overlay disabled there is nothing to warm, and true tells the caller to stop
        // retrying.
        if (!GROUND_SHADOWS) return true
        val t0 = System.nanoTime()
        // DSA uploads need no texture binding; checked once per renderer
        val dsa = prewarmDsa ?: run {
            val caps = GL.getCapabilities()
            val ok = caps.OpenGL45 || caps.GL_ARB_direct_state_access
            prewarmDsa = ok
            if (diag) System.err.println(
                "[PreDraw] overlay uploads: " +
                    if (ok) "direct state access (no binding)" else "bind with save/restore"
            )
            ok
        }
        val done = if (dsa) {
            prewarmShadowBands(sm, t0, budgetNs, dsa = true)
        } else {
            // Without DSA the upload has to bind, so the caller's active unit and unit-4 binding
            // are saved. This lets prewarm run in the middle of other rendering.
            val prevUnit = GL33.glGetInteger(GL33.GL_ACTIVE_TEXTURE)
            GLWrapper.activeTexture(GL33.GL_TEXTURE0 + SHADOW_TEXTURE_UNIT)
            val prevTex = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D)
            try {
                prewarmShadowBands(sm, t0, budgetNs, dsa = false)
            } finally {
                // restore the previous binding and active unit
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, prevTex)
                GLWrapper.activeTexture(prevUnit)
            }
        }
        if (done && diag) {
            val e = shadowEntries[sm]
            System.err.println(
                "[PreDraw] overlay plane uploaded tex=%d %dx%d glError=%d".format(
                    e?.tex ?: 0, e?.w ?: 0, e?.h ?: 0, GL33.glGetError(),
                )
            )
        }
        return done
    }

    /**
     * Upload the map in PREWARM_BAND_ROWS-row bands, resuming at
     * [ShadowTexEntry.prewarmRow]. Returns false when [budgetNs] ran out,
     * true once the entry is up to date. A new entry created here is parked.
     */
    private fun prewarmShadowBands(
        sm: ShadowMapperGL, t0: Long, budgetNs: Long, dsa: Boolean,
    ): Boolean {
        var e = shadowEntries[sm]
        if (e == null) {
            // Prewarm creates the entry parked. It does not count against MAX_SHADOW_ENTRIES and
            // cannot be evicted until adoptShadowTexture or shadowEntryFor promotes it.
            e = ShadowTexEntry(sm)
            e.parked = true
            shadowEntries[sm] = e
        }
        val w = e.w
        val h = e.h
        // An empty map counts as done so that callers do not keep retrying.
        if (w <= 0 || h <= 0) return true // no map geometry — nothing to warm

        if (e.tex == 0) {
            val fmt = GL33.GL_R8
            if (dsa) {
                val t = GL45C.glCreateTextures(GL33.GL_TEXTURE_2D)
                GL45C.glTextureParameteri(t, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR)
                GL45C.glTextureParameteri(t, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR)
                GL45C.glTextureParameteri(t, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE)
                GL45C.glTextureParameteri(t, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE)
                // Immutable storage is allocated in one call, and the texture is never bound.
                GL45C.glTextureStorage2D(t, 1, fmt, w, h)
                e.tex = t
            } else {
                e.tex = GL33.glGenTextures()
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, e.tex)
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR)
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR)
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE)
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE)
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1)
                GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, fmt, w, h, 0, GL33.GL_RED, GL33.GL_UNSIGNED_BYTE, null as java.nio.ByteBuffer?)
            }
            // A fresh texture holds undefined texels, so the whole map must be uploaded and any
            // earlier band progress is dropped.
            sm.markAllDirty()  // fresh texture → full band upload
            e.prewarmRow = 0   // a fresh texture resets the band progress
            e.prewarmVersion = sm.shadowVersion
        }

        // already up to date
        if (!sm.dirty && e.uploadedVersion == sm.shadowVersion) return true

        // the shadow version changed mid-warm: restart from row 0
        if (e.prewarmVersion != sm.shadowVersion) {
            e.prewarmRow = 0
            e.prewarmVersion = sm.shadowVersion
        }
        // resume the band upload; stop as soon as the budget is spent
        while (e.prewarmRow < h) {
            // The budget is checked before each band, so a zero or spent budget returns false with
            // no progress. One band may run past the budget by its own cost.
            if (System.nanoTime() - t0 >= budgetNs) return false
            val y0 = e.prewarmRow
            // The last band is clamped to the map, so with 32-row bands a 104-row map uploads rows
            // 0-32, 32-64, 64-96 and 96-104.
            val y1 = minOf(h, y0 + PREWARM_BAND_ROWS)
            syncShadowRect(e, 0, y0, w, y1, dsa)
            e.prewarmRow = y1
        }
        // fully uploaded: syncShadowTexture now takes the fast path
        e.uploadedVersion = sm.shadowVersion
        sm.dirty = false
        sm.dirtyRectCount = 0
        return true
    }

    /** Delete [sm]'s shadow texture unless it is the current or bound mapper. */
    fun releaseShadowTexture(sm: ShadowMapperGL) {
        // The current or bound mapper's texture may still be sampled by the open batch, so it is
        // kept.
        if (sm === currentShadowMapper || sm === boundShadowMapper) return
        val e = shadowEntries[sm] ?: return
        deleteShadowEntry(e)
    }

    /** Delete every shadow entry whose mapper is not in [keep] and is neither
        current nor bound. Returns the number of entries freed. */
    fun pruneShadowEntries(keep: Set<Any>): Int {
        if (shadowEntries.isEmpty()) return 0
        var freed = 0
        // Iterate over a copy, because deleteShadowEntry removes from shadowEntries during the
        // loop.
        for (e in ArrayList(shadowEntries.values)) {
            if (!keep.contains(e.mapper) && e.mapper !== currentShadowMapper
                && e.mapper !== boundShadowMapper
            ) {
                deleteShadowEntry(e)
                freed++
            }
        }
        return freed
    }

    /** Promote [sm]'s parked entry to drawable. */
    fun adoptShadowTexture(sm: ShadowMapperGL) {
        val e = shadowEntries[sm] ?: return
        // Already drawable: lastUsedFrame is left as is and nothing is trimmed.
        if (!e.parked) return
        e.parked = false
        e.lastUsedFrame = shadowFrame
        // Adoption can push the drawable count over budget, so the least-recently-used other entry
        // is trimmed. The adopted one is never trimmed.
        trimShadowEntries(MAX_SHADOW_ENTRIES, keep = e)
    }

    /** "drawable+parked" entry counts. */
    fun shadowEntrySummary(): String {
        var parked = 0
        for (x in shadowEntries.values) if (x.parked) parked++
        return "${shadowEntries.size - parked}+$parked"
    }

    /**
     * The up-to-date overlay texture of the current mapper, for a caller that
     * binds its own uniforms (0 = no shadow).
     */
    fun waterShadowTexture(): Int {
        if (!GROUND_SHADOWS) return 0
        val sm = currentShadowMapper ?: return 0
        // This goes through shadowEntryFor, so the call can create or promote an entry and trim
        // another one, just like a ground batch.
        val e = shadowEntryFor(sm)
        GLWrapper.activeTexture(GL33.GL_TEXTURE0 + SHADOW_TEXTURE_UNIT)
        syncShadowTexture(e)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, e.tex)
        GLWrapper.activeTexture(GL33.GL_TEXTURE0)
        return e.tex
    }

    /** `uGroundShadowScale` (1/(shadowTexelSize*mapWidth)) for [waterShadowTexture]. */
    fun waterShadowScale(): Float {
        val sm = currentShadowMapper ?: return 0f
        // This can also create an entry, since it uses the same find-or-create path.
        val e = shadowEntryFor(sm)
        return 1f / (shadowTexelSize * e.w)
    }

    /** Upload the film lighting and this frame's point-light arrays. */
    private fun uploadPointLights(s: ShaderProgram) {
        // Film lighting is uploaded even when the point-light uniform is missing or the lights are
        // switched off.
        FilmLighting.upload(s)
        val loc = s.getUniformLocation("uPointLightCount")
        if (loc < 0) return
        if (!GROUND_POINT_LIGHTS) {
            GLWrapper.uniform1i(loc, 0)
            return
        }
        GLWrapper.uniform1i(loc, plCount)
        // With zero lights only the count is sent. The shader is expected to read no array
        // entries.
        if (plCount > 0) {
            val lp = s.getArrayUniformLocation("uPointLightPos")
            val lc = s.getArrayUniformLocation("uPointLightColor")
            // Each position takes 4 floats, so plPos must hold at least plCount*4 floats and
            // plColor at least plCount*3.
            if (lp >= 0) GLWrapper.uniform4fv(lp, plPos, plCount)
            if (lc >= 0) GLWrapper.uniform3fv(lc, plColor, plCount)
        }
    }

    /**
     * Record the legacy sun direction, brightness and contrast used by the
     * textured ground shader.
     */
    fun setLegacySunParams(
        dirX: Float, dirY: Float, dirZ: Float, brightness: Float, contrastPos: Float, contrastNeg: Float,
    ) {
        legacySunDirX = dirX
        legacySunDirY = dirY
        legacySunDirZ = dirZ
        legacySunBrightness = brightness
        legacyContrastPos = contrastPos
        legacyContrastNeg = contrastNeg
    }

    /**
     * Initialize the renderer.
     * Must be called after OpenGL context is created.
     */
    fun initialize() {
        // Repeat calls are no-ops, so GL objects are never created twice.
        if (isInitialized) return

        // Create shader program from resource files
        shader = ShaderProgram.createFromResources(
            vertexResourcePath = "/shaders/ground.vert",
            fragmentResourcePath = "/shaders/ground.frag"
        )

        // Create VAO
        vao = VertexArray()

        // Create VBO with dynamic usage (streaming)
        vbo = VertexBuffer(VertexBuffer.BufferUsage.DYNAMIC)

        // Create IBO with unsigned short indices
        ibo = IndexBuffer(IndexBuffer.BufferUsage.DYNAMIC, IndexBuffer.IndexType.UNSIGNED_SHORT)

        // Setup VAO with ground format
        vao!!.bind()
        vbo!!.bind()
        VertexFormats.setupGroundFormat(vao!!)
        ibo!!.bind()
        vao!!.unbind()

        // Allocate streaming buffers
        vertexData = MemoryUtil.memAlloc(DEFAULT_VERTEX_CAPACITY * BYTES_PER_VERTEX)
        indexData = MemoryUtil.memAllocShort(DEFAULT_INDEX_CAPACITY)

        // Cache uniform locations
        cacheUniformLocations()

        // Create textured ground shader for external VBO rendering (with texture support)
        texturedShader = ShaderProgram.createFromResources(
            vertexResourcePath = "/shaders/groundTextured.vert",
            fragmentResourcePath = "/shaders/groundTextured.frag"
        )
        externalVao = VertexArray()
        externalIbo = IndexBuffer(IndexBuffer.BufferUsage.DYNAMIC, IndexBuffer.IndexType.UNSIGNED_SHORT)
        // The external VAO gets no attribute setup here. Each draw path sets its own pointers.
        cacheTexturedUniformLocations()

        isInitialized = true
    }

    /**
     * Cache uniform locations for fast updates.
     */
    private fun cacheUniformLocations() {
        val s = shader ?: return
        s.bind()

        uMVPLocation = s.getUniformLocation("uModelViewProjection")
        uMVLocation = s.getUniformLocation("uModelView")
        uNormalMatrixLocation = s.getUniformLocation("uNormalMatrix")
        uSunDirectionLocation = s.getUniformLocation("uSunDirection")
        uSunColorLocation = s.getUniformLocation("uSunColor")
        uAmbientLocation = s.getUniformLocation("uAmbient")
        uContrastLocation = s.getUniformLocation("uContrast")
        uFogStartLocation = s.getUniformLocation("uFogStart")
        uFogEndLocation = s.getUniformLocation("uFogEnd")
        uFogEnabledLocation = s.getUniformLocation("uFogEnabled")
        uFogColorLocation = s.getUniformLocation("uFogColor")
        uShadowMatrixLocation = s.getUniformLocation("uShadowMatrix")
        uShadowEnabledLocation = s.getUniformLocation("uShadowEnabled")
        uShadowMapLocation = s.getUniformLocation("uShadowMap")
        uShadowBiasLocation = s.getUniformLocation("uShadowBias")
        uShadowIntensityLocation = s.getUniformLocation("uShadowIntensity")
        uShadowMapSizeLocation = s.getUniformLocation("uShadowMapSize")

        s.unbind()
    }

    /**
     * Cache uniform locations for the textured ground shader.
     */
    private fun cacheTexturedUniformLocations() {
        val s = texturedShader ?: return
        s.bind()

        uTexViewProjectionLocation = s.getUniformLocation("uViewProjection")
        uTexTextureScaleLocation = s.getUniformLocation("uTextureScale")
        uTexTextureScrollLocation = s.getUniformLocation("uTextureScroll")
        uTexHasNormalsLocation = s.getUniformLocation("uHasNormals")
        uTexSunDirectionLocation = s.getUniformLocation("uSunDirection")
        uTexSunColorLocation = s.getUniformLocation("uSunColor")
        uTexAmbientLocation = s.getUniformLocation("uAmbient")
        uTexContrastLocation = s.getUniformLocation("uContrast")
        uTexFogStartLocation = s.getUniformLocation("uFogStart")
        uTexFogEndLocation = s.getUniformLocation("uFogEnd")
        uTexFogEnabledLocation = s.getUniformLocation("uFogEnabled")
        uTexFogColorLocation = s.getUniformLocation("uFogColor")
        uTexTextureLocation = s.getUniformLocation("uTexture")
        uTexHasTextureLocation = s.getUniformLocation("uHasTexture")
        uTexCombineModeLocation = s.getUniformLocation("uCombineMode")
        uTexAlphaFromVertexLocation = s.getUniformLocation("uAlphaFromVertex")
        uTexSunBrightnessLocation = s.getUniformLocation("uSunBrightness")
        uTexContrastPosLocation = s.getUniformLocation("uContrastPos")
        uTexContrastNegLocation = s.getUniformLocation("uContrastNeg")
        uTexWaterModeLocation = s.getUniformLocation("uWaterMode")
        uTexClipPlaneLocation = s.getUniformLocation("uClipPlane")
        uTexDepthFogLocation = s.getUniformLocation("uDepthFog")
        uTexInvViewProjectionLocation = s.getUniformLocation("uInvViewProjection")
        uTexViewportLocation = s.getUniformLocation("uViewport")
        uTexFramebufferSizeLocation = s.getUniformLocation("uFramebufferSize")
        uTexWaterNoiseLocation = s.getUniformLocation("uWaterNoise")
        uTexHasWaterNoiseLocation = s.getUniformLocation("uHasWaterNoise")
        uTexWaterColourLocation = s.getUniformLocation("uWaterColour")
        uTexStillFogLocation = s.getUniformLocation("uStillFog")
        uTexLapNoiseLocation = s.getUniformLocation("uLapNoise")
        uTexLapTurbulenceLocation = s.getUniformLocation("uLapTurbulence")
        uTexLapAmbientLocation = s.getUniformLocation("uLapAmbient")
        uTexWaterTimeLocation = s.getUniformLocation("uWaterTime")
        uTexRippleFogLocation = s.getUniformLocation("uRippleFog")

        // Bind texture sampler to unit 0 (once, since there's only one texture uniform)
        if (uTexTextureLocation >= 0) {
            GLWrapper.uniform1i(uTexTextureLocation, 0)
        }
        // Water noise map sampler on its own unit
        if (uTexWaterNoiseLocation >= 0) {
            GLWrapper.uniform1i(uTexWaterNoiseLocation, WATER_TEXTURE_UNIT)
        }
        // Ground shadow overlay sampler on the dedicated shadow unit
        val shadowTexLoc = s.getUniformLocation("uGroundShadowTex")
        if (shadowTexLoc >= 0) GLWrapper.uniform1i(shadowTexLoc, SHADOW_TEXTURE_UNIT)
        // Scene depth sampler for depth-buffer fog
        val sceneDepthLoc = s.getUniformLocation("uSceneDepth")
        if (sceneDepthLoc >= 0) GLWrapper.uniform1i(sceneDepthLoc, SCENE_DEPTH_TEXTURE_UNIT)

        s.unbind()
    }

    /**
     * Set the projection matrix.
     */
    fun setProjection(matrix: Matrix4f) {
        projectionMatrix.set(matrix)
    }

    /**
     * Set the view matrix.
     */
    fun setView(matrix: Matrix4f) {
        viewMatrix.set(matrix)
    }

    /**
     * Set lighting parameters.
     */
    fun setLighting(direction: Vector3f, color: Vector3f, ambientIntensity: Float, contrastIntensity: Float) {
        // The direction is normalized on entry, so callers may pass any non-zero vector.
        this.sunDirection.set(direction).normalize()
        this.sunColor.set(color)
        this.ambient = ambientIntensity
        this.contrast = contrastIntensity
        // Uniforms are uploaded in beginFrame() and the textured draw paths
    }

    /**
     * Set fog parameters.
     */
    fun setFog(enabled: Boolean, start: Float, end: Float, r: Float, g: Float, b: Float) {
        this.fogEnabled = enabled
        this.fogStart = start
        this.fogEnd = end
        this.fogColor[0] = r
        this.fogColor[1] = g
        this.fogColor[2] = b
    }

    /**
     * Set shadow parameters.
     */
    fun setShadowMapping(
        enabled: Boolean,
        shadowMap: Int,
        matrix: Matrix4f,
        bias: Float = 0.005f,
        intensity: Float = 0.5f,
        mapSize: Int = 2048,
    ) {
        this.shadowEnabled = enabled
        this.shadowMapTextureId = shadowMap
        this.shadowMatrix.set(matrix)
        this.shadowBias = bias
        this.shadowIntensity = intensity
        this.shadowMapSize = mapSize.toFloat()
    }

    /**
     * Invalidate the cached bound texture so the next textured draw rebinds it.
     */
    fun invalidateBoundTexture() {
        boundTexture = -1
    }

    /**
     * Reset the per-frame stats without touching GL state.
     */
    fun resetFrameCounters() {
        drawCallsThisFrame = 0
        trianglesThisFrame = 0
    }

    /**
     * Begin a new frame: reset counters, bind the ground shader and upload
     * lighting, fog and shadow uniforms.
     */
    fun beginFrame() {
        // beginFrame dereferences the shader unconditionally, so initialize() has to come first.
        if (!isInitialized) throw IllegalStateException("Renderer not initialized")
        resetFrameCounters()

        // The ground shader stays bound until endFrame, and the drawIndexed calls rely on it.
        val shader = shader!!
        shader.bind()
        setLightingUniforms()
        setFogUniforms()
        setShadowUniforms()
    }

    /**
     * End frame and unbind shader.
     */
    fun endFrame() {
        closeGroundBatch()
        shader?.unbind()
    }

    fun closeGroundBatch() {
        // Safe to call repeatedly. It only undoes state when a batch is open.
        if (!groundBatchOpen) return
        groundBatchOpen = false
        // Clears the hooks that let ShaderProgram close this batch before another program is
        // bound.
        ShaderProgram.groundPassProgramId = -1
        ShaderProgram.releaseGroundPass = null

        GL33.glDisableVertexAttribArray(0)
        GL33.glDisableVertexAttribArray(1)
        GL33.glDisableVertexAttribArray(2)
        GL33.glDisableVertexAttribArray(3)

        externalVao?.unbind()

        // Only a real texture bound by the batch is unbound. The -1 and 0 sentinels mean there is
        // nothing to clear.
        if (boundTexture > 0) GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, 0)
        if (boundWaterNoise > 0) {
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + WATER_TEXTURE_UNIT)
            // The water noise is a 3D texture, so it is unbound from the 3D target on its own
            // unit.
            GL33.glBindTexture(GL33.GL_TEXTURE_3D, 0)
            GL33.glActiveTexture(GL33.GL_TEXTURE0)
        }
        // Force the next batch to push the water mode again.
        boundWaterMode = -1
        boundWaterNoise = -1
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, 0)
        texturedShader?.unbind()

        // All batch caches go back to values that no real draw can match, so the next batch
        // re-pushes every binding.
        boundVertexVbo = 0
        boundTexture = -1
        boundHasNormals = -1
        boundCombineMode = Int.MIN_VALUE
        boundAlphaFromVertex = null
        boundTextureScale = Float.NaN
        boundTextureScrollU = Float.NaN
        boundTextureScrollV = Float.NaN
        boundStride = -1
        boundTexCoordSize = -1
    }

    /**
     * Push this draw's water uniforms. The mode is only re-sent when it
     * changes, the noise map only rebound when it changes; mode 0 stops after
     * the mode.
     */
    private fun applyWater(water: GroundWater) {
        // The mode is sent even for 0, so a water draw followed by plain ground turns water off.
        if (water.mode != boundWaterMode) {
            GLWrapper.uniform1i(uTexWaterModeLocation, water.mode)
            boundWaterMode = water.mode
        }
        // With mode 0, none of the other water uniforms or the noise binding are touched, and they
        // keep their last values.
        if (water.mode == 0) return
        if (water.noiseTexture != boundWaterNoise) {
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + WATER_TEXTURE_UNIT)
            GL33.glBindTexture(GL33.GL_TEXTURE_3D, water.noiseTexture)
            GL33.glActiveTexture(GL33.GL_TEXTURE0)
            // A noise texture of 0 tells the shader to skip sampling it, and the 3D target on unit
            // 5 is cleared.
            GLWrapper.uniform1i(uTexHasWaterNoiseLocation, if (water.noiseTexture != 0) 1 else 0)
            boundWaterNoise = water.noiseTexture
        }
        GL33.glUniform1f(uTexWaterTimeLocation, water.time)
        when (water.mode) {
            2 -> { // lapping
                GL33.glUniform1f(uTexLapTurbulenceLocation, water.turbulence)
                GL33.glUniform3f(uTexLapAmbientLocation, water.lapAmbient[0], water.lapAmbient[1], water.lapAmbient[2])
                // With no lapNoise the previous value stays in the uniform.
                water.lapNoise?.let { GL33.glUniform2fv(uTexLapNoiseLocation, it) }
            }
            3 -> { // still
                GL33.glUniform4f(uTexStillFogLocation, water.stillFog[0], water.stillFog[1], water.stillFog[2], water.stillFog[3])
                val c = water.colour
                // 0xRRGGBB is unpacked to 0..1, so 0xFF8040 gives (1.0, 0.502, 0.251). Bits above
                // 24 are ignored.
                GL33.glUniform3f(uTexWaterColourLocation,
                    ((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f)
            }
            // Ripple mode reuses the still-water fog and colour uniforms, and adds its own fog
            // start and density.
            4 -> { // ripple
                GL33.glUniform2f(uTexRippleFogLocation, water.rippleFogStart, water.rippleFogDensity)
                GL33.glUniform4f(uTexStillFogLocation, water.stillFog[0], water.stillFog[1], water.stillFog[2], water.stillFog[3])
                val c = water.colour
                GL33.glUniform3f(uTexWaterColourLocation,
                    ((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f)
            }
        }
    }

    /**
     * Draw indexed geometry with the ground shader.
     *
     * @param vertices Interleaved vertex data in the ground format
     * @param indices Triangle indices
     * @param indexCount Number of indices
     */
    fun drawIndexed(vertices: ByteBuffer, indices: ShortBuffer, indexCount: Int) {
        // Zero indices return before any matrix or buffer work.
        if (indexCount == 0) return

        // Calculate matrices for this draw
        projectionMatrix.mul(viewMatrix, modelViewProjectionMatrix)
        // The normal matrix comes from the view alone, because this path has no model matrix.
        viewMatrix.normal(normalMatrix)

        // Upload matrices
        val shader = shader!!
        // Assumes the ground shader is already bound by beginFrame.
        shader.setUniformMatrix4(uMVPLocation, modelViewProjectionMatrix)
        shader.setUniformMatrix4(uMVLocation, viewMatrix)
        shader.setUniform("uNormalMatrix", normalMatrix)

        // Upload vertex data
        val vbo = vbo!!
        vbo.upload(vertices)

        // Upload index data
        val ibo = ibo!!
        ibo.upload(indices)

        // Bind VAO (includes VBO and IBO)
        val vao = vao!!
        vao.bind()
        // The IBO is bound again after the VAO, so the element binding is the one just uploaded.
        ibo.bind()

        // Draw!
        GLWrapper.drawElements(
            GL33.GL_TRIANGLES,
            indexCount,
            GL33.GL_UNSIGNED_SHORT,
            0L
        )

        // Update stats
        drawCallsThisFrame++
        trianglesThisFrame += indexCount / 3
    }

    /**
     * Draw a ground tile from arrays: pack them into the interleaved streaming
     * buffer and draw through [drawIndexed].
     *
     * @param positions Float array [x,y,z, x,y,z, ...]
     * @param normals Float array [nx,ny,nz, nx,ny,nz, ...]
     * @param colors Byte array [r,g,b,a, r,g,b,a, ...]
     * @param indices Short array of indices
     * @param vertexCount Number of vertices
     * @param indexCount Number of indices
     */
    fun drawTile(
        positions: FloatArray,
        normals: FloatArray,
        colors: ByteArray,
        indices: ShortArray,
        vertexCount: Int,
        indexCount: Int
    ) {
        // Empty input returns before the streaming buffers are resized.
        if (indexCount == 0 || vertexCount == 0) return

        // Resize buffers if needed
        ensureVertexCapacity(vertexCount)
        ensureIndexCapacity(indexCount)

        val vb = vertexData!!
        val ib = indexData!!
        vb.clear()
        ib.clear()

        // Pack vertex data into interleaved format
        for (i in 0 until vertexCount) {
            // Position
            vb.putFloat(positions[i * 3])
            vb.putFloat(positions[i * 3 + 1])
            vb.putFloat(positions[i * 3 + 2])
            // Normal
            vb.putFloat(normals[i * 3])
            vb.putFloat(normals[i * 3 + 1])
            vb.putFloat(normals[i * 3 + 2])
            // Color (4 bytes)
            vb.put(colors[i * 4])
            vb.put(colors[i * 4 + 1])
            vb.put(colors[i * 4 + 2])
            vb.put(colors[i * 4 + 3])
        }

        // Copy indices
        ib.put(indices, 0, indexCount)

        // Flip buffers for reading
        vb.flip()
        ib.flip()

        // Draw
        drawIndexed(vb, ib, indexCount)
    }

    /**
     * Get frame statistics.
     */
    fun getFrameStats(): FrameStats {
        return FrameStats(
            drawCalls = drawCallsThisFrame,
            triangles = trianglesThisFrame
        )
    }

    /**
     * Render a ground tile from an external interleaved VBO with the textured
     * ground shader.
     *
     * @param interleavedVboId OpenGL ID of the interleaved VBO
     * @param stride Stride in bytes between vertices
     * @param texCoordSize Number of texCoord floats
     * @param indexData Index data (bytes to be converted to shorts)
     * @param indexByteCount Byte count of index data
     * @param indexCount Actual number of indices
     * @param textureHandle Texture handle (0 if no texture)
     * @param textureScale Texture scale factor
     * @param hasNormals Whether the VBO has normal attributes
     * @param viewProjection Combined view-projection matrix
     * @param isBigEndian Whether index data is big-endian
     */
    fun renderWithExternalVBOs(
        interleavedVboId: Int,
        stride: Int,
        texCoordSize: Int,
        indexData: ByteArray,
        indexByteCount: Int,
        indexCount: Int,
        textureHandle: Int,
        textureScale: Float,
        hasNormals: Boolean,
        viewProjection: Matrix44,
        isBigEndian: Boolean
    ) {
        if (indexCount == 0) return

        val s = texturedShader ?: return
        val vao = externalVao ?: return
        val ibo = externalIbo ?: return

        // Bind the textured shader
        s.bind()

        // Upload the view-projection matrix with its Y row negated
        // (indices 1, 5, 9, 13)
        val vp = viewProjection.elements
        val vpArray = FloatArray(16)
        for (i in 0 until 16) vpArray[i] = vp[i]
        // Negating elements 1, 5, 9 and 13 flips the sign of clip-space Y, which turns the image
        // upside down vertically.
        vpArray[1] = -vpArray[1]
        vpArray[5] = -vpArray[5]
        vpArray[9] = -vpArray[9]
        vpArray[13] = -vpArray[13]
        GL33.glUniformMatrix4fv(uTexViewProjectionLocation, false, vpArray)

        // Upload textured-specific uniforms
        s.setUniform(uTexTextureScaleLocation, textureScale)
        s.setUniform(uTexTextureScrollLocation, 0f, 0f)
        s.setUniform(uTexHasNormalsLocation, if (hasNormals) 1 else 0)
        s.setUniform(uTexSunDirectionLocation, sunDirection.x, sunDirection.y, sunDirection.z)
        s.setUniform("uSunColor", sunColor)
        uploadPointLights(s)
        // Shadow uniforms are uploaded on every call here, so entry sync and the LRU trim also run
        // per call.
        uploadShadowUniforms(s)
        s.setUniform(uTexAmbientLocation, ambient)
        s.setUniform(uTexContrastLocation, contrast)

        // Upload fog
        s.setUniform(uTexFogEnabledLocation, if (fogEnabled) 1 else 0)
        s.setUniform(uTexFogStartLocation, fogStart)
        s.setUniform(uTexFogEndLocation, fogEnd)
        s.setUniform(uTexFogColorLocation, fogColor[0], fogColor[1], fogColor[2], fogColor[3])

        // Bind texture if provided.
        val hasTexture = textureHandle > 0
        s.setUniform(uTexHasTextureLocation, if (hasTexture) 1 else 0)
        if (hasTexture) {
            GLWrapper.activeTexture(GL33.GL_TEXTURE0)
            GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, textureHandle)
            // Set to GL_REPEAT to support UV coordinates outside 0-1 range
            GLWrapper.texParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_REPEAT)
            GLWrapper.texParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_REPEAT)
            s.setUniform(uTexTextureLocation, 0)
        }


        // Bind external VAO
        vao.bind()

        // Bind the interleaved VBO
        GLWrapper.bindBuffer(GL33.GL_ARRAY_BUFFER, interleavedVboId)

        // Interleaved layout:
        // Byte offset: 0-11 (3 floats x,y,z), 12-15 (4 bytes colors), 16+ (texCoord floats),
        // then the normals when present

        // Attribute 0: Position (offset 0, 3 floats, FLOAT)
        GL33.glEnableVertexAttribArray(0)
        GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, stride, 0L)

        // Attribute 1: Color (offset 12, 4 bytes, UNSIGNED_BYTE normalized)
        GL33.glEnableVertexAttribArray(1)
        GL33.glVertexAttribPointer(1, 4, GL33.GL_UNSIGNED_BYTE, true, stride, 12L)

        // Attribute 2: TexCoord (offset 16, texCoordSize floats, FLOAT)
        GL33.glEnableVertexAttribArray(2)
        GL33.glVertexAttribPointer(2, texCoordSize, GL33.GL_FLOAT, false, stride, 16L)

        // Attribute 3: Normal, after the texCoords (only if this mesh supplies normals)
        val texCoordBytes = texCoordSize * 4
        if (hasNormals) {
            // Normals follow the texCoords, so with 2 texCoord floats they start at byte 16 + 8 =
            // 24.
            val normalOffset = 16L + texCoordBytes
            GL33.glEnableVertexAttribArray(3)
            GL33.glVertexAttribPointer(3, 3, GL33.GL_FLOAT, false, stride, normalOffset)

        } else {
            GL33.glDisableVertexAttribArray(3)
        }

        // Upload indices (convert bytes to shorts)
        ensureIndexCapacity(indexCount)
        val shortBuffer = this.indexData!!
        shortBuffer.clear()

        var byteOffset = 0
        for (i in 0 until indexCount) {
            // Each index is 2 bytes. The bytes 0x01 0x02 give 258 when big-endian and 513 when
            // little-endian. indexData must hold indexCount*2 bytes.
            val idx = if (isBigEndian) {
                ((indexData[byteOffset].toInt() and 0xFF) shl 8) or
                (indexData[byteOffset + 1].toInt() and 0xFF)
            } else {
                (indexData[byteOffset].toInt() and 0xFF) or
                ((indexData[byteOffset + 1].toInt() and 0xFF) shl 8)
            }
            // Indices above 32767 wrap to negative shorts, but GL reads them back as unsigned
            // 16-bit.
            shortBuffer.put(idx.toShort())
            byteOffset += 2
        }
        shortBuffer.flip()
        ibo.upload(shortBuffer)

        // Draw!
        GLWrapper.drawElements(
            GL33.GL_TRIANGLES,
            indexCount,
            GL33.GL_UNSIGNED_SHORT,
            0L
        )

        // Cleanup GL state
        GL33.glDisableVertexAttribArray(0)
        GL33.glDisableVertexAttribArray(1)
        GL33.glDisableVertexAttribArray(2)
        GL33.glDisableVertexAttribArray(3)
        vao.unbind()

        if (hasTexture) {
            GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, 0)
        }

        // Update stats
        drawCallsThisFrame++
        trianglesThisFrame += indexCount / 3
    }

    /**
     * Batched textured ground draw. The first call opens the ground batch
     * (shader, per-frame uniforms, GL state, VAO); later calls only push what
     * changed until [closeGroundBatch].
     *
     * @param vertexData Interleaved vertex data, uploaded when [residentVertexVbo] is 0
     * @param stride Stride in bytes between vertices
     * @param texCoordSize Number of texCoord floats
     * @param indexShorts Triangle indices, uploaded when [residentIndexIbo] is 0
     * @param indexCount Number of indices
     * @param textureHandle OpenGL texture handle (0 if no texture)
     * @param textureScale Texture tiling scale factor
     * @param hasNormals Whether the vertices carry normals
     * @param viewProjection Combined view-projection matrix
     * @param colorVboId Separate colour VBO (4 bytes per vertex), or 0
     * @param colorData Colour data to upload when no colour VBO is given, or null for interleaved colours
     * @param water Water parameters for this draw
     */
    fun renderWithModernData(
        vertexData: ByteBuffer,
        stride: Int,
        texCoordSize: Int,
        indexShorts: ShortArray,
        indexCount: Int,
        textureHandle: Int,
        textureScale: Float,
        textureScrollU: Float,
        textureScrollV: Float,
        hasNormals: Boolean,
        viewProjection: Matrix44,
        colorVboId: Int = 0,
        colorData: ByteBuffer? = null,
        combineMode: Int = 0,
        alphaFromVertex: Boolean = false,
        residentVertexVbo: Int = 0,
        residentIndexIbo: Int = 0,
        water: GroundWater = GroundWater.NONE,
    ) {
        if (indexCount == 0) return

        val s = texturedShader ?: return
        val vao = externalVao ?: return
        val ibo = externalIbo ?: return

        val vertexVbo: Int
        // A resident VBO is neither uploaded nor deleted here. The caller owns it.
        if (residentVertexVbo != 0) {
            // Resident VBO: not uploaded here and not owned by us
            vertexVbo = residentVertexVbo
        } else {
            // Staging VBO, uploaded from offset 0
            if (modernVbo == 0) modernVbo = GL33.glGenBuffers()
            vertexVbo = modernVbo
            // glBufferData sends position..limit, so resetting the position uploads the whole
            // buffer even if the caller had read from it.
            vertexData.position(0)
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexVbo)
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, vertexData, GL33.GL_DYNAMIC_DRAW)
        }

        // Open the batch on the first draw
        if (!groundBatchOpen) {
            s.bind()

            // View-projection with its Y row negated (indices 1, 5, 9, 13)
            val vp = viewProjection.elements
            val vpArray = vpScratch
            for (i in 0 until 16) vpArray[i] = vp[i]
            vpArray[1] = -vpArray[1]
            vpArray[5] = -vpArray[5]
            vpArray[9] = -vpArray[9]
            vpArray[13] = -vpArray[13]
            GL33.glUniformMatrix4fv(uTexViewProjectionLocation, false, vpArray)

            // User clip plane; for depth fog also the inverse VP, the viewport
            // and the framebuffer size that reconstruct world positions
            GL33.glUniform4f(uTexClipPlaneLocation, clipPlane[0], clipPlane[1], clipPlane[2], clipPlane[3])
            GLWrapper.uniform1i(uTexDepthFogLocation, if (depthFogTexture != 0) 1 else 0)
            if (depthFogTexture != 0) {
                // The inverse is taken from the flipped matrix the shader actually uses, so depth
                // reconstruction matches what was drawn.
                depthFogInverse.set(vpArray).invert().get(depthFogInverseArray)
                GL33.glUniformMatrix4fv(uTexInvViewProjectionLocation, false, depthFogInverseArray)
                // The viewport is read back at batch open, so a viewport change in the middle of a
                // batch is not seen by depth fog.
                GL33.glGetIntegerv(GL33.GL_VIEWPORT, depthFogViewport)
                GL33.glUniform4f(uTexViewportLocation, depthFogViewport[0].toFloat(), depthFogViewport[1].toFloat(),
                    depthFogViewport[2].toFloat(), depthFogViewport[3].toFloat())
                GL33.glUniform2f(uTexFramebufferSizeLocation, depthFogWidth.toFloat(), depthFogHeight.toFloat())
            }

            // Upload lighting uniforms
            s.setUniform(uTexSunDirectionLocation, legacySunDirX, legacySunDirY, legacySunDirZ)
            s.setUniform("uSunColor", sunColor)
            uploadPointLights(s)
            // The LRU clock advances once per batch, not once per frame, so eviction age is
            // counted in batches.
            shadowFrame++ // LRU clock — bumps once per batch
            uploadShadowUniforms(s)
            // The sun shadow state is uploaded after the overlay uniforms. The overlay enable flag
            // already depends on whether sun shadows replace blob shadows.
            sunShadow?.upload(s)
            s.setUniform(uTexAmbientLocation, ambient)
            s.setUniform(uTexContrastLocation, contrast)
            s.setUniform(uTexSunBrightnessLocation, legacySunBrightness)
            s.setUniform(uTexContrastPosLocation, legacyContrastPos)
            s.setUniform(uTexContrastNegLocation, legacyContrastNeg)
            s.setUniform(uTexTextureLocation, 0)
            s.setUniform("uRawColorDebug", if (RAW_COLOR_DEBUG) 1 else 0)

            // Fog uniforms
            s.setUniform(uTexFogEnabledLocation, if (fogEnabled) 1 else 0)
            s.setUniform(uTexFogStartLocation, fogStart)
            s.setUniform(uTexFogEndLocation, fogEnd)
            s.setUniform(uTexFogColorLocation, fogColor[0], fogColor[1], fogColor[2], fogColor[3])
            // Force the depth, cull and blend state the ground draws need
            GL33.glEnable(GL33.GL_DEPTH_TEST)
            GL33.glDepthFunc(GL33.GL_LEQUAL)
            GL33.glDepthMask(true)
            GL33.glDisable(GL33.GL_CULL_FACE)
            GL33.glColorMask(true, true, true, true)
            GL33.glEnable(GL33.GL_BLEND)
            GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA)

            // Set up vertex attributes once (all tiles share this VAO)
            vao.bind()
            GL33.glEnableVertexAttribArray(0)
            GL33.glEnableVertexAttribArray(1)
            GL33.glEnableVertexAttribArray(2)

            groundBatchOpen = true
            // These hooks let ShaderProgram close this batch when another program binds, which
            // stops the cached state from going stale.
            ShaderProgram.groundPassProgramId = s.programId
            ShaderProgram.releaseGroundPass = releaseAction
            boundVertexVbo = 0
            boundHasNormals = -1
            boundTexture = -1
            boundCombineMode = Int.MIN_VALUE
            boundAlphaFromVertex = null
            boundTextureScale = Float.NaN
            boundTextureScrollU = Float.NaN
            boundTextureScrollV = Float.NaN
            // Force the first water push of the batch
            boundWaterMode = -1
            boundWaterNoise = -1
        }

        // The shadow mapper changed since the uniforms were uploaded
        if (currentShadowMapper !== boundShadowMapper) uploadShadowUniforms(s)

        val texCoordBytes = texCoordSize * 4

        // Attribute pointers — only re-set when VBO or layout changes
        if (vertexVbo != boundVertexVbo || stride != boundStride || texCoordSize != boundTexCoordSize) {
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexVbo)
            GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, stride, 0L)
            GL33.glVertexAttribPointer(2, texCoordSize, GL33.GL_FLOAT, false, stride, 16L)
            // Invalidate normal cache so it gets re-set below
            boundVertexVbo = vertexVbo
            boundStride = stride
            boundTexCoordSize = texCoordSize
            // The normal pointer uses the same VBO and stride, so it is marked stale too.
            boundHasNormals = -1
        }

        // Normal attribute
        val hasNormalsInt = if (hasNormals) 1 else 0
        if (hasNormalsInt != boundHasNormals) {
            s.setUniform(uTexHasNormalsLocation, hasNormalsInt)
            if (hasNormals) {
                // The array buffer is rebound because the colour step of an earlier draw may have
                // left another buffer bound.
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexVbo)
                GL33.glEnableVertexAttribArray(3)
                GL33.glVertexAttribPointer(3, 3, GL33.GL_FLOAT, false, stride, (16L + texCoordBytes))
            } else {
                GL33.glDisableVertexAttribArray(3)
            }
            boundHasNormals = hasNormalsInt
        }

        // Uniforms — only change per material run (consecutive tiles with same texture)
        if (textureScale != boundTextureScale) {
            s.setUniform(uTexTextureScaleLocation, textureScale)
            boundTextureScale = textureScale
        }
        if (textureScrollU != boundTextureScrollU || textureScrollV != boundTextureScrollV) {
            s.setUniform(uTexTextureScrollLocation, textureScrollU, textureScrollV)
            boundTextureScrollU = textureScrollU
            boundTextureScrollV = textureScrollV
        }

        val hasTexture = textureHandle > 0
        // A handle of 0 only sets uHasTexture to 0. The previous texture stays bound on unit 0,
        // but the shader does not sample it.
        if (textureHandle != boundTexture) {
            s.setUniform(uTexHasTextureLocation, if (hasTexture) 1 else 0)
            if (hasTexture) {
                GLWrapper.activeTexture(GL33.GL_TEXTURE0)
                GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, textureHandle)
            }
            boundTexture = textureHandle
        }

        if (combineMode != boundCombineMode) {
            s.setUniform(uTexCombineModeLocation, combineMode)
            boundCombineMode = combineMode
        }
        if (alphaFromVertex != boundAlphaFromVertex) {
            s.setUniform(uTexAlphaFromVertexLocation, if (alphaFromVertex) 1 else 0)
            boundAlphaFromVertex = alphaFromVertex
        }

        // Water params for this draw
        applyWater(water)

        // Colour attribute: a separate colour VBO, uploaded colour data, or
        // the interleaved colours at offset 12
        if (colorVboId != 0) {
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, colorVboId)
            // A separate colour buffer is tightly packed at 4 bytes per vertex, starting at offset
            // 0.
            GL33.glVertexAttribPointer(1, 4, GL33.GL_UNSIGNED_BYTE, true, 4, 0L)
        } else if (colorData != null) {
            if (modernColorVbo == 0) modernColorVbo = GL33.glGenBuffers()
            colorData.position(0)
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, modernColorVbo)
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, colorData, GL33.GL_DYNAMIC_DRAW)
            GL33.glVertexAttribPointer(1, 4, GL33.GL_UNSIGNED_BYTE, true, 4, 0L)
        } else {
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexVbo)
            GL33.glVertexAttribPointer(1, 4, GL33.GL_UNSIGNED_BYTE, true, stride, 12L)
        }

        // Indices: a resident IBO, or upload into the staging IBO
        if (residentIndexIbo != 0) {
            // The element binding is stored in the VAO, which stays bound for the whole batch.
            GL33.glBindBuffer(GL33.GL_ELEMENT_ARRAY_BUFFER, residentIndexIbo)
        } else {
            ensureIndexCapacity(indexCount)
            val shortBuffer = indexData!!
            shortBuffer.clear()
            shortBuffer.put(indexShorts, 0, indexCount)
            shortBuffer.flip()
            ibo.upload(shortBuffer)
            ibo.bind()
        }

        // Single interleaved draw call
        GLWrapper.drawElements(GL33.GL_TRIANGLES, indexCount, GL33.GL_UNSIGNED_SHORT, 0L)

        // Update stats
        drawCallsThisFrame++
        trianglesThisFrame += indexCount / 3
    }

    /**
     * Draw the minimap floor through the textured ground shader with the
     * caller's column-major view-projection: legacy sun lighting, no texture,
     * fog, water, shadow overlay or point lights, and no depth test, depth
     * write or blending. Closes any open ground batch first.
     */
    fun renderMinimapFloor(
        vertexVbo: Int,
        stride: Int,
        texCoordSize: Int,
        hasNormals: Boolean,
        indexShorts: ShortArray,
        indexCount: Int,
        vpColMajor: FloatArray,
    ) {
        // Nothing is drawn without indices or a vertex buffer. Any open batch is left untouched.
        if (indexCount == 0 || vertexVbo == 0) return
        val s = texturedShader ?: return
        val vao = externalVao ?: return
        val ibo = externalIbo ?: return

        // We rebind VAO + shader below
        closeGroundBatch()

        s.bind()
        // Caller-supplied VP (column-major)
        GL33.glUniformMatrix4fv(uTexViewProjectionLocation, false, vpColMajor)

        // Lighting
        s.setUniform(uTexSunDirectionLocation, legacySunDirX, legacySunDirY, legacySunDirZ)
        s.setUniform("uSunColor", sunColor)
        s.setUniform(uTexSunBrightnessLocation, legacySunBrightness)
        s.setUniform(uTexContrastPosLocation, legacyContrastPos)
        s.setUniform(uTexContrastNegLocation, legacyContrastNeg)
        s.setUniform(uTexHasNormalsLocation, if (hasNormals) 1 else 0)

        // Untextured material, no fog
        s.setUniform(uTexHasTextureLocation, 0)
        s.setUniform(uTexCombineModeLocation, 0)
        s.setUniform(uTexTextureScaleLocation, 1.0f)
        s.setUniform(uTexTextureScrollLocation, 0.0f, 0.0f)
        s.setUniform(uTexFogEnabledLocation, 0)
        s.setUniform("uRawColorDebug", 0)
        // No water / ground shadow / point lights on the minimap plane.
        GLWrapper.uniform1i(uTexWaterModeLocation, 0)
        val seLoc = s.getUniformLocation("uGroundShadowEnabled"); if (seLoc >= 0) GLWrapper.uniform1i(seLoc, 0)
        val plLoc = s.getUniformLocation("uPointLightCount"); if (plLoc >= 0) GLWrapper.uniform1i(plLoc, 0)

        // No depth test/write, no blending, no culling
        GL33.glDisable(GL33.GL_DEPTH_TEST)
        GL33.glDepthMask(false)
        GL33.glDisable(GL33.GL_BLEND)
        GL33.glDisable(GL33.GL_CULL_FACE)
        GL33.glColorMask(true, true, true, true)

        vao.bind()

        // Interleaved attributes: position, colour, texCoord (+ normal)
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexVbo)
        GL33.glEnableVertexAttribArray(0)
        GL33.glEnableVertexAttribArray(1)
        GL33.glEnableVertexAttribArray(2)
        GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, stride, 0L)
        GL33.glVertexAttribPointer(1, 4, GL33.GL_UNSIGNED_BYTE, true, stride, 12L)
        GL33.glVertexAttribPointer(2, texCoordSize, GL33.GL_FLOAT, false, stride, 16L)
        if (hasNormals) {
            GL33.glEnableVertexAttribArray(3)
            GL33.glVertexAttribPointer(3, 3, GL33.GL_FLOAT, false, stride, 16L + texCoordSize * 4L)
        } else {
            GL33.glDisableVertexAttribArray(3)
        }

        // Upload the indices into the staging IBO and draw
        ensureIndexCapacity(indexCount)
        val sb = indexData!!
        sb.clear()
        sb.put(indexShorts, 0, indexCount)
        sb.flip()
        ibo.upload(sb)
        ibo.bind()
        GLWrapper.drawElements(GL33.GL_TRIANGLES, indexCount, GL33.GL_UNSIGNED_SHORT, 0L)

        // Restore depth writes and invalidate the batch caches
        vao.unbind()
        s.unbind()
        // Only the depth mask is restored. Depth test and blending stay off until the next batch
        // opens and enables them.
        GL33.glDepthMask(true)
        boundVertexVbo = 0
        boundHasNormals = -1
        boundTexture = -1
        boundCombineMode = Int.MIN_VALUE
        boundAlphaFromVertex = null
        boundTextureScale = Float.NaN
        boundTextureScrollU = Float.NaN
        boundTextureScrollV = Float.NaN
        // Clearing the bound mapper makes the next batch upload the shadow uniforms again, after
        // the enable flag was set to 0 above.
        boundShadowMapper = null
    }

    /**
     * Cleanup resources.
     */
    fun destroy() {
        // Buffers are deleted only if they were ever created, and the IDs are zeroed so a later
        // draw regenerates them.
        if (modernVbo != 0) { GL33.glDeleteBuffers(modernVbo); modernVbo = 0 }
        if (modernColorVbo != 0) { GL33.glDeleteBuffers(modernColorVbo); modernColorVbo = 0 }
        shader?.destroy()
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()
        texturedShader?.destroy()
        externalVao?.destroy()
        externalIbo?.destroy()

        vertexData?.let { MemoryUtil.memFree(it) }
        indexData?.let { MemoryUtil.memFree(it) }
        // The scratch buffer was allocated off-heap with memAlloc, so it must be freed explicitly.
        shadowUploadScratch?.let { MemoryUtil.memFree(it) }
        shadowUploadScratch = null
        // Delete every shadow overlay texture
        for (e in shadowEntries.values) if (e.tex != 0) GL33.glDeleteTextures(e.tex)
        shadowEntries.clear()
        currentShadowMapper = null
        boundShadowMapper = null

        shader = null
        vao = null
        vbo = null
        ibo = null
        texturedShader = null
        externalVao = null
        externalIbo = null
        vertexData = null
        indexData = null
        // After this, initialize() can rebuild everything.
        isInitialized = false
    }

    // ================================
    // PRIVATE METHODS
    // ================================

    private fun setLightingUniforms() {
        val s = shader ?: return
        s.setUniform(uSunDirectionLocation, sunDirection.x, sunDirection.y, sunDirection.z)
        s.setUniform("uSunColor", sunColor)
        uploadPointLights(s)
        // Running the overlay sync on the plain shader's path also bumps the bound mapper, which
        // the batch path compares against.
        uploadShadowUniforms(s)
        s.setUniform(uAmbientLocation, ambient)
        s.setUniform(uContrastLocation, contrast)
    }

    private fun setFogUniforms() {
        val s = shader ?: return
        s.setUniform(uFogEnabledLocation, if (fogEnabled) 1 else 0)
        s.setUniform(uFogStartLocation, fogStart)
        s.setUniform(uFogEndLocation, fogEnd)
        s.setUniform(uFogColorLocation, fogColor[0], fogColor[1], fogColor[2], fogColor[3])
    }

    private fun setShadowUniforms() {
        val s = shader ?: return
        s.setUniform(uShadowEnabledLocation, if (shadowEnabled) 1 else 0)

        if (shadowEnabled) {
            s.setUniform("uShadowMatrix", shadowMatrix)
            // The shadow map lives on unit 1, separate from the overlay (4), water (5) and depth
            // (6) units.
            s.setUniform(uShadowMapLocation, 1) // Use texture unit 1
            s.setUniform(uShadowBiasLocation, shadowBias)
            s.setUniform(uShadowIntensityLocation, shadowIntensity)
            GLWrapper.uniform2f(uShadowMapSizeLocation, shadowMapSize, shadowMapSize)

            GLWrapper.activeTexture(GL33.GL_TEXTURE1)
            GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, shadowMapTextureId)
            GLWrapper.activeTexture(GL33.GL_TEXTURE0)
        }
    }

    private fun ensureVertexCapacity(vertexCount: Int) {
        // For example, 70,000 vertices need 1,960,000 bytes. That exceeds the default 1,835,008,
        // so the buffer grows to 2,940,000 bytes.
        val requiredBytes = vertexCount * BYTES_PER_VERTEX
        // Growing drops the old contents. Callers clear and refill the buffer after ensuring
        // capacity.
        if (vertexData == null || requiredBytes > vertexData!!.capacity()) {
            vertexData?.let { MemoryUtil.memFree(it) }
            val newCapacity = (requiredBytes * 1.5).toInt().coerceAtLeast(DEFAULT_VERTEX_CAPACITY * BYTES_PER_VERTEX)
            vertexData = MemoryUtil.memAlloc(newCapacity)  // bytes
        }
    }

    private fun ensureIndexCapacity(indexCount: Int) {
        if (indexData == null || indexCount > indexData!!.capacity()) {
            indexData?.let { MemoryUtil.memFree(it) }
            // The capacity is counted in shorts. For example, 200,000 indices grow the buffer to
            // 300,000, and the default 131,072 is the floor.
            val newCapacity = (indexCount * 1.5).toInt().coerceAtLeast(DEFAULT_INDEX_CAPACITY)
            indexData = MemoryUtil.memAllocShort(newCapacity)
        }
    }

}

/** Debug switch: -Drender.groundcolor=raw (case-insensitive). */
private val RAW_COLOR_DEBUG = System.getProperty("render.groundcolor")
        ?.equals("raw", ignoreCase = true) ?: false

/**
 * Masks the low 7 bits of every byte lane, so adding it to a lane carries into bit 7 only when
 * those bits are nonzero, and never carries into the next lane.
 */
private const val SHADOW_LO7 = 0x7f7f7f7f7f7f7f7fL
private val SHADOW_HI = -0x7f7f7f7f7f7f7f80L // 0x80 in every byte lane
private const val SHADOW_68 = 0x4444444444444444L // 68 in every byte lane
private val NATIVE_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN

/** 1 in the low bit of every byte lane of [v] that is nonzero, 0 elsewhere. */
private fun nonZeroLanes(v: Long): Long =
    ((((v and SHADOW_LO7) + SHADOW_LO7) or v) and SHADOW_HI) ushr 7

/** Shadow value of one texel: 68 if solid, otherwise 17 per solid 4-neighbour. */
private fun shadowTexel(d: ByteArray, i: Int, x: Int, y: Int, w: Int, h: Int): Int {
    // A solid texel always yields 68 (4 * 17), whatever its neighbours are.
    if (d[i].toInt() != 0) return 68
    var n = 0
    if (x > 0 && d[i - 1].toInt() != 0) n++
    if (x < w - 1 && d[i + 1].toInt() != 0) n++
    if (y > 0 && d[i - w].toInt() != 0) n++
    if (y < h - 1 && d[i + w].toInt() != 0) n++
    return n * 17
}

/**
 * Writes one shadow byte per texel of [x0, x1) x [y0, y1) to native memory at [out]:
 * 68 for solid texels, otherwise 17 per solid 4-neighbour. Interior rows are
 * processed 8 texels at a time (one byte lane per texel).
 */
fun deriveShadowOverlay(data: ByteArray, w: Int, h: Int, x0: Int, y0: Int, x1: Int, y1: Int, out: Long, scratch: ShadowDeriveScratch) {
    // Little-endian reads put the byte at the lowest address in the lowest lane, so lane k of a
    // word is texel x + k.
    val src = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val xs = if (x0 == 0) 1 else x0 // column 0 has no west neighbour; it goes through shadowTexel
    // A word starting at x covers x..x+7 and reads byte x+8 as its east neighbour, so it must
    // start at or before min(x1, w-1) - 8. For example, with w = 20 and x1 = 20, lastX = 11, and
    // xs = 1 gives words = 2, covering columns 1 to 16.
    val lastX = minOf(x1, w - 1) - 8
    val words = if (xs <= lastX) (lastX - xs) / 8 + 1 else 0
    // per word: one nonzero flag per byte lane, for the rows above, at and below y
    if (scratch.up.size < words) {
        // Grows only when too small. Existing slots are reused across calls, and only the first
        // [words] entries are read.
        scratch.up = LongArray(words); scratch.mid = LongArray(words); scratch.down = LongArray(words)
    }
    var up = scratch.up; var mid = scratch.mid; var down = scratch.down // rotate 3 row slots
    var primed = false; var o = out
    for (y in y0 until y1) {
        val row = y * w
        var x = x0
        // The word path needs both a row above and a row below, so it skips the first and last
        // rows.
        if (words > 0 && y in 1..<h - 1) {
            if (x == 0) { MemoryUtil.memPutByte(o++, shadowTexel(data, row, 0, y, w, h).toByte()); x = 1 }
            // After a fallback row or on the first row, the rows above and at y must be loaded
            // before the rotation can supply them.
            if (!primed) {
                var s = row + xs
                for (p in 0 until words) { up[p] = nonZeroLanes(src.getLong(s - w)); mid[p] = nonZeroLanes(src.getLong(s)); s += 8 }
                primed = true
            }
            // The byte at xs-1 is always in range because xs is at least 1.
            var carry = if (data[row + xs - 1].toInt() != 0) 1L else 0L // west-of-word column [x-1]
            var s = row + xs
            val last = words - 1
            for (p in 0 until words) {
                down[p] = nonZeroLanes(src.getLong(s + w)); val c = mid[p]
                // east neighbour of lane 7: low lane of the next word, or one byte read past the last word
                val next = if (p < last) mid[p + 1] else (if (data[s + 8].toInt() != 0) 1L else 0L)
                // Each lane adds the west, east, north and south flags of its texel. Every flag is
                // 0 or 1, so a lane sum is at most 4 and nothing carries between lanes.
                val n = ((c shl 8) or carry) + ((c ushr 8) or (next shl 56)) + up[p] + down[p]
                // Flags are 0 or 1, so multiplying by 255 turns each solid lane into 0xFF and
                // leaves empty lanes at 0, which gives a per-lane select mask.
                val cm = c * 255 // counts are at most 4, so n * 17 stays within each lane; cm is 0xFF in solid lanes
                val v = (cm and SHADOW_68) or (cm.inv() and (n * 17L))
                // Lane 0 must land at the lowest address, so the word is byte-swapped on
                // big-endian hosts.
                MemoryUtil.memPutLong(o, if (NATIVE_BIG_ENDIAN) java.lang.Long.reverseBytes(v) else v)
                o += 8; carry = c ushr 56; s += 8
            }
            // rotate: the row below becomes the current one, the old upper slot is reused
            val t = up; up = mid; mid = down; down = t
            // Any remaining columns, east of the last word, are finished by the per-texel loop
            // below.
            x += words * 8
        } else primed = false // edge rows or too narrow: per-texel path, re-prime afterwards
        while (x < x1) { MemoryUtil.memPutByte(o++, shadowTexel(data, row + x, x, y, w, h).toByte()); x++ }
    }
}
