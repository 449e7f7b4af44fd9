/*
 * Keeps a GPU-resident copy of the loaded scene's static entities and draws it. Each static entity
 * is drawn once while capture is on, and the models it produces become numbered objects. Their
 * vertices go into one shared 44-byte-per-vertex buffer and their indices into one 32-bit index
 * buffer, grouped by chunk: a 64 by 64 grid of chunks, each 8 by 8 tiles. Building is streamed:
 * build() and sceneChanged() queue chunks, and every endPass() builds the nearest queued chunks
 * within a time budget. Per frame, markVisible() gives each drawn object a slot of matrices,
 * lights and wind; flushOpaque(), drawShadowCasters() and drawAlphaObject() upload those slots to
 * texture buffers and draw them, and endPass() drops the slots. Caster draws use build-time object
 * matrices from a separate texture buffer, a resumable bake writes heightfield sky visibility into
 * every vertex, and roof stamps decide which objects the sun-caster draws leave out.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.client.features.RenderStats
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.StaticGroundDecor
import com.allabex.game.runetek5.entity.StaticLocation
import com.allabex.game.runetek5.entity.StaticWallDecor
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hd.HdModel
import com.allabex.game.runetek5.graphics.hd.exportForScene
import com.allabex.game.runetek5.graphics.hd.hdHeight
import com.allabex.game.runetek5.graphics.hd.retainedBatches
import com.allabex.game.runetek5.graphics.hd.retainedObject
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.graphics.hd.gl.CoreGl
import com.allabex.game.runetek5.graphics.hd.gl.GlState
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.gl.HdShaders
import com.allabex.game.runetek5.graphics.hd.gl.WebGLProgram
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C
import org.lwjgl.system.MemoryUtil

/**
 * Owns native memory from MemoryUtil and GL objects made on first use, so every method must run on
 * the thread with the GL context current, and release() must be called to free them. The object id
 * of a retained object is its index into all the per-object arrays below and is written into each
 * of its vertices.
 */
class HdSceneRenderer(private val toolkit: HdToolkit) {
    /**
     * Maps material ids to atlas slots for appendModel, and is updated and bound before the scene
     * program draws.
     */
    val materials = HdMaterials(toolkit)

    /**
     * Set by build() and cleared by clear(); sceneChanged() ignores changes and endPass() skips
     * rebuilding while it is false.
     */
    var built = false
        private set

    /**
     * Models captured while the current entity draws, in capture order; captureCount goes back to
     * zero before each entity, and capture() doubles this array together with captureMatrices when
     * it is full.
     */
    private var captureModels = arrayOfNulls<HdModel>(1024)
    private var captureCount = 0

    // Per-object metadata, indexed by object id.
    private var objectModels = arrayOfNulls<HdModel>(4096)
    /**
     * Chunk index of each object, chunkX * 64 + chunkZ; markVisible, drawSunCasters and
     * rebuildDirtyChunks look objects up through it.
     */
    private var objectChunk = IntArray(4096)
    private var objectAlpha = BooleanArray(4096)
    private var objectLevel = ByteArray(4096)
    private var objectShape = ByteArray(4096)
    // Tile footprint, four packed bytes: start x, start z, end x, end z.
    private var objectTiles = IntArray(4096)
    /**
     * Building state set by buildEntities before an entity draws and copied by addObject onto
     * every object that entity produces; the shape stays -1 for entities that are not GameObjects.
     */
    private var buildingLevel = 0
    private var buildingShape = -1
    private var buildingTiles = 0
    // The override definition of the entity being built.
    private var buildingOverride: HdContent.OverrideDef? = null

    // Per-object: hidden by the current roof stamps (see updateRoofHidden).
    private var objectRoofHidden = BooleanArray(4096)
    /**
     * Number of objects hidden by the last updateRoofHidden(); while it is zero, drawSunCasters
     * draws whole chunk ranges instead of per-object runs.
     */
    private var roofHiddenCount = 0

    // A summary of the hidden set, so a change is noticed even when the hidden count stays the same.
    private var roofHiddenHash = 0L

    // Bumps whenever the hidden set changes.
    var roofHiddenVersion = 0
        private set

    // Objects flatter than this never cast shadows.
    private val FLAT_CASTER_HEIGHT = 24
    // Scene z from which roof hiding applies.
    private val UNDERGROUND_Z = 6400

    // Per-object: left out of the shadow casters (its override casts no shadows, or it
    // is flatter than FLAT_CASTER_HEIGHT).
    private var objectNoShadow = BooleanArray(4096)
    /**
     * Set per entity from its override's castShadows and combined in addObject with the
     * FLAT_CASTER_HEIGHT test.
     */
    private var buildingNoShadow = false

    // Per-vertex, for the model being appended: whether the vertex takes the override material.
    private var vertexOverridden = BooleanArray(1024)

    // Scratch ranges for the filtered multi-draws.
    private var filteredCounts = MemoryUtil.memAllocInt(1024)
    private var filteredOffsets = MemoryUtil.memAllocPointer(1024)
    // Per-object range in the index buffer.
    private var objectIndexStart = IntArray(4096)
    private var objectIndexCount = IntArray(4096)
    // Per-face transparency group of alpha objects; null for objects built in the opaque pass.
    private var objectFaceGroups = arrayOfNulls<IntArray>(4096)
    // Face centres for sorting the alpha faces per frame.
    private var objectFaceCentres = arrayOfNulls<FloatArray>(4096)

    // Wind sway of foliage, taken from the GameObject being built.
    private var objectWind = FloatArray(4096)
    private var objectWindFrequency = FloatArray(4096)
    /**
     * Reset to no sway (strength 0, frequency 1) by windFor for every entity before its own values
     * are looked up.
     */
    private var buildingWind = 0f
    private var buildingWindFrequency = 1f

    // True while the alpha entities of a chunk are being built.
    private var buildingAlpha = false

    /**
     * Next object id. Ids are handed out in build order and are not reused until clear(), so
     * objects of a rebuilt chunk stay in the arrays with a null model and their geometry stays in
     * the buffers.
     */
    private var objectCount = 0

    // Per-chunk ranges into the one index buffer: the opaque objects first, then the alpha ones.
    private val chunkIndexStart = IntArray(4096)
    // Index count of the opaque part of each chunk.
    private val chunkIndexCount = IntArray(4096)
    /**
     * Triangle count of the opaque part, summed into the multi-draw's statistics.
     */
    private val chunkTriangles = IntArray(4096)

    // Index count of the whole chunk, opaque and alpha, drawn by the caster passes.
    private val chunkCasterCount = IntArray(4096)

    // Chunks whose entities changed and are rebuilt at the end of the pass.
    private val chunkDirty = BooleanArray(4096)
    /**
     * Number of chunks with chunkDirty set; sceneChanged counts each chunk once.
     */
    private var dirtyCount = 0

    /**
     * CPU copy of every vertex, written with absolute puts at vertex * VERTEX_BYTES. It is kept
     * after upload because the occlusion bake rewrites byte 38 of existing vertices.
     */
    private var vertices = MemoryUtil.memAlloc(4 * 1024 * 1024)
    private var vertexCount = 0
    /**
     * Index data as 4-byte ints already offset by each object's first vertex; drawAlphaObject
     * reads it back to build its sorted index list.
     */
    private var indices = MemoryUtil.memAlloc(4 * 1024 * 1024)
    private var indexCount = 0

    // How much of the vertex and index data the GPU copies already hold.
    private var uploadedVertices = 0
    private var uploadedIndices = 0
    /**
     * Allocated byte sizes of the GL vertex and index buffers; uploadGeometry reallocates when the
     * data outgrows them.
     */
    private var vboCapacity = 0
    private var iboCapacity = 0

    // The frame slot of each object drawn this pass (-1 = not visible).
    private var frameSlots = IntArray(4096) { -1 }

    // OBJECT_FLOATS floats per frame slot: projection * modelview, modelview, lit flag,
    // light count, wind strength, wind frequency, then up to MAX_POINT_LIGHTS lights of
    // eight floats each (position, attenuation, diffuse colour, attenuation).
    private var frameData = FloatArray(1024 * OBJECT_FLOATS)
    /**
     * Inverse of frameSlots: the object id held by each frame slot, used to reset frameSlots at
     * endPass and to upload new slots.
     */
    private var frameObjects = IntArray(1024)
    private var frameCount = 0
    /**
     * Per chunk, the number of objects marked visible this pass; the first mark appends the chunk
     * to visibleChunks, so each chunk is listed once.
     */
    private val chunkVisible = IntArray(4096)
    private val visibleChunks = IntArray(4096)
    private var visibleChunkCount = 0
    /**
     * Holds projection * modelview while markVisible copies it into the frame data.
     */
    private val scratchMatrix = FloatArray(16)
    /**
     * Counts debug-enabled flushes so the statistics line prints every 200th one.
     */
    private var debugFrame = 0
    // A modelview scratch for composing the per-slot matrices.
    private val modelView = FloatArray(16)

    // The scene program and its GL objects.
    private var program: WebGLProgram? = null
    private var vao = 0
    private var vbo = 0
    private var ibo = 0

    /**
     * Texture buffer of one int per object, the object's frame slot or -1, read through
     * uObjectSlots.
     */
    private var slotBuffer = 0
    private var slotTexture = 0

    /**
     * RGBA32F texture buffer of OBJECT_FLOATS floats per frame slot, read through uObjects.
     */
    private var objectBuffer = 0
    private var objectTexture = 0

    /**
     * Staging memory for the slot ints; uploadFrame replaces it with one twice the needed size
     * when too small.
     */
    private var slotUpload = ByteBuffer.allocateDirect(16384).order(ByteOrder.nativeOrder())
    private var objectUpload = ByteBuffer.allocateDirect(4096 * OBJECT_FLOATS).order(ByteOrder.nativeOrder())
    /**
     * One count and one byte offset per drawn chunk; 4096 entries, one for every chunk of the
     * grid.
     */
    private val drawCounts = MemoryUtil.memAllocInt(4096)
    private val drawOffsets = MemoryUtil.memAllocPointer(4096)
    /**
     * Uniform locations of the scene program, all -1 until ensureProgram looks them up.
     */
    private var uHdScene = -1
    private var uGlobalAmbient = -1
    private var uDirLight0 = -1
    private var uDirLight1 = -1
    private var uDirDiffuse0 = -1
    private var uDirDiffuse1 = -1
    private var uAlphaTestEnabled = -1
    private var uAlphaFunc = -1
    private var uAlphaRef = -1
    private var uFogEnabled = -1
    private var uFogColor = -1
    private var uFogStart = -1
    private var uFogEnd = -1
    private var uAlphaToCoverage = -1

    // Streamed builds: each static entity goes onto the pending list of its chunk, and
    // the chunk onto the queue once; the queue is drained nearest chunk first within a
    // time budget per pass.
    private val pending = arrayOfNulls<Array<Entity?>>(4096)
    private val pendingCount = IntArray(4096)
    private val queue = IntArray(4096)
    private var queueHead = 0
    private var queueTail = 0
    /**
     * False whenever a chunk joins the queue; buildStep sorts the waiting chunks by distance
     * before building if it is false.
     */
    private var queueSorted = false

    /**
     * Counts regionBuilt() calls.
     */
    var builds = 0
        private set
    /**
     * Set when build() starts a streamed build.
     */
    private var regionStart = 0L
    private var regionBuildNanos = 0L

    // Matrix at the moment of capture, one per capture, in capture order.
    private var captureMatrices = FloatArray(1024 * 16)
    private var objectMatrices = FloatArray(4096 * 16)

    // Capture index of the model being added.
    private var buildingMatrix = 0

    // Per-object vertex range in the vertex buffer.
    private var objectVertexStart = IntArray(4096)
    private var objectVertexCount = IntArray(4096)

    // In-progress vertex-occlusion bake.
    private var bakeHeights: FloatBuffer? = null
    private var bakeSize = 0
    private var bakeTop = 0f
    private var bakeRange = 0f
    private var bakeExtent = 1.0f
    /**
     * Next object id the resumable bake will process; stepVertexOcclusion moves it forward.
     */
    private var bakeCursor = 0
    private var bakeNanos = 0L

    // The last baked heightfield, used to bake chunks built after the bake.
    private var lastHeights: FloatBuffer? = null

    var vertexOcclusionBaked = false
        private set
    var lastVertexBakeMs = 0
        private set

    // Bumps on every change of the object set, so the caster matrices are uploaded again.
    var bakeVersion = 0
        private set
    /**
     * bakeVersion of the matrices last sent to bakeBuffer; drawRegion re-uploads when they differ.
     */
    private var bakeUploaded = -1

    // Object matrices for the caster draws, as a texture buffer.
    private var bakeBuffer = 0
    private var bakeTexture = 0

    // GPU buffer contents read back for building, by buffer name.
    private val readBuffers = HashMap<Int, ByteBuffer>()

    /**
     * Receives the 16-bit element indices of the model being appended; replaced by a larger one
     * when a model has more faces than fit.
     */
    private var indexScratch = ByteBuffer.allocateDirect(64 * 1024).order(ByteOrder.nativeOrder())

    // Per-vertex material slot of the model being appended.
    private var vertexSlots = IntArray(4096)

    /**
     * Chosen at each flushOpaque and passed to the shader as uAlphaToCoverage by bindForDraw.
     */
    private var alphaToCoverage = false

    var lastShadowObjects = 0
        private set

    /**
     * Whether this pass already made a full upload of slots and frame data; after it, only the
     * slots added since are uploaded.
     */
    private var passUploaded = false
    private var uploadedFrameCount = 0

    private var objectCapacity = 0 // GL capacity of the objects buffer, in frame slots

    private var slotCapacity = 0 // GL capacity of the slots buffer

    /**
     * Four-byte staging buffer for writing one object's slot into the slot texture buffer.
     */
    private val oneSlot = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())

    /**
     * Index buffer that drawAlphaObject refills with sorted indices on each call; created on first
     * use.
     */
    private var alphaIbo = 0
    /**
     * Sort keys and face order for drawAlphaObject, grown to twice the face count when too small.
     */
    private var alphaKeys = LongArray(1024)
    private var alphaOrder = IntArray(1024)
    private var alphaIndices = ByteBuffer.allocateDirect(12 * 1024).order(ByteOrder.nativeOrder())

    /**
     * Makes release() run only once.
     */
    private var released = false

    companion object {
        /**
         * Unit direction vectors for eight sample directions an eighth of a turn apart, offset by
         * 0.39 radians, used by skyVisibility.
         */
        private val COSINES = FloatArray(8) { cos(0.785398f * it + 0.39f) }
        private val SINES = FloatArray(8) { sin(0.785398f * it + 0.39f) }
        /**
         * Bytes per vertex in the layout that ensureProgram describes to GL.
         */
        private const val VERTEX_BYTES = 44
        private const val OBJECT_TEXELS = 17
        /**
         * Floats per frame slot, filled as the frameData comment lays out; 17 RGBA32F texels of
         * four floats each hold one slot.
         */
        private const val OBJECT_FLOATS = 68
        /**
         * Chunks per side of the grid; a chunk index is chunkX * 64 + chunkZ, so CHUNKS is 64 *
         * 64.
         */
        private const val CHUNK_GRID = 64
        private const val CHUNKS = 4096
        private const val MAX_POINT_LIGHTS = 4
        /**
         * Texture units that the slot and object texture buffers are bound to for both the scene
         * program and the shadow programs.
         */
        private const val UNIT_OBJECT_SLOTS = 13
        private const val UNIT_OBJECTS = 14
        /**
         * Build time per endPass, 4 ms in nanoseconds, given to buildStep.
         */
        private const val BUILD_BUDGET_NANOS = 4000000L

        // The renderer capturing the models of the entity being built, or null.
        @JvmField
        var capturing: HdSceneRenderer? = null

        /**
         * Fraction of open sky seen from a world position with the given normal, judged
         * against the occluder heightfield: straight up for upward faces, and along eight
         * directions at two radii.
         */
        @JvmStatic
        fun skyVisibility(
            heights: FloatBuffer, size: Int, scale: Float, top: Float, range: Float,
            x: Float, y: Float, z: Float, nx: Float, ny: Float, nz: Float,
        ): Float {
            // The normal's negated y is its upward part; for example a normal of (0, -1, 0) gives
            // up = 1, so the face is treated as facing upward.
            val up = -ny
            var occlusion = 0f
            var weight = 0f
            // For upward faces, the vertex y minus the occluder height above it is ramped with a
            // smoothstep: 240 or less gives no occlusion and 600 or more full occlusion, at weight
            // 2. For example 420 gives t = 0.5 and adds 1.0 of the 2.
            if (up > 0.5f) {
                val above = y - occluderY(heights, size, scale, top, range, x, z)
                val t = ((above - 240f) / 360f).coerceIn(0f, 1f)
                occlusion += 2f * t * t * (3f - 2f * t)
                weight += 2f
            }
            // Side faces sample the directions they face and those behind them apart.
            var o0 = 0f
            var w0 = 0f
            var o1 = 0f
            var w1 = 0f
            // Upward faces sample all eight directions at both radii into the front set, 16
            // samples in all; side faces split the directions by the sign of their dot product
            // with the normal.
            for (i in 0 until 8) {
                val facing = COSINES[i] * nx + SINES[i] * nz
                // Side faces skip directions nearly perpendicular to their normal, where the dot
                // product is under 0.1 in size.
                if (up < 0.5f && abs(facing) < 0.1f) continue
                val back = up < 0.5f && facing < 0f
                for (r in 0 until 2) {
                    val radius = if (r == 0) 110f else 300f
                    // A sample outside the field or over no occluder gets a height of 1e9, so the
                    // difference is hugely negative and clamps to no occlusion.
                    val height = y - occluderY(heights, size, scale, top, range,
                        x + COSINES[i] * radius, z + SINES[i] * radius) - 180f
                    // Occlusion grows with the occluder's rise over the vertex, less a 180 offset,
                    // against the sample distance. For example a rise of 66 at radius 110 gives 66
                    // / 132 = 0.5.
                    val o = (height / (radius * 1.2f)).coerceIn(0f, 1f)
                    if (back) { o1 += o; w1 += 1f } else { o0 += o; w0 += 1f }
                }
            }
            // A side face uses whichever half, facing or behind, sees more sky on average, and
            // takes the behind half when nothing was sampled in front. Upward faces always use the
            // front set.
            if (up < 0.5f && w1 > 0f && (w0 == 0f || o1 / w1 < o0 / w0)) {
                occlusion += o1
                weight += w1
            } else {
                occlusion += o0
                weight += w0
            }
            // With no samples at all the vertex counts as fully open; otherwise visibility is one
            // minus the weighted mean occlusion, in 0..1.
            return if (weight > 0f) 1f - occlusion / weight else 1f
        }

        // Height of the occluder over (x, z), or 1e9 outside the field or where nothing occludes.
        @JvmStatic
        fun occluderY(
            heights: FloatBuffer, size: Int, scale: Float, top: Float, range: Float,
            x: Float, z: Float,
        ): Float {
            // World x and z map to cells by size / extent, as stepVertexOcclusion passes in, and
            // truncate toward zero; for example scale 0.25 maps x = 410 to cell 102.
            val u = (x * scale).toInt()
            val v = (z * scale).toInt()
            if (u < 0 || v < 0 || u >= size || v >= size) return 1e9f
            val d = heights[v * size + u]
            // Stored depths are fractions of range below top; a depth of 1 or more marks an empty
            // cell.
            return if (d >= 1f) 1e9f else top + d * range
        }

        /**
         * Calls [action] for each entity placed on the tiles of the loaded scene: walls, wall
         * decorations, ground decorations and the tile's interactive entities (one spanning several
         * tiles once, at its first tile).
         */
        @JvmStatic
        fun forEachPlaced(action: (Entity) -> Unit) {
            // Does nothing while no region or scene is loaded.
            val tiles = Resource.mapRegion?.scene?.tiles ?: return
            for (level in tiles) for (x in level.indices) for (z in level[x].indices) {
                val tile = level[x][z] ?: continue
                tile.primaryWall?.let(action)
                tile.secondaryWall?.let(action)
                tile.primaryWallDecoration?.let(action)
                tile.secondaryWallDecoration?.let(action)
                tile.groundDecoration?.let(action)
                var container = tile.interactives
                while (container != null) {
                    val entity = container.interactiveObject
                    // An interactive entity spanning several tiles sits in the container of each
                    // of them, but it is handed to the action only at the tile equal to its start
                    // corner.
                    if (entity != null && entity.startX.toInt() == x && entity.startZ.toInt() == z) action(entity)
                    container = container.child
                }
            }
        }

        /**
         * Only these four kinds go into the retained scene; queueList skips everything else.
         */
        private fun isStatic(entity: Entity): Boolean =
            entity is StationaryWall || entity is StaticWallDecor ||
                entity is StaticGroundDecor || entity is StaticLocation

        // Chunk of an entity from its own coordinates, or -1 outside the scene.
        private fun chunkOf(entity: Entity): Int {
            // Entity coordinates have 512 units per tile (shr 9) and chunks are 8 tiles wide (shr
            // 3); for example x = 20480 gives tile 40 and chunk 5.
            val chunkX = entity.x shr 9 shr 3
            val chunkZ = entity.z shr 9 shr 3
            if (chunkX >= 0 && chunkZ >= 0 && chunkX < CHUNK_GRID && chunkZ < CHUNK_GRID) {
                return chunkX * CHUNK_GRID + chunkZ
            }
            return -1
        }
    }

    /** Rebuild after a new region has been loaded. */
    fun regionBuilt() {
        // Forgets the last heightfield before rebuilding so that chunks of the new region are not
        // baked against the old region's occluders; a later bakeVertexOcclusion sets it again.
        builds++
        lastHeights = null
        build()
    }

    /** Whether a vertex-occlusion bake is still in progress. */
    fun occlusionPending(): Boolean = bakeHeights != null

    /** Clear the scene and queue every static entity of the loaded scene for a streamed build. */
    fun build() {
        clear()
        // Resets the material atlas before queuing, only when fineFilling() reports it.
        if (materials.fineFilling()) materials.reset()
        // -1 queues every chunk; buildStep then builds them over the following passes, so the
        // scene fills in gradually.
        queueList(-1)
        built = true
        RenderStats.chunkRebuilds = 0
        RenderStats.lastRegionUploadMs = 0
        regionStart = System.nanoTime()
        regionBuildNanos = 0
    }

    // Queue the static entities of a list, or only those in [onlyChunk] unless it is -1.
    private fun queueList(onlyChunk: Int) {
        // Walks every tile of the scene even for one chunk, so a single rebuild costs a full scene
        // walk.
        forEachPlaced { entity ->
            if (isStatic(entity)) {
                val chunk = chunkOf(entity)
                if (chunk >= 0 && (onlyChunk == -1 || chunk == onlyChunk)) {
                    queueEntity(chunk, entity)
                }
            }
        }
    }

    private fun queueEntity(chunk: Int, entity: Entity) {
        // Each chunk's list starts at 16 entries and doubles when full, and keeps its capacity
        // between builds.
        var list = pending[chunk]
        if (list == null) {
            list = arrayOfNulls(16)
            pending[chunk] = list
        } else if (pendingCount[chunk] == list.size) {
            list = list.copyOf(list.size * 2)
            pending[chunk] = list
        }
        // A chunk joins the ring queue only when its list goes from empty to one entry, so it
        // appears there once however many entities it gets. queueTail keeps counting up and is
        // taken modulo CHUNKS when indexing.
        if (pendingCount[chunk] == 0) {
            queue[queueTail++ % CHUNKS] = chunk
            queueSorted = false
        }
        list[pendingCount[chunk]++] = entity
    }

    // Build queued chunks until [budgetNanos] is spent.
    private fun buildStep(budgetNanos: Long) {
        // Returns at once when the queue is empty, so an idle pass costs nothing here.
        if (queueHead == queueTail) return
        val start = System.nanoTime()
        if (!queueSorted) sortQueue()
        // The budget is checked after each chunk, so every call builds at least one chunk, and one
        // large chunk can overrun the budget.
        while (queueHead < queueTail) {
            val chunk = queue[queueHead++ % CHUNKS]
            val list = pending[chunk] ?: continue
            val count = pendingCount[chunk]
            // The count is zeroed before building so that an entity queued for this chunk during
            // the build starts a fresh list and queue entry.
            pendingCount[chunk] = 0
            buildChunk(chunk, list, count)
            // Drops the entity references so the list holds no stale entities while its storage is
            // reused.
            list.fill(null, 0, count)
            if (System.nanoTime() - start >= budgetNanos) break
        }
        val spent = System.nanoTime() - start
        regionBuildNanos += spent
        val spentMs = (spent / 1_000_000L).toInt()
        // lastRegionUploadMs keeps the longest single step of this region's build, in whole
        // milliseconds.
        if (spentMs > RenderStats.lastRegionUploadMs) {
            RenderStats.lastRegionUploadMs = spentMs
        }
        // When the queue drains, the total build time is recorded and the read-back copies of
        // model buffers are freed; they are only needed while building.
        if (queueHead == queueTail) {
            RenderStats.lastRegionBuildMs = (regionBuildNanos / 1_000_000L).toInt()
            clearReadBuffers()
        }
    }

    // Order the queued chunks by distance from the local player's chunk.
    private fun sortQueue() {
        // Without a local player the distances are measured from chunk (0, 0).
        val player: Entity? = PlayerUpdate.MY_PLAYER
        val centreX = if (player == null) 0 else player.x shr 9 shr 3
        val centreZ = if (player == null) 0 else player.z shr 9 shr 3
        val count = queueTail - queueHead
        val chunks = IntArray(count)
        for (i in 0 until count) {
            chunks[i] = queue[(queueHead + i) % CHUNKS]
        }
        val keys = LongArray(count)
        for (i in 0 until count) {
            val dx = chunks[i] / CHUNK_GRID - centreX
            val dz = chunks[i] % CHUNK_GRID - centreZ
            // The squared distance fills the high 32 bits and the chunk index the low bits, so a
            // plain sort orders by distance and then by index. For example, with the player in
            // chunk (5, 5), chunk 327 = (5, 7) gets key (4 shl 32) or 327.
            keys[i] = ((dx * dx + dz * dz).toLong() shl 32) or chunks[i].toLong()
        }
        keys.sort()
        for (i in 0 until count) {
            // The low 32 bits give back the chunk index, written over the waiting part of the ring
            // in nearest-first order.
            queue[(queueHead + i) % CHUNKS] = (keys[i] and 0xFFFFFFFFL).toInt()
        }
        queueSorted = true
    }

    private fun buildChunk(chunk: Int, entities: Array<Entity?>, count: Int) {
        // The opaque and alpha objects of a chunk are appended back to back, so the chunk occupies
        // one contiguous index range starting at firstIndex.
        val firstIndex = indexCount
        val firstObject = objectCount
        // The opaque pass runs first so that chunkIndexCount covers only opaque faces, which the
        // scene and shadow draws use.
        buildEntities(chunk, entities, count, false)
        chunkIndexStart[chunk] = firstIndex
        chunkIndexCount[chunk] = indexCount - firstIndex
        chunkTriangles[chunk] = (indexCount - firstIndex) / 3
        buildEntities(chunk, entities, count, true)
        // The caster count spans the opaque and alpha parts together, as drawRegion draws them.
        chunkCasterCount[chunk] = indexCount - firstIndex
        // When a heightfield was baked earlier, the objects of this chunk are baked at once so
        // that they do not lack occlusion until the next full bake.
        val heights = lastHeights
        if (heights != null) {
            val m = FloatArray(16)
            for (objectId in firstObject until objectCount) {
                if (objectModels[objectId] != null) {
                    bakeObjectOcclusion(objectId, heights, bakeSize, bakeSize / bakeExtent, bakeTop, bakeRange, m)
                }
            }
        }
        // The object set changed, so drawRegion sends the caster matrices again.
        bakeVersion++
    }

    // Render each entity whose alpha flag matches [alpha], capturing its models as objects.
    private fun buildEntities(chunk: Int, entities: Array<Entity?>, count: Int, alpha: Boolean) {
        // Read by appendModel and addObject to decide whether the objects get face groups and the
        // alpha flag.
        buildingAlpha = alpha
        for (i in 0 until count) {
            // The list holds exactly count non-null entries, as queueEntity fills it.
            val entity = entities[i]!!
            if (entity.hasAlpha() != alpha) continue
            // Capture state is per entity: every model captured below belongs to this entity and
            // takes its level, footprint, shape, override and wind.
            captureCount = 0
            windFor(entity)
            buildingLevel = entity.level
            buildingTiles = tilesOf(entity)
            buildingShape = if (entity is GameObject) entity.shape else -1
            // The override is looked up by object id and absolute tile, the scene tile plus the
            // region's base coordinates; this needs a loaded region.
            buildingOverride = if (entity is GameObject) {
                toolkit.hdContent.overrideFor(entity.id, (entity.x shr 9) + Resource.mapRegion!!.baseCoordinates.x,
                    (entity.z shr 9) + Resource.mapRegion!!.baseCoordinates.y)
            } else {
                null
            }
            val override = buildingOverride
            buildingNoShadow = if (override != null) !override.castShadows else false
            // While capturing is set, capture() calls land in this renderer. The finally block
            // clears it even when draw throws, so a failed entity never leaves capture on.
            capturing = this
            try {
                val pickable = entity.draw(toolkit)
                if (pickable != null) RenderedEntityCache.clear(pickable)
            } finally {
                capturing = null
            }
            for (c in 0 until captureCount) {
                buildingMatrix = c
                val model = captureModels[c]!!
                captureModels[c] = null
                // A captured model that already belongs to an object is detached from that object
                // and not appended again; only models with no retained object become new objects.
                if (model.retainedObject >= 0) {
                    objectModels[model.retainedObject] = null
                    model.retainedObject = -1
                    model.retainedBatches = null
                } else {
                    addObject(model, chunk)
                }
            }
        }
        // Reset so that appendModel calls made outside a chunk build do not produce alpha faces.
        buildingAlpha = false
    }

    /**
     * Sets the sway that addObject copies onto every object of this entity.
     */
    private fun windFor(entity: Entity) {
        buildingWind = 0f
        buildingWindFrequency = 1f
        if (entity !is GameObject) return
        val id = entity.id
        val content = toolkit.hdContent
        val foliage = content.foliage[id]
        // A foliage entry gives strength and frequency; otherwise an override with wind set gives
        // strength 0.5 at the default frequency of 1.
        if (foliage != null) {
            buildingWind = foliage.strength
            buildingWindFrequency = foliage.frequency
        } else {
            val def = content.overridesByObject[id]
            if (def != null && def.wind) buildingWind = 0.5f
        }
    }

    /**
     * Records one model drawn by the entity being built, with the matrix it was drawn with;
     * buildEntities later turns each capture into an object in this order.
     */
    fun capture(model: HdModel, modelMatrix: FloatArray?) {
        // Both arrays double together, so captureMatrices always has 16 floats for every model
        // slot.
        if (captureCount == captureModels.size) {
            captureModels = captureModels.copyOf(captureCount * 2)
            captureMatrices = captureMatrices.copyOf(captureCount * 2 * 16)
        }
        // With no matrix the slot is all zeros. overrideUv tests element 15 of the slot to tell
        // this case apart, and the bake then maps every vertex of the object to the origin.
        if (modelMatrix != null) {
            modelMatrix.copyInto(captureMatrices, captureCount * 16, 0, 16)
        } else {
            // No matrix: the slot holds zeros.
            captureMatrices.fill(0f, captureCount * 16, captureCount * 16 + 16)
        }
        captureModels[captureCount] = model
        captureCount++
    }

    /**
     * Starts a resumable bake over all objects; nothing is computed here, and stepVertexOcclusion
     * does the work over later calls. The heightfield is also kept as lastHeights so that chunks
     * built afterwards are baked at once by buildChunk.
     */
    fun bakeVertexOcclusion(heights: FloatBuffer, size: Int, top: Float, range: Float, extent: Float) {
        bakeHeights = heights
        lastHeights = heights
        bakeSize = size
        bakeTop = top
        bakeRange = range
        bakeExtent = extent
        bakeCursor = 0
        bakeNanos = 0
    }

    // Write the sky visibility of each of the object's vertices into its occlusion byte.
    private fun bakeObjectOcclusion(
        objectId: Int, heights: FloatBuffer, size: Int, scale: Float, top: Float,
        range: Float, m: FloatArray,
    ) {
        // The object's model matrix from build time, column-major, so m[12..14] is the
        // translation.
        objectMatrices.copyInto(m, 0, objectId * 16, objectId * 16 + 16)
        for (v in objectVertexStart[objectId] until objectVertexStart[objectId] + objectVertexCount[objectId]) {
            val offset = v * VERTEX_BYTES
            val px = vertices.getFloat(offset)
            val py = vertices.getFloat(offset + 4)
            val pz = vertices.getFloat(offset + 8)
            // Positions come from the CPU vertex copy at byte offsets 0, 4 and 8 and are taken to
            // world space for sampling the heightfield.
            val wx = m[0] * px + m[4] * py + m[8] * pz + m[12]
            val wy = m[1] * px + m[5] * py + m[9] * pz + m[13]
            val wz = m[2] * px + m[6] * py + m[10] * pz + m[14]
            // The vertex normal through the model matrix's upper 3x3.
            val nx = vertices.getFloat(offset + 24)
            val ny = vertices.getFloat(offset + 28)
            val nz = vertices.getFloat(offset + 32)
            var tx = m[0] * nx + m[4] * ny + m[8] * nz
            var ty = m[1] * nx + m[5] * ny + m[9] * nz
            var tz = m[2] * nx + m[6] * ny + m[10] * nz
            // A normal that vanishes under the matrix, as with a zero matrix, falls back to (0,
            // -1, 0), which skyVisibility treats as an upward face.
            val tl = sqrt(tx * tx + ty * ty + tz * tz)
            if (tl > 0.0001f) {
                tx /= tl
                ty /= tl
                tz /= tl
            } else {
                tx = 0f
                ty = -1f
                tz = 0f
            }
            val occluder = skyVisibility(heights, size, scale, top, range,
                wx, wy, wz, tx, ty, tz)
            // Visibility in 0..1 is rounded to a byte at offset 38, the normalized occlusion
            // attribute; for example 0.5 becomes 128. The GPU copy is updated only by a later
            // upload.
            vertices.put(offset + 38, (occluder * 255f + 0.5f).toInt().coerceIn(0, 255).toByte())
        }
    }

    /** Bake occlusion within [budgetNanos], resuming where the last call stopped; call again while pending. */
    fun stepVertexOcclusion(budgetNanos: Long) {
        // Returns at once when no bake is in progress.
        val heights = bakeHeights ?: return
        val size = bakeSize
        val top = bakeTop
        val range = bakeRange
        val start = System.nanoTime()
        val scale = size / bakeExtent
        val m = FloatArray(16)
        // Each object is finished in full, so an object with many vertices can overrun the budget;
        // the check comes before each object.
        while (bakeCursor < objectCount) {
            // Leaves bakeCursor at the next object so the next call resumes there, and adds the
            // time spent to the running total.
            if (System.nanoTime() - start > budgetNanos) {
                bakeNanos += System.nanoTime() - start
                return
            }
            val objectId = bakeCursor++
            if (objectModels[objectId] != null) bakeObjectOcclusion(objectId, heights, size, scale, top, range, m)
        }
        // Every vertex carries a value now; the next upload sends the whole buffer.
        uploadedVertices = 0
        vertexOcclusionBaked = true
        bakeNanos += System.nanoTime() - start
        lastVertexBakeMs = (bakeNanos / 1_000_000).toInt()
        bakeHeights = null
        // The debug line prints only when the client.test.hdDebug system property is set.
        if (System.getProperty("client.test.hdDebug") != null) {
            println("HDDEBUG occlusion baked into the retained vertices: $lastVertexBakeMs ms over several frames")
        }
    }

    /** Whether chunks are still queued or dirty. */
    fun building(): Boolean = queueHead != queueTail || dirtyCount > 0

    /**
     * Resets the atlas slots; objects already built keep the slot numbers written into their
     * vertices.
     */
    fun resetMaterials() = materials.reset()

    fun bindMaterials() = materials.bind()

    /** One whole-scene caster draw with the given program. */
    fun drawAllForBake(program: WebGLProgram, unit: Int) = drawRegion(program, unit, 0, 0, 63, 63)

    /** Draw the casters at or below [maxLevel], leaving out roof shapes. */
    fun drawOccludersForBake(program: WebGLProgram, unit: Int, maxLevel: Int) {
        // drawRegion with an empty rectangle, where no chunk x can be -1, only uploads the
        // geometry and matrices, binds uModels and the vertex array, and draws nothing.
        if (objectCount == 0) return
        // After that setup, the filtered draw below issues its own ranges with the same bindings.
        drawRegion(program, unit, -1, -1, -1, -1)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, bakeTexture)
        var ranges = 0
        var triangles = 0
        var runStart = -1
        var runEnd = -1
        // Emits the current run of adjacent index ranges as one draw range, counting three indices
        // per triangle.
        fun flushRun() {
            if (runStart >= 0) {
                ranges = addFilteredRange(ranges, runStart, runEnd)
                triangles += (runEnd - runStart) / 3
            }
        }
        for (objectId in 0 until objectCount) {
            // Keeps live objects at or below maxLevel whose shape is not a roof shape; objects of
            // rebuilt chunks have null models and drop out.
            val keep = objectModels[objectId] != null && objectLevel[objectId] <= maxLevel &&
                !isRoof(objectShape[objectId].toInt())
            if (!keep || objectIndexCount[objectId] <= 0) continue
            // Objects whose index ranges follow one another are merged into a single run. For
            // example, ranges 0..300 and 300..600 make one range of 600, but a gap or a dropped
            // object between them starts a new run.
            if (runStart < 0 || objectIndexStart[objectId] != runEnd) {
                flushRun()
                runStart = objectIndexStart[objectId]
                runEnd = runStart
            }
            runEnd += objectIndexCount[objectId]
        }
        flushRun()
        // The range buffers are reset to exactly the collected ranges before the multi-draw, which
        // reads them from position 0 to the limit.
        if (ranges > 0) {
            filteredCounts.position(0).limit(ranges)
            filteredOffsets.position(0).limit(ranges)
            CoreGl.multiDrawElements(GL33C.GL_TRIANGLES, filteredCounts, GL33C.GL_UNSIGNED_INT, filteredOffsets, triangles)
        }
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, 0)
    }

    // Appends one index range, growing the range buffers when full.
    private fun addFilteredRange(ranges: Int, runStart: Int, runEnd: Int): Int {
        // Both buffers double together when full, so a range always has room in each.
        if (ranges == filteredCounts.capacity()) {
            filteredCounts = MemoryUtil.memRealloc(filteredCounts, ranges * 2)
            filteredOffsets = MemoryUtil.memRealloc(filteredOffsets, ranges * 2)
        }
        // The limit is opened to full capacity first because an earlier draw left it at that
        // draw's range count, and the absolute put would fail past it.
        filteredCounts.limit(filteredCounts.capacity()).put(ranges, runEnd - runStart)
        // Offsets are in bytes, four per 32-bit index.
        filteredOffsets.limit(filteredOffsets.capacity()).put(ranges, runStart.toLong() * 4)
        return ranges + 1
    }

    /**
     * Shapes 12 to 21 count as roofs for the occluder bake.
     */
    private fun isRoof(shape: Int): Boolean = shape in 12..21

    // The entity's tile footprint, packed as in objectTiles.
    private fun tilesOf(entity: Entity): Int {
        // Non-interactive entities cover only the tile of their own position, as start and end at
        // once.
        var startX = entity.x shr 9
        var startZ = entity.z shr 9
        var endX = startX
        var endZ = startZ
        if (entity is AbstractInteractiveEntity) {
            startX = entity.startX.toInt()
            startZ = entity.startZ.toInt()
            endX = entity.endX.toInt()
            endZ = entity.endZ.toInt()
        }
        // Each coordinate keeps its low 8 bits. For example start (10, 20) and end (11, 21) pack
        // to 0x150B140A.
        return (startX and 0xFF) or ((startZ and 0xFF) shl 8) or
            ((endX and 0xFF) shl 16) or ((endZ and 0xFF) shl 24)
    }

    /** Re-derive the roof-hidden objects from the current roof stamps: hidden when every tile of the footprint carries the current setting. */
    fun updateRoofHidden() {
        // Stamps are indexed by level, then tile x, then tile z; a tile hides a roof only when its
        // stamp equals the current setting.
        val stamps = SceneDrawer.roofStamps
        val lowest = SceneDrawer.roofLowestPlane
        val setting = SceneDrawer.roofSetting
        var count = 0
        var hash = 0L
        for (i in 0 until objectCount) {
            var hidden = false
            val level = objectLevel[i].toInt()
            val tiles = objectTiles[i]
            // Only live objects on levels from the lowest roof plane up to the last stamped level
            // are tested, and only when their start tile z plus the region's base y reaches
            // UNDERGROUND_Z.
            if (stamps != null && level >= lowest && level < stamps.size && objectModels[i] != null &&
                Resource.mapRegion!!.baseCoordinates.y + ((tiles ushr 8) and 0xFF) >= UNDERGROUND_Z) {
                val plane = stamps[level]
                if (plane != null) {
                    hidden = true
                    // Every tile of the footprint, ends included, must carry the setting; a
                    // missing column or a z beyond it keeps the object visible.
                    footprint@ for (x in (tiles and 0xFF)..((tiles ushr 16) and 0xFF)) {
                        val column = if (x < plane.size) plane[x] else null
                        // The end z sits in the top byte, so the unsigned shift alone yields it
                        // without a mask.
                        for (z in ((tiles ushr 8) and 0xFF)..(tiles ushr 24)) {
                            if (column == null || z >= column.size || column[z] != setting) {
                                hidden = false
                                break@footprint
                            }
                        }
                    }
                }
            }
            objectRoofHidden[i] = hidden
            if (hidden) {
                count++
                hash = hash * 31L + i
            }
        }
        // Comparing both the count and the hash catches most changes of membership; for example
        // hiding object 7 instead of 9 keeps the count but changes the hash.
        if (count != roofHiddenCount || hash != roofHiddenHash) {
            roofHiddenCount = count
            roofHiddenHash = hash
            roofHiddenVersion++
        }
    }

    /** Draw the casters of the given chunk rectangle, leaving out roof-hidden objects. */
    fun drawSunCasters(program: WebGLProgram, unit: Int, minChunkX: Int, minChunkZ: Int, maxChunkX: Int, maxChunkZ: Int) {
        // With nothing hidden, whole chunk ranges are drawn, which needs one range per chunk
        // instead of one per run of objects.
        if (roofHiddenCount == 0) {
            drawRegion(program, unit, minChunkX, minChunkZ, maxChunkX, maxChunkZ)
            return
        }
        // drawRegion with an empty rectangle only sets up buffers, the matrix texture and bindings
        // for the filtered draw below.
        if (objectCount == 0) return
        drawRegion(program, unit, -1, -1, -1, -1)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, bakeTexture)
        var ranges = 0
        var triangles = 0
        var runStart = -1
        var runEnd = -1
        fun flushRun() {
            if (runStart >= 0) {
                ranges = addFilteredRange(ranges, runStart, runEnd)
                triangles += (runEnd - runStart) / 3
            }
        }
        // Keeps live, unhidden objects inside the rectangle and merges adjacent index ranges into
        // runs; alpha objects are included because each object's range is tested on its own.
        for (objectId in 0 until objectCount) {
            val chunk = objectChunk[objectId]
            val chunkX = chunk / CHUNK_GRID
            val chunkZ = chunk % CHUNK_GRID
            val keep = objectModels[objectId] != null && !objectRoofHidden[objectId] &&
                chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ
            if (!keep || objectIndexCount[objectId] <= 0) continue
            if (runStart < 0 || objectIndexStart[objectId] != runEnd) {
                flushRun()
                runStart = objectIndexStart[objectId]
                runEnd = runStart
            }
            runEnd += objectIndexCount[objectId]
        }
        flushRun()
        if (ranges > 0) {
            filteredCounts.position(0).limit(ranges)
            filteredOffsets.position(0).limit(ranges)
            CoreGl.multiDrawElements(GL33C.GL_TRIANGLES, filteredCounts, GL33C.GL_UNSIGNED_INT, filteredOffsets, triangles)
        }
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, 0)
    }

    /** Draw the casters of every chunk inside the given chunk rectangle, binding the object matrices as "uModels". */
    fun drawRegion(program: WebGLProgram, unit: Int, minChunkX: Int, minChunkZ: Int, maxChunkX: Int, maxChunkZ: Int) {
        // Nothing to draw or upload before the first object is built.
        if (objectCount == 0) return
        uploadGeometry()
        // The caster matrix buffer and its texture are created on the first caster draw.
        if (bakeTexture == 0) {
            bakeBuffer = GL33C.glGenBuffers()
            bakeTexture = GL33C.glGenTextures()
        }
        // Matrices go up again only when bakeVersion has moved since the last upload, which
        // happens on build, clear and every chunk build.
        if (bakeUploaded != bakeVersion) {
            bakeUploaded = bakeVersion
            // At least one matrix is allocated so the buffer is never empty; objects of rebuilt
            // chunks keep their old matrices here.
            val data = BufferUtils.createFloatBuffer(max(objectCount, 1) * 16)
            data.put(objectMatrices, 0, objectCount * 16).flip()
            // Objects that cast no shadow get a zero matrix.
            for (i in 0 until objectCount) {
                // Objects marked no-shadow get all sixteen floats zeroed in the uploaded copy
                // only; objectMatrices keeps the real matrix for the bake.
                if (objectNoShadow[i]) {
                    for (k in 0 until 16) data.put(i * 16 + k, 0f)
                }
            }
            GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, bakeBuffer)
            GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, data, GL33C.GL_STATIC_DRAW)
            GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, 0)
        }
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, bakeTexture)
        // Each 16-float matrix spans four RGBA32F texels, so object i starts at texel 4 * i.
        GL33C.glTexBuffer(GL33C.GL_TEXTURE_BUFFER, GL33C.GL_RGBA32F, bakeBuffer)
        // The uniform is looked up by name on every call and set on the caller's program, which
        // must be in use for glUniform to reach it.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uModels"), unit)
        GL33C.glBindVertexArray(vao)
        drawCounts.clear()
        drawOffsets.clear()
        var triangles = 0
        var draws = 0
        // Chunks are visited in index order, x-major; a chunk with no caster faces is skipped.
        for (chunk in 0 until CHUNKS) {
            if (chunkCasterCount[chunk] == 0) continue
            val chunkX = chunk / CHUNK_GRID
            val chunkZ = chunk % CHUNK_GRID
            if (chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ) {
                if (draws == drawCounts.capacity()) break
                drawCounts.put(chunkCasterCount[chunk])
                // The range starts at the chunk's first opaque index and spans the alpha indices
                // after it, as chunkCasterCount covers both.
                drawOffsets.put(chunkIndexStart[chunk] * 4L)
                triangles += chunkCasterCount[chunk] / 3
                draws++
            }
        }
        drawCounts.flip()
        drawOffsets.flip()
        if (draws > 0) {
            CoreGl.multiDrawElements(GL33C.GL_TRIANGLES, drawCounts, GL33C.GL_UNSIGNED_INT, drawOffsets, triangles)
        }
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, 0)
    }

    private fun addObject(model: HdModel, chunk: Int) {
        // All parallel per-object arrays double together so that one object id stays valid in
        // each.
        if (objectCount == objectModels.size) {
            val size = objectCount * 2
            objectModels = objectModels.copyOf(size)
            objectChunk = objectChunk.copyOf(size)
            objectAlpha = objectAlpha.copyOf(size)
            objectLevel = objectLevel.copyOf(size)
            objectShape = objectShape.copyOf(size)
            objectTiles = objectTiles.copyOf(size)
            objectRoofHidden = objectRoofHidden.copyOf(size)
            objectNoShadow = objectNoShadow.copyOf(size)
            objectIndexStart = objectIndexStart.copyOf(size)
            objectIndexCount = objectIndexCount.copyOf(size)
            objectFaceGroups = objectFaceGroups.copyOf(size)
            objectFaceCentres = objectFaceCentres.copyOf(size)
            objectWind = objectWind.copyOf(size)
            objectWindFrequency = objectWindFrequency.copyOf(size)
            // New frame slots must start at -1, since a non-negative slot makes markVisible skip
            // the object.
            val slots = IntArray(size) { -1 }
            frameSlots.copyInto(slots, 0, 0, frameSlots.size)
            frameSlots = slots
        }
        val objectId = objectCount
        val firstIndex = indexCount
        val firstVertex = vertexCount
        // Cleared before export because appendModel fills them only for alpha builds, and an id
        // reused after clear must not keep an earlier object's faces.
        objectFaceGroups[objectId] = null
        objectFaceCentres[objectId] = null
        // The id is handed to the export before objectCount moves, so the vertices written during
        // export carry it. When the export declines the model, objectCount stays put and the id is
        // used by the next model.
        if (!model.exportForScene(this, objectId)) return
        objectModels[objectId] = model
        objectChunk[objectId] = chunk
        objectAlpha[objectId] = buildingAlpha
        objectLevel[objectId] = buildingLevel.toByte()
        objectShape[objectId] = buildingShape.toByte()
        objectTiles[objectId] = buildingTiles
        objectRoofHidden[objectId] = false
        // An override without shadows, or a model whose height is under 24, leaves the object out
        // of the caster matrices.
        objectNoShadow[objectId] = buildingNoShadow || model.hdHeight() < FLAT_CASTER_HEIGHT
        objectWind[objectId] = buildingWind
        // Matrices grow apart from the other arrays, doubling whenever the next object would not
        // fit.
        if ((objectId + 1) * 16 > objectMatrices.size) {
            objectMatrices = objectMatrices.copyOf(objectMatrices.size * 2)
        }
        // The matrix recorded with this model's capture becomes the object's matrix for the bake
        // and the caster draws.
        captureMatrices.copyInto(objectMatrices, objectId * 16, buildingMatrix * 16, buildingMatrix * 16 + 16)
        objectWindFrequency[objectId] = buildingWindFrequency
        if (objectId >= objectVertexStart.size) {
            objectVertexStart = objectVertexStart.copyOf(objectVertexStart.size * 2)
            objectVertexCount = objectVertexCount.copyOf(objectVertexCount.size * 2)
        }
        objectVertexStart[objectId] = firstVertex
        // The ranges are the growth of the vertex and index counts during the export, so
        // appendModel must append to the end of both buffers.
        objectVertexCount[objectId] = vertexCount - firstVertex
        objectIndexStart[objectId] = firstIndex
        objectIndexCount[objectId] = indexCount - firstIndex
        objectCount++
    }

    // Read back a GPU buffer's contents, reusing an earlier read of the same buffer when large enough.
    private fun read(buffer: ArrayBufferGL, bytes: Int): ByteBuffer? {
        // GPU data is keyed by the GL buffer name, so models that share a buffer read it only once
        // per build.
        val name = CoreGl.bufferName(buffer.id)
        if (name == 0) return null
        val known = readBuffers[name]
        // A cached copy large enough is reused without reading; it is never refreshed until
        // clearReadBuffers frees all copies.
        if (known != null && known.capacity() >= bytes) return known
        // The whole buffer is read, at least bytes long, so later models using the same buffer at
        // other offsets are covered too.
        val size = bufferSize(name)
        if (known != null) MemoryUtil.memFree(known)
        val data = MemoryUtil.memAlloc(max(size, bytes))
        CoreGl.readBuffer(name, 0L, min(size, data.capacity()), data)
        readBuffers[name] = data
        return data
    }

    /**
     * The buffer is bound to the copy-read target only for the size query, so the array and
     * element bindings stay untouched.
     */
    private fun bufferSize(name: Int): Int {
        GL33C.glBindBuffer(GL33C.GL_COPY_READ_BUFFER, name)
        val size = GL33C.glGetBufferParameteri(GL33C.GL_COPY_READ_BUFFER, GL33C.GL_BUFFER_SIZE)
        GL33C.glBindBuffer(GL33C.GL_COPY_READ_BUFFER, 0)
        return size
    }

    /**
     * Append the textured batches of a model to the scene buffers as object [objectId].
     * Returns which batches were taken, or null when none were or the model's buffers
     * cannot be read.
     */
    fun appendModel(
        objectId: Int, vertexCountOfModel: Int, positions: OpenGlArrayDrawBuffer,
        colours: OpenGlArrayDrawBuffer, normals: OpenGlArrayDrawBuffer?,
        texCoords: OpenGlArrayDrawBuffer?, elements: ElementsBufferGL, faceCount: Int,
        batchOffsets: IntArray, batchMaterials: IntArray, faceGroups: IntArray?,
        faceColours: ShortArray? = null,
    ): BooleanArray? {
        // For each batch: taken when it goes into the scene, slots holding its atlas slot,
        // overridden when the override material replaces it.
        val batches = batchMaterials.size
        val taken = BooleanArray(batches)
        val slots = IntArray(batches)
        val overridden = BooleanArray(batches)
        var any = false
        val override = buildingOverride
        // The override material applies only with world textures on and a material id of 0 or
        // more.
        val overrideSlot = if (HdSettings.worldTextures && override != null && override.material >= 0) {
            materials.slotFor(override.material)
        } else {
            -1
        }
        for (b in 0 until batches) {
            // Untextured batches, or every batch when the override replaces, take the override material.
            if (overrideSlot >= 0 && (batchMaterials[b] < 0 || override!!.replace)) {
                // Overridden batches keep slot 0 as the batch slot; faces whose colour the
                // override does not select fall back to it below.
                slots[b] = 0
                overridden[b] = true
                taken[b] = true
                any = true
                continue
            }
            // A batch whose material has no atlas slot (slot below 0) is left out, together with
            // all its faces.
            val slot = materials.slotFor(batchMaterials[b])
            slots[b] = slot
            if (slot >= 0) {
                taken[b] = true
                any = true
            }
        }
        // When no batch is taken the model stays out of the scene, and the null result tells the
        // caller.
        if (!any) return null
        val positionBuffer = positions.buffer ?: return null
        val colourBuffer = colours.buffer ?: return null
        // Positions and colours must both be readable; normals and UVs are optional and are zeroed
        // when absent.
        val positionData = read(positionBuffer, positionBuffer.stride * vertexCountOfModel) ?: return null
        val colourData = read(colourBuffer, colourBuffer.stride * vertexCountOfModel) ?: return null
        val normalBuffer = normals?.buffer
        val normalData = if (normalBuffer == null) null else read(normalBuffer, normalBuffer.stride * vertexCountOfModel)
        val uvBuffer = texCoords?.buffer
        val uvData = if (uvBuffer == null) null else read(uvBuffer, uvBuffer.stride * vertexCountOfModel)
        // The element buffer is read directly rather than through the read cache.
        val elementName = CoreGl.bufferName(elements.id)
        if (elementName == 0) return null

        // Indices are read as 16-bit (the toolkit's element buffers all hold GL_UNSIGNED_SHORT),
        // so three per face at two bytes each.
        val indexBytes = faceCount * 3 * 2
        // The scratch grows to exactly the needed size; indices are read from the start of the
        // element buffer, faceCount * 3 of them.
        if (indexScratch.capacity() < indexBytes) {
            indexScratch = ByteBuffer.allocateDirect(indexBytes).order(ByteOrder.nativeOrder())
        }
        CoreGl.readBuffer(elementName, 0L, indexBytes, indexScratch)
        // Per-vertex slot and override flags cover the model's vertices and are reset for each
        // model.
        if (vertexSlots.size < vertexCountOfModel) vertexSlots = IntArray(vertexCountOfModel)
        vertexSlots.fill(0, 0, vertexCountOfModel)
        if (vertexOverridden.size < vertexCountOfModel) vertexOverridden = BooleanArray(vertexCountOfModel)
        vertexOverridden.fill(false, 0, vertexCountOfModel)
        // Room for every face's indices is reserved once, before the loop writes with absolute
        // puts.
        ensureIndices(faceCount * 3)
        // The model's vertices will start at this index in the scene buffer, so each index is
        // offset by base.
        val base = vertexCount
        val positionStrideRead = positionBuffer.stride
        // Attribute offsets are masked to their low byte, so offsets are taken as 0 to 255.
        val positionOffsetRead = positions.offset.toInt() and 0xFF
        // Kept faces are counted first to size the alpha face arrays exactly.
        var keptFaces = 0
        for (b in 0 until batches) {
            if (taken[b]) keptFaces += batchOffsets[b + 1] - batchOffsets[b]
        }
        // Alpha objects keep each face's group and centre for the per-frame sort.
        val groups = if (buildingAlpha) IntArray(keptFaces) else null
        val centres = if (buildingAlpha) FloatArray(keptFaces * 3) else null
        var kept = 0
        // Faces are written batch by batch in order, so face i of the kept set has its three
        // indices at objectIndexStart + 3 * i; drawAlphaObject depends on this.
        for (b in 0 until batches) {
            if (!taken[b]) continue
            for (face in batchOffsets[b] until batchOffsets[b + 1]) {
                for (k in 0 until 3) {
                    // Element indices are unsigned 16-bit, so a model addresses at most 65536
                    // vertices.
                    val vertex = indexScratch.getShort((face * 3 + k) * 2).toInt() and 0xFFFF
                    // A vertex shared by faces of different batches takes the slot of the last
                    // face written, since slots are per vertex.
                    if (overridden[b] && takesColour(override!!, faceColours, face)) {
                        vertexSlots[vertex] = overrideSlot
                        vertexOverridden[vertex] = true
                    } else {
                        vertexSlots[vertex] = slots[b]
                        vertexOverridden[vertex] = false
                    }
                    // The 32-bit index is the model's vertex offset by base; for example vertex 5
                    // of a model placed at 12000 becomes 12005.
                    indices.putInt(indexCount * 4, base + vertex)
                    indexCount++
                    if (centres != null) {
                        // Each face centre is the mean of its three positions in model space,
                        // summed a third at a time.
                        val p = vertex * positionStrideRead + positionOffsetRead
                        centres[kept * 3] += positionData.getFloat(p) / 3f
                        centres[kept * 3 + 1] += positionData.getFloat(p + 4) / 3f
                        centres[kept * 3 + 2] += positionData.getFloat(p + 8) / 3f
                    }
                }
                // A face takes its group from faceGroups when the array covers it, else group 0.
                if (groups != null) {
                    groups[kept] = if (faceGroups != null && face < faceGroups.size) faceGroups[face] else 0
                }
                kept++
            }
        }
        // Both stay null for opaque builds; drawAlphaObject needs both to draw the object.
        objectFaceGroups[objectId] = groups
        objectFaceCentres[objectId] = centres
        // Debug output counts the vertices that took the override material.
        if (overrideSlot >= 0 && System.getProperty("client.test.hdDebug") != null) {
            var textured = 0
            for (v in 0 until vertexCountOfModel) {
                if (vertexOverridden[v]) textured++
            }
            println("HDDEBUG override \"${override!!.name}\": $textured vertices of object $objectId textured")
        }

        // Every vertex of the model is copied, including those used only by batches that were left
        // out.
        ensureVertices(vertexCountOfModel)
        val positionStride = positionBuffer.stride
        // Each attribute is read at vertex * stride + masked offset from its own buffer, and the
        // two may differ.
        val positionOffset = positions.offset.toInt() and 0xFF
        val colourStride = colourBuffer.stride
        val colourOffset = colours.offset.toInt() and 0xFF
        val normalStride = normalBuffer?.stride ?: 0
        val normalOffset = (normals?.offset?.toInt() ?: 0) and 0xFF
        val uvStride = uvBuffer?.stride ?: 0
        val uvOffset = (texCoords?.offset?.toInt() ?: 0) and 0xFF
        // Writes the 44-byte layout: position at 0, packed colour at 12, UV at 16, normal at 24,
        // slot at 36, occlusion at 38, a zero pad at 39 and the object id at 40.
        for (v in 0 until vertexCountOfModel) {
            val at = (base + v) * VERTEX_BYTES
            val p = v * positionStride + positionOffset
            vertices.putFloat(at, positionData.getFloat(p))
            vertices.putFloat(at + 4, positionData.getFloat(p + 4))
            vertices.putFloat(at + 8, positionData.getFloat(p + 8))
            vertices.putInt(at + 12, colourData.getInt(v * colourStride + colourOffset))
            if (uvData != null) {
                val t = v * uvStride + uvOffset
                vertices.putFloat(at + 16, uvData.getFloat(t))
                vertices.putFloat(at + 20, uvData.getFloat(t + 4))
            } else {
                vertices.putFloat(at + 16, 0f)
                vertices.putFloat(at + 20, 0f)
            }
            if (normalData != null) {
                val n = v * normalStride + normalOffset
                vertices.putFloat(at + 24, normalData.getFloat(n))
                vertices.putFloat(at + 28, normalData.getFloat(n + 4))
                vertices.putFloat(at + 32, normalData.getFloat(n + 8))
            } else {
                vertices.putFloat(at + 24, 0f)
                vertices.putFloat(at + 28, 0f)
                vertices.putFloat(at + 32, 0f)
            }
            // Overridden vertices get planar UVs in place of the model's own, computed from the
            // position and normal just written.
            if (vertexOverridden[v] && override != null) overrideUv(at, override)
            vertices.putShort(at + 36, vertexSlots[v].toShort())
            // Occlusion starts at 255, full sky, until a bake writes a value.
            vertices.put(at + 38, (-1).toByte())
            vertices.put(at + 39, 0.toByte())
            vertices.putInt(at + 40, objectId)
        }
        // The vertex count moves only after all writes, so the object range that addObject
        // measures covers exactly these vertices.
        vertexCount += vertexCountOfModel
        return taken
    }

    // Whether a face takes the override material: always when the override lists no colours.
    private fun takesColour(override: HdContent.OverrideDef, faceColours: ShortArray?, face: Int): Boolean {
        // No colour list, or an empty one, means every face of an overridden batch takes the
        // material.
        val wanted = override.faceColours ?: return true
        if (wanted.isEmpty()) return true
        // Face colours compare as unsigned 16-bit values; for example a stored short of -1 matches
        // 65535. A face past the given colours, or no colours at all, does not take the material.
        if (faceColours != null && face < faceColours.size) {
            val colour = faceColours[face].toInt() and 0xFFFF
            for (c in wanted) {
                if (c == colour) return true
            }
            return false
        }
        return false
    }

    // Planar UVs for an overridden vertex, projected along its dominant normal axis;
    // in world space unless the override asks for model space or no matrix was captured.
    private fun overrideUv(at: Int, override: HdContent.OverrideDef) {
        // Works on the vertex just written: the position at 0 and the normal at 24.
        var x = vertices.getFloat(at)
        var y = vertices.getFloat(at + 4)
        var z = vertices.getFloat(at + 8)
        var nx = vertices.getFloat(at + 24)
        var ny = vertices.getFloat(at + 28)
        var nz = vertices.getFloat(at + 32)
        // Element 15 of the captured matrix is zero only for a capture without a matrix, as
        // capture() fills those slots with zeros.
        if (override.uv != "model" && captureMatrices[buildingMatrix * 16 + 15] != 0f) {
            val m = buildingMatrix * 16
            val c = captureMatrices
            val wx = c[m] * x + c[m + 4] * y + c[m + 8] * z + c[m + 12]
            val wy = c[m + 1] * x + c[m + 5] * y + c[m + 9] * z + c[m + 13]
            val wz = c[m + 2] * x + c[m + 6] * y + c[m + 10] * z + c[m + 14]
            x = wx
            y = wy
            z = wz
            val tx = c[m] * nx + c[m + 4] * ny + c[m + 8] * nz
            val ty = c[m + 1] * nx + c[m + 5] * ny + c[m + 9] * nz
            val tz = c[m + 2] * nx + c[m + 6] * ny + c[m + 10] * nz
            nx = tx
            ny = ty
            nz = tz
        }
        // With uvScale 1 a texture repeats every 512 units; with uvScale 2, every 1024.
        val scale = 1f / (512f * override.uvScale)
        val ax = abs(nx)
        val ay = abs(ny)
        val az = abs(nz)
        val u: Float
        val v: Float
        // Ties favour the y axis, then x. For example a normal of (0.2, -0.9, 0.1) is mostly y, so
        // u comes from x and v from z.
        if (ay >= ax && ay >= az) {
            u = x
            v = z
        } else if (ax >= az) {
            u = z
            v = y
        } else {
            u = x
            v = y
        }
        vertices.putFloat(at + 16, u * scale)
        vertices.putFloat(at + 20, v * scale)
    }

    private fun ensureVertices(more: Int) {
        // Sizes in bytes; the buffer doubles until the appended vertices fit.
        val needed = (vertexCount + more) * VERTEX_BYTES
        if (needed > vertices.capacity()) {
            var size = vertices.capacity() * 2
            while (size < needed) size *= 2
            // LWJGL's memRealloc keeps the old contents. Clearing position and limit before and
            // after it lets the absolute puts reach the whole new capacity.
            vertices.clear()
            vertices = MemoryUtil.memRealloc(vertices, size)
            vertices.clear()
        }
    }

    private fun ensureIndices(more: Int) {
        // Four bytes per index; grows by doubling like ensureVertices.
        val needed = (indexCount + more) * 4
        if (needed > indices.capacity()) {
            var size = indices.capacity() * 2
            while (size < needed) size *= 2
            indices.clear()
            indices = MemoryUtil.memRealloc(indices, size)
            indices.clear()
        }
    }

    fun clear() {
        // Bumped so the next caster draw re-uploads the matrix buffer for whatever set follows.
        bakeVersion++
        vertexOcclusionBaked = false
        bakeHeights = null
        // Retained models are detached so that later captures of them become new objects.
        for (i in 0 until objectCount) {
            val model = objectModels[i]
            if (model != null) {
                model.retainedObject = -1
                model.retainedBatches = null
            }
            objectModels[i] = null
            frameSlots[i] = -1
        }
        // The GL buffers keep their allocations; the uploaded counts restart so the next
        // uploadGeometry sends the new data from the start.
        objectCount = 0
        vertexCount = 0
        indexCount = 0
        uploadedVertices = 0
        uploadedIndices = 0
        frameCount = 0
        // Chunk starts are left as they are, since each start is only read while its chunk's
        // counts are non-zero.
        chunkIndexCount.fill(0)
        chunkTriangles.fill(0)
        chunkCasterCount.fill(0)
        chunkVisible.fill(0)
        chunkDirty.fill(false)
        dirtyCount = 0
        visibleChunkCount = 0
        // Pending entity references are dropped, but the lists keep their capacity for the next
        // build.
        for (i in 0 until CHUNKS) {
            val list = pending[i]
            if (list != null && pendingCount[i] > 0) list.fill(null, 0, pendingCount[i])
            pendingCount[i] = 0
        }
        queueHead = 0
        queueTail = 0
        clearReadBuffers()
        // With built false, sceneChanged and the rebuild step of endPass stay idle until build()
        // runs.
        built = false
    }

    /** Mark the chunk of scene tile ([x], [z]) for rebuilding. */
    fun sceneChanged(x: Int, z: Int) {
        // Changes before the scene is built are ignored, since build() will take the current tiles
        // anyway.
        if (!built) return
        // Arguments are scene tile coordinates, 8 tiles per chunk; for example tile (45, 17) is
        // chunk (5, 2), index 322.
        val chunkX = x shr 3
        val chunkZ = z shr 3
        if (chunkX >= 0 && chunkZ >= 0 && chunkX < CHUNK_GRID && chunkZ < CHUNK_GRID) {
            val chunk = chunkX * CHUNK_GRID + chunkZ
            if (!chunkDirty[chunk]) {
                chunkDirty[chunk] = true
                dirtyCount++
            }
        }
    }

    // Requeue the dirty chunks and continue building; rebuild everything once too many
    // dead index ranges have piled up.
    private fun rebuildDirtyChunks() {
        // With nothing dirty, the pass just goes on with the queue.
        if (dirtyCount == 0) {
            buildStep(BUILD_BUDGET_NANOS)
            return
        }
        // Only opaque index counts are summed, so the live figure leaves out alpha faces.
        var live = 0
        for (chunk in 0 until CHUNKS) live += chunkIndexCount[chunk]
        // When more than 1048576 indices exist and under half of them are live, everything is
        // rebuilt from scratch. For example, 1500000 indices with 600000 live triggers a full
        // build.
        if (indexCount > 1048576 && live < indexCount / 2) {
            build()
            return
        }
        // The dirty flags are all cleared and dirtyCount is reset once after the loop.
        for (chunk in 0 until CHUNKS) {
            if (!chunkDirty[chunk]) continue
            chunkDirty[chunk] = false
            // Finds the chunk's objects by scanning every object; their geometry stays in the
            // buffers, but a null model removes them from every per-object draw.
            for (i in 0 until objectCount) {
                if (objectChunk[i] == chunk) {
                    val model = objectModels[i]
                    if (model != null) {
                        model.retainedObject = -1
                        model.retainedBatches = null
                        objectModels[i] = null
                    }
                }
            }
            // Zero counts take the chunk out of the scene and caster draws until its rebuild
            // appends fresh ranges.
            chunkIndexCount[chunk] = 0
            chunkTriangles[chunk] = 0
            chunkCasterCount[chunk] = 0
            // A chunk still waiting in the queue has its stale entities dropped before the tile
            // walk queues the current ones.
            val queued = pendingCount[chunk] > 0
            if (queued) {
                pending[chunk]!!.fill(null, 0, pendingCount[chunk])
                pendingCount[chunk] = 0
            }
            // queueList adds a queue entry because the pending count is zero again.
            queueList(chunk)
            // A chunk still queued keeps its earlier queue entry, so the one just added is dropped.
            if (queued && pendingCount[chunk] > 0) queueTail--
            RenderStats.chunkRebuilds++
        }
        // The requeued chunks are built by this step and later ones, nearest first.
        dirtyCount = 0
        buildStep(BUILD_BUDGET_NANOS)
    }

    /** Record an object as drawn this frame. */
    fun markVisible(objectId: Int, modelMatrix: FloatArray, lit: Boolean) {
        // A second mark in the same pass keeps the first slot and its matrices.
        if (frameSlots[objectId] >= 0) return
        // Both arrays double together, so frameData always has OBJECT_FLOATS floats per slot.
        if (frameCount == frameObjects.size) {
            val grown = frameCount * 2
            frameObjects = frameObjects.copyOf(grown)
            frameData = frameData.copyOf(grown * OBJECT_FLOATS)
        }
        val slot = frameCount++
        frameObjects[slot] = objectId
        frameSlots[objectId] = slot
        val chunk = objectChunk[objectId]
        // The post-increment test appends a chunk to the visible list only on its first visible
        // object.
        if (chunkVisible[chunk]++ == 0) visibleChunks[visibleChunkCount++] = chunk

        val state = HdGl.state
        // The current emulated modelview times the object's model matrix gives the object's
        // modelview; the emulated GL state must hold this frame's matrices when markVisible is
        // called.
        multiply(state.matrixStack.modelview(), modelMatrix, modelView)
        val frame = frameData
        val base = slot * OBJECT_FLOATS
        // Projection times that modelview fills floats 0 to 15; the modelview alone fills 16 to
        // 31.
        multiply(state.matrixStack.projection(), modelView, scratchMatrix)
        scratchMatrix.copyInto(frame, base, 0, 16)
        modelView.copyInto(frame, base + 16, 0, 16)
        // Compact the enabled point lights (GL lights 2 to 5).
        var count = 0
        // Unlit objects keep a light count of zero, and their light floats are left as they were.
        if (lit) {
            for (i in 0 until MAX_POINT_LIGHTS) {
                val light = 2 + i
                if (!state.lightEnabled[light]) continue
                // Enabled lights are packed without gaps. For example, with lights 2 and 4
                // enabled, light 4 goes into the second block at base + 44 and the count is 2.
                val slotBase = base + 36 + count * 8
                val position = state.lightPosition[light]
                frame[slotBase] = position[0]
                frame[slotBase + 1] = position[1]
                frame[slotBase + 2] = position[2]
                frame[slotBase + 3] = state.lightAttenuation[light][2]
                val diffuse = state.lightDiffuse[light]
                frame[slotBase + 4] = diffuse[0]
                frame[slotBase + 5] = diffuse[1]
                frame[slotBase + 6] = diffuse[2]
                frame[slotBase + 7] = state.lightAttenuation[light][0]
                count++
            }
        }
        // Floats 32 to 35: lit flag, light count, wind strength and wind frequency.
        frame[base + 32] = if (lit) 1f else 0f
        frame[base + 33] = count.toFloat()
        // Wind strength is zero while the foliage setting is off; the frequency is always written.
        frame[base + 34] = if (HdSettings.foliage) objectWind[objectId] else 0f
        frame[base + 35] = objectWindFrequency[objectId]
    }

    // 4x4 column-major multiply: out = a * b.
    private fun multiply(a: FloatArray, b: FloatArray, out: FloatArray) {
        // Column-major, as GL lays matrices out: out[column * 4 + row]. out must be a different
        // array from a and b, because it is written while they are read.
        for (column in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0f
                for (k in 0 until 4) sum += a[k * 4 + row] * b[column * 4 + k]
                out[column * 4 + row] = sum
            }
        }
    }

    /** Draw the opaque part of the visible chunks. */
    fun flushOpaque() {
        // Pending immediate-mode drawing is flushed first so it is drawn before the scene.
        HdGl.flushImmediate()
        if (frameCount == 0) return
        ensureProgram()
        uploadGeometry()
        if (System.getProperty("client.test.hdDebug") != null) {
            if (debugFrame++ % 200 == 0) {
                var withLights = 0
                var litCount = 0
                for (i in 0 until frameCount) {
                    if (frameData[i * OBJECT_FLOATS + 33] > 0f) withLights++
                    if (frameData[i * OBJECT_FLOATS + 32] > 0f) litCount++
                }
                var enabled = ""
                for (light in 0 until 8) enabled += if (HdGl.state.lightEnabled[light]) "1" else "0"
                println("HDDEBUG objects=$objectCount visible=$frameCount lit=$litCount withLights=$withLights lightsNow=$enabled chunks=$visibleChunkCount")
            }
        }

        val state = HdGl.state
        // Alpha-to-coverage needs the a2c feature, foliage on and a multisampled scene target.
        alphaToCoverage = ClientFeatures.a2c && HdSettings.foliage && toolkit.sceneMultisampled()
        toolkit.setupMatrixRendering()
        bindForDraw()
        GL33C.glBindVertexArray(vao)

        // Only visible chunks are drawn, each with its whole opaque range, so every opaque object
        // of a visible chunk is part of the draw, not only the marked ones.
        drawCounts.clear()
        drawOffsets.clear()
        var triangles = 0
        var draws = 0
        // The opaque count stops before the alpha objects of the chunk, which drawAlphaObject
        // draws one by one.
        for (v in 0 until visibleChunkCount) {
            val chunk = visibleChunks[v]
            if (chunkIndexCount[chunk] != 0) {
                drawCounts.put(chunkIndexCount[chunk])
                drawOffsets.put(chunkIndexStart[chunk] * 4L)
                triangles += chunkTriangles[chunk]
                draws++
            }
        }
        drawCounts.flip()
        drawOffsets.flip()
        if (draws > 0) {
            // Alpha-to-coverage only turns on when foliage is on, the scene is multisampled and
            // --no-a2c was not given.
            if (alphaToCoverage) GL33C.glEnable(GL33C.GL_SAMPLE_ALPHA_TO_COVERAGE)
            CoreGl.multiDrawElements(GL33C.GL_TRIANGLES, drawCounts, GL33C.GL_UNSIGNED_INT, drawOffsets, triangles)
            if (alphaToCoverage) GL33C.glDisable(GL33C.GL_SAMPLE_ALPHA_TO_COVERAGE)
        }
        // The GL emulator's bindings are put back after the draw.
        restoreEmulator()
        // The visible chunk list is dropped here, so drawShadowCasters draws nothing if called
        // after flushOpaque in the same pass. Frame slots stay until endPass for drawAlphaObject.
        visibleChunkCount = 0
        chunkVisible.fill(0)
    }

    /** Draw the opaque part of the visible chunks into a shadow pass with [program]. */
    fun drawShadowCasters(program: WebGLProgram) {
        // Reports zero whenever nothing was drawn.
        lastShadowObjects = 0
        // Needs a visible chunk list, so it must run before flushOpaque clears that list.
        if (frameCount == 0 || visibleChunkCount == 0) return
        uploadGeometry()
        // The first draw of a pass uploads the whole slot and frame data; later draws add only the
        // slots marked since.
        if (!passUploaded) {
            materials.update(toolkit.lastTickMillis)
            uploadFrame()
            passUploaded = true
        } else {
            uploadNewSlots()
        }

        // Texture units are set on the caller's program, which must be in use for glUniform to
        // apply to it.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uObjectSlots"), UNIT_OBJECT_SLOTS)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uObjects"), UNIT_OBJECTS)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT_OBJECT_SLOTS)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, slotTexture)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT_OBJECTS)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, objectTexture)

        GL33C.glBindVertexArray(vao)

        drawCounts.clear()
        drawOffsets.clear()
        var triangles = 0
        var draws = 0
        for (v in 0 until visibleChunkCount) {
            val chunk = visibleChunks[v]
            if (chunkIndexCount[chunk] == 0) continue
            drawCounts.put(chunkIndexCount[chunk])
            drawOffsets.put(chunkIndexStart[chunk] * 4L)
            triangles += chunkTriangles[chunk]

            draws++
        }
        drawCounts.flip()
        drawOffsets.flip()
        if (draws > 0) {
            CoreGl.multiDrawElements(GL33C.GL_TRIANGLES, drawCounts, GL33C.GL_UNSIGNED_INT, drawOffsets, triangles)
        }
        // Records how many objects were visible, not how many were drawn.
        lastShadowObjects = frameCount
    }

    /** Whether [objectId] was built with the alpha entities. */
    fun isAlpha(objectId: Int): Boolean = objectAlpha[objectId]

    /** The GL texture backing a material atlas slot. */
    fun textureOfSlot(slot: Int): Int = materials.textureOfSlot(slot)

    /** Drop the visible set after the pass that read it, then continue building. */
    fun endPass() {
        // Only the slots used this pass are reset, which is cheaper than filling the whole array.
        for (i in 0 until frameCount) frameSlots[frameObjects[i]] = -1
        for (i in 0 until visibleChunkCount) chunkVisible[visibleChunks[i]] = 0
        frameCount = 0
        uploadedFrameCount = 0
        passUploaded = false
        visibleChunkCount = 0
        // After the draws, dirty chunks are requeued and the build continues within the budget.
        if (built) rebuildDirtyChunks()
    }

    // Use the scene program, set its uniforms from the GL state, upload this pass's
    // visible set and bind the buffers the draw needs.
    private fun bindForDraw() {
        // Needs the program from ensureProgram, which every caller runs first.
        val state = HdGl.state
        val program = this.program!!
        GL33C.glUseProgram(program.id)
        // Tells the shared shader it is drawing the retained scene.
        GL33C.glUniform1i(uHdScene, 1)
        CoreGl.uniform4fv(uGlobalAmbient, state.globalAmbient)
        setDirLight(uDirLight0, uDirDiffuse0, state, 0)
        setDirLight(uDirLight1, uDirDiffuse1, state, 1)
        GL33C.glUniform1i(uAlphaTestEnabled, if (state.alphaTestEnabled) 1 else 0)
        GL33C.glUniform1i(uAlphaFunc, state.alphaFunc)
        GL33C.glUniform1f(uAlphaRef, state.alphaRef)
        GL33C.glUniform1i(uFogEnabled, if (state.fogEnabled) 1 else 0)
        CoreGl.uniform4fv(uFogColor, state.fogColor)
        GL33C.glUniform1f(uFogStart, state.fogStart)
        GL33C.glUniform1f(uFogEnd, state.fogEnd)
        GL33C.glUniform1i(uAlphaToCoverage, if (alphaToCoverage) 1 else 0)
        // The first draw of a pass also advances the material animation to the toolkit's last tick
        // before the frame upload.
        if (!passUploaded) {
            materials.update(toolkit.lastTickMillis)
            uploadFrame()
            passUploaded = true
        } else {
            uploadNewSlots()
        }
        materials.bind()
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT_OBJECT_SLOTS)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, slotTexture)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT_OBJECTS)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, objectTexture)
    }

    // Give the GL emulator back the bindings it expects.
    private fun restoreEmulator() {
        // Restores the emulator's vertex array, array buffer and active texture unit, and makes it
        // forget its cached program because this class switched programs directly.
        val state = HdGl.state
        GL33C.glBindVertexArray(state.vertexArray)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, state.boundArrayBuffer?.id ?: 0)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + state.activeTextureUnit)
        state.invalidateProgramCache()
    }

    // Upload the frame slots added since the last upload.
    private fun uploadNewSlots() {
        // Nothing to do when no slot has been marked since the last upload.
        if (frameCount <= uploadedFrameCount) return
        // When the new slots do not fit the object buffer allocated by the last full upload,
        // everything goes up again with a larger buffer.
        if (frameCount > objectCapacity) {
            uploadFrame()
            return
        }
        val floats = (frameCount - uploadedFrameCount) * OBJECT_FLOATS
        // The staging buffer is replaced at twice the size needed when too small.
        if (objectUpload.capacity() < floats * 4) {
            objectUpload = ByteBuffer.allocateDirect(floats * 8).order(ByteOrder.nativeOrder())
        }
        objectUpload.clear()
        // Only the tail of frameData from the first unsent slot is written, at the same byte
        // offset in the GPU buffer.
        objectUpload.asFloatBuffer().put(frameData, uploadedFrameCount * OBJECT_FLOATS, floats)
        objectUpload.limit(floats * 4)
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, objectBuffer)
        GL33C.glBufferSubData(GL33C.GL_TEXTURE_BUFFER, uploadedFrameCount.toLong() * OBJECT_FLOATS * 4, objectUpload)
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, slotBuffer)
        // Each new object's slot int is written at objectId * 4, one small sub-upload per object.
        for (slot in uploadedFrameCount until frameCount) {
            val objectId = frameObjects[slot]
            oneSlot.clear()
            oneSlot.putInt(0, slot)
            GL33C.glBufferSubData(GL33C.GL_TEXTURE_BUFFER, objectId.toLong() * 4, oneSlot)
        }
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, 0)
        uploadedFrameCount = frameCount
    }

    /** Draw one visible alpha object with its faces sorted by group, then far to near. */
    fun drawAlphaObject(objectId: Int) {
        // An object draws only when it is visible this pass and was built as alpha with face data;
        // anything else returns without drawing.
        val slot = frameSlots[objectId]
        val groups = objectFaceGroups[objectId] ?: return
        val centres = objectFaceCentres[objectId] ?: return
        val faces = groups.size
        if (slot < 0 || faces == 0) return
        HdGl.flushImmediate()
        ensureProgram()
        uploadGeometry()
        // Float 16 of the slot starts the object's modelview.
        val at = slot * OBJECT_FLOATS + 16
        val mv = frameData
        if (alphaKeys.size < faces) {
            alphaKeys = LongArray(faces * 2)
            alphaOrder = IntArray(faces * 2)
        }
        for (f in 0 until faces) {
            val x = centres[f * 3]
            val y = centres[f * 3 + 1]
            val z = centres[f * 3 + 2]
            // Eye-space z of the face centre: row 2 of the column-major modelview applied to the
            // model-space centre.
            val eyeZ = mv[at + 2] * x + mv[at + 6] * y + mv[at + 10] * z + mv[at + 14]
            // Map the float's bits to an unsigned order that sorts like the float.
            var bits = eyeZ.toRawBits()
            // Negative floats have all bits flipped and others get the sign bit set, so unsigned
            // order matches float order. For example -2.0 becomes 0x3FFFFFFF and 1.0 becomes
            // 0xBF800000, so -2.0 sorts first.
            bits = if (bits < 0) bits.inv() else bits or Int.MIN_VALUE
            // The group fills the high 32 bits, so every face of a lower group comes before any
            // face of a higher one, whatever its depth.
            alphaKeys[f] = (groups[f].toLong() shl 32) or (bits.toLong() and 0xFFFFFFFFL)
            alphaOrder[f] = f
        }
        // Sorts ascending by key, carrying the face numbers along in alphaOrder.
        sortByKey(alphaOrder, alphaKeys, 0, faces - 1)
        val bytes = faces * 12
        if (alphaIndices.capacity() < bytes) {
            alphaIndices = ByteBuffer.allocateDirect(bytes * 2).order(ByteOrder.nativeOrder())
        }
        alphaIndices.clear()
        // Face f's indices sit at objectIndexStart + 3 * f, as appendModel wrote the kept faces in
        // order; they are copied into the new order.
        val start = objectIndexStart[objectId]
        for (i in 0 until faces) {
            val face = alphaOrder[i]
            val from = (start + face * 3) * 4
            alphaIndices.putInt(indices.getInt(from))
            alphaIndices.putInt(indices.getInt(from + 4))
            alphaIndices.putInt(indices.getInt(from + 8))
        }
        alphaIndices.flip()
        bindForDraw()
        GL33C.glBindVertexArray(vao)
        // The sorted indices stream into a separate buffer, replaced on every call, so the shared
        // index buffer is left as it is.
        if (alphaIbo == 0) alphaIbo = GL33C.glGenBuffers()
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, alphaIbo)
        GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, alphaIndices, GL33C.GL_STREAM_DRAW)
        RenderStats.drawCalls++
        RenderStats.categoryDrawCalls[RenderStats.category]++
        RenderStats.triangles += faces
        GL33C.glDrawElements(GL33C.GL_TRIANGLES, faces * 3, GL33C.GL_UNSIGNED_INT, 0L)
        // The element buffer binding belongs to the vertex array object, so the scene index buffer
        // is bound again for later chunk draws.
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo)
        restoreEmulator()
    }

    // Sort [keys] ascending over [low]..[high], moving [order] along; quicksort with
    // insertion sort for short ranges.
    private fun sortByKey(order: IntArray, keys: LongArray, low: Int, high: Int) {
        // Loops on the larger side and recurses on the smaller, so recursion depth grows only with
        // the logarithm of the range length.
        var lo = low
        var hi = high
        while (lo < hi) {
            // Ranges of under 16 keys are finished by insertion sort, which shifts larger keys
            // right.
            if (hi - lo < 16) {
                for (i in lo + 1..hi) {
                    val key = keys[i]
                    val value = order[i]
                    var j = i - 1
                    while (j >= lo && keys[j] > key) {
                        keys[j + 1] = keys[j]
                        order[j + 1] = order[j]
                        j--
                    }
                    keys[j + 1] = key
                    order[j + 1] = value
                }
                return
            }
            // Hoare partition around the middle key: after the scan, keys at lo..j are at most the
            // pivot and keys at i..hi at least the pivot.
            val pivot = keys[(lo + hi) ushr 1]
            var i = lo
            var j = hi
            while (i <= j) {
                while (keys[i] < pivot) i++
                while (keys[j] > pivot) j--
                if (i <= j) {
                    val k = keys[i]
                    keys[i] = keys[j]
                    keys[j] = k
                    val o = order[i]
                    order[i] = order[j]
                    order[j] = o
                    i++
                    j--
                }
            }
            if (j - lo < hi - i) {
                sortByKey(order, keys, lo, j)
                lo = i
            } else {
                sortByKey(order, keys, i, hi)
                hi = j
            }
        }
    }

    private fun setDirLight(direction: Int, diffuse: Int, state: GlState, light: Int) {
        val position = state.lightPosition[light]
        // The w component carries the enabled flag, 1 for an enabled light and 0 for a disabled
        // one, beside the light's position.
        GL33C.glUniform4f(direction, position[0], position[1], position[2], if (state.lightEnabled[light]) 1f else 0f)
        CoreGl.uniform4fv(diffuse, state.lightDiffuse[light])
    }

    // Upload the slot of every object and the data of every frame slot.
    private fun uploadFrame() {
        // One int per object: its frame slot, -1 when not visible.
        val slotCount = max(objectCount, 1)
        // At least one entry is written, so the slot buffer is never empty even before any object
        // exists.
        if (slotUpload.capacity() < slotCount * 4) {
            slotUpload = ByteBuffer.allocateDirect(slotCount * 4 * 2).order(ByteOrder.nativeOrder())
        }
        slotUpload.clear()
        for (i in 0 until slotCount) {
            slotUpload.putInt(if (i < objectCount) frameSlots[i] else -1)
        }
        slotUpload.flip()
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, slotBuffer)
        // The slot buffer grows with 1024 entries of headroom, so objects added later can get
        // slots without a reallocation.
        if (slotCount > slotCapacity) {
            slotCapacity = slotCount + 1024
            GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, slotCapacity.toLong() * 4, GL33C.GL_STREAM_DRAW)
        }
        GL33C.glBufferSubData(GL33C.GL_TEXTURE_BUFFER, 0L, slotUpload)

        // All marked slots are sent from slot 0.
        val floats = frameCount * OBJECT_FLOATS
        if (objectUpload.capacity() < floats * 4) {
            objectUpload = ByteBuffer.allocateDirect(floats * 4 * 2).order(ByteOrder.nativeOrder())
        }
        objectUpload.clear()
        objectUpload.asFloatBuffer().put(frameData, 0, floats)
        objectUpload.limit(floats * 4)
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, objectBuffer)
        // The object buffer is reallocated on every full upload to twice the visible count, at
        // least 2048 slots, which leaves room for the incremental uploads of this pass.
        objectCapacity = max(frameCount * 2, 2048)
        GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, objectCapacity.toLong() * OBJECT_FLOATS * 4, GL33C.GL_STREAM_DRAW)
        GL33C.glBufferSubData(GL33C.GL_TEXTURE_BUFFER, 0L, objectUpload)
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, 0)
        uploadedFrameCount = frameCount
    }

    // Upload the vertex and index data not on the GPU yet, reallocating the buffers when they are too small.
    private fun uploadGeometry() {
        // Nothing to send when both GPU copies match the CPU counts.
        if (uploadedVertices == vertexCount && uploadedIndices == indexCount) return
        GL33C.glBindVertexArray(vao)
        // A GPU copy holding more than the CPU data (after a clear) or too small a buffer is
        // reallocated with 50% headroom and at least 1 MiB, then sent whole. For example, 30000
        // vertices take 1320000 bytes and get a 1980000-byte buffer.
        if (vertexCount * VERTEX_BYTES > vboCapacity || uploadedVertices > vertexCount) {
            vboCapacity = max(vertexCount * VERTEX_BYTES * 3 / 2, 1 * 1024 * 1024)
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo)
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vboCapacity.toLong(), GL33C.GL_STATIC_DRAW)
            uploadedVertices = 0
        }
        if (indexCount * 4 > iboCapacity || uploadedIndices > indexCount) {
            iboCapacity = max(indexCount * 4 * 3 / 2, 1 * 1024 * 1024)
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo)
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, iboCapacity.toLong(), GL33C.GL_STATIC_DRAW)
            uploadedIndices = 0
        }
        // Only the vertices past the uploaded count are sent, at their own byte offset; the bake
        // resets the count to 0 so rewritten occlusion reaches the GPU.
        if (uploadedVertices < vertexCount) {
            vertices.clear()
            vertices.position(uploadedVertices * VERTEX_BYTES)
            vertices.limit(vertexCount * VERTEX_BYTES)
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo)
            GL33C.glBufferSubData(GL33C.GL_ARRAY_BUFFER, (uploadedVertices * VERTEX_BYTES).toLong(), vertices)
            vertices.clear()
            uploadedVertices = vertexCount
        }
        if (uploadedIndices < indexCount) {
            indices.clear()
            indices.position(uploadedIndices * 4)
            indices.limit(indexCount * 4)
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo)
            GL33C.glBufferSubData(GL33C.GL_ELEMENT_ARRAY_BUFFER, (uploadedIndices * 4).toLong(), indices)
            indices.clear()
            uploadedIndices = indexCount
        }
    }

    // Compile the program and create every GL object, once.
    private fun ensureProgram() {
        // Runs once; the program and every GL object below live until release().
        if (program != null) return
        val compiled = HdShaders.program("scene")
        program = compiled
        val id = compiled.id

        GL33C.glUseProgram(id)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uObjectSlots"), UNIT_OBJECT_SLOTS)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uObjects"), UNIT_OBJECTS)
        // Material texture units.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uMaterials"), 12)
        // Material textures are read from units 8 to 12 and 28 and 29; materials.bind() must bind
        // them there.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uSmallLinear"), 8)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uSmallNearest"), 9)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uLargeLinear"), 10)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uLargeNearest"), 11)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uFineLinear"), 28)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(id, "uFineNearest"), 29)
        // Uniform locations are cached once, because bindForDraw sets them on every draw.
        uHdScene = GL33C.glGetUniformLocation(id, "uHdScene")
        uGlobalAmbient = GL33C.glGetUniformLocation(id, "uGlobalAmbient")
        uDirLight0 = GL33C.glGetUniformLocation(id, "uDirLight[0]")
        uDirLight1 = GL33C.glGetUniformLocation(id, "uDirLight[1]")
        uDirDiffuse0 = GL33C.glGetUniformLocation(id, "uDirDiffuse[0]")
        uDirDiffuse1 = GL33C.glGetUniformLocation(id, "uDirDiffuse[1]")
        uAlphaTestEnabled = GL33C.glGetUniformLocation(id, "uAlphaTestEnabled")
        uAlphaFunc = GL33C.glGetUniformLocation(id, "uAlphaFunc")
        uAlphaRef = GL33C.glGetUniformLocation(id, "uAlphaRef")
        uFogEnabled = GL33C.glGetUniformLocation(id, "uFogEnabled")
        uFogColor = GL33C.glGetUniformLocation(id, "uFogColor")
        uFogStart = GL33C.glGetUniformLocation(id, "uFogStart")
        uFogEnd = GL33C.glGetUniformLocation(id, "uFogEnd")
        uAlphaToCoverage = GL33C.glGetUniformLocation(id, "uAlphaToCoverage")

        // Both buffers start at 1 MiB; uploadGeometry grows them as the scene grows.
        vao = GL33C.glGenVertexArrays()
        vbo = GL33C.glGenBuffers()
        ibo = GL33C.glGenBuffers()
        GL33C.glBindVertexArray(vao)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo)
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, (1 * 1024 * 1024).toLong(), GL33C.GL_STATIC_DRAW)
        vboCapacity = 1 * 1024 * 1024
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo)
        GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, (1 * 1024 * 1024).toLong(), GL33C.GL_STATIC_DRAW)
        iboCapacity = 1 * 1024 * 1024
        // Vertex layout, VERTEX_BYTES each: position (3 floats), colour (4 normalized
        // ubytes), uv (2 floats), normal (3 floats), material slot (ushort), occlusion
        // (normalized ubyte), one pad byte, object id (uint).
        GL33C.glEnableVertexAttribArray(0)
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, VERTEX_BYTES, 0L)
        GL33C.glEnableVertexAttribArray(1)
        GL33C.glVertexAttribPointer(1, 4, GL33C.GL_UNSIGNED_BYTE, true, VERTEX_BYTES, 12L)
        GL33C.glEnableVertexAttribArray(2)
        GL33C.glVertexAttribPointer(2, 2, GL33C.GL_FLOAT, false, VERTEX_BYTES, 16L)
        GL33C.glEnableVertexAttribArray(3)
        GL33C.glVertexAttribPointer(3, 3, GL33C.GL_FLOAT, false, VERTEX_BYTES, 24L)
        // Integer attributes, so the shader gets the slot and object id as numbers.
        GL33C.glEnableVertexAttribArray(4)
        GL33C.glVertexAttribIPointer(4, 1, GL33C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 36L)
        GL33C.glEnableVertexAttribArray(5)
        GL33C.glVertexAttribIPointer(5, 1, GL33C.GL_UNSIGNED_INT, VERTEX_BYTES, 40L)
        GL33C.glEnableVertexAttribArray(6)
        GL33C.glVertexAttribPointer(6, 1, GL33C.GL_UNSIGNED_BYTE, true, VERTEX_BYTES, 38L)

        // The slot buffer starts at 16 bytes; uploadFrame resizes it before the first real use.
        slotBuffer = GL33C.glGenBuffers()
        slotTexture = GL33C.glGenTextures()
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, slotBuffer)
        GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, 16L, GL33C.GL_STREAM_DRAW)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT_OBJECT_SLOTS)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, slotTexture)
        // R32I texels give the shader one signed int per object, its slot or -1.
        GL33C.glTexBuffer(GL33C.GL_TEXTURE_BUFFER, GL33C.GL_R32I, slotBuffer)

        // The object buffer starts small too and is reallocated by each full frame upload.
        objectBuffer = GL33C.glGenBuffers()
        objectTexture = GL33C.glGenTextures()
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, objectBuffer)
        GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, 16L, GL33C.GL_STREAM_DRAW)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT_OBJECTS)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, objectTexture)
        // Four floats per texel, so OBJECT_FLOATS = 68 takes 17 texels per slot.
        GL33C.glTexBuffer(GL33C.GL_TEXTURE_BUFFER, GL33C.GL_RGBA32F, objectBuffer)
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, 0)
    }

    private fun clearReadBuffers() {
        // Frees every read-back copy; read() allocates new ones as needed.
        for (buffer in readBuffers.values) MemoryUtil.memFree(buffer)
        readBuffers.clear()
    }

    fun release() {
        // A second call does nothing, so native memory is never freed twice.
        if (released) return
        released = true
        // clear() detaches every retained model before the memory goes away.
        clear()
        clearReadBuffers()
        MemoryUtil.memFree(vertices)
        MemoryUtil.memFree(indices)
        MemoryUtil.memFree(drawCounts)
        MemoryUtil.memFree(drawOffsets)
        MemoryUtil.memFree(filteredCounts)
        MemoryUtil.memFree(filteredOffsets)
        if (bakeBuffer != 0) GL33C.glDeleteBuffers(bakeBuffer)
        if (bakeTexture != 0) GL33C.glDeleteTextures(bakeTexture)
        materials.release()
        // The program-related GL objects exist only if ensureProgram ran, so they are deleted only
        // then; the caster matrix buffer and texture are checked on their own above.
        program?.let {
            GL33C.glDeleteProgram(it.id)
            GL33C.glDeleteVertexArrays(vao)
            GL33C.glDeleteBuffers(vbo)
            GL33C.glDeleteBuffers(ibo)
            GL33C.glDeleteBuffers(slotBuffer)
            GL33C.glDeleteBuffers(objectBuffer)
            GL33C.glDeleteTextures(slotTexture)
            GL33C.glDeleteTextures(objectTexture)
            program = null
        }
    }
}
