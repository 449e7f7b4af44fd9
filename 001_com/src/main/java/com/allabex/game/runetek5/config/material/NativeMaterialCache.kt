/*
 * Builds and caches native texture samplers for material ids. animateTexture first checks an LRU
 * cache; if there is no entry, it asks the provider whether the texture is ready and picks HDR,
 * RGB or ARGB pixels from the material's flags. It then uploads them through the toolkit and
 * stores the sampler. processCycle and reset manage the cache's lifetime.
 */
package com.allabex.game.runetek5.config.material

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import kotlin.jvm.JvmField

// Cache for native texture samplers derived from material ids
class NativeMaterialCache(@JvmField val toolkit: AbstractNativeToolkit, @JvmField val materialProvider: MaterialProvider) {

	@JvmField
	val cache = LRUCache(256)

	fun animateTexture(materialId: Int): NativeTextureSampler? {
        // The high bits are all set, so id 5 becomes 0xFFFFFFFFFFFF0005.
        val hash = (-1L shl 16) or materialId.toLong()
        val existing = cache.get(hash) as NativeTextureSampler?
        if (existing != null) {
            return existing
        }
        // Nothing is cached while the texture isn't ready, so a later call retries.
        if (!materialProvider.isCached(materialId)) {
            return null
        }
        val material = materialProvider.getMaterial(materialId)
        // Small materials are always 64x64; others use the toolkit's material size.
        val sz = if (material.isSmall) 64 else toolkit.materialSize
        val sampler = if (material.hdr && toolkit.bloomEnabled()) {
            val pixels = materialProvider.getPixelsHdr(materialId, sz, sz)
            toolkit.createHdrTexture(GLFormat.RGBA, sz, sz, pixels)
        } else {
            // Opaque effects not using combiner 2 get RGB pixels at brightness 0.7. Because
            // readReversed is true, getPixels skips its disk cache for them.
            val pixels = if (material.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(material.effectId)) {
                materialProvider.getPixels(materialId, 0.7f, sz, sz, true)
            } else {
                materialProvider.getPixelsArgb(materialId, sz, sz)
            }
            toolkit.createTexture(sz, sz, true, pixels)
        }
        sampler.setRepeat(material.repeatS, material.repeatT)
        cache.put(sampler, hash)
        return sampler
    }

    // Cleans the cache once per cycle
    fun processCycle() {
        cache.clean(5)
    }

	fun reset() {
        cache.reset()
    }

    fun getTextureSampler(id: Int): NativeTextureSampler? = animateTexture(id)

}
