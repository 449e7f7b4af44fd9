package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.scene.tile.PlainTile
import com.allabex.game.runetek5.scene.tile.ShapedTile
import com.allabex.game.runetek5.toolkit.safemode.RasterizerSM
import com.allabex.game.runetek5.utils.ColorUtil
import kotlin.jvm.JvmField

/**
 * Holds the projected vertex fields and the routine that draws one block of
 * ground tiles, plain or shaped, into the rasterizer after culling tiles behind
 * the view and back-facing triangles.
 */
class GroundSM : Ground() {
    /**
     * Indexed [x][y]. A plain tile takes precedence, so this grid is read only where
     * scenePlainTiles holds null. It must be non-null when renderBlockTile reaches it, or the !!
     * throws.
     */
    @JvmField
    var scenePlainTiles: Array<Array<PlainTile?>>? = null

    @JvmField
    var sceneShapedTiles: Array<Array<ShapedTile?>>? = null

    /**
     * Each projected quantity is an affine function of a ground point: D + A * worldX + B * height
     * + C * worldY. The X, Y, ZNear and ZFar groups hold these four coefficients for screen X,
     * screen Y, the depth numerator and the perspective divisor.
     */
    @JvmField
    var vertexXA: Float = 0.0f

    @JvmField
    var vertexYA: Float = 0.0f

    @JvmField
    var vertexZNearA: Float = 0.0f

    /**
     * ZFar acts as w. Screen positions and depth are divided by it, and a vertex with ZNear <
     * -ZFar lies outside the near clip plane.
     */
    @JvmField
    var vertexZFarA: Float = 0.0f

    @JvmField
    var vertexXB: Float = 0.0f

    @JvmField
    var vertexYB: Float = 0.0f

    @JvmField
    var vertexZNearB: Float = 0.0f

    @JvmField
    var vertexZFarB: Float = 0.0f

    @JvmField
    var vertexXC: Float = 0.0f

    @JvmField
    var vertexYC: Float = 0.0f

    @JvmField
    var vertexZNearC: Float = 0.0f

    @JvmField
    var vertexZFarC: Float = 0.0f

    @JvmField
    var vertexXD: Float = 0.0f

    @JvmField
    var vertexYD: Float = 0.0f

    @JvmField
    var vertexZNearD: Float = 0.0f

    @JvmField
    var vertexZFarD: Float = 0.0f

    /**
     * Draws the ground at tile (x, y), plain or shaped. The four perspective arrays are
     * caller-owned scratch buffers that are overwritten. They must hold at least shapedTile.count
     * entries. A tileFlags of 0 disables filtering. Otherwise bit 0x1 hides tiles whose
     * functionMask has bit 4, and bit 0x2 hides those without it.
     */
    fun renderBlockTile(
        x: Int,
        y: Int,
        rasterizer: RasterizerSM,
        perspectiveX: FloatArray,
        perspectiveY: FloatArray,
        perspectiveZNear: FloatArray,
        perspectiveZFar: FloatArray,
        tileFlags: Int,
    ) {
        val plainTile: PlainTile? = scenePlainTiles!![x][y]
        if (plainTile != null) {
            // functionMask bit 2 makes the plain tile draw nothing. The shaped grid is not
            // consulted in that case either.
            if ((plainTile.functionMask and 2) == 0) {
                if (tileFlags != 0) {
                    if ((plainTile.functionMask and 4) != 0) {
                        if ((tileFlags and 0x1) != 0) {
                            return
                        }
                    } else if ((tileFlags and 0x2) != 0) {
                        return
                    }
                }
                // Corners are A=(xa,ya), B=(xb,ya), C=(xb,yb), D=(xa,yb). The colour names below
                // map A to south-west, B to south-east, C to north-east and D to north-west. For
                // example, tileUnits 128 and x = 2 give xa = 256 and xb = 384.
                val xa: Int = tileUnits * x
                val xb: Int = xa + tileUnits
                val ya: Int = y * tileUnits
                val yb: Int = ya + tileUnits
                var farZA: Float = 0.0f
                var farZB: Float = 0.0f
                var farZC: Float = 0.0f
                var farZD: Float = 0.0f
                var xA: Float = 0.0f
                var yA: Float = 0.0f
                var zA: Float = 0.0f
                var xB: Float = 0.0f
                var yB: Float = 0.0f
                var zB: Float = 0.0f
                var xC: Float = 0.0f
                var yC: Float = 0.0f
                var zC: Float = 0.0f
                var xD: Float = 0.0f
                var yD: Float = 0.0f
                var zD: Float = 0.0f
                if ((plainTile.functionMask and 1) != 0) {
                    // Flat tile: all four corners share the height of the north-west corner
                    val tileHeight: Float = tileHeights[x][y].toFloat()
                    // The height term is identical for all four corners, so it is computed once.
                    val heightZaDiffNear: Float = vertexZNearB * tileHeight
                    val heightZaDiffFar: Float = vertexZFarB * tileHeight
                    val nearZA: Float = vertexZNearD + vertexZNearA * xa + heightZaDiffNear + vertexZNearC * ya
                    farZA = vertexZFarD + vertexZFarA * xa + heightZaDiffFar + vertexZFarC * ya
                    // The whole tile is dropped if any single corner fails the near test; there is
                    // no partial clipping. All four corners are tested before any division, so no
                    // projection uses a w at or behind the near plane.
                    if (nearZA < -farZA) {
                        return
                    }
                    val nearZB: Float = vertexZNearD + vertexZNearA * xb + heightZaDiffNear + vertexZNearC * ya
                    farZB = vertexZFarD + vertexZFarA * xb + heightZaDiffFar + vertexZFarC * ya
                    if (nearZB < -farZB) {
                        return
                    }
                    val nearZC: Float = vertexZNearD + vertexZNearA * xb + heightZaDiffNear + vertexZNearC * yb
                    farZC = vertexZFarD + vertexZFarA * xb + heightZaDiffFar + vertexZFarC * yb
                    if (nearZC < -farZC) {
                        return
                    }
                    val nearZD: Float = vertexZNearD + vertexZNearA * xa + heightZaDiffNear + vertexZNearC * yb
                    farZD = vertexZFarD + vertexZFarA * xa + heightZaDiffFar + vertexZFarC * yb
                    if (nearZD < -farZD) {
                        return
                    }
                    val heightDiff2: Float = vertexXB * tileHeight
                    val heightDiff3: Float = vertexYB * tileHeight
                    val viewXA: Float = vertexXD + vertexXA * xa + heightDiff2 + vertexXC * ya
                    // Perspective divide: screen = centre + scale * view / w. Depth maps z / w
                    // into the rasterizer's depth range.
                    xA = rasterizer.centerX + rasterizer.offsetX * viewXA / farZA
                    val viewYA: Float = vertexYD + vertexYA * xa + heightDiff3 + vertexYC * ya
                    yA = rasterizer.centerY + rasterizer.offsetY * viewYA / farZA
                    zA = rasterizer.depthRangeNear + rasterizer.depthRangeFar * nearZA / farZA
                    val viewXB: Float = vertexXD + vertexXA * xb + heightDiff2 + vertexXC * ya
                    xB = rasterizer.centerX + rasterizer.offsetX * viewXB / farZB
                    val viewYB: Float = vertexYD + vertexYA * xb + heightDiff3 + vertexYC * ya
                    yB = rasterizer.centerY + rasterizer.offsetY * viewYB / farZB
                    zB = rasterizer.depthRangeNear + rasterizer.depthRangeFar * nearZB / farZB
                    val viewXC: Float = vertexXD + vertexXA * xb + heightDiff2 + vertexXC * yb
                    xC = rasterizer.centerX + rasterizer.offsetX * viewXC / farZC
                    val viewYC: Float = vertexYD + vertexYA * xb + heightDiff3 + vertexYC * yb
                    yC = rasterizer.centerY + rasterizer.offsetY * viewYC / farZC
                    zC = rasterizer.depthRangeNear + rasterizer.depthRangeFar * nearZC / farZC
                    val viewXD: Float = vertexXD + vertexXA * xa + heightDiff2 + vertexXC * yb
                    xD = rasterizer.centerX + rasterizer.offsetX * viewXD / farZD
                    val viewYD: Float = vertexYD + vertexYA * xa + heightDiff3 + vertexYC * yb
                    yD = rasterizer.centerY + rasterizer.offsetY * viewYD / farZD
                    zD = rasterizer.depthRangeNear + rasterizer.depthRangeFar * nearZD / farZD
                } else {
                    // Corner heights read x + 1 and y + 1, so tileHeights must extend one entry
                    // past the tile in both directions.
                    val h0: Int = tileHeights[x][y]
                    val h1: Int = tileHeights[x + 1][y]
                    val h2: Int = tileHeights[x + 1][y + 1]
                    val h3: Int = tileHeights[x][y + 1]
                    val z0: Float = vertexZNearD + vertexZNearA * xa + vertexZNearB * h0 + vertexZNearC * ya
                    farZA = vertexZFarD + vertexZFarA * xa + vertexZFarB * h0 + vertexZFarC * ya
                    if (z0 < -farZA) {
                        return
                    }
                    val z1: Float = vertexZNearD + vertexZNearA * xb + vertexZNearB * h1 + vertexZNearC * ya
                    farZB = vertexZFarD + vertexZFarA * xb + vertexZFarB * h1 + vertexZFarC * ya
                    if (z1 < -farZB) {
                        return
                    }
                    val z2: Float = vertexZNearD + vertexZNearA * xb + vertexZNearB * h2 + vertexZNearC * yb
                    farZC = vertexZFarD + vertexZFarA * xb + vertexZFarB * h2 + vertexZFarC * yb
                    if (z2 < -farZC) {
                        return
                    }
                    val z3: Float = vertexZNearD + vertexZNearA * xa + vertexZNearB * h3 + vertexZNearC * yb
                    farZD = vertexZFarD + vertexZFarA * xa + vertexZFarB * h3 + vertexZFarC * yb
                    if (z3 < -farZD) {
                        return
                    }
                    val x0: Float = vertexXD + vertexXA * xa + vertexXB * h0 + vertexXC * ya
                    xA = rasterizer.centerX + rasterizer.offsetX * x0 / farZA
                    val y0: Float = vertexYD + vertexYA * xa + vertexYB * h0 + vertexYC * ya
                    yA = rasterizer.centerY + rasterizer.offsetY * y0 / farZA
                    zA = rasterizer.depthRangeNear + rasterizer.depthRangeFar * z0 / farZA
                    val x1: Float = vertexXD + vertexXA * xb + vertexXB * h1 + vertexXC * ya
                    xB = rasterizer.centerX + rasterizer.offsetX * x1 / farZB
                    val y1: Float = vertexYD + vertexYA * xb + vertexYB * h1 + vertexYC * ya
                    yB = rasterizer.centerY + rasterizer.offsetY * y1 / farZB
                    zB = rasterizer.depthRangeNear + rasterizer.depthRangeFar * z1 / farZB
                    val x2: Float = vertexXD + vertexXA * xb + vertexXB * h2 + vertexXC * yb
                    xC = rasterizer.centerX + rasterizer.offsetX * x2 / farZC
                    val y2: Float = vertexYD + vertexYA * xb + vertexYB * h2 + vertexYC * yb
                    yC = rasterizer.centerY + rasterizer.offsetY * y2 / farZC
                    zC = rasterizer.depthRangeNear + rasterizer.depthRangeFar * z2 / farZC
                    val x3: Float = vertexXD + vertexXA * xa + vertexXB * h3 + vertexXC * yb
                    xD = rasterizer.centerX + rasterizer.offsetX * x3 / farZD
                    val y3: Float = vertexYD + vertexYA * xa + vertexYB * h3 + vertexYC * yb
                    yD = rasterizer.centerY + rasterizer.offsetY * y3 / farZD
                    zD = rasterizer.depthRangeNear + rasterizer.depthRangeFar * z3 / farZD
                }
                // This is the signed area of triangle C, D, B. Only a positive value is drawn, so
                // back-facing and zero-area triangles are skipped.
                val v: Float = (xC - xD) * (yB - yD) - (yC - yD) * (xB - xD)
                if (v > 0.0f) {
                    // clipEdges only reports horizontal overflow outside [0, clipWidth]. The
                    // vertical extent is not tested.
                    rasterizer.clipEdges =
                        xC < 0.0f ||
                        xD < 0.0f ||
                        xB < 0.0f ||
                        (xC > rasterizer.clipWidth) ||
                        (xD > rasterizer.clipWidth) ||
                        (xB > rasterizer.clipWidth)
                    // The textured path uses UVs equal to each corner's place in the tile:
                    // C=(1,1), D=(0,1), B=(1,0).
                    if (plainTile.materialId >= 0) {
                        // The low 16 bits of the colour index the HSV-to-RGB table. Only the 24
                        // RGB bits are kept, and -0x1000000 (0xFF000000) forces full alpha. For
                        // example, an entry of 0x00336699 becomes 0xFF336699.
                        val opaqueNE: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorNorthEast and 0xffff] and 0xffffff)
                        val opaqueNW: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorNorthWest and 0xffff] and 0xffffff)
                        val opaqueSE: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorSouthEast and 0xffff] and 0xffffff)
                        rasterizer.drawMaterializedTriangle(
                            true,
                            true,
                            false,
                            yC,
                            yD,
                            yB,
                            xC,
                            xD,
                            xB,
                            zC,
                            zD,
                            zB,
                            farZC,
                            farZD,
                            farZB,
                            1.0f,
                            0.0f,
                            1.0f,
                            1.0f,
                            1.0f,
                            0.0f,
                            opaqueNE,
                            opaqueNW,
                            opaqueSE,
                            0,
                            0.0f,
                            0.0f,
                            0.0f,
                            plainTile.materialId,
                        )
                    } else {
                        // The untextured path passes the raw 16-bit colour value as a float, not a
                        // converted RGB value.
                        rasterizer.drawShadedTriangle(
                            true,
                            true,
                            false,
                            yC,
                            yD,
                            yB,
                            xC,
                            xD,
                            xB,
                            zC,
                            zD,
                            zB,
                            (plainTile.colorNorthEast and 0xffff).toFloat(),
                            (plainTile.colorNorthWest and 0xffff).toFloat(),
                            (plainTile.colorSouthEast and 0xffff).toFloat(),
                        )
                    }
                }
                // Triangle A, B, D shares edge B-D with the first triangle, so the two together
                // cover the quad. Its UVs are A=(0,0), B=(1,0), D=(0,1). Each half is culled
                // independently.
                val v2: Float = (xA - xB) * (yD - yB) - (yA - yB) * (xD - xB)
                if (v2 > 0.0f) {
                    rasterizer.clipEdges = xA < 0.0f || xB < 0.0f || xD < 0.0f || (xA > rasterizer.clipWidth) || (xB > rasterizer.clipWidth) || (xD > rasterizer.clipWidth)
                    if (plainTile.materialId >= 0) {
                        val opaqueSW: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorSouthWest and 0xffff] and 0xffffff)
                        val opaqueSE: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorSouthEast and 0xffff] and 0xffffff)
                        val opaqueNW: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorNorthWest and 0xffff] and 0xffffff)
                        rasterizer.drawMaterializedTriangle(
                            true,
                            true,
                            false,
                            yA,
                            yB,
                            yD,
                            xA,
                            xB,
                            xD,
                            zA,
                            zB,
                            zD,
                            farZA,
                            farZB,
                            farZD,
                            0.0f,
                            1.0f,
                            1.0f,
                            0.0f,
                            0.0f,
                            1.0f,
                            opaqueSW,
                            opaqueSE,
                            opaqueNW,
                            0,
                            0.0f,
                            0.0f,
                            0.0f,
                            plainTile.materialId,
                        )
                    } else {
                        rasterizer.drawShadedTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, (plainTile.colorSouthWest and 0xffff).toFloat(), (plainTile.colorSouthEast and 0xffff).toFloat(), (plainTile.colorNorthWest and 0xffff).toFloat())
                    }
                }
            }
        } else {
            // Reached only when no plain tile exists here. Shaped tiles have no functionMask bit 2
            // skip; only the tileFlags filter applies.
            val shapedTile: ShapedTile? = sceneShapedTiles!![x][y]
            if (shapedTile != null) {
                if (tileFlags != 0) {
                    if ((shapedTile.functionMask and 4) != 0) {
                        if ((tileFlags and 0x1) != 0) {
                            return
                        }
                    } else if ((tileFlags and 0x2) != 0) {
                        return
                    }
                }
                // Vertex offsets are relative to the tile origin (x shl tileScale). For example,
                // with tileScale 7 and x = 3, an offset of 20 gives 404.
                val count = shapedTile.count
                for (vertexIndex in 0 until count) {
                    val ia: Int = shapedTile.offsetX!![vertexIndex] + (x shl tileScale)
                    val ja: Int = shapedTile.offsetY!![vertexIndex] + (y shl tileScale)
                    val tileHeight: Short = shapedTile.offsetZ!![vertexIndex]
                    val za: Float = vertexZNearD + vertexZNearA * ia + vertexZNearB * tileHeight + vertexZNearC * ja
                    val z2: Float = vertexZFarD + vertexZFarA * ia + vertexZFarB * tileHeight + vertexZFarC * ja
                    // This is the same near test, applied per vertex. Returning mid-loop leaves
                    // the perspective arrays partly written and draws no triangle of this tile.
                    if (za < -z2) {
                        return
                    }
                    val x2: Float = vertexXD + vertexXA * ia + vertexXB * tileHeight + vertexXC * ja
                    val y2: Float = vertexYD + vertexYA * ia + vertexYB * tileHeight + vertexYC * ja
                    perspectiveX[vertexIndex] = rasterizer.centerX + rasterizer.offsetX * x2 / z2
                    perspectiveY[vertexIndex] = rasterizer.centerY + rasterizer.offsetY * y2 / z2
                    perspectiveZNear[vertexIndex] = rasterizer.depthRangeNear + rasterizer.depthRangeFar * za / z2
                    // w is kept per vertex because the textured path passes it to
                    // drawMaterializedTriangle.
                    perspectiveZFar[vertexIndex] = z2
                }
                // A non-null primaryMaterialIds allows a material per triangle. When it is null,
                // every triangle is colour-only.
                if (shapedTile.primaryMaterialIds != null) {
                    val triangleCount = shapedTile.triangleCount
                    for (triangleIndex in 0 until triangleCount) {
                        // Triangle indices refer to the vertices projected above, so each must be
                        // below count.
                        val a: Int = shapedTile.triangleA!![triangleIndex].toInt()
                        val b: Int = shapedTile.triangleB!![triangleIndex].toInt()
                        val c: Int = shapedTile.triangleC!![triangleIndex].toInt()
                        val xa: Float = perspectiveX[a]
                        val xb: Float = perspectiveX[b]
                        val xc: Float = perspectiveX[c]
                        val ya: Float = perspectiveY[a]
                        val yb: Float = perspectiveY[b]
                        val yc: Float = perspectiveY[c]
                        val v2: Float = (xa - xb) * (yc - yb) - (ya - yb) * (xc - xb)
                        if (v2 > 0.0f) {
                            rasterizer.clipEdges =
                                xa < 0.0f ||
                                xb < 0.0f ||
                                xc < 0.0f ||
                                (xa > rasterizer.clipWidth) ||
                                (xb > rasterizer.clipWidth) ||
                                (xc > rasterizer.clipWidth)
                            // A material of -1 makes this triangle fall back to primaryColors.
                            val material: Short = shapedTile.primaryMaterialIds!![triangleIndex]
                            if (material.toInt() != -1) {
                                val z2: Float = perspectiveZNear[a]
                                val z3: Float = perspectiveZNear[b]
                                val z4: Float = perspectiveZNear[c]
                                val z5: Float = perspectiveZFar[a]
                                val z6: Float = perspectiveZFar[b]
                                val z7: Float = perspectiveZFar[c]
                                // UV = offset / tileUnits. An offset of 64 with tileUnits 128
                                // gives 0.5, so offsets spanning the tile map to 0..1.
                                val u0: Float = shapedTile.offsetX!![a].toFloat() / tileUnits
                                val u1: Float = shapedTile.offsetX!![b].toFloat() / tileUnits
                                val u2: Float = shapedTile.offsetX!![c].toFloat() / tileUnits
                                val v0: Float = shapedTile.offsetY!![a].toFloat() / tileUnits
                                val v1: Float = shapedTile.offsetY!![b].toFloat() / tileUnits
                                val v22: Float = shapedTile.offsetY!![c].toFloat() / tileUnits
                                // The textured path uses per-vertex light alone as the
                                // colour-table index. The shaded path instead combines it with the
                                // triangle colour through repackHsl.
                                val o0: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![shapedTile.light!![a].toInt() and 0xffff] and 0xffffff)
                                val o1: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![shapedTile.light!![b].toInt() and 0xffff] and 0xffffff)
                                val o2: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![shapedTile.light!![c].toInt() and 0xffff] and 0xffffff)
                                rasterizer.drawMaterializedTriangle(
                                    true, true, false,
                                    ya, yb, yc,
                                    xa, xb, xc,
                                    z2, z3, z4,
                                    z5, z6, z7,
                                    u0, u1, u2,
                                    v0, v1, v22,
                                    o0, o1, o2,
                                    0,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    material.toInt(),
                                )
                            } else {
                                val hsl: Int = shapedTile.primaryColors!![triangleIndex]
                                // A colour of -1 draws nothing. clipEdges has already been updated
                                // for this triangle by then.
                                if (hsl != -1) {
                                    val z2: Float = perspectiveZNear[a]
                                    val z3: Float = perspectiveZNear[b]
                                    val z4: Float = perspectiveZNear[c]
                                    val color0: Float = ColorUtil.repackHsl(hsl, shapedTile.light!![a]).toFloat()
                                    val color1: Float = ColorUtil.repackHsl(hsl, shapedTile.light!![b]).toFloat()
                                    val color2: Float = ColorUtil.repackHsl(hsl, shapedTile.light!![c]).toFloat()
                                    rasterizer.drawShadedTriangle(true, true, false, ya, yb, yc, xa, xb, xc, z2, z3, z4, color0, color1, color2)
                                }
                            }
                        }
                    }
                } else {
                    val triangleCount = shapedTile.triangleCount
                    for (triangleIndex in 0 until triangleCount) {
                        val a: Int = shapedTile.triangleA!![triangleIndex].toInt()
                        val b: Int = shapedTile.triangleB!![triangleIndex].toInt()
                        val c: Int = shapedTile.triangleC!![triangleIndex].toInt()
                        val xa: Float = perspectiveX[a]
                        val xb: Float = perspectiveX[b]
                        val xc: Float = perspectiveX[c]
                        val ya: Float = perspectiveY[a]
                        val yb: Float = perspectiveY[b]
                        val yc: Float = perspectiveY[c]
                        val v3: Float = (xa - xb) * (yc - yb) - (ya - yb) * (xc - xb)
                        if (v3 > 0.0f) {
                            // In this branch clipEdges is written only for triangles that will
                            // actually be drawn.
                            val hsl: Int = shapedTile.primaryColors!![triangleIndex]
                            if (hsl != -1) {
                                rasterizer.clipEdges =
                                    xa < 0.0f ||
                                    xb < 0.0f ||
                                    xc < 0.0f ||
                                    (xa > rasterizer.clipWidth) ||
                                    (xb > rasterizer.clipWidth) ||
                                    (xc > rasterizer.clipWidth)
                                val z2: Float = perspectiveZNear[a]
                                val z3: Float = perspectiveZNear[b]
                                val z4: Float = perspectiveZNear[c]
                                val color0: Float = ColorUtil.repackHsl(hsl, shapedTile.light!![a]).toFloat()
                                val color1: Float = ColorUtil.repackHsl(hsl, shapedTile.light!![b]).toFloat()
                                val color2: Float = ColorUtil.repackHsl(hsl, shapedTile.light!![c]).toFloat()
                                rasterizer.drawShadedTriangle(true, true, false, ya, yb, yc, xa, xb, xc, z2, z3, z4, color0, color1, color2)
                            }
                        }
                    }
                }
            }
        }
    }
}
