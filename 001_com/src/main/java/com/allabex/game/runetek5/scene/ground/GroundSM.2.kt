package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.scene.tile.PlainTile
import com.allabex.game.runetek5.scene.tile.PlainTileBlended
import com.allabex.game.runetek5.scene.tile.ShapedTileBlended
import com.allabex.game.runetek5.scene.tile.TextureBlendedTile
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.utils.ColorUtil

/**
 * Ground for the safe-mode toolkit. Bit 0x20 of groundFunctionMask chooses the storage. When it is
 * clear, tiles go to the textured-blended grid. When it is set, they go to the plain and shaped
 * blended grids.
 */
class GroundSM(@JvmField val toolkit: SafeModeToolkit, @JvmField val groundFunctionMask: Int) : Ground() {
    @JvmField
    var scenePlainTiles: Array<Array<PlainTile?>>? = null

    @JvmField
    var plainBlendedTiles: Array<Array<PlainTileBlended?>>? = null

    @JvmField
    var shapedBlendedTiles: Array<Array<ShapedTileBlended?>>? = null

    @JvmField
    var blendedTexturedTiles: Array<Array<TextureBlendedTile?>>? = null

    /**
     * Indexed [x][y] over tile corners, so it needs one more entry than the tile grid on each
     * axis. It holds signed bytes; the effective light is this minus tileShadowing at the same
     * corner.
     */
    @JvmField
    var directionalTileLight: Array<ByteArray>? = null

    /**
     * Subtracted from directionalTileLight at each corner. The difference is computed in Int, so
     * it can go below 0 or above 127.
     */
    @JvmField
    var tileShadowing: Array<ByteArray>? = null

    /**
     * Builds one blended tile at (x, y). verticesY, primaryColors, materialIds and textureScales
     * must be at least as long as verticesX. So must heightOffsets and faceAlphas when given. x +
     * 1 and y + 1 must be valid indices into tileHeights and both light grids.
     */
    override fun addBlendedTile(
        x: Int,
        y: Int,
        verticesX: IntArray?,
        heightOffsets: IntArray?,
        verticesY: IntArray?,
        faceAlphas: IntArray?,
        primaryColors: IntArray,
        materialColors: IntArray?,
        materialIds: IntArray,
        textureScales: IntArray,
        waterTile: WaterTile?,
        hasShadows: Boolean
    ) {
        // A clear bit means textured tiles. The grids are allocated lazily, width by length, on
        // the first call for each mode.
        val hasTextures = (groundFunctionMask and 0x20) == 0
        if (this.plainBlendedTiles == null && !hasTextures) {
            this.plainBlendedTiles = Array(this.width) { arrayOfNulls<PlainTileBlended>(this.length) }
            this.shapedBlendedTiles = Array(this.width) { arrayOfNulls<ShapedTileBlended>(this.length) }
        } else if (this.blendedTexturedTiles == null && hasTextures) {
            this.blendedTexturedTiles = Array(this.width) { arrayOfNulls<TextureBlendedTile>(this.length) }
        } else if (this.scenePlainTiles != null) {
            // Reached only after the grid for the current mode already exists. A non-null
            // scenePlainTiles then makes every further call fail.
            throw IllegalStateException()
        }
        // A null or empty vertex list stores nothing, and the grids allocated above stay as they
        // are.
        if (verticesX != null && verticesX.isNotEmpty()) {
            // Convert HSV colours to RGB (shifted left by 8, low byte set); -1 means no colour
            val adjustedPrimaryColors: IntArray = primaryColors.clone()
            var index: Int = 0
            val primaryCount: Int = adjustedPrimaryColors.size
            while (index < primaryCount) {
                // A converted colour always has 0xFF in its low byte, so it is never 0. That
                // leaves 0 free to mean "no colour" in the checks below, and shr 8 recovers the
                // RGB. Example: a table entry 0x123456 becomes 0x123456FF.
                adjustedPrimaryColors[index] = if ((adjustedPrimaryColors[index] == -1)) 0 else ((ColorUtil.getHsvToRgbTable()!!.get(
                    (ColorUtil.adjustHsv(adjustedPrimaryColors[index]) and 0xFFFF)
                ) shl 8) or 0xFF)
                index++
            }
            val adjustedMaterialColors: IntArray? = materialColors?.clone()
            if (adjustedMaterialColors != null) {
                val materialCount: Int = adjustedMaterialColors.size
                index = 0
                while (index < materialCount) {
                    adjustedMaterialColors[index] = if ((adjustedMaterialColors[index] == -1)) 0 else ((ColorUtil.getHsvToRgbTable()!!.get(
                        (ColorUtil.adjustHsv(adjustedMaterialColors[index]) and 0xFFFF)
                    ) shl 8) or 0xFF)
                    index++
                }
            }
            if (hasTextures) {
                val blendedTexturedTile: TextureBlendedTile = TextureBlendedTile()
                blendedTexturedTile.verticeCount = verticesX.size.toShort()
                // Vertices are grouped into triangles of three consecutive entries. Any one or two
                // left over belong to no face. The counts are Shorts, so more than 32767 vertices
                // would wrap.
                blendedTexturedTile.faceCount = (verticesX.size / 3).toShort()
                blendedTexturedTile.positionX = ShortArray(blendedTexturedTile.verticeCount.toInt())
                blendedTexturedTile.tileDrawHeight = ShortArray(blendedTexturedTile.verticeCount.toInt())
                blendedTexturedTile.positionZ = ShortArray(blendedTexturedTile.verticeCount.toInt())
                blendedTexturedTile.colors = IntArray(blendedTexturedTile.verticeCount.toInt())
                blendedTexturedTile.materialId = ShortArray(blendedTexturedTile.verticeCount.toInt())
                blendedTexturedTile.textureScale = ShortArray(blendedTexturedTile.verticeCount.toInt())
                blendedTexturedTile.lightIntensity = ByteArray(blendedTexturedTile.verticeCount.toInt())
                if (faceAlphas != null) {
                    blendedTexturedTile.alpha = ShortArray(blendedTexturedTile.verticeCount.toInt())
                }
                var vertice: Int = 0
                val verticeCount: Int = blendedTexturedTile.verticeCount.toInt()
                while (vertice < verticeCount) {
                    val verticeX: Int = verticesX.get(vertice)
                    // verticesY is required whenever there are vertices. A null array throws here.
                    val verticeY: Int = verticesY!!.get(vertice)
                    var lightIntensity: Int
                    // Exact corners read their own light-minus-shadow value. Every other position
                    // is interpolated from all four corners.
                    if ((verticeX == 0) && (verticeY == 0)) {
                        lightIntensity = this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!.get(x).get(y)
                    } else if ((verticeX == 0) && (verticeY == tileUnits)) {
                        lightIntensity = this.directionalTileLight!!.get(x).get(y + 1) - this.tileShadowing!!
                            .get(x).get(y + 1)
                    } else if ((verticeX == tileUnits) && (verticeY == tileUnits)) {
                        lightIntensity = this.directionalTileLight!!.get(x + 1).get(y + 1) - this.tileShadowing!!
                            .get(x + 1).get(y + 1)
                    } else if ((verticeX == tileUnits) && (verticeY == 0)) {
                        lightIntensity = this.directionalTileLight!!.get(x + 1).get(y) - this.tileShadowing!!.get(x + 1)
                            .get(y)
                    } else {
                        // Bilinear interpolation of the four corner lights
                        val lightNorth: Int = (this.directionalTileLight!!.get(x + 1).get(y) - this.tileShadowing!!
                            .get(x + 1).get(y)) * verticeX + (this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!
                            .get(x).get(y)) * (tileUnits - verticeX)
                        val lightSouth: Int = (this.directionalTileLight!!.get(x).get(y + 1) - this.tileShadowing!!
                            .get(x).get(y + 1)) * (tileUnits - verticeX) + (this.directionalTileLight!!.get(x + 1)
                            .get(y + 1) - this.tileShadowing!!.get(x + 1).get(y + 1)) * verticeX
                        // Kotlin's infix shr binds looser than + and *, so the whole weighted sum
                        // is shifted. The weights add up to tileUnits squared, and shifting by
                        // tileScale*2 divides that back out when tileUnits is 1 shl tileScale.
                        // Example: tileScale 7, vertex (64,64), corner lights 40 at (x,y), 60 at
                        // (x+1,y), 100 at (x+1,y+1) and 80 at (x,y+1) give (6400*64 + 11520*64)
                        // shr 14 = 70, their average.
                        lightIntensity = lightNorth * (tileUnits - verticeY) + lightSouth * verticeY shr (tileScale * 2)
                    }

                    val sceneX: Int = verticeX + (x shl tileScale)
                    val sceneY: Int = verticeY + (y shl tileScale)
                    blendedTexturedTile.positionX!![vertice] = verticeX.toShort()
                    blendedTexturedTile.positionZ!![vertice] = verticeY.toShort()
                    blendedTexturedTile.tileDrawHeight!![vertice] =
                        (this.getAverageHeight(sceneX, sceneY) + (if (heightOffsets != null) heightOffsets[vertice] else 0)).toShort()
                    // The clamp comes after interpolation. A negative corner still lowers its
                    // neighbours before the result is floored at 0.
                    if (lightIntensity < 0) {
                        lightIntensity = 0
                    }
                    if (adjustedPrimaryColors[vertice] == 0) {
                        blendedTexturedTile.colors!![vertice] = 0
                    } else {
                        var alpha: Int = 0
                        if (faceAlphas != null) {
                            blendedTexturedTile.alpha!![vertice] = faceAlphas[vertice].toShort()
                            if (waterTile!!.scale != 0) {
                                // Example: faceAlpha 64 with water scale 128 gives 127. The result
                                // is clamped to 0..255, and a scale of 0 leaves the alpha at 0.
                                alpha = (faceAlphas[vertice] * 255) / waterTile.scale
                                alpha = alpha.coerceIn(0, 255)
                            }
                        }
                        // -0x65000000 is 0x9B000000, so flagged materials get 0x9B in the top byte
                        // instead of 0xFF.
                        var baseColor: Int = -0x1000000
                        if ((materialIds[vertice] != -1) && flagMatch(
                                toolkit.materialProvider!!.getMaterial(materialIds[vertice]).effectId
                            )
                        ) {
                            baseColor = -0x65000000
                        }
                        // waterTile is dereferenced here even when faceAlphas is null, so any tile
                        // with a coloured vertex needs a non-null waterTile. With alpha 0 the
                        // water colour should have no effect.
                        blendedTexturedTile.colors!![vertice] = baseColor or ColorUtil.blendColorsWithAlpha(
                            ColorUtil.brighten(
                                adjustedPrimaryColors[vertice] shr 8, lightIntensity
                            ), waterTile!!.color, alpha
                        )
                    }
                    if (adjustedMaterialColors != null) {
                        // Stored as a byte, so light values above 127 read back negative unless
                        // masked with 0xFF.
                        blendedTexturedTile.lightIntensity!![vertice] = lightIntensity.toByte()
                    }
                    blendedTexturedTile.materialId!![vertice] = materialIds[vertice].toShort()
                    blendedTexturedTile.textureScale!![vertice] = textureScales[vertice].toShort()
                    ++vertice
                }
                if (adjustedMaterialColors != null) {
                    blendedTexturedTile.materialColors = IntArray(blendedTexturedTile.faceCount.toInt())
                }
                var face: Int = 0
                val faceCount: Int = blendedTexturedTile.faceCount.toInt()
                while (face < faceCount) {
                    val firstVertice: Int = face * 3
                    // Each face takes the material colour of its first vertex, with 0xFF in the
                    // top byte. Faces whose first vertex has none stay 0.
                    if (adjustedMaterialColors != null && (adjustedMaterialColors[firstVertice] != 0)) {
                        blendedTexturedTile.materialColors!![face] = -0x1000000 or (adjustedMaterialColors[firstVertice] shr 8)
                    }
                    ++face
                }
                blendedTexturedTiles!!.get(x)[y] = blendedTexturedTile
            } else {
                // A six-vertex tile whose corners share colours and has no height offsets can be drawn as a plain quad
                var fullColorMatch: Boolean = true
                var indexSouthWest: Int = -1
                var indexSouthEast: Int = -1
                var indexNorthEast: Int = -1
                var indexNorthWest: Int = -1
                if (verticesX.size == 6) {
                    index = 0
                    while (index < 6) {
                        // Vertices off the corners are ignored by this loop. Only corner positions
                        // are compared.
                        if ((verticesX.get(index) == 0) && (verticesY!!.get(index) == 0)) {
                            if (indexSouthWest != -1 && (adjustedPrimaryColors[indexSouthWest] != adjustedPrimaryColors[index])) {
                                fullColorMatch = false
                                break
                            }
                            indexSouthWest = index
                        } else if ((verticesX.get(index) == tileUnits) && (verticesY!!.get(index) == 0)) {
                            if (indexSouthEast != -1 && (adjustedPrimaryColors[indexSouthEast] != adjustedPrimaryColors[index])) {
                                fullColorMatch = false
                                break
                            }
                            indexSouthEast = index
                        } else if ((verticesX.get(index) == tileUnits) && (verticesY!!.get(index) == tileUnits)) {
                            if (indexNorthEast != -1 && (adjustedPrimaryColors[indexNorthEast] != adjustedPrimaryColors[index])) {
                                fullColorMatch = false
                                break
                            }
                            indexNorthEast = index
                        } else if ((verticesX.get(index) == 0) && (verticesY!!.get(index) == tileUnits)) {
                            if (indexNorthWest != -1 && (adjustedPrimaryColors[indexNorthWest] != adjustedPrimaryColors[index])) {
                                fullColorMatch = false
                                break
                            }
                            indexNorthWest = index
                        }
                        ++index
                    }
                    if (indexSouthWest == -1 || indexSouthEast == -1 || indexNorthEast == -1 || indexNorthWest == -1) {
                        fullColorMatch = false
                    }
                    if (fullColorMatch && heightOffsets != null) {
                        index = 0
                        while (index < 4) {
                            // Only the first four offsets are checked, even though six vertices
                            // are present.
                            if (heightOffsets[index] != 0) {
                                fullColorMatch = false
                                break
                            }
                            ++index
                        }
                    }
                    if (fullColorMatch) {
                        index = 1
                        while (index < 4) {
                            if ((verticesX.get(index) != verticesX.get(0)) && (verticesX.get(index) != verticesX.get(0) + tileUnits) && (verticesX.get(
                                    0
                                ) - tileUnits != verticesX.get(index))
                            ) {
                                fullColorMatch = false
                                break
                            }
                            if ((verticesY!!.get(index) != verticesY.get(0)) && (verticesY.get(index) != verticesY.get(
                                    0
                                ) + tileUnits) && (verticesY.get(index) != verticesY.get(0) - tileUnits)
                            ) {
                                fullColorMatch = false
                                break
                            }
                            ++index
                        }
                    }
                } else {
                    fullColorMatch = false
                }
                if (fullColorMatch) {
                    val blendedTile: PlainTileBlended = PlainTileBlended()
                    // The whole plain tile uses the primary colour and material of vertex 0 alone.
                    val primaryColor: Int = adjustedPrimaryColors[0]
                    val materialId: Int = materialIds[0]
                    if (adjustedMaterialColors != null) {
                        blendedTile.materialColor = adjustedMaterialColors[0] shr 8
                        // A colourless tile is kept only when material colours exist, and bit 2
                        // marks it as colourless. Without material colours it returns here and
                        // stores nothing at (x, y).
                        if (primaryColor == 0) {
                            blendedTile.functionMask = blendedTile.functionMask or 2
                        }
                    } else if (primaryColor == 0) {
                        return
                    }
                    // Bit 1 is set when all four corner heights are equal.
                    if (((tileHeights.get(x)[y] == tileHeights.get(x + 1)[y]) && (tileHeights.get(x)
                            .get(y) == tileHeights.get(x + 1).get(y + 1))) && (tileHeights.get(x).get(y + 1) == tileHeights.get(
                            x
                        ).get(y))
                    ) {
                        blendedTile.functionMask = blendedTile.functionMask or 1
                    }
                    var alpha: Int
                    var color: Int
                    var light: Int
                    // The textured branch needs a material that is not details-only on a coloured
                    // tile. The other branch computes the corner colours the same way but records
                    // material id -1.
                    if (materialId != -1 && ((blendedTile.functionMask and 2) == 0) && !toolkit.materialProvider!!.getMaterial(materialId).detailsOnly) {
                        alpha = (if (faceAlphas != null) {
                            if (waterTile!!.scale != 0) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexSouthWest) * 255) / waterTile.scale
                                (scaledAlpha.coerceIn(0, 255))
                            } else {
                                0
                            }
                        } else {
                            0
                        })
                        color = adjustedPrimaryColors[indexSouthWest] shr 8
                        // Corner light is read directly from the light and shadow grids, with no
                        // interpolation or clamping.
                        light = (this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!.get(x)
                            .get(y))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorSouthWest = ColorUtil.blendColorsWithAlpha(
                            color, waterTile!!.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            // Here the light is not clamped at 0, unlike the per-vertex paths.
                            // (255 - light) shl 25 keeps only its low seven bits, in bits 25 to
                            // 31. Example: light 55 gives 200, stored as 72 shl 25.
                            blendedTile.colorSouthWest = blendedTile.colorSouthWest or ((255 - (this.directionalTileLight!!.get(
                                x
                            ).get(y) - this.tileShadowing!!.get(x).get(y))) shl 25)
                        }
                        alpha =
                            (if ((faceAlphas != null) && (waterTile.scale != 0)) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexSouthEast) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            })
                        color = adjustedPrimaryColors[indexSouthEast] shr 8
                        light = (this.directionalTileLight!!.get(x + 1).get(y) - this.tileShadowing!!
                            .get(x + 1).get(y))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorSouthEast = ColorUtil.blendColorsWithAlpha(
                            color, waterTile.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            blendedTile.colorSouthEast = blendedTile.colorSouthEast or ((255 - (this.directionalTileLight!!.get(
                                x + 1
                            ).get(y) - this.tileShadowing!!.get(x + 1).get(y))) shl 25)
                        }
                        alpha =
                            (if ((faceAlphas != null) && (waterTile.scale != 0)) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexNorthEast) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            })
                        color = adjustedPrimaryColors[indexNorthEast] shr 8
                        light = (this.directionalTileLight!!.get(x + 1).get(y + 1) - this.tileShadowing!!
                            .get(x + 1).get(y + 1))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorNorthEast = ColorUtil.blendColorsWithAlpha(
                            color, waterTile.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            blendedTile.colorNorthEast = blendedTile.colorNorthEast or ((255 - (this.directionalTileLight!!.get(
                                x + 1
                            ).get(y + 1) - this.tileShadowing!!.get(x + 1).get(y + 1))) shl 25)
                        }
                        alpha =
                            (if ((faceAlphas != null) && (waterTile.scale != 0)) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexNorthWest) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            })
                        color = adjustedPrimaryColors[indexNorthWest] shr 8
                        light = (this.directionalTileLight!!.get(x).get(y + 1) - this.tileShadowing!!
                            .get(x).get(y + 1))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorNorthWest = ColorUtil.blendColorsWithAlpha(
                            color, waterTile.color, alpha
                        )
                        blendedTile.materialId = materialId.toShort()
                    } else {
                        alpha = (if (faceAlphas != null) {
                            if (waterTile!!.scale != 0) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexSouthWest) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            }
                        } else {
                            0
                        })
                        color = adjustedPrimaryColors[indexSouthWest] shr 8
                        light = (this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!.get(x)
                            .get(y))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorSouthWest = ColorUtil.blendColorsWithAlpha(
                            color, waterTile!!.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            blendedTile.colorSouthWest = blendedTile.colorSouthWest or
                                ((255 - (this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!.get(x).get(y))) shl 25)
                        }
                        alpha =
                            (if ((faceAlphas != null) && (waterTile.scale != 0)) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexSouthEast) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            })
                        color = adjustedPrimaryColors[indexSouthEast] shr 8
                        light = (this.directionalTileLight!!.get(x + 1).get(y) - this.tileShadowing!!
                            .get(x + 1).get(y))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorSouthEast = ColorUtil.blendColorsWithAlpha(
                            color, waterTile.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            blendedTile.colorSouthEast = blendedTile.colorSouthEast or ((255 - (this.directionalTileLight!!.get(
                                x + 1
                            ).get(y) - this.tileShadowing!!.get(x + 1).get(y))) shl 25)
                        }
                        alpha =
                            (if ((faceAlphas != null) && (waterTile.scale != 0)) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexNorthEast) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            })
                        color = adjustedPrimaryColors[indexNorthEast] shr 8
                        light = (this.directionalTileLight!!.get(x + 1).get(y + 1) - this.tileShadowing!!
                            .get(x + 1).get(y + 1))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorNorthEast = ColorUtil.blendColorsWithAlpha(
                            color, waterTile.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            blendedTile.colorNorthEast = blendedTile.colorNorthEast or ((255 - (this.directionalTileLight!!.get(
                                x + 1
                            ).get(y + 1) - this.tileShadowing!!.get(x + 1).get(y + 1))) shl 25)
                        }
                        alpha =
                            (if ((faceAlphas != null) && (waterTile.scale != 0)) {
                                val scaledAlpha: Int =
                                    (faceAlphas.get(indexNorthWest) * 255) / waterTile.scale
                                scaledAlpha.coerceIn(0, 255)
                            } else {
                                0
                            })
                        color = adjustedPrimaryColors[indexNorthWest] shr 8
                        light = (this.directionalTileLight!!.get(x).get(y + 1) - this.tileShadowing!!
                            .get(x).get(y + 1))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorNorthWest = ColorUtil.blendColorsWithAlpha(
                            color, waterTile.color, alpha
                        )
                        if (blendedTile.materialColor != 0) {
                            blendedTile.colorNorthWest = blendedTile.colorNorthWest or ((255 - (this.directionalTileLight!!.get(
                                x
                            ).get(y + 1) - this.tileShadowing!!.get(x).get(y + 1))) shl 25)
                        }
                        blendedTile.materialId = -1
                    }
                    // The raw per-corner alphas are kept alongside the water-scaled values blended
                    // into the colours.
                    if (faceAlphas != null) {
                        blendedTile.alphaNorthEast = faceAlphas.get(indexNorthEast).toShort()
                        blendedTile.alphaNorthWest = faceAlphas.get(indexNorthWest).toShort()
                        blendedTile.alphaSouthEast = faceAlphas.get(indexSouthEast).toShort()
                        blendedTile.alphaSouthWest = faceAlphas.get(indexSouthWest).toShort()
                    }
                    // This tile kind is stored only in plainBlendedTiles. shapedBlendedTiles[x][y]
                    // is left as it was.
                    plainBlendedTiles!!.get(x)[y] = blendedTile
                } else {
                    val shapedBlendedTile: ShapedTileBlended = ShapedTileBlended()
                    shapedBlendedTile.verticeCount = verticesX.size.toShort()
                    shapedBlendedTile.faceCount = (verticesX.size / 3).toShort()
                    shapedBlendedTile.positionX = ShortArray(shapedBlendedTile.verticeCount.toInt())
                    shapedBlendedTile.drawHeight = ShortArray(shapedBlendedTile.verticeCount.toInt())
                    shapedBlendedTile.positionY = ShortArray(shapedBlendedTile.verticeCount.toInt())
                    shapedBlendedTile.colors = IntArray(shapedBlendedTile.verticeCount.toInt())
                    if (faceAlphas != null) {
                        shapedBlendedTile.alpha = ShortArray(shapedBlendedTile.verticeCount.toInt())
                    }
                    index = 0
                    val verticeCount: Int = shapedBlendedTile.verticeCount.toInt()
                    while (index < verticeCount) {
                        val verticeX: Int = verticesX.get(index)
                        val verticeY: Int = verticesY!!.get(index)
                        var lightShadowAdjustment: Int = if ((verticeX == 0) && (verticeY == 0)) {
                            this.directionalTileLight!!.get(x)[y] - this.tileShadowing!![x][y]
                        } else if ((verticeX == 0) && (verticeY == tileUnits)) {
                            this.directionalTileLight!!.get(x).get(y + 1) - this.tileShadowing!!
                                .get(x).get(y + 1)
                        } else if ((verticeX == tileUnits) && (verticeY == tileUnits)) {
                            this.directionalTileLight!!.get(x + 1).get(y + 1) - this.tileShadowing!!
                                .get(x + 1).get(y + 1)
                        } else if ((verticeX == tileUnits) && (verticeY == 0)) {
                            this.directionalTileLight!!.get(x + 1).get(y) - this.tileShadowing!!.get(x + 1)
                                .get(y)
                        } else {
                            // Bilinear interpolation of the four corner lights
                            val lightNorth: Int = (this.directionalTileLight!!.get(x + 1).get(y) - this.tileShadowing!!
                                .get(x + 1).get(y)) * verticeX + (this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!
                                .get(x).get(y)) * (tileUnits - verticeX)
                            val lightSouth: Int = (this.directionalTileLight!!.get(x).get(y + 1) - this.tileShadowing!!
                                .get(x).get(y + 1)) * (tileUnits - verticeX) + (this.directionalTileLight!!.get(x + 1)
                                .get(y + 1) - this.tileShadowing!!.get(x + 1).get(y + 1)) * verticeX
                            lightNorth * (tileUnits - verticeY) + lightSouth * verticeY shr (tileScale * 2)
                        }

                        val sceneX: Int = verticeX + (x shl tileScale)
                        val sceneY: Int = verticeY + (y shl tileScale)
                        shapedBlendedTile.positionX!![index] = verticeX.toShort()
                        shapedBlendedTile.positionY!![index] = verticeY.toShort()
                        shapedBlendedTile.drawHeight!![index] =
                            (this.getAverageHeight(sceneX, sceneY) + (if (heightOffsets != null) heightOffsets[index] else 0)).toShort()
                        if (lightShadowAdjustment < 0) {
                            lightShadowAdjustment = 0
                        }
                        if (adjustedPrimaryColors[index] == 0) {
                            // A colourless vertex keeps only its light, in bits 25 to 31, and only
                            // when material colours exist. This path stores light, while the plain
                            // path stores 255 minus light.
                            shapedBlendedTile.colors!![index] = if (adjustedMaterialColors != null) (lightShadowAdjustment shl 25) else 0
                        } else {
                            var alpha: Int = 0
                            if (faceAlphas != null) {
                                shapedBlendedTile.alpha!![index] = faceAlphas[index].toShort()
                                if (waterTile!!.scale != 0) {
                                    alpha = (faceAlphas[index] * 255) / waterTile.scale
                                    alpha = alpha.coerceIn(0, 255)
                                }
                            }
                            shapedBlendedTile.colors!![index] =
                                ColorUtil.blendColorsWithAlpha(ColorUtil.brighten(adjustedPrimaryColors[index] shr 8, lightShadowAdjustment), waterTile!!.color, alpha)
                            if (adjustedMaterialColors != null) {
                                shapedBlendedTile.colors!![index] = shapedBlendedTile.colors!![index] or (lightShadowAdjustment shl 25)
                            }
                        }
                        ++index
                    }
                    // The face arrays below are allocated only if the first vertex of some face
                    // has a full material. Otherwise materialIds and textureScale stay null.
                    var textured: Boolean = false
                    var face: Int = 0
                    val faceCount: Int = shapedBlendedTile.faceCount.toInt()
                    while (face < faceCount) {
                        if ((materialIds[face * 3] != -1) && !toolkit.materialProvider!!.getMaterial(
                                materialIds[face * 3]
                            ).detailsOnly
                        ) {
                            textured = true
                        }
                        ++face
                    }
                    if (adjustedMaterialColors != null) {
                        shapedBlendedTile.materialColors = IntArray(shapedBlendedTile.faceCount.toInt())
                    }
                    if (textured) {
                        shapedBlendedTile.materialIds = ShortArray(shapedBlendedTile.faceCount.toInt())
                        shapedBlendedTile.textureScale = ShortArray(shapedBlendedTile.faceCount.toInt())
                    }
                    face = 0
                    while (face < faceCount) {
                        val verticeA: Int = face * 3
                        if (adjustedMaterialColors != null && (adjustedMaterialColors[verticeA] != 0)) {
                            // Unlike the textured grid, the shaped face material colour carries no
                            // top-byte bits.
                            shapedBlendedTile.materialColors!![face] = adjustedMaterialColors[verticeA] shr 8
                        }
                        if (textured) {
                            val verticeB: Int = verticeA + 1
                            val verticeC: Int = verticeB + 1
                            // anyTextured: some vertex has a full texture; allTextured: every vertex does
                            var anyTextured: Boolean = false
                            var allTextured: Boolean = true
                            if ((materialIds[verticeA] != -1) && !toolkit.materialProvider!!.getMaterial(
                                    materialIds[verticeA]
                                ).detailsOnly
                            ) {
                                anyTextured = true
                            } else {
                                allTextured = false
                            }
                            if ((materialIds[verticeB] != -1) && !toolkit.materialProvider!!.getMaterial(
                                    materialIds[verticeB]
                                ).detailsOnly
                            ) {
                                anyTextured = true
                            } else {
                                allTextured = false
                            }
                            if ((materialIds[verticeC] != -1) && !toolkit.materialProvider!!.getMaterial(
                                    materialIds[verticeC]
                                ).detailsOnly
                            ) {
                                anyTextured = true
                            } else {
                                allTextured = false
                            }
                            // A fully textured face takes its material from vertex C but its
                            // texture scale from vertex A.
                            if (allTextured) {
                                shapedBlendedTile.materialIds!![face] = materialIds[verticeC].toShort()
                                shapedBlendedTile.textureScale!![face] = textureScales[verticeA].toShort()
                            } else {
                                if (anyTextured) {
                                    // Partly textured faces use the material colour on their textured vertices
                                    if ((materialIds[verticeA] != -1) && !toolkit.materialProvider!!.getMaterial(
                                            materialIds[verticeA]
                                        ).detailsOnly
                                    ) {
                                        // A partly textured face overwrites its textured vertices
                                        // with the material's own colour straight from the table.
                                        // That drops the lighting, the water blend and any light
                                        // bits set above. The value is not shifted by 8 as the
                                        // primary colours are.
                                        shapedBlendedTile.colors!![verticeA] =
                                            ColorUtil.getHsvToRgbTable()!!
                                                .get((ColorUtil.adjustHsv(
                                                    toolkit.materialProvider!!.getMaterial(
                                                        materialIds[verticeA]
                                                    ).colorHsl and 0xFFFF
                                                ) and 0xFFFF))
                                    }
                                    if ((materialIds[verticeB] != -1) && !toolkit.materialProvider!!.getMaterial(
                                            materialIds[verticeB]
                                        ).detailsOnly
                                    ) {
                                        shapedBlendedTile.colors!![verticeB] =
                                            ColorUtil.getHsvToRgbTable()!!
                                                .get((ColorUtil.adjustHsv(
                                                    toolkit.materialProvider!!.getMaterial(
                                                        materialIds[verticeB]
                                                    ).colorHsl and 0xFFFF
                                                ) and 0xFFFF))
                                    }
                                    if ((materialIds[verticeC] != -1) && !toolkit.materialProvider!!.getMaterial(
                                            materialIds[verticeC]
                                        ).detailsOnly
                                    ) {
                                        shapedBlendedTile.colors!![verticeC] =
                                            ColorUtil.getHsvToRgbTable()!!
                                                .get((ColorUtil.adjustHsv(
                                                    toolkit.materialProvider!!.getMaterial(
                                                        materialIds[verticeC]
                                                    ).colorHsl and 0xFFFF
                                                ) and 0xFFFF))
                                    }
                                }
                                // -1 marks a face drawn from vertex colours only.
                                shapedBlendedTile.materialIds!![face] = -1
                            }
                        }
                        ++face
                    }
                    shapedBlendedTiles!!.get(x)[y] = shapedBlendedTile
                }
            }
            return
        }
    }

    /**
     * addBlendedTile reads both grids with !!. A call that reaches a light lookup before they are
     * assigned again throws NullPointerException.
     */
    override fun resetLight() {
        this.directionalTileLight = null
        this.tileShadowing = null
    }
}
