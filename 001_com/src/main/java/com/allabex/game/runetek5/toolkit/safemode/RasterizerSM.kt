package com.allabex.game.runetek5.toolkit.safemode

import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.utils.ColorUtil

/**
 * Scanline triangle rasterizer of the safe-mode toolkit. Triangles arrive in screen space relative
 * to the clip rectangle's top-left corner (y before x, as the callers pass them), with a depth per
 * vertex where smaller is nearer. Pixels go into the toolkit's colour buffer, depth into its depth
 * buffer when the thread's zbuffering is on.
 */
class RasterizerSM(@JvmField val toolkit: SafeModeToolkit, @JvmField val thread: ThreadResourceSM) {
    /**
     * Width and height of the clip rectangle, as passed to setViewport. This class's spans clamp
     * to the toolkit's clip bounds rather than to these.
     */
    @JvmField var clipWidth = 0
    @JvmField var clipHeight = 0
    @JvmField var offsetX = 0f
    @JvmField var offsetY = 0f
    @JvmField var centerX = 0f
    @JvmField var centerY = 0f
    /**
     * Near and far of the depth range, both starting at 0.5.
     */
    @JvmField var depthRangeNear = 0.5f
    @JvmField var depthRangeFar = 0.5f
    /** 0 draws opaque; 1..255 is the transparency mixed in from the destination. */
    @JvmField var blendingAlpha = 0
    /** Set when a vertex lies outside 0..clipWidth, so spans are clamped to the clip. */
    @JvmField var clipEdges = false
    @JvmField var smoothEdges = true
    /** Alpha blending by each colour's own top byte. */
    @JvmField var blending = false

    // Per-draw state of the span filler
    private var drawFront = true
    private var drawBack = true
    private var transparent = false
    private var mode = 0
    private var flatColor = 0
    private var fogColor = 0
    /**
     * Held only for one draw. The material methods clear these after rasterize returns, so no
     * texture stays referenced between draws.
     */
    private var texture0: IntArray? = null
    private var texture1: IntArray? = null
    private var texture2: IntArray? = null
    /**
     * Must be a power of two, because sample wraps coordinates with a size - 1 mask.
     */
    private var textureSize = 0
    private var scale0 = 1f
    private var scale1 = 1f
    private var scale2 = 1f

    /**
     * Loads the viewport of the toolkit: the centre and half extents of the projection and the
     * clip rectangle width and height.
     */
    fun setViewport(centerX: Float, centerY: Float, halfWidth: Float, halfHeight: Float, clipWidth: Int, clipHeight: Int) {
        this.centerX = centerX
        this.centerY = centerY
        this.offsetX = halfWidth
        this.offsetY = halfHeight
        this.clipWidth = clipWidth
        this.clipHeight = clipHeight
    }

    /** Gouraud-shaded triangle with RGB vertex colours. */
    fun drawTriangle(
        frontfaceCull: Boolean, backfaceCull: Boolean, transparent: Boolean,
        yA: Float, yB: Float, yC: Float, xA: Float, xB: Float, xC: Float,
        zA: Float, zB: Float, zC: Float, colorA: Int, colorB: Int, colorC: Int,
    ) {
        setFaces(frontfaceCull, backfaceCull, transparent)
        mode = MODE_GOURAUD
        // The w of 1 and the zero u, v and fog leave the texture and fog terms idle in Gouraud
        // mode.
        rasterize(
            xA, yA, zA, 1f, 0f, 0f, colorA, 0f,
            xB, yB, zB, 1f, 0f, 0f, colorB, 0f,
            xC, yC, zC, 1f, 0f, 0f, colorC, 0f,
        )
    }

    /** Gouraud-shaded triangle whose vertex colours are 16-bit HSL. */
    fun drawShadedTriangle(
        frontfaceCull: Boolean, backfaceCull: Boolean, transparent: Boolean,
        yA: Float, yB: Float, yC: Float, xA: Float, xB: Float, xC: Float,
        zA: Float, zB: Float, zC: Float, hslA: Int, hslB: Int, hslC: Int,
    ) {
        drawTriangle(frontfaceCull, backfaceCull, transparent, yA, yB, yC, xA, xB, xC, zA, zB, zC, hslToRgb(hslA), hslToRgb(hslB), hslToRgb(hslC))
    }

    /** Single-colour triangle. */
    fun drawFlatTriangle(
        frontfaceCull: Boolean, backfaceCull: Boolean, transparent: Boolean,
        yA: Float, yB: Float, yC: Float, xA: Float, xB: Float, xC: Float,
        zA: Float, zB: Float, zC: Float, color: Int,
    ) {
        setFaces(frontfaceCull, backfaceCull, transparent)
        mode = MODE_FLAT
        flatColor = color
        rasterize(
            xA, yA, zA, 1f, 0f, 0f, color, 0f,
            xB, yB, zB, 1f, 0f, 0f, color, 0f,
            xC, yC, zC, 1f, 0f, 0f, color, 0f,
        )
    }

    /**
     * Textured triangle: the material's texels (perspective-correct by the per-vertex far depth),
     * modulated by the vertex colours and mixed toward fogColor by the per-vertex fog alpha
     * (0..255). Falls back to Gouraud shading when the material has no pixels.
     */
    fun drawMaterializedTriangle(
        frontfaceCull: Boolean, backfaceCull: Boolean, transparent: Boolean,
        yA: Float, yB: Float, yC: Float, xA: Float, xB: Float, xC: Float,
        zA: Float, zB: Float, zC: Float, wA: Float, wB: Float, wC: Float,
        uA: Float, uB: Float, uC: Float, vA: Float, vB: Float, vC: Float,
        colorA: Int, colorB: Int, colorC: Int, fogColor: Int, fogA: Float, fogB: Float, fogC: Float,
        materialId: Int,
    ) {
        setFaces(frontfaceCull, backfaceCull, transparent)
        this.fogColor = fogColor
        // -1 means no material. Such faces, and materials with no pixels, are drawn in
        // Gouraud-plus-fog mode instead.
        val texture = if (materialId == -1) null else toolkit.getMaterialPixels(materialId)
        if (texture == null) {
            mode = MODE_GOURAUD_FOG
        } else {
            mode = MODE_TEXTURED
            texture0 = texture
            textureSize = toolkit.textureSize
            scale0 = 1f
        }
        rasterize(
            xA, yA, zA, wA, uA, vA, colorA, fogA,
            xB, yB, zB, wB, uB, vB, colorB, fogB,
            xC, yC, zC, wC, uC, vC, colorC, fogC,
        )
        texture0 = null
    }

    /**
     * Triangle whose three corners each carry their own material, blended across the face by the
     * corners' weights; each material's coordinates are scaled by its own scale.
     */
    fun drawMultiMaterializedTriangle(
        yA: Float, yB: Float, yC: Float, xA: Float, xB: Float, xC: Float,
        zA: Float, zB: Float, zC: Float, wA: Float, wB: Float, wC: Float,
        uA: Float, uB: Float, uC: Float, vA: Float, vB: Float, vC: Float,
        colorA: Int, colorB: Int, colorC: Int, fogColor: Int, fogA: Float, fogB: Float, fogC: Float,
        materialA: Int, scaleA: Float, materialB: Int, scaleB: Float, materialC: Int, scaleC: Float,
    ) {
        // Both windings are drawn and nothing is transparent; these faces have no culling flags.
        setFaces(true, true, false)
        this.fogColor = fogColor
        texture0 = if (materialA == -1) null else toolkit.getMaterialPixels(materialA)
        texture1 = if (materialB == -1) null else toolkit.getMaterialPixels(materialB)
        texture2 = if (materialC == -1) null else toolkit.getMaterialPixels(materialC)
        // All three corners need pixels. If any is missing, the whole face is drawn with vertex
        // colours and fog.
        if (texture0 == null || texture1 == null || texture2 == null) {
            mode = MODE_GOURAUD_FOG
        } else {
            mode = MODE_MULTI_TEXTURED
            textureSize = toolkit.textureSize
            scale0 = scaleA
            scale1 = scaleB
            scale2 = scaleC
        }
        rasterize(
            xA, yA, zA, wA, uA, vA, colorA, fogA,
            xB, yB, zB, wB, uB, vB, colorB, fogB,
            xC, yC, zC, wC, uC, vC, colorC, fogC,
        )
        texture0 = null
        texture1 = null
        texture2 = null
    }

    /**
     * Shaded triangle whose vertex colours are 16-bit HSL passed as floats: the HSL value itself
     * is interpolated (the corners share hue and saturation, so this runs the lightness) and each
     * pixel is looked up in the HSL table.
     */
    fun drawShadedTriangle(
        frontfaceCull: Boolean, backfaceCull: Boolean, transparent: Boolean,
        yA: Float, yB: Float, yC: Float, xA: Float, xB: Float, xC: Float,
        zA: Float, zB: Float, zC: Float, hslA: Float, hslB: Float, hslC: Float,
    ) {
        setFaces(frontfaceCull, backfaceCull, transparent)
        mode = MODE_HSL
        // The HSL value goes in the u slot, since no texture uses it in this mode. The vertex
        // colours stay 0 because rasterize builds the pixel from u.
        rasterize(
            xA, yA, zA, 1f, hslA, 0f, 0, 0f,
            xB, yB, zB, 1f, hslB, 0f, 0, 0f,
            xC, yC, zC, 1f, hslC, 0f, 0, 0f,
        )
    }

    /**
     * The first flag draws faces wound one way on screen, the second the other way; transparent
     * mixes each colour in by its own top byte.
     */
    private fun setFaces(front: Boolean, back: Boolean, transparent: Boolean) {
        drawFront = front
        drawBack = back
        this.transparent = transparent
    }

    private fun hslToRgb(hsl: Int): Int {
        // With no HSL table loaded, the HSL value itself is drawn as the colour. The 0xffff mask
        // keeps the index within 16 bits.
        val table = ColorUtil.getHslToRgb() ?: return hsl
        return table[hsl and 0xffff]
    }

    /**
     * Walks the triangle with barycentric weights over its bounding box, clipped to the clip
     * rectangle, interpolating depth, colour, fog and (1/w-corrected) texture coordinates.
     */
    private fun rasterize(
        x0: Float, y0: Float, z0: Float, w0: Float, u0: Float, v0: Float, c0: Int, f0: Float,
        x1: Float, y1: Float, z1: Float, w1: Float, u1: Float, v1: Float, c1: Int, f1: Float,
        x2: Float, y2: Float, z2: Float, w2: Float, u2: Float, v2: Float, c2: Int, f2: Float,
    ) {
        val colourBuffer = toolkit.colourBuffer ?: return
        val depthBuffer = toolkit.depthBuffer
        // Twice the signed area. Its sign gives the winding on screen. A zero or NaN area is a
        // degenerate or broken triangle, and it is dropped before any division by it.
        val area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)
        if (area == 0f || area.isNaN()) {
            return
        }
        if ((area > 0f && !drawFront) || (area < 0f && !drawBack)) {
            return
        }
        val stride = toolkit.viewportWidth
        val baseX = toolkit.clipLeft
        val baseY = toolkit.clipTop
        val maxWidth = toolkit.clipRight - toolkit.clipLeft
        val maxHeight = toolkit.clipBottom - toolkit.clipTop
        // floor and ceil make the box cover every pixel the triangle touches. Clamping to 0 and to
        // the clip size - 1 then keeps every index inside the clip, so a triangle fully outside it
        // returns early.
        var minX = kotlin.math.floor(minOf(x0, x1, x2)).toInt()
        var maxX = kotlin.math.ceil(maxOf(x0, x1, x2)).toInt()
        var minY = kotlin.math.floor(minOf(y0, y1, y2)).toInt()
        var maxY = kotlin.math.ceil(maxOf(y0, y1, y2)).toInt()
        if (minX < 0) minX = 0
        if (minY < 0) minY = 0
        if (maxX > maxWidth - 1) maxX = maxWidth - 1
        if (maxY > maxHeight - 1) maxY = maxHeight - 1
        if (minX > maxX || minY > maxY) {
            return
        }
        val zbuffer = thread.zbuffering && depthBuffer != null
        val inverseArea = 1f / area
        val perspective = mode == MODE_TEXTURED || mode == MODE_MULTI_TEXTURED
        // Perspective weights are 1/w and apply only in the textured modes; a w of 0 counts as 1.
        // For example, at e0 = e1 = 0.5 with w0 = 1 and w1 = 3, p0 = 0.5 and p1 ≈ 0.167, so u
        // takes 75% from vertex 0.
        val q0 = if (perspective && w0 != 0f) 1f / w0 else 1f
        val q1 = if (perspective && w1 != 0f) 1f / w1 else 1f
        val q2 = if (perspective && w2 != 0f) 1f / w2 else 1f
        val alpha = blendingAlpha
        for (py in minY..maxY) {
            // Pixels are sampled at their centres.
            val sy = py + 0.5f
            // The buffers span the whole viewport, so positions relative to the clip are shifted
            // by its top-left corner and rows step by the viewport width.
            var rowIndex = (py + baseY) * stride + baseX
            for (px in minX..maxX) {
                val sx = px + 0.5f
                // Each weight is the edge function opposite its vertex, divided by the signed
                // area. Inside the triangle all three weights are >= 0 for either winding.
                val e0 = ((x1 - sx) * (y2 - sy) - (x2 - sx) * (y1 - sy)) * inverseArea
                val e1 = ((x2 - sx) * (y0 - sy) - (x0 - sx) * (y2 - sy)) * inverseArea
                val e2 = 1f - e0 - e1
                if (e0 < 0f || e1 < 0f || e2 < 0f) {
                    continue
                }
                val index = rowIndex + px
                val depth = e0 * z0 + e1 * z1 + e2 * z2
                // Smaller depth is nearer. An equal depth passes, so on a tie the later draw wins.
                if (zbuffer && depth > depthBuffer!![index]) {
                    continue
                }
                var color = when (mode) {
                    MODE_FLAT -> flatColor
                    MODE_GOURAUD -> mixColor(c0, c1, c2, e0, e1, e2)
                    MODE_HSL -> hslToRgb((e0 * u0 + e1 * u1 + e2 * u2).toInt())
                    MODE_GOURAUD_FOG -> fog(mixColor(c0, c1, c2, e0, e1, e2), e0 * f0 + e1 * f1 + e2 * f2)
                    else -> {
                        val p0 = e0 * q0
                        val p1 = e1 * q1
                        val p2 = e2 * q2
                        val sum = p0 + p1 + p2
                        val u = (p0 * u0 + p1 * u1 + p2 * u2) / sum
                        val v = (p0 * v0 + p1 * v1 + p2 * v2) / sum
                        val texel = if (mode == MODE_TEXTURED) {
                            sample(texture0!!, u, v)
                        } else {
                            mixColor(
                                sample(texture0!!, u * scale0, v * scale0),
                                sample(texture1!!, u * scale1, v * scale1),
                                sample(texture2!!, u * scale2, v * scale2),
                                e0, e1, e2,
                            )
                        }
                        // A fully zero texel, with no alpha and black, is a hole in a single
                        // texture. It leaves both colour and depth untouched.
                        if (texel ushr 24 == 0 && mode == MODE_TEXTURED && (texel and 0xffffff) == 0) {
                            continue
                        }
                        fog(modulate(texel, mixColor(c0, c1, c2, e0, e1, e2)), e0 * f0 + e1 * f1 + e2 * f2)
                    }
                }
                // A global blendingAlpha overrides per-colour transparency.
                if (alpha in 1..255) {
                    color = ColorUtil.blendColorsWithAlpha(color, colourBuffer[index], alpha)
                } else if (blending || transparent) {
                    // Only flat colours keep a top byte; mixColor and modulate return RGB alone.
                    // Every other mode mixes with a fixed weight of 255.
                    val a = if (mode == MODE_FLAT) color ushr 24 else 255
                    color = ColorUtil.blendColorsWithAlpha(colourBuffer[index], color, a)
                }
                // The stored pixel always has its top byte set.
                colourBuffer[index] = color or -16777216
                if (zbuffer) {
                    depthBuffer!![index] = depth
                }
            }
        }
    }

    private fun sample(texture: IntArray, u: Float, v: Float): Int {
        val size = textureSize
        // Truncation followed by the mask wraps the coordinates, including negative ones, into
        // 0..size - 1.
        val tu = (u * size).toInt() and (size - 1)
        val tv = (v * size).toInt() and (size - 1)
        return texture[tv * size + tu]
    }

    private fun fog(color: Int, amount: Float): Int {
        // Zero or negative fog leaves the colour as it is. Larger amounts are truncated and capped
        // at 255, so 300 mixes the same as 255.
        if (amount <= 0f) {
            return color
        }
        return ColorUtil.blendColorsWithAlpha(color, fogColor, amount.toInt().coerceIn(0, 255))
    }

    companion object {
        private const val MODE_FLAT = 0
        private const val MODE_GOURAUD = 1
        private const val MODE_GOURAUD_FOG = 2
        private const val MODE_TEXTURED = 3
        private const val MODE_MULTI_TEXTURED = 4
        private const val MODE_HSL = 5

        @JvmStatic
        fun mixColor(c0: Int, c1: Int, c2: Int, e0: Float, e1: Float, e2: Float): Int {
            val r = ((c0 shr 16 and 0xff) * e0 + (c1 shr 16 and 0xff) * e1 + (c2 shr 16 and 0xff) * e2).toInt().coerceIn(0, 255)
            val g = ((c0 shr 8 and 0xff) * e0 + (c1 shr 8 and 0xff) * e1 + (c2 shr 8 and 0xff) * e2).toInt().coerceIn(0, 255)
            val b = ((c0 and 0xff) * e0 + (c1 and 0xff) * e1 + (c2 and 0xff) * e2).toInt().coerceIn(0, 255)
            return (r shl 16) or (g shl 8) or b
        }

        /** Multiplies two RGB colours channel by channel (255 x 255 = 255). */
        @JvmStatic
        fun modulate(a: Int, b: Int): Int {
            // Dividing by 255 makes white the identity. For example, 128 x 128 / 255 = 64.
            val r = (a shr 16 and 0xff) * (b shr 16 and 0xff) / 255
            val g = (a shr 8 and 0xff) * (b shr 8 and 0xff) / 255
            val bl = (a and 0xff) * (b and 0xff) / 255
            return (r shl 16) or (g shl 8) or bl
        }
    }
}
