package com.allabex.game.runetek5.graphics.modern.texture

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.activeTexture
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.bindTexture
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.deleteTextures
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.genTextures
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.generateMipmap
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.texImage2D
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.texParameteri
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.texSubImage2D
import java.nio.ByteBuffer
import org.lwjgl.opengl.GL11.GL_LINEAR
import org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR
import org.lwjgl.opengl.GL11.GL_NEAREST
import org.lwjgl.opengl.GL11.GL_REPEAT
import org.lwjgl.opengl.GL11.GL_RGBA
import org.lwjgl.opengl.GL11.GL_RGBA8
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER
import org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.system.MemoryUtil

/**
 * Manager for loading, binding, and deleting OpenGL textures.
 *
 * Provides high-level abstractions for:
 * - Loading textures from raw RGBA data
 * - Texture binding optimization (tracks state)
 * - Cleanup/deletion
 */
class TextureManager {

    private val textures = mutableMapOf<Int, ManagedTexture>()
    private val texturesByName = mutableMapOf<String, Int>()
    private var nextTextureId = 1

    // Currently bound texture per unit (for state tracking)
    private val boundTextures = IntArray(16) { 0 }
    private var activeUnit = 0

    /**
     * Load a texture from RGBA byte array.
     *
     * @param width Texture width in pixels
     * @param height Texture height in pixels
     * @param pixels RGBA pixel data
     * @param options Texture options
     * @return Texture handle
     */
    fun createTexture(
        width: Int,
        height: Int,
        pixels: ByteArray,
        options: TextureOptions = TextureOptions()
    ): Int {
        // Four bytes per pixel, e.g. 64x64 needs at least 16384 bytes. Extra trailing bytes are
        // copied into the buffer but not read by the upload.
        require(pixels.size >= width * height * 4) { "Pixel data too small" }

        val glId = genTextures()
        bindTexture(GL_TEXTURE_2D, glId)

        // Set filtering
        val minFilter = when {
            // With mipmaps and NEAREST filtering the min filter is plain GL_NEAREST, so the
            // generated levels are not sampled.
            options.generateMipmaps -> if (options.filtering == FilterMode.LINEAR) GL_LINEAR_MIPMAP_LINEAR else GL_NEAREST
            options.filtering == FilterMode.LINEAR -> GL_LINEAR
            else -> GL_NEAREST
        }
        val magFilter = if (options.filtering == FilterMode.LINEAR) GL_LINEAR else GL_NEAREST
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter)

        // Set wrap mode
        val wrap = when (options.wrapMode) {
            WrapMode.REPEAT -> GL_REPEAT
            WrapMode.CLAMP -> GL_CLAMP_TO_EDGE
        }
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap)

        // Upload pixel data
        val buffer = MemoryUtil.memAlloc(pixels.size)
        try {
            // flip() sets the limit to the copied length and the position to 0, so the upload
            // reads from the start of the data.
            buffer.put(pixels).flip()

            // Upload texture data with sized internal format
            texImage2D(
                GL_TEXTURE_2D,
                0,
                GL_RGBA8,  // 32-bit sized internal format
                width,
                height,
                0,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                buffer
            )
        } finally {
            // The native copy is freed right after the upload, even if it throws, so nothing
            // off-heap outlives this call.
            MemoryUtil.memFree(buffer)
        }

        // Generate mipmaps if requested
        if (options.generateMipmaps) {
            generateMipmap(GL_TEXTURE_2D)
        }

        // Leaves unit state at 0 and records that in boundTextures for the active unit.
        bindTexture(GL_TEXTURE_2D, 0)
        boundTextures[activeUnit] = 0

        // Register texture
        val handle = nextTextureId++
        textures[handle] = ManagedTexture(
            handle = handle,
            glId = glId,
            width = width,
            height = height,
            hasMipmaps = options.generateMipmaps
        )

        return handle
    }

    /**
     * Create a texture from a native ByteBuffer.
     */
    fun createTexture(
        width: Int,
        height: Int,
        pixels: java.nio.ByteBuffer,
        options: TextureOptions = TextureOptions()
    ): Int {
        // No size check here: the buffer's readable bytes from its current position must cover
        // width*height*4.
        val glId = genTextures()
        bindTexture(GL_TEXTURE_2D, glId)

        val minFilter = when {
            options.generateMipmaps -> if (options.filtering == FilterMode.LINEAR) GL_LINEAR_MIPMAP_LINEAR else GL_NEAREST
            options.filtering == FilterMode.LINEAR -> GL_LINEAR
            else -> GL_NEAREST
        }
        val magFilter = if (options.filtering == FilterMode.LINEAR) GL_LINEAR else GL_NEAREST
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter)

        val wrap = when (options.wrapMode) {
            WrapMode.REPEAT -> GL_REPEAT
            WrapMode.CLAMP -> GL_CLAMP_TO_EDGE
        }
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap)

        // Use sized internal format
        texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels)

        if (options.generateMipmaps) {
            generateMipmap(GL_TEXTURE_2D)
        }

        bindTexture(GL_TEXTURE_2D, 0)
        boundTextures[activeUnit] = 0

        val handle = nextTextureId++
        textures[handle] = ManagedTexture(
            handle = handle,
            glId = glId,
            width = width,
            height = height,
            hasMipmaps = options.generateMipmaps
        )
        return handle
    }

    /**
     * Create an empty texture for use as a render target.
     */
    fun createRenderTexture(
        width: Int,
        height: Int,
        options: TextureOptions = TextureOptions()
    ): Int {
        val glId = genTextures()
        bindTexture(GL_TEXTURE_2D, glId)

        // Render targets never get mipmaps, so the min filter has no mipmap variant and matches
        // the mag filter.
        val minFilter = if (options.filtering == FilterMode.LINEAR) GL_LINEAR else GL_NEAREST
        val magFilter = minFilter

        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

        // Create empty texture with sized internal format
        texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null as java.nio.ByteBuffer?)

        bindTexture(GL_TEXTURE_2D, 0)
        boundTextures[activeUnit] = 0

        val handle = nextTextureId++
        textures[handle] = ManagedTexture(
            handle = handle,
            glId = glId,
            width = width,
            height = height,
            hasMipmaps = false,
            isRenderTarget = true
        )

        return handle
    }

    /**
     * Register an existing OpenGL texture.
     */
    fun registerExistingTexture(glId: Int, width: Int, height: Int, name: String? = null): Int {
        // Handles come from the same counter as created textures and start at 1, so 0 always means
        // "no texture".
        val handle = nextTextureId++
        textures[handle] = ManagedTexture(
            handle = handle,
            glId = glId,
            width = width,
            height = height,
            hasMipmaps = false,
            isExternal = true
        )

        if (name != null) {
            // A repeated name overwrites the earlier mapping; the earlier handle stays registered.
            texturesByName[name] = handle
        }

        return handle
    }

    /**
     * Update texture region (partial update).
     */
    fun updateTexture(
        handle: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        pixels: java.nio.ByteBuffer
    ) {
        // Unknown handles are ignored silently. The texture is left bound afterwards and
        // boundTextures records it for the active unit.
        val texture = textures[handle] ?: return
        bindTexture(GL_TEXTURE_2D, texture.glId)
        boundTextures[activeUnit] = handle
        texSubImage2D(GL_TEXTURE_2D, 0, x, y, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
    }

    /**
     * Bind a texture to a texture unit.
     *
     * @param handle Texture handle
     * @param unit Texture unit (0-15)
     */
    fun bind(handle: Int, unit: Int = 0) {
        // The cache is keyed by handle, not GL id; a unit index outside 0..15 throws here before
        // any GL call.
        if (boundTextures[unit] == handle) return

        // Only switches the active unit when it differs, so callers binding repeatedly on one unit
        // pay no extra activeTexture call.
        if (activeUnit != unit) {
            activeTexture(GL_TEXTURE0 + unit)
            activeUnit = unit
        }

        // Handle 0 and handles no longer in the map both bind GL texture 0, so a stale handle
        // unbinds the unit instead of failing.
        val glId = if (handle == 0) 0 else textures[handle]?.glId ?: 0
        bindTexture(GL_TEXTURE_2D, glId)
        boundTextures[unit] = handle
    }

    /**
     * Get OpenGL texture ID for a handle.
     */
    fun getGLId(handle: Int): Int = textures[handle]?.glId ?: 0

    /**
     * Get managed texture information.
     */
    fun getTexture(handle: Int): ManagedTexture? = textures[handle]

    /**
     * Get texture by name.
     */
    fun getTextureByName(name: String): Int = texturesByName[name] ?: 0

    /**
     * Delete a texture.
     */
    fun deleteTexture(handle: Int) {
        val texture = textures.remove(handle) ?: return

        // Remove from bound textures
        for (unit in boundTextures.indices) {
            if (boundTextures[unit] == handle) {
                // Rebinding 0 here keeps the bind cache from pointing at a deleted handle; handles
                // are never reused, so a stale entry would otherwise never match again.
                bind(0, unit)
            }
        }

        // External textures are owned elsewhere: only the map entry is dropped and the GL object
        // is left alive. Any name mapping to this handle stays in texturesByName.
        if (!texture.isExternal) {
            deleteTextures(texture.glId)
        }
    }

    /**
     * Delete all textures.
     */
    fun deleteAll() {
        // Unbind all
        for (unit in boundTextures.indices) {
            // Unbinding goes through bind() so the active-unit and bind caches stay consistent
            // with GL.
            if (boundTextures[unit] != 0) {
                bind(0, unit)
            }
        }

        // Delete all OpenGL textures (except external ones)
        textures.values.filter { !it.isExternal }.forEach { texture ->
            deleteTextures(texture.glId)
        }

        // Handles keep counting up after a clear, so handles from before deleteAll never alias new
        // textures.
        textures.clear()
        texturesByName.clear()
    }

    /**
     * Get memory statistics.
     */
    fun getStats(): TextureStats {
        var totalMemory = 0L
        for (tex in textures.values) {
            val bpp = 4 // RGBA8
            var size = tex.width.toLong() * tex.height * bpp
            if (tex.hasMipmaps) {
                // Mip levels add about a third of the base size, e.g. 256x256x4 = 262144 bytes
                // becomes about 348651.
                size = (size * 1.33).toLong() // Approximate mipmap overhead
            }
            totalMemory += size
        }

        return TextureStats(
            textureCount = textures.size,
            estimatedMemoryBytes = totalMemory
        )
    }
}
