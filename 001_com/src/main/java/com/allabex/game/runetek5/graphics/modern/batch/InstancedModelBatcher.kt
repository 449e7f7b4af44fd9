package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.jvm.JvmField

class InstancedModelBatcher {

    // A placed draw: the retained geometry plus the material batch it draws in.
    private class DrawRef(val mesh: MeshEntry, val batch: MaterialBatchEntry)

    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0
    )

    companion object {

        // Rendering switches, read once from system properties.
        private val MAX_POINT_LIGHTS = System.getProperty("render.maxlights")?.toIntOrNull()?.coerceIn(1, 256) ?: 128
        /**
         * On unless the property is exactly "false", ignoring case. Any other value, or no value,
         * leaves culling on.
         */
        private val CULL_FACE = System.getProperty("render.cullface")?.equals("false", true) != true
        private val CULL_MODE = 1029 // GL_BACK
        private val CULL_WIND = if (System.getProperty("render.cullwind") == "cw") 2304 else 2305 // GL_CW : GL_CCW
        private val TEX_ALPHA = System.getProperty("render.texalpha")?.equals("false", true) != true
        private val BINDLESS_ENABLED = System.getProperty("render.bindless")?.equals("false", true) != true
        private val LIGHT_ONLY_DEBUG = System.getProperty("render.lightonly") != null
        const val ALPHA_CUTOFF = 0f
        const val VERTEX_STRIDE = 40
        const val INSTANCE_FLOATS = 20
        const val INSTANCE_STRIDE = 80
        private const val MAX_INSTANCES_PER_MESH = 1024
        private const val MAX_INSTANCES_PER_FRAME = 65536
        private const val MAX_UNIQUE_MESHES = 256
        private const val MAX_TOTAL_VERTICES = 3000000
        private const val MAX_TOTAL_INDICES = 7500000
        // Off unless render.storediag=true.
        private val STORE_DIAG = System.getProperty("render.storediag")?.equals("true", true) == true
        // Off unless render.storedeferinsert=true.
        private val DEFER_INSERT_COMPACTION = System.getProperty("render.storedeferinsert")?.equals("true", true) == true
        private val COMPACT_BYTES_PER_FRAME = mbProperty("render.compactmbframe", 8L)
        private val RESIDENT_BYTES_PER_FRAME = mbProperty("render.residentmbframe", 4L)
        private const val STALE_DELAY_NS = 5_000_000_000L
        private const val STALE_MAX_DELAY_NS = 20_000_000_000L
        /**
         * Resolved to -1 for automatic, or a fixed factor from 1 to 4. For example "2.5" gives
         * 2.5, "9" gives 4, and "-3" or "abc" give -1.
         */
        private val STORE_SCALE: Float = run {
            // on|auto|true|empty or unset => -1 (automatic). 0|1|off|false => 1.
            // Any other positive number is clamped to 1..4; anything else is automatic.
            val v = System.getProperty("render.storescale")?.trim()?.lowercase()
            when (v) {
                null, "", "on", "auto", "true" -> -1f
                "1", "off", "false", "0" -> 1f
                else -> (v.toFloatOrNull() ?: -1f).let { if (it <= 0f) -1f else it.coerceIn(1f, 4f) }
            }
        }
        private const val STORE_SCALE_REF_CHUNKS = 364.5f
        private const val STORE_SCALE_MAX_AUTO = 3f
        // On unless render.storegpumove=false.
        private val GPU_MOVES = System.getProperty("render.storegpumove")?.equals("false", true) != true
        private const val GPU_MOVE_CHUNK = 8388608L
        private const val EVICT_TARGET_RATIO = 0.65f
        private const val STALE_ENTRY_FRAMES = 600L
        // On unless render.transsort=false.
        private val TRANS_SORT = System.getProperty("render.transsort")?.equals("false", true) != true
        const val INSTANCING_THRESHOLD = 2
        const val INDIRECT_INTS = 5
        const val FOLIAGE_FLAG = 256
        const val LEAF_LIT_FLAG = 512
    }

    // GL handles
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null                // Combined vertices (all meshes)
    private var ibo: IndexBuffer? = null                 // Combined indices (all meshes)
    private var instanceVbo: VertexBuffer? = null        // Per-instance data

    // Shader
    private var shader: ShaderProgram? = null
    private var uTextureLocation = -1
    private var uTextureEnabledLocation = -1
    private var uCombineModeLocation = -1
    private var uTexAlphaLocation = -1
    private var texHasAlpha: (Int) -> Boolean = { texHasAlphaLambda0(it) }
    private var uTextureSpeedLocation = -1
    private var uTextureTimeLocation = -1
    private var textureScrollOf: (Int) -> Int = { textureScrollOfLambda0(it) }
    private var textureTime = 0f
    // Uniform location for alpha threshold
    private var uAlphaThresholdLocation = -1
    // Uniform location for view-projection matrix
    private var uViewProjectionLocation = -1
    private var uSunDirectionLocation = -1

    // Dynamic lights uniforms
    private var uPointLightCountLocation = -1
    private var uPointLightPosLocation = -1
    private var uPointLightColorLocation = -1
    private var uSunBrightnessLocation = -1
    private var uSunColorLocation = -1
    private var uContrastPosLocation = -1
    private var uContrastNegLocation = -1

    // View matrix uniform
    private var uViewMatrixLocation = -1

    // Fog uniforms
    private var uFogColorLocation = -1
    private var uFogColor2Location = -1
    private var uFogStartLocation = -1
    private var uFogEndLocation = -1
    private var uFogEnabledLocation = -1
    // Current camera view matrix
    private var viewMatrix: FloatArray? = null

    // Fog and sun state
    private var fogR = 0f; private var fogG = 0f; private var fogB = 0f
    private var fogStart = 0f; private var fogEnd = 0f; private var fogOn = false
    private var sunDirX = 0f; private var sunDirY = 1f; private var sunDirZ = 0f; private var sunBrightness = 0.5f
    // Per-channel sun color, white by default.
    private var sunColorR = 1f; private var sunColorG = 1f; private var sunColorB = 1f
    private var contrastPos = 1f; private var contrastNeg = 1f


    // CPU-side staging buffers

    private var vpMatrix: FloatArray? = null


    // Vertex staging, VERTEX_STRIDE bytes per vertex
    private var vertexBuffer: ByteBuffer? = null
    private var indexBuffer: IntBuffer? = null

    private var instanceBuffer: FloatBuffer? = null

    // Resident meshes by key.
    private val meshEntries = LinkedHashMap<Long, MeshEntry>(256)

    var storeLayoutRevision = 0
        private set

    private val blockDraws = ArrayList<BlockDraw>(256)
    private val shadowBlockDraws = ArrayList<BlockDraw>(64)
    private var shadowTransEntries = arrayOfNulls<MeshEntry>(64)
    private var shadowTransSrc = arrayOfNulls<FloatArray>(64)
    private var shadowTransSrcOff = IntArray(64)
    private var shadowTransTpl = arrayOfNulls<IntArray>(64)
    private var shadowTransTplOff = IntArray(64)
    private var shadowTransTplCount = IntArray(64)
    private var shadowTransCount = 0
    private var shadowTransPacked = 0
    private var shadowTransBase = 0
    private var templatesQueued = false
    private var deferredCompactVertices = -1
    private var deferredCompactIndices = -1
    // Stale-eviction request, set by requestStaleEviction()
    @Volatile private var staleEvictionRequested = false
    @Volatile private var staleRequestNs = 0L

    private var cmdKeys = LongArray(4096)              // key of each draw command
    private var cmdEntry = arrayOfNulls<MeshEntry>(4096)
    private var cmdBatch = arrayOfNulls<MaterialBatchEntry>(4096) // batch each command draws in
    // Draws grouped by material id.
    private val drawsByMaterial = HashMap<Int, ArrayList<DrawRef>>()

    private var materialOrder = IntArray(0)
    private var materialOrderDirty = true
    private val activeEntries = ArrayList<MeshEntry>(256)

    /**
     * Room for 4096 instances of INSTANCE_FLOATS floats each. INSTANCE_STRIDE is the same size in
     * bytes: 20 floats times 4 bytes is 80.
     */
    private var instancePackScratch = FloatArray(INSTANCE_FLOATS * 4096) // 20*4096 = 81920

    private var translucentEntries = arrayOfNulls<MeshEntry>(256)
    /**
     * 256 slots of INSTANCE_FLOATS floats each: 256 times 20 is 5120, matching the other
     * translucent arrays of length 256.
     */
    private var translucentMatrices = FloatArray(5120)
    private var translucentDepthWrite = BooleanArray(256)
    private var translucentSeq = IntArray(256)
    private var translucentKey = IntArray(256)
    private var translucentCount = 0
    private var translucentSrc = arrayOfNulls<FloatArray>(256)
    private var translucentSrcOff = IntArray(256)
    private var translucentTpl = arrayOfNulls<IntArray>(256)
    private var translucentTplOff = IntArray(256)
    private var translucentTplCount = IntArray(256)
    private var translucentMatW = arrayOfNulls<IntArray>(256)
    private var translucentMatOff = IntArray(256)
    private var translucentOrder = IntArray(256)
    private var translucentSortScratch = LongArray(256)
    private var translucentCursor = 0
    private var translucentGroupTex = IntArray(256)
    private var translucentGroupDepth = BooleanArray(256)
    private var translucentGroupFirst = IntArray(256)
    private var translucentGroupCount = IntArray(256)
    private var translucentBase = 0
    private var translucentPacked = 0

    private var indexStage = IntArray(4096)

    private var instanceCapacity = MAX_INSTANCES_PER_FRAME

    private var totalVertexCount = 0
    private var totalIndexCount = 0
    private var maxVertices = MAX_TOTAL_VERTICES
    private var maxIndices = MAX_TOTAL_INDICES
    private var storeScale = 1f

    // Number of vertices/indices currently assigned GPU buffer space
    private var uploadedVertexCount = 0
    private var uploadedIndexCount = 0
    private var residentBytesThisFrame = 0L
    @JvmField
    var residentDeferred = 0L

    // Coalesced upload staging: vertex/index ranges waiting to be uploaded.
    private var dirtyRanges = IntArray(256)
    private var dirtyRangeCount = 0
    private var mismatchReports = 0
    private var sameFrameShapeConflicts = 0
    private var refits = 0
    @JvmField
    var translucentRunsMerged = 0L
    @JvmField
    var blockCommandsDrawn = 0L
    @JvmField
    var shadowOnlyInstances = 0L
    @JvmField
    var translucentTemplateItems = 0L

    // Off unless render.mergeuploads=true.
    private val MERGE_UPLOADS = System.getProperty("render.mergeuploads")?.equals("true", true) == true
    @JvmField
    var mergedUploadBytes = 0L
    private var dirtyIndexRanges = IntArray(128)
    private var dirtyIndexRangeCount = 0
    // Frame counter used for stale-entry detection.
    private var frameCounter = 0L
    private var frameBoundaryPending = false
    private var diagTailBytes = 0L
    private var diagDirtyBytes = 0L

    private var meshesEvicted = 0
    private var capacityFallbacks = 0
    private var baseInstanceSupported = false

    private var indirectSupported = false

    private var bindless = false
    val bindlessActive: Boolean get() = bindless
    private var uDrawBaseLocation = -1
    private var drawMatVbo = 0
    private var drawMatScratch = IntArray(16384)
    private var drawMatBuffer: IntBuffer? = null
    private var drawMatCursor = 0
    private val bindlessHandles = HashMap<Int, Long>() // texture id -> bindless handle

    // Material entry words.
    private var matEntryLo = IntArray(4096)
    private var matEntryHi = IntArray(4096)
    private var matEntryFlags = IntArray(4096)
    private var matEntryScroll = IntArray(4096)
    private var matEntryStamp = IntArray(4096)
    private var matEntryPass = 0
    private var materialWordsRevision = 0

    // Indirect draw commands, INDIRECT_INTS ints each.
    private var indirectVbo = 0
    private var indirectBuffer: IntBuffer? = null
    private var indirectScratch = IntArray(2048 * INDIRECT_INTS)

    private var isInitialized = false
    private var isFrameActive = false
    private var uClipPlaneLocation = -1
    // Per-frame command counters.
    private var reflectionCommands = 0
    private var casterCommands = 0
    private var opaqueIndirectCommands = 0
    // Instanced draw counters — how much of the scene took instanced path.
    private var instancedDrawCalls = 0
    private var instancedTriangles = 0
    private var instancedModels = 0
    private var instancedMeshesReused = 0
    private var instancesThisBatch = 0
    private var timeGeomUpload = 0L
    private var timeInstanceUpload = 0L
    private var timeDraw = 0L
    // Dynamic lights state
    private var pointLightCount = 0
    /**
     * Four floats per light, so the light at index i starts at offset i times 4.
     */
    private val pointLightPos = FloatArray(MAX_POINT_LIGHTS * 4)     // 4 floats per light
    private val pointLightColor = FloatArray(MAX_POINT_LIGHTS * 3)   // r, g, b
    private var sunShadow: SunShadowState? = null
    private var shadowCasterShader: ShaderProgram? = null
    // Indirect commands for the shadow caster pass.
    private var casterIndirectVbo = 0
    private var casterIndirectBuffer: IntBuffer? = null
    private var casterCommandScratch = IntArray(1024 * INDIRECT_INTS)
    // Cutout shadow casters.
    private var alphaCasterShader: ShaderProgram? = null
    private var alphaCasterFailed = false
    private var casterMatVbo = 0
    private var casterMatBuffer: IntBuffer? = null
    private var casterMatScratch = IntArray(1024 * 4)
    private var alphaCasterCommands = -1
    private var frameTextureCache: (Int) -> Int = { frameTextureCacheLambda0(it) }
    private var frameCombineModeOf: (Int) -> Int = { frameCombineModeOfLambda0(it) }
    private var frameAlphaThreshold = 0f
    // Scratch for the eviction scan, reused across calls.
    private var evictEntries = arrayOfNulls<MeshEntry>(4096)
    private var evictKeys = LongArray(4096)
    // Scratch for store compaction.
    private var compactOrder = arrayOfNulls<MeshEntry>(4096)
    private var compactKeys = LongArray(4096)
    private val indexMoveScratch = IntArray(16384)
    private var compactRuns = IntArray(768)
    private var compactRunCount = 0
    private var compactGpuValid = 0
    /**
     * Int.MAX_VALUE serves as the no-mark value, so any real vertex offset compares below it.
     */
    private var compactVertexMark = Int.MAX_VALUE
    private var gpuMoves = IntArray(64 * 3)
    private var gpuMoveCount = 0
    private var gpuMoveTemp = 0
    private var diagGpuMovedVertices = 0L

    private var passActive = false
    private var passWriteVertex = 0
    private var passWriteIndex = 0
    private var passKind = ""
    private var passFreed = 0
    private var passSteps = 0
    private var passMovedBytes = 0L
    private var passStartNs = 0L
    private var passMaxStepNs = 0L
    @JvmField
    var compactPasses = 0L
    @JvmField
    var compactSteps = 0L
    @JvmField
    var compactWorstStepMs = 0f
    private var lastBoundaryNs = 0L
    private var frameIntervalEmaNs = 0.0
    private var lastFrameQuiet = false
    private var storeGrowRequested = false
    private var storeScaleDenied = false
    private var storeScaleCheckNs = 0L

    private var activeCommandCount = 0

    private var materialRunCount = 0
    private var runMaterial = IntArray(256)
    private var runFirst = IntArray(256)
    private var runCount = IntArray(256)
    @JvmField
    var translucentGroupsDrawn = 0L
    @JvmField
    var translucentCommandsDrawn = 0L

    /**
     * Only records the request and its time. The timestamp is written before the volatile flag, so
     * a thread that sees the flag set also sees the matching staleRequestNs.
     */
    fun requestStaleEviction() {
        staleRequestNs = System.nanoTime()
        staleEvictionRequested = true
    }

    // Marks entries unused for STALE_ENTRY_FRAMES frames as victims.
    private fun markStaleVictims(): Int {
        // Entries whose lastUsedFrame is strictly below frameCounter minus STALE_ENTRY_FRAMES
        // become victims. For example, at frame 1000 the horizon is 400, so an entry last used at
        // frame 399 is marked and one used at frame 400 is kept. While frameCounter is below 600
        // the horizon is negative, so an entry is marked only if its lastUsedFrame is also
        // negative.
        val horizon = frameCounter - STALE_ENTRY_FRAMES
        var marked = 0
        // Marking only sets the victim flag. Nothing leaves the store until removeVictims runs, so
        // the two calls can be separated without losing entries.
        for (entry in meshEntries.values) {
            if (entry.lastUsedFrame < horizon) {
                entry.victim = true
                marked++
            }
        }
        return marked
    }

    // Drops victim entries from the store, then compacts the draw lists in place.
    private fun removeVictims(): Int {
        var removed = 0
        val iterator = meshEntries.values.iterator()
        while (iterator.hasNext()) {
            val e = iterator.next()
            if (e.victim) {
                e.victim = false
                // Clearing resident here is the signal the bucket and activeEntries passes below
                // use to find dropped meshes. Entries that are still resident are never touched.
                e.resident = false
                // Removal goes through the iterator because changing meshEntries directly while
                // looping over values() would throw ConcurrentModificationException.
                iterator.remove()
                removed++
            }
        }
        // If nothing was removed, every draw list is already consistent, so the bucket and
        // active-list compaction is skipped and materialOrderDirty is left alone.
        if (removed == 0) {
            return 0
        }
        meshesEvicted += removed
        val buckets = drawsByMaterial.values.iterator()
        while (buckets.hasNext()) {
            val list = buckets.next()
            var w = 0
            val size = list.size
            // This is a stable in-place compaction: surviving DrawRefs keep their relative order,
            // and w counts the survivors written so far.
            for (r in 0 until size) {
                val d = list[r]
                if (d.mesh.resident) {
                    if (w != r) {
                        list[w] = d
                    }
                    w++
                }
            }
            // The tail is trimmed from the end so each removeAt is constant time rather than
            // shifting the rest of the list.
            while (list.size > w) {
                list.removeAt(list.size - 1)
            }
            // An emptied material bucket is removed from drawsByMaterial so later material
            // ordering never sees a material with no draws.
            if (w == 0) {
                buckets.remove()
            }
        }
        // Set even when no bucket was removed, because buckets may have shrunk and any cached
        // materialOrder could now be stale.
        materialOrderDirty = true
        var w = 0
        val size = activeEntries.size
        // Same stable compaction as the buckets, applied to activeEntries and keyed on the
        // resident flag cleared above.
        for (r in 0 until size) {
            val e = activeEntries[r]
            if (e.resident) {
                if (w != r) {
                    activeEntries[w] = e
                }
                w++
            }
        }
        while (activeEntries.size > w) {
            activeEntries.removeAt(activeEntries.size - 1)
        }
        return removed
    }
}
