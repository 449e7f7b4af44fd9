package com.allabex.game.runetek5.graphics.modern.material

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.graphics.modern.state.BlendMode
import com.allabex.game.runetek5.graphics.modern.state.RenderState
import com.allabex.game.runetek5.graphics.modern.texture.FilterMode
import com.allabex.game.runetek5.graphics.modern.texture.TextureManager
import com.allabex.game.runetek5.graphics.modern.texture.TextureOptions
import com.allabex.game.runetek5.graphics.modern.texture.WrapMode

class MaterialAdapter(
    private val materialProvider: MaterialProvider?,
    private val textureManager: TextureManager,
    private val renderState: RenderState
) {
    /**
     * Maps material id to texture handle; handles added here are deleted by clearCache.
     */
    private val materialTextureCache = mutableMapOf<Int, Int>()

    private var currentMaterialId = -1
    private var currentMaterial: MaterialType? = null
    private var cachedUniforms = MaterialUniforms()

    /**
     * Bind a material for rendering.
     *
     * @param materialId The material ID, -1 for vertex colors
     * @return The uniforms to apply to the shader
     */
    fun bindMaterial(materialId: Int): MaterialUniforms {
        // Check if we're already bound to this material
        if (materialId == currentMaterialId && currentMaterial != null) {
            // A vertex-colour binding leaves currentMaterial null, so it is rebuilt and reapplied
            // on each call.
            return cachedUniforms
        }

        // Recorded before the lookup so a later repeat of this id can take the early return.
        currentMaterialId = materialId

        if (materialId < 0 || materialProvider == null) {
            // No material - use vertex colors only
            currentMaterial = null
            cachedUniforms = MaterialUniforms.DEFAULT
            applyRenderState(cachedUniforms)
            return cachedUniforms
        }

        // Get material definition
        val material = materialProvider.getMaterial(materialId)
        currentMaterial = material

        // Convert to uniforms
        cachedUniforms = convertToUniforms(material, materialId)

        // Apply render state
        applyRenderState(cachedUniforms)

        // Get or create texture
        val textureHandle = getOrCreateTexture(materialId)
        // Handle 0 means no texture was made, so the previous binding on unit 0 is left in place.
        if (textureHandle > 0) {
            textureManager.bind(textureHandle, 0)
        }

        return cachedUniforms
    }

    /**
     * Convert MaterialType to shader uniforms.
     */
    private fun convertToUniforms(material: MaterialType, materialId: Int): MaterialUniforms {
        // Decode HSL to RGB for tint
        val hsl = material.colorHsl.toInt() and 0xFFFF
        // Only the low 16 bits are used; a value of 0 gives white.
        val rgb = hslToRgb(hsl)
        val r = ((rgb shr 16) and 0xFF) / 255.0f
        val g = ((rgb shr 8) and 0xFF) / 255.0f
        val b = (rgb and 0xFF) / 255.0f

        // Convert alpha (0-255) to float (0-1)
        val alpha = (material.alpha.toInt() and 0xFF) / 255.0f

        // Parse brightness (128 = normal, 255 = brightest)
        val brightness = (material.brightness.toInt() and 0xFF) / 128.0f

        // Determine blend mode
        val blendMode = when {
            // A negative alpha field always falls through to alpha blending.
            material.alpha >= 0 && (alpha >= 1.0f || alpha == 0f) -> {
                // Fully opaque - additive for HDR, otherwise no blending
                if (material.hdr) BlendMode.ADDITIVE else BlendMode.NONE
            }
            else -> BlendMode.ALPHA  // Semi-transparent
        }

        // Check if material should be rendered
        val shouldRender = !material.skipTriangles && !material.detailsOnly

        // Calculate texture scrolling from speed
        val scrollU = material.textureSpeedU / 64.0f
        // Speed is in 1/64 units, e.g. 32 scrolls 0.5 per unit time.
        val scrollV = material.textureSpeedV / 64.0f

        // Parse effect type
        val effectType = EffectType.fromId(material.effectId.toInt())

        return MaterialUniforms(
            colorR = r,
            colorG = g,
            colorB = b,
            alpha = if (alpha == 0f) 1f else alpha, // Default to full opacity if 0
            brightness = brightness,
            blendMode = blendMode,
            hasTexture = hasTexture(materialId),
            textureScrollU = scrollU,
            textureScrollV = scrollV,
            repeatS = material.repeatS,
            repeatT = material.repeatT,
            effectType = effectType,
            effectParam1 = material.effectParam1.toInt(),
            effectParam2 = material.effectParam2,
            combineMode = CombineMode.fromId(material.combineMode),
            useMipmaps = material.mipmapping > 0,
            isHdr = material.hdr,
            shouldRender = shouldRender
        )
    }

    /**
     * Apply render state from uniforms.
     */
    private fun applyRenderState(uniforms: MaterialUniforms) {
        renderState.setBlendMode(uniforms.blendMode)

        if (uniforms.blendMode != com.allabex.game.runetek5.graphics.modern.state.BlendMode.NONE) {
            // Blended surfaces do not write depth, so surfaces behind them still draw.
            renderState.setDepthWrite(false)
        } else {
            renderState.setDepthWrite(true)
        }
    }

    /**
     * Get or create a GL texture for a material.
     */
    private fun getOrCreateTexture(materialId: Int): Int {
        // Check cache first
        materialTextureCache[materialId]?.let { return it }

        // Must have material provider
        if (materialProvider == null) return 0

        // Any failure is logged and reported as 0, and that id is not cached, so it is tried again
        // on the next call.
        try {
            // Get pixel data at reasonable resolution (128x128)
            val width = 128
            val height = 128

            val pixels = materialProvider.getPixelsArgb(materialId, width, height)
            // An empty array gives 0 and nothing is cached.
            if (pixels.isEmpty()) return 0

            // Convert ARGB to RGBA for GL
            val rgbaBytes = ByteArray(width * height * 4)
            // Assumes pixels has no more than 128*128 entries, or the index runs past rgbaBytes.
            for (i in pixels.indices) {
                val argb = pixels[i]
                val idx = i * 4
                rgbaBytes[idx] = ((argb shr 16) and 0xFF).toByte()     // R
                rgbaBytes[idx + 1] = ((argb shr 8) and 0xFF).toByte()  // G
                rgbaBytes[idx + 2] = (argb and 0xFF).toByte()          // B
                rgbaBytes[idx + 3] = ((argb shr 24) and 0xFF).toByte() // A
            }

            // Get material for mipmap settings
            val material = materialProvider.getMaterial(materialId)

            // Mipmapping drives both linear filtering and mipmap generation; either repeat flag
            // makes both axes repeat.
            val options = TextureOptions(
                filtering = if (material.mipmapping > 0) FilterMode.LINEAR else FilterMode.NEAREST,
                wrapMode = if (material.repeatS || material.repeatT) WrapMode.REPEAT else WrapMode.CLAMP,
                generateMipmaps = material.mipmapping > 0
            )

            val handle = textureManager.createTexture(width, height, rgbaBytes, options)
            // Stored only after creation succeeds.
            materialTextureCache[materialId] = handle

            return handle
        } catch (e: Exception) {
            println("[MaterialAdapter] Failed to create texture for material $materialId: ${e.message}")
            return 0
        }
    }

    /**
     * Check if material has valid texture data.
     */
    private fun hasTexture(materialId: Int): Boolean {
        if (materialId < 0 || materialProvider == null) return false
        // Reports whether the provider holds cached data, not whether a texture handle was made.
        return materialProvider.isCached(materialId)
    }

    /**
     * Convert HSL packed value to RGB.
     */
    private fun hslToRgb(hsl: Int): Int {
        // Zero is taken to mean no tint.
        if (hsl == 0) return 0xFFFFFF // Default to white

        // Unpack 6 bits hue, 3 bits saturation, 7 bits lightness
        val h = ((hsl shr 10) and 63) / 63.0f
        val s = ((hsl shr 7) and 7) / 7.0f
        val l = (hsl and 127) / 127.0f

        return hslToRgbFloat(h, s, l)
    }

    /**
     * HSL to RGB conversion of normalized components.
     */
    private fun hslToRgbFloat(h: Float, s: Float, l: Float): Int {
        val c = (1 - Math.abs(2 * l - 1)) * s
        val x = c * (1 - Math.abs(((h * 6) % 2) - 1))
        val m = l - c / 2

        // A hue of exactly 1.0 gives sector 6 and falls into the else branch, the same as sector
        // 5.
        val (r, g, b) = when ((h * 6).toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }

        // Clamping keeps rounding drift inside one byte.
        val ri = ((r + m) * 255).toInt().coerceIn(0, 255)
        val gi = ((g + m) * 255).toInt().coerceIn(0, 255)
        val bi = ((b + m) * 255).toInt().coerceIn(0, 255)

        return (ri shl 16) or (gi shl 8) or bi
    }

    /**
     * Unbind the current material.
     */
    fun unbind() {
        // Resetting the id forces the next bindMaterial to rebind fully.
        currentMaterialId = -1
        currentMaterial = null
        textureManager.bind(0, 0)
    }

    /**
     * Clear all cached textures.
     */
    fun clearCache() {
        // Delete all cached GL textures
        for ((_, handle) in materialTextureCache) {
            // External textures are deleted here too, since they share the cache.
            textureManager.deleteTexture(handle)
        }
        materialTextureCache.clear()

        // Reset state
        currentMaterialId = -1
        currentMaterial = null
    }

    /**
     * Get the number of cached textures.
     */
    val cacheSize: Int
        get() = materialTextureCache.size

    /**
     * Register an external OpenGL texture for a material.
     *
     * @param materialId The material ID
     * @param glTextureId The existing OpenGL texture handle
     * @param width Texture width in pixels
     * @param height Texture height in pixels
     */
    fun registerExternalTexture(materialId: Int, glTextureId: Int, width: Int, height: Int) {
        // Replaces any cached handle for this id without deleting it.
        val handle = textureManager.registerExistingTexture(glTextureId, width, height, "material_$materialId")
        materialTextureCache[materialId] = handle
    }
}
