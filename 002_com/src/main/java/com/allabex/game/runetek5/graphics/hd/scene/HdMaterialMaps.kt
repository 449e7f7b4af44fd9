package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.graphics.hd.content.HdContent.MaterialDef
import com.allabex.game.runetek5.graphics.hd.content.HdContent.WaterDef
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL33C.*
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.max

class HdMaterialMaps {

    /** The texture arrays: normal, ORM and emissive. */
    private val arrays = IntArray(3)

    /** The per-material table, bound at [BINDING]. */
    private var buffer = 0

    /** The flow maps, one layer each. */
    private var flowArray = 0

    /** The per-material flow, scroll, unlit and water-type table. */
    private var flowBuffer = 0

    /** The water table: the shared water map layers, then the values of each water type. */
    private var waterBuffer = 0

    var flowCount = 0
        private set

    /** The content version and texture-replacement setting the maps were last loaded for; a change of either reloads. */
    private var loadedVersion = -1
    private var loadedFresh = false

    /** The slot of each material, indexed by its texture id; -1 where a texture has no material. */
    private var slots = IntArray(0)

    var version = 0
        private set

    /** The number of materials with maps. */
    var count = 0
        private set

    /** The memory the maps take. */
    var bytes = 0L
        private set

    /** Whether the maps are block-compressed on the graphics card. */
    var compressed = false
        private set

    /**
     * Keeps the maps raw. Set by the client.hd.uncompressedMaps property, or once the driver has failed to
     * take the compressed formats.
     */
    private var uncompressed = System.getProperty("client.hd.uncompressedMaps") != null

    /** The layers uploaded from precompressed block files. */
    var precompressedLayers = 0
        private set

    fun slotOf(texture: Int): Int = if (texture in slots.indices) slots[texture] else -1

    /**
     * Loads the maps where the content or the texture-replacement setting changed, then binds the tables
     * and the texture arrays. The active texture unit is restored to the one the GL state records.
     */
    fun prepare(content: HdContent) {
        val fresh = HdSettings.textureReplacements
        // A change of the content version or of the replacement setting reloads everything.
        if (loadedVersion != content.version || loadedFresh != fresh) {
            loadedVersion = content.version
            loadedFresh = fresh
            load(content)
        }
        // With no materials, load returns before buffer is made, so nothing is bound.
        if (buffer == GL_FALSE) return

        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING, buffer)
        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING_FLOW, flowBuffer)
        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING_WATER, waterBuffer)
        for (i in 0 until 3) {
            glActiveTexture(GL_TEXTURE19 + i)
            glBindTexture(GL_TEXTURE_2D_ARRAY, arrays[i])
            glBindSampler(UNIT_NORMAL + i, GL_FALSE)
        }
        glActiveTexture(GL_TEXTURE31)
        glBindTexture(GL_TEXTURE_2D_ARRAY, flowArray)
        glBindSampler(UNIT_FLOW, GL_FALSE)
        // The units used here are switched back so that the GL state's record of the active unit
        // stays true.
        glActiveTexture(GL_TEXTURE0 + HdGl.state.activeTextureUnit)
    }

    /** Uploads one layer at full size, and every lower mip by box filter. */
    private fun upload(level0: ByteBuffer, layer: Int) {
        var data = level0
        var size = SIZE
        var level = 0
        while (true) {
            data.position(0)
            glTexSubImage3D(GL_TEXTURE_2D_ARRAY, level, 0, 0, layer, size, size, 1, GL_RGBA, GL_UNSIGNED_BYTE, data)
            // The loop uploads every level down to 1x1, which the texture's MAX_LEVEL of levels-1
            // expects. SIZE must be a power of two for the halving to end at 1.
            if (size == 1) break
            val half = size shr 1
            val next = ByteBuffer.allocateDirect(half * half * 4).order(ByteOrder.nativeOrder())
            for (y in 0 until half) for (x in 0 until half) for (c in 0 until 4) {
                // Each lower mip texel is the rounded mean of the 2x2 texels above it, per
                // channel. For example 10, 11, 11, 11 gives (43+2)>>2 = 11.
                val sum = (data[(y * 2 * size + x * 2) * 4 + c].toInt() and 0xFF) +
                        (data[(y * 2 * size + x * 2 + 1) * 4 + c].toInt() and 0xFF) +
                        (data[((y * 2 + 1) * size + x * 2) * 4 + c].toInt() and 0xFF) +
                        (data[((y * 2 + 1) * size + x * 2 + 1) * 4 + c].toInt() and 0xFF)
                next.put((y * half + x) * 4 + c, ((sum + 2) shr 2).toByte())
            }
            data = next
            size = half
            level++
        }
    }

    /**
     * Uploads one layer of precompressed block data that holds the whole mip chain, level after level.
     * False where the data is too short for the chain.
     */
    private fun uploadBlocks(data: ByteArray, layer: Int, format: Int): Boolean {
        var size = SIZE
        var at = 0
        // This is the number of mip levels down to 1x1. For SIZE 256 it is 9.
        val levels = 32 - Integer.numberOfLeadingZeros(SIZE)
        val buffer = ByteBuffer.allocateDirect(data.size).order(ByteOrder.nativeOrder())
        buffer.put(data).flip()
        for (level in 0 until levels) {
            // Each 4x4 block is 16 bytes, and levels below 4 pixels still take one whole block.
            // The full chain for 256 is 65536+16384+4096+1024+256+64+16+16+16 bytes.
            val blocksAcross = max(1, (size + 3) / 4)
            val bytes = blocksAcross * blocksAcross * 16
            if (at + bytes > data.size) return false
            // The limit must come before the position, or the position could pass the old limit
            // and throw.
            buffer.limit(at + bytes).position(at)
            glCompressedTexSubImage3D(GL_TEXTURE_2D_ARRAY, level, 0, 0, layer, size, size, 1, format, buffer)
            at += bytes
            size = max(1, size shr 1)
        }
        return true
    }

    /** A file of the material's folder, or null where absent. */
    private fun readBytes(content: HdContent, texture: Int, name: String): ByteArray? =
        content.materialFile(texture, name)

    /**
     * Debug check of the block-compressed path: reads back the normal and ORM layers of one material and
     * prints their mean error against the pngs. Enabled by client.test.hdDebug.
     */
    private fun checkDecode(content: HdContent, texture: Int, slot: Int, files: Array<String?>) {
        val png = ByteBuffer.allocateDirect(SIZE * SIZE * 4).order(ByteOrder.nativeOrder())
        // The readback covers the whole array, every layer, so the buffer is sized by count.
        val decoded = ByteBuffer.allocateDirect(SIZE * SIZE * 4 * count).order(ByteOrder.nativeOrder())
        for (type in 0 until 2) {
            val name = files[type] ?: continue
            png.clear()
            if (!read(content, texture, name, png, true)) continue
            glBindTexture(GL_TEXTURE_2D_ARRAY, arrays[type])
            decoded.clear()
            glGetTexImage(GL_TEXTURE_2D_ARRAY, 0, GL_RGBA, GL_UNSIGNED_BYTE, decoded)
            var error = 0L
            // Only the channels that are compressed are compared: RG for BC5 normals, RGB for the
            // ORM.
            val channels = if (type == 0) 2 else 3
            val base = slot * SIZE * SIZE * 4
            for (i in 0 until SIZE * SIZE) for (c in 0 until channels) {
                error += abs((png[i * 4 + c].toInt() and 0xFF) - (decoded[base + i * 4 + c].toInt() and 0xFF))
            }
            println("HDDEBUG material $texture $name decoded vs png: mean error " +
                    "%.2f".format(Locale.ROOT, error.toDouble() / (SIZE * SIZE * channels)) + " of 255")
        }
    }

    private fun load(content: HdContent) {
        release()
        val materials = content.materials.values
            .sortedWith(HdMaterialMapsLoadInlinedSortedByClosure<MaterialDef>()).take(MAX_MAPS)
        /* Indexed by texture id, so sized by the highest id rather than the count. */
        var top = 0
        // A slot of -1 marks a texture id with no material; [slotOf] also gives -1 outside the
        // range.
        for (m in materials) top = max(top, m.texture + 1)
        slots = IntArray(top) { -1 }
        count = materials.size
        version++
        if (count == 0) return

        /* Only the materials with an emissive map take an emissive layer. */
        val emissiveCount = materials.count { it.emissive != null }
        val layersOf = intArrayOf(count, count, max(1, emissiveCount))
        var nextEmissive = 0
        val pixels = ByteBuffer.allocateDirect(SIZE * SIZE * 4).order(ByteOrder.nativeOrder())
        val table = ByteBuffer.allocateDirect(TABLE_BYTES).order(ByteOrder.nativeOrder())
        val flowTable = ByteBuffer.allocateDirect(TABLE_BYTES).order(ByteOrder.nativeOrder())

        glActiveTexture(GL_TEXTURE19)
        val flowNames = ArrayList<String>()
        // Flow names are kept unique and in first-seen order, so each name has one layer and a
        // stable index.
        for (flowMap in materials.map { it.flowMap }) {
            if (flowMap != null && flowMap !in flowNames) flowNames += flowMap
        }
        /* The water maps every water material shares. */
        for (name in WATER_MAPS) if (name !in flowNames) flowNames += name
        loadFlow(content, flowNames)
        val waterTypeOf = loadWaterTypes(materials, flowNames)
        /* What a missing map holds: a flat normal, a default ORM, no emission. */
        val defaults = intArrayOf(0x8080FF, 0xFFB300, 0x000000)
        val alphaDefaults = intArrayOf(0xFF, 0xFF, 0xFF)
        val caps = GL.getCapabilities()
        val bptc = !uncompressed && (caps.OpenGL42 || caps.GL_ARB_texture_compression_bptc)
        val formats = if (uncompressed) intArrayOf(GL_RGBA8, GL_RGBA8, GL_RGBA8) else intArrayOf(
            GL_COMPRESSED_RG_RGTC2,
            if (bptc) COMPRESSED_RGBA_BPTC else GL_RGBA8,
            if (bptc) COMPRESSED_RGBA_BPTC else GL_RGBA8,
        )
        val levels = 32 - Integer.numberOfLeadingZeros(SIZE)
        /* Clear stale errors, so the check after the uploads sees only theirs. */
        while (glGetError() != GL_NO_ERROR) Unit
        for (type in 0 until 3) {
            arrays[type] = glGenTextures()
            glBindTexture(GL_TEXTURE_2D_ARRAY, arrays[type])
            var size = SIZE
            for (level in 0 until levels) {
                // Every level is allocated up front, with no data, so that compressed layers can
                // be filled level by level with glCompressedTexSubImage3D.
                glTexImage3D(GL_TEXTURE_2D_ARRAY, level, formats[type], size, size, layersOf[type], 0, GL_RGBA, GL_UNSIGNED_BYTE, null as ByteBuffer?)
                size = max(1, size shr 1)
            }
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAX_LEVEL, levels - 1)
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, GL_REPEAT)
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, GL_REPEAT)
        }

        bytes = 0
        precompressedLayers = 0
        /** The normal map's alpha of the current material, written into the ORM's alpha. */
        val heights = ByteArray(SIZE * SIZE)
        materials.forEachIndexed { slot, material ->
            slots[material.texture] = slot
            val files = arrayOf(material.normal, material.orm, material.emissive)
            /* With texture replacements on, a map under fresh/ replaces the original where it exists. */
            if (loadedFresh && material.albedo != null && material.texture < 10_000) {
                for (f in 0 until 3) if (files[f] != null &&
                    content.materialFile(material.texture, "fresh/${files[f]}") != null) {
                    files[f] = "fresh/${files[f]}"
                }
            }
            val has = BooleanArray(3)
            // Emissive layers are dealt out in slot order to just the materials that have an
            // emissive file. The array holds at least one layer, so that it is never zero-sized.
            val emissiveLayer = if (files[2] != null) nextEmissive++ else -1
            for (type in 0 until 3) {
                if (type == 2 && emissiveLayer < 0) continue
                val layer = if (type == 2) emissiveLayer else slot
                glBindTexture(GL_TEXTURE_2D_ARRAY, arrays[type])
                pixels.clear()
                /* The precompressed block file beside the png. */
                val blocksFile = files[type]?.let { it.substringBeforeLast('.') + if (type == 0) ".bc5" else ".bc7" }
                val precompressed = blocksFile?.takeIf { formats[type] != GL_RGBA8 }
                    ?.let { readBytes(content, material.texture, it) }
                if (precompressed != null && uploadBlocks(precompressed, layer, formats[type])) {
                    has[type] = true
                    /* The heights come from the normal png where the ORM is not precompressed. */
                    if (type == 0 && files[1] != null &&
                        readBytes(content, material.texture, files[1]!!.substringBeforeLast('.') + ".bc7") == null) {
                        read(content, material.texture, files[type]!!, pixels, true)
                        for (i in 0 until SIZE * SIZE) heights[i] = pixels[i * 4 + 3]
                    }
                    precompressedLayers++
                    continue
                }
                /* Uncompressed: decode the block file, else read the png, else fill the default. */
                val blocks = blocksFile?.takeIf { formats[type] == GL_RGBA8 }
                    ?.let { readBytes(content, material.texture, it) }
                has[type] = blocks != null && if (type == 0) decodeBc5(blocks, pixels) else decodeBc7(blocks, pixels)
                // A missing png is not reported where a block file stood in for it.
                val quiet = precompressed != null || blocks != null ||
                    blocksFile != null && content.materialFile(material.texture, "fresh/$blocksFile") != null
                val fromPng = !has[type] && files[type]?.let { read(content, material.texture, it, pixels, quiet) } == true
                if (fromPng) has[type] = true
                if (!has[type]) {
                    pixels.clear()
                    val rgb = defaults[type]
                    for (i in 0 until SIZE * SIZE) pixels.put((rgb shr 16).toByte()).put((rgb shr 8).toByte()).put(rgb.toByte()).put(alphaDefaults[type].toByte())
                    pixels.flip()
                }
                if (type == 0) {
                    for (i in 0 until SIZE * SIZE) {
                        // The heights hold -1 (0xFF) where the normal is not from a png, so an ORM
                        // png then gets full alpha.
                        heights[i] = if (fromPng) pixels[i * 4 + 3] else -1
                    }
                } else if (type == 1 && fromPng) {
                    // This depends on the normal (type 0) being handled before the ORM in the same
                    // slot.
                    for (i in 0 until SIZE * SIZE) pixels.put(i * 4 + 3, heights[i])
                }
                upload(pixels, layer)
            }
            // Each slot has 16 bytes in the first half of the table, and [MAX_MAPS] slots of 16
            // bytes in the second half. That makes 448*32 = 14336 bytes, which is [TABLE_BYTES].
            table.putFloat(slot * 16, slot.toFloat())
                .putFloat(slot * 16 + 4, material.specular)
                .putFloat(slot * 16 + 8, material.emissiveStrength)
                .putFloat(slot * 16 + 12, if (material.height != null) material.parallax else 0f)
            /* The second half of each table: which maps the set has, and its emissive layer. */
            val b = MAX_MAPS * 16 + slot * 16
            table.putFloat(b, if (has[0]) 1f else 0f).putFloat(b + 4, if (has[1]) 1f else 0f)
                .putFloat(b + 8, if (has[2]) 1f else 0f).putFloat(b + 12, max(0, emissiveLayer).toFloat())
            /* The flow layer plus one, so that 0 means no flow map. */
            val flowMap = material.flowMap
            // A flow map is always in flowNames, having been collected above, so the index is
            // never -1 for a non-null name.
            val flowLayer = if (flowMap == null) -1 else flowNames.indexOf(flowMap)
            flowTable.putFloat(slot * 16, (flowLayer + 1).toFloat())
                .putFloat(slot * 16 + 4, material.flowStrength)
                .putFloat(slot * 16 + 8, if (material.flowDurationU > 0f) 1f / material.flowDurationU else 0f)
                .putFloat(slot * 16 + 12, if (material.flowDurationV > 0f) 1f / material.flowDurationV else 0f)
            flowTable.putFloat(b, material.scrollU).putFloat(b + 4, material.scrollV)
                .putFloat(b + 8, if (material.unlit) 1f else 0f)
                /* The type's index into the water table -- 0 for every material that is not water. */
                .putFloat(b + 12, (waterTypeOf[material.texture] ?: 0).toFloat())
        }
        // A driver that rejects a compressed format reports it only through the error flag. The
        // retry runs with uncompressed set, so it cannot recurse a second time.
        if (!uncompressed) {
            val error = glGetError()
            if (error != GL_NO_ERROR) {
                /* The driver refused the compressed formats: load everything again uncompressed. */
                System.err.println("634HD: the material maps cannot be compressed on this driver; loading them uncompressed")
                uncompressed = true
                // load calls release first, so the arrays made in this pass are freed before the
                // retry.
                load(content)
                return
            }
        }
        for (type in 0 until 3) {
            // The memory is counted as a quarter per texel for the compressed formats, against
            // four bytes raw. The 4/3 adds the mip chain.
            bytes += layersOf[type].toLong() * SIZE * SIZE * (if (formats[type] == GL_RGBA8) 4 else 1) * 4 / 3
        }
        compressed = !uncompressed

        if (System.getProperty("client.test.hdDebug") != null) {
            materials.firstOrNull { it.normal != null && content.materialFile(it.texture, it.normal!!) != null }?.let {
                checkDecode(content, it.texture, slots[it.texture], arrayOf(it.normal, it.orm, it.emissive))
            }
        }

        glBindTexture(GL_TEXTURE_2D_ARRAY, GL_FALSE)
        /* Restore the unit the GL state records as active. */
        glActiveTexture(GL_TEXTURE0 + HdGl.state.activeTextureUnit)
        buffer = glGenBuffers()
        glBindBuffer(GL_UNIFORM_BUFFER, buffer)
        table.clear()
        glBufferData(GL_UNIFORM_BUFFER, table, GL_STATIC_DRAW)
        flowBuffer = glGenBuffers()
        glBindBuffer(GL_UNIFORM_BUFFER, flowBuffer)
        flowTable.clear()
        glBufferData(GL_UNIFORM_BUFFER, flowTable, GL_STATIC_DRAW)
        glBindBuffer(GL_UNIFORM_BUFFER, GL_FALSE)

        println("634HD: $count material map sets, ${bytes shr 20} MB" +
            (if (compressed) " (BC5/BC7, $precompressedLayers layers precompressed)" else " (uncompressed)") +
            ", $flowCount flow maps")
    }

    /**
     * Builds the water table: a header with the layers of the three shared water maps and the type count,
     * then five rows of values for each type. Type 0 is the default; every material with a water block takes
     * the next type, and those beyond [MAX_WATER_TYPES] fall back to the default. Returns the type of each
     * texture.
     */
    private fun loadWaterTypes(materials: List<MaterialDef>, flowNames: ArrayList<String>): HashMap<Int, Int> {
        val types = ArrayList<WaterDef>().apply { add(WaterDef()) }
        val typeOf = HashMap<Int, Int>()
        for (material in materials) {
            val def = material.water ?: continue
            // Type 0 is the default, so at most MAX_WATER_TYPES-1 materials get a type of their
            // own.
            if (types.size >= MAX_WATER_TYPES) {
                System.err.println("634HD: materials.json has more than ${MAX_WATER_TYPES - 1} water types; texture ${material.texture} takes the default")
                continue
            }
            typeOf[material.texture] = types.size
            types += def
        }

        val table = ByteBuffer.allocateDirect(WATER_TABLE_BYTES).order(ByteOrder.nativeOrder())
        // The index is -1 if a shared water map is missing from the names. load always adds them,
        // though.
        table.putFloat(0, flowNames.indexOf(WATER_MAPS[0]).toFloat())
        table.putFloat(4, flowNames.indexOf(WATER_MAPS[1]).toFloat())
        table.putFloat(8, flowNames.indexOf(WATER_MAPS[2]).toFloat())
        table.putFloat(12, types.size.toFloat())
        /* Each row holds one vec4 per type. */
        val stride = MAX_WATER_TYPES * 16
        types.forEachIndexed { i, w ->
            val at = 16 + i * 16
            putColour(table, at, w.surface, w.opacity)
            putColour(table, at + stride, w.foam, if (w.hasFoam) 1f else 0f)
            putColour(table, at + stride * 2, w.depth, if (w.flat) 1f else 0f)
            table.putFloat(at + stride * 3, w.specular).putFloat(at + stride * 3 + 4, w.gloss)
                .putFloat(at + stride * 3 + 8, w.normalStrength).putFloat(at + stride * 3 + 12, w.fresnel)
            table.putFloat(at + stride * 4, w.duration).putFloat(at + stride * 4 + 4, 0f)
                .putFloat(at + stride * 4 + 8, 0f).putFloat(at + stride * 4 + 12, 0f)
        }

        // The water buffer is made once and refilled on each load.
        if (waterBuffer == GL_FALSE) waterBuffer = glGenBuffers()
        glBindBuffer(GL_UNIFORM_BUFFER, waterBuffer)
        table.clear()
        glBufferData(GL_UNIFORM_BUFFER, table, GL_STATIC_DRAW)
        glBindBuffer(GL_UNIFORM_BUFFER, GL_FALSE)
        return typeOf
    }

    private fun putColour(table: ByteBuffer, at: Int, rgb: FloatArray, w: Float) {
        table.putFloat(at, rgb[0]).putFloat(at + 4, rgb[1]).putFloat(at + 8, rgb[2]).putFloat(at + 12, w)
    }

    /** Loads the flow maps into one array, a layer each; a missing map stays zero. */
    private fun loadFlow(content: HdContent, names: ArrayList<String>) {
        flowCount = names.size
        flowArray = glGenTextures()
        glBindTexture(GL_TEXTURE_2D_ARRAY, flowArray)
        val levels = 32 - Integer.numberOfLeadingZeros(FLOW_SIZE)
        var size = FLOW_SIZE
        for (level in 0 until levels) {
            glTexImage3D(GL_TEXTURE_2D_ARRAY, level, GL_SRGB8_ALPHA8, size, size, max(1, flowCount), 0,
                GL_RGBA, GL_UNSIGNED_BYTE, null as ByteBuffer?)
            size = max(1, size shr 1)
        }
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAX_LEVEL, levels - 1)
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, GL_REPEAT)
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, GL_REPEAT)

        val pixels = ByteBuffer.allocateDirect(FLOW_SIZE * FLOW_SIZE * 4).order(ByteOrder.nativeOrder())
        for ((layer, name) in names.withIndex()) {
            pixels.clear()
            // A flow map that is missing is reported, and its layer is zero-filled.
            if (!read(content, "flow", name, pixels, false, FLOW_SIZE)) {
                for (i in 0 until FLOW_SIZE * FLOW_SIZE) pixels.putInt(i * 4, 0)
                pixels.clear()
            }
            pixels.position(0)
            glTexSubImage3D(GL_TEXTURE_2D_ARRAY, 0, 0, 0, layer, FLOW_SIZE, FLOW_SIZE, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
        }
        // Flow mips are made by the driver; with no flow maps the single placeholder layer is left
        // with no data.
        if (flowCount > 0) glGenerateMipmap(GL_TEXTURE_2D_ARRAY)
        bytes += FLOW_SIZE.toLong() * FLOW_SIZE * max(1, flowCount) * 4 * 4 / 3
    }

    /** Fills [out] with a material's map, resized to SIZE. */
    private fun read(content: HdContent, texture: Int, name: String, out: ByteBuffer, missingOk: Boolean = false): Boolean =
        read(content, texture.toString(), name, out, missingOk, SIZE)

    /**
     * Fills [out] with materials/[folder]/[name] as RGBA, resized to [size]: from the materials folder beside
     * the content folder where the file is there, else from the classpath. False where it is missing or
     * unreadable.
     */
    private fun read(content: HdContent, folder: String, name: String, out: ByteBuffer, missingOk: Boolean, size: Int): Boolean { return try {
        val dataFolder = content.folder
        val stream = if (dataFolder != null && File(dataFolder, "../materials/$folder/$name").isFile) {
            File(dataFolder, "../materials/$folder/$name").inputStream()
        } else {
            HdMaterialMaps::class.java.getResourceAsStream("/634hd/materials/$folder/$name")
        }
        if (stream == null) {
            if (!missingOk) System.err.println("634HD: materials.json: no materials/$folder/$name")
            return false
        }
        val image = stream.use { ImageIO.read(it) } ?: return false
        // Any other size is scaled bicubically to a square, so the aspect ratio is not kept.
        val scaled = if (image.width == size && image.height == size) image else {
            BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.drawImage(image, 0, 0, size, size, null)
                g.dispose()
            }
        }
        val alpha = scaled.colorModel.hasAlpha()
        for (y in 0 until size) for (x in 0 until size) {
            val argb = scaled.getRGB(x, y)
            // The pixels are written as R, G, B, A bytes. An image with no alpha channel gets 255.
            out.put((argb shr 16).toByte()).put((argb shr 8).toByte()).put(argb.toByte()).put(if (alpha) (argb ushr 24).toByte() else 0xFF.toByte())
        }
        out.flip()
        true
    } catch (ex: IOException) {
        System.err.println("634HD: materials/$folder/$name: $ex")
        false
    } }

    /** Decodes a BC5 surface of SIZE into RGBA8, with blue and alpha at 255. False where the data is too short. */
    private fun decodeBc5(data: ByteArray, out: ByteBuffer): Boolean {
        val across = SIZE / 4
        if (data.size < across * across * 16) return false
        out.clear()
        val palette = IntArray(8)
        for (by in 0 until across) for (bx in 0 until across) {
            val at = (by * across + bx) * 16
            for (c in 0 until 2) {
                val base = at + c * 8
                val r0 = data[base].toInt() and 0xFF
                val r1 = data[base + 1].toInt() and 0xFF
                palette[0] = r0; palette[1] = r1
                // BC5 channel palette: where r0 > r1 there are six points between the ends, in
                // sevenths. Otherwise there are four points in fifths, then 0 and 255. For example
                // r0=200, r1=100 gives palette[2] = (6*200+100+3)/7 = 186.
                if (r0 > r1) for (k in 2 until 8) palette[k] = ((8 - k) * r0 + (k - 1) * r1 + 3) / 7
                else {
                    for (k in 2 until 6) palette[k] = ((6 - k) * r0 + (k - 1) * r1 + 2) / 5
                    palette[6] = 0; palette[7] = 255
                }
                var bits = 0L
                // Sixteen three-bit indices fill the 48 bits after the two endpoints, texel i at
                // bit 3*i, row by row.
                for (k in 0 until 6) bits = bits or ((data[base + 2 + k].toLong() and 0xFF) shl (8 * k))
                for (i in 0 until 16) {
                    // Texel i of the 4x4 block sits at row i/4 and column i%4 of the surface; each
                    // texel is four bytes.
                    val p = ((by * 4 + (i shr 2)) * SIZE + bx * 4 + (i and 3)) * 4
                    out.put(p + c, palette[(bits ushr (3 * i)).toInt() and 7].toByte())
                }
            }
            for (i in 0 until 16) {
                val p = ((by * 4 + (i shr 2)) * SIZE + bx * 4 + (i and 3)) * 4
                out.put(p + 2, 0xFF.toByte())
                out.put(p + 3, 0xFF.toByte())
            }
        }
        return true
    }

    /**
     * Decodes a BC7 surface of SIZE into RGBA8. Only mode 6 blocks are handled; any other block, or data too
     * short, gives false.
     */
    private fun decodeBc7(data: ByteArray, out: ByteBuffer): Boolean {
        val across = SIZE / 4
        if (data.size < across * across * 16) return false
        out.clear()
        val e0 = IntArray(4)
        val e1 = IntArray(4)
        for (by in 0 until across) for (bx in 0 until across) {
            val at = (by * across + bx) * 16
            var lo = 0L
            var hi = 0L
            for (k in 0 until 8) {
                lo = lo or ((data[at + k].toLong() and 0xFF) shl (8 * k))
                hi = hi or ((data[at + 8 + k].toLong() and 0xFF) shl (8 * k))
            }
            // Only BC7 mode 6 is decoded: its mode field is the low seven bits, with only bit 6
            // set. Every other mode, and any block after the first one that fails, makes the whole
            // surface fall back to the png or the default.
            if (lo and 0x7F != 0x40L) return false
            val p0 = (lo ushr 63).toInt() and 1
            val p1 = hi.toInt() and 1
            for (c in 0 until 4) {
                // Mode 6 holds two RGBA endpoints of seven bits per channel, R0 R1 G0 G1 B0 B1 A0
                // A1 from bit 7 on, each widened to eight bits by its shared p-bit. For example
                // 0x7F with p-bit 1 gives 255.
                e0[c] = (((lo ushr (7 + 14 * c)) and 0x7F).toInt() shl 1) or p0
                e1[c] = (((lo ushr (14 + 14 * c)) and 0x7F).toInt() shl 1) or p1
            }
            var pos = 1
            for (i in 0 until 16) {
                // The first index takes three bits, because its top bit is implied zero (the
                // anchor); the other fifteen take four. The index bits start at bit 1 of the high
                // word, after the second p-bit.
                val width = if (i == 0) 3 else 4
                val w = BC7_WEIGHTS[(hi ushr pos).toInt() and ((1 shl width) - 1)]
                pos += width
                val p = ((by * 4 + (i shr 2)) * SIZE + bx * 4 + (i and 3)) * 4
                // The interpolation is in 64ths, rounded: a weight of 64 gives e1 exactly, and 0
                // gives e0.
                for (c in 0 until 4) out.put(p + c, (((64 - w) * e0[c] + w * e1[c] + 32) shr 6).toByte())
            }
        }
        return true
    }

    fun release() {
        for (i in arrays.indices) {
            if (arrays[i] != GL_FALSE) glDeleteTextures(arrays[i])
            arrays[i] = GL_FALSE
        }
        if (buffer != GL_FALSE) glDeleteBuffers(buffer)
        buffer = GL_FALSE
        if (flowArray != GL_FALSE) glDeleteTextures(flowArray)
        flowArray = GL_FALSE
        if (flowBuffer != GL_FALSE) glDeleteBuffers(flowBuffer)
        flowBuffer = GL_FALSE
        if (waterBuffer != GL_FALSE) glDeleteBuffers(waterBuffer)
        waterBuffer = GL_FALSE
        flowCount = 0
        count = 0
        bytes = 0
    }

    companion object {
        /** The uniform-buffer bindings of the material, flow and water tables. */
        const val BINDING = 1
        const val BINDING_FLOW = 2
        const val BINDING_WATER = 3

        /** The texture units of the normal, ORM, emissive and flow arrays. */
        const val UNIT_NORMAL = 19
        const val UNIT_ORM = 20
        const val UNIT_EMISSIVE = 21
        const val UNIT_FLOW = 31

        const val MAX_MAPS = 448
        const val SIZE = 256
        /* The flow maps stay small next to the texture arrays. */
        const val FLOW_SIZE = 128

        /** The water types the table holds, the default type included. */
        const val MAX_WATER_TYPES = 16
        private val WATER_MAPS = arrayOf("water_normal_map_1.png", "water_foam.png", "water_flow_map.png")
        /** A 16-byte header, then five rows of a vec4 per water type. */
        private const val WATER_TABLE_BYTES = 1296
        /** Two 16-byte entries per material slot. */
        private const val TABLE_BYTES = 14336
        private const val FLOW_FOLDER = "flow"
        /** GL_COMPRESSED_RGBA_BPTC_UNORM. */
        private const val COMPRESSED_RGBA_BPTC = 0x8E8C

        /** The BC7 four-bit interpolation weights, in 64ths. */
        private val BC7_WEIGHTS = intArrayOf(0, 4, 9, 13, 17, 21, 26, 30, 34, 38, 43, 47, 51, 55, 60, 64)
    }
}
