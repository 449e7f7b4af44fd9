/*
 * Decodes material definitions from file 0 of the material resource into a table indexed by
 * material id. It also decodes each material's TextureType on demand from the texture resource and
 * keeps it in a small node cache. Pixel generation, the texture-type cache and reloads all run
 * under generationLock, so rebind cannot swap the table while another thread is generating.
 * getPixels can serve square, non-reversed requests at two fixed brightness levels from
 * TextureDiskCache. It falls back to fresh generation on a miss and stores the result afterwards.
 */
package com.allabex.game.runetek5.config.material

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.CacheableNodeQueue
import com.allabex.game.runetek5.config.material.texture.TextureType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.utils.ColorUtil
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class MaterialTypeList(private var materialResource: Js5ResourceProvider, textureResource: Js5ResourceProvider, spriteResource: Js5ResourceProvider) : MaterialProvider {
    /**
     * Keyed by material id widened to Long; emptied on rebind so texture types decoded from the
     * old resources are not reused.
     */
    val textureTypeCache: CacheableNodeQueue = CacheableNodeQueue(256)
    @JvmField
    val generationLock: ReentrantLock = ReentrantLock()
    var textureResource: Js5ResourceProvider = textureResource
        private set
    var spriteResource: Js5ResourceProvider = spriteResource
        private set
    var numMaterials: Int = 0
        private set
    var materials: Array<MaterialType?>
        private set

    /**
     * Starts with an empty table so the field is set before load fills it.
     */
    init {
        materials = arrayOfNulls(0)
        this.load(materialResource)
    }

    /**
     * The cache reset and reload run under the lock, so generation in other threads waits instead
     * of reading a half-rebuilt table.
     */
    fun rebind(materialResource: Js5ResourceProvider, textureResource: Js5ResourceProvider, spriteResource: Js5ResourceProvider) {
        this.materialResource = materialResource
        this.textureResource = textureResource
        this.spriteResource = spriteResource
        generationLock.lock()
        try {
            textureTypeCache.reset()
            this.load(materialResource)
        } finally {
            generationLock.unlock()
        }
    }

    /**
     * The data is column-ordered: a ushort count, one presence byte per id, then one column per
     * property. Because a Kotlin safe-call assignment skips its right-hand side when the receiver
     * is null, later columns hold entries only for present materials. With count 3 and presence
     * bytes 1,0,1, each later column has two entries.
     */
    private fun load(materialResource: Js5ResourceProvider) {
        // Throws a NullPointerException if file 0 is missing.
        val materialBuffer = Packet(materialResource.getFile(0, 0)!!)
        numMaterials = materialBuffer.readUShort()
        materials = arrayOfNulls(numMaterials)

        for (index in 0 until numMaterials) {
            if (materialBuffer.readUByte() == 1) {
                materials[index] = MaterialType()
            }
        }

        for (index in 0 until numMaterials) {
            // Inverted flag: a stored 0 means true.
            materials[index]?.detailsOnly = materialBuffer.readUByte() == 0
        }

        for (index in 0 until numMaterials) {
            materials[index]?.isSmall = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            materials[index]?.skipTriangles = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            // readByte is signed, so these columns range from -128 to 127.
            materials[index]?.brightness = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.alpha = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.effectId = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.effectParam1 = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            // The unsigned 16-bit value is narrowed to Short, so 40000 becomes -25536.
            materials[index]?.colorHsl = materialBuffer.readUShort().toShort()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.textureSpeedU = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.textureSpeedV = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.aBool2087 = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            materials[index]?.isBrickTile = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            materials[index]?.mipmapping = materialBuffer.readByte().toInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.repeatS = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            materials[index]?.repeatT = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            materials[index]?.hdr = materialBuffer.readUByte() == 1
        }

        for (index in 0 until numMaterials) {
            materials[index]?.combineMode = materialBuffer.readUByte()
        }

        for (index in 0 until numMaterials) {
            // The only four-byte column; the other columns use one byte per entry.
            materials[index]?.effectParam2 = materialBuffer.readInt()
        }

        for (index in 0 until numMaterials) {
            materials[index]?.effectCombiner = materialBuffer.readUByte()
        }
    }

    fun getTextureType(materialId: Int): TextureType? {
        generationLock.lock()
        val textureType: TextureType?
        try {
            textureType = loadTextureType(materialId)
        } finally {
            generationLock.unlock()
        }

        return textureType
    }

    /**
     * Callers must hold generationLock. A missing texture file returns null without caching
     * anything, so a later call tries the file again.
     */
    private fun loadTextureType(materialId: Int): TextureType? {
        val cached = textureTypeCache.get(materialId.toLong())
        if (cached is TextureType) {
            return cached
        } else {
            val data = textureResource.getFile(materialId)
            var textureType: TextureType? = null
            if (data != null) {
                textureType = TextureType(Packet(data))
                textureTypeCache.put(textureType, materialId.toLong())
            }

            return textureType
        }
    }

    /**
     * The CRCs are in the order material, texture, sprite.
     */
    fun referenceTableCrcs(): IntArray {
        return intArrayOf(materialResource.crc, textureResource.crc, spriteResource.crc)
    }

    override fun getSize(): Int {
        return numMaterials
    }

    /**
     * An absent entry throws here; an id outside 0 until numMaterials throws
     * ArrayIndexOutOfBoundsException first.
     */
    override fun getMaterial(materialId: Int): MaterialType {
        val material = materials[materialId]
        if (material == null) {
            throw RuntimeException("Material not found: $materialId")
        } else {
            return material
        }
    }

    override fun cycle() {

    }

    override fun getPixelsArgb(materialId: Int, width: Int, height: Int): IntArray {
        generationLock.lock()

        val texture: TextureType?
        try {
            texture = this.loadTextureType(materialId)
            if (texture == null) throw RuntimeException("Texture type not found: $materialId")
            // An absent material entry counts as not a brick tile; brightness comes from the
            // global ColorUtil setting.
            return texture.getPixelsArgb(this, width, height, materials[materialId]?.isBrickTile ?: false, ColorUtil.brightness, this.spriteResource)
        } finally {
            generationLock.unlock()
        }
    }

    override fun getPixelsHdr(materialId: Int, width: Int, height: Int): FloatArray {
        generationLock.lock()
        val texture: TextureType?

        try {
            texture = this.loadTextureType(materialId)
            if (texture == null) {
                throw RuntimeException("Texture type not found: $materialId")
            }
            return texture.getPixelsHdr(width, this, materials[materialId]?.isBrickTile ?: false, height, this.spriteResource)
        } finally {
            generationLock.unlock()
        }
    }

    override fun isCached(materialId: Int): Boolean {
        generationLock.lock()
        try {
            // Returns false when there is no texture file; otherwise the TextureType decides
            // readiness from the sprite resource.
            val texture: TextureType = this.loadTextureType(materialId) ?: return false
            return texture.isReady(this, this.spriteResource)
        } finally {
            generationLock.unlock()
        }
    }

    override fun getPixels(materialId: Int, brightness: Float, width: Int, height: Int, readReversed: Boolean): IntArray {
        val variant: Int
        // The disk cache is used only for square, non-reversed output, and not from a thread
        // already inside generation. For example, a 128x64 request always regenerates.
        val cacheable = VARIANT_CACHE && width == height && !readReversed && !generationLock.isHeldByCurrentThread
        if (cacheable) {
            val b = brightness
            // Exact float equality: getPixels(id, 1.0f, 128, 128, false) gives variant 1, 0.7f
            // gives 2, and 0.8f gives 0, which means no caching.
            variant = if (b == 1.0f) 1 else if (b == 0.7f) 2 else 0
        } else {
            variant = 0
        }

        val cacheVariant = variant
        if (cacheVariant == 0) {
            return generatePixels(materialId, brightness, width, height, readReversed)
        } else {
            val cached = TextureDiskCache.lookupVariant(materialId, width, cacheVariant)
            return if (cached != null) {
                // In verifying mode the texture is regenerated and compared, but the cached copy
                // is still returned.
                if (TextureDiskCache.verifying) {
                    val fresh = generatePixels(materialId, brightness, width, height, readReversed)
                    TextureDiskCache.verifyVariant(materialId, width, cacheVariant, cached, fresh)
                }

                cached
            } else {
                val pixels = generatePixels(materialId, brightness, width, height, readReversed)
                // The variant is stored only after a miss, keyed by id, side length and variant.
                TextureDiskCache.storeVariant(materialId, width, cacheVariant, pixels)
                pixels
            }
        }
    }

    private fun generatePixels(materialId: Int, brightness: Float, width: Int, height: Int, readReversed: Boolean): IntArray {
        generationLock.lock()
        val texture: TextureType?

        try {
            texture = this.loadTextureType(materialId)
            if (texture == null) {
                throw RuntimeException("Texture type not found: $materialId")
            }
            return texture.getPixelsRgb(width, this, materials[materialId]?.isBrickTile ?: false, brightness.toDouble(), readReversed, this.spriteResource, height)
        } finally {
            generationLock.unlock()
        }
    }

    companion object {
        /**
         * The variant cache is on unless the property is exactly "false".
         */
        private val VARIANT_CACHE: Boolean = System.getProperty("render.texvariants") != "false"

        @JvmStatic
        fun isOpaqueEffect(effectId: Int): Boolean {
            // Effect ids 1 and 7 count as not opaque; every other id counts as opaque.
            return effectId != 1 && effectId != 7
        }
    }
}
