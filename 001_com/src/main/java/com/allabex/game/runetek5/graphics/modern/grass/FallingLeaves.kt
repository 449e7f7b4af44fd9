/*
 * Finds trees near the camera that have leafy foliage, measures each one's leaf crown once, and
 * draws falling leaves around the nearest crowns as instanced quads. ready() rescans at most every
 * half second, or sooner when the camera moves, so it must run before draw(). A scan walks the
 * tiles near the camera, turns each foliage-bearing loc into a world-space crown record, and
 * uploads up to 192 of them, nearest first, into a 192×3 RGBA32F texture. draw() binds that
 * texture on unit 15 and issues crownCount × slots() strips. Crowns are cached per loc id and
 * texture colours per material; the material colours are also shared across instances through a
 * concurrent map that prewarmLeafColour can fill ahead of time.
 */
package com.allabex.game.runetek5.graphics.modern.grass

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.entity.SceneGraphNode
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.utils.ColorUtil

import java.nio.FloatBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33

/**
 * Leaves falling from the foliage crowns of nearby trees.
 *
 * Nearby scenery locs are scanned periodically; each one whose model has
 * foliage faces contributes a crown (centre, extents, colour) measured from
 * the mesh. Up to [MAX_CROWNS] crowns, nearest first, are packed into a
 * float texture and the leaves are drawn instanced, [slots] per crown.
 */
class FallingLeaves {

    // --- Crown cache -------------------------------------------------------
    // loc id -> measured crown, or NONE if the model has no foliage on it.
    private val crowns = HashMap<Int, Crown>()
    /**
     * Material id to averaged texture colour for this instance, filled from the shared
     * LEAF_COLOURS map or computed on a miss.
     */
    private val textureColours = HashMap<Int, Int>()
    /**
     * Counts crown log lines so that only the first 12 measured crowns are printed.
     */
    private var reported = 0

    /**
     * Local-space centre of the foliage bounds, half extents on X and Z, half the Y extent in
     * depth, and a packed 0xRRGGBB colour.
     */
    private class Crown(
        val x: Float,
        val y: Float,
        val z: Float,
        val halfX: Float,
        val halfZ: Float,
        val depth: Float,
        val colour: Int,
    )

    // --- Per-scan ----------------------------------------------------------
    private val nearby = ArrayList<FloatArray>()
    /**
     * Identity set, so an object reached from more than one tile or plane is added only once per
     * scan.
     */
    private val seen: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    /**
     * Holds 12 floats per crown: 3 texture rows of 4 RGBA floats each.
     */
    private val upload: FloatBuffer = BufferUtils.createFloatBuffer(MAX_CROWNS * 12)

    // --- GL ----------------------------------------------------------------
    private var program: ShaderProgram? = null
    /**
     * Set when a compile throws; ready() and warmUp() then bail out for good, because release()
     * does not clear it.
     */
    private var failed = false
    /**
     * 0 means no texture exists yet; scan() creates one on its first non-empty result.
     */
    private var texture = 0 // RGBA32F, width = crown, 3 rows
    private var crownCount = 0

    /**
     * Time and camera tile of the last scan, compared against in ready().
     */
    private var scannedAt = 0L
    private var scannedX = Int.MIN_VALUE
    private var scannedZ = Int.MIN_VALUE

    /** Rescans when due and reports whether there are crowns to draw. */
    fun ready(frame: GrassRenderer.Frame): Boolean {
        if (!SceneEffectSettings.leaves || failed) return false
        // Camera coordinates become tile indices at 512 units per tile; floorDiv rounds negatives
        // down, so -1 maps to tile -1 rather than 0.
        val cx = Math.floorDiv(frame.cameraX.toInt(), 512)
        val cz = Math.floorDiv(frame.cameraZ.toInt(), 512)
        val now = System.nanoTime()
        // Rescans after 0.5 s have passed, or once the camera tile has moved more than 2 tiles on
        // either axis since the last scan.
        if (now - scannedAt > SCAN_NANOS || Math.abs(cx - scannedX) > 2 || Math.abs(cz - scannedZ) > 2) {
            scannedAt = now
            scannedX = cx
            scannedZ = cz
            scan(frame, cx, cz)
        }
        // slots() is 2 × leafRate rounded and clamped to 0..12, so a leafRate of 1.5 gives 3 and 7
        // gives 12; below 0.25 it is 0 and nothing is drawn.
        return crownCount > 0 && slots() > 0
    }

    fun draw(frame: GrassRenderer.Frame, heightUnit: Int, fieldWidth: Int, fieldLength: Int, shadow: SunShadowState?) {
        // Compiles lazily on the first draw; if compilation fails, it returns without drawing.
        val program = program ?: compile() ?: return
        program.bind()
        // Binds the crown texture on unit 15, then makes unit 0 active again so later binds
        // elsewhere land on unit 0.
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + CROWN_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, texture)
        GL33.glActiveTexture(GL33.GL_TEXTURE0)
        program.setUniform("uCrowns", CROWN_UNIT)
        // The caller supplies the unit that already holds the height data.
        program.setUniform("uHeights", heightUnit)
        GL33.glUniform2i(program.getUniformLocation("uFieldSize"), fieldWidth, fieldLength)
        GL33.glUniformMatrix4fv(program.getUniformLocation("uViewProjection"), false, frame.viewProjection)
        program.setUniform("uSlots", slots())
        program.setUniform("uSeconds", GrassRenderer.windSeconds())
        program.setUniform("uWind", SceneEffectSettings.wind.coerceIn(0f, 4f))
        program.setUniform("uCamera", frame.cameraX, frame.cameraY, frame.cameraZ)
        program.setUniform("uSunDirection", frame.sunDirection[0], frame.sunDirection[1], frame.sunDirection[2])
        program.setUniform("uSunColour", frame.sunColour[0], frame.sunColour[1], frame.sunColour[2])
        program.setUniform("uAmbient", frame.ambient)
        program.setUniform("uFogEnabled", if (frame.fogEnabled) 1 else 0)
        program.setUniform("uFogStart", frame.fogStart)
        program.setUniform("uFogEnd", frame.fogEnd)
        // Unpacks 0xRRGGBB into 0..1 floats, e.g. 0x80FF00 gives (0.502, 1, 0).
        program.setUniform(
            "uFogColour",
            ((frame.fogColour shr 16) and 0xFF) / 255f,
            ((frame.fogColour shr 8) and 0xFF) / 255f,
            (frame.fogColour and 0xFF) / 255f,
        )
        // With no shadow state, the strength is set to 0 so the shader gets a defined value.
        if (shadow != null) shadow.upload(program) else program.setUniform("uSunShadowStrength", 0f)
        // One four-vertex strip per leaf instance.
        GL33.glDrawArraysInstanced(GL33.GL_TRIANGLE_STRIP, 0, 4, crownCount * slots())
        // Unbinds the crown texture from unit 15 and restores unit 0 as the active unit.
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + CROWN_UNIT)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0)
        GL33.glActiveTexture(GL33.GL_TEXTURE0)
        program.unbind()
    }

    /**
     * Deletes the program and texture. Zeroing crownCount makes ready() return false until a later
     * scan rebuilds the texture.
     */
    fun release() {
        program?.let { GL33.glDeleteProgram(it.id) }
        program = null
        if (texture != 0) GL33.glDeleteTextures(texture)
        texture = 0
        crownCount = 0
    }

    /**
     * Compiles and links the shader ahead of the first draw.
     * Returns 1 if a program was compiled here, 0 otherwise.
     */
    fun warmUp(): Int {
        // Returns 0 when a program already exists or an earlier compile failed.
        if (program != null || failed) return 0
        val compiled = compile() ?: return 0
        compiled.bind()
        compiled.unbind()
        return 1
    }

    /** Leaves per crown, from the leaf rate setting. */
    private fun slots(): Int = (2 * SceneEffectSettings.leafRate).roundToInt().coerceIn(0, 12)

    /**
     * On success, stores the program for later draws. Any exception marks the effect as failed, so
     * the caller gets null.
     */
    private fun compile(): ShaderProgram? {
        return try {
            val p = ShaderProgram.createFromResources("/shaders/fallingLeaf.vert", "/shaders/fallingLeaf.frag")
            println("[Leaves] falling leaves ready")
            program = p
            p
        } catch (e: Exception) {
            System.err.println("[Leaves] shader compile failed: ${e.message}")
            failed = true
            null
        }
    }

    // --- Scan --------------------------------------------------------------

    private fun scan(frame: GrassRenderer.Frame, cx: Int, cz: Int) {
        // Without a map region, the previous crowns and texture stay as they were.
        val scene = Resource.mapRegion?.scene ?: return
        val planes = scene.tiles
        // The player's plane and the one above it.
        val base = PlayerUpdate.MY_PLAYER_PLANE.coerceIn(0, planes.size - 1)
        nearby.clear()
        seen.clear()

        for (plane in base..min(base + 1, planes.size - 1)) {
            scanPlane(planes[plane], frame, cx, cz)
        }
        // Nearest first.
        if (nearby.size > 1) nearby.sortWith { a, b -> a[7].compareTo(b[7]) }

        // Capped at 192; because of the sort, the farthest crowns are the ones dropped.
        crownCount = min(nearby.size, MAX_CROWNS)
        // With no crowns, the texture is left untouched and ready() reports nothing to draw.
        if (crownCount == 0) return

        // Row 0 gets x, y, z and radius for every one of the 192 columns; unused columns are
        // zero-filled.
        upload.clear()
        for (i in 0 until MAX_CROWNS) {
            val c = nearby.getOrNull(i)
            if (c == null) upload.put(0f).put(0f).put(0f).put(0f) else upload.put(c[0]).put(c[1]).put(c[2]).put(c[3])
        }
        // Row 1 gets colour as 0..1 floats plus the seed; empty columns get (0, 0, 0, 1).
        for (i in 0 until MAX_CROWNS) {
            val c = nearby.getOrNull(i)
            if (c == null) {
                upload.put(0f).put(0f).put(0f).put(1f)
            } else {
                // The packed colour survives the float round trip exactly, because a float holds
                // any 24-bit integer without loss.
                val colour = c[4].toInt()
                upload.put(((colour shr 16) and 0xFF) / 255f)
                    .put(((colour shr 8) and 0xFF) / 255f)
                    .put((colour and 0xFF) / 255f)
                    .put(c[5])
            }
        }
        // Row 2 gets the crown depth in red; its other channels are zero.
        for (i in 0 until MAX_CROWNS) {
            val c = nearby.getOrNull(i)
            upload.put(if (c != null) c[6] else 0f).put(0f).put(0f).put(0f)
        }
        // Flips the buffer so the upload reads from position 0 to the last float written.
        upload.flip()

        // The texture is created once and re-specified in full on every non-empty scan.
        if (texture == 0) texture = GL33.glGenTextures()
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, texture)
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA32F, MAX_CROWNS, 3, 0, GL33.GL_RGBA, GL33.GL_FLOAT, upload)
        // Nearest filtering keeps each crown's texel from blending with its neighbours.
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST)
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0)
    }

    private fun scanPlane(tiles: Array<Array<Tile?>>, frame: GrassRenderer.Frame, cx: Int, cz: Int) {
        // Covers up to 22 tiles on each side of the camera tile (45×45), clipped to the array
        // bounds.
        for (tx in max(0, cx - RADIUS)..min(tiles.size - 1, cx + RADIUS)) {
            val column = tiles[tx]
            for (tz in max(0, cz - RADIUS)..min(column.size - 1, cz + RADIUS)) {
                val tile = column[tz] ?: continue
                var node = tile.interactives
                while (node != null) {
                    val entity = node.interactiveObject
                    // Advances the node before any of the continue checks, so skipped objects
                    // cannot stall the walk.
                    node = node.child
                    if (entity !is GameObject || entity !is SceneGraphNode) continue
                    // Only the scenery-interact and ground-interact shapes are considered.
                    if (entity.shape != ObjectShapes.SCENERY_INTERACT.shape && entity.shape != ObjectShapes.GROUND_INTERACT.shape) continue
                    if (!seen.add(entity)) continue
                    // Null, meaning the type or a mesh is unavailable, is not cached and is
                    // retried on the next scan. NONE is cached and skipped.
                    val crown = crown(entity.id) ?: continue
                    if (crown === NONE) continue

                    val c = entity.absolutePosition.coords
                    // Rotate the locally measured crown centre by the loc's
                    // quarter-turn rotation.
                    val dx: Float
                    val dz: Float
                    // Example: at rotation 1, a crown at local (100, _, 40) moves to dx = 40, dz =
                    // -100.
                    when (entity.getRotation() and 3) {
                        1 -> {
                            dx = crown.z
                            dz = -crown.x
                        }
                        2 -> {
                            dx = -crown.x
                            dz = -crown.z
                        }
                        3 -> {
                            dx = -crown.z
                            dz = crown.x
                        }
                        else -> {
                            dx = crown.x
                            dz = crown.z
                        }
                    }
                    val wx = c.x + dx
                    val wz = c.z + dz
                    val cdx = wx - frame.cameraX
                    val cdz = wz - frame.cameraZ
                    // Hash of tile and loc id mapped into [1, 2).
                    val seed = Float.fromBits(((tx * 73856093 xor tz * 19349663 xor entity.id * 83492791) and 0x007FFFFF) or 0x3F800000)
                    // Layout: world x, y, z; the larger half extent as radius; packed colour;
                    // seed; depth; squared camera distance.
                    nearby.add(
                        floatArrayOf(
                            wx,
                            c.y + crown.y,
                            wz,
                            max(crown.halfX, crown.halfZ),
                            crown.colour.toFloat(),
                            seed,
                            crown.depth,
                            cdx * cdx + cdz * cdz,
                        ),
                    )
                }
            }
        }
    }

    /** The measured crown for a loc, or null if its type or a model is not available. */
    private fun crown(id: Int): Crown? {
        // A cache hit can also be NONE, which the caller skips.
        crowns[id]?.let { return it }
        // No loc list, or no such type, returns null without caching, so the lookup is retried
        // later.
        val type = TypeLists.LOC?.list(id) ?: return null
        val measured = measure(type) ?: return null
        crowns[id] = measured
        // Logs only the first 12 crowns that have foliage.
        if (measured !== NONE && reported < 12) {
            reported++
            println("[Leaves] crown loc=$id centre=(${measured.x.toInt()},${measured.y.toInt()},${measured.z.toInt()}) half=(${measured.halfX.toInt()},${measured.depth.toInt()},${measured.halfZ.toInt()}) colour=#${Integer.toHexString(measured.colour)}")
        }
        return measured
    }

    /** Foliage vertices' bounds on the scenery-shape model, or NONE if it has none. */
    private fun measure(type: ObjectType): Crown? {
        // A missing loc list, scenery shape or model list yields NONE, which crown() caches.
        // indexOfFirst gives -1 when the shape is absent, and getOrNull(-1) is null.
        val list = type.locTypeList ?: return NONE
        val shape = type.shapes
            ?.indexOfFirst { it.toInt() == ObjectShapes.SCENERY_INTERACT.shape }
            ?: return NONE
        val models = type.objectModelIds?.getOrNull(shape) ?: return NONE
        // A missing palette returns null, so the measurement is retried on a later scan.
        val palette = ColorUtil.hslToRgb ?: return null

        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        var r = 0f; var g = 0f; var b = 0f
        var tinted = 0

        for (modelId in models) {
            // Loads under the mesh resource's lock; any model that fails to load makes the whole
            // measurement null.
            val mesh = synchronized(list.meshResource) { Mesh.fromResource(list.meshResource, modelId) } ?: return null
            if (mesh.version < 13) mesh.upscale()
            // Meshes without per-face materials contribute nothing.
            val materials = mesh.facesMaterial ?: continue
            for (f in 0 until mesh.numFaces) {
                val material = materials[f].toInt()
                if (!Foliage.isFoliage(material)) continue
                // Face indices are read as unsigned 16-bit values; any index past numVertices is
                // skipped.
                for (vi in intArrayOf(mesh.facesA!![f].toInt() and 0xFFFF, mesh.facesB!![f].toInt() and 0xFFFF, mesh.facesC!![f].toInt() and 0xFFFF)) {
                    if (vi >= mesh.numVertices) continue
                    // A resize of 128 means 1×; e.g. vertex x = 200 with resizeX = 64 gives 100
                    // plus offsetX. When inverted, Z is negated before scaling.
                    val x = mesh.verticesX!![vi] * type.resizeX / 128f + type.offsetX
                    val y = mesh.verticesY!![vi] * type.resizeY / 128f + type.offsetY
                    val z = (if (type.inverted) -mesh.verticesZ!![vi] else mesh.verticesZ!![vi]) * type.resizeZ / 128f + type.offsetZ
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    if (z < minZ) minZ = z
                    if (z > maxZ) maxZ = z
                }
                // Face tint normalised to its brightest channel, times the texture colour.
                val hsl = mesh.facesColor?.get(f)?.toInt() ?: 0
                val vertexLight = palette[hsl and 0xFFFF]
                // Example: light 0x406020 has a peak of 96, so with texture colour 0x4E7A2C the
                // face adds r = 64/96 × 78 ≈ 52, g = 122 and b = 32/96 × 44 ≈ 14.7.
                val peak = max(max((vertexLight shr 16) and 0xFF, (vertexLight shr 8) and 0xFF), vertexLight and 0xFF).coerceAtLeast(1)
                val tex = textureColour(material)
                r += ((vertexLight shr 16) and 0xFF) / peak.toFloat() * ((tex shr 16) and 0xFF)
                g += ((vertexLight shr 8) and 0xFF) / peak.toFloat() * ((tex shr 8) and 0xFF)
                b += (vertexLight and 0xFF) / peak.toFloat() * (tex and 0xFF)
                tinted++
            }
        }
        // minX > maxX means no foliage vertex index was in range.
        if (tinted == 0 || minX > maxX) return NONE
        // The per-face average is brightened by 1.6 and clamped; e.g. an average green of 122
        // becomes 195.
        val colour = ((r / tinted * LIFT).toInt().coerceIn(0, 255) shl 16) or
            ((g / tinted * LIFT).toInt().coerceIn(0, 255) shl 8) or
            (b / tinted * LIFT).toInt().coerceIn(0, 255)
        // depth stores half of the vertical extent.
        return Crown(
            (minX + maxX) / 2f,
            (minY + maxY) / 2f,
            (minZ + maxZ) / 2f,
            (maxX - minX) / 2f,
            (maxZ - minZ) / 2f,
            (maxY - minY) / 2f,
            colour,
        )
    }

    /** Average opaque colour of a material's texture, cached per instance and shared across instances. */
    private fun textureColour(material: Int): Int {
        // Looks in the instance cache, then the shared map, and only then samples the active
        // toolkit's material. A computed colour is stored in both caches.
        return textureColours.getOrPut(material) {
            LEAF_COLOURS[material]
                ?: computeColour(Renderers.activeToolkit?.materialProvider, material).also { LEAF_COLOURS[material] = it }
        }
    }

    companion object {
        /**
         * Computes and caches a foliage material's colour ahead of use. Does not
         * override a colour already cached.
         */
        @JvmStatic
        fun prewarmLeafColour(provider: MaterialProvider, material: Int) {
            // Skips non-foliage and already-cached materials; putIfAbsent keeps whichever value a
            // racing thread stored first.
            if (!Foliage.isFoliage(material) || LEAF_COLOURS.containsKey(material)) return
            LEAF_COLOURS.putIfAbsent(material, computeColour(provider, material))
        }

        /**
         * Shared by all instances; concurrent because prewarmLeafColour may run on other threads.
         */
        private val LEAF_COLOURS = ConcurrentHashMap<Int, Int>()

        /** Average of the pixels with alpha of at least 128, or [LEAF_GREEN] if there are none. */
        private fun computeColour(provider: MaterialProvider?, material: Int): Int {
            val pixels = try {
                // Samples the texture at 16×16; a RuntimeException is treated as having no pixels.
                provider?.getPixelsArgb(material, 16, 16)
            } catch (e: RuntimeException) {
                null
            }
            var r = 0L
            var g = 0L
            var b = 0L
            var opaque = 0
            if (pixels != null) {
                for (argb in pixels) {
                    // Pixels with alpha below 128 are ignored.
                    if (argb ushr 24 < 128) continue
                    r += (argb shr 16) and 0xFF
                    g += (argb shr 8) and 0xFF
                    b += argb and 0xFF
                    opaque++
                }
            }
            // Also covers a missing provider or texture.
            if (opaque == 0) return LEAF_GREEN
            return (((r / opaque).toInt() shl 16) or ((g / opaque).toInt() shl 8) or (b / opaque).toInt())
        }

        /**
         * A sentinel for models without foliage, compared by identity.
         */
        private val NONE = Crown(0f, 0f, 0f, 0f, 0f, 0f, 0)

        /**
         * Width of the crown texture, in crowns.
         */
        private const val MAX_CROWNS = 192

        // Rows in the crown texture: position and radius, colour and seed, depth.
        private const val ROWS = 3

        /**
         * Scan radius in tiles.
         */
        private const val RADIUS = 22

        private const val SLOTS = 2
        /**
         * Texture unit that holds the crown texture during draw().
         */
        private const val CROWN_UNIT = 15
        /**
         * 0.5 seconds.
         */
        private const val SCAN_NANOS = 500_000_000L

        /** Fallback colour when a texture has no opaque pixels. */
        private const val LEAF_GREEN = 0x4E7A2C

        /** Brightening applied to the averaged crown colour. */
        private const val LIFT = 1.6f
    }
}
