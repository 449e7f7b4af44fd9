package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.scene.tile.PlainTileBlended
import com.allabex.game.runetek5.scene.tile.ShapedTileBlended
import com.allabex.game.runetek5.scene.tile.TextureBlendedTile
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.toolkit.safemode.RasterizerSM
import com.allabex.game.runetek5.toolkit.safemode.ThreadResourceSM
import com.allabex.game.runetek5.utils.ColorUtil

class GroundSM(
	level: Int,
	width: Int,
	length: Int,
	heights: Array<Array<IntArray?>>,
	background: Array<Array<Background?>>,
	orientations: Array<Array<ByteArray?>>
): Ground(level, width, length, heights, background, orientations) {

	/**
	 * Throws ClassCastException if the toolkit inherited from Ground is not a SafeModeToolkit.
	 */
	@JvmField
	val toolkit: SafeModeToolkit =
			super.toolkit as SafeModeToolkit

	@JvmField
	var plainBlendedTiles: Array<Array<PlainTileBlended?>>? = null

	@JvmField
	var shapedBlendedTiles: Array<Array<ShapedTileBlended?>>? = null

	@JvmField
    var blendedTexturedTiles: Array<Array<TextureBlendedTile?>>? = null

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

	override fun renderFloor(
		x: Int,
		y: Int,
		visibleTiles: Int,
		onscreen: Array<BooleanArray>,
		dummy: Boolean
	) {
		// Software floor drawing needs both buffers and fails fast without them.
		if (this.toolkit.colourBuffer == null || this.toolkit.depthBuffer == null) {
			throw IllegalStateException("")
		}

		// The 16 matrix elements are copied in order, four per group A to D. A null floorMatrix
		// throws here.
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

		// Walks a square of 2 * visibleTiles cells centred on (x, y); with x = 50 and visibleTiles
		// = 25, sceneX runs from 25 to 74.
		for (startX in 0 until (visibleTiles + visibleTiles)) {
			for (startY in 0 until (visibleTiles + visibleTiles)) {
				if (onscreen[startX][startY]) {
					val sceneX = startX + (x - visibleTiles)
					val sceneY = startY + (y - visibleTiles)
					// Window cells outside the map are skipped.
					if (sceneX < 0 || sceneX >= this.width || sceneY < 0 || sceneY >= this.length) {
						continue
					}
					render(sceneX, sceneY)
				}
			}
		}
	}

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
        // Equals baseOffset times the row count, since 1024 / 256 is 4; for 10 rows it gives 40,
        // so drawing starts at the bottom edge and climbs.
        val stepY = 1024 * (endY - startY) / 256
		// Size of one tile on the minimap, in pixels
		val baseOffset = 4
		// Saved so the caller's depth buffering comes back after the minimap is drawn.
		val zbuffering = thread.zbuffering

		// The minimap is flat 2D, so depth tests are off while it draws.
		this.toolkit.setDepthBuffering(false)
		rasterizer.smoothEdges = false
		rasterizer.blending = false

		var offsetX = offX
		var offsetY = offY + stepY
		for (x in startX until endX) {
			for (y in startY until endY) {
				// onscreen is indexed relative to startX and startY, not in scene coordinates.
				if (onscreen[x - startX][y - startY]) {
					// Plain tiles take precedence. Shaped tiles are read only when the plain grid
					// exists but this cell is empty, and textured tiles only when there is no
					// plain grid.
					if (this.plainBlendedTiles != null) {
						val tile = this.plainBlendedTiles!![x][y]
						if (tile != null) {
							// Material tiles with bit 0x2 clear and no material colour take their
							// hue from the material, keeping each corner's own shading.
							if (tile.materialId != -1 && (tile.functionMask and 0x2) == 0 && tile.materialColor == 0) {
								val color = this.toolkit.getMaterialColor(tile.materialId)

								// A tile is drawn as two triangles split along its NW to SE
								// diagonal. Screen y is passed before x, and the depth stays at
								// 100 because depth buffering is off.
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
								// The integer division happens before the float conversion, so
								// positions snap to whole pixels; with tileUnits 512, a position
								// of 256 lands 2 pixels in. Y is subtracted because screen y grows
								// downward.
								projectedVerticesX[vertice] = (offsetX + shapedTile.positionX!![vertice] * baseOffset / this.tileUnits).toFloat()
								projectedVerticesY[vertice] = (offsetY - shapedTile.positionY!![vertice] * baseOffset / this.tileUnits).toFloat()
							}

							for (face in 0 until shapedTile.faceCount) {
								// Faces read consecutive vertex triples, so the projected arrays
								// need at least 3 * faceCount entries.
								val indexA = face * 3
								val indexB = indexA + 1
								val indexC = indexB + 1

								val xA = projectedVerticesX[indexA]
								val xB = projectedVerticesX[indexB]
								val xC = projectedVerticesX[indexC]

								val yA = projectedVerticesY[indexA]
								val yB = projectedVerticesY[indexB]
								val yC = projectedVerticesY[indexC]
								// A face whose material id is set always takes the material path,
								// even when it also has a material colour.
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
							// Textured tiles map positionZ onto screen y.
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
				// Moves up one tile for every row, drawn or not, so each tile keeps its fixed spot
				// on the minimap.
				offsetY -= baseOffset
			}
			// Each new column restarts at the bottom edge.
			offsetY = offY + stepY
			offsetX += baseOffset
		}

		rasterizer.smoothEdges = true
		this.toolkit.setDepthBuffering(zbuffering)
	}
}
