package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.scene.tile.PlainTile
import com.allabex.game.runetek5.scene.tile.PlainTileBlended
import com.allabex.game.runetek5.scene.tile.ShapedTile
import com.allabex.game.runetek5.scene.tile.ShapedTileBlended
import com.allabex.game.runetek5.scene.tile.TextureBlendedTile
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.utils.ColorUtil

import kotlin.jvm.JvmField
import kotlin.math.sqrt

class GroundSM(
    @JvmField val toolkit: SafeModeToolkit,
    @JvmField val groundFunctionMask: Int,
    regionSizeX: Int,
    regionSizeY: Int,
    tileUnits: Int,
    otherTileHeights: Array<IntArray>,
    tileHeights: Array<IntArray>,
) : Ground(regionSizeX, regionSizeY, tileUnits, otherTileHeights) {

    @JvmField
    var scenePlainTiles: Array<Array<PlainTile?>>? = null
    @JvmField
    var sceneShapedTiles: Array<Array<ShapedTile?>>? = null

    @JvmField
    var plainBlendedTiles: Array<Array<PlainTileBlended?>>? = null
    @JvmField
    var shapedBlendedTiles: Array<Array<ShapedTileBlended?>>? = null

    @JvmField
    var blendedTexturedTiles: Array<Array<TextureBlendedTile?>>? = null

    @JvmField
    var directionalTileLight: Array<ByteArray>? = null
    @JvmField
    var tileShadowing: Array<ByteArray>? = null

    @JvmField
    var vertexXA = 0f
    @JvmField
    var vertexYA = 0f
    @JvmField
    var vertexZNearA = 0f
    @JvmField
    var vertexZFarA = 0f
    @JvmField
    var vertexXB = 0f
    @JvmField
    var vertexYB = 0f
    @JvmField
    var vertexZNearB = 0f
    @JvmField
    var vertexZFarB = 0f
    @JvmField
    var vertexXC = 0f
    @JvmField
    var vertexYC = 0f
    @JvmField
    var vertexZNearC = 0f
    @JvmField
    var vertexZFarC = 0f
    @JvmField
    var vertexXD = 0f
    @JvmField
    var vertexYD = 0f
    @JvmField
    var vertexZNearD = 0f
    @JvmField
    var vertexZFarD = 0f

    init {
        directionalTileLight = Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) }
        val baseLight = toolkit.lightIntensity shr 9
        // Only interior vertices are lit. Row and column 0 and regionSize keep light 0, and the
        // arrays are one larger than the region so every tile has four corner entries.
        for (y in 1 until regionSizeY) {
            for (x in 1 until regionSizeX) {
                val heightDifferenceX = tileHeights[x + 1][y] - tileHeights[x - 1][y]
                val heightDifferenceY = tileHeights[x][y + 1] - tileHeights[x][y - 1]
                // The vertical term is 512 squared, so a flat point (both differences 0) gets
                // length 512, normal (0, -512, 0), and intensity baseLight + ((lightY * -512) shr
                // 17), halved.
                val normalLength = sqrt((262144 + heightDifferenceX * heightDifferenceX + heightDifferenceY * heightDifferenceY).toDouble()).toInt()
                val normalizedNormalX = (heightDifferenceX shl 8) / normalLength
                val normalizedNormalY = -262144 / normalLength
                val normalizedNormalZ = (heightDifferenceY shl 8) / normalLength

                var directionalLightIntensity = baseLight + ((toolkit.lightX * normalizedNormalX + toolkit.lightY * normalizedNormalY + toolkit.lightZ * normalizedNormalZ) shr 17)
                directionalLightIntensity = directionalLightIntensity shr 1
                // The clamp to 2..126 keeps the value inside a signed byte and above the floor
                // that tile vertices are given later.
                directionalLightIntensity = if (directionalLightIntensity < 2) {
                    2
                } else if (directionalLightIntensity > 126) {
                    126
                } else {
                    directionalLightIntensity
                }
                directionalTileLight!![x][y] = directionalLightIntensity.toByte()
            }
        }
        // Shadowing starts at 0 everywhere and is raised only through setTileShadow.
        tileShadowing = Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) }
    }


    override fun setTileShadow(tileX: Int, tileY: Int, displacement: Int) {
        // Only the largest displacement is kept, so repeated calls never lower a vertex's shadow.
        if (tileShadowing!![tileX][tileY] < displacement) {
            tileShadowing!![tileX][tileY] = displacement.toByte()
        }
    }


    override fun calculateBlockTiles(
        x: Int,
        y: Int,
        offsetsX: IntArray,
        heightOffsets: IntArray?,
        offsetsY: IntArray,
        unused: IntArray?,
        trianglesA: IntArray,
        trianglesB: IntArray,
        trianglesC: IntArray,
        primaryColors: IntArray,
        secondaryColors: IntArray?,
        primaryMaterialIds: IntArray,
        secondaryMaterialIds: IntArray,
        waterTile: WaterTile?
    ) {
        // Plain and shaped grids are created on first use. Once they exist, blended grids must not
        // have been created, because the two tile kinds cannot share one ground.
        if (scenePlainTiles == null) {
            scenePlainTiles = Array(super.width) { arrayOfNulls(super.length) }
            sceneShapedTiles = Array(super.width) { arrayOfNulls(super.length) }
        } else if (plainBlendedTiles != null || blendedTexturedTiles != null) {
            throw IllegalStateException()
        }

        var offsetMatchesTileUnits = false
        // A two-triangle tile with one colour, or one shared material, is a candidate for a single
        // PlainTile. Only vertex A of the second triangle is then checked for lying on a tile
        // corner.
        if (primaryColors.size == 2 && trianglesA.size == 2 && (primaryColors[0] == primaryColors[1] || primaryMaterialIds[0] != -1 && primaryMaterialIds[1] == primaryMaterialIds[0])) {
            offsetMatchesTileUnits = true
            for (triangleIndex in 1 until 2) {
                val offX = offsetsX[trianglesA[triangleIndex]]
                val offY = offsetsY[trianglesA[triangleIndex]]
                // Any offset that is neither 0 nor tileUnits means the vertex is inside the tile,
                // so it needs a ShapedTile.
                if (offX != 0 && offX != tileUnits || offY != 0 && offY != tileUnits) {
                    offsetMatchesTileUnits = false
                    break
                }
            }
        }

        if (!offsetMatchesTileUnits) {
            val shapedTile = ShapedTile()
            val offsetCount = offsetsX.size.toShort()
            val colorCount = primaryColors.size.toShort()
            shapedTile.count = offsetCount
            shapedTile.light = ShortArray(offsetCount.toInt())
            shapedTile.offsetX = ShortArray(offsetCount.toInt())
            shapedTile.offsetZ = ShortArray(offsetCount.toInt())
            shapedTile.offsetY = ShortArray(offsetCount.toInt())
            for (index in 0 until offsetCount.toInt()) {
                val offsetX = offsetsX[index]
                val offsetY = offsetsY[index]
                val light: Short
                if (offsetX == 0 && offsetY == 0) {
                    // The four exact corners reuse the per-vertex light minus shadow. Any other
                    // point is interpolated from them.
                    light = (directionalTileLight!![x][y] - tileShadowing!![x][y]).toShort()
                } else if (offsetX == 0 && offsetY == tileUnits) {
                    light = (directionalTileLight!![x][y + 1] - tileShadowing!![x][y + 1]).toShort()
                } else if (offsetX == tileUnits && offsetY == tileUnits) {
                    light = (directionalTileLight!![x + 1][y + 1] - tileShadowing!![x + 1][y + 1]).toShort()
                } else if (offsetX == tileUnits && offsetY == 0) {
                    light = (directionalTileLight!![x + 1][y] - tileShadowing!![x + 1][y]).toShort()
                } else {
                    // Bilinear blend of the four corner light values
                    val partA = (directionalTileLight!![x + 1][y] - tileShadowing!![x + 1][y]) * offsetX
                    val lightA = partA + (directionalTileLight!![x][y] - tileShadowing!![x][y]) * (tileUnits - offsetX)
                    val partB = (directionalTileLight!![x][y + 1] - tileShadowing!![x][y + 1]) * (tileUnits - offsetX)
                    val lightB = partB + (directionalTileLight!![x + 1][y + 1] - tileShadowing!![x + 1][y + 1]) * offsetX
                    // The four weights sum to tileUnits squared, and the shift divides that out
                    // when tileUnits is 1 shl tileScale. At the tile centre the result is the mean
                    // of the four corners.
                    light = ((lightA * (tileUnits - offsetY) + lightB * offsetY) shr (tileScale * 2)).toShort()
                }
                val sceneX = offsetX + (x shl tileScale)
                val sceneY = offsetY + (y shl tileScale)
                shapedTile.offsetX!![index] = offsetX.toShort()
                shapedTile.offsetY!![index] = offsetY.toShort()
                // Height is the ground height at the vertex's scene position plus the optional
                // per-vertex offset.
                shapedTile.offsetZ!![index] = (getAverageHeight(sceneX, sceneY) + (if (heightOffsets != null) heightOffsets[index] else 0)).toShort()
                // Light is floored at 2, as in the init clamp.
                shapedTile.light!![index] = if (light < 2) 2 else light
            }
            var texturedFloor = false
            var triangleCount = 0
            // The first pass only counts kept triangles so the arrays are sized exactly. Triangles
            // with no non-negative colour are dropped, and both passes must use the same test.
            for (index in 0 until colorCount.toInt()) {
                if (primaryColors[index] >= 0 || secondaryColors != null && secondaryColors[index] >= 0) {
                    triangleCount++
                }
                val materialId = primaryMaterialIds[index]
                if (materialId != -1) {
                    val materialProvider: MaterialProvider = toolkit.materialProvider!!
                    val material: MaterialType = materialProvider.getMaterial(materialId)!!
                    if (!material.detailsOnly) {
                        texturedFloor = true
                        // Bit 4 marks a material with an effect or a scrolling texture.
                        if (flagMatch(material.effectId) || material.textureSpeedU != 0 || material.textureSpeedV != 0) {
                            shapedTile.functionMask = shapedTile.functionMask or 4
                        }
                    }
                }
            }
            shapedTile.primaryColors = IntArray(triangleCount)
            shapedTile.secondaryColors = if (secondaryColors != null) IntArray(triangleCount) else null
            shapedTile.triangleA = ShortArray(triangleCount)
            shapedTile.triangleB = ShortArray(triangleCount)
            shapedTile.triangleC = ShortArray(triangleCount)
            // Material id arrays exist only if some triangle has a material that is not
            // details-only. Otherwise they stay unset.
            if (texturedFloor) {
                shapedTile.primaryMaterialIds = ShortArray(triangleCount)
                shapedTile.secondaryMaterialIds = ShortArray(triangleCount)
            }
            for (triangleIndex in 0 until colorCount.toInt()) {
                if (primaryColors[triangleIndex] >= 0 || secondaryColors != null && secondaryColors[triangleIndex] >= 0) {
                    shapedTile.primaryColors!![shapedTile.triangleCount] = if (primaryColors[triangleIndex] >= 0) ColorUtil.adjustHsv(primaryColors[triangleIndex]).toInt() else -1
                    if (secondaryColors != null) {
                        shapedTile.secondaryColors!![shapedTile.triangleCount] = if (secondaryColors[triangleIndex] != -1) ColorUtil.adjustHsv(secondaryColors[triangleIndex]).toInt() else -1
                    }
                    shapedTile.triangleA!![shapedTile.triangleCount] = trianglesA[triangleIndex].toShort()
                    shapedTile.triangleB!![shapedTile.triangleCount] = trianglesB[triangleIndex].toShort()
                    shapedTile.triangleC!![shapedTile.triangleCount] = trianglesC[triangleIndex].toShort()
                    if (texturedFloor) {
                        if (primaryMaterialIds[triangleIndex] != -1) {
                            val materialProvider: MaterialProvider = toolkit.materialProvider!!
                            if (!materialProvider.getMaterial(primaryMaterialIds[triangleIndex])!!.detailsOnly) {
                                shapedTile.primaryMaterialIds!![shapedTile.triangleCount] = primaryMaterialIds[triangleIndex].toShort()
                                shapedTile.secondaryMaterialIds!![shapedTile.triangleCount] = secondaryMaterialIds[triangleIndex].toShort()
                            } else {
                                shapedTile.primaryMaterialIds!![shapedTile.triangleCount] = -1
                            }
                        } else {
                            shapedTile.primaryMaterialIds!![shapedTile.triangleCount] = -1
                        }
                    }
                    // triangleCount doubles as the write index, so it ends equal to the count from
                    // the first pass.
                    shapedTile.triangleCount++
                }
            }
            sceneShapedTiles!![x][y] = shapedTile
        } else if (primaryColors[0] >= 0 || secondaryColors != null && secondaryColors[0] >= 0) {
            val plainTile = PlainTile()
            val color = primaryColors[0]
            val materialId = primaryMaterialIds[0]
            if (secondaryColors != null) {
                val adjustHsv = ColorUtil.adjustHsv(secondaryColors[0])
                plainTile.color = ColorUtil.repackHsl(adjustHsv.toInt(), directionalTileLight!![x][y] - tileShadowing!![x][y])
                if (color == -1) {
                    // Bit 2 means the secondary colour is drawn without a primary. It also blocks
                    // the material path below.
                    plainTile.functionMask = plainTile.functionMask or 2
                }
            }
            // Bit 1 marks a tile whose four corner heights are equal.
            if (tileHeights[x][y] == tileHeights[x + 1][y] && tileHeights[x][y] == tileHeights[x + 1][y + 1] && tileHeights[x][y + 1] == tileHeights[x][y]) {
                plainTile.functionMask = plainTile.functionMask or 1
            }
            var material: MaterialType? = null
            if (materialId != -1) {
                val materialProvider: MaterialProvider = toolkit.materialProvider!!
                material = materialProvider.getMaterial(materialId)
            }
            // In the textured branch the corner fields hold raw light minus shadow, not repacked
            // colours.
            if (material != null && (plainTile.functionMask and 2) == 0 && !material.detailsOnly) {
                plainTile.colorSouthWest = (directionalTileLight!![x][y] - tileShadowing!![x][y]).toShort()
                plainTile.colorSouthEast = (directionalTileLight!![x + 1][y] - tileShadowing!![x + 1][y]).toShort()
                plainTile.colorNorthEast = (directionalTileLight!![x + 1][y + 1] - tileShadowing!![x + 1][y + 1]).toShort()
                plainTile.colorNorthWest = (directionalTileLight!![x][y + 1] - tileShadowing!![x][y + 1]).toShort()
                plainTile.materialId = materialId.toShort()
                if (flagMatch(material.effectId) || material.textureSpeedU != 0 || material.textureSpeedV != 0) {
                    plainTile.functionMask = plainTile.functionMask or 4
                }
            } else {
                val hsl = ColorUtil.adjustHsv(color).toInt()
                plainTile.colorSouthWest = ColorUtil.repackHsl(hsl, directionalTileLight!![x][y] - tileShadowing!![x][y]).toShort()
                plainTile.colorSouthEast = ColorUtil.repackHsl(hsl, directionalTileLight!![x + 1][y] - tileShadowing!![x + 1][y]).toShort()
                plainTile.colorNorthEast = ColorUtil.repackHsl(hsl, directionalTileLight!![x + 1][y + 1] - tileShadowing!![x + 1][y + 1]).toShort()
                plainTile.colorNorthWest = ColorUtil.repackHsl(hsl, directionalTileLight!![x][y + 1] - tileShadowing!![x][y + 1]).toShort()
                plainTile.materialId = -1
            }
            scenePlainTiles!![x][y] = plainTile
        }
    }

}
