package com.allabex.game.runetek5.graphics.modern.grass

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import com.allabex.game.runetek5.sanctum.SanctumGrass
import com.allabex.game.runetek5.scene.AsyncMapLoader
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33
import kotlin.math.max
import kotlin.math.min

/**
 * Draws instanced grass blades over the current region.
 *
 * When a region's map has been parsed, a [Field] is built from it: the corner
 * heights, a per-tile tint taken from the floor underlay and overlay types,
 * and the per-tile cover masks and heights that [GrassLocs] marked. The field
 * becomes live at the region swap and is uploaded as three textures that the
 * blade shader samples.
 */
class GrassRenderer {

    /** Per-frame inputs set by the owner before the world draw. */
    class Frame {
        /** The clip-from-world matrix. */
        @JvmField val viewProjection = FloatArray(16)

        /** Camera position, sent as `uCamera`. */
        @JvmField var cameraX: Float = 0f
        @JvmField var cameraY: Float = 0f
        @JvmField var cameraZ: Float = 0f

        /**
         * Where the grass rings are centred. `NaN` falls back to the camera.
         */
        @JvmField var playerX: Float = Float.NaN
        @JvmField var playerZ: Float = Float.NaN

        /** Sun lighting for the blades. */
        @JvmField val sunDirection = floatArrayOf(0f, -1f, 0f)
        @JvmField val sunColour = floatArrayOf(1f, 1f, 1f)
        @JvmField var ambient: Float = 0.5f

        @JvmField var fogEnabled: Boolean = false
        @JvmField var fogStart: Float = 0f
        @JvmField var fogEnd: Float = 1f
        @JvmField var fogColour: Int = 0
    }

    /**
     * @param width tiles along X
     * @param length tiles along Z
     * @param heights `(width + 1) * (length + 1)` corner heights, row-major:
     * corner `(x, z)` at `z * (width + 1) + x`.
     * @param tiles `width * length`, four bytes a tile: the tint RGB averaged
     * over the covered neighbouring tiles, and the blade-height code
     * (0 where the tile has no cover).
     * @param masks `width * length`, four ints a tile: the low and high halves
     * of the cover mask, the density code, and an unused zero.
     */
    private class Field(
        val width: Int,
        val length: Int,
        val heights: FloatArray,
        val tiles: ByteArray,
        val masks: IntArray
    )

    @JvmField
    val frame: Frame = Frame()

    private val leaves = FallingLeaves()

    /** A build waiting to become the live field. */
    @Volatile private var loaderBuilding: Field? = null

    @Volatile private var otherBuilding: Field? = null

    /** The field on screen. */
    private var live: Field? = null

    /** The dimensions the textures were last uploaded at. */
    private var fieldWidth = 0
    private var fieldLength = 0

    private var heightTexture = 0
    private var tileTexture = 0
    private var maskTexture = 0

    /** Empty vertex array bound for the instanced draws. */
    private var vao: Int = 0
    private var program: ShaderProgram? = null
    private var shadowProgram: ShaderProgram? = null
    private var failed: Boolean = false

    private var uploaded: Field? = null

    /** The tile the rings are centred on, set in [bindCommon]. */
    private var centreTileX = 0
    private var centreTileZ = 0

    private var savedDepthTest = false
    private var savedDepthMask = false
    private var savedDepthFunc = 0
    private var savedCull = false
    private var savedBlend = false

    // -------------------------------------------------------------------
    // Region lifecycle. A build made on the loader thread lands in
    // [loaderBuilding], a build made on any other thread in [otherBuilding];
    // [onRegionSwap] takes the one matching how the region is being
    // finalized.
    // -------------------------------------------------------------------

    /**
     * Called as a region build starts: takes and drops any marks left over
     * from an earlier build.
     */
    fun onRegionBuildStart() {
        // Taking the marks here clears anything left from a previous build, so those marks cannot
        // leak into this region.
        AsyncMapLoader.checkpoint(2)
        GrassLocs.takeMarks()
    }

    /**
     * Called once the map has been parsed: builds the new region's grass so it
     * is ready for the next swap.
     */
    fun onRegionReady(
        width: Int,
        length: Int,
        heights: Array<IntArray>,
        underlays: Array<ByteArray>,
        overlays: Array<ByteArray>,
        shapes: Array<ByteArray>,
        worldX: Int,
        worldY: Int
    ) {
        AsyncMapLoader.checkpoint(3)
        // The marks gathered since the build started are consumed here, so each set feeds exactly
        // one field.
        val marks = GrassLocs.takeMarks()
        val field: Field? = try {
            build(width, length, heights, underlays, overlays, shapes, marks, worldX, worldY)
        } catch (e: Exception) {
            // When the build fails, null is stored, so the next matching swap keeps the previous
            // live field.
            System.err.println("[Grass] region build failed: $e")
            null
        }
        if (AsyncMapLoader.isLoaderThread()) {
            loaderBuilding = field
        } else {
            otherBuilding = field
        }
    }

    fun onRegionSwap() {
        // While the loader task is finalizing, the swap takes the loader thread's build; any other
        // swap takes the build made elsewhere. Each slot is cleared as it is taken, so a build is
        // swapped in at most once.
        val finishing =
            Resource.mapRegionLoaderTask?.state ===
            AsyncMapLoader.State.FINALIZING
        val next = if (finishing) loaderBuilding else otherBuilding
        if (finishing) loaderBuilding = null else otherBuilding = null
        // With no build waiting, the current live field stays on screen.
        if (next == null) return
        live = next
    }

    /**
     * Drops any build the loader thread has finished but not yet swapped in.
     */
    fun discardLoaderBuild() {
        // Only the loader slot is cleared. A build made on another thread is kept until its swap.
        loaderBuilding = null
    }

    /**
     * Compiles and binds the shaders ahead of play; returns how many programs
     * were warmed, the falling leaves' included.
     */
    fun warmUp(): Int {
        var programs = 0
        // Warm-up compiles only once, and not after a failure. compile sets failed on error, so a
        // failed program is never retried, either here or in draw.
        if (!failed && program == null) {
            compile()
            val grass = program
            val shadow = shadowProgram
            if (grass != null) { grass.bind(); grass.unbind(); programs++ }
            if (shadow != null) { shadow.bind(); shadow.unbind(); programs++ }
        }
        return programs + leaves.warmUp()
    }

    fun draw(shadow: SunShadowState?) {
        val field = live ?: return
        val grass = if (SceneEffectSettings.grass && !failed)
            // After a compile failure, failed stays true. Grass is then skipped every frame from
            // then on, with no further recompile attempts.
            program ?: compile() else null
        // The falling leaves can draw even when grass is switched off or its shaders failed. In
        // that case only the height texture and vertex array are bound for them.
        val falling = leaves.ready(frame)
        if (grass == null && !falling) return
        // Upload happens before any state is saved, so the texture binds it makes are not covered
        // by endState. It ends with texture 0 bound.
        upload(field)
        val camera = frame
        beginState()
        if (grass != null) {
            grass.bind()
            bindCommon(grass, camera)
            grass.setUniform("uSunDirection", camera.sunDirection[0], camera.sunDirection[1], camera.sunDirection[2])
            grass.setUniform("uSunColour", camera.sunColour[0], camera.sunColour[1], camera.sunColour[2])
            grass.setUniform("uAmbient", camera.ambient)
            grass.setUniform("uFogEnabled", if (camera.fogEnabled) 1 else 0)
            grass.setUniform("uFogStart", camera.fogStart)
            grass.setUniform("uFogEnd", camera.fogEnd)
            grass.setUniform(
                "uFogColour",
                ((camera.fogColour shr 16) and 0xFF) / 255f,
                ((camera.fogColour shr 8) and 0xFF) / 255f,
                (camera.fogColour and 0xFF) / 255f)
            // Without a shadow state, the strength is set to 0, so the shader's sun-shadow term is
            // switched off.
            if (shadow != null) shadow.upload(grass) else
                grass.setUniform("uSunShadowStrength", 0f)
            // Dense ring out to NEAR_RADIUS tiles, sparse ring beyond it out
            // to the configured range.
            val range = SceneEffectSettings.grassRangeTiles.coerceIn(8f, 96f)
            rings(grass, NEAR_RADIUS.coerceAtMost(range.toInt()), range)
            grass.unbind()
        } else {
            // The falling leaves alone still need the height texture and the
            // vertex array.
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + HEIGHT_UNIT)
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, heightTexture)
            GL33.glActiveTexture(GL33.GL_TEXTURE0)
            GL33.glBindVertexArray(vertexArray())
        }
        if (falling) {
            leaves.draw(camera, HEIGHT_UNIT, fieldWidth, fieldLength, shadow)
        }
        endState()
    }

    fun drawShadow(lightViewProjection: FloatArray) {
        if (!SceneEffectSettings.grass || !SceneEffectSettings.grassShadows
            || failed) return
        val field = live ?: return
        val grass = shadowProgram ?: return
        upload(field)
        grass.bind()
        bindCommon(grass, frame)
        // This call must follow bindCommon, because bindCommon sets uViewProjection from the
        // camera. The light's matrix overwrites that value here.
        GL33.glUniformMatrix4fv(
            grass.getUniformLocation("uViewProjection"), false, lightViewProjection)
        beginState()
        // Shadows are cast only by the near SHADOW_RADIUS tiles.
        ring(grass, 0, SHADOW_RADIUS,
            SHADOW_RADIUS * TILE.toFloat(),
            NEAR_BLADES, SPARSE_BLADES,
            SHADOW_RADIUS * TILE.toFloat())
        endState()
        grass.unbind()
    }

    fun release() {
        leaves.release()
        // The programs and textures are deleted, and the handles and uploaded are reset to 0 and
        // null. After this, the next draw regenerates the textures and re-uploads the live field.
        program?.let { GL33.glDeleteProgram(it.id) }
        shadowProgram?.let { GL33.glDeleteProgram(it.id) }
        program = null
        shadowProgram = null
        if (heightTexture != 0) GL33.glDeleteTextures(heightTexture)
        if (tileTexture != 0) GL33.glDeleteTextures(tileTexture)
        if (maskTexture != 0) GL33.glDeleteTextures(maskTexture)
        if (vao != 0) GL33.glDeleteVertexArrays(vao)
        heightTexture = 0
        tileTexture = 0
        maskTexture = 0
        vao = 0
        fieldWidth = 0
        fieldLength = 0
        uploaded = null
    }

    private fun compile(): ShaderProgram? {
        return try {
            val shader = ShaderProgram.createFromResources(
                "/shaders/grass.vert", "/shaders/grass.frag")
            // The shadow program is optional: without it the grass still draws,
            // it just casts no shadows.
            shadowProgram = try {
                ShaderProgram.createFromResources(
                    "/shaders/grassShadow.vert", "/shaders/grassShadow.frag")
            } catch (e: Exception) {
                System.err.println("[Grass] shadow shader unavailable: " + e.message)
                null
            }
            program = shader
            println("[Grass] blades ready")
            shader
        } catch (e: Exception) {
            System.err.println("[Grass] shader compile failed: " + e.message)
            failed = true
            null
        }
    }

    private fun vertexArray(): Int {
        if (vao == 0) vao = GL33.glGenVertexArrays()
        return vao
    }

    private fun upload(field: Field) {
        // Re-upload only when the live field object changes. A swap always brings a new Field, so
        // textures are rebuilt once per region rather than once per frame.
        if (uploaded === field) return
        if (heightTexture == 0) heightTexture = GL33.glGenTextures()
        if (tileTexture == 0) tileTexture = GL33.glGenTextures()
        if (maskTexture == 0) maskTexture = GL33.glGenTextures()
        val heights = BufferUtils.createFloatBuffer(field.heights.size)
            .put(field.heights).flip()
        // The alignment is saved here and restored after the three uploads, so other texture
        // uploads keep whatever setting they expect.
        val pack = GL33.glGetInteger(GL33.GL_UNPACK_ALIGNMENT)
        // Every row here is a whole number of 4-byte texels: R32F, RGBA8 and RGBA32UI are 4, 4 and
        // 16 bytes. An alignment of 4 therefore adds no row padding. For example, width 64 gives
        // height rows of 65 floats, which is 260 bytes.
        GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 4)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, heightTexture)
        // The height texture holds corners, so it is one texel wider and longer than the tile
        // textures.
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_R32F, field.width + 1, field.length + 1,
            0, GL33.GL_RED, GL33.GL_FLOAT, heights)
        nearest()
        val tiles = BufferUtils.createByteBuffer(field.tiles.size)
            .put(field.tiles).flip()
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, tileTexture)
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, field.width, field.length,
            0, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, tiles)
        nearest()
        val masks = BufferUtils.createIntBuffer(field.masks.size)
            .put(field.masks).flip()
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, maskTexture)
        // The mask texture uses an integer format so the shader reads the exact 32-bit mask halves
        // and density codes without normalisation.
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA32UI, field.width, field.length,
            0, GL33.GL_RGBA_INTEGER, GL33.GL_UNSIGNED_INT, masks)
        nearest()
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0)
        GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, pack)
        fieldWidth = field.width
        fieldLength = field.length
        uploaded = field
    }

    private fun nearest() {
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST)
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST)
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE)
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE)
    }

    private fun bindCommon(grass: ShaderProgram, camera: Frame) {
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + HEIGHT_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, heightTexture)
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + TILE_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, tileTexture)
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + MASK_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, maskTexture)
        GL33.glActiveTexture(GL33.GL_TEXTURE0)

        grass.setUniform("uHeights", HEIGHT_UNIT)
        grass.setUniform("uTiles", TILE_UNIT)
        grass.setUniform("uMasks", MASK_UNIT)
        GL33.glUniformMatrix4fv(
            grass.getUniformLocation("uViewProjection"), false, camera.viewProjection)
        GL33.glUniform2i(
            grass.getUniformLocation("uFieldSize"), fieldWidth, fieldLength)
        grass.setUniform("uCamera", camera.cameraX, camera.cameraY, camera.cameraZ)
        // The rings centre on the player; NaN means "no player" and falls back
        // to the camera.
        val cx = if (camera.playerX.isNaN()) camera.cameraX else camera.playerX
        val cz = if (camera.playerZ.isNaN()) camera.cameraZ else camera.playerZ
        // Without a player, a far-away position is sent instead of NaN.
        grass.setUniform("uPlayer",
            if (camera.playerX.isNaN()) 1e9f else camera.playerX,
            if (camera.playerZ.isNaN()) 1e9f else camera.playerZ)
        // floorDiv rounds toward negative infinity after the position is truncated to an int. For
        // example, -100 gives tile -1, not 0.
        centreTileX = Math.floorDiv(cx.toInt(), TILE)
        centreTileZ = Math.floorDiv(cz.toInt(), TILE)
        GL33.glUniform2i(
            grass.getUniformLocation("uCentreTile"), centreTileX, centreTileZ)
        grass.setUniform("uDensity",
            SceneEffectSettings.grassDensity.coerceIn(0f, 2f))
        grass.setUniform("uSeconds", windSeconds())
        grass.setUniform("uWind", SceneEffectSettings.wind.coerceIn(0f, 4f))
        grass.setUniform("uHeightScale",
            SceneEffectSettings.grassHeight.coerceIn(0.2f, 2f))
        grass.setUniform("uCameraClear", SanctumGrass.cameraClearance())
        GL33.glBindVertexArray(vertexArray())
    }

    /**
     * Near carpet, then a thinned far band. The far ring's hole is the near
     * radius, so the two rings meet without a gap, and it draws fewer blades
     * per tile.
     */
    private fun rings(grass: ShaderProgram, near: Int, range: Float) {
        ring(grass, 0, near, range * TILE, NEAR_BLADES, SPARSE_BLADES, near * TILE.toFloat())
        // The range is truncated to whole tiles for the far ring. For example, 40.7 gives a far
        // radius of 40, while uRange still receives the unrounded 40.7 * 512.
        val far = range.toInt()
        if (far > near) {
            ring(grass, near, far, range * TILE, SPARSE_BLADES, SPARSE_BLADES, near * TILE.toFloat())
        }
    }

    private fun ring(grass: ShaderProgram, hole: Int, radius: Int, rangeUnits: Float,
                      blades: Int, sparse: Int, nearUnits: Float) {
        val size = radius * 2
        GL33.glUniform2i(
            grass.getUniformLocation("uRingOrigin"),
            centreTileX - radius, centreTileZ - radius)
        grass.setUniform("uRingSize", size)
        grass.setUniform("uBlades", blades)
        // Half-side in tiles of the square left to the inner ring.
        grass.setUniform("uHoleHalf", hole)
        grass.setUniform("uRange", rangeUnits)
        grass.setUniform("uNearRange", nearUnits)
        grass.setUniform("uSparseBlades", sparse)
        // There is one instance per blade across the whole square, including the hole. For
        // example, the near ring at radius 18 is 36 * 36 * 56 = 72,576 instances.
        GL33.glDrawArraysInstanced(GL33.GL_TRIANGLE_STRIP, 0, BLADE_VERTICES, size * size * blades)
    }

    private fun beginState() {
        savedDepthTest = GL33.glIsEnabled(GL33.GL_DEPTH_TEST)
        savedDepthMask = GL33.glGetBoolean(GL33.GL_DEPTH_WRITEMASK)
        savedDepthFunc = GL33.glGetInteger(GL33.GL_DEPTH_FUNC)
        savedCull = GL33.glIsEnabled(GL33.GL_CULL_FACE)
        savedBlend = GL33.glIsEnabled(GL33.GL_BLEND)
        GL33.glEnable(GL33.GL_DEPTH_TEST)
        GL33.glDepthFunc(GL33.GL_LEQUAL)
        // Blades write depth.
        GL33.glDepthMask(true)
        // Blades are drawn two-sided and opaque.
        GL33.glDisable(GL33.GL_CULL_FACE)
        GL33.glDisable(GL33.GL_BLEND)
    }

    private fun endState() {
        GL33.glBindVertexArray(0)
        // beginState always enables depth testing and always disables culling and blending.
        // Restoring them only needs the opposite call when the saved state differed.
        if (!savedDepthTest) GL33.glDisable(GL33.GL_DEPTH_TEST)
        GL33.glDepthMask(savedDepthMask)
        GL33.glDepthFunc(savedDepthFunc)
        if (savedCull) GL33.glEnable(GL33.GL_CULL_FACE)
        if (savedBlend) GL33.glEnable(GL33.GL_BLEND)
        // Units 12 to 14 are cleared so these textures do not stay bound for later draws. Unit 0
        // is left active, as it was at entry.
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + HEIGHT_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0)
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + TILE_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0)
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + MASK_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0)
        GL33.glActiveTexture(GL33.GL_TEXTURE0)
    }

    /** @param marks the cover masks and heights taken from [GrassLocs], or null */
    private fun build(
        width: Int, length: Int,
        heights: Array<IntArray>,
        underlays: Array<ByteArray>,
        overlays: Array<ByteArray>,
        shapes: Array<ByteArray>,
        marks: GrassLocs.Marks?,
        worldX: Int, worldY: Int
    ): Field {
        val heightsOut = FloatArray((width + 1) * (length + 1))
        for (z in 0..length) {
            for (x in 0..width) {
                // The source arrays are indexed [x][z], but the output is row-major by z. Indices
                // past the last row or column reuse the edge value, which fills the extra corner
                // row and column at x = width and z = length. Missing data reads as 0.
                val row = heights.getOrNull(minOf(x, heights.size - 1))
                val h = row?.getOrNull(minOf(z, row.size - 1)) ?: 0
                heightsOut[z * (width + 1) + x] = h.toFloat()
            }
        }

        // One tint buffer read by both passes below: the colour smoothing
        // averages the same floor colours the tiles were given.
        val surface = IntArray(width * length)
        val marked = LongArray(width * length)
        val stance = IntArray(width * length)
        val density = IntArray(width * length)
        val flu = TypeLists.FLU
        val flo = TypeLists.FLO
        for (x in 0 until width) {
            for (z in 0 until length) {
                val underlay = ((underlays.getOrNull(x)?.getOrNull(z) ?: 0)).toInt() and 0xFF
                val overlay = ((overlays.getOrNull(x)?.getOrNull(z) ?: 0)).toInt() and 0xFF
                val shape = ((shapes.getOrNull(x)?.getOrNull(z) ?: 0)).toInt()
                var tint = DEFAULT_TINT
                if (underlay != 0 && flu != null) {
                    // Floor type ids are one-based here: 0 means no underlay, so id n is list
                    // entry n - 1.
                    val type = flu.list(underlay - 1)
                    // A tint from [SanctumGrass] overrides the floor colour.
                    val region = SanctumGrass.tint(type.texture)
                    tint = if (region != null) region
                        // Known grass textures and untextured green floors
                        // keep their own colour; anything else is pulled
                        // toward the default tint.
                        else if (type.texture in GRASS_TEXTURES
                            || (type.texture < 0 && isGreen(type.rgb))) type.rgb
                        else mix(type.rgb, DEFAULT_TINT)
                }
                // Only unshaped tiles take their overlay into account. An
                // overlay that is neither a grass texture nor a listed grass
                // overlay pulls the tint toward the default once more.
                if (overlay != 0 && flo != null && shape == 0) {
                    val type = flo.list(overlay - 1)
                    // Overlay ids are compared one-based-minus-one, matching the list index used
                    // just above.
                    if (type.texture !in GRASS_TEXTURES
                        && overlay - 1 !in GRASS_OVERLAYS) tint = mix(tint, DEFAULT_TINT)
                }
                val ti = z * width + x
                // The mark maps are keyed by x * 4096 + z. For example, tile (3, 10) is key 12298.
                // This key only stays unique while length is below MARK_STRIDE.
                val key = x * MARK_STRIDE + z
                surface[ti] = tint
                // A mask of 0 means the tile has no cover. The smoothing pass below skips such
                // tiles, and their blade-height code is 0.
                marked[ti] = marks?.masks?.get(key) ?: 0L
                // Lawn tiles read the plain heights, all others the regular ones.
                run {
                    // Tiles inside a FaladorGrass area read their stance from plainHeights, and
                    // all other tiles read it from heights. A missing map or key gives 0.
                    val lawn = FaladorGrass.contains(worldX + x, worldY + z)
                    val heights = if (lawn) marks?.plainHeights else marks?.heights
                    stance[ti] = heights?.get(key) ?: 0
                }
                density[ti] = FaladorGrass.densityCode(worldX + x, worldY + z)
            }
        }

        // Each tile's colour is the average of the covered tiles around it;
        // the alpha byte holds the blade-height code.
        val smoothed = ByteArray(width * length * 4)
        val masks = IntArray(width * length * 4)
        for (z in 0 until length) {
            for (x in 0 until width) {
                var sr = 0; var sg = 0; var sb = 0; var n = 0
                for (dz in -1..1) {
                    for (dx in -1..1) {
                        val nx = x + dx; val nz = z + dz
                        if (nx < 0 || nz < 0 || nx >= width || nz >= length) continue
                        if (marked[nz * width + nx] == 0L) continue
                        sr += (surface[nz * width + nx] shr 16) and 0xFF
                        sg += (surface[nz * width + nx] shr 8) and 0xFF
                        sb += surface[nz * width + nx] and 0xFF
                        n++
                    }
                }
                val i = z * width + x
                val o = i * 4
                // Average over only the covered tiles; a tile with no covered
                // neighbour keeps its own colour.
                smoothed[o    ] = (if (n > 0) sr / n else (surface[i] shr 16) and 0xFF).toByte()
                smoothed[o + 1] = (if (n > 0) sg / n else (surface[i] shr 8) and 0xFF).toByte()
                smoothed[o + 2] = (if (n > 0) sb / n else surface[i] and 0xFF).toByte()
                smoothed[o + 3] =
                    (if (marked[i] == 0L) 0 else heightCode(stance[i])).toByte()
                // The 64-bit mask is split into its low and high 32 bits, because the texture's
                // channels are 32-bit. The fourth channel is left 0.
                masks[i * 4 + 0] = marked[i].toInt()
                masks[i * 4 + 1] = (marked[i] ushr 32).toInt()
                masks[i * 4 + 2] = density[i]
            }
        }
        return Field(width, length, heightsOut, smoothed, masks)
    }

    private fun isGreen(rgb: Int): Boolean {
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val max = max(r, max(g, b))
        // Near-black colours are never counted as green, whatever their channel balance.
        if (max <= 0.05f) return false
        // A chroma floor before the hue test: a hue angle only means
        // "green" on a saturated colour.
        if (max - min(r, min(g, b)) < 0.08f) return false
        // Only a colour whose strongest channel is green counts.
        if (max != g) return false
        // Hue 120 is pure green. Chroma is at least 0.08 here, so the
        // division cannot hit zero.
        val hue = 60f * (((b - r) / (max - min(r, min(g, b)))) + 2f)
        return hue in 65f..165f
    }

    private fun mix(a: Int, b: Int): Int {
        // This is a per-channel integer average, so it rounds down. For example, mixing 0x3F6B1E
        // with 0x000000 gives 0x1F350F.
        val r = (((a shr 16) and 0xFF) + ((b shr 16) and 0xFF)) / 2
        val g = (((a shr 8) and 0xFF) + ((b shr 8) and 0xFF)) / 2
        return (r shl 16) or (g shl 8) or (((a and 0xFF) + (b and 0xFF)) / 2)
    }

    companion object {
        /**
         * Start of the wind clock, which wraps every [CLOCK_PERIOD_MILLIS].
         */
        private val EPOCH = System.nanoTime()
        private const val CLOCK_PERIOD_MILLIS = 3_600_000L
        @JvmStatic
        fun windSeconds(): Float =
            ((System.nanoTime() - EPOCH) / 1_000_000L % CLOCK_PERIOD_MILLIS) / 1000f

        /** Converts a mark height into the blade-height code, in percent. */
        internal fun heightCode(stance: Int): Int {
            // A mark of TUFT_HEIGHT is a 100% blade.
            return (stance / TUFT_HEIGHT * 100f).coerceIn(80f, 220f).toInt()
        }

        /** Size of a tile in world units. */
        const val TILE = 512

        /** Key stride of the per-tile mark maps: `x * MARK_STRIDE + z`. */
        const val MARK_STRIDE = 4096

        /** Texture units for the height, tile and mask textures. */
        private const val HEIGHT_UNIT = 12
        private const val TILE_UNIT = 13
        private const val MASK_UNIT = 14
        private const val TUFT_HEIGHT = 120f
        private const val BLADE_VERTICES = 7

        /** Radius in tiles of the dense inner ring, and its blades per tile. */
        private const val NEAR_RADIUS = 18
        private const val NEAR_BLADES = 56

        /** Blades per tile in the thinned far ring. */
        private const val SPARSE_BLADES = 20

        private const val SHADOW_RADIUS = 12

        /** The tint given to tiles with no underlay, and mixed toward otherwise. */
        private const val DEFAULT_TINT = 0x3F6B1E

        /** Floor texture ids treated as grass. */
        private val GRASS_TEXTURES: Set<Int> = setOf(276, 495, 519, 520, 632, 917, 918, 980)

        /** Overlay ids whose colour is kept without mixing toward the default. */
        private val GRASS_OVERLAYS: Set<Int> = setOf(6, 28, 73, 106, 113, 153)
    }
}
