/*
 * Builds the renderable scene, collision flags, lighting grids and per-chunk environments for a
 * map region from encoded loc-map and effect streams. Region streams are decoded whole, while the
 * server variants take one 8x8 tile chunk out of a 64x64 source square and rotate it into place.
 * Every placement goes through addObject, which picks the entity kind by shape and hands walls to
 * addWall and wall decorations to addWallDecoration. Roof placements set bit 4 in cullingsMap, and
 * calculateVisibility later merges those tiles into culling clusters and then nulls cullingsMap,
 * so it must run after every loc is added. removeGameObject undoes the work of addObject for a
 * single slot, and animateObject restarts or rebuilds a placed object's animation.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AbstractWall
import com.allabex.game.runetek5.entity.gameobject.AbstractWallDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedWall
import com.allabex.game.runetek5.entity.gameobject.AnimatedWallDecoration
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.gameobject.StationaryGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.entity.gameobject.StationaryWallDecoration
import com.allabex.game.runetek5.graphics.light.FlickeringEffect
import com.allabex.game.runetek5.graphics.model.EaveMeet
import com.allabex.game.runetek5.graphics.model.StoreySlit
import com.allabex.game.runetek5.graphics.modern.grass.GrassLocs
import com.allabex.game.runetek5.movement.collision.LocFootprints
import com.allabex.game.runetek5.preference.impl.GroundDecorationPreference
import com.allabex.game.runetek5.scene.environment.Environment
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * Scene-building layer on top of MapLoader. It uses MapLoader's region sizes, tileHeights,
 * cullingsMap, lighting, regionMap, overlayHidden and lowDetailShadows, and the decoders here fill
 * in the scene and collision maps that those fields describe. The floor type lists come from
 * TypeLists and are non-null asserted when the object is built.
 */
open class SceneGraph(
	scene: Scene,
	val locTypeList: ObjectTypeList,
	dimensionZ: Int,
	dimensionX: Int,
	dimensionY: Int,
	hideOverlay: Boolean,
	regionMap: SettingsBits,
	val environmentManager: EnvironmentManager,
) : MapLoader(scene, dimensionZ, dimensionX, dimensionY, hideOverlay, TypeLists.FLO!!, TypeLists.FLU!!, regionMap) {

	/**
	 * If we are marking which locs are grass.
	 */
	@JvmField
	var markingGrass: Boolean = false

	/**
	 * The active logic height of this scene.
	 */
	var activeLogicHeight = 99

	/**
	 * Places a single loc. The footprint size is swapped when the loc is rotated, and the loc is
	 * then created as a ground decoration, an interactive object, a roof, a wall or a wall
	 * decoration, depending on locShape. Collision is flagged in collisionMap when one is given; a
	 * null map means no collision is recorded. sequenceId -1 together with a loc type that has no
	 * animation or transforms gives a stationary entity. LocFootprints is told about every loc
	 * that gets past the hidden-id check, even one whose model is skipped.
	 */
	fun addObject(
		toolkit: AbstractToolkit,
		locPlane: Int,
		logicHeight: Int,
		baseX: Int,
		baseY: Int,
		locId: Int,
		locRotation: Int,
		locShape: Int,
		collisionMap: CollisionMap?,
		sequenceId: Int,
	) {
		// Ids listed in the render.hidelocs system property are dropped before any other work, so
		// they get no model, no sound, no collision and no footprint.
		if (locId in HIDDEN_LOCS) {
			return
		}

		// Keeps the lowest logic height seen so far. The field starts at 99, so the first loc
		// added always lowers it.
		if (logicHeight < activeLogicHeight) {
			activeLogicHeight = logicHeight
		}

		val locType: ObjectType = locTypeList.list(locId)!!

		// When the textures preference is 0, a loc that needs textures gets no model, sound or
		// collision, but LocFootprints below still runs for it.
		if (PreferenceManager.preferences!!.textures!!.value != 0 || !locType.requiresTextures) {

			val locSizeX: Int
			val locSizeY: Int
			// Rotations 1 and 3 turn the loc a quarter turn, so its width and depth trade places.
			// For example, a 2x3 loc at rotation 1 covers 3x2 tiles.
			if (locRotation == 1 || locRotation == 3) {
				locSizeX = locType.sizeY
				locSizeY = locType.sizeX
			} else {
				locSizeX = locType.sizeX
				locSizeY = locType.sizeY
			}

			val xA: Int
			val xB: Int
			// Picks the two columns whose ground heights are averaged: base + floor(size/2) and
			// base + ceil(size/2). A size-3 loc at base 10 samples columns 11 and 12, and a size-1
			// loc samples 10 and 11. A loc that runs past the region edge falls back to base and
			// base + 1.
			if (locSizeX + baseX <= this.regionSizeX) {
				xA = (locSizeX shr 1) + baseX
				xB = ((locSizeX + 1) shr 1) + baseX
			} else {
				xA = baseX
				xB = baseX + 1
			}

			val yA: Int
			val yB: Int
			if (baseY + locSizeY <= this.regionSizeY) {
				yA = baseY + (locSizeY shr 1)
				yB = baseY + ((locSizeY + 1) shr 1)
			} else {
				yA = baseY
				yB = baseY + 1
			}

			val surfaceGround: Ground = this.scene.localHeightmap[locPlane]!!
			// Averages the four sampled corner heights. shr 2 is an integer divide by 4 that
			// rounds toward negative infinity.
			val averageHeight =
				((surfaceGround.getHeight(xA, yA) + surfaceGround.getHeight(xB, yA) + surfaceGround.getHeight(
					xA,
					yB
				) + surfaceGround.getHeight(xB, yB)) shr 2)

			// Walk-surface bookkeeping runs only when the overlay is shown, and it uses the
			// averaged height.
			if (!overlayHidden) {
				WalkSurfaces.onLocAdded(
					this.scene,
					locPlane,
					locType,
					baseX,
					baseY,
					locShape,
					locRotation,
					averageHeight
				)
			}

			// Scene units are 512 per tile, so this is the centre of the rotated footprint. For
			// example, base 10 with size 3 gives 5120 + 768 = 5888, which is 11.5 tiles.
			val sceneX = (baseX shl 9) + (locSizeX shl 8)
			val sceneY = (baseY shl 9) + (locSizeY shl 8)

			// Shading is delayed only in low-detail shadow mode with the overlay shown, and only
			// when the loc type asks for it.
			val delayShading = lowDetailShadows && !overlayHidden && locType.delayShading


			// The ambient sound is registered before the shape branches, so a loc that sounds-only
			// mode filters out below still plays its sound.
			if (locType.hasSound()) {
				AmbientSound.createAmbientSoundEffect(
					logicHeight,
					baseX,
					baseY,
					locRotation,
					locType,
					null,
					null
				)
			}

			// A loc counts as stationary only with no forced sequence, no animation, no
			// alternative ids and no transforms. Stationary entities are the only ones that get
			// rendering shadows here.
			val isStationary =
				sequenceId == -1 && !locType.isAnimated() && locType.alternativeIds == null && !locType.hasAnimation && !locType.transforms

			// With sounds only, walls are kept only when they occlude and roofs only when they are not excluded from occlusion
			if (!soundsOnly || (!ObjectShapes.isWall(locShape) || locType.occlusionMode == 1) && (!ObjectShapes.isRoof(locShape) || locType.occlusionMode != 0)) {

				// Ground decorations are placed on a single tile, so their size is used only in
				// the height sampling and the centre position above.
				if (locShape == ObjectShapes.GROUND_DECORATION.shape) {

					// Grass locs on the GrassLocs hidden list get no entity and no collision.
					// Their tile is only recorded, and only while markingGrass is set.
					if (GrassLocs.hidden(locId)) {
						if (markingGrass) {
							GrassLocs.markTile(locPlane, baseX, baseY, locType, locRotation)
						}
					} else if (locType.isMarkerPlaceholder) {
						if (locType.blocksMovement == 1 && collisionMap != null) {
							collisionMap.flagBlockedDecoration(baseX, baseY)
						}
					} else if (PreferenceManager.preferences!!
							.groundDecoration!!.value != 0 || locType.hasActions != 0 || locType.blocksMovement == 1 || locType.forceDisplayDecoration
					) {
						// This preference test matches the filter in loadLocs, so a decoration
						// that loadLocs skipped is also not built here.
						var groundDecoration: AbstractGroundDecoration
						if (isStationary) {
							val stationaryGroundDecoration = StationaryGroundDecoration(
								this.scene,
								toolkit,
								this.locTypeList,
								locType,
								logicHeight,
								locPlane,
								sceneX,
								averageHeight,
								sceneY,
								overlayHidden,
								locRotation,
								delayShading
							)
							// Only a stationary decoration is asked about a rendering shadow; the
							// animated branch never adds one.
							if (stationaryGroundDecoration.hasRenderingShadow()) {
								stationaryGroundDecoration.addShadow(toolkit)
							}
							groundDecoration = stationaryGroundDecoration
						} else {
							groundDecoration = AnimatedGroundDecoration(
								this.scene,
								toolkit,
								this.locTypeList,
								locType,
								logicHeight,
								locPlane,
								sceneX,
								averageHeight,
								sceneY,
								overlayHidden,
								locRotation,
								sequenceId
							)
						}
						// The decoration is added at logicHeight, while it was built on locPlane's
						// ground.
						this.scene.addGroundDecoration(logicHeight, baseX, baseY, groundDecoration)
						if (locType.blocksMovement == 1 && collisionMap != null) {
							collisionMap.flagBlockedDecoration(baseX, baseY)
						}
					}

				} else if (locShape == ObjectShapes.SCENERY_INTERACT.shape || locShape == ObjectShapes.GROUND_INTERACT.shape) {
					// Scenery and ground interactive objects cover the whole rotated footprint,
					// from baseX to baseX + locSizeX - 1 and the same along y.
					val interactiveEntity: AbstractInteractiveEntity
					var stationaryInteractable: StationaryInteractiveObject? = null
					val displacement: Int
					if (isStationary) {
						val stationaryInteractiveEntity = StationaryInteractiveObject(
							this.scene,
							toolkit,
							this.locTypeList,
							locType,
							logicHeight,
							locPlane,
							sceneX,
							averageHeight,
							sceneY,
							overlayHidden,
							baseX,
							baseX + locSizeX - 1,
							baseY,
							baseY + locSizeY - 1,
							locShape,
							locRotation,
							delayShading
						)
						// Stationary objects supply their own shadow strength, which is clamped to
						// 30 below.
						displacement = stationaryInteractiveEntity.shadowDisplacement
						interactiveEntity = stationaryInteractiveEntity
						stationaryInteractable = stationaryInteractiveEntity
					} else {
						interactiveEntity = AnimatedInteractiveObject(
							this.scene,
							toolkit,
							this.locTypeList,
							locType,
							logicHeight,
							locPlane,
							sceneX,
							averageHeight,
							sceneY,
							overlayHidden,
							baseX,
							baseX + locSizeX - 1,
							baseY,
							baseY + locSizeY - 1,
							locShape,
							locRotation,
							sequenceId
						)
						// Animated objects always use a shadow strength of 15.
						displacement = 15
					}
					// addInteractive reports whether the scene accepted the entity. Rendering and
					// tile shadows are applied only on success, but collision below is flagged
					// either way.
					if (this.scene.addInteractive(interactiveEntity, false)) {
						if (stationaryInteractable != null && stationaryInteractable.hasRenderingShadow()) {
							stationaryInteractable.addShadow(toolkit)
						}

						// The inclusive ranges cover locSizeX + 1 by locSizeY + 1 positions, so a
						// 2x2 loc makes nine setTileShadow calls.
						if (locType.staticShadow && lowDetailShadows) {
							var displacementVar = displacement
							if (displacement > 30) {
								displacementVar = 30
							}

							for (baseXOffset in 0..locSizeX) {
								for (baseYOffset in 0..locSizeY) {
									surfaceGround.setTileShadow(baseXOffset + baseX, baseY + baseYOffset, displacementVar)
								}
							}
						}
					}

					// Any non-zero blocksMovement blocks the full footprint. blocksProjectiles and
					// the negated alt-route flag pass through unchanged.
					if (locType.blocksMovement != 0 && collisionMap != null) {
						collisionMap.flagBlockedObject(
							baseX,
							baseY,
							locSizeX,
							locSizeY,
							locType.blocksProjectiles,
							!locType.ignoreClipOnAltRoute
						)
					}
				} else {
					// Roofs and roof edges are stored as interactive entities. Unlike ordinary
					// interactive objects, the result of addInteractive is not checked here.
					if (ObjectShapes.isRoof(locShape) || ObjectShapes.isRoofEdge(locShape)) {
						val roofLocation: AbstractInteractiveEntity
						if (isStationary) {
							val stationaryInteractiveEntity = StationaryInteractiveObject(
								this.scene,
								toolkit,
								this.locTypeList,
								locType,
								logicHeight,
								locPlane,
								sceneX,
								averageHeight,
								sceneY,
								overlayHidden,
								baseX,
								baseX + locSizeX - 1,
								baseY,
								baseY + locSizeY - 1,
								locShape,
								locRotation,
								delayShading
							)
							if (stationaryInteractiveEntity.hasRenderingShadow()) {
								stationaryInteractiveEntity.addShadow(toolkit)
							}
							roofLocation = stationaryInteractiveEntity
						} else {
							roofLocation = AnimatedInteractiveObject(
								this.scene,
								toolkit,
								this.locTypeList,
								locType,
								logicHeight,
								locPlane,
								sceneX,
								averageHeight,
								sceneY,
								overlayHidden,
								baseX,
								baseX + locSizeX - 1,
								baseY,
								baseY + locSizeY - 1,
								locShape,
								locRotation,
								sequenceId
							)
						}
						this.scene.addInteractive(roofLocation, false)
						// Occluding roofs above level 0, other than diagonal slope roofs, mark
						// their tile with bit 4 in cullingsMap. calculateVisibility later merges
						// these marks into culling clusters, so this branch needs cullingsMap to
						// still be allocated.
						if (lowDetailShadows && !overlayHidden && ObjectShapes.isRoof(locShape) && locShape != ObjectShapes.DIAGONAL_SLOPE_ROOF.shape && logicHeight > 0 && locType.occlusionMode != 0) {
							this.cullingsMap!![logicHeight][baseX][baseY] =
								(this.cullingsMap!![logicHeight][baseX][baseY].toInt() or 4).toByte()
						}

						if (locType.blocksMovement != 0 && collisionMap != null) {
							collisionMap.flagBlockedObject(
								baseX,
								baseY,
								locSizeX,
								locSizeY,
								locType.blocksProjectiles,
								!locType.ignoreClipOnAltRoute
							)
						}
					} else if (!addWall(toolkit, locShape, locRotation, isStationary, locType, sequenceId, logicHeight, locPlane, sceneX, averageHeight, sceneY, baseX, baseY, delayShading, surfaceGround, collisionMap, locSizeX, locSizeY)) {
						// Shapes that addWall does not handle are tried as wall decorations. A
						// shape neither method handles adds no entity, but it still reaches the
						// footprint call.
						addWallDecoration(toolkit, locShape, locRotation, isStationary, locType, sequenceId, logicHeight, locPlane, sceneX, averageHeight, sceneY, baseX, baseY)
					}
				}
			}
		}

		// Runs for hidden-by-preference and textureless locs too, so footprint state follows every
		// loc that passed the hidden-id check.
		LocFootprints.onLocAdded(this, collisionMap, locType, baseX, baseY, locShape, locRotation)
	}

	/**
	 * Decodes the effect stream for one 8x8 chunk taken from a 64x64 source square
	 * (sourceChunkX/Y) and rotated into place at sceneStartX/Y. Only data on level z is applied,
	 * and lighting values go into the lightZ grid. It handles four kinds of data: environments,
	 * point lights, HDR settings, skybox settings and a lighting-intensity grid. An unknown opcode
	 * throws.
	 */
	fun decodeEffectsServer(
		toolkit: AbstractToolkit,
		mapBuffer: Packet,
		lightZ: Int,
		sceneStartX: Int,
		sceneStartY: Int,
		z: Int,
		sourceChunkX: Int,
		sourceChunkY: Int,
		rotation: Int,
	) {
		// With the overlay hidden, the buffer is left unread and nothing changes.
		if (!overlayHidden) {
			var hasActiveLights = false
			var environment: Environment? = null

			// Converts the chunk coordinate to its first tile inside the 64-tile source square.
			// For example, sourceChunkX 13 gives (13 and 7) * 8 = 40, so the chunk covers source
			// tiles 40 to 47.
			val chunkStartTileX = (sourceChunkX and 7) * 8
			val chunkStartTileY = (sourceChunkY and 7) * 8

			// Opcodes repeat until the buffer is used up. Each branch must consume exactly its own
			// bytes, or every opcode after it is read out of step.
			while (mapBuffer.currentPosition < mapBuffer.buffer.size) {
				val opcode = mapBuffer.readUByte()

				// Later environment records are decoded onto the same Environment, so only one
				// object is ever attached to the chunk.
				if (opcode == 0) {
					if (environment == null) {
						environment = Environment(mapBuffer, environmentManager)
					} else {
						environment.decode(mapBuffer, environmentManager)
					}
				} else if (opcode == 1) {
					// The light count is an unsigned byte, so there are 0 to 255 effects.
					val loops = mapBuffer.readUByte()
					if (loops > 0) {
						for (index in 0 until loops) {
							val flickeringEffect = FlickeringEffect(toolkit, scene.tileUnits, mapBuffer)
							// Type 31 effects take their parameters from a LIGHT type whose id
							// follows in the stream. The id is read even when lights are
							// unsupported, which keeps the stream aligned.
							if (flickeringEffect.type == 31) {
								val light = TypeLists.LIGHT!!.list(mapBuffer.readUShort())!!
								flickeringEffect.setType(
									light.effect,
									light.duration,
									light.ticker,
									light.surrounding
								)
							}

							// Every effect has already been read from the buffer, so skipping
							// placement when the toolkit has no lights cannot break decoding.
							if (toolkit.maxLights > 0) {
								val light = flickeringEffect.pointLight!!
								val sceneX = light.x shr 9
								val sceneY = light.z shr 9
								// Lights are kept only when they sit on level z and inside the
								// chunk being copied. Lights from the other 63 chunks of the
								// source square are dropped.
								if (flickeringEffect.level == z && sceneX >= chunkStartTileX && sceneX < chunkStartTileX + 8 && sceneY >= chunkStartTileY && sceneY < chunkStartTileY + 8) {
									// and 4095 keeps the offset inside one 8-tile chunk (8 x 512
									// units). For example, x = 40 * 512 + 100 = 20580 becomes 100.
									// That offset is then rotated and added to the destination
									// chunk's origin.
									val positionX =
										(sceneStartX shl 9) + EnvironmentManager.rotatedX(
											light.x and 4095,
											light.z and 4095,
											rotation
										)
									val positionY =
										(sceneStartY shl 9) + EnvironmentManager.rotatedZ(
											light.x and 4095,
											light.z and 4095,
											rotation
										)
									val sceneXFinal = positionX shr 9
									val sceneYFinal = positionY shr 9
									if (sceneXFinal >= 0 && sceneYFinal >= 0 && sceneXFinal < this.regionSizeX && sceneYFinal < this.regionSizeY) {
										// The light's vertical position is the ground height of
										// its destination tile on level z minus the light's own
										// stored y.
										light.setPosition(
											positionX,
											this.tileHeights[z][sceneXFinal][sceneYFinal] - light.y,
											positionY
										)
										this.scene.calculateLightUid(flickeringEffect)
									}
								}
							}
						}
					}
				} else if (opcode == 2) {
					// HDR and skybox records create an empty Environment when none exists yet,
					// instead of decoding a full one.
					if (environment == null) {
						environment = Environment()
					}

					environment.decodeHdr(mapBuffer)
				} else if (opcode == 128) {
					if (environment == null) {
						environment = Environment()
					}

					environment.decodeSkybox(mapBuffer, environmentManager)
				} else if (opcode == 129) {
					// The lighting array has one slot per plane, 0 to 3. The grid for a plane is
					// allocated only when a type-1 record arrives.
					if (this.lighting == null) {
						this.lighting = arrayOfNulls<Array<ByteArray>>(4)
					}

					// One record is read for each of the four planes, but every record targets the
					// lightZ grid. Records for planes above z are read and then ignored.
					for (currentZ in 0..3) {
						val lightingDecodeType = mapBuffer.readByte()
						// Type 0 clears the destination chunk's cells, with the bounds clamped to
						// the range 0 to regionSize. If the grid was never allocated, nothing is
						// cleared.
						if (lightingDecodeType == 0.toByte() && this.lighting!![lightZ] != null) {
							if (currentZ <= z) {
								var minX = sceneStartX
								var maxX = sceneStartX + 7
								var minY = sceneStartY
								var maxY = sceneStartY + 7

								if (sceneStartX < 0) {
									minX = 0
								} else if (sceneStartX >= this.regionSizeX) {
									minX = this.regionSizeX
								}

								if (maxX < 0) {
									maxX = 0
								} else if (maxX >= this.regionSizeX) {
									maxX = this.regionSizeX
								}

								if (sceneStartY < 0) {
									minY = 0
								} else if (sceneStartY >= this.regionSizeY) {
									minY = this.regionSizeY
								}

								if (maxY < 0) {
									maxY = 0
								} else if (maxY >= this.regionSizeY) {
									maxY = this.regionSizeY
								}

								for (x in minX until maxX) {
									for (y in minY until maxY) {
										this.lighting!![lightZ]!![x][y] = 0
									}
								}
							}
						} else if (lightingDecodeType == 1.toByte()) {
							if (this.lighting!![lightZ] == null) {
								// The grid holds regionSize + 1 entries on each axis.
								this.lighting!![lightZ] = Array(this.regionSizeX + 1) { ByteArray(this.regionSizeY + 1) }
							}

							// Type 1 is 256 bytes, one intensity for each 4x4 tile block of the
							// 64x64 source square. Every byte is read even for skipped planes,
							// which keeps the stream aligned.
							for (x in 0 until 64 step 4) {
								for (y in 0 until 64 step 4) {
									val lightIntensity = mapBuffer.readByte()

									if (currentZ <= z) {
										for (innerX in x until x + 4) {
											for (innerY in y until y + 4) {
												// Only tiles inside the source chunk are copied.
												// With chunkStartTileX 40, the block starting at x =
												// 40 supplies tiles 40 to 43, and the block at 44
												// supplies 44 to 47.
												if (innerX >= chunkStartTileX && innerX < chunkStartTileX + 8 && innerY >= chunkStartTileY && innerY < chunkStartTileY + 8) {
													val lightSceneX =
														sceneStartX + EnvironmentManager.rotateTerrainBlockX(
															innerX and 7,
															innerY and 7,
															rotation
														)
													val lightSceneY =
														sceneStartY + EnvironmentManager.rotateTerrainBlockY(
															innerX and 7,
															innerY and 7,
															rotation
														)
													if (lightSceneX >= 0 && lightSceneX < this.regionSizeX && lightSceneY >= 0 && lightSceneY < this.regionSizeY) {
														this.lighting!![lightZ]!![lightSceneX][lightSceneY] =
															lightIntensity
														// The flag is set only when a value actually lands
														// in the scene, and that decides whether the chunk
														// is cleared below.
														hasActiveLights = true
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else {
					// An unrecognised opcode ends decoding with an exception, since the length of
					// its data is not known.
					throw IllegalStateException("")
				}
			}

			if (environment != null) {
				// sceneStartX shr 3 is the destination chunk index; 8 tiles make one chunk.
				this.environmentManager.addChunkEnvironment(environment, sceneStartX shr 3, sceneStartY shr 3)
			}

			// When no lighting reached the scene, the chunk's cells in the lightZ grid are reset
			// to 0.
			if (!hasActiveLights && this.lighting != null && this.lighting!![lightZ] != null) {
				val sceneEndX = sceneStartX + 7
				val sceneEndY = sceneStartY + 7
				for (lightSceneX in sceneStartX until sceneEndX) {
					for (lightSceneY in sceneStartY until sceneEndY) {
						this.lighting!![lightZ]!![lightSceneX][lightSceneY] = 0
					}
				}
			}
		}
	}

	/**
	 * Decodes a whole 64x64 loc map placed at offsetX/offsetY. Each loc is passed straight to
	 * addObject, with no rotation, on the plane that is encoded for it. collisionMaps is indexed
	 * by plane after the shift one plane down that some tiles require.
	 */
	fun decodeLocMapClient(
		toolkit: AbstractToolkit,
		locData: ByteArray,
		offsetX: Int,
		offsetY: Int,
		collisionMaps: Array<CollisionMap>,
	) {
		// The stream is a list of loc ids, each stored as a delta from the previous one and ended
		// by a 0 delta. Starting from -1, a first delta of 5 gives id 4.
		val buffer = Packet(locData)
		var locId = -1

		while (true) {
			val locIdOffset = buffer.readSum()
			if (locIdOffset == 0) {
				return
			}

			locId += locIdOffset
			var bitpackedPosition = 0
			while (true) {
				// Position deltas are stored plus one, so 0 can end the list. The running value
				// packs y in bits 0-5, x in bits 6-11 and the plane above that. For example, 4161
				// = 4096 + 64 + 1 gives plane 1, x 1, y 1.
				val positionOffset = buffer.readUSmart()
				if (positionOffset == 0) {
					break
				}

				bitpackedPosition += positionOffset - 1
				val localY = bitpackedPosition and 0x3f
				val localX = (bitpackedPosition shr 6) and 0x3f
				val plane = bitpackedPosition shr 12

				// The high six bits hold the shape and the low two bits the rotation. For example,
				// 41 gives shape 10 and rotation 1.
				val bitpackedDescription = buffer.readUByte()
				val type = bitpackedDescription shr 2
				val rotation = bitpackedDescription and 3

				val sceneX = localX + offsetX

				val sceneY = localY + offsetY
				// Placements on the outermost ring of tiles are skipped, so x and y must lie
				// strictly between 0 and regionSize - 1.
				if (sceneX > 0 && sceneY > 0 && sceneX < this.regionSizeX - 1 && sceneY < this.regionSizeY - 1) {
					var clipping: CollisionMap? = null

					if (!this.overlayHidden) {
						var collisionPlane = plane
						// Where bit 2 of the level-1 function mask is set, collision goes one
						// plane lower. A result below 0, or a hidden overlay, leaves the loc with
						// no collision map.
						if ((this.regionMap.tileFunctionMasks[1][sceneX][sceneY].toInt() and 2) == 2) {
							collisionPlane = plane - 1
						}

						if (collisionPlane >= 0) {
							clipping = collisionMaps[collisionPlane]
						}
					}

					// The encoded plane is used both as the render plane and as the logic height.
					this.addObject(
						toolkit,
						plane,
						plane,
						sceneX,
						sceneY,
						locId,
						rotation,
						type,
						clipping,
						-1
					)
				}
			}
		}
	}

	/**
	 * Reads the same loc stream as decodeLocMapServer, but only marks storey-shaped locs from the
	 * chosen chunk into cover. It adds no entities.
	 */
	fun markStoreysServer(
		cover: StoreySlit.Cover,
		locMapData: ByteArray,
		plane: Int,
		sceneX: Int,
		sceneY: Int,
		landscapeZ: Int,
		mapX: Int,
		mapY: Int,
		rotation: Int,
	) {
		val buffer = Packet(locMapData)
		var locId = -1
		while (true) {
			val locOffset = buffer.readSum()
			if (locOffset == 0) {
				return
			}

			locId += locOffset
			var position = 0
			while (true) {
				val positionOffset = buffer.readUSmart()
				if (positionOffset == 0) {
					break
				}

				position += positionOffset - 1
				val y = position and 0x3f
				val x = (position shr 6) and 0x3f
				val z = position shr 12

				// The details byte is read before filtering, so skipped entries keep the stream
				// aligned.
				val details = buffer.readUByte()
				val type = details shr 2
				// Only placements on landscapeZ that lie inside the 8x8 source chunk starting at
				// mapX/mapY are kept.
				if (z == landscapeZ && x >= mapX && x < mapX + 8 && y >= mapY && y < mapY + 8 && StoreySlit.isStoreyShape(
						type
					)
				) {
					val locRotation = details and 3
					// Ids with no loc type are skipped instead of throwing.
					val loctype = this.locTypeList.list(locId) ?: continue
					// The destination offset depends on the chunk rotation and on the loc's size
					// and own rotation, so a multi-tile loc keeps its footprint when it is
					// rotated.
					val localX = sceneX + EnvironmentManager.localOffsetX(x and 7, y and 7, rotation, loctype.sizeX, loctype.sizeY, locRotation)
					val localY = sceneY + EnvironmentManager.localOffsetY(x and 7, y and 7, rotation, loctype.sizeX, loctype.sizeY, locRotation)

					cover.mark(plane, localX, localY, type)
				}
			}
		}
	}

	/**
	 * Reads the same loc stream, but only records roof-sheet and wall-shaped locs from the chosen
	 * chunk into roofs. The recorded rotation combines the loc's rotation with the chunk's.
	 */
	fun markRoofsServer(
		roofs: EaveMeet.Roofs,
		locMapData: ByteArray,
		plane: Int,
		sceneX: Int,
		sceneY: Int,
		landscapeZ: Int,
		mapX: Int,
		mapY: Int,
		rotation: Int,
	) {
		val buffer = Packet(locMapData)
		var locId = -1
		while (true) {
			val locOffset = buffer.readSum()
			if (locOffset == 0) {
				return
			}

			locId += locOffset
			var position = 0
			while (true) {
				val positionOffset = buffer.readUSmart()
				if (positionOffset == 0) {
					break
				}

				position += positionOffset - 1
				val y = position and 0x3f
				val x = (position shr 6) and 0x3f
				val z = position shr 12

				val details = buffer.readUByte()
				val type = details shr 2
				if (z == landscapeZ && x >= mapX && x < mapX + 8 && y >= mapY && y < mapY + 8 && (EaveMeet.isSheetShape(
						type
					) || StoreySlit.isWallShape(type))
				) {
					val locRotation = details and 3
					val loctype = this.locTypeList.list(locId) ?: continue
					val localX = sceneX + EnvironmentManager.localOffsetX(x and 7, y and 7, rotation, loctype.sizeX, loctype.sizeY, locRotation)
					val localY = sceneY + EnvironmentManager.localOffsetY(x and 7, y and 7, rotation, loctype.sizeX, loctype.sizeY, locRotation)

					// + binds tighter than infix and, so the rotation is (locRotation + rotation)
					// mod 4. For example, 3 + 2 gives 1.
					roofs.add(plane, localX, localY, locId, type, locRotation + rotation and 3)
				}
			}
		}
	}

	/**
	 * Decodes one 8x8 chunk of a loc map and places each loc into the scene. The chunk is selected
	 * by landscapeZ and mapX/mapY, and it is rotated and moved to sceneX/sceneY. All locs land on
	 * plane, whatever their encoded level.
	 */
	fun decodeLocMapServer(
		toolkit: AbstractToolkit,
		locMapData: ByteArray,
		plane: Int,
		sceneX: Int,
		sceneY: Int,
		landscapeZ: Int,
		mapX: Int,
		mapY: Int,
		rotation: Int,
		clippings: Array<CollisionMap>,
	) {
		val locMapBuffer = Packet(locMapData)
		var locId = -1
		while (true) {
			val locOffset = locMapBuffer.readSum()
			if (locOffset == 0) {
				return
			}

			locId += locOffset
			var bitpackedPosition = 0
			while (true) {
				val localPositionOffset = locMapBuffer.readUSmart()
				if (localPositionOffset == 0) {
					break
				}

				bitpackedPosition += localPositionOffset - 1
				val y = bitpackedPosition and 0x3f
				val x = (bitpackedPosition shr 6) and 0x3f
				val z = bitpackedPosition shr 12

				val bitpackedLocDetails = locMapBuffer.readUByte()
				val type = bitpackedLocDetails shr 2
				val locRotation = bitpackedLocDetails and 3
				// The chunk filter comes before the type lookup, so only locs inside the chunk
				// need their type to exist.
				if (z != landscapeZ || x < mapX || x >= mapX + 8 || y < mapY || y >= mapY + 8) {
					continue
				}

				val loctype = this.locTypeList.list(locId)!!
				val localX = sceneX + EnvironmentManager.localOffsetX(x and 7, y and 7, rotation, loctype.sizeX, loctype.sizeY, locRotation)
				val localY = sceneY + EnvironmentManager.localOffsetY(x and 7, y and 7, rotation, loctype.sizeX, loctype.sizeY, locRotation)

				// Like the region decoder, this drops any destination tile on the outer ring of
				// the scene.
				if (localX <= 0 || localY <= 0 || localX >= this.regionSizeX - 1 || localY >= this.regionSizeY - 1) {
					continue
				}

				var clipping: CollisionMap? = null
				if (!this.overlayHidden) {
					var clipPlane = plane
					// The collision plane shift is read at the rotated destination tile, not at
					// the source tile.
					if ((this.regionMap.tileFunctionMasks[1][localX][localY].toInt() and 2) == 2) {
						clipPlane = plane - 1
					}

					if (clipPlane >= 0) {
						clipping = clippings[clipPlane]
					}
				}
				// The loc's rotation is combined with the chunk rotation, so rotated chunks turn
				// their locs too.
				this.addObject(
					toolkit,
					plane,
					plane,
					localX,
					localY,
					locId,
					locRotation + rotation and 3,
					type,
					clipping,
					-1
				)
			}
		}
	}

	/**
	 * Finishes scene setup once all locs are placed. It applies shading, links planes where bit 2
	 * of the function mask is set, turns runs of roof-marked tiles into culling clusters, and then
	 * frees cullingsMap. Underwater scenes skip the linking and culling, but cullingsMap is still
	 * nulled.
	 */
	fun calculateVisibility(underwater: Boolean) {
		this.scene.applyShading()
		if (!underwater) {
			// Linking below happens only when there is more than one plane.
			if (this.regionSizeZ > 1) {
				for (x in 0 until this.regionSizeX) {
					for (y in 0 until this.regionSizeY) {
						if ((this.regionMap.tileFunctionMasks[1][x][y].toInt() and 2) == 2) {
							this.scene.linkBelow(x, y)
						}
					}
				}
			}

			for (z in 0 until this.regionSizeZ) {
				// The inclusive ranges read index regionSizeY and regionSizeX, so cullingsMap
				// needs regionSize + 1 entries on each axis.
				for (y in 0..this.regionSizeY) {
					for (x in 0..this.regionSizeX) {
						if ((this.cullingsMap!![z][x][y].toInt() and 4) != 0) {
							// Grow the flagged tile into a block of flagged tiles, about 10 tiles at most per side
							var endX = x
							var startX = x
							var yA = y
							var yB = y
							while (yA > 0) {
								// The column grows down and then up while tiles are marked. It
								// stops once yB - yA reaches 10, which keeps it to 11 rows at
								// most.
								if ((this.cullingsMap!![z][x][yA - 1].toInt() and 4) == 0 || yB - yA >= 10) {
									break
								}
								yA--
							}
							while (yB < this.regionSizeY) {
								if ((this.cullingsMap!![z][x][yB + 1].toInt() and 4) == 0 || yB - yA >= 10) {
									break
								}
								yB++
							}
							// endX is the low column and startX the high one. Each new column is
							// added only if every row from yA to yB is marked in it.
							extendLow@ while (endX > 0 && startX - endX < 10) {
								for (yC in yA..yB) {
									if ((this.cullingsMap!![z][endX - 1][yC].toInt() and 4) == 0) {
										break@extendLow
									}
								}
								endX--
							}
							extendHigh@ while (startX < this.regionSizeX && startX - endX < 10) {
								for (yD in yA..yB) {
									if ((this.cullingsMap!![z][startX + 1][yD].toInt() and 4) == 0) {
										break@extendHigh
									}
								}
								startX++
							}

							// Only blocks of at least four tiles become clusters. A 2x2 block
							// passes, while a 1x3 block is dropped and keeps its marks.
							if ((startX - endX + 1) * (yB - yA + 1) >= 4) {
								// The cluster uses the height of its low corner tile for both its
								// bottom and its top.
								val height = this.tileHeights[z][endX][yA]
								this.scene.culling.createTileCullingCluster(
									z,
									endX shl 9,
									(startX shl 9) + 512,
									yA shl 9,
									(yB shl 9) + 512,
									height,
									height
								)
								// Clearing bit 4 on the merged tiles stops later seeds from adding
								// the same tiles to another cluster.
								for (cullingX in endX..startX) {
									for (cullingY in yA..yB) {
										this.cullingsMap!![z][cullingX][cullingY] =
											(this.cullingsMap!![z][cullingX][cullingY].toInt() and 4.inv()).toByte()
									}
								}
							}
						}
					}
				}
			}
			// The culling helper's working state is cleared once every cluster has been made.
			this.scene.culling.clear()
		}
		this.cullingsMap = null
	}

	/**
	 * Places the wall-type shapes: straight walls, diagonal corners, whole corners, straight
	 * corners and wall-mounted interactive objects. For each it sets shadows, culling, collision
	 * and decoration offsets. It returns true when the shape was one of these, and false so that
	 * the caller tries the wall-decoration shapes instead.
	 */
	fun addWall(
		toolkit: AbstractToolkit,
		locShape: Int,
		locRotation: Int,
		stationary: Boolean,
		locType: ObjectType,
		sequenceId: Int,
		locHeight: Int,
		locPlane: Int,
		sceneX: Int,
		averageHeight: Int,
		sceneY: Int,
		baseX: Int,
		baseY: Int,
		delayShading: Boolean,
		currentSurfaceGround: Ground,
		localCollisionMap: CollisionMap?,
		locSizeX: Int,
		locSizeY: Int,
	): Boolean {

		if (locShape == ObjectShapes.WALL_STRAIGHT.shape) {
			// An occlusion mode of -1 is treated as occluding when cullingAdjustment is on.
			var cullable = locType.occlusionMode
			if (cullingAdjustment && locType.occlusionMode == -1) {
				cullable = 1
			}

			var wallLocation: AbstractWall
			if (stationary) {
				val stationaryWall = StationaryWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation,
					delayShading
				)
				if (stationaryWall.hasRenderingShadow()) {
					stationaryWall.addShadow(toolkit)
				}
				wallLocation = stationaryWall
			} else {
				wallLocation = AnimatedWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation,
					sequenceId
				)
			}


			// A straight wall takes the primary slot only; the secondary slot is null.
			this.scene.addWall(locHeight, baseX, baseY, wallLocation, null)
			// Each rotation shades the two tiles along its edge with strength 50 and adds culling
			// on that edge. Rotations 1 and 2 add it one tile over and negate cullXZ. For example,
			// rotation 1 adds a type-2 cull at (baseX, baseY + 1).
			when (locRotation) {
				0 -> {
					if (lowDetailShadows && locType.staticShadow) {
						currentSurfaceGround.setTileShadow(baseX, baseY, 50)
						currentSurfaceGround.setTileShadow(baseX, baseY + 1, 50)
					}
					if (cullable == 1 && !this.overlayHidden) {
						this.scene.culling.addWallCulling(1, locHeight, baseX, baseY, locType.cullY, locType.cullXZ)
					}
				}

				1 -> {
					if (lowDetailShadows && locType.staticShadow) {
						currentSurfaceGround.setTileShadow(baseX, baseY + 1, 50)
						currentSurfaceGround.setTileShadow(baseX + 1, baseY + 1, 50)
					}
					if (cullable == 1 && !this.overlayHidden) {
						this.scene.culling.addWallCulling(
							2,
							locHeight,
							baseX,
							baseY + 1,
							locType.cullY,
							-locType.cullXZ
						)
					}
				}

				2 -> {
					if (lowDetailShadows && locType.staticShadow) {
						currentSurfaceGround.setTileShadow(baseX + 1, baseY, 50)
						currentSurfaceGround.setTileShadow(baseX + 1, baseY + 1, 50)
					}
					if (cullable == 1 && !this.overlayHidden) {
						this.scene.culling.addWallCulling(
							1,
							locHeight,
							baseX + 1,
							baseY,
							locType.cullY,
							-locType.cullXZ
						)
					}
				}

				3 -> {
					if (lowDetailShadows && locType.staticShadow) {
						currentSurfaceGround.setTileShadow(baseX, baseY, 50)
						currentSurfaceGround.setTileShadow(baseX + 1, baseY, 50)
					}
					if (cullable == 1 && !this.overlayHidden) {
						this.scene.culling.addWallCulling(2, locHeight, baseX, baseY, locType.cullY, locType.cullXZ)
					}
				}
			}

			if (locType.blocksMovement != 0 && localCollisionMap != null) {
				localCollisionMap.flagBoundary(
					baseX,
					baseY,
					locShape,
					locRotation,
					locType.blocksProjectiles,
					!locType.ignoreClipOnAltRoute
				)
			}

			// A decoration displacement other than 64 moves any wall decoration already on this
			// tile.
			if (locType.decorDisplacement != 64) {
				this.scene.offsetWallDecoration(locHeight, baseX, baseY, locType.decorDisplacement)
			}

			return true
		} else if (locShape == ObjectShapes.WALL_DIAGONAL_CORNER.shape) {
			val cornerLocation: AbstractWall
			if (stationary) {
				val stationaryWall = StationaryWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation,
					delayShading
				)
				if (stationaryWall.hasRenderingShadow()) {
					stationaryWall.addShadow(toolkit)
				}
				cornerLocation = stationaryWall
			} else {
				cornerLocation = AnimatedWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation,
					sequenceId
				)
			}
			this.scene.addWall(locHeight, baseX, baseY, cornerLocation, null)
			if (locType.staticShadow && lowDetailShadows) {
				when (locRotation) {
					0 -> currentSurfaceGround.setTileShadow(baseX, baseY + 1, 50)
					1 -> currentSurfaceGround.setTileShadow(baseX + 1, baseY + 1, 50)
					2 -> currentSurfaceGround.setTileShadow(baseX + 1, baseY, 50)
					3 -> currentSurfaceGround.setTileShadow(baseX, baseY, 50)
				}
			}

			if (locType.blocksMovement != 0 && localCollisionMap != null) {
				localCollisionMap.flagBoundary(
					baseX,
					baseY,
					locShape,
					locRotation,
					locType.blocksProjectiles,
					!locType.ignoreClipOnAltRoute
				)
			}

			return true
		} else if (locShape == ObjectShapes.WALL_WHOLE_CORNER.shape) {
			// A whole corner is two walls: the first at rotation + 4 and the second at the next
			// quarter turn. For example, rotation 3 gives 7 and 0.
			val secondaryRotation = (locRotation + 1) and 3

			val firstWallLocation: AbstractWall
			val secondWallLoation: AbstractWall
			if (stationary) {
				val firstStationaryWall = StationaryWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation + 4,
					delayShading
				)
				val secondStationaryWall = StationaryWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					secondaryRotation,
					delayShading
				)

				if (firstStationaryWall.hasRenderingShadow()) {
					firstStationaryWall.addShadow(toolkit)
				}

				if (secondStationaryWall.hasRenderingShadow()) {
					secondStationaryWall.addShadow(toolkit)
				}

				firstWallLocation = firstStationaryWall
				secondWallLoation = secondStationaryWall
			} else {
				firstWallLocation = AnimatedWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation + 4,
					sequenceId
				)
				secondWallLoation = AnimatedWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					secondaryRotation,
					sequenceId
				)
			}
			this.scene.addWall(locHeight, baseX, baseY, firstWallLocation, secondWallLoation)
			// This shape checks the occlusion mode inline, with the same -1 promotion. Both edges
			// get culling, and cullXZ is never negated.
			if ((locType.occlusionMode == 1 || (cullingAdjustment && locType.occlusionMode == -1)) && !overlayHidden) {
				when (locRotation) {
					0 -> {
						this.scene.culling.addWallCulling(1, locHeight, baseX, baseY, locType.cullY, locType.cullXZ)
						this.scene.culling.addWallCulling(
							2,
							locHeight,
							baseX,
							baseY + 1,
							locType.cullY,
							locType.cullXZ
						)
					}

					1 -> {
						this.scene.culling.addWallCulling(
							1,
							locHeight,
							baseX + 1,
							baseY,
							locType.cullY,
							locType.cullXZ
						)
						this.scene.culling.addWallCulling(
							2,
							locHeight,
							baseX,
							baseY + 1,
							locType.cullY,
							locType.cullXZ
						)
					}

					2 -> {
						this.scene.culling.addWallCulling(
							1,
							locHeight,
							baseX + 1,
							baseY,
							locType.cullY,
							locType.cullXZ
						)
						this.scene.culling.addWallCulling(2, locHeight, baseX, baseY, locType.cullY, locType.cullXZ)
					}

					3 -> {
						this.scene.culling.addWallCulling(1, locHeight, baseX, baseY, locType.cullY, locType.cullXZ)
						this.scene.culling.addWallCulling(2, locHeight, baseX, baseY, locType.cullY, locType.cullXZ)
					}
				}
			}

			if (locType.blocksMovement != 0 && localCollisionMap != null) {
				localCollisionMap.flagBoundary(
					baseX,
					baseY,
					locShape,
					locRotation,
					locType.blocksProjectiles,
					!locType.ignoreClipOnAltRoute
				)
			}

			if (locType.decorDisplacement != 64) {
				this.scene.offsetWallDecoration(locHeight, baseX, baseY, locType.decorDisplacement)
			}

			return true
		} else if (locShape == ObjectShapes.WALL_STRAIGHT_CORNER.shape) {
			val angledWall: AbstractWall
			if (stationary) {
				val stationaryWall = StationaryWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation,
					delayShading
				)
				if (stationaryWall.hasRenderingShadow()) {
					stationaryWall.addShadow(toolkit)
				}
				angledWall = stationaryWall
			} else {
				angledWall = AnimatedWall(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					locShape,
					locRotation,
					sequenceId
				)
			}
			this.scene.addWall(locHeight, baseX, baseY, angledWall, null)
			if (locType.staticShadow && lowDetailShadows) {
				when (locRotation) {
					0 -> currentSurfaceGround.setTileShadow(baseX, baseY + 1, 50)
					1 -> currentSurfaceGround.setTileShadow(baseX + 1, baseY + 1, 50)
					2 -> currentSurfaceGround.setTileShadow(baseX + 1, baseY, 50)
					3 -> currentSurfaceGround.setTileShadow(baseX, baseY, 50)
				}
			}

			if (locType.blocksMovement != 0 && localCollisionMap != null) {
				localCollisionMap.flagBoundary(
					baseX,
					baseY,
					locShape,
					locRotation,
					locType.blocksProjectiles,
					!locType.ignoreClipOnAltRoute
				)
			}

			return true
		} else if (locShape == ObjectShapes.WALL_INTERACT.shape) {
			val wallInteractive: AbstractInteractiveEntity
			if (stationary) {
				// The stationary version covers only its base tile, while the animated version
				// uses the full rotated size.
				val stationaryInteractiveEntity = StationaryInteractiveObject(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					baseX,
					baseX,
					baseY,
					baseY,
					locShape,
					locRotation,
					delayShading
				)
				if (stationaryInteractiveEntity.hasRenderingShadow()) {
					stationaryInteractiveEntity.addShadow(toolkit)
				}
				wallInteractive = stationaryInteractiveEntity
			} else {
				wallInteractive = AnimatedInteractiveObject(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					locHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					baseX,
					baseX + locSizeX - 1,
					baseY,
					baseY + locSizeY - 1,
					locShape,
					locRotation,
					sequenceId
				)
			}
			this.scene.addInteractive(wallInteractive, false)
			if (locType.occlusionMode == 1 && !overlayHidden) {
				val displace: Int
				// Even rotations use cull type 8 and odd ones 16. removeGameObject removes
				// clusters with the same mapping.
				if (locRotation and 1 == 0) {
					displace = 8
				} else {
					displace = 16
				}

				this.scene.culling.addWallCulling(displace, locHeight, baseX, baseY, locType.cullY, 0)
			}

			if (locType.blocksMovement != 0 && localCollisionMap != null) {
				// Wall-mounted interactive objects block as a solid footprint, not as a boundary.
				localCollisionMap.flagBlockedObject(
					baseX,
					baseY,
					locSizeX,
					locSizeY,
					locType.blocksProjectiles,
					!locType.ignoreClipOnAltRoute
				)
			}

			if (locType.decorDisplacement != 64) {
				this.scene.offsetWallDecoration(locHeight, baseX, baseY, locType.decorDisplacement)
			}

			return true
		}
		return false
	}

	/**
	 * Places the five wall-decoration shapes and returns false for any other shape. Outside
	 * decorations are pushed away from the wall already on the tile by an amount based on that
	 * wall's decoration displacement. Inside ones use no offset. Diagonal shapes pass rotation + 4
	 * to the entity.
	 */
	fun addWallDecoration(
		toolkit: AbstractToolkit,
		locShape: Int,
		locRotation: Int,
		stationary: Boolean,
		locType: ObjectType,
		sequenceId: Int,
		logicHeight: Int,
		locPlane: Int,
		sceneX: Int,
		averageHeight: Int,
		sceneY: Int,
		baseX: Int,
		baseY: Int,
	): Boolean {
		// Inside decorations sit directly on the wall with a zero offset.
		if (locShape == ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape) {
			val wallDecorLocation: AbstractWallDecoration
			if (stationary) {
				val stationaryWallDecoration = StationaryWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					0,
					0,
					locShape,
					locRotation
				)
				if (stationaryWallDecoration.hasRenderingShadow()) {
					stationaryWallDecoration.addShadow(toolkit)
				}
				wallDecorLocation = stationaryWallDecoration
			} else {
				wallDecorLocation = AnimatedWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					0,
					0,
					locShape,
					locRotation,
					sequenceId
				)
			}
			this.scene.addWallDecoration(logicHeight, baseX, baseY, wallDecorLocation, null)
			return true
		} else if (locShape == ObjectShapes.STRAIGHT_OUSIDE_WALL_DEC.shape) {
			// Without a wall on the tile, the offset is 65. Otherwise it is the wall's
			// displacement + 1, multiplied by the rotation's unit direction. For example, rotation
			// 1 with no wall gives (0, -65).
			var decorDisplacement = 65

			// Only walls that are GameObjects supply a displacement; anything else leaves the
			// default.
			val loc: GameObject? = this.scene.getWall(logicHeight, baseX, baseY) as? GameObject

			if (loc != null) {
				val objectType = this.locTypeList.list(loc.id)
				decorDisplacement = objectType.decorDisplacement + 1
			}

			val wallDecorLocation: AbstractWallDecoration
			if (stationary) {
				val stationaryWallDecoration = StationaryWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					decorDisplacement * WALL_DECORATION_DISPLACE_X[locRotation],
					decorDisplacement * WALL_DECORATION_DISPLACE_Y[locRotation],
					locShape,
					locRotation
				)
				if (stationaryWallDecoration.hasRenderingShadow()) {
					stationaryWallDecoration.addShadow(toolkit)
				}
				wallDecorLocation = stationaryWallDecoration
			} else {
				wallDecorLocation = AnimatedWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					decorDisplacement * WALL_DECORATION_DISPLACE_X[locRotation],
					decorDisplacement * WALL_DECORATION_DISPLACE_Y[locRotation],
					locShape,
					locRotation,
					sequenceId
				)
			}
			this.scene.addWallDecoration(logicHeight, baseX, baseY, wallDecorLocation, null)

			return true
		} else if (locShape == ObjectShapes.DIAGONAL_OUTSIDE_WALL_DEC.shape) {
			// Diagonal offsets use half the wall's displacement plus one, or 33 with no wall. A
			// displacement of 64 gives 33, and rotation 2 then gives (-33, 33).
			var decorDisplacement = 33
			val loc: GameObject? = this.scene.getWall(logicHeight, baseX, baseY) as? GameObject
			if (loc != null) {
				val objectType = this.locTypeList.list(loc.id)
				decorDisplacement = objectType.decorDisplacement / 2 + 1
			}

			val wallDecorLocation: AbstractWallDecoration
			if (stationary) {
				val stationaryWallDecoration = StationaryWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					decorDisplacement * DIAGONAL_WALL_DECORATION_DISPLACE_X[locRotation],
					decorDisplacement * DIAGONAL_WALL_DECORATION_DISPLACE_Y[locRotation],
					locShape,
					locRotation + 4
				)
				if (stationaryWallDecoration.hasRenderingShadow()) {
					stationaryWallDecoration.addShadow(toolkit)
				}
				wallDecorLocation = stationaryWallDecoration
			} else {
				wallDecorLocation = AnimatedWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					decorDisplacement * DIAGONAL_WALL_DECORATION_DISPLACE_X[locRotation],
					decorDisplacement * DIAGONAL_WALL_DECORATION_DISPLACE_Y[locRotation],
					locShape,
					locRotation + 4,
					sequenceId
				)
			}
			this.scene.addWallDecoration(logicHeight, baseX, baseY, wallDecorLocation, null)
			return true
		} else if (locShape == ObjectShapes.DIAGONAL_INSIDE_WALL_DEC.shape) {
			// The inside diagonal decoration faces the opposite corner. For example, rotation 1
			// becomes (1 + 2) and 3 = 3, which is passed as 7.
			val secondaryRotation = (locRotation + 2) and 3

			val secondaryWallDecorLocation: AbstractWallDecoration
			if (stationary) {
				val stationaryWallDecoration = StationaryWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					0,
					0,
					locShape,
					secondaryRotation + 4
				)
				if (stationaryWallDecoration.hasRenderingShadow()) {
					stationaryWallDecoration.addShadow(toolkit)
				}
				secondaryWallDecorLocation = stationaryWallDecoration
			} else {
				secondaryWallDecorLocation = AnimatedWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					0,
					0,
					locShape,
					secondaryRotation + 4,
					sequenceId
				)
			}
			this.scene.addWallDecoration(logicHeight, baseX, baseY, secondaryWallDecorLocation, null)

			return true
		} else if (locShape == ObjectShapes.DIAGONAL_INWALL_DEC.shape) {
			// Places both the offset outside decoration at the loc's own rotation and the
			// zero-offset inside decoration on the opposite corner, in the primary and secondary
			// slots.
			val secondaryRotation = (locRotation + 2) and 3
			var decorDisplacementSecondary = 33
			val loc: GameObject? = this.scene.getWall(logicHeight, baseX, baseY) as? GameObject
			if (loc != null) {
				val objectType = this.locTypeList.list(loc.id)
				decorDisplacementSecondary = objectType.decorDisplacement / 2 + 1
			}

			val primaryWallDecorLocation: AbstractWallDecoration
			val secondaryWallDecorLocation: AbstractWallDecoration
			if (stationary) {
				val primaryStationaryWallDecoration = StationaryWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					decorDisplacementSecondary * DIAGONAL_WALL_DECORATION_DISPLACE_X[locRotation],
					decorDisplacementSecondary * DIAGONAL_WALL_DECORATION_DISPLACE_Y[locRotation],
					locShape,
					locRotation + 4
				)

				val secondaryStationaryWallDecoration = StationaryWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					0,
					0,
					locShape,
					secondaryRotation + 4
				)

				if (primaryStationaryWallDecoration.hasRenderingShadow()) {
					primaryStationaryWallDecoration.addShadow(toolkit)
				}
				if (secondaryStationaryWallDecoration.hasRenderingShadow()) {
					secondaryStationaryWallDecoration.addShadow(toolkit)
				}
				primaryWallDecorLocation = primaryStationaryWallDecoration
				secondaryWallDecorLocation =
					secondaryStationaryWallDecoration
			} else {
				primaryWallDecorLocation = AnimatedWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					decorDisplacementSecondary * DIAGONAL_WALL_DECORATION_DISPLACE_X[locRotation],
					decorDisplacementSecondary * DIAGONAL_WALL_DECORATION_DISPLACE_Y[locRotation],
					locShape,
					locRotation + 4,
					sequenceId
				)
				secondaryWallDecorLocation = AnimatedWallDecoration(
					this.scene,
					toolkit,
					this.locTypeList,
					locType,
					logicHeight,
					locPlane,
					sceneX,
					averageHeight,
					sceneY,
					overlayHidden,
					0,
					0,
					locShape,
					secondaryRotation + 4,
					sequenceId
				)
			}

			this.scene.addWallDecoration(
				logicHeight,
				baseX,
				baseY,
				primaryWallDecorLocation,
				secondaryWallDecorLocation
			)

			return true
		}
		return false
	}

	/**
	 * Maps a slot code to the scene object in that slot: 0 wall, 1 primary wall decoration, 2
	 * interactive object matched by the client comparator, 3 ground decoration. Other codes, or
	 * entries that are not GameObjects, give null.
	 */
	fun getGameObject(z: Int, type: Int, x: Int, y: Int): GameObject? {
		var gameObject: GameObject? = null
		if (type == 0) {
			gameObject = this.scene.getWall(z, x, y) as? GameObject
		}
		if (type == 1) {
			gameObject = this.scene.getPrimaryWallDecoration(z, x, y) as? GameObject
		}
		if (type == 2) {
			gameObject = this.scene.getInteractiveObject(z, x, y, Client.INTERACTIVE_OBJECT_COMPARABLE) as? GameObject
		}
		if (type == 3) {
			gameObject = this.scene.getGroundDecoration(z, x, y) as? GameObject
		}
		return gameObject
	}

	/**
	 * Region form of the effect decoder. It applies a whole 64x64 square at regionStartX/Y with no
	 * rotation. Lights keep their own level, lighting records fill the grid of each plane in turn,
	 * and one environment is attached to every chunk of the square that lies in the scene.
	 */
	fun decodeEffectsClient(
		toolkit: AbstractToolkit,
		buffer: Packet,
		regionStartX: Int,
		regionStartY: Int,
	) {
		if (!overlayHidden) {
			var hasActiveLights = false
			var atmosphere: Environment? = null

			while (buffer.currentPosition < buffer.buffer.size) {
				val opcode = buffer.readUByte()

				if (opcode == 0) {
					if (atmosphere == null) {
						atmosphere = Environment(buffer, environmentManager)
					} else {
						atmosphere.decode(buffer, environmentManager)
					}
				} else if (opcode == 1) {
					val count = buffer.readUByte()
					if (count > 0) {
						for (effectIndex in 0 until count) {
							val flickeringEffect = FlickeringEffect(toolkit, scene.tileUnits, buffer)
							if (flickeringEffect.type == 31) {
								val light = TypeLists.LIGHT!!.list(buffer.readUShort())!!
								flickeringEffect.setType(
									light.effect,
									light.duration,
									light.ticker,
									light.surrounding
								)
							}

							if (toolkit.maxLights > 0) {
								val lightSource = flickeringEffect.pointLight!!
								// Light positions in the stream are relative to the region, so the
								// region origin in scene units is added to them.
								val lightAbsX = lightSource.x + (regionStartX shl 9)
								val lightAbsY = lightSource.z + (regionStartY shl 9)
								val lightTileX = lightAbsX shr 9
								val lightTileY = lightAbsY shr 9
								if (lightTileX >= 0 && lightTileY >= 0 && lightTileX < this.regionSizeX && lightTileY < this.regionSizeY) {
									lightSource.setPosition(
										lightAbsX,
										this.tileHeights[flickeringEffect.level][lightTileX][lightTileY] - lightSource.y,
										lightAbsY
									)
									this.scene.calculateLightUid(flickeringEffect)
								}
							}
						}
					}
				} else if (opcode == 2) {
					if (atmosphere == null) {
						atmosphere = Environment()
					}

					atmosphere.decodeHdr(buffer)
				} else if (opcode == 128) {
					if (atmosphere == null) {
						atmosphere = Environment()
					}

					atmosphere.decodeSkybox(buffer, environmentManager)
				} else if (opcode == 129) {
					if (this.lighting == null) {
						this.lighting = arrayOfNulls<Array<ByteArray>>(4)
					}

					for (plane in 0..3) {
						val lightingDecodeType = buffer.readByte()
						// Type 0 clears the whole 64x64 square, clamped to the scene. A plane
						// whose grid was never allocated is left alone.
						if (lightingDecodeType == 0.toByte() && this.lighting!![plane] != null) {
							var minX = regionStartX
							var maxX = regionStartX + 64
							var minY = regionStartY
							var maxY = regionStartY + 64

							if (regionStartX < 0) {
								minX = 0
							} else if (regionStartX >= this.regionSizeX) {
								minX = this.regionSizeX
							}

							if (maxX < 0) {
								maxX = 0
							} else if (maxX >= this.regionSizeX) {
								maxX = this.regionSizeX
							}

							if (regionStartY < 0) {
								minY = 0
							} else if (regionStartY >= this.regionSizeY) {
								minY = this.regionSizeY
							}

							if (maxY < 0) {
								maxY = 0
							} else if (maxY >= this.regionSizeY) {
								maxY = this.regionSizeY
							}

							for (x in minX until maxX) {
								for (y in minY until maxY) {
									this.lighting!![plane]!![x][y] = 0
								}
							}
						} else if (lightingDecodeType == 1.toByte()) {
							if (this.lighting!![plane] == null) {
								this.lighting!![plane] = Array(this.regionSizeX + 1) { ByteArray(this.regionSizeY + 1) }
							}

							// Each of the 256 bytes covers a 4x4 tile block. Cells outside the
							// scene are dropped, but their bytes are still read.
							for (innerX in 0 until 64 step 4) {
								for (innerY in 0 until 64 step 4) {
									val lightIntensity = buffer.readByte()

									for (sceneX in regionStartX + innerX until regionStartX + innerX + 4) {
										for (sceneY in innerY + regionStartY until innerY + regionStartY + 4) {
											if (sceneX >= 0 && sceneX < this.regionSizeX && sceneY >= 0 && sceneY < this.regionSizeY) {
												this.lighting!![plane]!![sceneX][sceneY] = lightIntensity
											}
										}
									}
								}
							}
						} else if (lightingDecodeType == 2.toByte()) {
							// Type 2 allocates the plane's grid and copies the plane below over
							// the square. On plane 0 it only allocates.
							if (this.lighting!![plane] == null) {
								this.lighting!![plane] = Array(this.regionSizeX + 1) { ByteArray(this.regionSizeY + 1) }
							}

							// Copy the lighting of the plane below
							if (plane > 0) {
								var minX = regionStartX
								var maxX = regionStartX + 64
								var minY = regionStartY
								var maxY = regionStartY + 64

								if (regionStartX < 0) {
									minX = 0
								} else if (regionStartX >= this.regionSizeX) {
									minX = this.regionSizeX
								}

								if (maxX < 0) {
									maxX = 0
								} else if (maxX >= this.regionSizeX) {
									maxX = this.regionSizeX
								}

								if (regionStartY < 0) {
									minY = 0
								} else if (regionStartY >= this.regionSizeY) {
									minY = this.regionSizeY
								}

								if (maxY < 0) {
									maxY = 0
								} else if (maxY >= this.regionSizeY) {
									maxY = this.regionSizeY
								}

								for (x in minX until maxX) {
									for (y in minY until maxY) {
										this.lighting!![plane]!![x][y] = this.lighting!![plane - 1]!![x][y]
									}
								}
							}
						}
					}
					// Any lighting opcode counts as active, even one that wrote nothing. That
					// stops the reset below.
					hasActiveLights = true
				} else {
					throw IllegalStateException("")
				}
			}

			if (atmosphere != null) {
				// The square spans 8x8 chunks. Only chunks inside the scene receive the shared
				// environment object.
				for (chunkOffsetX in 0 until 8) {
					for (chunkOffsetY in 0 until 8) {
						val sceneChunkX = chunkOffsetX + (regionStartX shr 3)
						val sceneChunkY = chunkOffsetY + (regionStartY shr 3)
						if (sceneChunkX >= 0 && sceneChunkX < this.regionSizeX shr 3 && sceneChunkY >= 0 && sceneChunkY < this.regionSizeY shr 3) {
							this.environmentManager.addChunkEnvironment(atmosphere, sceneChunkX, sceneChunkY)
						}
					}
				}
			}

			// The reset runs only when the stream held no lighting opcode.
			if (!hasActiveLights && this.lighting != null) {
				for (lightZ in 0..3) {
					if (this.lighting!![lightZ] != null) {
						for (sceneChunkX in 0 until 16) {
							for (sceneChunkY in 0 until 16) {
								val lightSceneX = sceneChunkX + (regionStartX shr 2)
								val lightSceneY = sceneChunkY + (regionStartY shr 2)
								if (lightSceneX >= 0 && lightSceneX < 26 && lightSceneY >= 0 && lightSceneY < 26) {
									this.lighting!![lightZ]!![lightSceneX][lightSceneY] = 0
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Undoes a placed object in one slot (codes as in getGameObject). It unlinks the sound,
	 * removes the shadow, undoes footprints and walk surfaces, removes the entity, and clears the
	 * collision and culling that addObject set. Nothing happens when the slot is empty.
	 */
	fun removeGameObject(toolkit: AbstractToolkit, z: Int, gameObjectType: Int, x: Int, y: Int, clipping: CollisionMap) {
		val gameObject: GameObject? = getGameObject(z, gameObjectType, x, y)
		if (gameObject != null) {
			val loctype = this.locTypeList.list(gameObject.id)
			val type = gameObject.shape
			val rotation = gameObject.getRotation()

			if (loctype.hasSound()) {
				AmbientSound.unlinkLocSound(z, x, y, loctype)
			}

			if (gameObject.hasRenderingShadow()) {
				gameObject.removeShadow(toolkit)
			}

			LocFootprints.onLocRemoved(this, clipping, loctype, x, y, type, rotation)
			if (!this.overlayHidden) {
				WalkSurfaces.onLocRemoved(this.scene, z, loctype, x, y, type, rotation)
			}

			when (gameObjectType) {
				0 -> {
					// Both wall slots are emptied, so a whole corner loses both halves.
					this.scene.removePrimaryWall(z, x, y)
					this.scene.removeSecondaryWall(z, x, y)
					if (loctype.blocksMovement != 0) {
						clipping.unflagBoundary(
							x,
							y,
							type,
							rotation and 3,
							loctype.blocksProjectiles,
							!loctype.ignoreClipOnAltRoute
						)
					}
					// The rotation-to-cluster mapping matches the straight-wall culling in
					// addWall. Only an explicit occlusion mode of 1 is removed here.
					if (loctype.occlusionMode == 1) {
						when (rotation) {
							0 -> this.scene.culling.removeCullingCluster(1, z, x, y)
							1 -> this.scene.culling.removeCullingCluster(2, z, x, y + 1)
							2 -> this.scene.culling.removeCullingCluster(1, z, x + 1, y)
							3 -> this.scene.culling.removeCullingCluster(2, z, x, y)
						}
					}
				}

				1 -> {
					this.scene.removePrimaryWallDecoration(z, x, y)
					this.scene.removeSecondaryWallDecoration(z, x, y)
				}

				2 -> {
					this.scene.removeInteractiveOnCondition(z, x, y, Client.INTERACTIVE_OBJECT_COMPARABLE)
					// Both sizes are checked against both axes, so the bound holds whichever way
					// the loc is rotated.
					if (loctype.blocksMovement != 0 && x + loctype.sizeX < this.regionSizeX && y + loctype.sizeX < this.regionSizeY && x + loctype.sizeY < this.regionSizeX && y + loctype.sizeY < this.regionSizeY
					) {
						clipping.unflagBlocked(
							x,
							y,
							loctype.sizeX,
							loctype.sizeY,
							rotation,
							loctype.blocksProjectiles,
							!loctype.ignoreClipOnAltRoute
						)
					}
					// Wall-mounted interactive objects also drop the 8 or 16 cluster that addWall
					// added for them.
					if (type == ObjectShapes.WALL_INTERACT.shape) {
						if (rotation and 1 == 0) {
							this.scene.culling.removeCullingCluster(8, z, x, y)
						} else {
							this.scene.culling.removeCullingCluster(16, z, x, y)
						}
					}
				}

				3 -> {
					this.scene.removeGroundDecoration(z, x, y)
					// Ground decorations are unflagged only for blocksMovement 1, the same value
					// that flags them on add.
					if (loctype.blocksMovement == 1) {
						clipping.unflagFloorDecoration(x, y)
					}
				}
			}
		}
	}

	companion object {

		/**
		 * Read once at class load. For example, a property value of "1, 2,x" gives {1, 2}, because
		 * entries that are not numbers are dropped.
		 */
		private val HIDDEN_LOCS: Set<Int> = System.getProperty("render.hidelocs")
			?.split(",")
			?.mapNotNull { it.trim().toIntOrNull() }
			?.toSet()
			?: emptySet()

		/**
		 * When set, addObject builds models only for walls that occlude and roofs not excluded
		 * from occlusion, and skips other shapes. Sounds and collision are still handled for every
		 * loc.
		 */
		@JvmStatic
		var soundsOnly = false

		/**
		 * When set, walls with occlusion mode -1 are treated as occluding in addWall.
		 */
		@JvmStatic
		var cullingAdjustment = false

		/**
		 * Unit offsets indexed by rotation, multiplied by the decoration displacement for straight
		 * outside decorations.
		 */
		@JvmField val WALL_DECORATION_DISPLACE_X: IntArray = intArrayOf(1, 0, -1, 0)

		@JvmField val WALL_DECORATION_DISPLACE_Y: IntArray = intArrayOf(0, -1, 0, 1)

		/**
		 * Diagonal unit offsets indexed by rotation. Rotation 0 points to (+1, -1) and rotation 2
		 * to (-1, +1).
		 */
		@JvmField val DIAGONAL_WALL_DECORATION_DISPLACE_X: IntArray = intArrayOf(1, -1, -1, 1)

		@JvmField val DIAGONAL_WALL_DECORATION_DISPLACE_Y: IntArray = intArrayOf(-1, -1, 1, 1)

		@JvmStatic
		fun loadLocs(locTypeList: ObjectTypeList, mapdata: ByteArray, x: Int, y: Int, regionSizeX: Int, regionSizeY: Int): Int {
			var incompleteLocs = 0

			val stream = Packet(mapdata)
			var locId = -1
			while (true) {
				val idOffset = stream.readSum()
				if (idOffset == 0) {
					return incompleteLocs
				}

				locId += idOffset
				var localPositionInfo = 0
				// Only the first counted placement of each loc is checked, the rest are skipped
				var cached = false
				while (true) {
					val offset = stream.readUSmart()
					if (offset == 0) {
						break
					}

					if (cached) {
						stream.readUByte()
						continue
					}

					localPositionInfo += offset - 1
					val deltaY = localPositionInfo and 0x3f
					val deltaX = localPositionInfo shr 6 and 0x3f
					val type = stream.readUByte() shr 2
					val sceneX = deltaX + x
					val sceneY = y + deltaY
					// Placements on or outside the region's edge ring are not checked, and the
					// id's next placement gets a chance instead.
					if (sceneX > 0 && sceneY > 0 && sceneX < regionSizeX - 1 && sceneY < regionSizeY - 1) {
						val loctype = locTypeList.list(locId)
						if (type == ObjectShapes.GROUND_DECORATION.shape) {
							val preferences = PreferenceManager.preferences!!
							val groundDecoration: GroundDecorationPreference =
								preferences.groundDecoration!!
							// A filtered decoration does not set the checked flag, so a later
							// placement of the same id can still be counted.
							if (groundDecoration.value == 0 && loctype!!.hasActions == 0 && loctype.blocksMovement != 1 && !loctype.forceDisplayDecoration) {
								continue
							}
						}

						if (!loctype.fullyCached()) {
							incompleteLocs++
						}
						cached = true
					}
				}
			}
		}

		@JvmStatic
		fun animateObject(plane: Int, x: Int, y: Int, type: Int, shape: Int, rotation: Int, sequence: Int) {
			if (x < 0 || y < 0 || x >= Resource.mapRegion!!.sceneSizeX - 1 || y >= Resource.mapRegion!!.sceneSizeY - 1) {
				return
			}
			if (Resource.mapRegion!!.scene == null) {
				return
			}

			if (type == 0) {
				val loc: GameObject? = Resource.mapRegion!!.scene!!.getWall(plane, x, y) as? GameObject
				val loc2: GameObject? = Resource.mapRegion!!.scene!!.getSecondaryWall(plane, x, y) as? GameObject
				// The primary wall is skipped for shape 2, but the secondary wall is still
				// handled.
				if (loc != null && shape != 2) {
					if (loc is AnimatedWall) {
						loc.gameObject.animate(sequence)
					} else {
						MapRegion.transformObject(plane, 0, x, y, loc.id, rotation, shape, sequence)
					}
				}
				if (loc2 != null) {
					if (loc2 is AnimatedWall) {
						loc2.gameObject.animate(sequence)
					} else {
						MapRegion.transformObject(plane, type, x, y, loc2.id, rotation, shape, sequence)
					}
				}
			}
			if (type == 1) {
				val wallDecoration: GameObject? =
					Resource.mapRegion!!.scene!!.getPrimaryWallDecoration(plane, x, y) as? GameObject
				if (wallDecoration != null) {
					if (wallDecoration is AnimatedWallDecoration) {
						wallDecoration.wallDecoration.animate(sequence)
					} else {
						val id = wallDecoration.id
						// A stationary wall decoration is rebuilt with shape 4. Diagonal shapes
						// carry rotation + 4, shape 7 uses the opposite corner, and shape 8
						// rebuilds both orientations.
						when (shape) {
							4 -> {
								MapRegion.transformObject(plane, type, x, y, id, rotation, 4, sequence)
							}
							5 -> {
								MapRegion.transformObject(
									plane,
									type,
									x,
									y,
									id,
									rotation,
									4,
									sequence
								)
							}
							6 -> {
								MapRegion.transformObject(
									plane,
									1,
									x,
									y,
									id,
									rotation + 4,
									4,
									sequence
								)
							}
							7 -> {
								MapRegion.transformObject(
									plane,
									type,
									x,
									y,
									id,
									(rotation + 2 and 3) + 4,
									4,
									sequence
								)
							}
							8 -> {
								MapRegion.transformObject(
									plane,
									type,
									x,
									y,
									id,
									rotation + 4,
									4,
									sequence
								)
								MapRegion.transformObject(
									plane,
									type,
									x,
									y,
									id,
									(rotation + 2 and 3) + 4,
									4,
									sequence
								)
							}
						}
					}
				}
			}
			if (type == 2) {
				val loc: GameObject? =
					Resource.mapRegion!!.scene!!.getInteractiveObject(
						plane,
						x,
						y,
						Client.INTERACTIVE_OBJECT_COMPARABLE
					) as? GameObject
				if (loc != null) {
					var newShape = shape
					// Shape 11 is passed on as 10 when rebuilding.
					if (shape == 11) {
						newShape = 10
					}

					if (loc is AnimatedInteractiveObject) {
						loc.activeGameObject.animate(sequence)
					} else {
						MapRegion.transformObject(plane, type, x, y, loc.id, rotation, newShape, sequence)
					}
				}
			}
			if (type == 3) {
				val loc: GameObject? = Resource.mapRegion!!.scene!!.getGroundDecoration(plane, x, y) as? GameObject
				if (loc != null) {
					if (loc is AnimatedGroundDecoration) {
						loc.gameObject.animate(sequence)
					} else {
						MapRegion.transformObject(plane, type, x, y, loc.id, rotation, shape, sequence)
					}
				}
			}
		}
	}
}
