package com.allabex.game.runetek5.toolkit.opengl

import com.obnoria.security.ProtectedContentSession
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.config.material.TextureDiskCache
import com.allabex.game.runetek5.config.material.TextureDump
import com.allabex.game.runetek5.config.material.TexturePack
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

public class OpenGLTextureCache(
    @JvmField public val toolkit: OpenGlToolkit,
    @JvmField public val materialProvider: MaterialProvider,
) {

    @JvmField
    public val textureCache: LRUCache = LRUCache(toolkit.textureCacheCapacity())

    /**
     * Protected-mode only: the content-key revision each cached texture was
     * built from, so a changed revision can be noticed and the stale texture
     * evicted. Non-protected texture ids never enter this map.
     * Swept via [refreshProtectedTextures].
     */
    private val protectedRevisions: HashMap<Int, Long> = HashMap()
    /** Protected textures built without a pack replacement; their replacement
     * is requested during the refresh sweep. */
    private val pendingProtected: HashSet<Int> = HashSet()

    /**
     * Number of textures served by the fast path.
     */
    private var fastPathHits = 0L

    public fun getTexture(textureId: Int): OpenGl2DTexture? {
        // The revision is read before any lookup or build, so a texture built from newer content
        // is still recorded against this older value and gets re-checked on the next sweep.
        val protectedRevision = ProtectedContentSession.textureRevision(textureId)
        var textureSize = -1
        // Peeked without touching LRU order; a node that exists but yields no texture below means
        // its value was cleared rather than never cached.
        val diagNode = if (TexDiag.ENABLED) textureCache.nodeMap.get(textureId) else null
        var cachedTexture = textureCache[textureId] as OpenGl2DTexture?
        if (cachedTexture != null) {
            return cachedTexture
        }
        if (diagNode != null) {
            TexDiag.softCleared(textureId)
        }
        val diagStartNs = if (TexDiag.ENABLED) System.nanoTime() else 0L

        // fast path: a prepared replacement exists in the texture pack and can be
        // uploaded directly, skipping the generation pipeline
        preparedPackTexture(textureId)?.let {
            if (TexDiag.ENABLED) TexDiag.created(0, System.nanoTime() - diagStartNs)
            return it
        }

        // check preloaded texture
        val diskPixels = TextureDiskCache.lookup(
            materialProvider,
            textureId,
            toolkit.currentTextureSize,
            toolkit.bloomEnabled()
        )

        // no disk copy and no cached source data: nothing to build the texture from
        if (diskPixels == null && !materialProvider.isCached(textureId)) {
            if (TexDiag.ENABLED) TexDiag.noData(textureId)
            return null
        }

        // lazily start the background texture pregenerator
        if (diskPixels == null) TexturePregenerator.lastDemandNs = System.nanoTime()
        (materialProvider as? MaterialTypeList)?.let { materialList ->
            TexturePregenerator.startOnce(materialList, toolkit.currentTextureSize) {
                toolkit.bloomEnabled()
            }
        }

        val materialType = materialProvider.getMaterial(textureId)
        // Small materials are always 64x64 whatever the toolkit size; the same rule appears in the
        // fast path and in loadsCheaply, so the size keys used for the pack and disk cache stay
        // equal.
        textureSize = if (materialType.isSmall) 64 else toolkit.currentTextureSize
        val hdrTexture = materialType.hdr && toolkit.bloomEnabled()
        var materialReplacement: TexturePack.Replacement? = null

        if (hdrTexture) {
            cachedTexture = OpenGl2DTexture(
                toolkit,
                GLFormat.RGBA,
                GLActionFormat.FLOAT_16_ARB,
                textureSize,
                textureSize,
                materialType.mipmapping != 0,
                materialProvider.getPixelsHdr(textureId, textureSize, textureSize),
                GLFormat.RGBA
            )
        } else {
            // Combiner 2 never gets the opaque hint, even with an opaque effect; this flag also
            // keys the disk cache and pack lookups.
            val zBufferHint = materialType.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(materialType.effectId)
            val pixels = if (diskPixels != null) {
                diskPixels
            } else {
                val generatedPixels = if (zBufferHint) {
                    materialProvider.getPixels(textureId, 0.7f, textureSize, textureSize, true)
                } else {
                    materialProvider.getPixelsArgb(textureId, textureSize, textureSize)
                }
                // Only generated pixels are stored; pixels that came from the disk cache are not
                // written back.
                TextureDiskCache.store(textureId, textureSize, zBufferHint, generatedPixels)
                generatedPixels
            }
            // dump & material substitution run before the protected-mode bookkeeping;
            // a pack hit replaces the pixels
            TextureDump.write(textureId, pixels, textureSize, textureSize)
            materialReplacement = TexturePack.replace(
                textureId, pixels, textureSize, zBufferHint, materialType.repeatS, materialType.repeatT)
            if (TexDiag.ENABLED && materialReplacement == null && TexturePack.has(textureId)) {
                TexDiag.packMissing(textureId)
            }
            cachedTexture = if (materialReplacement != null) {
                // Pack replacements use their own width and height and always get mipmaps,
                // whatever the material's mipmapping says.
                OpenGl2DTexture(toolkit, GLConstants.GL_TEXTURE_2D, materialReplacement.width, materialReplacement.height, true, materialReplacement.pixels, 0, 0, false)
            } else {
                OpenGl2DTexture(toolkit, GLConstants.GL_TEXTURE_2D, textureSize, textureSize, materialType.mipmapping != 0, pixels, 0, 0, false)
            }
        }
        cachedTexture.setRepeat(materialType.repeatS, materialType.repeatT)
        if (TexDiag.ENABLED) {
            if (textureCache.capacityLeft <= 0) TexDiag.evicted()
            TexDiag.created(
                when {
                    hdrTexture -> 3
                    // Diagnostic kinds: 0 fast path, 1 disk pixels, 2 generated, 3 HDR.
                    diskPixels != null -> 1
                    else -> 2
                },
                System.nanoTime() - diagStartNs
            )
        }
        textureCache.put(cachedTexture, textureId)
        // protected mode: record the revision this texture was built from
        if (ProtectedContentSession.isConfigured() && !hdrTexture && System.getProperty("render.texturepack") != "off") {
            protectedRevisions[textureId] = protectedRevision
            // A texture stays pending only while it lacks a pack replacement; the sweep keeps
            // requesting one for it.
            if (materialReplacement != null) pendingProtected.remove(textureId)
            else pendingProtected.add(textureId)
        } else {
            protectedRevisions.remove(textureId)
            pendingProtected.remove(textureId)
        }
        return cachedTexture
    }

    /**
     * Fast-path satisfaction, or null when the regular pipeline must run. Eligible
     * = the fast path is enabled, no protected session is configured, the texture
     * is not an HDR texture, and a prepared replacement exists in the pack for
     * this exact id / size / alpha / repeat state.
     */
    private fun preparedPackTexture(textureId: Int): OpenGl2DTexture? {
        // The fast path never runs under a protected session, because its textures get no revision
        // tracking.
        if (!FAST_PATH || ProtectedContentSession.isConfigured()
            || !TexturePack.has(textureId)
        ) return null
        val materialList = materialProvider as? MaterialTypeList ?: return null
        val material = materialList.materials.getOrNull(textureId) ?: return null
        if (material.hdr && toolkit.bloomEnabled()) return null
        val textureSize = if (material.isSmall) 64 else toolkit.currentTextureSize
        val zBufferHint = material.effectCombiner != 2 &&
            MaterialTypeList.isOpaqueEffect(material.effectId)
        val replacement = TexturePack.preparedReplacement(
            textureId, textureSize, zBufferHint, material.repeatS, material.repeatT
        ) ?: return null
        // Same pregenerator handoff the regular path performs
        TexturePregenerator.startOnce(materialList, toolkit.currentTextureSize) {
            toolkit.bloomEnabled()
        }
        val texture = OpenGl2DTexture(
            toolkit, GLConstants.GL_TEXTURE_2D, replacement.width, replacement.height, true, replacement.pixels, 0, 0, false
        )
        texture.setRepeat(material.repeatS, material.repeatT)
        if (TexDiag.ENABLED && textureCache.capacityLeft <= 0) TexDiag.evicted()
        textureCache.put(texture, textureId)
        // fast-path textures get no revision tracking
        protectedRevisions.remove(textureId)
        pendingProtected.remove(textureId)
        fastPathHits++
        return texture
    }

    /**
     * Whether binding [textureId] is a cheap operation: the texture is already
     * cached, the texture pack holds a prepared replacement usable by the fast
     * path, or the disk cache holds its pixels.
     */
    public fun loadsCheaply(textureId: Int): Boolean {
        // Only a live value counts; a cleared node is not cheap.
        if (textureCache.nodeMap.get(textureId)?.getValue() != null) return true
        if (ProtectedContentSession.isConfigured()) return false
        val materialList = materialProvider as? MaterialTypeList ?: return false
        val material = materialList.materials.getOrNull(textureId) ?: return false
        if (material.hdr && toolkit.bloomEnabled()) return false
        val size = if (material.isSmall) 64 else toolkit.currentTextureSize
        val zBuffer = material.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(material.effectId)
        // A pack texture is only cheap through the fast path's prepared replacement
        if (TexturePack.has(textureId)) return FAST_PATH && TexturePack.isPrepared(
            textureId, size, zBuffer, material.repeatS, material.repeatT)
        return TextureDiskCache.contains(textureId, size, zBuffer)
    }

    /**
     * Re-checks protected-mode textures against the session's current
     * revisions and evicts any whose revision changed. Textures still pending
     * a replacement have it requested from the session. At most two textures
     * are evicted per sweep.
     */
    public fun refreshProtectedTextures() {
        if (protectedRevisions.isEmpty()) return
        var swapped = 0
        val iterator = protectedRevisions.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val cachedTexture = textureCache.nodeMap.get(entry.key)?.getValue() as? OpenGl2DTexture
            // A texture evicted by the LRU or by a reset leaves both maps here, so later sweeps no
            // longer visit it.
            if (cachedTexture == null) {
                // evicted by other means - stop tracking
                pendingProtected.remove(entry.key)
                iterator.remove()
                continue
            }
            // kill switch for the replacement request: -Drender.texturepack=off
            if (entry.key in pendingProtected &&
                System.getProperty("render.texturepack") != "off") {
                ProtectedContentSession.requestTexture(entry.key)
            }
            // An unchanged revision keeps the texture; only a changed one reaches the eviction
            // below.
            if (entry.value == ProtectedContentSession.textureRevision(entry.key)) continue
            // Removed from the cache before dispose, so no later lookup can return the disposed
            // texture.
            textureCache.removeByUid(entry.key)
            cachedTexture.dispose()
            toolkit.onProtectedTextureChanged(entry.key)
            // the next get(...) rebuild performs the re-registration - and
            // re-evaluates the pack
            pendingProtected.remove(entry.key)
            iterator.remove()
            // At most two evictions per sweep, so rebuilds are spread across later frames instead
            // of all landing at once.
            if (++swapped == 2) break
        }
    }

    public operator fun get(textureId: Int): OpenGl2DTexture? {
        return getTexture(textureId)
    }

    public fun cycleBloomCache() {
        TextureDiskCache.tick(toolkit.textureCycleDivider())
        textureCache.clean(toolkit.textureRetainCycles())
    }

    public fun resetBloomCache() {
        if (TexDiag.ENABLED) TexDiag.cacheReset("texturecache")
        // Both tracking maps are cleared together with the cache, so the sweep finds no ids
        // without textures.
        textureCache.reset()
        protectedRevisions.clear()
        pendingProtected.clear()
    }

    private companion object {
        /**
         * Switch for the prepared-pack fast path: -Drender.texfastpath=false
         * disables it. Setting -Drender.texdump also disables it, so every
         * texture passes through the dump in getTexture.
         */
        private val FAST_PATH = System.getProperty("render.texfastpath") != "false" &&
            System.getProperty("render.texdump") == null
    }
}
