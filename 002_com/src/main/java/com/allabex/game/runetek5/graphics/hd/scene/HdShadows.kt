/*
 * Renders depth maps for sun shadows and ambient occlusion by replaying draw calls recorded during
 * the frame. record and recordIndices store each caster's buffers, attribute layout, texture and
 * model-to-world matrix in a Casters list, and beginFrame resets the lists and builds the sun and
 * height-map matrices around the local player. render blits a cached static sun map, then draws
 * the recorded casters into each active map; recordings made after it go to a late list that is
 * replayed on the next frame. beforeWrite and beforeStreamOrphan copy still-needed buffer ranges
 * aside before their source changes. bake and bindGroundOcclusion build a large top-down occlusion
 * depth map and, over several frames, per-ground occlusion textures sampled from it.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hd.gl.GlState
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.gl.HdShaders
import com.allabex.game.runetek5.graphics.hd.gl.Mat4
import com.allabex.game.runetek5.graphics.hd.gl.WebGLProgram
import com.allabex.game.runetek5.scene.ground.Ground
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.lwjgl.BufferUtils
import org.lwjgl.BufferUtils.createFloatBuffer
import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL12C
import org.lwjgl.opengl.GL13C
import org.lwjgl.opengl.GL14C
import org.lwjgl.opengl.GL15C
import org.lwjgl.opengl.GL20C
import org.lwjgl.opengl.GL30C
import org.lwjgl.opengl.GL31C
import org.lwjgl.opengl.GL33C
import org.lwjgl.system.MemoryUtil.memAlloc
import org.lwjgl.system.MemoryUtil.memAllocFloat
import org.lwjgl.system.MemoryUtil.memByteBuffer
import org.lwjgl.system.MemoryUtil.memFree
import org.lwjgl.system.MemoryUtil.memRealloc

/**
 * Holds per-frame state that only makes sense in the order beginFrame, record calls, render (once
 * or more), then recordings into the late list until endTransparentPass; most methods issue OpenGL
 * calls directly.
 */
public class HdShadows {
    /**
     * Sun shadow depth map on texture unit 16 (the UNIT constant); compare mode is on, so the
     * shader samples it as a depth comparison with LEQUAL. Its size comes from HdSettings.shadows
     * in beginSun.
     */
    private val sun: DepthMap = DepthMap(16, compare = true)

    /**
     * Depth map for static scene geometry on unit 24, kept the same size as sun and copied into it
     * by a depth blit on the first render of each frame.
     */
    private val staticMap: DepthMap = DepthMap(24, compare = false)

    /**
     * Key the static map was last drawn with; render redraws the static map whenever this differs
     * from staticWanted.
     */
    private var staticKey: Long = 0L

    /**
     * Key the current frame needs, built in beginSun. Starting at 1 while staticKey starts at 0
     * forces a redraw on the first render.
     */
    private var staticWanted: Long = 1L

    /**
     * scene.bakeVersion at the last static redraw; -1 forces a redraw, which release relies on
     * after the map is freed.
     */
    private var staticVersion: Int = -1

    /**
     * Counts static map redraws.
     */
    private var staticRedraws: Int = 0

    /**
     * Read framebuffer binding saved at the start of render, put back after the static map blit
     * rebinds the read target.
     */
    private var readFramebuffer0: Int = 0

    /**
     * Direct four-byte buffer for the colour write mask, since glGetBooleanv writes through native
     * memory; reused by every render call.
     */
    private val colourMask: ByteBuffer = ByteBuffer.allocateDirect(4)

    /**
     * Top-down depth map on unit 17 (AO_UNIT), AO_SIZE square, centred on the player and rebuilt
     * each frame from the recorded casters.
     */
    private val heights: DepthMap = DepthMap(17, compare = false)

    /**
     * Large top-down occlusion depth map on unit 22 (AO_BAKE_UNIT), BAKE_SIZE square, drawn only
     * by bake.
     */
    private val baked: DepthMap = DepthMap(22, compare = false)

    /**
     * scene.bakeVersion of the last bake; -1 makes the next eligible bake run.
     */
    private var bakedVersion: Int = -1

    /**
     * Player level the last bake was drawn for; a level change triggers a rebake.
     */
    private var bakedPlane: Int = -1

    /**
     * Frames since the last bake. Starting at 1000 puts the first bake past the 120-frame spacing
     * rule straight away.
     */
    private var framesSinceBake: Int = 1000

    /**
     * Program built from ao_bake.vert and shadow.frag; used for the bake and for the static sun
     * map when cutout shadows are off.
     */
    private var bakeProgram: WebGLProgram? = null

    /**
     * Native float readback of the baked depths, BAKE_SIZE squared entries (16 MiB), allocated
     * once and freed in release.
     */
    private var bakeDepths: FloatBuffer? = null

    /**
     * World-to-depth-map matrix of the bake, filled in bake in the same u, v, depth layout as
     * aoMatrix.
     */
    @JvmField
    public val aoBakeMatrix: FloatArray = FloatArray(16)

    /**
     * Bake parameters: [0] and [1] equal BAKE_TOP and BAKE_RANGE. bake sets [2] to 1, and
     * bindGroundOcclusion treats any value under 0.5 as no bake yet.
     */
    @JvmField
    public val aoBakeParams: FloatArray = floatArrayOf(-20000.0f, 32000.0f, 0.0f, 0.0f)

    /** Completed occlusion bakes. */
    public var bakes: Int = 0
        private set

    /** Whether the static sun depth map was drawn with the cutout program. */
    private var staticCutout: Boolean = false

    /** Roof-visibility version the static map was last built against. */
    private var staticRoofVersion: Int = -1

    /**
     * Lazily built cutout caster program; deleted and cleared by release.
     */
    private var cutoutProgram: WebGLProgram? = null

    /**
     * Builds the caster_cutout program once and sets its four sampler uniforms to fixed texture
     * units. Sampler uniforms stay with the program, so this happens only on creation; the program
     * is left in use on the first call only.
     */
    private fun ensureCutoutProgram(): WebGLProgram {
        val existing = cutoutProgram
        if (existing != null) return existing
        val program = HdShaders.program("caster_cutout")
        GL33C.glUseProgram(program.id)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uMaterials"), 12)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uSmallLinear"), 8)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uLargeLinear"), 10)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uFineLinear"), 28)
        cutoutProgram = program
        return program
    }

    /**
     * Chunk column of the sun window centre. A player at x 5000 gives centre 5120, and 5120 shr 9
     * shr 3 gives 1. The static map draws chunks within five of it.
     */
    private var sunChunkX: Int = 0

    /**
     * Chunk row of the sun window centre, derived from z as sunChunkX is from x.
     */
    private var sunChunkZ: Int = 0

    /** Ground occlusion maps, one slot per ground; the least recently used slot is taken over. */
    private val groundOwner: Array<Any?> = arrayOfNulls(GROUND_SLOTS)

    /**
     * GL texture of each ground slot; 0 until the slot first finishes sampling.
     */
    private val groundTexture: IntArray = IntArray(GROUND_SLOTS)

    /**
     * Value of bakes the slot's samples belong to; -1 forces sampling to restart from the
     * beginning.
     */
    private val groundVersion: IntArray = IntArray(GROUND_SLOTS) { -1 }

    /**
     * Next sample index of each slot, counting row by row across width times length samples, so
     * sampling can resume on a later frame.
     */
    private val groundCursor: IntArray = IntArray(GROUND_SLOTS)

    /**
     * Whether the slot's samples for the current bake are complete and uploaded.
     */
    private val groundReady: BooleanArray = BooleanArray(GROUND_SLOTS)

    // Whether the slot has uploaded a texture at least once.
    private val groundHasTexture: BooleanArray = BooleanArray(GROUND_SLOTS)

    /**
     * frameCount at the last time a ground had no map to bind; updateFade holds the occlusion fade
     * until a whole frame passes without such a wait.
     */
    private var groundWaitFrame: Int = -1

    /**
     * groundFrame at each slot's last use; the slot with the smallest value is taken over for a
     * new ground.
     */
    private val groundUsed: IntArray = IntArray(GROUND_SLOTS)

    // Sample buffers kept per slot and reused across bakes.
    private val groundValues: Array<ByteBuffer?> = arrayOfNulls(GROUND_SLOTS)

    /**
     * Incremented on each bind that reaches slot lookup, giving groundUsed an ordering.
     */
    private var groundFrame: Int = 0

    // Time spent sampling ground occlusion this frame, shared by all grounds.
    private var groundNanos: Long = 0L

    /** 0 just after a scene build, 1 fully faded in. */
    private var aoFade: Float = 1.0f

    /**
     * Frame counter advanced by updateFade, compared with groundWaitFrame.
     */
    private var frameCount: Int = 0

    /**
     * Last scene.builds value seen; -1 makes the first updateFade restart the fade.
     */
    private var seenBuilds: Int = -1

    /**
     * System.nanoTime of the previous updateFade.
     */
    private var fadeLast: Long = 0L

    /**
     * Program from shadow_scene.vert; only its uViewToLight location is read in this class.
     */
    private var sceneProgram: WebGLProgram? = null

    /**
     * Program used by drawCasters for every recorded caster, in both depth maps.
     */
    private var dynamicProgram: WebGLProgram? = null

    /**
     * Uniform locations of dynamicProgram, -1 until ensurePrograms runs.
     */
    private var uDynamicTextured: Int = -1

    private var uDynamicTexture: Int = -1

    private var uDynamicHaveNormal: Int = -1

    private var uDynamicModelWorld: Int = -1

    /**
     * Location of uViewToLight in sceneProgram.
     */
    private var uSceneMatrix: Int = -1

    private var uDynamicMatrix: Int = -1

    /**
     * View-to-world matrix copied in beginFrame; record multiplies each caster's model-view by it
     * so the stored matrix stays valid after the camera moves.
     */
    private val viewToWorld: FloatArray = FloatArray(16)

    /**
     * View space to sun shadow texture space: the bias matrix times sun.viewToClip, mapping clip
     * coordinates in -1..1 to texture coordinates and depth in 0..1.
     */
    @JvmField
    public val shadowMatrix: FloatArray = FloatArray(16)

    /**
     * World to height-map coordinates: u from x, v from z, depth from height below aoParams[3].
     */
    @JvmField
    public val aoMatrix: FloatArray = FloatArray(16)

    /**
     * Height-map parameters: [0] depth range; [1] strength scaled by the fade in updateFade; [2]
     * 1/10240, one over the window width; [3] top of the window, set in beginHeights.
     */
    @JvmField
    public val aoParams: FloatArray = floatArrayOf(AO_RANGE, AO_STRENGTH, 1.0f / (2.0f * AO_HALF_EXTENT), 0.0f)

    /**
     * Set by beginFrame when either map is active or water reflections are on, and reset by render
     * when neither map is active.
     */
    @JvmField
    public var recording: Boolean = false

    /**
     * Casters recorded this frame before any render call; cleared in beginFrame.
     */
    private val casters: Casters = Casters()

    /**
     * Lazy because late and previous are declared below it and would still be null if read here
     * during construction. It holds the three list objects themselves; after beginFrame swaps late
     * and previous the slot order no longer matches their names, which does not matter since
     * beforeStreamOrphan visits all three.
     */
    private val lists: Array<Casters> by lazy { arrayOf(previous, late, casters) }

    /**
     * Scratch flags for drawReflected: whether colour, texture coordinates and normal are present
     * for the current caster.
     */
    private val have: BooleanArray = BooleanArray(3)

    /** Recordings made after [render]; they become [previous] at the next frame. */
    private var late: Casters = Casters()

    /**
     * Late recordings of the previous frame, drawn on this frame's first render and by
     * drawReflected.
     */
    private var previous: Casters = Casters()

    /** Set after [render] so later recordings go to [late]; [endTransparentPass] clears it. */
    private var lateMode: Boolean = false

    /**
     * Snapshot of HdDynamicStream.orphans taken in beginFrame.
     */
    private var lateOrphans: Int = 0

    /**
     * Whether render has run this frame; only the first call clears the maps, blits the static map
     * and draws previous.
     */
    private var rendered: Boolean = false

    /**
     * Number of casters entries already drawn into the maps this frame, so a later render draws
     * only entries recorded since.
     */
    private var drawnCasters: Int = 0

    private var debugFrame: Int = 0

    @JvmField
    public var missed: Int = 0

    /**
     * Debug counters: frames seen while shadows are on, and how many of those had no sun.
     */
    private var debugFrames: Int = 0

    private var debugInactive: Int = 0

    /**
     * Buffer id to a flat list of pairs (Casters, caster index) for the casters reading that
     * buffer, used by beforeWrite to copy data out first.
     */
    private val referencedBy: HashMap<Int, ArrayList<Any?>> = HashMap()

    /**
     * Frame counter for reflection debug output, printed every 60 calls.
     */
    private var reflectDebugFrame: Int = 0

    /** Extra caster diagnostics for the sun map. */
    private val CASTER_DEBUG: Boolean = System.getProperty("client.test.hdDebugCasters") != null

    /**
     * Debug radius in world units, given in tiles of 512; the default of 4 gives 2048.
     */
    private val CASTER_DEBUG_RADIUS: Float = (System.getProperty("client.test.hdDebugCastersRadius")?.toFloatOrNull() ?: 4f) * 512.0f

    /**
     * Per-texture-id cache of debug alpha summaries, so a texture is read back at most once.
     */
    private val alphaRanges: HashMap<Int, String> = HashMap()

    /**
     * Counts first renders; caster debug output prints when it is a multiple of 120.
     */
    private var casterDebugFrame: Int = 0

    /** Shadow parts to draw ("static", "now", "late"); "norecord" stops recording. */
    private val PARTS: String = System.getProperty("client.test.hdShadowParts") ?: "static,now,late"

    /**
     * True only after beginSun finished for this frame.
     */
    public val active: Boolean
        get() = sun.active

    /**
     * True only after beginHeights ran for this frame.
     */
    public val aoActive: Boolean
        get() = heights.active

    /**
     * Records a draw whose indices are client memory: copies bytes from the native address into
     * the list's index store and records the caster with element buffer -1 and element offset
     * equal to the byte position. Example: capacity 1 MiB, 1,000,000 bytes used, 100,000 more
     * needed gives max(2,097,152, 1,100,000), a 2 MiB store.
     */
    public fun recordIndices(vertexBuffer: Int, size: Int, type: Int, stride: Int, offset: Long, address: Long, bytes: Int, count: Int, elementType: Int, modelView: FloatArray, state: GlState? = null): Unit {
        val list = if (lateMode) late else casters
        // A full list or missing vertex buffer drops the draw without storing its indices.
        if (list.count >= MAX_CASTERS || vertexBuffer == 0) return
        if (list.indices.remaining() < bytes) {
            // clear resets the position, so it is saved first and restored after the buffer is
            // replaced, keeping earlier indices at their recorded offsets.
            val used = list.indices.position()
            list.indices.clear()
            val capacity = max(list.indices.capacity() * 2, used + bytes)
            // After release the store is an empty heap buffer, so a new one is allocated instead.
            list.indices = if (list.indices.isDirect) memRealloc(list.indices, capacity) else memAlloc(capacity)
            list.indices.position(used)
        }
        // Byte offset where this draw's indices start, becoming its element offset once the store
        // is uploaded as the list's index buffer.
        val at = list.indices.position()
        list.indices.put(memByteBuffer(address, bytes))
        // -1 marks the list's own index buffer, uploaded at render.
        record(vertexBuffer, size, type, stride, offset, -1, count, elementType, at.toLong(), modelView, state)
    }

    /** Notes that caster [index] of [list] draws from [buffer], so a write to it can copy the data out first. */
    private fun reference(buffer: Int, list: Casters, index: Int): Unit {
        // Stream buffers are not tracked here; stale never reports them, and their rewrites go
        // through beforeStreamOrphan.
        if (HdDynamicStream.handles.contains(buffer)) return
        // Two entries per use, list then index; beforeWrite reads them back in pairs.
        val users = referencedBy.getOrPut(buffer) { ArrayList() }
        users.add(list)
        users.add(index)
    }

    /** Before [buffer] is orphaned, copies the ranges recorded casters read from it into the
     *  list's copy buffer and points the casters there. A caster whose data could not be copied
     *  draws nothing. */
    public fun beforeStreamOrphan(buffer: Int, written: TreeMap<Int, Int>): Unit {
        // Binds the buffer as copy source for every copy below. For each caster, the lowest offset
        // among its vertex data and its three attributes in this buffer becomes the copy start,
        // and the largest end of the written ranges starting at or before those offsets becomes
        // the copy end. Example: vertex at 1000, colour at 1016, written range 960 of length 200:
        // copies 1000 to 1160, 160 bytes.
        GL33C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, buffer)
        for (list in lists) for (i in 0 until list.count) {
            var from = -1L
            var end = -1L
            for (part in 0 until 4) {
                val offset = partOffset(list, i, buffer, part)
                if (offset < 0L) continue
                // floorEntry finds the written range starting at or before the offset; with none
                // the part is left in place.
                val entry = written.floorEntry(offset.toInt()) ?: continue
                val lo = entry.key.toLong()
                val hi = lo + entry.value.toLong()
                if (from < 0L || offset < from) from = offset
                if (hi > end) end = hi
            }
            // If the copy cannot be placed, setting the element count to 0 makes the caster draw
            // nothing.
            if (from >= 0L && !copyOut(list, i, buffer, from, end - from)) list.elements[i] = 0 // vertices
            // Indices in this buffer are copied separately, sized by element count and type; 300
            // GL_UNSIGNED_SHORT elements are 600 bytes.
            if (list.elementBuffer[i] == buffer) {
                val bytes = list.elements[i] * (if (list.elementType[i] == GL11C.GL_UNSIGNED_BYTE) 1L else if (list.elementType[i] == GL11C.GL_UNSIGNED_SHORT) 2L else 4L)
                if (!copyOutIndices(list, i, bytes)) list.elements[i] = 0
            } // indices
        }
    }

    /**
     * Offset of part 0 (vertex data) or parts 1 to 3 (attribute slots i*3 to i*3+2) if that part
     * reads from the buffer, otherwise -1.
     */
    private fun partOffset(list: Casters, i: Int, buffer: Int, part: Int): Long = if (part == 0) (if (list.vertexBuffer[i] == buffer) list.offset[i] else -1L) else {
        val at = i * 3 + part - 1
        if (list.attrBuffer[at] == buffer) list.attrOffset[at] else -1L
    }

    /**
     * Reserves room in the list's copy buffer, creating the 16 MiB buffer on first use, and
     * returns a 256-byte aligned offset or -1. It leaves the copy buffer bound as copy target but
     * does not advance copyUsed; callers do after copying.
     */
    private fun copyRoom(list: Casters, bytes: Long): Long {
        // Empty ranges and ranges over 512 KiB are refused.
        if (bytes <= 0L || bytes > MAX_COPY) return -1L
        if (list.copyBuffer == 0) {
            list.copyBuffer = GL33C.glGenBuffers()
            GL33C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, list.copyBuffer)
            GL33C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, COPY_CAPACITY, GL15C.GL_DYNAMIC_COPY)
        } // one real allocation; reservations carve it up
        // Rounds up to the next multiple of 256: copyUsed 1000 gives 1024.
        val at = (list.copyUsed + 255L) and 0xFFL.inv()
        // A range that would pass the end of the copy buffer is refused.
        if (at + bytes > COPY_CAPACITY) return -1L
        GL33C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, list.copyBuffer)
        return at
    }

    /**
     * Copies bytes from the bound read buffer into the copy buffer and moves every part of caster
     * i that read from the source buffer onto the copy, keeping each part's distance from the copy
     * start.
     */
    private fun copyOut(list: Casters, i: Int, buffer: Int, from: Long, bytes: Long): Boolean {
        val at = copyRoom(list, bytes)
        if (at < 0L) return false
        GL33C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, from, at, bytes)
        list.copyUsed = at + bytes
        if (list.vertexBuffer[i] == buffer) {
            list.vertexBuffer[i] = list.copyBuffer
            // Example: offset 1000, from 1000, copy at 1024 gives 1024; a colour at 1016 in the
            // same buffer moves to 1040.
            list.offset[i] = at + (list.offset[i] - from)
            // Versions of parts moved to the copy buffer are reset to 0.
            list.vertexVersion[i] = 0
        }
        for (k in 0 until 3) {
            val at3 = i * 3 + k
            if (list.attrBuffer[at3] != buffer) continue
            list.attrBuffer[at3] = list.copyBuffer
            list.attrOffset[at3] = at + (list.attrOffset[at3] - from)
            list.attrVersion[at3] = 0
        }
        return true
    }

    /**
     * Copies caster i's indices from its element offset, using the read buffer bound by the
     * caller, and points the caster at the copy at offset 0 of the reserved range.
     */
    private fun copyOutIndices(list: Casters, i: Int, bytes: Long): Boolean {
        val at = copyRoom(list, bytes)
        if (at < 0L) return false
        GL33C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, list.elementOffset[i], at, bytes)
        list.copyUsed = at + bytes
        list.elementBuffer[i] = list.copyBuffer
        list.elementOffset[i] = at
        list.elementVersion[i] = 0
        return true
    }

    /** [buffer] is about to be rewritten: copies the ranges the recorded casters still draw from
     *  into the list's copy buffer and points them there. Attributes that could not be copied
     *  are dropped. */
    public fun beforeWrite(buffer: Int): Unit {
        // Removing the entry means each recorded use is copied at most once; casters that move to
        // the copy buffer no longer read this buffer.
        val users = referencedBy.remove(buffer) ?: return
        GL33C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, buffer)
        // The written range is unknown here, so the copy runs from the caster's earliest offset to
        // the end of the buffer.
        val bufferBytes = GL33C.glGetBufferParameteri(GL31C.GL_COPY_READ_BUFFER, GL15C.GL_BUFFER_SIZE).toLong()
        var k = 0
        while (k < users.size) {
            val list = users[k] as Casters
            val i = users[k + 1] as Int
            k += 2
            // Entries for indices past the list's current count are skipped.
            if (i >= list.count) continue
            // Same lazy 16 MiB allocation as copyRoom, with the alignment and size checks written
            // out below.
            if (list.copyBuffer == 0) {
                list.copyBuffer = GL33C.glGenBuffers()
                GL33C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, list.copyBuffer)
                GL33C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, COPY_CAPACITY, GL15C.GL_DYNAMIC_COPY)
            } // one real allocation; reservations below carve it up
            GL33C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, list.copyBuffer)
            var copiedFrom = -1L
            var copiedTo = 0L
            if (list.vertexBuffer[i] == buffer) {
                // Starts from the earliest of the vertex offset and any attribute offset in this
                // buffer. Example: buffer of 40,000 bytes, vertex at 8,000, colour at 4,000:
                // copies 36,000 bytes from 4,000.
                var from = list.offset[i]
                for (attribute in 0 until 3) {
                    val at3 = i * 3 + attribute
                    if (list.attrBuffer[at3] == buffer && list.attrOffset[at3] < from) from = list.attrOffset[at3]
                } // start from the earliest attribute in this buffer
                val bytes = bufferBytes - from
                val at = (list.copyUsed + 255L) and 0xFFL.inv()
                // When the range is too large or does not fit, the vertex binding stays on the
                // source buffer and the attributes in that buffer are cleared below.
                if (bytes > 0L && bytes <= MAX_COPY && at + bytes <= COPY_CAPACITY) {
                    GL33C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, from, at, bytes)
                    list.copyUsed = at + bytes
                    list.vertexBuffer[i] = list.copyBuffer
                    list.offset[i] = at + (list.offset[i] - from)
                    list.vertexVersion[i] = 0
                    copiedFrom = from
                    copiedTo = at
                }
            }
            // Attributes in this buffer follow the vertex copy only when one was made; otherwise
            // their slot is set to 0, so drawing disables them and uses the fallbacks.
            for (attribute in 0 until 3) {
                val at3 = i * 3 + attribute
                if (list.attrBuffer[at3] != buffer) continue
                if (copiedFrom >= 0L) {
                    list.attrBuffer[at3] = list.copyBuffer
                    list.attrOffset[at3] = copiedTo + (list.attrOffset[at3] - copiedFrom)
                    list.attrVersion[at3] = 0
                } else list.attrBuffer[at3] = 0
            }
            // Indices in this buffer are copied on their own, independently of whether the vertex
            // copy succeeded.
            if (list.elementBuffer[i] == buffer) {
                val bytes = list.elements[i] * (if (list.elementType[i] == GL11C.GL_UNSIGNED_BYTE) 1L else if (list.elementType[i] == GL11C.GL_UNSIGNED_SHORT) 2L else 4L)
                val at = (list.copyUsed + 255L) and 0xFFL.inv()
                if (bytes <= MAX_COPY && at + bytes <= COPY_CAPACITY) {
                    GL33C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, list.elementOffset[i], at, bytes)
                    list.copyUsed = at + bytes
                    list.elementBuffer[i] = list.copyBuffer
                    list.elementOffset[i] = at
                    list.elementVersion[i] = 0
                }
            }
        }
    }

    /**
     * Appends one caster to the current list (late after render, casters before). An element
     * buffer of -1 means the list's own index store, filled by recordIndices; 0 is refused.
     */
    public fun record(vertexBuffer: Int, size: Int, type: Int, stride: Int, offset: Long, elementBuffer: Int, count: Int, elementType: Int, elementOffset: Long, modelView: FloatArray, state: GlState? = null): Unit {
        // The norecord part switches recording off entirely.
        if (PARTS.contains("norecord")) return
        val list = if (lateMode) late else casters
        if (list.count >= MAX_CASTERS || vertexBuffer == 0 || elementBuffer == 0) return
        // The count is advanced before the slot is filled.
        val i = list.count++
        recordAttributes(list, i, vertexBuffer, offset, state)
        list.vertexBuffer[i] = vertexBuffer
        list.size[i] = size
        list.type[i] = type
        list.stride[i] = stride
        list.offset[i] = offset
        list.elementBuffer[i] = elementBuffer
        list.elements[i] = count
        list.elementType[i] = elementType
        list.elementOffset[i] = elementOffset
        list.vertexVersion[i] = HdGl.bufferVersion(vertexBuffer)
        // The list's own index store has no tracked version, so -1 gets 0.
        list.elementVersion[i] = if (elementBuffer > 0) HdGl.bufferVersion(elementBuffer) else 0
        // Registered so beforeWrite can copy this caster's data before the buffer is rewritten.
        reference(vertexBuffer, list, i)
        if (elementBuffer > 0) reference(elementBuffer, list, i)
        // Column-major product viewToWorld times modelView, element (row, col) at col*4+row, so
        // the stored matrix is model-to-world.
        val at = i * 16
        // Stored in world space: viewToWorld times the model-view.
        for (col in 0 until 4) for (row in 0 until 4) {
            var sum = 0f
            for (k in 0 until 4) sum += viewToWorld[k * 4 + row] * modelView[col * 4 + k]
            list.modelView[at + col * 4 + row] = sum
        }
        // A caster whose world translation is within 48 units of the player in x and z is marked
        // as the player's own; drawCasters keeps it out of the height map.
        val player = PlayerUpdate.MY_PLAYER
        list.atPlayer[i] = player != null && abs(list.modelView[at + 12] - player.x) < 48.0f && abs(list.modelView[at + 14] - player.z) < 48.0f
    }

    /**
     * Reads GL client arrays 1, 2 and 3 of the given state into three slots per caster. Each slot
     * is cleared first, so a null state or a disabled array leaves it empty.
     */
    private fun recordAttributes(list: Casters, i: Int, vertexBuffer: Int, offset: Long, state: GlState?): Unit {
        // Colour, texture coordinates and normal.
        for (k in 0 until 3) {
            val at = i * 3 + k
            list.attrBuffer[at] = 0
            if (state == null) continue
            val p = state.clientArrays[RECORDED_ATTRIBS[k]]
            val source = p.sourceBuffer
            if (p.enabled && source != null) {
                list.attrBuffer[at] = source.id
                list.attrOffset[at] = p.offset
                list.attrVersion[at] = HdGl.bufferVersion(source.id)
                // The vertex buffer is registered by record itself, so only other buffers are
                // registered here.
                if (source.id != vertexBuffer) reference(source.id, list, i)
                list.attrSize[at] = p.size
                list.attrType[at] = p.type
                list.attrStride[at] = p.stride
                // Unsigned byte data is always read normalised, so a colour byte of 255 becomes
                // 1.0.
                list.attrNormalized[at] = p.normalized || p.type == GL11C.GL_UNSIGNED_BYTE
            }
        }
        // A texture counts only if texturing was on for unit 0.
        val bound = if (state != null && state.texturingEnabled[0]) state.boundTexture2D[0] else null
        list.texture[i] = bound?.id ?: 0
        // A draw whose bound texture is the state's hdOpaqueTexture is drawn into the depth maps
        // untextured.
        list.opaqueTexture[i] = bound != null && state != null && bound.id == state.hdOpaqueTexture
        list.lit[i] = state != null && state.lightingEnabled
        // Water and any blending other than standard alpha mark an effect draw, which casts no shadow.
        list.effect[i] = state != null && (state.hdWater != 0 || (state.blendEnabled && (state.blendSrc != GL11C.GL_SRC_ALPHA || state.blendDst != GL11C.GL_ONE_MINUS_SRC_ALPHA)))
        // Retained draws are skipped by drawReflected.
        list.retained[i] = state != null && state.hdRetainedDraw
    }

    /**
     * Vertex array owned by this class for caster drawing; created in ensurePrograms.
     */
    private var vao: Int = 0

    /**
     * Scratch copy of one caster's matrix.
     */
    private val matrix: FloatArray = FloatArray(16)

    /**
     * Direct buffer reused for every matrix uniform upload.
     */
    private val matrixBuffer: FloatBuffer = createFloatBuffer(16)

    /**
     * Casters entries drawn by the latest render plus previous.count; 0 when no depth map was
     * active.
     */
    public var lastCasters: Int = 0
        private set

    /**
     * Pitch in degrees; NaN derives it from the sun direction with a floor of 50 degrees.
     */
    @JvmField
    public var sunPitch: Float = Float.NaN

    /**
     * Yaw in degrees; NaN keeps the horizontal direction from sunEye, otherwise x is sin(yaw) and
     * z cos(yaw).
     */
    @JvmField
    public var sunYaw: Float = Float.NaN

    /**
     * Starts a frame: clears this frame's list, turns last frame's late recordings into previous,
     * deactivates both maps, then sets up the height map and sun map around the player when
     * enabled. With no local player both maps stay inactive and nothing is recorded.
     */
    public fun beginFrame(viewToWorld: FloatArray, sunEye: FloatArray, sunPresent: Boolean): Unit {
        if (System.getProperty("client.test.hdDebug") != null && HdSettings.shadows != 0) {
            debugFrames++
            if (!sunPresent) debugInactive++
            if (debugFrames % 200 == 0) println("HDDEBUG shadow frames ${debugFrames}, without a sun ${debugInactive}")
        }
        // The copy buffer space is reused from its start each frame.
        casters.count = 0
        casters.copyUsed = 0L
        casters.indices.clear()
        rendered = false
        drawnCasters = 0
        // Swaps the two objects: last frame's late list becomes previous and the old previous
        // object is emptied below as the new late.
        previous = late.also { late = previous }

        // Every reference is dropped; only previous still holds casters, so only its buffers are
        // registered again.
        referencedBy.clear()
        val count = previous.count
        for (i in 0 until count) {
            reference(previous.vertexBuffer[i], previous, i)
            if (previous.elementBuffer[i] > 0) reference(previous.elementBuffer[i], previous, i)
        }
        lateOrphans = HdDynamicStream.orphans
        late.count = 0
        // previous keeps its copyUsed, since its casters may point into its copy buffer until it
        // is emptied as late on the next frame.
        late.copyUsed = 0L
        late.indices.clear()
        lateMode = false
        // Both maps start inactive and stay so if the setup below returns early.
        sun.active = false
        heights.active = false
        recording = false

        val localPlayer = PlayerUpdate.MY_PLAYER
        if (localPlayer == null) return
        val player = localPlayer
        // Kept for record, which needs it for every caster of this frame.
        System.arraycopy(viewToWorld, 0, this.viewToWorld, 0, 16)

        if (HdSettings.ambientOcclusion) beginHeights(player.x.toFloat(), player.y.toFloat(), player.z.toFloat(), viewToWorld)

        if (HdSettings.shadows != 0 && sunPresent) beginSun(player.x.toFloat(), player.y.toFloat(), player.z.toFloat(), viewToWorld, sunEye)

        // Reflections need recorded casters even when neither depth map is active.
        recording = sun.active || heights.active || (HdSettings.reflections && HdSettings.water != 0)
        if (recording) ensurePrograms()
    }

    /**
     * Sets up the height map: a window AO_HALF_EXTENT either side of the player, snapped to its
     * 20-unit texel grid. Example: player x 3210 gives (3210-5120)/20 = -95.5, floored to -96, so
     * x0 = -1920.
     */
    private fun beginHeights(cx: Float, cy: Float, cz: Float, viewToWorld: FloatArray): Unit {
        heights.ensure(AO_SIZE)
        // 10240 units across 512 texels gives 20 units per texel.
        val texel = 2.0f * AO_HALF_EXTENT / AO_SIZE
        val x0 = floor((cx - AO_HALF_EXTENT) / texel) * texel
        val z0 = floor((cz - AO_HALF_EXTENT) / texel) * texel
        // The window is centred on the player.
        val top = cy - AO_RANGE / 2.0f
        aoParams[3] = top
        val w = 2.0f * AO_HALF_EXTENT
        // World x to u, z to v and height below [top] to depth.
        val toUvd = floatArrayOf(
            1.0f / w, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f / AO_RANGE, 0.0f,
            0.0f, 1.0f / w, 0.0f, 0.0f,
            -x0 / w, -z0 / w, -top / AO_RANGE, 1.0f,
        )
        System.arraycopy(toUvd, 0, aoMatrix, 0, 16)
        // toUvd gives 0..1; scaling by 2 then shifting by -1 maps it to the -1..1 clip range.
        val toClip = Mat4.multiply(Mat4.multiply(Mat4.translate(-1.0f, -1.0f, -1.0f), Mat4.scale(2.0f, 2.0f, 2.0f)), toUvd)
        System.arraycopy(toClip, 0, heights.worldToClip, 0, 16)
        // Casters drawn straight from view space use this product with the view-to-world matrix.
        System.arraycopy(Mat4.multiply(toClip, viewToWorld), 0, heights.viewToClip, 0, 16)
        heights.active = true
    }

    /**
     * Sets up the sun map. The window centre snaps to the middle of a 2048-unit cell in x and z
     * and down to a multiple of 1024 in y; a player at x 5000 gives 5120.
     */
    private fun beginSun(playerX: Float, playerY: Float, playerZ: Float, viewToWorld: FloatArray, sunEye: FloatArray): Unit {
        val cx = floor(playerX / 2048.0f) * 2048.0f + 1024.0f
        val cz = floor(playerZ / 2048.0f) * 2048.0f + 1024.0f
        val cy = floor(playerY / 1024.0f) * 1024.0f
        sunChunkX = cx.toInt() shr 9 shr 3
        sunChunkZ = cz.toInt() shr 9 shr 3

        // Only the upper 3x3 of viewToWorld is applied, turning the view-space sun direction into
        // world space without translation.
        var dx = viewToWorld[0] * sunEye[0] + viewToWorld[4] * sunEye[1] + viewToWorld[8] * sunEye[2]
        var dy = viewToWorld[1] * sunEye[0] + viewToWorld[5] * sunEye[1] + viewToWorld[9] * sunEye[2]
        var dz = viewToWorld[2] * sunEye[0] + viewToWorld[6] * sunEye[1] + viewToWorld[10] * sunEye[2]
        val length = sqrt(dx * dx + dy * dy + dz * dz)
        // A zero-length direction leaves the sun map inactive for the frame.
        if (length < 0.0001f) return
        dx /= length
        dy /= length
        dz /= length
        if (!sunYaw.isNaN()) {
            val radians = Math.toRadians(sunYaw.toDouble())
            dx = sin(radians).toFloat()
            dz = cos(radians).toFloat()
        }
        // Without a set pitch the light stays at least 50 degrees above the horizon.
        val pitch = if (sunPitch.isNaN()) max(50.0f, Math.toDegrees(Math.asin((-dy).toDouble().coerceIn(-1.0, 1.0))).toFloat()) else sunPitch
        // The direction is rebuilt with vertical part -sin(pitch) and horizontal length
        // cos(pitch). Example: sunEye giving dy = -0.5 has an angle of 30 degrees, raised to 50,
        // so the vertical part is 0.766 and the horizontal 0.643.
        val up = sin(Math.toRadians(pitch.toDouble())).toFloat()
        val flat = sqrt(dx * dx + dz * dz).coerceAtLeast(0.0001f)
        val flatten = sqrt(1.0f - up * up) / flat
        dx *= flatten
        dz *= flatten
        dy = -up
        // Reallocates the sun map only when the shadow setting changed its size.
        sun.ensure(HdSettings.shadows)

        // Key of the static map: window centre, light direction and map size.
        staticWanted = (cx.toLong() shl 40) xor (cz.toLong() shl 20) xor cy.toLong() xor (Math.round(dx * 1000f).toLong() shl 52) xor (Math.round(dy * 1000f).toLong() shl 44) xor (Math.round(dz * 1000f).toLong() shl 36) xor sun.size.toLong()
        // Light direction components enter the key rounded to thousandths, so tiny changes do not
        // force a static redraw.
        val size = sun.size
        val distance = DISTANCE
        // Light eye sits DISTANCE units from the centre along the direction; the ortho range 1 to
        // 80,000 places the centre mid-depth.
        val view = lookAt(cx + dx * distance, cy + dy * distance, cz + dz * distance, cx, cy, cz)

        // Snap to light-space texel steps so the shadow map does not swim as the window moves.
        val texel = (2.0f * HALF_EXTENT) / size
        // Window centre in light view space; sx and sy are its remainders within a texel.
        val lx = view[0] * cx + view[4] * cy + view[8] * cz + view[12]
        val ly = view[1] * cx + view[5] * cy + view[9] * cz + view[13]
        // The centre lands at (sx, sy) within one texel of the origin, so map texels stay aligned
        // in light space. At size 2048 a texel is 26624/2048 = 13 units.
        val sx = lx - floor(lx / texel) * texel
        val sy = ly - floor(ly / texel) * texel
        val projection = Mat4.ortho(-HALF_EXTENT.toDouble(), HALF_EXTENT.toDouble(), -HALF_EXTENT.toDouble(), HALF_EXTENT.toDouble(), 1.0, 2.0 * distance)
        val centred = Mat4.multiply(Mat4.translate(-(lx - sx), -(ly - sy), 0.0f), view)
        System.arraycopy(Mat4.multiply(projection, centred), 0, sun.worldToClip, 0, 16)
        System.arraycopy(Mat4.multiply(sun.worldToClip, viewToWorld), 0, sun.viewToClip, 0, 16)

        // Maps clip coordinates -1..1 to 0..1 for texture lookup and depth comparison.
        val bias = Mat4.multiply(Mat4.translate(0.5f, 0.5f, 0.5f), Mat4.scale(0.5f, 0.5f, 0.5f))
        System.arraycopy(Mat4.multiply(bias, sun.viewToClip), 0, shadowMatrix, 0, 16)
        sun.active = true
    }

    /**
     * Builds a column-major view matrix looking from the eye to the target, with the camera
     * looking down its -z axis. The default up vector is (0, -1, 0).
     */
    private fun lookAt(ex: Float, ey: Float, ez: Float, tx: Float, ty: Float, tz: Float): FloatArray {
        var fx = tx - ex
        var fy = ty - ey
        var fz = tz - ez
        val fl = sqrt(fx * fx + fy * fy + fz * fz)
        fx /= fl
        fy /= fl
        fz /= fl
        var ux = 0.0f
        var uy = -1.0f
        var uz = 0.0f
        // When the forward vector is almost vertical its cross product with the default up vector
        // would be near zero, so +z is used as up instead.
        if (abs(fy) > 0.99f) {
            uy = 0.0f
            uz = 1.0f
        } // sun near straight down
        // Side is forward cross up, then up is rebuilt as side cross forward, giving an
        // orthonormal basis.
        var sx = fy * uz - fz * uy
        var sy = fz * ux - fx * uz
        var sz = fx * uy - fy * ux
        val sl = sqrt(sx * sx + sy * sy + sz * sz)
        sx /= sl
        sy /= sl
        sz /= sl
        ux = sy * fz - sz * fy
        uy = sz * fx - sx * fz
        uz = sx * fy - sy * fx
        // Rows are side, up and negated forward; the last column moves the eye to the origin.
        return floatArrayOf(sx, ux, -fx, 0.0f, sy, uy, -fy, 0.0f, sz, uz, -fz, 0.0f, -(sx * ex + sy * ey + sz * ez), -(ux * ex + uy * ey + uz * ez), fx * ex + fy * ey + fz * ez, 1.0f)
    }

    /**
     * Draws the recorded casters from [from] on into [map], placing each stored mesh by its
     * recorded model-to-world matrix. [upload] sends the list's collected indices first.
     */
    private fun drawCasters(list: Casters, from: Int, map: DepthMap, upload: Boolean): Unit {
        // A start past the end draws nothing, and the index upload is skipped as well.
        if (from >= list.count) return
        // Must come before any draw that reads the list's own index buffer.
        if (upload) uploadIndices(list)
        for (i in from until list.count) {
            // The player's own casters stay out of the AO map.
            if (map === heights && list.atPlayer[i]) continue
            // Effect draws cast no shadow.
            if (list.effect[i]) {
                // Debug output for effect casters in the sun map, every 120 first renders.
                if (CASTER_DEBUG && map === sun && casterDebugFrame % 120 == 0) {
                    println("HDDEBUG caster ${if (list === previous) "late" else "now"} #$i effect, texture ${list.texture[i]} elements ${list.elements[i]} at ${list.modelView[i * 16 + 12].toInt()},${list.modelView[i * 16 + 14].toInt()}: no shadow")
                }
                continue
            }
            // A caster whose buffers were rewritten since it was recorded is skipped.
            if (stale(list.vertexBuffer[i], list.vertexVersion[i]) || (list.elementBuffer[i] > 0 && stale(list.elementBuffer[i], list.elementVersion[i]))) {
                // Counts skipped stale casters for debug output.
                staleCasters++
                if (System.getProperty("client.test.hdDebug") != null && staleCasters % 5000 == 1) {
                    GL33C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, list.vertexBuffer[i])
                    val vs = GL33C.glGetBufferParameteri(GL31C.GL_COPY_READ_BUFFER, GL15C.GL_BUFFER_SIZE)
                    GL33C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, max(0, list.elementBuffer[i]))
                    val es = if (list.elementBuffer[i] > 0) GL33C.glGetBufferParameteri(GL31C.GL_COPY_READ_BUFFER, GL15C.GL_BUFFER_SIZE) else -1
                    println("HDDEBUG stale caster: vertex buffer ${list.vertexBuffer[i]} ($vs bytes, offset ${list.offset[i]}, versions ${list.vertexVersion[i]}->${HdGl.bufferVersion(list.vertexBuffer[i])}), elements ${list.elementBuffer[i]} ($es bytes, ${list.elementVersion[i]}->${if (list.elementBuffer[i] > 0) HdGl.bufferVersion(list.elementBuffer[i]) else 0})")
                }
                continue
            }
            // Clip matrix is the map's world-to-clip times the caster's model-to-world matrix.
            for (k in 0 until 16) matrix[k] = list.modelView[i * 16 + k]
            val m = Mat4.multiply(map.worldToClip, matrix)
            matrixBuffer.clear()
            matrixBuffer.put(m).flip()
            GL33C.glUniformMatrix4fv(uDynamicMatrix, false, matrixBuffer)

            matrixBuffer.clear()
            matrixBuffer.put(matrix).flip()
            // The model-to-world matrix is uploaded on its own as well.
            GL33C.glUniformMatrix4fv(uDynamicModelWorld, false, matrixBuffer)
            GL33C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, list.vertexBuffer[i])
            // Positions are never normalised.
            GL33C.glVertexAttribPointer(0, list.size[i], list.type[i], false, list.stride[i], list.offset[i])
            // Alpha-tested texturing applies only to a non-opaque texture, and only if texture
            // coordinates are present below.
            var textured = list.texture[i] != 0 && !list.opaqueTexture[i]
            var haveNormal = true
            for (k in 0 until 3) {
                val at = i * 3 + k
                // An attribute is used only if it has a buffer that has not been rewritten since
                // recording.
                if (list.attrBuffer[at] != 0 && !stale(list.attrBuffer[at], list.attrVersion[at])) {
                    GL33C.glEnableVertexAttribArray(1 + k)
                    GL33C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, list.attrBuffer[at])
                    GL33C.glVertexAttribPointer(1 + k, list.attrSize[at], list.attrType[at], list.attrNormalized[at], list.attrStride[at], list.attrOffset[at])
                } else {
                    // A caster without colour falls back to white.
                    GL33C.glDisableVertexAttribArray(1 + k)
                    // Missing texture coordinates turn texturing off; a missing normal clears
                    // haveNormal for the shader.
                    when (k) {
                        0 -> GL33C.glVertexAttrib4f(1, 1f, 1f, 1f, 1f)
                        1 -> textured = false
                        else -> haveNormal = false
                    }
                }
            }
            GL33C.glUniform1i(uDynamicTextured, if (textured) 1 else 0)
            GL33C.glUniform1i(uDynamicHaveNormal, if (haveNormal) 1 else 0)
            if (textured) GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, list.texture[i])

            if (CASTER_DEBUG && map === sun) {
                val player = PlayerUpdate.MY_PLAYER
                if (player != null && abs(matrix[12] - player.x) < CASTER_DEBUG_RADIUS && abs(matrix[14] - player.z) < CASTER_DEBUG_RADIUS && casterDebugFrame % 120 == 0) {
                    val at = i * 3
                    if (list.elements[i] <= 12 && list.attrBuffer[at] != 0 && list.attrSize[at] == 4 && list.attrType[at] == GL11C.GL_UNSIGNED_BYTE) {
                        val rgba = ByteArray(4)
                        GL33C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, list.attrBuffer[at])
                        val bb = memAlloc(4)
                        GL33C.glGetBufferSubData(GL31C.GL_COPY_READ_BUFFER, list.attrOffset[at], bb)
                        bb.get(rgba)
                        memFree(bb)
                        println("HDDEBUG caster ${if (list === previous) "late" else "now"} #$i first vertex colour ${rgba[0].toInt() and 255},${rgba[1].toInt() and 255},${rgba[2].toInt() and 255} alpha ${rgba[3].toInt() and 255} stride ${list.attrStride[at]}")
                    }
                    println("HDDEBUG caster ${if (list === previous) "late" else "now"} #$i at ${matrix[12].toInt()},${matrix[13].toInt()},${matrix[14].toInt()} elements ${list.elements[i]} texture ${list.texture[i]} colour ${list.attrBuffer[at] != 0 && !stale(list.attrBuffer[at], list.attrVersion[at])} texcoord ${list.attrBuffer[at + 1] != 0 && !stale(list.attrBuffer[at + 1], list.attrVersion[at + 1])} lit ${list.lit[i]} normal $haveNormal effect ${list.effect[i]} atPlayer ${list.atPlayer[i]} retained ${list.retained[i]} opaqueTexture ${list.opaqueTexture[i]}" + (if (textured) " alpha ${textureAlphaRange(list.texture[i])}" else ""))
                }
            }
            // Element buffer -1 means the list's own uploaded index store.
            GL33C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, if (list.elementBuffer[i] == -1) list.indexBuffer else list.elementBuffer[i])
            GL33C.glDrawElements(GL11C.GL_TRIANGLES, list.elements[i], list.elementType[i], list.elementOffset[i])
        }
        // All three attributes are left disabled for whoever draws next.
        GL33C.glDisableVertexAttribArray(1)
        GL33C.glDisableVertexAttribArray(2)
        GL33C.glDisableVertexAttribArray(3)
        // The constant colour was changed directly by glVertexAttrib4f, so NaN marks HdGl's
        // recorded value as unknown.
        HdGl.state.glAttribConstant[1][0] = Float.NaN
    }

    private var staleCasters: Int = 0

    /**
     * Redraws recorded casters with a caller's program for reflections: which 0 draws casters and
     * previous, 1 only casters, 2 only previous. Retained, effect and stale casters are skipped,
     * and missing attributes fall back to white colour and a (0, -1, 0) normal.
     */
    fun drawReflected(program: WebGLProgram, worldToClip: FloatArray, view: FloatArray, textureUnit: Int, which: Int = 0, plane: Float = 0f) {
        if (vao == 0) ensurePrograms()
        GL33C.glBindVertexArray(vao)
        GL33C.glEnableVertexAttribArray(0)
        // Uniform locations are looked up on each call, since the program is the caller's.
        val uMatrix = GL33C.glGetUniformLocation(program.id, "uMatrix")
        val uModelView = GL33C.glGetUniformLocation(program.id, "uModelView")
        val uModelWorld = GL33C.glGetUniformLocation(program.id, "uModelWorld")
        val uTextured = GL33C.glGetUniformLocation(program.id, "uTextured")
        val uOpaqueTexture = GL33C.glGetUniformLocation(program.id, "uOpaqueTexture")
        val uLit = GL33C.glGetUniformLocation(program.id, "uLit")
        val uPlane = GL33C.glGetUniformLocation(program.id, "uPlane")
        // Caster textures are bound on the caller's unit, which is left active on return.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program.id, "uTexture"), textureUnit)
        GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + textureUnit)
        var drawn = 0
        var atPlayerDrawn = 0
        var skippedStale = 0
        var skippedRetained = 0
        var skippedIndices = 0
        var noColour = 0
        for (pair in 0 until 2) {
            val list = if (pair == 0) casters else previous
            if (list.count == 0) continue
            if (which == 1 && list !== casters || which == 2 && list !== previous) continue
            // A list with collected client indices but no index buffer yet is skipped as a whole.
            if (list.indices.position() > 0 && list.indexBuffer == 0) {
                skippedIndices += list.count
                continue
            }
            for (i in 0 until list.count) {
                if (list.retained[i]) {
                    skippedRetained++
                    continue
                }
                // Effect draws are not reflected.
                if (list.effect[i]) continue
                if (stale(list.vertexBuffer[i], list.vertexVersion[i]) || (list.elementBuffer[i] > 0 && stale(list.elementBuffer[i], list.elementVersion[i]))) {
                    skippedStale++
                    continue
                }
                // Debug counters only; drawing continues below.
                drawn++
                if (list.atPlayer[i]) atPlayerDrawn++
                if (System.getProperty("client.test.hdDebug") != null && reflectDebugFrame % 60 == 0 && list.atPlayer[i]) {
                    println("HDDEBUG reflected player caster: list ${if (list === casters) "now" else "late"} at ${list.modelView[i * 16 + 12]},${list.modelView[i * 16 + 13]},${list.modelView[i * 16 + 14]} elements ${list.elements[i]} texture ${list.texture[i]} lit ${list.lit[i]} y-scale ${list.modelView[i * 16 + 5]}")
                }
                // The list's own index buffer has not been uploaded yet.
                if (list.elementBuffer[i] == -1 && list.indexBuffer == 0) continue
                // uPlane gets the smaller of plane and the caster's y translation: plane 0 and a
                // caster at y -300 gives -300.
                for (k in 0 until 16) matrix[k] = list.modelView[i * 16 + k]
                GL33C.glUniform1f(uPlane, min(plane, matrix[13]))
                matrixBuffer.clear()
                matrixBuffer.put(Mat4.multiply(worldToClip, matrix)).flip()
                GL33C.glUniformMatrix4fv(uMatrix, false, matrixBuffer)
                matrixBuffer.clear()
                matrixBuffer.put(Mat4.multiply(view, matrix)).flip()
                GL33C.glUniformMatrix4fv(uModelView, false, matrixBuffer)
                matrixBuffer.clear()
                matrixBuffer.put(matrix).flip()
                GL33C.glUniformMatrix4fv(uModelWorld, false, matrixBuffer)
                GL33C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, list.vertexBuffer[i])
                GL33C.glVertexAttribPointer(0, list.size[i], list.type[i], false, list.stride[i], list.offset[i])
                val have = this.have
                for (k in 0 until 3) {
                    val at = i * 3 + k
                    have[k] = list.attrBuffer[at] != 0 && !stale(list.attrBuffer[at], list.attrVersion[at])
                    if (!have[k]) {
                        GL33C.glDisableVertexAttribArray(1 + k)
                        if (k == 0) GL33C.glVertexAttrib4f(1, 1f, 1f, 1f, 1f)
                        // A missing normal defaults to (0, -1, 0).
                        if (k == 2) GL33C.glVertexAttrib3f(3, 0f, -1f, 0f)
                    } else {
                        GL33C.glEnableVertexAttribArray(1 + k)
                        GL33C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, list.attrBuffer[at])
                        GL33C.glVertexAttribPointer(1 + k, list.attrSize[at], list.attrType[at], list.attrNormalized[at], list.attrStride[at], list.attrOffset[at])
                    }
                }
                // Unlike drawCasters, opacity is passed separately and texturing needs only a
                // texture and coordinates; lighting needs a recorded lit state and a normal.
                if (!have[0]) noColour++
                val textured = list.texture[i] != 0 && have[1]
                GL33C.glUniform1i(uTextured, if (textured) 1 else 0)
                GL33C.glUniform1i(uOpaqueTexture, if (list.opaqueTexture[i]) 1 else 0)
                GL33C.glUniform1i(uLit, if (list.lit[i] && have[2]) 1 else 0)
                if (textured) GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, list.texture[i])
                GL33C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, if (list.elementBuffer[i] == -1) list.indexBuffer else list.elementBuffer[i])
                GL33C.glDrawElements(GL11C.GL_TRIANGLES, list.elements[i], list.elementType[i], list.elementOffset[i])
            }
        }
        // Resets attributes, HdGl's cached constants for attributes 1 and 3, and the texture
        // binding on the caller's unit.
        for (k in 1 until 4) GL33C.glDisableVertexAttribArray(k)
        HdGl.state.glAttribConstant[1][0] = Float.NaN
        HdGl.state.glAttribConstant[3][0] = Float.NaN
        GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, 0)
        if (System.getProperty("client.test.hdDebug") != null && reflectDebugFrame++ % 60 == 0) {
            println("HDDEBUG reflection dynamic: now ${casters.count} late ${previous.count} drawn $drawn (player $atPlayerDrawn) stale $skippedStale retained $skippedRetained no-indices $skippedIndices without colour $noColour")
        }
    }

    /**
     * Debug summary of the bound texture's alpha, cached per texture id: min..max, count under
     * 128, size and format. Gives "?" for an empty texture or one over 4096 by 4096.
     */
    private fun textureAlphaRange(id: Int): String = alphaRanges.getOrPut(id) {
        val width = GL33C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH)
        val height = GL33C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT)
        val format = GL33C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT)
        if (width <= 0 || height <= 0 || width * height > 4096 * 4096) "?" else {
            val pixels = memAlloc(width * height * 4)
            GL33C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels)
            var min = 255
            var max = 0
            var below = 0
            for (k in 0 until width * height) {
                val a = pixels.get(k * 4 + 3).toInt() and 255
                if (a < min) min = a
                if (a > max) max = a
                if (a < 128) below++
            }
            memFree(pixels)
            "$min..$max ($below/${width * height} under half) ${width}x$height format $format"
        }
    }

    /**
     * Stream buffers never count as stale; any other buffer is stale once its version differs from
     * the one recorded.
     */
    private fun stale(buffer: Int, version: Int): Boolean = !HdDynamicStream.handles.contains(buffer) && HdGl.bufferVersion(buffer) != version

    private var checks: Int = 0

    private var anomalies: Int = 0

    /**
     * Debug check: projects a point 600 units above the player's feet into the sun map and reads
     * the stored depth there. A stored depth more than 0.05 nearer than the point's own means
     * something covers the player, and last frame's late casters are listed.
     */
    private fun checkMap(first: Boolean): Unit {
        val localPlayer = PlayerUpdate.MY_PLAYER ?: return
        val player = localPlayer
        val m = sun.worldToClip
        val x = player.x.toFloat()
        val y = player.y.toFloat() - 600.0f // a point above the player's feet
        val z = player.z.toFloat()
        val cx = m[0] * x + m[4] * y + m[8] * z + m[12]
        val cy = m[1] * x + m[5] * y + m[9] * z + m[13]
        val cz = m[2] * x + m[6] * y + m[10] * z + m[14]
        // Clip x 0.2 at size 2048 gives (0.6 × 2048), texel 1228.
        val px = ((cx * 0.5f + 0.5f) * sun.size).toInt()
        val py = ((cy * 0.5f + 0.5f) * sun.size).toInt()
        val expected = cz * 0.5f + 0.5f
        // The read framebuffer binding is saved and restored around the read.
        val previousRead = GL33C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING)
        GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, sun.framebuffer)
        val depth = FloatArray(1)
        GL33C.glReadPixels(px.coerceIn(0, sun.size - 1), py.coerceIn(0, sun.size - 1), 1, 1, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, depth)
        GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead)
        checks++
        if (depth[0] < expected - 0.05f) {
            anomalies++
            println("HDDEBUG shadow map anomaly ${anomalies}/${checks}: depth over the player ${depth[0]}, player at $expected, first pass $first, casters now ${casters.count} (drawn $drawnCasters), late ${previous.count}")
            val count = previous.count
            for (i in 0 until count) {
                val o = i * 16
                println("HDDEBUG   late #$i at ${previous.modelView[o + 12]},${previous.modelView[o + 13]},${previous.modelView[o + 14]} elements ${previous.elements[i]} buffer ${previous.vertexBuffer[i]} offset ${previous.offset[i]} indices ${previous.elementBuffer[i]}")
            }
        } else if (checks % 300 == 0) println("HDDEBUG shadow map checks ${checks}, anomalies $anomalies, stale casters skipped $staleCasters")
    }

    /**
     * Builds both programs, their uniform locations and the vertex array once; release clears
     * sceneProgram so this runs again afterwards.
     */
    private fun ensurePrograms(): Unit {
        if (sceneProgram != null) return
        sceneProgram = link("shadow_scene.vert")
        dynamicProgram = link("shadow.vert", "shadow_dynamic.frag")
        uSceneMatrix = GL33C.glGetUniformLocation(sceneProgram!!.id, "uViewToLight")
        uDynamicMatrix = GL33C.glGetUniformLocation(dynamicProgram!!.id, "uMatrix")
        uDynamicTextured = GL33C.glGetUniformLocation(dynamicProgram!!.id, "uTextured")
        uDynamicTexture = GL33C.glGetUniformLocation(dynamicProgram!!.id, "uTexture")
        uDynamicHaveNormal = GL33C.glGetUniformLocation(dynamicProgram!!.id, "uHaveNormal")
        uDynamicModelWorld = GL33C.glGetUniformLocation(dynamicProgram!!.id, "uModelWorld")
        vao = GL33C.glGenVertexArrays()
    }

    /**
     * The shaders are deleted after linking; the program keeps what it needs.
     */
    private fun link(vertex: String, fragment: String = "shadow.frag"): WebGLProgram {
        val vs = HdShaders.compile(GL20C.GL_VERTEX_SHADER, HdShaders.source(vertex), vertex)
        val fs = HdShaders.compile(GL20C.GL_FRAGMENT_SHADER, HdShaders.source(fragment), fragment)
        val program = HdShaders.link(vs, fs, vertex)
        GL33C.glDeleteShader(vs.id)
        GL33C.glDeleteShader(fs.id)
        return program
    }

    /**
     * Sends later recordings back to the casters list.
     */
    fun endTransparentPass() {
        lateMode = false
    }

    /**
     * Called each frame: updates the fade, gives vertex occlusion a 1.5 ms step, and rebakes the
     * top-down occlusion map when the scene version or player level changed, the scene is not
     * building and 120 frames have passed.
     */
    fun bake(scene: HdSceneRenderer) {
        updateFade(scene)
        framesSinceBake++
        groundNanos = 0L
        scene.stepVertexOcclusion(1500000L)
        val localPlayer = PlayerUpdate.MY_PLAYER
        val plane = localPlayer?.level?.toInt() ?: 0
        // Rebakes when the scene or the player's level changed, at most every 120 frames.
        if (HdSettings.ambientOcclusion && (scene.bakeVersion != bakedVersion || plane != bakedPlane) && !scene.building() && framesSinceBake >= 120) {
            // Stored before drawing, so a scene that keeps changing rebakes at most once per 120
            // frames.
            bakedVersion = scene.bakeVersion
            bakedPlane = plane
            framesSinceBake = 0
            baked.ensure(BAKE_SIZE)
            ensureBakeProgram()

            // World x to u, z to v and height below BAKE_TOP to depth.
            val w = BAKE_EXTENT
            // Covers x and z from 0 to 53,248, 26 units per texel at 2048. Depth is (y -
            // BAKE_TOP)/BAKE_RANGE, so y -4000 gives 0.5.
            val toUvd = floatArrayOf(
                1.0f / w, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f / BAKE_RANGE, 0.0f,
                0.0f, 1.0f / w, 0.0f, 0.0f,
                0.0f, 0.0f, -BAKE_TOP / BAKE_RANGE, 1.0f,
            )
            System.arraycopy(toUvd, 0, aoBakeMatrix, 0, 16)

            // Depth only: colour writes are off.
            val worldToClip = Mat4.multiply(Mat4.multiply(Mat4.translate(-1f, -1f, -1f), Mat4.scale(2f, 2f, 2f)), toUvd)
            // Pending immediate draws are flushed before the GL state below is changed.
            HdGl.flushImmediate()
            // State saved here is restored after the bake.
            val drawFramebuffer = GL33C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING)
            val viewport = IntArray(4)
            GL33C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport)
            val scissor = GL33C.glIsEnabled(GL11C.GL_SCISSOR_TEST)
            val blend = GL33C.glIsEnabled(GL11C.GL_BLEND)
            val cull = GL33C.glIsEnabled(GL11C.GL_CULL_FACE)
            val depthTest = GL33C.glIsEnabled(GL11C.GL_DEPTH_TEST)
            val depthMask = GL33C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK)
            val depthFunc = GL33C.glGetInteger(GL11C.GL_DEPTH_FUNC)
            val elementBinding = GL33C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING)

            val colourMask = ByteBuffer.allocateDirect(4)
            GL33C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, colourMask)

            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, baked.framebuffer)
            GL33C.glViewport(0, 0, BAKE_SIZE, BAKE_SIZE)
            GL33C.glDisable(GL11C.GL_SCISSOR_TEST)
            GL33C.glDisable(GL11C.GL_BLEND)
            GL33C.glDisable(GL11C.GL_CULL_FACE)
            GL33C.glEnable(GL11C.GL_DEPTH_TEST)
            GL33C.glDepthFunc(GL11C.GL_LESS)
            GL33C.glDepthMask(true)
            GL33C.glColorMask(false, false, false, false)
            GL33C.glClear(GL11C.GL_DEPTH_BUFFER_BIT)
            // The bake texture is unbound from its unit while it is the depth attachment being
            // drawn into.
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + AO_BAKE_UNIT)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, 0)

            val program = bakeProgram!!
            GL33C.glUseProgram(program.id)
            val matrix = BufferUtils.createFloatBuffer(16)
            matrix.put(worldToClip).flip()
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program.id, "uWorldToClip"), false, matrix)

            // The scene draws its occluders for the player's level with the bake program.
            scene.drawOccludersForBake(program, 23, plane)
            // A new bakes value makes every ground slot restart sampling in bindGroundOcclusion.
            bakes++
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + AO_BAKE_UNIT)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, baked.texture)

            // One readback, shared: the vertex and ground occlusion both sample these depths.
            if (bakeDepths == null) bakeDepths = memAllocFloat(BAKE_SIZE * BAKE_SIZE)
            // Read back on the CPU once; vertex and ground occlusion both sample it.
            val depths = bakeDepths!!
            depths.clear()
            GL33C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, depths)
            scene.bakeVertexOcclusion(depths, BAKE_SIZE, BAKE_TOP, BAKE_RANGE, BAKE_EXTENT)

            // Marks a bake as available for bindGroundOcclusion.
            aoBakeParams[2] = 1f
            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer)
            GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
            if (scissor) GL33C.glEnable(GL11C.GL_SCISSOR_TEST)
            if (blend) GL33C.glEnable(GL11C.GL_BLEND)
            if (cull) GL33C.glEnable(GL11C.GL_CULL_FACE)
            if (!depthTest) GL33C.glDisable(GL11C.GL_DEPTH_TEST)
            GL33C.glDepthFunc(depthFunc)
            GL33C.glDepthMask(depthMask)
            GL33C.glColorMask(colourMask.get(0).toInt() != 0, colourMask.get(1).toInt() != 0, colourMask.get(2).toInt() != 0, colourMask.get(3).toInt() != 0)

            val state = HdGl.state
            GL33C.glBindVertexArray(state.vertexArray)
            GL33C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, state.boundArrayBuffer?.id ?: 0)
            GL33C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, elementBinding)
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + AO_BAKE_UNIT)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, baked.texture)
            GL33C.glBindSampler(AO_BAKE_UNIT, 0)
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + state.activeTextureUnit)
            // The program was changed outside HdGl's knowledge, so its cache is dropped.
            state.invalidateProgramCache()
        }
    }

    /**
     * Builds the bake program once; shared by the bake and the non-cutout static sun map.
     */
    private fun ensureBakeProgram(): Unit {
        if (bakeProgram != null) return
        val vs = HdShaders.compile(GL20C.GL_VERTEX_SHADER, HdShaders.source("ao_bake.vert"), "ao_bake.vert")
        val fs = HdShaders.compile(GL20C.GL_FRAGMENT_SHADER, HdShaders.source("shadow.frag"), "shadow.frag")
        bakeProgram = HdShaders.link(vs, fs, "ao_bake")
        GL33C.glDeleteShader(vs.id)
        GL33C.glDeleteShader(fs.id)
    }

    /**
     * Binds [ground]'s occlusion map, sampling it from the baked depths a slice at a time within
     * [budgetNanos] per frame. Returns 1 when ambient occlusion is off, 2 when a map is bound and
     * 3 while there is none to bind yet.
     */
    public fun bindGroundOcclusion(ground: Ground, budgetNanos: Long): Int {
        // Occlusion off returns 1 at once.
        if (!HdSettings.ambientOcclusion) return 1
        val depths = bakeDepths
        val heights = ground.tileHeights
        // Without a bake or ground heights there is nothing to sample; the wait is stamped so the
        // fade holds.
        if (depths == null || aoBakeParams[2] < 0.5f || heights == null) {
            groundWaitFrame = frameCount
            return 3
        }

        groundFrame++
        var slot = -1
        // Slots are matched by ground identity.
        for (i in 0 until GROUND_SLOTS) if (groundOwner[i] === ground) slot = i
        if (slot < 0) {
            slot = 0
            // Least recently used slot; slots never used have 0 and are taken first. The new owner
            // starts with no texture and must sample from the start.
            for (i in 1 until GROUND_SLOTS) if (groundUsed[i] < groundUsed[slot]) slot = i
            groundOwner[slot] = ground
            groundVersion[slot] = -1
            groundHasTexture[slot] = false
        }
        groundUsed[slot] = groundFrame

        // Four samples per tile edge: a 64 by 64 tile ground gives 256 by 256, 65,536 one-byte
        // samples.
        val width = ground.width * GROUND_SAMPLES
        val length = ground.length * GROUND_SAMPLES
        // A new bake restarts sampling; the slot buffer is reallocated only when too small.
        if (groundVersion[slot] != bakes) {
            groundVersion[slot] = bakes
            groundCursor[slot] = 0
            groundReady[slot] = false
            if (groundValues[slot] == null || groundValues[slot]!!.capacity() < width * length) {
                if (groundValues[slot] != null) memFree(groundValues[slot])
                groundValues[slot] = memAlloc(width * length)
            }
        }

        if (!groundReady[slot]) {

            val values = groundValues[slot]!!
            val start = System.nanoTime()
            // Samples are 128 units apart, a quarter of a 512-unit tile, each at its cell's
            // centre.
            val step = 128.0f
            // Texels per world unit of the bake, 2048/53,248.
            val scale = BAKE_SIZE / BAKE_EXTENT
            var cursor = groundCursor[slot]
            while (cursor < width * length) {
                // The clock is read every 64 samples.
                if ((cursor and 63) == 0 && groundNanos + System.nanoTime() - start > budgetNanos) break
                val i = cursor % width
                val j = cursor / width
                val x = (i + 0.5f) * step
                val z = (j + 0.5f) * step
                // Height interpolated between the tile's corners.
                val tx = minOf(i / GROUND_SAMPLES, heights.size - 2)
                // Tile indices are clamped so tx+1 and tz+1 stay inside the height grid. Example:
                // i 5 gives tx 1, x = 5.5 × 128 = 704, fx = 704/512 - 1 = 0.375.
                val tz = minOf(j / GROUND_SAMPLES, heights[0]!!.size - 2)
                val fx = x / 512.0f - tx
                val fz = z / 512.0f - tz
                // Bilinear mix of the four corner heights by fx and fz.
                val y = (heights[tx]!![tz] * (1 - fx) + heights[tx + 1]!![tz] * fx) * (1 - fz) + (heights[tx]!![tz + 1] * (1 - fx) + heights[tx + 1]!![tz + 1] * fx) * fz
                // Sky visibility at the ground point for a normal of (0, -1, 0).
                val ao = HdSceneRenderer.skyVisibility(depths, BAKE_SIZE, scale, BAKE_TOP, BAKE_RANGE, x, y, z, 0f, -1f, 0f)
                // Visibility 0..1 stored as a rounded byte: 0.5 gives 128.
                values.put(cursor, (ao * 255f + 0.5f).toInt().coerceIn(0, 255).toByte())
                cursor++
            }
            groundCursor[slot] = cursor
            groundNanos += System.nanoTime() - start
            if (cursor < width * length) {
                // Still sampling: keep the slot's previous texture if it has one, otherwise wait.
                if (groundHasTexture[slot]) {
                    // An older texture of this slot keeps showing while new samples accumulate.
                    bindGroundTexture(slot)
                    return 2
                }
                groundWaitFrame = frameCount
                return 3
            }
            groundReady[slot] = true
            groundHasTexture[slot] = true
            // The texture object is kept across bakes and reused.
            if (groundTexture[slot] == 0) groundTexture[slot] = GL33C.glGenTextures()
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + GROUND_AO_UNIT)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, groundTexture[slot])
            // Rows of width bytes need not be a multiple of 4, so unpacking is byte-aligned during
            // the upload and set back to 4 afterwards.
            GL33C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1)
            // Uploads exactly width × length bytes even when the buffer is larger.
            values.limit(width * length).position(0)
            GL33C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R8, width, length, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, values)
            values.clear() // capacity is the ground's; restore it for the next ground
            GL33C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4)

            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE)
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)
            if (System.getProperty("client.test.hdDebug") != null) println("HDDEBUG ground occlusion baked: ${width}x$length (slot $slot)")
        }

        bindGroundTexture(slot)
        return 2
    }

    /**
     * Binds the slot's texture on GROUND_AO_UNIT with no sampler object, then restores the active
     * unit HdGl tracks.
     */
    private fun bindGroundTexture(slot: Int): Unit {
        GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + GROUND_AO_UNIT)
        GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, groundTexture[slot])
        GL33C.glBindSampler(GROUND_AO_UNIT, 0)
        GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)
    }

    /** Restarts the occlusion fade after each scene build and fades it in once the bakes are done. */
    private fun updateFade(scene: HdSceneRenderer): Unit {
        // Runs once a frame from bake, so frameCount counts frames.
        frameCount++
        val now = System.nanoTime()
        // Elapsed time clamped to 0..0.1 s, so the first call or a long stall advances the fade by
        // at most 0.2.
        val seconds = ((now - fadeLast).coerceIn(0L, 100_000_000L).toFloat() / 1e9f)
        fadeLast = now
        if (scene.builds != seenBuilds) {
            seenBuilds = scene.builds
            aoFade = 0f
        }
        // Fades only when the bake matches the scene, nothing is building or pending, and no
        // ground waited during the previous frame.
        val ready = bakedVersion == scene.bakeVersion && !scene.building() && !scene.occlusionPending() && groundWaitFrame < frameCount - 1
        if (ready && aoFade < 1f) {
            // Two units per second: a full fade in takes half a second.
            aoFade = min(1f, aoFade + seconds * 2.0f)
            if (aoFade >= 1f && System.getProperty("client.test.hdDebug") != null) println("HDDEBUG occlusion faded in, frame ${frameCount}")
        }
        // The fade scales the strength the shaders read from aoParams[1].
        aoParams[1] = AO_STRENGTH * aoFade
    }

    /**
     * Binds the baked depth map on AO_BAKE_UNIT if it exists, with no sampler object, and restores
     * the active unit.
     */
    fun bindBaked(): Unit {
        val texture = baked.texture
        if (texture == 0) return
        GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + AO_BAKE_UNIT)
        GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, texture)
        GL33C.glBindSampler(AO_BAKE_UNIT, 0)
        GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)
    }

    /**
     * Uploads all indices collected so far into the list's index buffer, then returns the store to
     * filling mode so later recordIndices calls append after the existing data.
     */
    private fun uploadIndices(list: Casters): Unit {
        if (list.indices.position() == 0) return
        if (list.indexBuffer == 0) list.indexBuffer = GL33C.glGenBuffers()
        GL33C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, list.indexBuffer)
        val bytes = list.indices.position()
        list.indices.flip()
        GL33C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, list.indices, GL15C.GL_STREAM_DRAW)
        // Limit back to capacity and position back to the end, undoing the flip.
        list.indices.limit(list.indices.capacity()) // back to filling: full limit
        list.indices.position(bytes) // and the position at the end of the data
    }

    /**
     * Draws recorded casters into the active maps and can run several times a frame. The first
     * call clears the maps, blits the static map and draws previous; later calls add only casters
     * recorded since the last call. Afterwards recordings go to late.
     */
    fun render(scene: HdSceneRenderer): Unit {
        val first = !rendered
        rendered = true
        // With no active map only reflection recording continues, and the first call still uploads
        // indices for drawReflected.
        if (!(sun.active || heights.active)) {
            recording = HdSettings.reflections && HdSettings.water != 0
            if (first) for (list in arrayOf(casters, previous)) uploadIndices(list)
            lateMode = true
            lastCasters = 0
            return
        }

        // Pending immediate draws go out before state is changed.
        HdGl.flushImmediate()
        val drawFramebuffer = GL33C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING)
        // Saved so the static blit can restore the read binding.
        readFramebuffer0 = GL33C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING)
        // Saved state is restored after both maps are drawn.
        val viewport = IntArray(4)
        GL33C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport)
        val scissor = GL33C.glIsEnabled(GL11C.GL_SCISSOR_TEST)
        val blend = GL33C.glIsEnabled(GL11C.GL_BLEND)
        val cull = GL33C.glIsEnabled(GL11C.GL_CULL_FACE)
        val depthTest = GL33C.glIsEnabled(GL11C.GL_DEPTH_TEST)
        val depthMask = GL33C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK)
        val depthFunc = GL33C.glGetInteger(GL11C.GL_DEPTH_FUNC)
        GL33C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, colourMask)
        val elementBinding = GL33C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING)

        GL33C.glDisable(GL11C.GL_SCISSOR_TEST)
        GL33C.glDisable(GL11C.GL_BLEND)
        GL33C.glDisable(GL11C.GL_CULL_FACE)
        GL33C.glEnable(GL11C.GL_DEPTH_TEST)
        GL33C.glDepthFunc(GL11C.GL_LESS)
        GL33C.glDepthMask(true)
        GL33C.glColorMask(false, false, false, false)

        // Lets only the first active map's drawCasters upload indices.
        var uploaded = false
        // Sun first, then the height map.
        for (map in arrayOf(sun, heights)) {
            if (!map.active) continue
            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, map.framebuffer)
            GL33C.glViewport(0, 0, map.size, map.size)
            if (first) GL33C.glClear(GL11C.GL_DEPTH_BUFFER_BIT) // later renders of the frame add to the map
            if (map === sun) {
                GL33C.glEnable(GL11C.GL_POLYGON_OFFSET_FILL)
                // Depth offset on the sun map keeps surfaces from shadowing themselves.
                GL33C.glPolygonOffset(1.5f, 3.0f)
            } else GL33C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL)
            // The map's texture is unbound from its unit while it is attached to the framebuffer
            // being drawn into.
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + map.unit)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, 0)

            if (map === sun && first && PARTS.contains("static")) {
                // Static geometry goes into its own map, redrawn only when its key changes;
                // every frame blits it into the sun map.
                staticMap.ensure(sun.size)
                // The static map is redrawn when the key, scene version, cutout setting or roof
                // visibility changed.
                val cutout = HdSettings.cutoutShadows
                scene.updateRoofHidden()
                if (staticKey != staticWanted || staticVersion != scene.bakeVersion || staticCutout != cutout || staticRoofVersion != scene.roofHiddenVersion) {
                    staticKey = staticWanted
                    staticVersion = scene.bakeVersion
                    staticCutout = cutout
                    staticRoofVersion = scene.roofHiddenVersion
                    GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, staticMap.framebuffer)
                    GL33C.glClear(GL11C.GL_DEPTH_BUFFER_BIT)
                    ensureBakeProgram()
                    val program = if (cutout) ensureCutoutProgram() else bakeProgram!!
                    GL33C.glUseProgram(program.id)
                    if (cutout) scene.bindMaterials()
                    map.viewToClipBuffer.clear()
                    map.viewToClipBuffer.put(map.worldToClip).flip()
                    GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program.id, "uWorldToClip"), false, map.viewToClipBuffer)
                    // Draws chunks within five of the centre chunk each way, an 11 by 11 area.
                    val reach = 5
                    scene.drawSunCasters(program, 23, sunChunkX - reach, sunChunkZ - reach, sunChunkX + reach, sunChunkZ + reach)
                    staticRedraws++
                }

                GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, staticMap.framebuffer)
                GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, sun.framebuffer)
                // Same size in both maps, so the static depth is copied texel for texel; NEAREST
                // is what GL allows for depth blits.
                GL33C.glBlitFramebuffer(0, 0, sun.size, sun.size, 0, 0, sun.size, sun.size, GL11C.GL_DEPTH_BUFFER_BIT, GL11C.GL_NEAREST)
                GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer0)
            }

            val dynamicProgram = dynamicProgram!!
            GL33C.glUseProgram(dynamicProgram.id)
            // Caster textures are sampled from unit 27.
            GL33C.glUniform1i(uDynamicTexture, DYNAMIC_TEXTURE_UNIT)
            GL33C.glBindVertexArray(vao)
            GL33C.glEnableVertexAttribArray(0)
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + DYNAMIC_TEXTURE_UNIT)
            // Only casters entries from drawnCasters onward are drawn.
            if (PARTS.contains("now")) drawCasters(casters, drawnCasters, map, !uploaded)
            // Last frame's late casters are drawn only on the first render, since the map is not
            // cleared again.
            if (first && PARTS.contains("late")) drawCasters(previous, 0, map, !uploaded)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, 0)

            uploaded = true
        }
        // Counts entries drawn by this call plus all of previous.
        lastCasters = casters.count - drawnCasters + previous.count
        if (first) casterDebugFrame++
        if (CASTER_DEBUG && first) {
            var live = 0
            val count = previous.count
            for (i in 0 until count) if (previous.elements[i] > 0) live++
            println("HDDEBUG casters now ${casters.count} late $live/${previous.count} stale $staleCasters")
        }
        if (System.getProperty("client.test.hdDebug") != null && sun.active) checkMap(first)
        // Later render calls this frame start after these entries.
        drawnCasters = casters.count

        GL33C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL)
        GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer)
        GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
        if (scissor) GL33C.glEnable(GL11C.GL_SCISSOR_TEST)
        if (blend) GL33C.glEnable(GL11C.GL_BLEND)
        if (cull) GL33C.glEnable(GL11C.GL_CULL_FACE)
        if (!depthTest) GL33C.glDisable(GL11C.GL_DEPTH_TEST)
        GL33C.glDepthFunc(depthFunc)
        GL33C.glDepthMask(depthMask)
        GL33C.glColorMask(colourMask.get(0).toInt() != 0, colourMask.get(1).toInt() != 0, colourMask.get(2).toInt() != 0, colourMask.get(3).toInt() != 0)

        val state = HdGl.state
        GL33C.glBindVertexArray(state.vertexArray)
        GL33C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, state.boundArrayBuffer?.id ?: 0)
        GL33C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, elementBinding)
        // Rebinds the finished maps for the main pass on their units with no sampler object.
        for (map in arrayOf(sun, heights)) {
            if (!map.active) continue
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + map.unit)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, map.texture)
            GL33C.glBindSampler(map.unit, 0)
        }
        GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + state.activeTextureUnit)
        // Programs were switched outside HdGl, so its cache is dropped.
        state.invalidateProgramCache()

        // Recordings from now on go to late and show next frame.
        lateMode = true
    }

    /**
     * Frees all GL objects and native memory; setup calls recreate them when used again. Each
     * list's index store becomes an empty heap buffer, which recordIndices replaces on its next
     * call.
     */
    fun release(): Unit {
        cutoutProgram?.let { GL33C.glDeleteProgram(it.id) }
        cutoutProgram = null
        for (i in 0 until GROUND_SLOTS) {
            groundHasTexture[i] = false
            if (groundTexture[i] != 0) GL33C.glDeleteTextures(groundTexture[i])
            groundTexture[i] = 0
            if (groundValues[i] != null) memFree(groundValues[i])
            groundValues[i] = null
            groundOwner[i] = null
            groundVersion[i] = -1
        }
        sun.release()
        staticMap.release()
        // Forces a static redraw once the map is recreated.
        staticVersion = -1
        heights.release()
        baked.release()
        // Forces a rebake.
        bakedVersion = -1
        if (bakeDepths != null) memFree(bakeDepths)
        bakeDepths = null
        if (bakeProgram != null) GL33C.glDeleteProgram(bakeProgram!!.id)
        bakeProgram = null
        if (sceneProgram != null) GL33C.glDeleteProgram(sceneProgram!!.id)
        if (dynamicProgram != null) GL33C.glDeleteProgram(dynamicProgram!!.id)
        if (vao != 0) GL33C.glDeleteVertexArrays(vao)
        for (list in arrayOf(casters, late, previous)) {
            if (list.indexBuffer != 0) GL33C.glDeleteBuffers(list.indexBuffer)
            list.indexBuffer = 0
            if (list.copyBuffer != 0) GL33C.glDeleteBuffers(list.copyBuffer)
            list.copyBuffer = 0
            // The capacity check skips the empty heap buffer left by a previous release, which was
            // not from memAlloc.
            if (list.indices.capacity() > 0) memFree(list.indices)
            list.indices = ByteBuffer.allocate(0)
        }
        sceneProgram = null
        dynamicProgram = null
        vao = 0
    }

    /** Recorded caster draws; each one is drawn again from its stored buffers. */
    private class Casters {

        /**
         * Number of filled slots; every array is indexed 0 until count, or times 16 or 3 for
         * matrices and attributes.
         */
        var count: Int = 0

        /**
         * Vertex buffer of each caster, or the list's copy buffer once its data was copied aside.
         */
        val vertexBuffer: IntArray = IntArray(MAX_CASTERS)

        val size: IntArray = IntArray(MAX_CASTERS)

        val type: IntArray = IntArray(MAX_CASTERS)

        val stride: IntArray = IntArray(MAX_CASTERS)

        /**
         * Byte offset of the position data in the vertex buffer.
         */
        val offset: LongArray = LongArray(MAX_CASTERS)

        /**
         * Element buffer of each caster; -1 means the list's own index store.
         */
        val elementBuffer: IntArray = IntArray(MAX_CASTERS)

        /**
         * Element count; set to 0 when copying failed, so the caster draws nothing.
         */
        val elements: IntArray = IntArray(MAX_CASTERS)

        val elementType: IntArray = IntArray(MAX_CASTERS)

        /**
         * Byte offset into the element buffer or index store.
         */
        val elementOffset: LongArray = LongArray(MAX_CASTERS)

        /**
         * Sixteen column-major floats per caster, holding the model-to-world matrix computed in
         * record.
         */
        val modelView: FloatArray = FloatArray(MAX_CASTERS * 16)

        /** A caster close to the player: excluded from the AO map — see drawCasters. */
        val atPlayer: BooleanArray = BooleanArray(MAX_CASTERS)

        /**
         * HdGl.bufferVersion of the vertex buffer at recording; 0 after moving to the copy buffer.
         */
        val vertexVersion: IntArray = IntArray(MAX_CASTERS)

        val offsetBase: LongArray = LongArray(MAX_CASTERS)

        /**
         * Version of the element buffer, or 0 for the list's own store.
         */
        val elementVersion: IntArray = IntArray(MAX_CASTERS)

        /**
         * Native index store, starting at 1 MiB and growing in recordIndices.
         */
        var indices: ByteBuffer = memAlloc(1 shl 20)

        /**
         * GL buffer holding the uploaded index store; 0 until first upload.
         */
        var indexBuffer: Int = 0

        /** Holds copies of data whose source buffers were rewritten. */
        var copyBuffer: Int = 0

        /**
         * Bytes reserved in copyBuffer; reservations are 256-byte aligned.
         */
        var copyUsed: Long = 0L

        /** Three attribute slots per caster: colour, texture coordinates, normal. */
        val attrBuffer: IntArray = IntArray(MAX_CASTERS * 3)

        /**
         * Attribute byte offsets and versions, three per caster like attrBuffer.
         */
        val attrOffset: LongArray = LongArray(MAX_CASTERS * 3)

        val attrVersion: IntArray = IntArray(MAX_CASTERS * 3)

        /**
         * Attribute layout as recorded from the client array.
         */
        val attrSize: IntArray = IntArray(MAX_CASTERS * 3)

        val attrType: IntArray = IntArray(MAX_CASTERS * 3)

        val attrStride: IntArray = IntArray(MAX_CASTERS * 3)

        val attrNormalized: BooleanArray = BooleanArray(MAX_CASTERS * 3)

        /**
         * Bound 2D texture at recording, or 0.
         */
        val texture: IntArray = IntArray(MAX_CASTERS)

        /**
         * Whether that texture was the state's hdOpaqueTexture.
         */
        val opaqueTexture: BooleanArray = BooleanArray(MAX_CASTERS)

        /** Lighting was enabled when the draw was recorded. */
        val lit: BooleanArray = BooleanArray(MAX_CASTERS)

        /** Water or non-standard blending: never cast — see drawCasters. */
        val effect: BooleanArray = BooleanArray(MAX_CASTERS)

        /** Retained draws are not reflected. */
        val retained: BooleanArray = BooleanArray(MAX_CASTERS)
    }

    /** A depth map plus the state to draw through it. */
    private class DepthMap(public val unit: Int, public val compare: Boolean) {

        /**
         * Width and height in texels; 0 until ensure.
         */
        public var size: Int = 0

        /**
         * GL depth texture and its framebuffer; 0 when not allocated.
         */
        public var texture: Int = 0

        public var framebuffer: Int = 0

        /**
         * Whether the map was set up for the current frame.
         */
        public var active: Boolean = false

        /**
         * World to clip for this map; casters multiply it by their model-to-world matrix.
         */
        public val worldToClip: FloatArray = FloatArray(16)

        /**
         * View to clip, the world-to-clip matrix times view-to-world.
         */
        public val viewToClip: FloatArray = FloatArray(16)

        /** Reused every frame rather than allocated per frame. */
        public val viewToClipBuffer: FloatBuffer = createFloatBuffer(16)

        /**
         * Reallocates only when the size changes or nothing exists: a 24-bit depth texture, linear
         * filtering, edge clamping and comparison if compare is set, attached to a depth-only
         * framebuffer. The previous draw framebuffer and HdGl's active unit are restored.
         */
        fun ensure(wanted: Int): Unit {
            if (size == wanted && texture != 0) return
            release()
            size = wanted
            texture = GL33C.glGenTextures()
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + unit)
            GL33C.glBindTexture(GL11C.GL_TEXTURE_2D, texture)
            GL33C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL14C.GL_DEPTH_COMPONENT24, size, size, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_UNSIGNED_INT, null as ByteBuffer?)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE)
            GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE)
            if (compare) {
                GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL30C.GL_COMPARE_REF_TO_TEXTURE)
                GL33C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_FUNC, GL11C.GL_LEQUAL)
            }
            GL33C.glActiveTexture(GL13C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)

            val previous = GL33C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING)
            framebuffer = GL33C.glGenFramebuffers()
            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer)

            GL33C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, texture, 0)
            // No colour buffer is drawn, so a depth-only framebuffer is enough.
            GL33C.glDrawBuffer(GL11C.GL_NONE)
            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previous)
        }

        /**
         * Deletes the texture and framebuffer; the next ensure creates new ones.
         */
        fun release(): Unit {
            if (texture != 0) GL33C.glDeleteTextures(texture)
            if (framebuffer != 0) GL33C.glDeleteFramebuffers(framebuffer)
            texture = 0
            framebuffer = 0
            size = 0
        }
    }

    public companion object {
        /**
         * Unit for caster textures while drawing depth maps.
         */
        public const val DYNAMIC_TEXTURE_UNIT: Int = 27

        /** GL attribute of each recorded slot: colour, texture coordinates, normal. */
        private val RECORDED_ATTRIBS: IntArray = intArrayOf(1, 2, 3)

        /**
         * Units of the sun map, height map, baked map and ground occlusion textures, matching the
         * DepthMap units above.
         */
        public const val UNIT: Int = 16

        public const val AO_UNIT: Int = 17

        public const val AO_BAKE_UNIT: Int = 22

        public const val GROUND_AO_UNIT: Int = 25

        /**
         * Full occlusion strength, scaled by the fade.
         */
        private const val AO_STRENGTH: Float = 0.55f

        /**
         * Samples per tile edge for ground occlusion.
         */
        private const val GROUND_SAMPLES: Int = 4

        /**
         * Number of grounds that keep an occlusion texture at once.
         */
        private const val GROUND_SLOTS: Int = 12

        /**
         * Bake coverage in world units from 0 in x and z.
         */
        private const val BAKE_EXTENT: Float = 53248f

        /**
         * Bake texels per edge.
         */
        private const val BAKE_SIZE: Int = 2048

        /**
         * Bake depth runs from y BAKE_TOP over BAKE_RANGE, so y -20,000 to 12,000 maps to 0..1.
         */
        private const val BAKE_TOP: Float = -20000f

        private const val BAKE_RANGE: Float = 32000f

        /**
         * Height map half width; 10,240 across at AO_SIZE 512 is 20 units per texel.
         */
        private const val AO_HALF_EXTENT: Float = 5120f

        private const val AO_SIZE: Int = 512

        /**
         * Depth span of the height map, half above and half below the player.
         */
        private const val AO_RANGE: Float = 16000f

        /**
         * Sun map half width; 26,624 across.
         */
        private const val HALF_EXTENT: Float = 13312f

        /**
         * Distance from the window centre to the light eye; the far plane is twice this.
         */
        private const val DISTANCE: Float = 40000f

        /** Casters per list. */
        private const val MAX_CASTERS: Int = 4096

        /** Size of each list's copy buffer. */
        private const val COPY_CAPACITY: Long = 16L * 1024 * 1024

        /** Largest single range copied out. */
        private const val MAX_COPY: Long = 512L * 1024
    }
}
