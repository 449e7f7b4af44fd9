package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.scene.tile.TextureBlendedTile
import com.allabex.game.runetek5.toolkit.safemode.RasterizerSM
import com.allabex.game.runetek5.toolkit.safemode.ThreadResourceSM
import kotlin.jvm.JvmField

/**
 * Software-rendering ground that draws blended textured tiles by transforming each vertex with the
 * sixteen coefficients below.
 */
public class GroundSM : Ground() {
    @JvmField
    public val groundFunctionMask: Int = 0

    @JvmField
    public var blendedTexturedTiles: Array<Array<TextureBlendedTile?>>? = null

    /**
     * Each axis uses four coefficients: A multiplies world X, B the height, C world Z, and D is
     * the constant term.
     */
    @JvmField
    public var vertexXA: Float = 0.0f
    @JvmField
    public var vertexYA: Float = 0.0f
    @JvmField
    public var vertexZNearA: Float = 0.0f
    @JvmField
    public var vertexZFarA: Float = 0.0f
    @JvmField
    public var vertexXB: Float = 0.0f
    @JvmField
    public var vertexYB: Float = 0.0f
    @JvmField
    public var vertexZNearB: Float = 0.0f
    @JvmField
    public var vertexZFarB: Float = 0.0f
    @JvmField
    public var vertexXC: Float = 0.0f
    @JvmField
    public var vertexYC: Float = 0.0f
    @JvmField
    public var vertexZNearC: Float = 0.0f
    @JvmField
    public var vertexZFarC: Float = 0.0f
    @JvmField
    public var vertexXD: Float = 0.0f
    @JvmField
    public var vertexYD: Float = 0.0f
    @JvmField
    public var vertexZNearD: Float = 0.0f
    @JvmField
    public var vertexZFarD: Float = 0.0f

    // Projects each vertex of the blended textured tile, applies fog and submits its faces to the rasterizer.
    public fun renderBlendedTexturesTile(
        x: Int,
        y: Int,
        hasWaterUpdate: Boolean,
        thread: ThreadResourceSM,
        rasterizer: RasterizerSM,
        perspectiveX: FloatArray,
        perspectiveY: FloatArray,
        perspectiveZ: FloatArray,
        perspectiveZB: FloatArray,
        floatsAlpha: FloatArray,
        tileFlags: Int
    ) {
        // blendedTexturedTiles must be assigned before rendering, or this throws.
        val blendedTexturedTile = blendedTexturedTiles!![x][y]
        // A tile is drawn only when bit 0x2 of tileFlags is clear and a tile exists at (x, y).
        if ((tileFlags == 0 || (tileFlags and 0x2) == 0) && blendedTexturedTile != null) {
            for (verticeIndex in 0 until blendedTexturedTile.verticeCount) {
                // Tile-local offset plus the tile origin; with tileScale 7, x = 3 adds 384.
                val posX = blendedTexturedTile.positionX!![verticeIndex] + (x shl tileScale)
                val posZ0 = blendedTexturedTile.tileDrawHeight!![verticeIndex].toInt()
                var posZ = posZ0
                val posY = blendedTexturedTile.positionZ!![verticeIndex] + (y shl tileScale)
                val nearZ = vertexZNearD + vertexZNearA * posX + vertexZNearB * posZ + vertexZNearC * posY
                val farZ = vertexZFarD + vertexZFarA * posX + vertexZFarB * posZ + vertexZFarC * posY
                // One vertex failing this depth test abandons the whole tile, so none of its faces
                // are drawn.
                if (nearZ < -farZ) {
                    return
                }
                // The output arrays are reused between calls, so each vertex's fog factor is reset
                // before it may be set.
                floatsAlpha[verticeIndex] = 0.0f
                if (hasWaterUpdate) {
                    var dist = nearZ - thread.fogStartDistance
                    if (dist > 0.0f) {
                        // The fog factor is clamped to 0..1; with start 1000 and range 500, nearZ
                        // 1250 gives 0.5.
                        dist = Math.min(dist / thread.fogRange, 1.0f)
                        floatsAlpha[verticeIndex] = dist
                        val alpha1 = (blendedTexturedTile.alpha!![verticeIndex] * dist).toInt()
                        if (alpha1 > 0) {
                            // The height is lowered by the vertex alpha times the fog factor, e.g.
                            // 40 * 0.5 lowers it by 20; it is never raised.
                            posZ -= alpha1
                        }
                    }
                } else if (thread.fogEnabled) {
                    val dist = nearZ - thread.fogStartDistance
                    if (dist > 0.0f) {
                        floatsAlpha[verticeIndex] = Math.min(dist / thread.fogRange, 1.0f)
                    }
                }
                val viewX = vertexXD + vertexXA * posX + vertexXB * posZ + vertexXC * posY
                val viewY = vertexYD + vertexYA * posX + vertexYB * posZ + vertexYC * posY
                // Perspective divide by farZ around the rasterizer centre.
                perspectiveX[verticeIndex] = rasterizer.centerX + rasterizer.offsetX * viewX / farZ
                perspectiveY[verticeIndex] = rasterizer.centerY + rasterizer.offsetY * viewY / farZ
                perspectiveZ[verticeIndex] = rasterizer.depthRangeNear + rasterizer.depthRangeFar * nearZ / farZ
                perspectiveZB[verticeIndex] = farZ
            }

            val tileUnitsF = tileUnits.toFloat()
            for (face in 0 until blendedTexturedTile.faceCount) {
                // Faces read consecutive vertex triples, so verticeCount must be at least
                // faceCount * 3.
                val indexA = face * 3
                val indexB = indexA + 1
                val indexC = indexB + 1
                val xA = perspectiveX[indexA]
                val xB = perspectiveX[indexB]
                val xC = perspectiveX[indexC]
                val yA = perspectiveY[indexA]
                val yB = perspectiveY[indexB]
                val yC = perspectiveY[indexC]
                // A positive cross product selects one winding; faces wound the other way are
                // skipped.
                if ((xA - xB) * (yC - yB) - (yA - yB) * (xC - xB) > 0.0f) {
                    // Edge clipping is enabled only when a vertex lies outside 0..clipWidth
                    // horizontally.
                    rasterizer.clipEdges = xA < 0.0f || xB < 0.0f || xC < 0.0f || xA > rasterizer.clipWidth || xB > rasterizer.clipWidth || xC > rasterizer.clipWidth
                    // The face is skipped only when all three vertices are fully fogged, each at
                    // 1.0.
                    if (floatsAlpha[indexA] + floatsAlpha[indexB] + floatsAlpha[indexC] < 3.0f) {
                        val scaledX = x shl tileScale
                        val scaledY = y shl tileScale
                        val colors = blendedTexturedTile.colors!!
                        // When the low 24 colour bits are zero, the face is drawn flat in the fog
                        // colour instead.
                        if ((colors[indexA] and 0xFFFFFF) != 0) {
                            val materialIdA = blendedTexturedTile.materialId!![indexA]
                            // The single-material path requires the same material and texture
                            // scale at all three vertices; otherwise the multi-material path is
                            // used.
                            if (materialIdA == blendedTexturedTile.materialId!![indexB] && materialIdA == blendedTexturedTile.materialId!![indexC]) {
                                val textureScaleA = blendedTexturedTile.textureScale!![indexA]
                                if (textureScaleA == blendedTexturedTile.textureScale!![indexB] && textureScaleA == blendedTexturedTile.textureScale!![indexC]) {
                                    val nearA = perspectiveZ[indexA]
                                    val nearB = perspectiveZ[indexB]
                                    val nearC = perspectiveZ[indexC]
                                    val farA = perspectiveZB[indexA]
                                    val farB = perspectiveZB[indexB]
                                    val farC = perspectiveZB[indexC]
                                    // Texture coordinates are the world position divided by the
                                    // shared texture scale.
                                    val uA = (blendedTexturedTile.positionX!![indexA] + scaledX).toFloat() / blendedTexturedTile.textureScale!![indexA]
                                    val uB = (blendedTexturedTile.positionX!![indexB] + scaledX).toFloat() / blendedTexturedTile.textureScale!![indexB]
                                    val uC = (blendedTexturedTile.positionX!![indexC] + scaledX).toFloat() / blendedTexturedTile.textureScale!![indexC]
                                    val vA = (blendedTexturedTile.positionZ!![indexA] + scaledY).toFloat() / blendedTexturedTile.textureScale!![indexA]
                                    val vB = (blendedTexturedTile.positionZ!![indexB] + scaledY).toFloat() / blendedTexturedTile.textureScale!![indexB]
                                    val vC = (blendedTexturedTile.positionZ!![indexC] + scaledY).toFloat() / blendedTexturedTile.textureScale!![indexC]
                                    val colorA = colors[indexA]
                                    val colorB = colors[indexB]
                                    val colorC = colors[indexC]
                                    val fogColor = thread.fogColor
                                    // Fog factors become 0..255 alpha values.
                                    val alphaA = floatsAlpha[indexA] * 255.0f
                                    val alphaB = floatsAlpha[indexB] * 255.0f
                                    val alphaC = floatsAlpha[indexC] * 255.0f
                                    rasterizer.drawMaterializedTriangle(
                                        true, true, false, yA, yB, yC, xA, xB, xC, nearA, nearB, nearC, farA, farB, farC, uA, uB, uC, vA, vB, vC, colorA, colorB, colorC,
                                        fogColor,
                                        alphaA, alphaB, alphaC, blendedTexturedTile.materialId!![indexA]
                                    )
                                    // Skips the multi-material draw below.
                                    continue
                                }
                            }
                            val nearA = perspectiveZ[indexA]
                            val nearB = perspectiveZ[indexB]
                            val nearC = perspectiveZ[indexC]
                            val farA = perspectiveZB[indexA]
                            val farB = perspectiveZB[indexB]
                            val farC = perspectiveZB[indexC]
                            // Here coordinates are in tile units, and each vertex passes tileUnits
                            // / textureScale so the rasterizer can rescale per material; for
                            // example 512 / 128 gives 4.
                            val uA = (blendedTexturedTile.positionX!![indexA] + scaledX).toFloat() / tileUnitsF
                            val uB = (blendedTexturedTile.positionX!![indexB] + scaledX).toFloat() / tileUnitsF
                            val uC = (blendedTexturedTile.positionX!![indexC] + scaledX).toFloat() / tileUnitsF
                            val vA = (blendedTexturedTile.positionZ!![indexA] + scaledY).toFloat() / tileUnitsF
                            val vB = (blendedTexturedTile.positionZ!![indexB] + scaledY).toFloat() / tileUnitsF
                            val vC = (blendedTexturedTile.positionZ!![indexC] + scaledY).toFloat() / tileUnitsF
                            val colorA = colors[indexA]
                            val colorB = colors[indexB]
                            val colorC = colors[indexC]
                            val fogColor = thread.fogColor
                            val alphaA = floatsAlpha[indexA] * 255.0f
                            val alphaB = floatsAlpha[indexB] * 255.0f
                            val alphaC = floatsAlpha[indexC] * 255.0f
                            val materialA = blendedTexturedTile.materialId!![indexA]
                            val scaleA = tileUnitsF / blendedTexturedTile.textureScale!![indexA]
                            val materialB = blendedTexturedTile.materialId!![indexB]
                            val scaleB = tileUnitsF / blendedTexturedTile.textureScale!![indexB]
                            val materialC = blendedTexturedTile.materialId!![indexC]
                            rasterizer.drawMultiMaterializedTriangle(yA, yB, yC, xA, xB, xC, nearA, nearB, nearC, farA, farB, farC, uA, uB, uC, vA, vB, vC, colorA, colorB, colorC, fogColor, alphaA, alphaB, alphaC, materialA, scaleA, materialB, scaleB, materialC, tileUnitsF / blendedTexturedTile.textureScale!![indexC])
                        }
                    } else {
                        rasterizer.drawFlatTriangle(true, true, false, yA, yB, yC, xA, xB, xC, perspectiveZ[indexA], perspectiveZ[indexB], perspectiveZ[indexC], thread.fogColor)
                    }
                }
            }
        }
    }

    /**
     * True only when bit 0x8 of groundFunctionMask is set and effectId is 4, 8 or 9.
     */
    public fun flagMatch(effectId: Int): Boolean {
        return ((groundFunctionMask and 0x8) != 0) && (effectId == 4 || effectId == 8 || effectId == 9)
    }
}
