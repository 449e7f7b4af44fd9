/*
 * Maps material ids to small integer slots that shaders use to sample textured materials. Each
 * accepted material's source texture, with its full mip chain, is copied into a layer of one of
 * three 2D texture arrays: small at 64, large at toolkit.size, and fine at 256. Its parameters go
 * into a row of a float table. slotFor resolves and caches slots lazily. update creates the table
 * buffer and samplers, advances scroll offsets and uploads changed rows. bind then attaches
 * arrays, samplers and the table to fixed units. reset forgets slots but keeps GL storage, and
 * release deletes the GL objects.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.gl.CoreGl
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL33C
import org.lwjgl.opengl.GL46C

/**
 * Every method that issues GL calls needs a current OpenGL context on the calling thread.
 */
class HdMaterials(private val toolkit: HdToolkit) {

    /** Indexed by material id + 1; 0 until the material has been resolved */
    private var slotOfMaterial = IntArray(0)

    /** Slot 0 stands for no material */
    private var slotCount = 1

    /**
     * Maps each slot back to its material id; slot 0 holds -1, so textureOfSlot(0) and update's
     * map refresh both see -1 for it.
     */
    private val slotMaterial = IntArray(MAX_SLOTS).also { it[0] = -1 }

    /** Eight floats per slot: layer, array, combine mode, flags, scroll u, scroll v, size, map slot + 1 */
    private val table = FloatArray(MAX_SLOTS * 8)
    /**
     * Starts true so the first update uploads the table.
     */
    private var tableDirty = true
    /**
     * Slots whose material has a nonzero scroll speed; update rewrites columns 4 and 5 of these
     * rows on every call.
     */
    private val animated = IntArray(MAX_SLOTS)
    private var animatedCount = 0

    private val small = TextureArray(64)
    /**
     * Its edge length follows the toolkit, so a toolkit size of 256 makes it share the fine edge,
     * and createSlot then routes 256 textures here.
     */
    private val large = TextureArray(toolkit.size)
    private val fine = TextureArray(FINE_SIZE, FINE_LAYERS)

    /**
     * These GL names stay 0 until the first update creates them.
     */
    private var tableBuffer = 0
    private var tableTexture = 0
    private var linearSampler = 0
    private var nearestSampler = 0

    /**
     * Reusable readback buffer, 4 MiB initially, which fits one 1024x1024 RGBA8 level; copyLayer
     * grows it on demand and replaces it with halve output for generated levels.
     */
    private var scratch: ByteBuffer = ByteBuffer.allocateDirect(4 * 1024 * 1024).order(ByteOrder.nativeOrder())
    /**
     * -1 forces the first bind after the samplers exist to apply the setting.
     */
    private var samplerAnisotropy = -1
    /**
     * -1 forces the map column to be refreshed on the first update.
     */
    private var mapsVersion = -1

    /**
     * GL storage for an array is allocated lazily by copyLayer when the first layer is copied in.
     */
    private class TextureArray(val size: Int, val maxLayers: Int = 1024) {
        var texture = 0
        var layers = 0

        /** Layers allocated, capped by the byte budget */
        var capacity = 0
        var levels = 1
    }

    /**
     * Returns a slot of 1 or more, 0 for a negative id, and -1 when the material cannot be given a
     * slot now.
     */
    fun slotFor(materialId: Int): Int {
        if (materialId < 0) return 0
        if (materialId + 1 >= slotOfMaterial.size) {
            // Growth example: an empty cache and id 100 give copyOf(max(164, 0)), 164 entries, so
            // index 101 fits.
            slotOfMaterial = slotOfMaterial.copyOf(maxOf(materialId + 64, slotOfMaterial.size * 2))
        }
        // 0 means unresolved; a cached -1 means rejected, so rejected materials are not tried
        // again.
        val known = slotOfMaterial[materialId + 1]
        if (known != 0) return known
        val slot = createSlot(materialId)
        // -2 means the texture is not loaded yet: retry on a later call
        if (slot != -2) slotOfMaterial[materialId + 1] = slot
        // A texture that is not loaded yet reports -1 but leaves the cache entry at 0, so the next
        // call retries.
        return if (slot == -2) -1 else slot
    }

    private fun createSlot(materialId: Int): Int {
        if (System.getProperty("client.test.hdNoTextures") != null) return -1
        val materialProvider = toolkit.materialProvider!!
        val metrics = materialProvider.getMaterial(materialId) ?: return -1
        val effect = metrics.effectId
        // Only effects 0 and 6 are accepted; effect 6 later sets FLAG_UNLIT.
        if (effect != 0 && effect != 6) return -1
        if (metrics.hdr && toolkit.bloom()) return -1
        if (metrics.effectCombiner == 2) return -1
        if (metrics.effectCombiner == 1 && ClientFeatures.AA_PIPELINE) return -1
        // Checked before the texture is fetched so a full table costs no texture work.
        if (slotCount >= MAX_SLOTS) return -1
        val texture = toolkit.textureCache!!.getTexture(materialId) ?: return -2
        // A 256-wide texture goes to the fine array unless the large array already has that edge.
        // Example: toolkit.size 128 with a 256 texture picks fine; with toolkit.size 256 it picks
        // large, or small when isSmall is set, which the size check below then rejects.
        val array = if (texture.width == FINE_SIZE && large.size != FINE_SIZE) {
            fine
        } else if (metrics.isSmall) {
            small
        } else {
            large
        }
        // No scaling is done: width and length must both equal the chosen array's edge.
        if (texture.width != array.size || texture.length != array.size) return -1
        val layer = copyLayer(texture, array)
        if (layer < 0) return -1

        // Read back the source texture's filter and wrap modes
        val name = texture.activeHandle
        GL33C.glActiveTexture(GL33C.GL_TEXTURE15)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, name)
        val minFilter = GL33C.glGetTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER)
        val wrapS = GL33C.glGetTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S)
        val wrapT = GL33C.glGetTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)

        // Example: GL_LINEAR_MIPMAP_LINEAR with both wraps GL_REPEAT gives 1|2|4|8|16 = 31.
        var flags = FLAG_TEXTURED
        when (minFilter) {
            GL33C.GL_NEAREST_MIPMAP_NEAREST,
            GL33C.GL_LINEAR_MIPMAP_NEAREST,
            GL33C.GL_NEAREST_MIPMAP_LINEAR,
            GL33C.GL_LINEAR_MIPMAP_LINEAR -> flags = flags or FLAG_MIPMAP
        }
        when (minFilter) {
            GL33C.GL_LINEAR,
            GL33C.GL_LINEAR_MIPMAP_NEAREST,
            GL33C.GL_LINEAR_MIPMAP_LINEAR -> flags = flags or FLAG_LINEAR
        }
        if (wrapS == GL33C.GL_REPEAT) flags = flags or FLAG_REPEAT_S
        if (wrapT == GL33C.GL_REPEAT) flags = flags or FLAG_REPEAT_T
        if (effect == 6) flags = flags or FLAG_UNLIT

        // The slot is taken only after the layer copy succeeded, so failures consume no slot.
        val slot = slotCount++
        slotMaterial[slot] = materialId
        val base = slot * 8
        table[base] = layer.toFloat()
        // Array index: 0 small, 1 large, 2 fine.
        table[base + 1] = if (array === fine) 2f else if (array === large) 1f else 0f
        table[base + 2] = metrics.combineMode.toFloat()
        table[base + 3] = flags.toFloat()
        table[base + 6] = array.size.toFloat() // edge length in texels
        // Stored as map slot plus one, the same encoding update uses when maps change.
        table[base + 7] = (toolkit.materialMaps.slotOf(materialId) + 1).toFloat()
        // Scroll columns 4 and 5 stay 0 until update fills them.
        if (metrics.textureSpeedU != 0 || metrics.textureSpeedV != 0) animated[animatedCount++] = slot
        tableDirty = true
        if (System.getProperty("client.test.hdDebug") != null) {
            println("HDDEBUG material $materialId slot $slot layer $layer large ${array === large} size ${array.size} op ${metrics.combineMode} flags $flags effect $effect combiner ${metrics.effectCombiner}")
        }
        return slot
    }

    /** Box-filters a square RGBA8 image down to half its size */
    private fun halve(source: ByteBuffer, size: Int): ByteBuffer {
        val half = maxOf(1, size shr 1)
        val out = ByteBuffer.allocateDirect(half * half * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until half) {
            for (x in 0 until half) {
                for (c in 0 until 4) {
                    val x0 = minOf(size - 1, x * 2)
                    val x1 = minOf(size - 1, x * 2 + 1)
                    val y0 = minOf(size - 1, y * 2)
                    val y1 = minOf(size - 1, y * 2 + 1)
                    val sum = (source.get((y0 * size + x0) * 4 + c).toInt() and 0xff) +
                        (source.get((y0 * size + x1) * 4 + c).toInt() and 0xff) +
                        (source.get((y1 * size + x0) * 4 + c).toInt() and 0xff) +
                        (source.get((y1 * size + x1) * 4 + c).toInt() and 0xff)
                    out.put((y * half + x) * 4 + c, ((sum + 2) shr 2).toByte())
                }
            }
        }
        return out
    }

    /** Applies the anisotropy setting to both samplers once it changes */
    private fun applyAnisotropy() {
        val wanted = HdSettings.anisotropy
        // Does nothing until update has created the samplers; a level of 0 sets no parameter.
        if (wanted == samplerAnisotropy || linearSampler == 0) return
        samplerAnisotropy = wanted
        val level = anisotropy(wanted)
        if (level > 0f) {
            GL33C.glSamplerParameterf(linearSampler, TEXTURE_MAX_ANISOTROPY, level)
            GL33C.glSamplerParameterf(nearestSampler, TEXTURE_MAX_ANISOTROPY, level)
        }
    }

    /** -1 when the array has no free layer */
    private fun copyLayer(texture: OpenGl2DTexture, array: TextureArray): Int {
        // First use allocates storage with one layer per capacity slot for every mip level, with
        // no data.
        if (array.texture == 0) {
            // Full mip chain count. Example: size 128 has 24 leading zeros, so 8 levels from 128
            // down to 1.
            val levels = 32 - Integer.numberOfLeadingZeros(array.size)
            // A full mip chain takes about 4/3 of the base level: 128 gives 65536 * 4 / 3 = 87381
            // bytes.
            val layerBytes = array.size.toLong() * array.size * 4 * 4 / 3
            // Example: 96 MiB / 87381 is 1152, capped at 1024 layers; fine arrays take 349525
            // bytes per layer, giving 288, capped at 128.
            array.capacity = minOf(array.maxLayers.toLong(), ARRAY_BUDGET_BYTES / layerBytes).toInt()
            array.levels = levels
            array.texture = GL33C.glGenTextures()
            GL33C.glActiveTexture(GL33C.GL_TEXTURE15)
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, array.texture)
            var size = array.size
            for (level in 0 until levels) {
                GL33C.glTexImage3D(
                    GL33C.GL_TEXTURE_2D_ARRAY, level, GL33C.GL_RGBA8, size, size, array.capacity, 0,
                    GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, null as ByteBuffer?
                )
                size = maxOf(1, size shr 1)
            }
            // Limits sampling to the levels that were allocated.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAX_LEVEL, levels - 1)
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, 0)
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)
        }
        // A full array returns -1, which createSlot turns into a cached rejection.
        if (array.layers >= array.capacity) return -1
        val layer = array.layers++
        val name = texture.activeHandle
        GL33C.glActiveTexture(GL33C.GL_TEXTURE15)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, name)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, array.texture)
        // The pixel store state is saved, set to 4-byte alignment and tight rows for plain RGBA8
        // transfers, and restored after the copy.
        val packAlignment = GL33C.glGetInteger(GL33C.GL_PACK_ALIGNMENT)
        val unpackAlignment = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT)
        val unpackRowLength = GL33C.glGetInteger(GL33C.GL_UNPACK_ROW_LENGTH)
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 4)
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4)
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, 0)
        var size = array.size
        var own = true
        // Levels are read back from the source while its level width matches. After the first
        // mismatch, own stays false and every remaining level is made by halving the previous one.
        for (level in 0 until array.levels) {
            val bytes = size * size * 4
            // A level that the source does not define reports a width different from size, which
            // switches to generated levels.
            if (own && GL33C.glGetTexLevelParameteri(
                    GL33C.GL_TEXTURE_2D, level, GL33C.GL_TEXTURE_WIDTH
                ) != size
            ) {
                own = false
            }
            if (own) {
                if (scratch.capacity() < bytes) scratch = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
                scratch.clear()
                GL33C.glGetTexImage(GL33C.GL_TEXTURE_2D, level, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, scratch)
            } else {
                // The source lacks a matching mip level: reduce the previous one
                scratch = halve(scratch, size * 2)
            }
            GL33C.glTexSubImage3D(
                GL33C.GL_TEXTURE_2D_ARRAY, level, 0, 0, layer, size, size, 1,
                GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, scratch
            )
            size = maxOf(1, size shr 1)
        }
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, packAlignment)
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, unpackAlignment)
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, unpackRowLength)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, 0)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)
        return layer
    }

    /** Material id of a slot; -1 when out of range */
    fun textureOfSlot(slot: Int): Int = if (slot in 0 until slotCount) slotMaterial[slot] else -1

    /**
     * Meant to run each frame before bind. The first call creates the table buffer, its buffer
     * texture on unit 12 and both samplers.
     */
    fun update(tickMillis: Long) {
        // Material maps changed: refresh every slot's map column
        if (mapsVersion != toolkit.materialMaps.version) {
            mapsVersion = toolkit.materialMaps.version
            // Covers slot 0 too, which looks up material -1.
            for (slot in 0 until slotCount) {
                table[slot * 8 + 7] = (toolkit.materialMaps.slotOf(slotMaterial[slot]) + 1).toFloat()
            }
            tableDirty = true
        }
        if (tableBuffer == 0) {
            tableBuffer = GL33C.glGenBuffers()
            GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, tableBuffer)
            // Sized for every possible slot: 4096 * 8 * 4 = 131072 bytes, so later uploads never
            // need to reallocate.
            GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, (MAX_SLOTS * 8 * 4).toLong(), GL33C.GL_DYNAMIC_DRAW)
            tableTexture = GL33C.glGenTextures()
            GL33C.glActiveTexture(GL33C.GL_TEXTURE12)
            GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, tableTexture)
            // As RGBA32F, each texel holds four floats, so slot s occupies texels 2s and 2s+1.
            GL33C.glTexBuffer(GL33C.GL_TEXTURE_BUFFER, GL33C.GL_RGBA32F, tableBuffer)
            linearSampler = GL33C.glGenSamplers()
            GL33C.glSamplerParameteri(linearSampler, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR)
            GL33C.glSamplerParameteri(linearSampler, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR)
            nearestSampler = GL33C.glGenSamplers()
            GL33C.glSamplerParameteri(nearestSampler, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST_MIPMAP_NEAREST)
            GL33C.glSamplerParameteri(nearestSampler, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST)
        }
        for (i in 0 until animatedCount) {
            val slot = animated[i]
            val materialProvider = toolkit.materialProvider!!
            val metrics = materialProvider.getMaterial(slotMaterial[slot]) ?: continue
            val textureSize = if (metrics.isSmall) 64 else 128
            val period = textureSize * 50
            // The offset is speed times the time into the period, over the period. Example: not
            // small, speedU 2, tickMillis 7000 gives period 6400, remainder 600, u = 2 * 600 /
            // 6400 = 0.1875.
            val v = ((tickMillis % period * metrics.textureSpeedV).toFloat()) / period.toFloat()
            val u = (metrics.textureSpeedU * (tickMillis % period)).toFloat() / period.toFloat()
            table[slot * 8 + 4] = u
            table[slot * 8 + 5] = v
            tableDirty = true
        }
        if (tableDirty) {
            GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, tableBuffer)
            // Only the rows of slots in use are uploaded.
            val fs = table.copyOf(slotCount * 8)
            GL33C.glBufferSubData(GL33C.GL_TEXTURE_BUFFER, 0L, fs)
            GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, 0)
            tableDirty = false
        }
    }

    /** Binds the texture arrays and the material table to their fixed units */
    fun bind() {
        // The literal units here equal the UNIT_ constants; before any copy, an array's texture is
        // 0, which unbinds that unit.
        applyAnisotropy()
        bindArray(8, small.texture, linearSampler)
        bindArray(9, small.texture, nearestSampler)
        bindArray(10, large.texture, linearSampler)
        bindArray(11, large.texture, nearestSampler)
        bindArray(28, fine.texture, linearSampler)
        bindArray(29, fine.texture, nearestSampler)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE12)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, tableTexture)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)
    }

    private fun bindArray(unit: Int, texture: Int, sampler: Int) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, texture)
        // A bound sampler object overrides the filter settings stored in the array texture itself.
        GL33C.glBindSampler(unit, sampler)
    }

    /** True once the fine array is at least three quarters full */
    fun fineFilling(): Boolean = fine.capacity > 0 && fine.layers * 4 >= fine.capacity * 3

    /**
     * Keeps GL objects and allocated storage; new textures overwrite layers from 0. slotMaterial
     * is left as is, but textureOfSlot only reads below slotCount.
     */
    fun reset() {
        slotOfMaterial = IntArray(0)
        slotCount = 1
        animatedCount = 0
        small.layers = 0
        large.layers = 0
        fine.layers = 0
        tableDirty = true
    }

    /**
     * With its name set to 0, copyLayer reallocates an array on next use, and the next update
     * recreates the table buffer, its texture and the samplers.
     */
    fun release() {
        if (small.texture != 0) GL33C.glDeleteTextures(small.texture)
        if (large.texture != 0) GL33C.glDeleteTextures(large.texture)
        if (fine.texture != 0) GL33C.glDeleteTextures(fine.texture)
        if (tableTexture != 0) GL33C.glDeleteTextures(tableTexture)
        if (tableBuffer != 0) GL33C.glDeleteBuffers(tableBuffer)
        if (linearSampler != 0) GL33C.glDeleteSamplers(linearSampler)
        if (nearestSampler != 0) GL33C.glDeleteSamplers(nearestSampler)
        small.texture = 0
        large.texture = 0
        fine.texture = 0
        tableTexture = 0
        tableBuffer = 0
    }

    companion object {
        const val MAX_SLOTS: Int = 4096
        private const val FINE_LAYERS = 128
        const val TEXTURE_MAX_ANISOTROPY: Int = 0x84FE
        const val FLAG_TEXTURED: Int = 1
        const val FLAG_MIPMAP: Int = 2
        const val FLAG_LINEAR: Int = 4
        const val FLAG_REPEAT_S: Int = 8
        const val FLAG_REPEAT_T: Int = 16
        const val FLAG_UNLIT: Int = 32
        const val UNIT_SMALL_LINEAR: Int = 8
        const val UNIT_SMALL_NEAREST: Int = 9
        const val UNIT_LARGE_LINEAR: Int = 10
        const val UNIT_LARGE_NEAREST: Int = 11
        const val UNIT_FINE_LINEAR: Int = 28
        const val UNIT_FINE_NEAREST: Int = 29
        const val UNIT_MATERIALS: Int = 12
        const val FINE_SIZE: Int = 256

        /** Per-array byte budget */
        private const val ARRAY_BUDGET_BYTES = 96L * 1024 * 1024

        /** 0 when anisotropic filtering is off or unsupported */
        @JvmStatic
        fun anisotropy(wanted: Int): Float {
            if (wanted <= 0) return 0f
            val caps = GL.getCapabilities()
            if (!caps.OpenGL46 && !caps.GL_EXT_texture_filter_anisotropic && !caps.GL_ARB_texture_filter_anisotropic) {
                return 0f
            }
            return minOf(wanted.toFloat(), GL33C.glGetFloat(GL46C.GL_MAX_TEXTURE_MAX_ANISOTROPY))
        }
    }
}
