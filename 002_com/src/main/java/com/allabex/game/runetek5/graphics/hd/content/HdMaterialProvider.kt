package com.allabex.game.runetek5.graphics.hd.content

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import java.awt.AlphaComposite
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.sqrt

/**
 * A MaterialProvider that serves custom materials from [content] and can replace the game's own textures with the pack's files, delegating everything
 * else to [game].
 */
class HdMaterialProvider(private val game: MaterialProvider?) : MaterialProvider {
    /** Runtime material content; null until content is set. */
    var content: HdContent? = null

    /**
     * Built once per custom id and handed out again on later calls, so every caller shares the
     * same MaterialType object.
     */
    private val metrics = HashMap<Int, MaterialType>()
    /**
     * Null values are stored on purpose: a missing or unreadable file is remembered and not read
     * again.
     */
    private val images = HashMap<Int, BufferedImage?>()
    private var contentVersion = -1

    private fun image(id: Int): BufferedImage? {
        val c = content ?: return null
        // A new content version throws away every decoded image, so a reloaded pack is read
        // afresh.
        if (c.version != contentVersion) {
            contentVersion = c.version
            images.clear()
        }
        // Checks for the key, not the value, so a cached null counts as a hit.
        if (id in images) return images[id]
        val definition = c.materials[id]
        val name = definition?.albedo
        val bytes = if (name != null) c.materialFile(id, name) else null
        val image = try {
            if (bytes != null) ImageIO.read(ByteArrayInputStream(bytes)) else null
        } catch (e: Exception) {
            System.err.println("634HD: cannot read material $id $name: $e")
            null
        }
        images[id] = image
        return image
    }

    override fun getMaterial(materialId: Int): MaterialType = when {
        materialId < CUSTOM_MATERIALS -> game?.getMaterial(materialId) ?: MaterialType()

        // A custom id without a readable file is an untextured material.
        image(materialId) == null -> MaterialType()
        // Custom materials are treated as large, repeating, mipmapped textures.
        else -> metrics.getOrPut(materialId) {
            MaterialType().apply {
                isSmall = false
                repeatS = true
                repeatT = true
                mipmapping = 1
            }
        }
    }

    override fun isCached(materialId: Int): Boolean =
        if (materialId < CUSTOM_MATERIALS) game?.isCached(materialId) ?: false else image(materialId) != null

    override fun getPixels(
        materialId: Int,
        brightness: Float,
        width: Int,
        height: Int,
        readReversed: Boolean,
    ): IntArray = when {
        materialId < CUSTOM_MATERIALS -> {
            // Game textures that are not replaced go to the game provider at the requested size.
            if (!fresh(materialId)) {
                game?.getPixels(materialId, brightness, width, height, readReversed)
            } else {
                // The game texture is fetched at its native size so the alpha mask is built from
                // real texels.
                val size = textureSize(materialId)
                replaced(
                    materialId, width, height,
                    game?.getPixels(materialId, brightness, size, size, readReversed),
                    size, readReversed,
                )
            }
        }
        else -> pixels(materialId, width, height)
    } ?: IntArray(width * height) // nothing to show: a blank (transparent) texture

    override fun getPixelsArgb(materialId: Int, width: Int, height: Int): IntArray = when {
        materialId < CUSTOM_MATERIALS -> {
            if (!fresh(materialId)) {
                game?.getPixelsArgb(materialId, width, height)
            } else {
                val size = textureSize(materialId)
                replaced(materialId, width, height, game?.getPixelsArgb(materialId, size, size), size, true)
            }
        }
        else -> pixels(materialId, width, height)
    } ?: IntArray(width * height)

    /**
     * Whether a custom file replaces this game material's own texture: only with the texture-replacements setting on and only when the pack gives the
     * material an albedo file.
     */
    fun fresh(materialId: Int): Boolean =
        materialId < CUSTOM_MATERIALS && HdSettings.textureReplacements && content?.materials?.get(materialId)?.albedo != null

    /**
     * Combines the custom material's colour with an alpha channel derived from the game texture's own alpha. Files with an alpha channel get a mask
     * scaled to the game texture's alpha statistics; files without one get the game texture's alpha resampled to the new size.
     */
    private fun replaced(
        materialId: Int, width: Int, height: Int,
        original: IntArray?, size: Int, flipped: Boolean,
    ): IntArray? {
        // Without the game texture there is no alpha to copy, so nothing is returned.
        original ?: return null
        // If the file cannot be read, the game texture is scaled to the requested size and returned.
        val fresh = pixels(materialId, width, height, keepAlpha = true)
            ?: return IntArray(width * height) { i -> original[(i / width * size / height) * size + (i % width) * size / width] }
        val hasAlpha = image(materialId)?.colorModel?.hasAlpha() == true
        val mask = if (hasAlpha) relativeMask(original, size, fresh) else mask(original, size, width)
        return IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            // Flipped output mirrors each row, and the colour is read from the mirrored index.
            val source = if (flipped) y * width + (width - 1 - x) else i
            // A relative mask lines up with the file's pixels and shares the flip; the upsampled
            // mask is read unflipped.
            val alpha = (mask[if (hasAlpha) source else i] + 0.5f).toInt().coerceIn(0, 255)
            (alpha shl 24) or (fresh[source] and 0xFFFFFF)
        }
    }

    /** Maps the file's alpha onto the game texture's alpha mean and standard deviation. */
    private fun relativeMask(pixels: IntArray, size: Int, fresh: IntArray): FloatArray {
        var sum = 0.0
        var squares = 0.0
        repeat(size * size) { i ->
            val a = pixels[i] ushr 24
            sum += a
            squares += a.toDouble() * a
        }
        val mean = sum / (size * size)
        // Clamped at zero because rounding can make the variance slightly negative.
        val sigma = sqrt(maxOf(0.0, squares / (size * size) - mean * mean))
        // An alpha of 128 maps to the mean; every 40 units away from it is one standard deviation.
        return FloatArray(fresh.size) { i -> (mean + ((fresh[i] ushr 24) - 128) * sigma / 40.0).toFloat() }
    }

    /**
     * Upsamples the game texture's alpha from size×size to width×width, refining over several passes so that each block's clamped average matches the
     * original texel.
     */
    private fun mask(pixels: IntArray, size: Int, width: Int): FloatArray {
        val target = FloatArray(size * size) { i -> (pixels[i] ushr 24).toFloat() }
        val out = FloatArray(width * width)
        val error = FloatArray(size * size)
        // Assumes width is a whole multiple of size; for example 256 over 64 gives 4×4 blocks.
        val block = width / size
        target.copyInto(error)
        for (pass in 0 until 6) {
            for (y in 0 until width) {
                // Each pass adds a bilinear sample of the remaining error, so later passes only
                // correct what is left.
                for (x in 0 until width) out[y * width + x] += sample(error, size, (x + 0.5f) / block, (y + 0.5f) / block)
            }
            // At one output pixel per texel or fewer, a single pass already matches the source.
            if (block <= 1) break
            for (ty in 0 until size) {
                for (tx in 0 until size) {
                    var sum = 0f
                    for (y in ty * block until (ty + 1) * block) {
                        for (x in tx * block until (tx + 1) * block) sum += out[y * width + x].coerceIn(0f, 255f)
                    }
                    // The error is measured after clamping to 0..255, so pixels that clamp push
                    // their neighbours to make up the difference.
                    error[ty * size + tx] = target[ty * size + tx] - sum / (block * block)
                }
            }
        }
        return out
    }

    /** The game texture's native size: 64 for small materials, else 128. */
    private fun textureSize(materialId: Int): Int = if (game?.getMaterial(materialId)?.isSmall == true) 64 else 128

    /** Bilinear sample of a wrapping size×size grid. */
    private fun sample(values: FloatArray, size: Int, sx: Float, sy: Float): Float {
        val x = sx - 0.5f
        val y = sy - 0.5f
        // Floor instead of truncation keeps the index right for negative coordinates near the
        // top-left edge.
        val ix = kotlin.math.floor(x.toDouble()).toInt()
        val iy = kotlin.math.floor(y.toDouble()).toInt()
        // floorMod wraps -1 to size-1, so the texture tiles at its edges.
        val x0 = Math.floorMod(ix, size)
        val y0 = Math.floorMod(iy, size)
        val x1 = (x0 + 1) % size
        val y1 = (y0 + 1) % size
        // The fraction comes from the unwrapped index, so it stays in 0..1.
        val fx = x - ix
        val fy = y - iy
        val top = values[y0 * size + x0] + (values[y0 * size + x1] - values[y0 * size + x0]) * fx
        val bottom = values[y1 * size + x0] + (values[y1 * size + x1] - values[y1 * size + x0]) * fx
        return top + (bottom - top) * fy
    }

    override fun getPixelsHdr(
        materialId: Int,
        width: Int,
        height: Int,
    ): FloatArray = when {
        materialId < CUSTOM_MATERIALS -> game?.getPixelsHdr(materialId, width, height)
        // Custom materials have no float output.
        else -> null
    } ?: FloatArray(width * height * 4)

    /**
     * Counts game textures only; custom materials are not included.
     */
    override fun getSize(): Int = game?.getSize() ?: 0

    override fun cycle() {
        game?.cycle()
    }

    private fun pixels(id: Int, width: Int, height: Int, keepAlpha: Boolean = false): IntArray? {
        val source = image(id) ?: return null
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Src copies the source alpha straight through, with no blending onto the empty target.
        g.composite = AlphaComposite.Src
        g.drawImage(source, 0, 0, width, height, null)
        g.dispose()
        val out = IntArray(width * height)
        scaled.getRGB(0, 0, width, height, out, 0, width)
        // Force full opacity unless the caller keeps alpha and the file actually has an alpha channel.
        if (!keepAlpha || !source.colorModel.hasAlpha()) {
            // Sets alpha to 255 and leaves the colour bits as they are.
            for (i in out.indices) out[i] = out[i] or (0xFF shl 24)
        }
        return out
    }

    companion object {
        /** Material ids from here on are custom materials served from the content; lower ids belong to the game. */
        const val CUSTOM_MATERIALS = 10_000
    }
}
