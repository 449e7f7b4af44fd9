/*
 * Turns a region's heights and tile descriptions into lit terrain geometry and draws it through a
 * SafeModeToolkit. Construction bakes one light value per tile corner. calculateBlockTiles or
 * addBlendedTile then stores tiles whose colours already include that light minus tileShadowing,
 * so setTileShadow only has an effect before tiles are built, and resetLight only makes sense
 * after. renderFloor loads the floor matrix into the vertex* fields and calls render for each
 * visible tile; render picks one of three renderers, which project corners, cull back faces, mix
 * in fog and pass triangles to a RasterizerSM. renderMinimapFloor draws the same grids flat, four
 * pixels per tile.
 */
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
import com.allabex.game.runetek5.toolkit.safemode.RasterizerSM
import com.allabex.game.runetek5.toolkit.safemode.ThreadResourceSM
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.graphics.light.PointLight

/**
 * groundFunctionMask bit 0x20 decides whether addBlendedTile builds textured blended tiles (bit
 * clear) or plain and shaped blended tiles (bit set). Bit 0x8 is the first condition in flagMatch.
 * The tileHeights parameter is read only by init to derive lighting; because it is not a property,
 * the tileHeights the methods read is an inherited member.
 */
class GroundSM(
    @JvmField val toolkit: SafeModeToolkit,
    @JvmField val groundFunctionMask: Int,
    regionSizeX: Int,
    regionSizeY: Int,
    tileUnits: Int,
    otherTileHeights: Array<IntArray>,
    tileHeights: Array<IntArray>,
) : Ground(regionSizeX, regionSizeY, tileUnits, otherTileHeights) {

    /**
     * Holds block tiles whose two triangles cover the whole square with one colour or material,
     * indexed [x][y] over width by length. Stays null until the first calculateBlockTiles call.
     * render and renderMinimapFloor treat a non-null value as the sign that block tiles are in
     * use, and each calculateBlockTiles call stores into this grid or sceneShapedTiles, not both.
     */
    @JvmField
    var scenePlainTiles: Array<Array<PlainTile?>>? = null
    /**
     * Holds block tiles with any other layout: per-vertex offsets, heights and light, plus a
     * triangle list packed down to the coloured triangles. It is allocated together with
     * scenePlainTiles, and every reader looks here only when the plain cell at the same position
     * is null.
     */
    @JvmField
    var sceneShapedTiles: Array<Array<ShapedTile?>>? = null

    /**
     * Holds blended tiles that reduce to a four-corner quad, built by addBlendedTile when
     * groundFunctionMask bit 0x20 is set. render checks this grid before the block and textured
     * grids, so once it is allocated it decides which renderer runs.
     */
    @JvmField
    var plainBlendedTiles: Array<Array<PlainTileBlended?>>? = null
    /**
     * Holds blended untextured tiles that could not be reduced to a quad. It is allocated together
     * with plainBlendedTiles and consulted only where that grid's cell is null.
     */
    @JvmField
    var shapedBlendedTiles: Array<Array<ShapedTileBlended?>>? = null

    /**
     * Holds blended tiles built when groundFunctionMask bit 0x20 is clear, with a colour, material
     * id, texture scale and light byte kept per vertex. render uses this grid only when neither of
     * the other two grid families exists.
     */
    @JvmField
    var blendedTexturedTiles: Array<Array<TextureBlendedTile?>>? = null

    /**
     * Per-corner directional light sized (regionSizeX + 1) by (regionSizeY + 1). init fills the
     * inner corners with values from 2 to 126, and edge corners keep 0. Each tile builder lights a
     * corner with this value minus tileShadowing at the same index.
     */
    @JvmField
    var directionalTileLight: Array<ByteArray>? = null
    /**
     * Per-corner shadow amount subtracted from directionalTileLight. It starts at zero and only
     * grows through setTileShadow. Both grids are dereferenced with !! by the tile builders, so
     * tiles must be built before resetLight clears them.
     */
    @JvmField
    var tileShadowing: Array<ByteArray>? = null

    /**
     * Coefficients of the floor matrix, copied in by renderFloor. In each projection the A terms
     * multiply scene x, the B terms the height, the C terms scene y, and the D terms are
     * constants. X and Y give view coordinates, ZNear is the value tested and mapped into depth,
     * and ZFar is the perspective divisor. They stay 0 until renderFloor has loaded them, so
     * render must follow such a call.
     */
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

    /**
     * Builds directionalTileLight from central height differences. For each inner corner, the
     * slopes to its x and y neighbours form a surface normal, and its dot product with the toolkit
     * light direction is added to a base level, halved and clamped. tileShadowing is allocated
     * afterwards with the same shape and all zeros.
     */
    init {
        directionalTileLight = Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) }
        // Gives the base brightness from the toolkit intensity; for example, an intensity of 65536
        // gives 128.
        val baseLight = toolkit.lightIntensity shr 9
        // Both loops skip index 0 and the last index, because each corner reads its neighbours at
        // -1 and +1. The constructor's tileHeights must therefore be at least (regionSizeX + 1) by
        // (regionSizeY + 1).
        for (y in 1 until regionSizeY) {
            for (x in 1 until regionSizeX) {
                val heightDifferenceX = tileHeights[x + 1][y] - tileHeights[x - 1][y]
                val heightDifferenceY = tileHeights[x][y + 1] - tileHeights[x][y - 1]
                // 262144 is added as a constant term beside the squared slopes. A level corner
                // gets length 512, and a slope of 384 in x gets sqrt(147456 + 262144) = 640.
                val normalLength = sqrt((262144 + heightDifferenceX * heightDifferenceX + heightDifferenceY * heightDifferenceY).toDouble()).toInt()
                // The components are integer fractions of the length. With slope 384 and length
                // 640, x = 98304 / 640 = 153, y = -262144 / 640 = -409 and z = 0. For a level
                // corner, x and z are 0 and y is -512.
                val normalizedNormalX = (heightDifferenceX shl 8) / normalLength
                val normalizedNormalY = -262144 / normalLength
                val normalizedNormalZ = (heightDifferenceY shl 8) / normalLength

                // Takes the dot product of the toolkit's lightX, lightY and lightZ with the
                // normal, shifts it down by 17 bits and adds it to the base, so the light
                // direction sets the sign and size of this term.
                var directionalLightIntensity = baseLight + ((toolkit.lightX * normalizedNormalX + toolkit.lightY * normalizedNormalY + toolkit.lightZ * normalizedNormalZ) shr 17)
                // Halving and then clamping to 2..126 keeps the value inside a signed byte. For
                // example, base 128 plus a term of 20 gives 148 shr 1 = 74, while a term of 160
                // gives 144, which is clamped to 126.
                directionalLightIntensity = directionalLightIntensity shr 1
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
        // The shadow grid matches the light grid's size, so both can be read at x + 1 and y + 1
        // for a tile's east and north corners.
        tileShadowing = Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) }
    }


    /**
     * Keeps the largest displacement seen for a corner and ignores smaller later values. The
     * stored value is displacement.toByte(), so values above 127 wrap to negative, and the next
     * comparison works on the wrapped byte.
     */
    override fun setTileShadow(tileX: Int, tileY: Int, displacement: Int) {
        // The stored byte is widened to Int for the comparison. For example, a stored 40 and a
        // displacement of 30 leave 40 in place.
        if (tileShadowing!![tileX][tileY] < displacement) {
            tileShadowing!![tileX][tileY] = displacement.toByte()
        }
    }


    /**
     * Builds one block tile at (x, y). If the colours and triangle layout pass a whole-square
     * test, it stores a PlainTile with four lit corner colours or light values. Otherwise it
     * stores a ShapedTile with per-vertex lighting and heights and a triangle list packed down to
     * the coloured triangles. Lighting reads directionalTileLight minus tileShadowing, so shadows
     * must be set first. waterTile and unused are not read.
     */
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
        // The first call allocates both block grids at width by length, and later calls reuse
        // them.
        if (scenePlainTiles == null) {
            scenePlainTiles = Array(super.width) { arrayOfNulls(super.length) }
            sceneShapedTiles = Array(super.width) { arrayOfNulls(super.length) }
        } else if (plainBlendedTiles != null || blendedTexturedTiles != null) {
            throw IllegalStateException()
        }

        // A square counts as plain only with exactly two colours and two triangles that share a
        // colour, or that share a material id other than -1.
        var offsetMatchesTileUnits = false
        if (primaryColors.size == 2 && trianglesA.size == 2 && (primaryColors[0] == primaryColors[1] || primaryMaterialIds[0] != -1 && primaryMaterialIds[1] == primaryMaterialIds[0])) {
            offsetMatchesTileUnits = true
            // The loop body runs once, for triangle 1, and checks only that triangle's first
            // vertex. Because && binds tighter than ||, the test fails when either offset is off
            // the 0 or tileUnits edge. For example, with tileUnits 128, offsets (128, 0) pass,
            // while (64, 0) send the tile to the shaped path.
            for (triangleIndex in 1 until 2) {
                val offX = offsetsX[trianglesA[triangleIndex]]
                val offY = offsetsY[trianglesA[triangleIndex]]
                if (offX != 0 && offX != tileUnits || offY != 0 && offY != tileUnits) {
                    offsetMatchesTileUnits = false
                    break
                }
            }
        }

        // Shaped path: every input vertex is kept, but triangles with no colour at all are
        // dropped, and the remaining ones are packed to the front of the arrays.
        if (!offsetMatchesTileUnits) {
            val shapedTile = ShapedTile()
            val offsetCount = offsetsX.size.toShort()
            val colorCount = primaryColors.size.toShort()
            shapedTile.count = offsetCount
            shapedTile.light = ShortArray(offsetCount.toInt())
            shapedTile.offsetX = ShortArray(offsetCount.toInt())
            shapedTile.offsetZ = ShortArray(offsetCount.toInt())
            shapedTile.offsetY = ShortArray(offsetCount.toInt())
            // Each vertex's light comes from the exact corner when the vertex sits on one, and is
            // interpolated otherwise. offsetY here is the second horizontal axis; the height goes
            // into offsetZ.
            for (index in 0 until offsetCount.toInt()) {
                val offsetX = offsetsX[index]
                val offsetY = offsetsY[index]
                val light: Short
                if (offsetX == 0 && offsetY == 0) {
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
                    // The final shift divides by tileUnits squared only when tileUnits is 1 shl
                    // tileScale. With tileUnits 128 (tileScale 7), offsets (64, 32) and lit
                    // corners SW 40, SE 80, NW 60, NE 100: lightA = 80*64 + 40*64 = 7680, lightB =
                    // 60*64 + 100*64 = 10240, and (7680*96 + 10240*32) shr 14 = 65.
                    val lightA = partA + (directionalTileLight!![x][y] - tileShadowing!![x][y]) * (tileUnits - offsetX)
                    val partB = (directionalTileLight!![x][y + 1] - tileShadowing!![x][y + 1]) * (tileUnits - offsetX)
                    val lightB = partB + (directionalTileLight!![x + 1][y + 1] - tileShadowing!![x + 1][y + 1]) * offsetX
                    light = ((lightA * (tileUnits - offsetY) + lightB * offsetY) shr (tileScale * 2)).toShort()
                }
                // Scene coordinates add the tile origin (x shl tileScale), so getAverageHeight
                // samples the real point rather than the tile-local offset.
                val sceneX = offsetX + (x shl tileScale)
                val sceneY = offsetY + (y shl tileScale)
                shapedTile.offsetX!![index] = offsetX.toShort()
                shapedTile.offsetY!![index] = offsetY.toShort()
                // A vertex's height is the averaged ground height plus the caller's optional
                // offset; a null heightOffsets means no vertex gets an offset.
                shapedTile.offsetZ!![index] = (getAverageHeight(sceneX, sceneY) + (if (heightOffsets != null) heightOffsets[index] else 0)).toShort()
                // Lights below 2 are raised to 2, including corners whose shadow exceeds their
                // light.
                shapedTile.light!![index] = if (light < 2) 2 else light
            }
            // The first pass counts the triangles with a primary or secondary colour of 0 or more,
            // and notes whether any material id points to a material that is not detailsOnly. It
            // looks at every triangle, including those the second pass drops.
            var texturedFloor = false
            var triangleCount = 0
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
                        // functionMask bit 4 marks tiles with a flagMatch effect or a scrolling
                        // texture. renderBlockTile compares it with tileFlags to decide which pass
                        // draws the tile.
                        if (flagMatch(material.effectId) || material.textureSpeedU != 0 || material.textureSpeedV != 0) {
                            shapedTile.functionMask = shapedTile.functionMask or 4
                        }
                    }
                }
            }
            // The arrays are sized to the kept triangles. Material arrays exist only when some
            // material is a full texture, which is why renderBlockTile can test primaryMaterialIds
            // for null.
            shapedTile.primaryColors = IntArray(triangleCount)
            shapedTile.secondaryColors = if (secondaryColors != null) IntArray(triangleCount) else null
            shapedTile.triangleA = ShortArray(triangleCount)
            shapedTile.triangleB = ShortArray(triangleCount)
            shapedTile.triangleC = ShortArray(triangleCount)
            if (texturedFloor) {
                shapedTile.primaryMaterialIds = ShortArray(triangleCount)
                shapedTile.secondaryMaterialIds = ShortArray(triangleCount)
            }
            // The second pass copies the kept triangles in order, using shapedTile.triangleCount
            // as the write cursor. The cursor must therefore start at zero for a new ShapedTile,
            // and it ends equal to the count from the first pass.
            for (triangleIndex in 0 until colorCount.toInt()) {
                if (primaryColors[triangleIndex] >= 0 || secondaryColors != null && secondaryColors[triangleIndex] >= 0) {
                    // Colours pass through adjustHsv. A negative primary becomes -1, which
                    // renderBlockTile leaves undrawn unless a material applies to that triangle.
                    shapedTile.primaryColors!![shapedTile.triangleCount.toInt()] = if (primaryColors[triangleIndex] >= 0) ColorUtil.adjustHsv(primaryColors[triangleIndex]).toInt() else -1
                    if (secondaryColors != null) {
                        // Secondary colours are converted unless they are exactly -1.
                        // renderLowDetailMinimap prefers them over materials and primary colours.
                        shapedTile.secondaryColors!![shapedTile.triangleCount.toInt()] = if (secondaryColors[triangleIndex] != -1) ColorUtil.adjustHsv(secondaryColors[triangleIndex]).toInt() else -1
                    }
                    shapedTile.triangleA!![shapedTile.triangleCount.toInt()] = trianglesA[triangleIndex].toShort()
                    shapedTile.triangleB!![shapedTile.triangleCount.toInt()] = trianglesB[triangleIndex].toShort()
                    shapedTile.triangleC!![shapedTile.triangleCount.toInt()] = trianglesC[triangleIndex].toShort()
                    // For each kept triangle, the material id is kept only for a full (not
                    // detailsOnly) material, and the secondary material id is copied beside it.
                    // Otherwise the primary id is set to -1.
                    if (texturedFloor) {
                        if (primaryMaterialIds[triangleIndex] != -1) {
                            val materialProvider: MaterialProvider = toolkit.materialProvider!!
                            if (!materialProvider.getMaterial(primaryMaterialIds[triangleIndex])!!.detailsOnly) {
                                shapedTile.primaryMaterialIds!![shapedTile.triangleCount.toInt()] = primaryMaterialIds[triangleIndex].toShort()
                                shapedTile.secondaryMaterialIds!![shapedTile.triangleCount.toInt()] = secondaryMaterialIds[triangleIndex].toShort()
                            } else {
                                shapedTile.primaryMaterialIds!![shapedTile.triangleCount.toInt()] = -1
                            }
                        } else {
                            shapedTile.primaryMaterialIds!![shapedTile.triangleCount.toInt()] = -1
                        }
                    }
                    shapedTile.triangleCount++
                }
            }
            sceneShapedTiles!![x][y] = shapedTile
        } else if (primaryColors[0] >= 0 || secondaryColors != null && secondaryColors[0] >= 0) {
            val plainTile = PlainTile()
            val color = primaryColors[0]
            val materialId = primaryMaterialIds[0]
            // With secondary colours, color holds the adjusted secondary hue repacked with the
            // south-west light. If the primary is also -1, bit 2 marks the tile as having no
            // primary colour, and renderBlockTile then skips it.
            if (secondaryColors != null) {
                val adjustHsv = ColorUtil.adjustHsv(secondaryColors[0])
                plainTile.color = ColorUtil.repackHsl(adjustHsv.toInt(), directionalTileLight!![x][y] - tileShadowing!![x][y])
                if (color == -1) {
                    plainTile.functionMask = plainTile.functionMask or 2
                }
            }
            // Bit 1 marks a level tile whose four corner heights are equal, which lets
            // renderBlockTile project every corner with one height.
            if (tileHeights[x][y] == tileHeights[x + 1][y] && tileHeights[x][y] == tileHeights[x + 1][y + 1] && tileHeights[x][y + 1] == tileHeights[x][y]) {
                plainTile.functionMask = plainTile.functionMask or 1
            }
            var material: MaterialType? = null
            if (materialId != -1) {
                val materialProvider: MaterialProvider = toolkit.materialProvider!!
                material = materialProvider.getMaterial(materialId)
            }
            // The textured path needs a loaded material, bit 2 clear and a full texture. The
            // corner fields then hold raw light values (light minus shadow) instead of packed
            // colours, and renderBlockTile later looks these up in the HSV-to-RGB table.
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
                // The untextured path repacks the primary hue with each corner's light, so every
                // corner field holds a packed colour and materialId is -1.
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



    /**
     * Builds one blended tile at (x, y) from a vertex list read three vertices per face. With
     * groundFunctionMask bit 0x20 clear, it stores a TextureBlendedTile; otherwise it tries to
     * reduce a six-vertex square to a PlainTileBlended and falls back to a ShapedTileBlended.
     * Colours are converted to RGB up front, lit per vertex from directionalTileLight minus
     * tileShadowing, and mixed toward waterTile.color by the face alpha, so waterTile must be
     * non-null whenever a coloured vertex is lit.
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
        // hasTextures is true when bit 0x20 is clear.
        val hasTextures = (groundFunctionMask and 0x20) == 0
        // Each grid family is allocated on first use and reused afterwards. On a call where the
        // needed grids already exist, the presence of block grids makes the method throw.
        if (this.plainBlendedTiles == null && !hasTextures) {
            this.plainBlendedTiles = Array(this.width) { arrayOfNulls<PlainTileBlended>(this.length) }
            this.shapedBlendedTiles = Array(this.width) { arrayOfNulls<ShapedTileBlended>(this.length) }
        } else if (this.blendedTexturedTiles == null && hasTextures) {
            this.blendedTexturedTiles = Array(this.width) { arrayOfNulls<TextureBlendedTile>(this.length) }
        } else if (this.scenePlainTiles != null) {
            throw IllegalStateException()
        }
        // A null or empty vertex list stores nothing and leaves the cell as it was.
        if (verticesX != null && verticesX.isNotEmpty()) {
            // Convert HSV colours to RGB (shifted left by 8, low byte set); -1 means no colour
            val adjustedPrimaryColors: IntArray = primaryColors.clone()
            var index: Int = 0
            val primaryCount: Int = adjustedPrimaryColors.size
            while (index < primaryCount) {
                // 0 is reserved to mean no colour. A real colour has 0xFF in its low byte after
                // the shift and OR, so it can never become 0. Copies are made so the caller's
                // arrays keep their HSV values.
                adjustedPrimaryColors[index] = if ((adjustedPrimaryColors[index] == -1)) 0 else ((ColorUtil.getHsvToRgbTable()!!.get(
                    (ColorUtil.adjustHsv(adjustedPrimaryColors[index]) and 0xFFFF)
                ) shl 8) or 0xFF)
                index++
            }
            // Material colours get the same conversion. Their presence turns on the light bits in
            // vertex colours and the per-face materialColors arrays.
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
            // The textured path keeps every vertex with its own colour, material id and texture
            // scale. Faces are the vertex triples (3f, 3f + 1, 3f + 2), and no vertex is shared
            // between faces.
            if (hasTextures) {
                val blendedTexturedTile: TextureBlendedTile = TextureBlendedTile()
                blendedTexturedTile.verticeCount = verticesX.size.toShort()
                // Integer division drops one or two trailing vertices that do not form a full
                // face.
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
                // Per vertex: light from the corner or by interpolation, then position and height,
                // then a colour built from the converted primary.
                while (vertice < verticeCount) {
                    val verticeX: Int = verticesX.get(vertice)
                    val verticeY: Int = verticesY!!.get(vertice)
                    var lightIntensity: Int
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
                        // Uses the same bilinear weighting as calculateBlockTiles. Since * and +
                        // bind tighter than shr, the whole weighted sum is shifted.
                        lightIntensity = lightNorth * (tileUnits - verticeY) + lightSouth * verticeY shr (tileScale * 2)
                    }

                    val sceneX: Int = verticeX + (x shl tileScale)
                    val sceneY: Int = verticeY + (y shl tileScale)
                    blendedTexturedTile.positionX!![vertice] = verticeX.toShort()
                    blendedTexturedTile.positionZ!![vertice] = verticeY.toShort()
                    blendedTexturedTile.tileDrawHeight!![vertice] =
                        (this.getAverageHeight(sceneX, sceneY) + (if (heightOffsets != null) heightOffsets[vertice] else 0)).toShort()
                    // Light is floored at 0 here, not at 2 as in the block builder, and no upper
                    // clamp is applied.
                    if (lightIntensity < 0) {
                        lightIntensity = 0
                    }
                    // A vertex without a primary colour stores 0. renderBlendedTexturesTile skips
                    // a face whose first vertex reads 0 in its low 24 bits, unless the face is
                    // fully fogged.
                    if (adjustedPrimaryColors[vertice] == 0) {
                        blendedTexturedTile.colors!![vertice] = 0
                    } else {
                        var alpha: Int = 0
                        if (faceAlphas != null) {
                            blendedTexturedTile.alpha!![vertice] = faceAlphas[vertice].toShort()
                            // Alpha scales the face alpha against waterTile.scale and clamps it to
                            // 0..255; for example, face alpha 64 with scale 128 gives 127. A scale
                            // of 0 leaves alpha at 0 instead of dividing.
                            if (waterTile!!.scale != 0) {
                                alpha = (faceAlphas[vertice] * 255) / waterTile.scale
                                alpha = alpha.coerceIn(0, 255)
                            }
                        }
                        // The stored colour's top byte comes from one of two masks; a material
                        // whose effect passes flagMatch gets the second one.
                        var baseColor: Int = -0x1000000
                        if ((materialIds[vertice] != -1) && flagMatch(
                                toolkit.materialProvider!!.getMaterial(materialIds[vertice]).effectId
                            )
                        ) {
                            baseColor = -0x65000000
                        }
                        // The colour is the converted primary, shifted back to RGB by shr 8,
                        // brightened by the vertex light and then mixed toward the water colour by
                        // alpha.
                        blendedTexturedTile.colors!![vertice] = baseColor or ColorUtil.blendColorsWithAlpha(
                            ColorUtil.brighten(
                                adjustedPrimaryColors[vertice] shr 8, lightIntensity
                            ), waterTile!!.color, alpha
                        )
                    }
                    // Per-vertex light is stored only when material colours exist; otherwise
                    // lightIntensity keeps its zero fill.
                    if (adjustedMaterialColors != null) {
                        blendedTexturedTile.lightIntensity!![vertice] = lightIntensity.toByte()
                    }
                    blendedTexturedTile.materialId!![vertice] = materialIds[vertice].toShort()
                    blendedTexturedTile.textureScale!![vertice] = textureScales[vertice].toShort()
                    ++vertice
                }
                // Each face gets one material colour, taken from its first vertex, with the top
                // byte forced by -0x1000000 and the RGB recovered by shr 8. Faces whose first
                // vertex had -1 keep 0, which the minimap reads as "use the vertex colours".
                if (adjustedMaterialColors != null) {
                    blendedTexturedTile.materialColors = IntArray(blendedTexturedTile.faceCount.toInt())
                }
                var face: Int = 0
                val faceCount: Int = blendedTexturedTile.faceCount.toInt()
                while (face < faceCount) {
                    val firstVertice: Int = face * 3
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
                // Only six-vertex tiles are candidates. Each vertex on a corner records that
                // corner's index, and a second vertex on the same corner with a different colour
                // rules out the quad. For triangles SW, SE, NE and SW, NE, NW, the two SW vertices
                // and the two NE vertices must match.
                if (verticesX.size == 6) {
                    index = 0
                    while (index < 6) {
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
                    // All four corners must be present for the quad form.
                    if (indexSouthWest == -1 || indexSouthEast == -1 || indexNorthEast == -1 || indexNorthWest == -1) {
                        fullColorMatch = false
                    }
                    // Only the first four height offsets are checked, and they are checked by
                    // index rather than by corner.
                    if (fullColorMatch && heightOffsets != null) {
                        index = 0
                        while (index < 4) {
                            if (heightOffsets[index] != 0) {
                                fullColorMatch = false
                                break
                            }
                            ++index
                        }
                    }
                    // Vertices 1 to 3 must each sit 0 or tileUnits away from vertex 0 on both
                    // axes, which rejects an off-corner vertex among the first four. Vertices 4
                    // and 5 are checked only by the corner pass above.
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
                // Quad path: each corner takes its colour from the last vertex found on it, which
                // equals any earlier one because of the match test.
                if (fullColorMatch) {
                    val blendedTile: PlainTileBlended = PlainTileBlended()
                    val primaryColor: Int = adjustedPrimaryColors[0]
                    val materialId: Int = materialIds[0]
                    // The material colour is shifted back to RGB. A tile with material colours but
                    // no primary colour gets bit 2, and a tile with neither returns here without
                    // storing anything.
                    if (adjustedMaterialColors != null) {
                        blendedTile.materialColor = adjustedMaterialColors[0] shr 8
                        if (primaryColor == 0) {
                            blendedTile.functionMask = blendedTile.functionMask or 2
                        }
                    } else if (primaryColor == 0) {
                        return
                    }
                    // Same level check as calculateBlockTiles: bit 1 when all four corner heights
                    // are equal. renderBlendedUntexturedTile then uses one height unless a water
                    // update is active.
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
                    // Both branches brighten each corner colour by its light and mix it toward the
                    // water colour. This branch also stores the material id, and runs only for a
                    // full texture on a tile without bit 2; the other branch stores -1.
                    if (materialId != -1 && ((blendedTile.functionMask and 2) == 0) && !toolkit.materialProvider!!.getMaterial(materialId).detailsOnly) {
                        // Each corner's alpha is that corner's face alpha over waterTile.scale,
                        // clamped to 0..255. It is 0 when there are no face alphas or the scale is
                        // zero.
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
                        light = (this.directionalTileLight!!.get(x).get(y) - this.tileShadowing!!.get(x)
                            .get(y))
                        color = ColorUtil.brighten(color, light)
                        blendedTile.colorSouthWest = ColorUtil.blendColorsWithAlpha(
                            color, waterTile!!.color, alpha
                        )
                        // With a material colour, 255 minus the corner light is shifted left by 25
                        // and ORed over the colour's high bits, so minimap code can read shading
                        // back from them.
                        if (blendedTile.materialColor != 0) {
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
                        // Only this branch keeps the material id; the corner colours it stored
                        // match what the other branch would compute.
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
                    // Face alphas are kept per corner for renderBlendedUntexturedTile, which
                    // scales them by fog to reduce corner heights during a water update.
                    if (faceAlphas != null) {
                        blendedTile.alphaNorthEast = faceAlphas.get(indexNorthEast).toShort()
                        blendedTile.alphaNorthWest = faceAlphas.get(indexNorthWest).toShort()
                        blendedTile.alphaSouthEast = faceAlphas.get(indexSouthEast).toShort()
                        blendedTile.alphaSouthWest = faceAlphas.get(indexSouthWest).toShort()
                    }
                    plainBlendedTiles!!.get(x)[y] = blendedTile
                } else {
                    // The shaped blended path keeps every vertex. When material colours exist,
                    // each vertex colour also carries its light in bits 25 and up, which
                    // renderHighDetailMinimap reads back.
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
                        // Light is floored at 0 here, as in the textured path.
                        if (lightShadowAdjustment < 0) {
                            lightShadowAdjustment = 0
                        }
                        // A vertex without a primary colour keeps only the shifted light, or 0
                        // when there are no material colours. The renderer skips faces whose first
                        // vertex has zero low 24 bits, unless they are fully fogged.
                        if (adjustedPrimaryColors[index] == 0) {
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
                    // A face counts as textured when its first vertex has a full (not detailsOnly)
                    // material. If any face does, per-face material id and texture scale arrays
                    // are created; otherwise materialIds stays null and the renderer draws colours
                    // only.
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
                            // A fully textured face takes its material from vertex C and its
                            // texture scale from vertex A.
                            if (allTextured) {
                                shapedBlendedTile.materialIds!![face] = materialIds[verticeC].toShort()
                                shapedBlendedTile.textureScale!![face] = textureScales[verticeA].toShort()
                            } else {
                                // A partly textured face is drawn with colour (its materialIds
                                // entry is -1). Its textured vertices are recoloured from the
                                // material's HSL through the HSV-to-RGB table, without the light
                                // applied to the other vertices.
                                if (anyTextured) {
                                    // Partly textured faces use the material colour on their textured vertices
                                    if ((materialIds[verticeA] != -1) && !toolkit.materialProvider!!.getMaterial(
                                            materialIds[verticeA]
                                        ).detailsOnly
                                    ) {
                                        shapedBlendedTile.colors!![verticeA] =
                                            ColorUtil.getHsvToRgbTable()!!
                                                .get((ColorUtil.adjustHsv(
                                                    toolkit.materialProvider!!.getMaterial(
                                                        materialIds[verticeA]
                                                    ).colorHsl.toInt() and 0xFFFF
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
                                                    ).colorHsl.toInt() and 0xFFFF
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
                                                    ).colorHsl.toInt() and 0xFFFF
                                                ) and 0xFFFF))
                                    }
                                }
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
     * Drops both lighting grids. calculateBlockTiles and addBlendedTile dereference them with !!,
     * so calling either afterwards throws a NullPointerException. Rendering reads only the lit
     * colours already stored in tiles.
     */
    override fun resetLight() {
        this.directionalTileLight = null
        this.tileShadowing = null
    }


	/**
	 * Draws one untextured blended tile. A PlainTileBlended is split along its NW–SE diagonal into
	 * two triangles projected from the four corners; a ShapedTileBlended projects each vertex into
	 * the caller's float arrays and draws its faces. If any corner or vertex fails the near test,
	 * the whole tile is skipped.
	 */
	public fun renderBlendedUntexturedTile(tileX: Int, tileY: Int, hasWaterUpdate: Boolean, thread: ThreadResourceSM, rasterizer: RasterizerSM, floatsX: FloatArray, floatsY: FloatArray, floatsZNear: FloatArray, floatsZFar: FloatArray, floatsAlpha: FloatArray, tileFlags: Int) {
		val plainTile = plainBlendedTiles!![tileX][tileY]
		if (plainTile != null) {
			// Tiles with bit 2 (a material colour but no primary colour) are not drawn in the 3D
			// view.
			if (plainTile.functionMask and 2 != 0) return
			// With tileFlags 0 every tile is drawn. Bit 1 suppresses tiles whose functionMask has
			// bit 4, and bit 2 suppresses the others, so passes with flags 1 and 2 split the tiles
			// between them.
			if (tileFlags != 0) {
				if (plainTile.functionMask and 4 != 0) {
					if (tileFlags and 1 != 0) return
				} else if (tileFlags and 2 != 0) return
			}

			// Corner A is south-west at (tileMinX, tileMinY), B is south-east, C north-east and D
			// north-west, matching the corner colours used below.
			val tileMinX = tileUnits * tileX
			val tileMaxX = tileMinX + tileUnits
			val tileMinY = tileY * tileUnits
			val tileMaxY = tileMinY + tileUnits

			// Fog starts at zero and stays zero for a corner nearer than thread.fogStartDistance,
			// or when no fog path runs.
			var fogA = 0f
			var fogB = 0f
			var fogC = 0f
			var fogD = 0f

			var zFarA = 0f
			var zFarB = 0f
			var zFarC = 0f
			var zFarD = 0f

			var zA = 0f
			var zB = 0f
			var zC = 0f
			var zD = 0f

			var xA = 0f
			var yA = 0f
			var xB = 0f
			var yB = 0f
			var xC = 0f
			var yC = 0f
			var xD = 0f
			var yD = 0f
			// Level shortcut: one height term is computed and shared by all four corners. It is
			// skipped during a water update, because that path changes individual corner heights.
			if (plainTile.functionMask and 1 != 0 && !hasWaterUpdate) {
				// Flat tile: every corner uses the south-west height
				val height = tileHeights[tileX][tileY]
				val nearZOffset = vertexZNearB * height
				val farZOffset = vertexZFarB * height
				val zNearA = vertexZNearD + vertexZNearA * tileMinX + nearZOffset + vertexZNearC * tileMinY
				zFarA = vertexZFarD + vertexZFarA * tileMinX + farZOffset + vertexZFarC * tileMinY
				// A corner with zNear below -zFar is past the near limit, and the method returns
				// at once, so a partly visible tile is not drawn at all.
				if (zNearA < -zFarA) return
				val zNearB = vertexZNearD + vertexZNearA * tileMaxX + nearZOffset + vertexZNearC * tileMinY
				zFarB = vertexZFarD + vertexZFarA * tileMaxX + farZOffset + vertexZFarC * tileMinY
				if (zNearB < -zFarB) return
				val zNearC = vertexZNearD + vertexZNearA * tileMaxX + nearZOffset + vertexZNearC * tileMaxY
				zFarC = vertexZFarD + vertexZFarA * tileMaxX + farZOffset + vertexZFarC * tileMaxY
				if (zNearC < -zFarC) return
				val zNearD = vertexZNearD + vertexZNearA * tileMinX + nearZOffset + vertexZNearC * tileMaxY
				zFarD = vertexZFarD + vertexZFarA * tileMinX + farZOffset + vertexZFarC * tileMaxY
				if (zNearD < -zFarD) return

				// Depth maps zNear / zFar into the rasterizer's depth range.
				zA = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearA / zFarA
				zB = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearB / zFarB
				zC = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearC / zFarC
				zD = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearD / zFarD

				// The fog fraction is the distance past fogStartDistance over fogRange, capped at
				// 1. For example, start 3000, range 1000 and zNear 3500 give 0.5.
				if (thread.fogEnabled) {
					var delta = zNearA - thread.fogStartDistance
					if (delta > 0) {
						fogA = (delta / thread.fogRange).coerceAtMost(1f)
					}
					delta = zNearB - thread.fogStartDistance
					if (delta > 0) {
						fogB = (delta / thread.fogRange).coerceAtMost(1f)
					}
					delta = zNearC - thread.fogStartDistance
					if (delta > 0) {
						fogC = (delta / thread.fogRange).coerceAtMost(1f)
					}
					delta = zNearD - thread.fogStartDistance
					if (delta > 0) {
						fogD = (delta / thread.fogRange).coerceAtMost(1f)
					}
				}

				val xOffset = vertexXB * height
				val yOffset = vertexYB * height
				val viewXA = vertexXD + vertexXA * tileMinX + xOffset + vertexXC * tileMinY
				// Screen position is the rasterizer centre plus its offset factor times the view
				// coordinate, divided by zFar.
				xA = rasterizer.centerX + rasterizer.offsetX * viewXA / zFarA
				val viewYA = vertexYD + vertexYA * tileMinX + yOffset + vertexYC * tileMinY
				yA = rasterizer.centerY + rasterizer.offsetY * viewYA / zFarA
				val viewXB = vertexXD + vertexXA * tileMaxX + xOffset + vertexXC * tileMinY
				xB = rasterizer.centerX + rasterizer.offsetX * viewXB / zFarB
				val viewYB = vertexYD + vertexYA * tileMaxX + yOffset + vertexYC * tileMinY
				yB = rasterizer.centerY + rasterizer.offsetY * viewYB / zFarB
				val viewXC = vertexXD + vertexXA * tileMaxX + xOffset + vertexXC * tileMaxY
				xC = rasterizer.centerX + rasterizer.offsetX * viewXC / zFarC
				val viewYC = vertexYD + vertexYA * tileMaxX + yOffset + vertexYC * tileMaxY
				yC = rasterizer.centerY + rasterizer.offsetY * viewYC / zFarC
				val viewXD = vertexXD + vertexXA * tileMinX + xOffset + vertexXC * tileMaxY
				xD = rasterizer.centerX + rasterizer.offsetX * viewXD / zFarD
				val viewYD = vertexYD + vertexYA * tileMinX + yOffset + vertexYC * tileMaxY
				yD = rasterizer.centerY + rasterizer.offsetY * viewYD / zFarD
			} else {
				// The heights are vars because a water update can reduce them before projection.
				var heightA = tileHeights[tileX][tileY]
				var heightB = tileHeights[tileX + 1][tileY]
				var heightC = tileHeights[tileX + 1][tileY + 1]
				var heightD = tileHeights[tileX][tileY + 1]

				val zNearA = vertexZNearD + vertexZNearA * tileMinX + vertexZNearB * heightA + vertexZNearC * tileMinY
				zFarA = vertexZFarD + vertexZFarA * tileMinX + vertexZFarB * heightA + vertexZFarC * tileMinY
				if (zNearA < -zFarA) return
				val zNearB = vertexZNearD + vertexZNearA * tileMaxX + vertexZNearB * heightB + vertexZNearC * tileMinY
				zFarB = vertexZFarD + vertexZFarA * tileMaxX + vertexZFarB * heightB + vertexZFarC * tileMinY
				if (zNearB < -zFarB) return
				val zNearC = vertexZNearD + vertexZNearA * tileMaxX + vertexZNearB * heightC + vertexZNearC * tileMaxY
				zFarC = vertexZFarD + vertexZFarA * tileMaxX + vertexZFarB * heightC + vertexZFarC * tileMaxY
				if (zNearC < -zFarC) return
				val zNearD = vertexZNearD + vertexZNearA * tileMinX + vertexZNearB * heightD + vertexZNearC * tileMaxY
				zFarD = vertexZFarD + vertexZFarA * tileMinX + vertexZFarB * heightD + vertexZFarC * tileMaxY
				if (zNearD < -zFarD) return

				zA = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearA / zFarA
				zB = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearB / zFarB
				zC = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearC / zFarC
				zD = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearD / zFarD

				// During a water update, fog fractions are computed whether or not
				// thread.fogEnabled is set.
				if (hasWaterUpdate) {
					// Distant corners are lowered by their alpha, scaled by the fog amount
					var delta = zNearA - thread.fogStartDistance
					if (delta > 0) {
						delta = (delta / thread.fogRange).coerceAtMost(1f)
						fogA = delta
						// For example, alpha 40 at fog 0.5 reduces the corner height by 20.
						// Products below 1 truncate to 0 and change nothing.
						val alphaAdjust = (plainTile.alphaSouthWest * delta).toInt()
						if (alphaAdjust > 0) {
							heightA -= alphaAdjust
						}
					}
					delta = zNearB - thread.fogStartDistance
					if (delta > 0) {
						delta = (delta / thread.fogRange).coerceAtMost(1f)
						fogB = delta
						val alphaAdjust = (plainTile.alphaSouthEast * delta).toInt()
						if (alphaAdjust > 0) {
							heightB -= alphaAdjust
						}
					}
					delta = zNearC - thread.fogStartDistance
					if (delta > 0) {
						delta = (delta / thread.fogRange).coerceAtMost(1f)
						fogC = delta
						val alphaAdjust = (plainTile.alphaNorthEast * delta).toInt()
						if (alphaAdjust > 0) {
							heightC -= alphaAdjust
						}
					}
					delta = zNearD - thread.fogStartDistance
					if (delta > 0) {
						delta = (delta / thread.fogRange).coerceAtMost(1f)
						fogD = delta
						val alphaAdjust = (plainTile.alphaNorthWest * delta).toInt()
						if (alphaAdjust > 0) {
							heightD -= alphaAdjust
						}
					}
				} else if (thread.fogEnabled) {
					var delta = zNearA - thread.fogStartDistance
					if (delta > 0) {
						fogA = (delta / thread.fogRange).coerceAtMost(1f)
					}
					delta = zNearB - thread.fogStartDistance
					if (delta > 0) {
						fogB = (delta / thread.fogRange).coerceAtMost(1f)
					}
					delta = zNearC - thread.fogStartDistance
					if (delta > 0) {
						fogC = (delta / thread.fogRange).coerceAtMost(1f)
					}
					delta = zNearD - thread.fogStartDistance
					if (delta > 0) {
						fogD = (delta / thread.fogRange).coerceAtMost(1f)
					}
				}

				// Projection uses the possibly reduced heights, but depth and fog were already
				// computed from the original ones.
				val viewXA = vertexXD + vertexXA * tileMinX + vertexXB * heightA + vertexXC * tileMinY
				xA = rasterizer.centerX + rasterizer.offsetX * viewXA / zFarA
				val viewYA = vertexYD + vertexYA * tileMinX + vertexYB * heightA + vertexYC * tileMinY
				yA = rasterizer.centerY + rasterizer.offsetY * viewYA / zFarA
				val viewXB = vertexXD + vertexXA * tileMaxX + vertexXB * heightB + vertexXC * tileMinY
				xB = rasterizer.centerX + rasterizer.offsetX * viewXB / zFarB
				val viewYB = vertexYD + vertexYA * tileMaxX + vertexYB * heightB + vertexYC * tileMinY
				yB = rasterizer.centerY + rasterizer.offsetY * viewYB / zFarB
				val viewXC = vertexXD + vertexXA * tileMaxX + vertexXB * heightC + vertexXC * tileMaxY
				xC = rasterizer.centerX + rasterizer.offsetX * viewXC / zFarC
				val viewYC = vertexYD + vertexYA * tileMaxX + vertexYB * heightC + vertexYC * tileMaxY
				yC = rasterizer.centerY + rasterizer.offsetY * viewYC / zFarC
				val viewXD = vertexXD + vertexXA * tileMinX + vertexXB * heightD + vertexXC * tileMaxY
				xD = rasterizer.centerX + rasterizer.offsetX * viewXD / zFarD
				val viewYD = vertexYD + vertexYA * tileMinX + vertexYB * heightD + vertexYC * tileMaxY
				yD = rasterizer.centerY + rasterizer.offsetY * viewYD / zFarD
			}

			val materialId = plainTile.materialId

			// hasWater is true only for a material whose effect id passes flagMatch. It selects
			// the second top-byte mask and sets blendingAlpha to 100 for colour-only draws.
			val hasWater = if (materialId != (-1).toShort()) {
				flagMatch(toolkit.materialProvider!!.getMaterial(materialId.toInt()).effectId)
			} else {
				false
			}

			// Triangle C, D, B, drawn only when facing the camera
			val fogSumBCD = fogB + fogC + fogD
			// Keeps the triangle only when the cross product of its projected edges is positive,
			// which drops faces turned away from the camera.
			if ((xC - xD) * (yB - yD) - (yC - yD) * (xB - xD) > 0f) {
				// clipEdges is set per triangle when any x lies outside 0..clipWidth; y is not
				// tested.
				rasterizer.clipEdges = xC < 0f || xD < 0f || xB < 0f || xC > rasterizer.clipWidth || xD > rasterizer.clipWidth || xB > rasterizer.clipWidth
				// A sum of 3 means all three vertices are fully fogged, so the triangle is filled
				// flat with the fog colour. A sum of 0 means no fog, and anything in between
				// blends toward the fog colour.
				if (fogSumBCD < 3f) {
					if (fogSumBCD > 0f) {
						if (plainTile.materialId >= 0) {
							val colorMask = if (hasWater) {
								-1694498816
							} else {
								-16777216
							}
							// Textured draw: the colour mask replaces the top byte of each corner
							// colour. The fog colour and per-vertex fog weights (0..255) are
							// passed along, and the material id picks the texture.
							rasterizer.drawMaterializedTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, zFarC, zFarD, zFarB, 1f, 0f, 1f, 1f, 1f, 0f, colorMask or (plainTile.colorNorthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), thread.fogColor, fogC * 255f,
								fogD * 255f, fogB * 255f, plainTile.materialId.toInt())

						} else {
							if (hasWater) {
								rasterizer.blendingAlpha = 100
							}
							// A colour-only draw folds fog in beforehand: each corner is blended
							// with the fog colour, which carries that corner's fog weight in its
							// top byte. blendingAlpha is set to 100 for water and reset to 0 after
							// the draw.
							rasterizer.drawTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, ColorUtil.blendMaterialColor(plainTile.colorNorthEast, ((fogC * 255f).toInt() shl 24) or thread.fogColor), ColorUtil.blendMaterialColor(plainTile.colorNorthWest, ((fogD * 255f).toInt() shl 24) or thread.fogColor), ColorUtil.blendMaterialColor(plainTile.colorSouthEast, ((fogB * 255f).toInt() shl 24) or thread.fogColor))
							rasterizer.blendingAlpha = 0
						}
					} else if (plainTile.materialId >= 0) {
						val colorMask = if (hasWater) {
							-1694498816
						} else {
							-16777216
						}
						rasterizer.drawMaterializedTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, zFarC, zFarD, zFarB, 1f, 0f, 1f, 1f, 1f, 0f, colorMask or (plainTile.colorNorthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), 0, 0f, 0f, 0f, plainTile.materialId.toInt())

					} else {
						if (hasWater) {
							rasterizer.blendingAlpha = 100
						}
						rasterizer.drawTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, plainTile.colorNorthEast, plainTile.colorNorthWest, plainTile.colorSouthEast)
						rasterizer.blendingAlpha = 0
					}
				} else {
					rasterizer.drawFlatTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, thread.fogColor)
				}
			}

			// Triangle A, B, D, drawn only when facing the camera
			val fogSumABD = fogA + fogB + fogD
			// The second triangle, A, B, D, follows the same culling, clipping and fog rules as C,
			// D, B.
			if ((xA - xB) * (yD - yB) - (yA - yB) * (xD - xB) > 0f) {
				rasterizer.clipEdges = xA < 0f || xB < 0f || xD < 0f || xA > rasterizer.clipWidth || xB > rasterizer.clipWidth || xD > rasterizer.clipWidth

				if (fogSumABD < 3f) {
					// For water, blendingAlpha is first set to the colour mask value; the
					// colour-only draws below then set it to 100 and reset it to 0.
					if (hasWater) {
						rasterizer.blendingAlpha = -1694498816
					}
					if (fogSumABD > 0f) {
						if (plainTile.materialId >= 0) {
							val colorMask = if (hasWater) {
								-1694498816
							} else {
								-16777216
							}
							rasterizer.drawMaterializedTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, zFarA, zFarB, zFarD, 0f, 1f, 1f, 0f, 0f, 1f, colorMask or (plainTile.colorSouthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), thread.fogColor, fogA * 255f,
								fogB * 255f, fogD * 255f, plainTile.materialId.toInt())
						} else {
							if (hasWater) {
								rasterizer.blendingAlpha = 100
							}
							rasterizer.drawTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, ColorUtil.blendMaterialColor(plainTile.colorSouthWest, ((fogA * 255f).toInt() shl 24) or thread.fogColor), ColorUtil.blendMaterialColor(plainTile.colorSouthEast, ((fogB * 255f).toInt() shl 24) or thread.fogColor), ColorUtil.blendMaterialColor(plainTile.colorNorthWest, ((fogD * 255f).toInt() shl 24) or thread.fogColor))
							rasterizer.blendingAlpha = 0
						}
					} else if (plainTile.materialId >= 0) {
						val colorMask = if (hasWater) {
							-1694498816
						} else {
							-16777216
						}
						rasterizer.drawMaterializedTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, zFarA, zFarB, zFarD, 0f, 1f, 1f, 0f, 0f, 1f, colorMask or (plainTile.colorSouthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), 0, 0f, 0f, 0f, plainTile.materialId.toInt())
					} else {
						if (hasWater) {
							rasterizer.blendingAlpha = 100
						}
						rasterizer.drawTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, plainTile.colorSouthWest, plainTile.colorSouthEast, plainTile.colorNorthWest)
						rasterizer.blendingAlpha = 0
					}
				} else {
					rasterizer.drawFlatTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, thread.fogColor)
				}
			}
			return
		}

		// Shaped tiles are reached only when the plain cell is null. Unlike plain tiles, there is
		// no bit 2 check here.
		val shapedTile = shapedBlendedTiles!![tileX][tileY]
		if (shapedTile != null) {
			// Same tileFlags filter as for plain tiles, using the shaped tile's functionMask bit
			// 4.
			if (tileFlags != 0) {
				if (shapedTile.functionMask and 4 != 0) {
					if (tileFlags and 1 != 0) return
				} else if (tileFlags and 2 != 0) return
			}
			// Each vertex's results go into the caller's arrays at the vertex's index, so each
			// array must hold at least verticeCount entries. The face loops read them back as
			// vertex triples.
			for (vertexIndex in 0 until shapedTile.verticeCount) {
				val projectedX = shapedTile.positionX!![vertexIndex] + (tileX shl tileScale)
				var projectedY = shapedTile.drawHeight!![vertexIndex].toInt()
				val projectedZ = shapedTile.positionY!![vertexIndex] + (tileY shl tileScale)
				val zNear = vertexZNearD + vertexZNearA * projectedX + vertexZNearB * projectedY + vertexZNearC * projectedZ
				val zFar = vertexZFarD + vertexZFarA * projectedX + vertexZFarB * projectedY + vertexZFarC * projectedZ

				if (zNear < -zFar) return

				val rasterZNear = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNear / zFar
				floatsAlpha[vertexIndex] = 0f
				// Same water and fog rules as the plain tile, applied per vertex: floatsAlpha
				// holds the fog fraction, and the height is reduced by alpha times fog.
				if (hasWaterUpdate) {
					var delta = zNear - thread.fogStartDistance
					if (delta > 0) {
						delta = (delta / thread.fogRange).coerceAtMost(1f)
						floatsAlpha[vertexIndex] = delta
						val alphaAdjust = (shapedTile.alpha!![vertexIndex] * delta).toInt()
						if (alphaAdjust > 0) {
							projectedY -= alphaAdjust
						}
					}
				} else if (thread.fogEnabled) {
					val delta = zNear - thread.fogStartDistance
					if (delta > 0) {
						floatsAlpha[vertexIndex] = (delta / thread.fogRange).coerceAtMost(1f)
					}
				}

				val projectedXNear = vertexXD + vertexXA * projectedX + vertexXB * projectedY + vertexXC * projectedZ
				val projectedYNear = vertexYD + vertexYA * projectedX + vertexYB * projectedY + vertexYC * projectedZ
				floatsX[vertexIndex] = rasterizer.centerX + rasterizer.offsetX * projectedXNear / zFar
				floatsY[vertexIndex] = rasterizer.centerY + rasterizer.offsetY * projectedYNear / zFar
				floatsZNear[vertexIndex] = rasterZNear
				floatsZFar[vertexIndex] = zFar
			}

			// Without per-face materials, every face is drawn from vertex colours. A face whose
			// first vertex has zero low 24 bits is skipped unless it is fully fogged.
			if (shapedTile.materialIds == null) {
				for (faceIndex in 0 until shapedTile.faceCount) {
					val faceVertexOffset = faceIndex * 3
					val projectedX0Index = faceVertexOffset
					val projectedX1Index = projectedX0Index + 1
					val projectedX2Index = projectedX1Index + 1
					val projectedX0 = floatsX[projectedX0Index]
					val projectedX1 = floatsX[projectedX1Index]
					val projectedX2 = floatsX[projectedX2Index]
					val projectedY0 = floatsY[projectedX0Index]
					val projectedY1 = floatsY[projectedX1Index]
					val projectedY2 = floatsY[projectedX2Index]
					val alpha0 = floatsAlpha[projectedX0Index]
					val alpha1 = floatsAlpha[projectedX1Index]
					val alpha2 = floatsAlpha[projectedX2Index]
					if ((projectedX0 - projectedX1) * (projectedY2 - projectedY1) - (projectedY0 - projectedY1) * (projectedX2 - projectedX1) > 0f) {
						rasterizer.clipEdges = projectedX0 < 0f || projectedX1 < 0f || projectedX2 < 0f || projectedX0 > rasterizer.clipWidth || projectedX1 > rasterizer.clipWidth || projectedX2 > rasterizer.clipWidth
						if (alpha0 + alpha1 + alpha2 < 3f) {
							if (alpha0 + alpha1 + alpha2 > 0f) {
								if (shapedTile.colors!![projectedX0Index] and 16777215 != 0) {
									val projectedZ0 = floatsZNear[projectedX0Index]
									val projectedZ1 = floatsZNear[projectedX1Index]
									val projectedZ2 = floatsZNear[projectedX2Index]
									// Partial fog mixes each vertex colour with the fog colour by
									// that vertex's weight (0..255).
									val colorA = ColorUtil.mixColorsWithTransparency(shapedTile.colors!![projectedX0Index], thread.fogColor, alpha0 * 255f)
									val colorB = ColorUtil.mixColorsWithTransparency(shapedTile.colors!![projectedX1Index], thread.fogColor, alpha1 * 255f)
									val colorC = ColorUtil.mixColorsWithTransparency(shapedTile.colors!![projectedX2Index], thread.fogColor, alpha2 * 255f)
									rasterizer.drawTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, colorA, colorB, colorC)
								}
							} else if (shapedTile.colors!![projectedX0Index] and 16777215 != 0) {
								val projectedZ0 = floatsZNear[projectedX0Index]
								val projectedZ1 = floatsZNear[projectedX1Index]
								val projectedZ2 = floatsZNear[projectedX2Index]
								val colorA = shapedTile.colors!![projectedX0Index]
								val colorB = shapedTile.colors!![projectedX1Index]
								val colorC = shapedTile.colors!![projectedX2Index]
								rasterizer.drawTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, colorA, colorB, colorC)
							}
						} else {
							rasterizer.drawFlatTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, floatsZNear[projectedX0Index], floatsZNear[projectedX1Index], floatsZNear[projectedX2Index], thread.fogColor)
						}
					}
				}
				return
			}
			// With per-face materials, faces whose id is not -1 are textured, and the rest fall
			// back to vertex colours.
			for (faceIndex in 0 until shapedTile.faceCount) {
				val faceVertexOffset = faceIndex * 3
				val projectedX0Index = faceVertexOffset
				val projectedX1Index = projectedX0Index + 1
				val projectedX2Index = projectedX1Index + 1
				val projectedX0 = floatsX[projectedX0Index]
				val projectedX1 = floatsX[projectedX1Index]
				val projectedX2 = floatsX[projectedX2Index]
				val projectedY0 = floatsY[projectedX0Index]
				val projectedY1 = floatsY[projectedX1Index]
				val projectedY2 = floatsY[projectedX2Index]
				val fogSum = floatsAlpha[projectedX0Index] + floatsAlpha[projectedX1Index] + floatsAlpha[projectedX2Index]
				if ((projectedX0 - projectedX1) * (projectedY2 - projectedY1) - (projectedY0 - projectedY1) * (projectedX2 - projectedX1) > 0f) {
					rasterizer.clipEdges = projectedX0 < 0f || projectedX1 < 0f || projectedX2 < 0f || projectedX0 > rasterizer.clipWidth || projectedX1 > rasterizer.clipWidth || projectedX2 > rasterizer.clipWidth
					val faceMaterialId = shapedTile.materialIds!![faceIndex]
					if (fogSum < 3f) {
						if (fogSum > 0f) {
							if (faceMaterialId != (-1).toShort()) {
								// The top-byte mask depends on flagMatch for this face's own
								// material.
								val colorMask = if (flagMatch(toolkit.materialProvider!!.getMaterial(faceMaterialId.toInt()).effectId)) {
									-1694498816
								} else {
									-16777216
								}
								val projectedZ0 = floatsZNear[projectedX0Index]
								val projectedZ1 = floatsZNear[projectedX1Index]
								val projectedZ2 = floatsZNear[projectedX2Index]
								val zFar0 = floatsZFar[projectedX0Index]
								val zFar1 = floatsZFar[projectedX1Index]
								val zFar2 = floatsZFar[projectedX2Index]
								// Texture coordinates are the vertex's position within the tile
								// over tileUnits, so they run from 0 to 1 across one tile; for
								// example, 64 of 128 gives 0.5.
								val u0 = shapedTile.positionX!![projectedX0Index].toFloat() / tileUnits
								val u1 = shapedTile.positionX!![projectedX1Index].toFloat() / tileUnits
								val u2 = shapedTile.positionX!![projectedX2Index].toFloat() / tileUnits
								val v0 = shapedTile.positionY!![projectedX0Index].toFloat() / tileUnits
								val v1 = shapedTile.positionY!![projectedX1Index].toFloat() / tileUnits
								val v2 = shapedTile.positionY!![projectedX2Index].toFloat() / tileUnits
								val colorA = colorMask or (shapedTile.colors!![projectedX0Index] and 16777215)
								val colorB = colorMask or (shapedTile.colors!![projectedX1Index] and 16777215)
								rasterizer.drawMaterializedTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, zFar0, zFar1, zFar2, u0, u1, u2, v0, v1, v2, colorA, colorB, colorMask or (shapedTile.colors!![projectedX2Index] and 16777215), thread.fogColor, floatsAlpha[projectedX0Index] * 255f, floatsAlpha[projectedX1Index] * 255f, floatsAlpha[projectedX2Index] * 255f, faceMaterialId.toInt())

							} else if (shapedTile.colors!![projectedX0Index] and 16777215 != 0) {
								val projectedZ0 = floatsZNear[projectedX0Index]
								val projectedZ1 = floatsZNear[projectedX1Index]
								val projectedZ2 = floatsZNear[projectedX2Index]
								// Fog is folded into colour-only faces the same way as for plain
								// tiles.
								val colorA = ColorUtil.blendMaterialColor(shapedTile.colors!![projectedX0Index], ((floatsAlpha[projectedX0Index] * 255f).toInt() shl 24) or thread.fogColor)
								val colorB = ColorUtil.blendMaterialColor(shapedTile.colors!![projectedX1Index], ((floatsAlpha[projectedX1Index] * 255f).toInt() shl 24) or thread.fogColor)
								val colorC = ColorUtil.blendMaterialColor(shapedTile.colors!![projectedX2Index], ((floatsAlpha[projectedX2Index] * 255f).toInt() shl 24) or thread.fogColor)

								rasterizer.drawTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, colorA, colorB, colorC)
								rasterizer.blendingAlpha = 0
							}
						} else if (faceMaterialId != (-1).toShort()) {
							val colorMask = if (flagMatch(toolkit.materialProvider!!.getMaterial(faceMaterialId.toInt()).effectId)) {
								-1694498816
							} else {
								-16777216
							}
							val projectedZ0 = floatsZNear[projectedX0Index]
							val projectedZ1 = floatsZNear[projectedX1Index]
							val projectedZ2 = floatsZNear[projectedX2Index]
							val zFar0 = floatsZFar[projectedX0Index]
							val zFar1 = floatsZFar[projectedX1Index]
							val zFar2 = floatsZFar[projectedX2Index]
							val u0 = shapedTile.positionX!![projectedX0Index].toFloat() / tileUnits
							val u1 = shapedTile.positionX!![projectedX1Index].toFloat() / tileUnits
							val u2 = shapedTile.positionX!![projectedX2Index].toFloat() / tileUnits
							val v0 = shapedTile.positionY!![projectedX0Index].toFloat() / tileUnits
							val v1 = shapedTile.positionY!![projectedX1Index].toFloat() / tileUnits
							val v2 = shapedTile.positionY!![projectedX2Index].toFloat() / tileUnits
							val colorA = colorMask or (shapedTile.colors!![projectedX0Index] and 16777215)
							val colorB = colorMask or (shapedTile.colors!![projectedX1Index] and 16777215)
							rasterizer.drawMaterializedTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, zFar0, zFar1, zFar2, u0, u1, u2, v0, v1, v2, colorA, colorB, colorMask or (shapedTile.colors!![projectedX2Index] and 16777215), 0, 0f, 0f, 0f, faceMaterialId.toInt())

						} else if (shapedTile.colors!![projectedX0Index] and 16777215 != 0) {
							val projectedZ0 = floatsZNear[projectedX0Index]
							val projectedZ1 = floatsZNear[projectedX1Index]
							val projectedZ2 = floatsZNear[projectedX2Index]
							val colorA = shapedTile.colors!![projectedX0Index]
							val colorB = shapedTile.colors!![projectedX1Index]
							val colorC = shapedTile.colors!![projectedX2Index]
							rasterizer.drawTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, colorA, colorB, colorC)
							rasterizer.blendingAlpha = 0
						}
					} else {
						rasterizer.drawFlatTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, floatsZNear[projectedX0Index], floatsZNear[projectedX1Index], floatsZNear[projectedX2Index], thread.fogColor)
					}
				}
			}
		}
	}


	/**
	 * Loads the 16 floor-matrix elements into the vertex* fields, then renders every tile marked
	 * in onscreen within a window of visibleTiles on each side of (x, y). Throws
	 * IllegalStateException when the toolkit has no colour or depth buffer. dummy is not read.
	 */
	override fun renderFloor(
		x: Int,
		y: Int,
		visibleTiles: Int,
		onscreen: Array<BooleanArray>,
		dummy: Boolean
	) {
		if (this.toolkit.colourBuffer == null || this.toolkit.depthBuffer == null) {
			throw IllegalStateException("")
		}

		// The elements come in groups of four per input: 0–3 scale scene x, 4–7 the height, 8–11
		// scene y, and 12–15 are constant terms. Each group gives X, Y, ZNear and ZFar, in that
		// order.
		val floorMatrix = this.toolkit.floorMatrix
		this.vertexXA = floorMatrix!!.elements[0]
		this.vertexYA = floorMatrix.elements[1]
		this.vertexZNearA = floorMatrix.elements[2]
		this.vertexZFarA = floorMatrix.elements[3]
		this.vertexXB = floorMatrix.elements[4]
		this.vertexYB = floorMatrix.elements[5]
		this.vertexZNearB = floorMatrix.elements[6]
		this.vertexZFarB = floorMatrix.elements[7]
		this.vertexXC = floorMatrix.elements[8]
		this.vertexYC = floorMatrix.elements[9]
		this.vertexZNearC = floorMatrix.elements[10]
		this.vertexZFarC = floorMatrix.elements[11]
		this.vertexXD = floorMatrix.elements[12]
		this.vertexYD = floorMatrix.elements[13]
		this.vertexZNearD = floorMatrix.elements[14]
		this.vertexZFarD = floorMatrix.elements[15]

		for (startX in 0 until (visibleTiles + visibleTiles)) {
			for (startY in 0 until (visibleTiles + visibleTiles)) {
				if (onscreen[startX][startY]) {
					// onscreen is indexed relative to the window's corner. For example, x 50 with
					// visibleTiles 25 maps startX 0..49 to scene x 25..74. Cells outside 0 until
					// width or 0 until length are skipped.
					val sceneX = startX + (x - visibleTiles)
					val sceneY = startY + (y - visibleTiles)
					if (sceneX < 0 || sceneX >= this.width || sceneY < 0 || sceneY >= this.length) {
						continue
					}
					render(sceneX, sceneY)
				}
			}
		}
	}

	/**
	 * Draws the blended grids as a flat map with 4 pixels per tile: x moves right by 4 per column,
	 * and y starts at the bottom and moves up by 4 per row, so higher tile y appears higher. Depth
	 * buffering is turned off for the pass and restored afterwards, smoothEdges is set back to
	 * true, and blending is left off.
	 */
	fun renderHighDetailMinimap(
		offX: Int, offY: Int,
		startX: Int, startY: Int,
		endX: Int, endY: Int,
		onscreen: Array<BooleanArray>,
		thread: ThreadResourceSM,
		rasterizer: RasterizerSM,
		projectedVerticesX: FloatArray,
		projectedVerticesY: FloatArray
	) {
        // stepY works out to 4 pixels per row; for example, 26 rows give 1024 * 26 / 256 = 104,
        // the bottom edge of the first row.
        val stepY = 1024 * (endY - startY) / 256
		// Size of one tile on the minimap, in pixels
		val baseOffset = 4
		// Saves the thread's depth-buffering state so it can be restored after the pass.
		val zbuffering = thread.zbuffering

		this.toolkit.setDepthBuffering(false)
		rasterizer.smoothEdges = false
		rasterizer.blending = false

		var offsetX = offX
		var offsetY = offY + stepY
		for (x in startX until endX) {
			for (y in startY until endY) {
				if (onscreen[x - startX][y - startY]) {
					// When the plain blended grids exist, a tile is drawn from plainBlendedTiles
					// or else shapedBlendedTiles. Otherwise blendedTexturedTiles must exist, which
					// renderMinimapFloor ensures before calling.
					if (this.plainBlendedTiles != null) {
						val tile = this.plainBlendedTiles!![x][y]
						if (tile != null) {
							// Textured plain tiles without a material colour combine the
							// material's colour with each corner colour through repackHsl.
							if (tile.materialId.toInt() != -1 && (tile.functionMask and 0x2) == 0 && tile.materialColor == 0) {
								val color = this.toolkit.getMaterialColor(tile.materialId.toInt())

								// The square is split into NE, NW, SE and SW, SE, NW triangles,
								// the same diagonal as in the 3D renderer, and drawn at a constant
								// depth of 100.
								rasterizer.drawShadedTriangle(
									true, true, false,
									(offsetY - baseOffset).toFloat(), (offsetY - baseOffset).toFloat(), offsetY.toFloat(),
									(offsetX + baseOffset).toFloat(), offsetX.toFloat(), (offsetX + baseOffset).toFloat(),
									100f, 100f, 100f,
									ColorUtil.repackHsl(color, tile.colorNorthEast),
									ColorUtil.repackHsl(color, tile.colorNorthWest),
									ColorUtil.repackHsl(color, tile.colorSouthEast)
								)

								rasterizer.drawShadedTriangle(
									true, true, false,
									offsetY.toFloat(), offsetY.toFloat(), (offsetY - baseOffset).toFloat(),
									offsetX.toFloat(), (offsetX + baseOffset).toFloat(), offsetX.toFloat(),
									100f, 100f, 100f,
									ColorUtil.repackHsl(color, tile.colorSouthWest),
									ColorUtil.repackHsl(color, tile.colorSouthEast),
									ColorUtil.repackHsl(color, tile.colorNorthWest)
								)
							} else if (tile.materialColor == 0) {
								rasterizer.drawTriangle(
									true, true, false,
									(offsetY - baseOffset).toFloat(), (offsetY - baseOffset).toFloat(), offsetY.toFloat(),
									(offsetX + baseOffset).toFloat(), offsetX.toFloat(), (offsetX + baseOffset).toFloat(),
									100f, 100f, 100f,
									tile.colorNorthEast, tile.colorNorthWest, tile.colorSouthEast
								)

								rasterizer.drawTriangle(
									true, true, false,
									offsetY.toFloat(), offsetY.toFloat(), (offsetY - baseOffset).toFloat(),
									offsetX.toFloat(), (offsetX + baseOffset).toFloat(), offsetX.toFloat(),
									100f, 100f, 100f,
									tile.colorSouthWest, tile.colorSouthEast, tile.colorNorthWest
								)
							} else {
								// With a material colour, each corner's top byte (with its RGB
								// cleared) is blended over that colour.
								val color = tile.materialColor

								rasterizer.drawTriangle(
									true, true, false,
									(offsetY - baseOffset).toFloat(), (offsetY - baseOffset).toFloat(), offsetY.toFloat(),
									(offsetX + baseOffset).toFloat(), offsetX.toFloat(), (offsetX + baseOffset).toFloat(),
									100f, 100f, 100f,
									ColorUtil.blendMaterialColor(color, tile.colorNorthEast and 0xffffff.inv()),
									ColorUtil.blendMaterialColor(color, tile.colorNorthWest and 0xffffff.inv()),
									ColorUtil.blendMaterialColor(color, tile.colorSouthEast and 0xffffff.inv())
								)

								rasterizer.drawTriangle(
									true, true, false,
									offsetY.toFloat(), offsetY.toFloat(), (offsetY - baseOffset).toFloat(),
									offsetX.toFloat(), (offsetX + baseOffset).toFloat(), offsetX.toFloat(),
									100f, 100f, 100f,
									ColorUtil.blendMaterialColor(color, tile.colorSouthWest and 0xffffff.inv()),
									ColorUtil.blendMaterialColor(color, tile.colorSouthEast and 0xffffff.inv()),
									ColorUtil.blendMaterialColor(color, tile.colorNorthWest and 0xffffff.inv())
								)
							}
						} else if (this.shapedBlendedTiles!![x][y] != null) {
							val shapedTile = this.shapedBlendedTiles!![x][y]!!

							for (vertice in 0 until shapedTile.verticeCount) {
								// Vertex positions are scaled from tile units to 4 pixels. For
								// example, position 64 with tileUnits 128 gives 2 pixels, which is
								// subtracted for y so that north stays up.
								projectedVerticesX[vertice] = (offsetX + shapedTile.positionX!![vertice] * baseOffset / this.tileUnits).toFloat()
								projectedVerticesY[vertice] = (offsetY - shapedTile.positionY!![vertice] * baseOffset / this.tileUnits).toFloat()
							}

							for (face in 0 until shapedTile.faceCount) {
								val indexA = face * 3
								val indexB = indexA + 1
								val indexC = indexB + 1

								val xA = projectedVerticesX[indexA]
								val xB = projectedVerticesX[indexB]
								val xC = projectedVerticesX[indexC]

								val yA = projectedVerticesY[indexA]
								val yB = projectedVerticesY[indexB]
								val yC = projectedVerticesY[indexC]
								// A face uses its texture's colour when it has a material id. It
								// uses its vertex colours when no material colour applies, and
								// otherwise the material colour blended with the light bits stored
								// in the vertex colours.
								if (shapedTile.materialColors == null || shapedTile.materialColors!![face] == 0 || (shapedTile.materialIds != null && shapedTile.materialIds!![face] != (-1).toShort())) {
									if (shapedTile.materialIds != null && shapedTile.materialIds!![face] != (-1).toShort()) {
										val color = this.toolkit.getMaterialColor(shapedTile.materialIds!![face].toInt())

										rasterizer.drawShadedTriangle(
											true, true, false,
											yA, yB, yC,
											xA, xB, xC,
											100f, 100f, 100f,
											color, color, color
										)
									} else {
										rasterizer.drawTriangle(
											true, true, false,
											yA, yB, yC,
											xA, xB, xC,
											100f, 100f, 100f,
											shapedTile.colors!![indexA], shapedTile.colors!![indexB], shapedTile.colors!![indexC]
										)
									}
								} else {
									val color = shapedTile.materialColors!![face]

									rasterizer.drawTriangle(
										true, true, false,
										yA, yB, yC,
										xA, xB, xC,
										100f, 100f, 100f,
										ColorUtil.blendMaterialColor(color, -16777216 - (shapedTile.colors!![indexA] and 0xffffff.inv())),
										ColorUtil.blendMaterialColor(color, -16777216 - (shapedTile.colors!![indexB] and 0xffffff.inv())),
										ColorUtil.blendMaterialColor(color, -16777216 - (shapedTile.colors!![indexC] and 0xffffff.inv()))
									)
								}
							}
						}
					} else if (this.blendedTexturedTiles!![x][y] != null) {
						val texturedTile = this.blendedTexturedTiles!![x][y]!!

						for (vertice in 0 until texturedTile.verticeCount) {
							projectedVerticesX[vertice] = (offsetX + texturedTile.positionX!![vertice] * baseOffset / this.tileUnits).toFloat()
							projectedVerticesY[vertice] = (offsetY - texturedTile.positionZ!![vertice] * baseOffset / this.tileUnits).toFloat()
						}

						for (face in 0 until texturedTile.faceCount) {
							val indexA = face * 3
							val indexB = indexA + 1
							val indexC = indexB + 1

							val xA = projectedVerticesX[indexA]
							val xB = projectedVerticesX[indexB]
							val xC = projectedVerticesX[indexC]

							val yA = projectedVerticesY[indexA]
							val yB = projectedVerticesY[indexB]
							val yC = projectedVerticesY[indexC]

							// Textured tiles fill a face flat with its material colour where one
							// exists, and use the vertex colours otherwise.
							if (texturedTile.materialColors != null && texturedTile.materialColors!![face] != 0) {
								val color = texturedTile.materialColors!![face]

								rasterizer.drawTriangle(
									true, true, false,
									yA, yB, yC,
									xA, xB, xC,
									100f, 100f, 100f,
									color, color, color
								)
							} else {
								rasterizer.drawTriangle(
									true, true, false,
									yA, yB, yC,
									xA, xB, xC,
									100f, 100f, 100f,
									texturedTile.colors!![indexA], texturedTile.colors!![indexB], texturedTile.colors!![indexC]
								)
							}
						}
					}
				}
				// Moves up one tile; the row position resets to the bottom after each column.
				offsetY -= baseOffset
			}
			offsetY = offY + stepY
			offsetX += baseOffset
		}

		rasterizer.smoothEdges = true
		this.toolkit.setDepthBuffering(zbuffering)
	}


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
        val blendedTexturedTile = blendedTexturedTiles!![x][y]
        // Skips the tile when tileFlags bit 2 is set; bit 1 is not checked here.
        if ((tileFlags == 0 || (tileFlags and 0x2) == 0) && blendedTexturedTile != null) {
            // Uses the same projection, near-limit return and fog and water rules as the shaped
            // blended path, writing into the caller's perspective arrays.
            for (verticeIndex in 0 until blendedTexturedTile.verticeCount) {
                val posX = blendedTexturedTile.positionX!![verticeIndex] + (x shl tileScale)
                val posZ0 = blendedTexturedTile.tileDrawHeight!![verticeIndex].toInt()
                var posZ = posZ0
                val posY = blendedTexturedTile.positionZ!![verticeIndex] + (y shl tileScale)
                val nearZ = vertexZNearD + vertexZNearA * posX + vertexZNearB * posZ + vertexZNearC * posY
                val farZ = vertexZFarD + vertexZFarA * posX + vertexZFarB * posZ + vertexZFarC * posY
                if (nearZ < -farZ) {
                    return
                }
                floatsAlpha[verticeIndex] = 0.0f
                if (hasWaterUpdate) {
                    var dist = nearZ - thread.fogStartDistance
                    if (dist > 0.0f) {
                        dist = Math.min(dist / thread.fogRange, 1.0f)
                        floatsAlpha[verticeIndex] = dist
                        val alpha1 = (blendedTexturedTile.alpha!![verticeIndex] * dist).toInt()
                        if (alpha1 > 0) {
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
                perspectiveX[verticeIndex] = rasterizer.centerX + rasterizer.offsetX * viewX / farZ
                perspectiveY[verticeIndex] = rasterizer.centerY + rasterizer.offsetY * viewY / farZ
                perspectiveZ[verticeIndex] = rasterizer.depthRangeNear + rasterizer.depthRangeFar * nearZ / farZ
                perspectiveZB[verticeIndex] = farZ
            }

            val tileUnitsF = tileUnits.toFloat()
            for (face in 0 until blendedTexturedTile.faceCount) {
                val indexA = face * 3
                val indexB = indexA + 1
                val indexC = indexB + 1
                val xA = perspectiveX[indexA]
                val xB = perspectiveX[indexB]
                val xC = perspectiveX[indexC]
                val yA = perspectiveY[indexA]
                val yB = perspectiveY[indexB]
                val yC = perspectiveY[indexC]
                // Faces are culled by the sign of the projected cross product and clipped as in
                // the other renderers.
                if ((xA - xB) * (yC - yB) - (yA - yB) * (xC - xB) > 0.0f) {
                    rasterizer.clipEdges = xA < 0.0f || xB < 0.0f || xC < 0.0f || xA > rasterizer.clipWidth || xB > rasterizer.clipWidth || xC > rasterizer.clipWidth
                    // Fully fogged faces go to drawFlatTriangle. Otherwise, a face whose first
                    // vertex colour has zero low 24 bits is not drawn.
                    if (floatsAlpha[indexA] + floatsAlpha[indexB] + floatsAlpha[indexC] < 3.0f) {
                        val scaledX = x shl tileScale
                        val scaledY = y shl tileScale
                        val colors = blendedTexturedTile.colors!!
                        if ((colors[indexA] and 0xFFFFFF) != 0) {
                            val materialIdA = blendedTexturedTile.materialId!![indexA]
                            // When all three vertices share one material and one texture scale, a
                            // single-material draw is used, with coordinates in texture-scale
                            // units.
                            if (materialIdA == blendedTexturedTile.materialId!![indexB] && materialIdA == blendedTexturedTile.materialId!![indexC]) {
                                val textureScaleA = blendedTexturedTile.textureScale!![indexA]
                                if (textureScaleA == blendedTexturedTile.textureScale!![indexB] && textureScaleA == blendedTexturedTile.textureScale!![indexC]) {
                                    val nearA = perspectiveZ[indexA]
                                    val nearB = perspectiveZ[indexB]
                                    val nearC = perspectiveZ[indexC]
                                    val farA = perspectiveZB[indexA]
                                    val farB = perspectiveZB[indexB]
                                    val farC = perspectiveZB[indexC]
                                    // u and v are the scene position over the texture scale, so
                                    // textures continue across tile borders. For example, tile x 3
                                    // with tileScale 7 gives scaledX 384; adding position 64 gives
                                    // 448, and a scale of 256 yields u = 1.75.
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
                                    val alphaA = floatsAlpha[indexA] * 255.0f
                                    val alphaB = floatsAlpha[indexB] * 255.0f
                                    val alphaC = floatsAlpha[indexC] * 255.0f
                                    rasterizer.drawMaterializedTriangle(
                                        true, true, false, yA, yB, yC, xA, xB, xC, nearA, nearB, nearC, farA, farB, farC, uA, uB, uC, vA, vB, vC, colorA, colorB, colorC,
                                        fogColor,
                                        alphaA, alphaB, alphaC, blendedTexturedTile.materialId!![indexA].toInt()
                                    )
                                    continue
                                }
                            }
                            // Mixed faces fall through to a multi-material draw, with coordinates
                            // in tile units and a per-vertex factor of tileUnits / textureScale;
                            // for example, tileUnits 128 and scale 256 give 0.5.
                            val nearA = perspectiveZ[indexA]
                            val nearB = perspectiveZ[indexB]
                            val nearC = perspectiveZ[indexC]
                            val farA = perspectiveZB[indexA]
                            val farB = perspectiveZB[indexB]
                            val farC = perspectiveZB[indexC]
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
                            val materialA = blendedTexturedTile.materialId!![indexA].toInt()
                            val scaleA = tileUnitsF / blendedTexturedTile.textureScale!![indexA]
                            val materialB = blendedTexturedTile.materialId!![indexB].toInt()
                            val scaleB = tileUnitsF / blendedTexturedTile.textureScale!![indexB]
                            val materialC = blendedTexturedTile.materialId!![indexC].toInt()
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
     * Returns true only when groundFunctionMask bit 0x8 is set and the effect id is 4, 8 or 9.
     * Callers use it to choose the second colour mask, water blending and functionMask bit 4.
     */
    public fun flagMatch(effectId: Int): Boolean {
        return ((groundFunctionMask and 0x8) != 0) && (effectId == 4 || effectId == 8 || effectId == 9)
    }


    /**
     * Draws the minimap with the current thread's rasterizer, preferring the blended grids. When
     * tiles of neither kind exist, it only resets the rasterizer state and clears depth.
     */
    override fun renderMinimapFloor(
        centerOffsetX: Int,
        centerOffsetY: Int,
        tilesStartX: Int,
        tilesStartY: Int,
        tilesEndX: Int,
        tilesEndY: Int,
        tilesOnScreen: Array<BooleanArray>,
    ) {
        // Thread implements Runnable, so this cast cannot fail; render passes the thread without
        // it.
        val thread = toolkit.getThreadResource(Thread.currentThread() as Runnable)!!
        val rasterizer = thread.rasterizer!!

        // Resets blending, turns edge clipping on and clears depth before any tile is drawn.
        rasterizer.blendingAlpha = 0
        rasterizer.clipEdges = true
        toolkit.clearDepth()

        // Blended tile data means the detailed renderer can be used
        if (plainBlendedTiles != null || blendedTexturedTiles != null) {
            renderHighDetailMinimap(
                centerOffsetX,
                centerOffsetY,
                tilesStartX,
                tilesStartY,
                tilesEndX,
                tilesEndY,
                tilesOnScreen,
                thread,
                rasterizer,
                thread.perspectiveX,
                thread.perspectiveY
            )
        } else if (scenePlainTiles != null) {
            // The block grids are used only when no blended grid exists.
            renderLowDetailMinimap(
                centerOffsetX,
                centerOffsetY,
                tilesStartX,
                tilesStartY,
                tilesEndX,
                tilesEndY,
                tilesOnScreen,
                thread,
                rasterizer,
                thread.perspectiveX,
                thread.perspectiveY
            )
        }
    }

    /**
     * Block-grid version of the minimap, with the same 4-pixel layout and state handling as
     * renderHighDetailMinimap. Plain tiles are drawn as two triangles, and shaped tiles scale
     * their vertex offsets into the tile's square.
     */
    fun renderLowDetailMinimap(
        offX: Int,
        offY: Int,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        onScreen: Array<BooleanArray>,
        thread: ThreadResourceSM,
        rasterizer: RasterizerSM,
        renderX: FloatArray,
        renderY: FloatArray,
    ) {
        // Each tile covers scale pixels on the minimap
        val scale = 4
        // Gives the bottom edge of the first row, 4 pixels per row; for example, 10 rows give 40.
        val stepLocalY = 1024 * (endY - startY) / 256
        var currentPixelY = stepLocalY + offY
        val enableZbuffer = thread.zbuffering
        toolkit.setDepthBuffering(false)
        rasterizer.smoothEdges = false
        rasterizer.blending = false
        var currentPixelX = offX
        for (localX in startX until endX) {
            for (localY in startY until endY) {
                // Off-screen tiles still move the row position, so the tiles above them stay in
                // their pixel slots.
                if (!onScreen[localX - startX][localY - startY]) {
                    currentPixelY -= scale
                    continue
                }
                val plainTile = scenePlainTiles!![localX][localY]
                if (plainTile != null) {
                    // A textured plain tile (color -1 and bit 2 clear) combines the material's
                    // colour with each corner's light value through repackHsl. An untextured tile
                    // with color -1 draws its packed corner colours directly, and any other color
                    // fills both triangles flat.
                    if (plainTile.materialId.toInt() != -1 && (plainTile.functionMask and 0x2) == 0 && plainTile.color == -1) {
                        val tileTextureColor = toolkit.getMaterialColor(
                            plainTile.materialId.toInt()
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            (currentPixelY - scale).toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            100f,
                            100f,
                            100f,
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorNorthEast.toInt() and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorNorthWest.toInt() and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorSouthEast.toInt() and 0xFFFF
                            ).toFloat(),
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            currentPixelY.toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            100f,
                            100f,
                            100f,
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorSouthWest.toInt() and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorSouthEast.toInt() and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorNorthWest.toInt() and 0xFFFF
                            ).toFloat(),
                        )
                    } else if (plainTile.color == -1) {
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            (currentPixelY - scale).toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            100f,
                            100f,
                            100f,
                            (plainTile.colorNorthEast.toInt() and 0xFFFF).toFloat(),
                            (plainTile.colorNorthWest.toInt() and 0xFFFF).toFloat(),
                            (plainTile.colorSouthEast.toInt() and 0xFFFF).toFloat(),
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            currentPixelY.toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            100f,
                            100f,
                            100f,
                            (plainTile.colorSouthWest.toInt() and 0xFFFF).toFloat(),
                            (plainTile.colorSouthEast.toInt() and 0xFFFF).toFloat(),
                            (plainTile.colorNorthWest.toInt() and 0xFFFF).toFloat(),
                        )
                    } else {
                        val plainTileColor = plainTile.color.toFloat()
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            (currentPixelY - scale).toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            100f,
                            100f,
                            100f,
                            plainTileColor,
                            plainTileColor,
                            plainTileColor,
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            currentPixelY.toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            100f,
                            100f,
                            100f,
                            plainTileColor,
                            plainTileColor,
                            plainTileColor,
                        )
                    }
                } else {
                    val shapedTile = sceneShapedTiles!![localX][localY]
                    if (shapedTile != null) {
                        val vertexCount = shapedTile.count
                        for (i in 0 until vertexCount) {
                            // Offsets in tile units are scaled to 4 pixels per tile, with y
                            // subtracted so that north is up.
                            renderX[i] = (currentPixelX + scale * shapedTile.offsetX!![i] / tileUnits).toFloat()
                            renderY[i] = (currentPixelY - scale * shapedTile.offsetY!![i] / tileUnits).toFloat()
                        }
                        val triangleCount = shapedTile.triangleCount
                        for (i in 0 until triangleCount) {
                            val a = shapedTile.triangleA!![i].toInt()
                            val b = shapedTile.triangleB!![i].toInt()
                            val c = shapedTile.triangleC!![i].toInt()
                            val ax = renderX[a]
                            val bx = renderX[b]
                            val cx = renderX[c]
                            val ay = renderY[a]
                            val by = renderY[b]
                            val cy = renderY[c]
                            // A triangle's colour comes first from a secondary colour other than
                            // -1, then from a primary material other than -1, and otherwise from
                            // the primary colour; each is repacked with the per-vertex light.
                            if (shapedTile.secondaryColors != null && shapedTile.secondaryColors!![i] != -1) {
                                val tileColor = shapedTile.secondaryColors!![i]
                                val ca = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![a]
                                ).toFloat()
                                val cb = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![b]
                                ).toFloat()
                                val cc = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![c]
                                ).toFloat()
                                rasterizer.drawShadedTriangle(
                                    frontfaceCull = true,
                                    backfaceCull = true,
                                    transparent = false,
                                    ay,
                                    by,
                                    cy,
                                    ax,
                                    bx,
                                    cx,
                                    100f,
                                    100f,
                                    100f,
                                    ca,
                                    cb,
                                    cc,
                                )
                            } else if (shapedTile.primaryMaterialIds != null && shapedTile.primaryMaterialIds!![i].toInt() != -1) {
                                val tileColor = toolkit.getMaterialColor(
                                    shapedTile.primaryMaterialIds!![i].toInt()
                                )
                                val ca = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![a]
                                ).toFloat()
                                val cb = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![b]
                                ).toFloat()
                                val cc = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![c]
                                ).toFloat()
                                rasterizer.drawShadedTriangle(
                                    frontfaceCull = true,
                                    backfaceCull = true,
                                    transparent = false,
                                    ay,
                                    by,
                                    cy,
                                    ax,
                                    bx,
                                    cx,
                                    100f,
                                    100f,
                                    100f,
                                    ca,
                                    cb,
                                    cc,
                                )
                            } else {
                                val tileColor = shapedTile.primaryColors!![i]
                                val ca = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![a]
                                ).toFloat()
                                val cb = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![b]
                                ).toFloat()
                                val cc = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![c]
                                ).toFloat()
                                rasterizer.drawShadedTriangle(
                                    frontfaceCull = true,
                                    backfaceCull = true,
                                    transparent = false,
                                    ay,
                                    by,
                                    cy,
                                    ax,
                                    bx,
                                    cx,
                                    100f,
                                    100f,
                                    100f,
                                    ca,
                                    cb,
                                    cc,
                                )
                            }
                        }
                    }
                }
                currentPixelY -= scale
            }
            // Resets to the bottom row before moving one column right.
            currentPixelY = stepLocalY + offY
            currentPixelX += scale
        }
        // smoothEdges is set to true rather than restored, while depth buffering returns to its
        // saved state.
        rasterizer.smoothEdges = true
        toolkit.setDepthBuffering(enableZbuffer)
    }

    /**
     * Returns null, because this ground keeps no shadow objects.
     */
    override fun createShadowAt(x: Int, y: Int, shadow: Shadow?): Shadow? {
        return null
    }

    /**
     * Has no effect.
     */
    override fun addShadow(shadow: Shadow?, scaledX: Int, averageHeight: Int, scaledY: Int) {}

    /**
     * Always reports that no shadows are being rendered.
     */
    override fun hasRenderingShadows(shadow: Shadow?, x: Int, planesHeightDelta: Int, y: Int): Boolean {
        return false
    }

    /**
     * Has no effect.
     */
    override fun removeShadow(shadow: Shadow?, x: Int, groundOffset: Int, y: Int) {}



    /**
     * Draws one block tile. A PlainTile is drawn as two triangles split between its NW and SE
     * corners; a ShapedTile is drawn by projecting each vertex into the caller's arrays and
     * drawing its stored triangles. Any corner or vertex past the near limit skips the whole tile,
     * and tileFlags filters as in renderBlendedUntexturedTile. No fog is applied, and textured
     * draws get a fog weight of 0.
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
            // Plain tiles with bit 2 set are never drawn here.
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
                // Level tiles reuse one height term for all four corners.
                if ((plainTile.functionMask and 1) != 0) {
                    // Flat tile: all four corners share the height of the north-west corner
                    val tileHeight: Float = tileHeights[x][y].toFloat()
                    val heightZaDiffNear: Float = vertexZNearB * tileHeight
                    val heightZaDiffFar: Float = vertexZFarB * tileHeight
                    val nearZA: Float = vertexZNearD + vertexZNearA * xa + heightZaDiffNear + vertexZNearC * ya
                    farZA = vertexZFarD + vertexZFarA * xa + heightZaDiffFar + vertexZFarC * ya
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
                    // Uncovered corners: the heights run SW, SE, NE, NW, matching corners A to D.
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
                // The first triangle is C, D, B (NE, NW, SE), kept when the projected cross
                // product is positive.
                val v: Float = (xC - xD) * (yB - yD) - (yC - yD) * (xB - xD)
                if (v > 0.0f) {
                    rasterizer.clipEdges =
                        xC < 0.0f ||
                        xD < 0.0f ||
                        xB < 0.0f ||
                        (xC > rasterizer.clipWidth) ||
                        (xD > rasterizer.clipWidth) ||
                        (xB > rasterizer.clipWidth)
                    // Textured plain tiles hold light values in their corner fields. Each value is
                    // looked up in the HSV-to-RGB table and given an opaque top byte, and the
                    // texture coordinates are fixed per corner.
                    if (plainTile.materialId >= 0) {
                        val opaqueNE: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorNorthEast.toInt() and 0xffff] and 0xffffff)
                        val opaqueNW: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorNorthWest.toInt() and 0xffff] and 0xffffff)
                        val opaqueSE: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorSouthEast.toInt() and 0xffff] and 0xffffff)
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
                            plainTile.materialId.toInt(),
                        )
                    } else {
                        // Untextured corners hold packed HSL colours, which are masked to 16 bits
                        // and passed as floats.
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
                            (plainTile.colorNorthEast.toInt() and 0xffff).toFloat(),
                            (plainTile.colorNorthWest.toInt() and 0xffff).toFloat(),
                            (plainTile.colorSouthEast.toInt() and 0xffff).toFloat(),
                        )
                    }
                }
                // The second triangle is A, B, D (SW, SE, NW), under the same rules.
                val v2: Float = (xA - xB) * (yD - yB) - (yA - yB) * (xD - xB)
                if (v2 > 0.0f) {
                    rasterizer.clipEdges = xA < 0.0f || xB < 0.0f || xD < 0.0f || (xA > rasterizer.clipWidth) || (xB > rasterizer.clipWidth) || (xD > rasterizer.clipWidth)
                    if (plainTile.materialId >= 0) {
                        val opaqueSW: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorSouthWest.toInt() and 0xffff] and 0xffffff)
                        val opaqueSE: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorSouthEast.toInt() and 0xffff] and 0xffffff)
                        val opaqueNW: Int = -0x1000000 or (ColorUtil.getHsvToRgbTable()!![plainTile.colorNorthWest.toInt() and 0xffff] and 0xffffff)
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
                            plainTile.materialId.toInt(),
                        )
                    } else {
                        rasterizer.drawShadedTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, (plainTile.colorSouthWest.toInt() and 0xffff).toFloat(), (plainTile.colorSouthEast.toInt() and 0xffff).toFloat(), (plainTile.colorNorthWest.toInt() and 0xffff).toFloat())
                    }
                }
            }
        } else {
            // Shaped tiles are drawn only when the plain cell is null.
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
                val count = shapedTile.count
                // Heights come from offsetZ, which was set at build time; offsetY is the second
                // horizontal axis.
                for (vertexIndex in 0 until count) {
                    val ia: Int = shapedTile.offsetX!![vertexIndex] + (x shl tileScale)
                    val ja: Int = shapedTile.offsetY!![vertexIndex] + (y shl tileScale)
                    val tileHeight: Short = shapedTile.offsetZ!![vertexIndex]
                    val za: Float = vertexZNearD + vertexZNearA * ia + vertexZNearB * tileHeight + vertexZNearC * ja
                    val z2: Float = vertexZFarD + vertexZFarA * ia + vertexZFarB * tileHeight + vertexZFarC * ja
                    if (za < -z2) {
                        return
                    }
                    val x2: Float = vertexXD + vertexXA * ia + vertexXB * tileHeight + vertexXC * ja
                    val y2: Float = vertexYD + vertexYA * ia + vertexYB * tileHeight + vertexYC * ja
                    perspectiveX[vertexIndex] = rasterizer.centerX + rasterizer.offsetX * x2 / z2
                    perspectiveY[vertexIndex] = rasterizer.centerY + rasterizer.offsetY * y2 / z2
                    perspectiveZNear[vertexIndex] = rasterizer.depthRangeNear + rasterizer.depthRangeFar * za / z2
                    perspectiveZFar[vertexIndex] = z2
                }
                // With material arrays, a triangle whose material is -1 draws its primary colour
                // if it has one. Without material arrays, only triangles with a primary colour
                // other than -1 are drawn.
                if (shapedTile.primaryMaterialIds != null) {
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
                        val v2: Float = (xa - xb) * (yc - yb) - (ya - yb) * (xc - xb)
                        if (v2 > 0.0f) {
                            rasterizer.clipEdges =
                                xa < 0.0f ||
                                xb < 0.0f ||
                                xc < 0.0f ||
                                (xa > rasterizer.clipWidth) ||
                                (xb > rasterizer.clipWidth) ||
                                (xc > rasterizer.clipWidth)
                            val material: Short = shapedTile.primaryMaterialIds!![triangleIndex]
                            if (material.toInt() != -1) {
                                val z2: Float = perspectiveZNear[a]
                                val z3: Float = perspectiveZNear[b]
                                val z4: Float = perspectiveZNear[c]
                                val z5: Float = perspectiveZFar[a]
                                val z6: Float = perspectiveZFar[b]
                                val z7: Float = perspectiveZFar[c]
                                val u0: Float = shapedTile.offsetX!![a].toFloat() / tileUnits
                                val u1: Float = shapedTile.offsetX!![b].toFloat() / tileUnits
                                val u2: Float = shapedTile.offsetX!![c].toFloat() / tileUnits
                                val v0: Float = shapedTile.offsetY!![a].toFloat() / tileUnits
                                val v1: Float = shapedTile.offsetY!![b].toFloat() / tileUnits
                                val v22: Float = shapedTile.offsetY!![c].toFloat() / tileUnits
                                // The tint comes from the per-vertex light looked up in the
                                // HSV-to-RGB table and made opaque.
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
                            // Here clipEdges is set only for triangles that will be drawn.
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


    override fun addLight(light: PointLight, lightDisplacement: IntArray) {
        // No-op in safe mode
    }

    // Picks the tile renderer based on which tile set is present
    fun render(x: Int, y: Int) {
        val thread = toolkit.getThreadResource(Thread.currentThread())!!
        val rasterizer = thread.rasterizer!!
        // blendingAlpha is cleared before each tile, so a value set while drawing an earlier tile
        // does not carry over.
        rasterizer.blendingAlpha = 0
        // The order decides the renderer: plain blended grids first, then block grids, then
        // textured grids. tileFlags 0 turns off pass filtering.
        if (plainBlendedTiles != null) {
            renderBlendedUntexturedTile(
                x, y, thread.hasWaterUpdate, thread, rasterizer, thread.perspectiveX,
                thread.perspectiveY, thread.perspectiveZNear, thread.perspectiveZFar, thread.fogAlphaBuffer, 0
            )
        } else if (scenePlainTiles != null) {
            renderBlockTile(
                x, y, rasterizer, thread.perspectiveX, thread.perspectiveY, thread.perspectiveZNear,
                thread.perspectiveZFar, 0
            )
        } else if (blendedTexturedTiles != null) {
            renderBlendedTexturesTile(
                x, y, thread.hasWaterUpdate, thread, rasterizer, thread.perspectiveX,
                thread.perspectiveY, thread.perspectiveZNear, thread.perspectiveZFar, thread.fogAlphaBuffer, 0
            )
        }
    }
}
