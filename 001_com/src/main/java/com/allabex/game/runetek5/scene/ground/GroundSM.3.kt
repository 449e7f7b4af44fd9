package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.scene.tile.PlainTileBlended
import com.allabex.game.runetek5.scene.tile.ShapedTileBlended
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.toolkit.safemode.RasterizerSM
import com.allabex.game.runetek5.toolkit.safemode.ThreadResourceSM
import com.allabex.game.runetek5.utils.ColorUtil

public class GroundSM(@JvmField public val toolkit: SafeModeToolkit) : Ground() {

	@JvmField
	public var plainBlendedTiles: Array<Array<PlainTileBlended?>>? = null
	@JvmField
	public var shapedBlendedTiles: Array<Array<ShapedTileBlended?>>? = null

	/**
	 * The projection is stored as affine rows, one per output: X, Y, near depth and far depth. D
	 * is the constant, A multiplies world x, B multiplies height and C multiplies world y (tile
	 * row). Screen x is centerX + offsetX * viewX / zFar, so every corner is divided by its own
	 * far value.
	 */
	@JvmField
	public var vertexXA = 0f
	@JvmField
	public var vertexYA = 0f
	@JvmField
	public var vertexZNearA = 0f
	@JvmField
	public var vertexZFarA = 0f

	@JvmField
	public var vertexXB = 0f
	@JvmField
	public var vertexYB = 0f
	@JvmField
	public var vertexZNearB = 0f
	@JvmField
	public var vertexZFarB = 0f

	@JvmField
	public var vertexXC = 0f
	@JvmField
	public var vertexYC = 0f
	@JvmField
	public var vertexZNearC = 0f
	@JvmField
	public var vertexZFarC = 0f

	@JvmField
	public var vertexXD = 0f
	@JvmField
	public var vertexYD = 0f
	@JvmField
	public var vertexZNearD = 0f
	@JvmField
	public var vertexZFarD = 0f

	/**
	 * This draws one tile using the plain blended tile if present, otherwise the shaped one, and
	 * draws nothing if neither exists. plainBlendedTiles must be set, because !! throws on null.
	 * shapedBlendedTiles is only read when the plain tile is null. The float buffers are scratch
	 * space for shaped vertices and must hold verticeCount entries.
	 */
	public fun renderBlendedUntexturedTile(tileX: Int, tileY: Int, hasWaterUpdate: Boolean, thread: ThreadResourceSM, rasterizer: RasterizerSM, floatsX: FloatArray, floatsY: FloatArray, floatsZNear: FloatArray, floatsZFar: FloatArray, floatsAlpha: FloatArray, tileFlags: Int) {
		val plainTile = plainBlendedTiles!![tileX][tileY]
		if (plainTile != null) {
			// If functionMask bit 2 is set, the tile is skipped entirely. Because a plain tile
			// exists, the shaped tile at this spot is not tried either.
			if (plainTile.functionMask and 2 != 0) return
			// A tileFlags value of 0 draws every tile. Otherwise, tiles with functionMask bit 4
			// are dropped when tileFlags bit 1 is set, and all others are dropped when tileFlags
			// bit 2 is set.
			if (tileFlags != 0) {
				if (plainTile.functionMask and 4 != 0) {
					if (tileFlags and 1 != 0) return
				} else if (tileFlags and 2 != 0) return
			}

			// Tile bounds are in world units. For example, if tileUnits were 128, tileX 3 would
			// span 384..512.
			val tileMinX = tileUnits * tileX
			val tileMaxX = tileMinX + tileUnits
			val tileMinY = tileY * tileUnits
			val tileMaxY = tileMinY + tileUnits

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
			// The shared-height path is only taken without a water update. The water update
			// adjusts each corner separately, so it always needs the four-corner branch below.
			if (plainTile.functionMask and 1 != 0 && !hasWaterUpdate) {
				// Flat tile: every corner uses the south-west height
				val height = tileHeights[tileX][tileY]
				// On a flat tile, the height terms are the same for every corner, so they are
				// computed once.
				val nearZOffset = vertexZNearB * height
				val farZOffset = vertexZFarB * height
				val zNearA = vertexZNearD + vertexZNearA * tileMinX + nearZOffset + vertexZNearC * tileMinY
				zFarA = vertexZFarD + vertexZFarA * tileMinX + farZOffset + vertexZFarC * tileMinY
				// A single corner failing this depth test skips the whole tile. Partial tiles are
				// never clipped, so a tile crossing the near bound disappears at once. The same
				// test guards all four corners in both branches.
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

				// The near/far ratio is mapped into the rasterizer's depth range. Each corner's
				// far value must be nonzero for this division.
				zA = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearA / zFarA
				zB = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearB / zFarB
				zC = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearC / zFarC
				zD = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNearD / zFarD

				if (thread.fogEnabled) {
					// Fog rises linearly past fogStartDistance and is capped at 1. For example,
					// with a start of 1000 and a range of 500, a corner at 1250 gets 0.5.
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
				// This reads tileX + 1 and tileY + 1, so tileHeights must have one more row and
				// column than the tile grid.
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

				// Here fog is computed even when thread.fogEnabled is false, because the height
				// change depends on it. Each corner height drops by alpha times fog, truncated to
				// Int. For example, alpha 40 at fog 0.5 lowers that corner by 20. Corners before
				// fogStartDistance stay unchanged.
				if (hasWaterUpdate) {
					// Distant corners are lowered by their alpha, scaled by the fog amount
					var delta = zNearA - thread.fogStartDistance
					if (delta > 0) {
						delta = (delta / thread.fogRange).coerceAtMost(1f)
						fogA = delta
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

			// A materialId of -1 means no material. In that case hasWater stays false and the
			// material provider is not queried.
			val hasWater = if (materialId != (-1).toShort()) {
				flagMatch(toolkit.materialProvider!!.getMaterial(materialId.toInt()).effectId)
			} else {
				false
			}

			// Triangle C, D, B, drawn only when facing the camera
			val fogSumBCD = fogB + fogC + fogD
			// The quad is split along the B-D diagonal into C,D,B and A,B,D. This cross product is
			// the signed screen area, and only triangles whose sign is positive are drawn, so
			// back-facing halves are skipped. Swapping vertex order flips the sign and hides the
			// triangle.
			if ((xC - xD) * (yB - yD) - (yC - yD) * (xB - xD) > 0f) {
				rasterizer.clipEdges = xC < 0f || xD < 0f || xB < 0f || xC > rasterizer.clipWidth || xD > rasterizer.clipWidth || xB > rasterizer.clipWidth
				// Each fog value is clamped to at most 1, so a sum of 3 means all three corners
				// are fully fogged. Below 3 the triangle gets its colour or material. At exactly 3
				// it is filled flat with the fog colour. For example, 1 + 1 + 0.5 = 2.5 is still
				// drawn blended.
				if (fogSumBCD < 3f) {
					if (fogSumBCD > 0f) {
						if (plainTile.materialId >= 0) {
							// Each corner colour keeps its low 24 bits, and the top byte comes
							// from this mask, which depends on whether the material's effect
							// matched.
							val colorMask = if (hasWater) {
								-1694498816
							} else {
								-16777216
							}
							// The UVs are given u-then-v, so C, D and B get (1,1), (0,1) and
							// (1,0), matching their corners of the tile. Fog is passed per corner
							// on a 0..255 scale.
							rasterizer.drawMaterializedTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, zFarC, zFarD, zFarB, 1f, 0f, 1f, 1f, 1f, 0f, colorMask or (plainTile.colorNorthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), thread.fogColor, fogC * 255f,
								fogD * 255f, fogB * 255f, plainTile.materialId)

						} else {
							if (hasWater) {
								rasterizer.blendingAlpha = 100
							}
							// The fog amount is scaled to 0..255 and shifted into the top byte
							// over fogColor. For example, fog 0.5 gives 127 in bits 24..31.
							rasterizer.drawTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, ColorUtil.blendMaterialColor(plainTile.colorNorthEast, ((fogC * 255f).toInt() shl 24) or thread.fogColor), ColorUtil.blendMaterialColor(plainTile.colorNorthWest, ((fogD * 255f).toInt() shl 24) or thread.fogColor), ColorUtil.blendMaterialColor(plainTile.colorSouthEast, ((fogB * 255f).toInt() shl 24) or thread.fogColor))
							// This is reset after the draw so the water blend does not carry into
							// later triangles.
							rasterizer.blendingAlpha = 0
						}
					} else if (plainTile.materialId >= 0) {
						val colorMask = if (hasWater) {
							-1694498816
						} else {
							-16777216
						}
						rasterizer.drawMaterializedTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, zFarC, zFarD, zFarB, 1f, 0f, 1f, 1f, 1f, 0f, colorMask or (plainTile.colorNorthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), 0, 0f, 0f, 0f, plainTile.materialId)

					} else {
						if (hasWater) {
							rasterizer.blendingAlpha = 100
						}
						rasterizer.drawTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, plainTile.colorNorthEast, plainTile.colorNorthWest, plainTile.colorSouthEast)
						rasterizer.blendingAlpha = 0
					}
				} else {
					// When the triangle is fully fogged, no colour or material is looked up and
					// the fog colour fills it.
					rasterizer.drawFlatTriangle(true, true, false, yC, yD, yB, xC, xD, xB, zC, zD, zB, thread.fogColor)
				}
			}

			// Triangle A, B, D, drawn only when facing the camera
			val fogSumABD = fogA + fogB + fogD
			if ((xA - xB) * (yD - yB) - (yA - yB) * (xD - xB) > 0f) {
				rasterizer.clipEdges = xA < 0f || xB < 0f || xD < 0f || xA > rasterizer.clipWidth || xB > rasterizer.clipWidth || xD > rasterizer.clipWidth

				if (fogSumABD < 3f) {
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
							// The UVs give A, B and D the values (0,0), (1,0) and (0,1), the same
							// corner mapping as the other triangle.
							rasterizer.drawMaterializedTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, zFarA, zFarB, zFarD, 0f, 1f, 1f, 0f, 0f, 1f, colorMask or (plainTile.colorSouthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), thread.fogColor, fogA * 255f,
								fogB * 255f, fogD * 255f, plainTile.materialId)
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
						rasterizer.drawMaterializedTriangle(true, true, false, yA, yB, yD, xA, xB, xD, zA, zB, zD, zFarA, zFarB, zFarD, 0f, 1f, 1f, 0f, 0f, 1f, colorMask or (plainTile.colorSouthWest and 16777215), colorMask or (plainTile.colorSouthEast and 16777215), colorMask or (plainTile.colorNorthWest and 16777215), 0, 0f, 0f, 0f, plainTile.materialId)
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
			// This returns so that a plain tile is never also drawn as a shaped tile.
			return
		}

		val shapedTile = shapedBlendedTiles!![tileX][tileY]
		if (shapedTile != null) {
			if (tileFlags != 0) {
				if (shapedTile.functionMask and 4 != 0) {
					if (tileFlags and 1 != 0) return
				} else if (tileFlags and 2 != 0) return
			}
			for (vertexIndex in 0 until shapedTile.verticeCount) {
				// Shaped vertex positions are offsets within the tile, placed by shifting the tile
				// index by tileScale.
				val projectedX = shapedTile.positionX!![vertexIndex] + (tileX shl tileScale)
				var projectedY = shapedTile.drawHeight!![vertexIndex].toInt()
				val projectedZ = shapedTile.positionY!![vertexIndex] + (tileY shl tileScale)
				val zNear = vertexZNearD + vertexZNearA * projectedX + vertexZNearB * projectedY + vertexZNearC * projectedZ
				val zFar = vertexZFarD + vertexZFarA * projectedX + vertexZFarB * projectedY + vertexZFarC * projectedZ

				// This skips the whole shaped tile. Buffer entries for vertices not yet reached
				// keep values from earlier calls, but no face is drawn from them.
				if (zNear < -zFar) return

				val rasterZNear = rasterizer.depthRangeNear + rasterizer.depthRangeFar * zNear / zFar
				// This is cleared for every vertex because the buffers are reused between calls
				// and a vertex without fog must read 0.
				floatsAlpha[vertexIndex] = 0f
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

			if (shapedTile.materialIds == null) {
				// Face i uses vertices 3i, 3i+1 and 3i+2, so verticeCount must be at least 3 *
				// faceCount.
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
								// Only the first vertex colour is checked. When its low 24 bits
								// are zero, the face is not drawn unless it is fully fogged.
								if (shapedTile.colors!![projectedX0Index] and 16777215 != 0) {
									val projectedZ0 = floatsZNear[projectedX0Index]
									val projectedZ1 = floatsZNear[projectedX1Index]
									val projectedZ2 = floatsZNear[projectedX2Index]
									// In this untextured path, the fog colour is mixed with the
									// given transparency, which the material path does not use.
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
			// Each face here picks its own material, and -1 falls back to plain vertex colours.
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
					// Materials are indexed per face, while colours and positions are indexed per
					// vertex.
					val faceMaterialId = shapedTile.materialIds!![faceIndex]
					if (fogSum < 3f) {
						if (fogSum > 0f) {
							if (faceMaterialId != (-1).toShort()) {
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
								// UVs are local positions divided by tileUnits. A vertex at
								// tileUnits / 2 gets u = 0.5, and positions outside the tile go
								// beyond 0..1.
								val u0 = shapedTile.positionX!![projectedX0Index].toFloat() / tileUnits
								val u1 = shapedTile.positionX!![projectedX1Index].toFloat() / tileUnits
								val u2 = shapedTile.positionX!![projectedX2Index].toFloat() / tileUnits
								val v0 = shapedTile.positionY!![projectedX0Index].toFloat() / tileUnits
								val v1 = shapedTile.positionY!![projectedX1Index].toFloat() / tileUnits
								val v2 = shapedTile.positionY!![projectedX2Index].toFloat() / tileUnits
								val colorA = colorMask or (shapedTile.colors!![projectedX0Index] and 16777215)
								val colorB = colorMask or (shapedTile.colors!![projectedX1Index] and 16777215)
								rasterizer.drawMaterializedTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, zFar0, zFar1, zFar2, u0, u1, u2, v0, v1, v2, colorA, colorB, colorMask or (shapedTile.colors!![projectedX2Index] and 16777215), thread.fogColor, floatsAlpha[projectedX0Index] * 255f, floatsAlpha[projectedX1Index] * 255f, floatsAlpha[projectedX2Index] * 255f, faceMaterialId)

							} else if (shapedTile.colors!![projectedX0Index] and 16777215 != 0) {
								val projectedZ0 = floatsZNear[projectedX0Index]
								val projectedZ1 = floatsZNear[projectedX1Index]
								val projectedZ2 = floatsZNear[projectedX2Index]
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
							rasterizer.drawMaterializedTriangle(true, true, false, projectedY0, projectedY1, projectedY2, projectedX0, projectedX1, projectedX2, projectedZ0, projectedZ1, projectedZ2, zFar0, zFar1, zFar2, u0, u1, u2, v0, v1, v2, colorA, colorB, colorMask or (shapedTile.colors!![projectedX2Index] and 16777215), 0, 0f, 0f, 0f, faceMaterialId)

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
}
