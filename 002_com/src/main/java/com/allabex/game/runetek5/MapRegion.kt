package com.allabex.game.runetek5

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.core.constants.LocShapes
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.DynamicGroundDecor
import com.allabex.game.runetek5.entity.DynamicLocation
import com.allabex.game.runetek5.entity.DynamicWall
import com.allabex.game.runetek5.entity.DynamicWallDecor
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.GroundDecor
import com.allabex.game.runetek5.entity.StaticGroundDecor
import com.allabex.game.runetek5.entity.StaticLocation
import com.allabex.game.runetek5.entity.StaticWall
import com.allabex.game.runetek5.entity.StaticWallDecor
import com.allabex.game.runetek5.entity.Wall
import com.allabex.game.runetek5.entity.WallDecor
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.light.StaticPointLight
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.CollisionMap
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.scene.environment.Environment
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.statics.ZoneLocRotation
import kotlin.math.min

import lang.jClass

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A Terrain built for a given number of levels and a given scene size, with the FLO and FLU type
 * lists. The underwater flag drives many early exits below: effect decoding returns at once, no
 * collision map is chosen for locs, and occluder and culling registration are skipped. The
 * companion keeps the instances in use in primaryMapRegion and secondaryMapRegion.
 */
@OriginalClass("client!vaa")
class MapRegion @OriginalMember(owner = "client!vaa", name = "<init>", descriptor = "(IIIZ)V") constructor(
    @OriginalArg(0) levels: Int,
    @OriginalArg(1) regionSizeX: Int,
    @OriginalArg(2) regionSizeZ: Int,
    @OriginalArg(3) underwater: Boolean,
) : Terrain(levels, regionSizeX, regionSizeZ, underwater, TypeLists.FLO, TypeLists.FLU) {

    /**
     * Lowest level passed to addObject so far. The starting value of 99 means no loc has been
     * added yet. For example, after locs on levels 2 and then 1 it holds 1, and a later loc on
     * level 3 leaves it at 1.
     */
    @OriginalMember(owner = "client!vaa", name = "N", descriptor = "I")
    @JvmField
    var minLevel = 99

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "(IIILclient!ha;IIIIIILclient!fe;)V"
    )
    /**
     * Builds the scene entity for one loc placement and registers it with Scene, along with its
     * shadows, occluder flag, culling edges and collision flags, whichever apply to the shape. The
     * shape selects a branch: 22 ground decoration, 10 to 21 interactive objects, 0 to 3 walls, 9
     * a diagonal interactive, and 4 to 8 wall decorations; any other shape adds nothing. When
     * sequenceId is -1 and the type has no animation data, a Static variant is built, which may
     * carry a hard shadow. Otherwise a Dynamic variant is built and receives the sequenceId. Both
     * loc-map decoders pass their level as minLevel and as plane.
     */
    fun addObject(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) minLevel: Int,
        @OriginalArg(2) locId: Int,
        @OriginalArg(3) toolkit: Toolkit?,
        @OriginalArg(4) plane: Int,
        @OriginalArg(6) shape: Int,
        @OriginalArg(7) z: Int,
        @OriginalArg(8) sequenceId: Int,
        @OriginalArg(9) rotation: Int,
        @OriginalArg(10) collisionMap: CollisionMap?,
    ) {
        // Any nonzero value of this preference skips the level-visibility test below, so every loc
        // is kept whatever mapBuildLevel is.
        val animateBackgroundOverride = GamePreferences.uid!!.animateBackgroundOverride!!
        // With the override off, a loc on a tile that SettingsBits says is not visible from
        // mapBuildLevel is dropped completely. Because this return comes first, no entity, sound
        // or collision flag is created for it either.
        if (animateBackgroundOverride.value == 0 && !SettingsBits.isVisibleFromLevel(
                z,
                x,
                mapBuildLevel,
                plane
            )
        ) {
            return
        }
        // Kept before any type lookup, so even a loc that is then rejected for textures or shape
        // still lowers the region's minLevel.
        if (minLevel < this.minLevel) {
            this.minLevel = minLevel
        }
        val locType = TypeLists.LOC!!.list(locId)
        val textures = GamePreferences.uid!!.textures!!
        // With textures off, a type that requires textures is skipped entirely, including its
        // collision flags.
        if (textures.value == 0 && locType.requiresTextures) {
            return
        }
        val locSizeZ: Int
        val locSizeX: Int
        // Rotations 1 and 3 are quarter turns, so the footprint's axes swap. For example, a type
        // with sizeX 2 and sizeY 3 at rotation 1 covers locSizeX 3 by locSizeZ 2, and at rotation
        // 0 or 2 it covers 2 by 3.
        when (rotation) {
            1, 3 -> {
                locSizeZ = locType.sizeX
                locSizeX = locType.sizeY
            }

            else -> {
                locSizeZ = locType.sizeY
                locSizeX = locType.sizeX
            }
        }
        val x2: Int
        val x1: Int
        // Picks two sample columns around the footprint's middle: floor and ceiling of half the
        // size past x. For size 3 at x 10 these are 11 and 12; for size 1 they are x and x+1. If
        // the footprint would pass the region's edge, x and x+1 are used instead.
        if (regionSizeX >= x + locSizeX) {
            x1 = (locSizeX shr 1) + x
            x2 = x + ((locSizeX + 1) shr 1)
        } else {
            x1 = x
            x2 = x + 1
        }
        val z2: Int
        val z1: Int
        // The same sampling on the Z axis, with the test written the other way round: the fallback
        // to z and z+1 applies when the footprint would pass regionSizeZ.
        if (regionSizeZ < locSizeZ + z) {
            z2 = z + 1
            z1 = z
        } else {
            z2 = ((locSizeZ + 1) shr 1) + z
            z1 = (locSizeZ shr 1) + z
        }
        val ground = Scene.grounds!![plane]!!
        // Averages the four sampled ground heights; shr 2 divides by four and rounds toward
        // negative infinity. For example, heights 0, -40, -80 and -120 sum to -240, which gives
        // -60.
        val averageHeight = (ground.getHeight(z1, x1) + ground.getHeight(z1, x2) + ground.getHeight(
            z2,
            x1
        ) + ground.getHeight(z2, x2)) shr 2
        // Scene units are 512 per tile (shl 9), and size shl 8 adds half the footprint, so the
        // entity sits at the footprint's centre. For example, x 10 with locSizeX 2 gives 5120 +
        // 512 = 5632, the boundary between tiles 10 and 11.
        val sceneX = (x.shl(9) + (locSizeX.shl(8)))
        val sceneZ = (locSizeZ.shl(8) + (z.shl(9)))
        // Shading is applied only when low-detail shadows are on, the region is not underwater,
        // and the type has delayShading set. Only the Static constructors receive this flag.
        val applyShading = lowDetailShadows && !underwater && locType.delayShading
        // Runs before the shape dispatch and before the ground-decoration test, so a sound-bearing
        // loc gets its ambient sound even when its shape adds nothing or its ground decoration is
        // hidden.
        if (locType.hasSounds()) {
            AmbientSound.createAmbientSoundEffect(null, minLevel, z, x, null, locType, rotation)
        }
        // A loc counts as stationary only when the caller gave no sequence and the type lacks
        // every kind of animation data checked here. Any one of them forces the Dynamic variant.
        val stationary = sequenceId == -1 && locType.animationId == -1 && locType.animations == null &&
                locType.alternativeIds == null && !locType.hasAnimation
        var staticLocation: StaticLocation? = null
        val positionEntity: AbstractInteractiveEntity
        val shadowIntensity: Int
        when (shape) {
            // This visibility test is repeated in areMapLocTypesLoaded and must stay the same
            // there, or loading would wait for types that are never shown, or skip types that are.
            // The branch returns at the end, so ground decoration never reaches the interactive
            // collision flags.
            22 -> {
                val groundDecor = GamePreferences.uid!!.groundDecor!!
                if (groundDecor.value != 0 || locType.hasActions != 0 || locType.blocksMovement == 1 || locType.forceDisplayDecoration) {
                    val groundDecoration: GroundDecor
                    if (stationary) {
                        // The Static variant gets applyShading and may have a hard shadow added.
                        // The Dynamic variant instead receives the sequenceId.
                        val staticGroundDecor = StaticGroundDecor(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            rotation,
                            applyShading
                        )
                        groundDecoration = staticGroundDecor
                        if (staticGroundDecor.hardShadow()) {
                            staticGroundDecor.addShadow(toolkit)
                        }
                    } else {
                        groundDecoration = DynamicGroundDecor(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            rotation,
                            sequenceId
                        )
                    }
                    Scene.setGroundDecoration(minLevel, x, z, groundDecoration)
                    // Only blocksMovement == 1 flags floor decoration here, while the other shapes
                    // test for any nonzero value. removeGameObject uses the same == 1 test when it
                    // unflags.
                    if (locType.blocksMovement == 1 && collisionMap != null) {
                        collisionMap.flagFloorDecoration(z, x)
                    }
                }
                return
            }

            // Shapes 10 and 11 are interactive objects that cover the whole rotated footprint,
            // from x to x + locSizeX - 1 and from z to z + locSizeZ - 1.
            10, 11 -> {
                // The static variant supplies its own shadowValue. The dynamic variant uses a
                // fixed intensity of 15.
                shadowIntensity = if (stationary) {
                    staticLocation = StaticLocation(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        x,
                        locSizeX + x - 1,
                        z,
                        locSizeZ + z - 1,
                        shape,
                        rotation,
                        applyShading
                    )
                    positionEntity = staticLocation
                    staticLocation.shadowValue()
                } else {
                    positionEntity = DynamicLocation(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        x,
                        locSizeX + x - 1,
                        z,
                        z + locSizeZ - 1,
                        shape,
                        rotation,
                        sequenceId
                    )
                    15
                }
                // The hard shadow and the static ground shadow are added only when Scene accepted
                // the interactive. The collision flags below are set either way.
                if (Scene.addInteractive(positionEntity, false)) {
                    if (staticLocation != null && staticLocation.hardShadow()) {
                        staticLocation.addShadow(toolkit)
                    }
                    if (locType.staticShadow && lowDetailShadows) {
                        // The intensity is capped at 30. Both loops are inclusive, so they cover
                        // (locSizeX+1) × (locSizeZ+1) positions; a 2x2 loc touches 9 of them.
                        val shadowValue = min(shadowIntensity, 30)
                        for (tileOffsetX in 0..locSizeX) {
                            for (i in 0..locSizeZ) {
                                ground.ka(tileOffsetX + x, z + i, shadowValue)
                            }
                        }
                    }
                }
                // Collision is flagged whether or not addInteractive returned true.
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBlockedObject(
                        !locType.ignoreClipOnAltRoute,
                        locSizeX,
                        z,
                        x,
                        locType.blocksProjectiles,
                        locSizeZ
                    )
                }
            }

            in 12..17, in 18..21 -> {
                // Shapes 12 to 21 take this branch. Unlike shapes 10 and 11, the static hard
                // shadow is added before the entity is registered, and the result of
                // addInteractive is ignored.
                if (stationary) {
                    val location = StaticLocation(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        x,
                        locSizeX + x - 1,
                        z,
                        z + locSizeZ - 1,
                        shape,
                        rotation,
                        applyShading
                    )
                    positionEntity = location
                    if (location.hardShadow()) {
                        location.addShadow(toolkit)
                    }
                } else {
                    positionEntity = DynamicLocation(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        x,
                        x + locSizeX - 1,
                        z,
                        z + locSizeZ - 1,
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addInteractive(positionEntity, false)
                // Sets bit 4 in occluderFlags only for shapes 12 and 14 to 17, on levels above 0,
                // with occlusion enabled. calculateVisibility later merges runs of these bits into
                // ground culling clusters and then sets occluderFlags to null, so all addObject
                // calls must come before it.
                if (lowDetailShadows && !underwater && shape >= 12 && shape <= 17 && shape != 13 && minLevel > 0 && locType.occlusionMode != 0) {
                    occluderFlags!![minLevel]!![x]!![z] = (occluderFlags!![minLevel]!![x]!![z].toInt() or 4).toByte()
                }
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBlockedObject(
                        !locType.ignoreClipOnAltRoute,
                        locSizeX,
                        z,
                        x,
                        locType.blocksProjectiles,
                        locSizeZ
                    )
                }
            }

            // Shape 0 is a single straight wall. Its occluder height is taken from the built
            // entity, so the wall must exist before culling is registered.
            0 -> {
                val occlusionMode: Int = locType.occlusionMode
                val wall: Wall = if (stationary) {
                    val staticWall =
                        StaticWall(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            shape,
                            rotation,
                            applyShading
                        )
                    if (staticWall.hardShadow()) {
                        staticWall.addShadow(toolkit)
                    }
                    staticWall
                } else {
                    DynamicWall(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addWall(minLevel, x, z, wall, null)
                val cullY = occluderHeight(locType, wall)
                // For each rotation, the two ground positions touched when staticShadow applies
                // and the culling edge differ. Rotation 0 uses the x edge with flag 1, 1 uses z+1
                // with flag 2 and negated cullXZ, 2 uses x+1 with flag 1 and negated cullXZ, and 3
                // uses z with flag 2. removeGameObject removes clusters at the same positions.
                when (rotation) {
                    0 -> {
                        if (lowDetailShadows && locType.staticShadow) {
                            ground.ka(x, z, 50)
                            ground.ka(x, z + 1, 50)
                        }
                        if (occlusionMode == 1 && !underwater) {
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z, minLevel, 1)
                        }
                    }

                    1 -> {
                        if (lowDetailShadows && locType.staticShadow) {
                            ground.ka(x, z + 1, 50)
                            ground.ka(x + 1, z + 1, 50)
                        }
                        if (occlusionMode == 1 && !underwater) {
                            Culling.addWallCulling(x, -locType.cullXZ, cullY, z + 1, minLevel, 2)
                        }
                    }

                    2 -> {
                        if (lowDetailShadows && locType.staticShadow) {
                            ground.ka(x + 1, z, 50)
                            ground.ka(x + 1, z + 1, 50)
                        }
                        if (occlusionMode == 1 && !underwater) {
                            Culling.addWallCulling(x + 1, -locType.cullXZ, cullY, z, minLevel, 1)
                        }
                    }

                    3 -> {
                        if (lowDetailShadows && locType.staticShadow) {
                            ground.ka(x, z, 50)
                            ground.ka(x + 1, z, 50)
                        }
                        if (occlusionMode == 1 && !underwater) {
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z, minLevel, 2)
                        }
                    }
                }
                // Boundary flags carry the shape and rotation, so CollisionMap can tell which edge
                // of the tile is blocked.
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBoundary(
                        z,
                        x,
                        shape,
                        rotation,
                        !locType.ignoreClipOnAltRoute,
                        locType.blocksProjectiles
                    )
                }
                // Values of decorDisplacement other than 64 move the wall decoration already on
                // this tile through Scene.offsetWallDecoration.
                if (locType.decorDisplacement != 64) {
                    Scene.offsetWallDecoration(minLevel, x, z, locType.decorDisplacement)
                }
            }

            // Shape 1 adds one wall with a single rotation-dependent ground shadow position and no
            // culling edge or decoration offset. Shape 3 below follows the same steps.
            1 -> {
                val wall: Wall = if (stationary) {
                    val staticWall =
                        StaticWall(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            shape,
                            rotation,
                            applyShading
                        )
                    if (staticWall.hardShadow()) {
                        staticWall.addShadow(toolkit)
                    }
                    staticWall
                } else {
                    DynamicWall(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addWall(minLevel, x, z, wall, null)
                if (locType.staticShadow && lowDetailShadows) {
                    when (rotation) {
                        0 -> ground.ka(x, z + 1, 50)
                        1 -> ground.ka(x + 1, z + 1, 50)
                        2 -> ground.ka(x + 1, z, 50)
                        3 -> ground.ka(x, z, 50)
                    }
                }
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBoundary(
                        z,
                        x,
                        shape,
                        rotation,
                        !locType.ignoreClipOnAltRoute,
                        locType.blocksProjectiles
                    )
                }
            }

            // Shape 2 builds two walls from one placement: one at rotation + 4 and one at the next
            // quarter turn. For example, rotation 3 gives 7 and 0. The rotation + 4 wall is always
            // passed to Scene as the first wall.
            2 -> {
                val wall: Wall
                val wall1: Wall
                val nextRotation = (rotation + 1) and 3
                if (stationary) {
                    val staticWall =
                        StaticWall(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            shape,
                            rotation + 4,
                            applyShading
                        )
                    val staticWall1 =
                        StaticWall(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            shape,
                            nextRotation,
                            applyShading
                        )
                    if (staticWall.hardShadow()) {
                        staticWall.addShadow(toolkit)
                    }
                    wall = staticWall1
                    wall1 = staticWall
                    if (staticWall1.hardShadow()) {
                        staticWall1.addShadow(toolkit)
                    }
                } else {
                    wall1 = DynamicWall(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        shape,
                        rotation + 4,
                        sequenceId
                    )
                    wall = DynamicWall(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        shape,
                        nextRotation,
                        sequenceId
                    )
                }
                Scene.addWall(minLevel, x, z, wall1, wall)
                // Both walls feed the occluder height, so the taller of the two models sets it,
                // capped by the type's cullY.
                val cullY = occluderHeight(locType, wall1, wall)
                if (locType.occlusionMode == 1 && !underwater) {
                    // Each rotation registers two culling edges, one with flag 1 and one with flag
                    // 2. Which x or z+1 offsets are used depends on the rotation.
                    when (rotation) {
                        0 -> {
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z, minLevel, 1)
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z + 1, minLevel, 2)
                        }

                        1 -> {
                            Culling.addWallCulling(x + 1, locType.cullXZ, cullY, z, minLevel, 1)
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z + 1, minLevel, 2)
                        }

                        2 -> {
                            Culling.addWallCulling(x + 1, locType.cullXZ, cullY, z, minLevel, 1)
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z, minLevel, 2)
                        }

                        3 -> {
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z, minLevel, 1)
                            Culling.addWallCulling(x, locType.cullXZ, cullY, z, minLevel, 2)
                        }
                    }
                }
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBoundary(
                        z,
                        x,
                        shape,
                        rotation,
                        !locType.ignoreClipOnAltRoute,
                        locType.blocksProjectiles
                    )
                }
                if (locType.decorDisplacement != 64) {
                    Scene.offsetWallDecoration(minLevel, x, z, locType.decorDisplacement)
                }
            }

            // Same steps as shape 1, including the single shadow position chosen by rotation.
            3 -> {
                val wall: Wall = if (stationary) {
                    val staticWall =
                        StaticWall(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            shape,
                            rotation,
                            applyShading
                        )
                    if (staticWall.hardShadow()) {
                        staticWall.addShadow(toolkit)
                    }
                    staticWall
                } else {
                    DynamicWall(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addWall(minLevel, x, z, wall, null)
                if (locType.staticShadow && lowDetailShadows) {
                    when (rotation) {
                        0 -> ground.ka(x, z + 1, 50)
                        1 -> ground.ka(x + 1, z + 1, 50)
                        2 -> ground.ka(x + 1, z, 50)
                        3 -> ground.ka(x, z, 50)
                    }
                }
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBoundary(
                        z,
                        x,
                        shape,
                        rotation,
                        !locType.ignoreClipOnAltRoute,
                        locType.blocksProjectiles
                    )
                }
            }

            // Shape 9 is a diagonal interactive. Its culling edge uses cullXZ 0, with flag 8 for
            // even rotations and 16 for odd ones; removeGameObject removes the same flag.
            9 -> {
                if (stationary) {
                    val location =
                        StaticLocation(
                            toolkit,
                            locType,
                            minLevel,
                            plane,
                            sceneX,
                            averageHeight,
                            sceneZ,
                            underwater,
                            x,
                            x,
                            z,
                            z,
                            shape,
                            rotation,
                            applyShading
                        )
                    if (location.hardShadow()) {
                        location.addShadow(toolkit)
                    }
                    positionEntity = location
                } else {
                    positionEntity = DynamicLocation(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        x,
                        x + locSizeX - 1,
                        z,
                        z + locSizeZ - 1,
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addInteractive(positionEntity, false)
                if (locType.occlusionMode == 1 && !underwater) {
                    // Both 8 and 16 fit in a byte, so the toByte().toInt() conversion leaves them
                    // unchanged.
                    val cullFlags = if ((rotation and 1) == 0) 8 else 16
                    Culling.addWallCulling(
                        x,
                        0,
                        occluderHeight(locType, positionEntity),
                        z,
                        minLevel,
                        cullFlags.toByte().toInt()
                    )
                }
                if (locType.blocksMovement != 0 && collisionMap != null) {
                    collisionMap.flagBlockedObject(
                        !locType.ignoreClipOnAltRoute,
                        locSizeX,
                        z,
                        x,
                        locType.blocksProjectiles,
                        locSizeZ
                    )
                }
                if (locType.decorDisplacement != 64) {
                    Scene.offsetWallDecoration(minLevel, x, z, locType.decorDisplacement)
                }
            }

            // Shape 4 is wall decoration without offset; both offset arguments are 0.
            4 -> {
                val wallDecor: WallDecor = if (stationary) {
                    val staticWallDecor = StaticWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        0,
                        0,
                        shape,
                        rotation,
                    )
                    if (staticWallDecor.hardShadow()) {
                        staticWallDecor.addShadow(toolkit)
                    }
                    staticWallDecor
                } else {
                    DynamicWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        0,
                        0,
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addWallDecoration(minLevel, x, z, wallDecor, null)
            }

            // Shape 5 pushes the decoration away from the wall. The distance is 65 by default, or
            // the existing wall's decorDisplacement + 1, and it is scaled by WALL_DECOR_OFFSET_X
            // and _Z for the rotation. For example, rotation 2 over a wall with displacement 16
            // gives an offset of (-17, 0).
            5 -> {
                var displacement = 65
                // The wall must already be in the Scene for its displacement to count. With no
                // wall, or with a wall added later, the default of 65 is used.
                val gameObject = (Scene.getWall(minLevel, x, z) as GameObject?)
                if (gameObject != null) {
                    displacement = TypeLists.LOC!!.list(gameObject.id).decorDisplacement + 1
                }
                val wallDecor: WallDecor = if (stationary) {
                    val staticWallDecor = StaticWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        displacement * WALL_DECOR_OFFSET_X[rotation],
                        WALL_DECOR_OFFSET_Z[rotation] * displacement,
                        shape,
                        rotation,
                    )
                    if (staticWallDecor.hardShadow()) {
                        staticWallDecor.addShadow(toolkit)
                    }
                    staticWallDecor
                } else {
                    DynamicWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        WALL_DECOR_OFFSET_X[rotation] * displacement,
                        displacement * WALL_DECOR_OFFSET_Z[rotation],
                        shape,
                        rotation,
                        sequenceId
                    )
                }
                Scene.addWallDecoration(minLevel, x, z, wallDecor, null)
            }

            // Shape 6 is diagonal wall decoration. The distance is 33 by default, or half the
            // wall's displacement (integer division) plus 1, scaled by the diagonal tables. For
            // example, displacement 16 gives 9, and rotation 1 then gives (-9, -9). The model
            // rotation is rotation + 4.
            6 -> {
                var diagonalDisplacement = 33
                val gameObject = (Scene.getWall(minLevel, x, z) as GameObject?)
                if (gameObject != null) {
                    diagonalDisplacement = TypeLists.LOC!!.list(gameObject.id).decorDisplacement / 2 + 1
                }
                val wallDecor: WallDecor = if (stationary) {
                    val staticWallDecor = StaticWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        diagonalDisplacement * DIAGONAL_WALL_DECOR_OFFSET_X[rotation],
                        DIAGONAL_WALL_DECOR_OFFSET_Z[rotation] * diagonalDisplacement,
                        shape,
                        rotation + 4,
                    )
                    if (staticWallDecor.hardShadow()) {
                        staticWallDecor.addShadow(toolkit)
                    }
                    staticWallDecor
                } else {
                    DynamicWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        DIAGONAL_WALL_DECOR_OFFSET_X[rotation] * diagonalDisplacement,
                        diagonalDisplacement * DIAGONAL_WALL_DECOR_OFFSET_Z[rotation],
                        shape,
                        rotation + 4,
                        sequenceId
                    )
                }
                Scene.addWallDecoration(minLevel, x, z, wallDecor, null)
            }

            // Shape 7 faces the opposite diagonal: (rotation + 2) and 3, plus 4, with no offset.
            // For example, rotation 3 gives 1, so the model rotation is 5.
            7 -> {
                val wallDecor: WallDecor
                val oppositeRotation = (rotation + 2) and 3
                if (stationary) {
                    val staticWallDecor = StaticWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        0,
                        0,
                        shape,
                        oppositeRotation + 4,
                    )
                    if (staticWallDecor.hardShadow()) {
                        staticWallDecor.addShadow(toolkit)
                    }
                    wallDecor = staticWallDecor
                } else {
                    wallDecor = DynamicWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        0,
                        0,
                        shape,
                        oppositeRotation + 4,
                        sequenceId
                    )
                }
                Scene.addWallDecoration(minLevel, x, z, wallDecor, null)
            }

            // Shape 8 combines shapes 6 and 7: an offset decoration at rotation + 4 and an
            // unshifted one at the opposite diagonal. Both are registered on the same tile in one
            // call.
            8 -> {
                val wallDecor: WallDecor
                val oppositeWallDecor: WallDecor
                val oppositeRotation = (rotation + 2) and 3
                var diagonalDisplacement = 33
                val gameObject = Scene.getWall(minLevel, x, z) as GameObject?
                if (gameObject != null) {
                    diagonalDisplacement = TypeLists.LOC!!.list(gameObject.id).decorDisplacement / 2 + 1
                }
                if (stationary) {
                    val staticWallDecor = StaticWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        diagonalDisplacement * DIAGONAL_WALL_DECOR_OFFSET_X[rotation],
                        DIAGONAL_WALL_DECOR_OFFSET_Z[rotation] * diagonalDisplacement,
                        shape,
                        rotation + 4,
                    )
                    val oppositeStaticWallDecor = StaticWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        0,
                        0,
                        shape,
                        oppositeRotation + 4,
                    )
                    wallDecor = staticWallDecor
                    oppositeWallDecor = oppositeStaticWallDecor
                    if (staticWallDecor.hardShadow()) {
                        staticWallDecor.addShadow(toolkit)
                    }
                    if (oppositeStaticWallDecor.hardShadow()) {
                        oppositeStaticWallDecor.addShadow(toolkit)
                    }
                } else {
                    wallDecor = DynamicWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        diagonalDisplacement * DIAGONAL_WALL_DECOR_OFFSET_X[rotation],
                        diagonalDisplacement * DIAGONAL_WALL_DECOR_OFFSET_Z[rotation],
                        shape,
                        rotation + 4,
                        sequenceId
                    )
                    oppositeWallDecor = DynamicWallDecor(
                        toolkit,
                        locType,
                        minLevel,
                        plane,
                        sceneX,
                        averageHeight,
                        sceneZ,
                        underwater,
                        0,
                        0,
                        shape,
                        oppositeRotation + 4,
                        sequenceId
                    )
                }
                Scene.addWallDecoration(minLevel, x, z, wallDecor, oppositeWallDecor)
            }

            else -> {
                // Shapes outside the handled set add nothing. The ambient sound above may already
                // have been created.
                return
            }
        }
    }

    /**
     * Takes the highest model top among the given entities as -modelMinY, treating null as 0. It
     * uses that height only if it lies strictly between 0 and the type's cullY; otherwise it uses
     * cullY. With cullY 400: modelMinY -300 gives 300, -500 gives 400, and 0 gives 400.
     */
    private fun occluderHeight(locType: LocType, vararg walls: Entity?): Int {
        var height = 0

        walls.forEach {
            val top = -(it?.modelMinY ?: 0)
            if (top > height) {
                height = top
            }
        }

        return if (height > 0 && height < locType.cullY) {
            height
        } else {
            locType.cullY
        }
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "b",
        descriptor = "(IIIII)Lclient!se;"
    )
    /**
     * Maps a layer number to the Scene slot it reads: 0 wall, 1 wall decoration, 2 the first
     * interactive of class GameObject, 3 ground decoration. Any other layer returns null. The
     * parameters come in (layer, z, x, level) order, while the Scene getters take (level, x, z).
     */
    private fun getGameObject(
        @OriginalArg(0) layer: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) x: Int,
        @OriginalArg(3) level: Int,
    ): GameObject? {
        var location: GameObject? = null
        if (layer == 0) {
            location = Scene.getWall(level, x, z) as GameObject?
        }
        if (layer == 1) {
            location = Scene.getWallDecoration(level, x, z) as GameObject?
        }
        if (layer == 2) {
            location = Scene.getInteractiveOfType(
                level,
                x,
                z,
                GameObject::class.jClass
            ) as GameObject?
        }
        if (layer == 3) {
            location = Scene.getGroundDecoration(level, x, z) as GameObject?
        }
        return location
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "(ILclient!ha;Lclient!cea;[IIB)V"
    )
    /**
     * Reads the opcode stream that follows a map square's tile data, until the buffer ends. Opcode
     * 0 sets an environment, 1 reads point lights, 2 reads HDR settings, 128 reads skybox values
     * and 129 reads camera-height grids for four levels; any other opcode throws
     * IllegalStateException. After the loop the environment is given to the square's chunks, and
     * if no 129 record appeared, part of any existing camera-height data is zeroed.
     */
    fun decodeEffectsClient(
        @OriginalArg(0) regionStartZ: Int,
        @OriginalArg(1) toolkit: Toolkit?,
        @OriginalArg(2) packet: Packet?,
        @OriginalArg(3) skyboxData: IntArray?,
        @OriginalArg(4) regionStartX: Int,
    ) {
        // Underwater regions read nothing here, so the packet position stays where tile decoding
        // left it.
        if (underwater) {
            return
        }
        var lightingDecoded = false
        var environment: Environment? = null
        // Resets the skybox marker. The caller then sees -1 unless this square has its own 128
        // record.
        skyboxData?.set(0, -1)
        while (true) {
            // decodeMapTilesClient passes the same Packet that decodeTilesClient has just read, so
            // this loop starts where tile data ended and runs to the end of the buffer.
            if (packet!!.buffer!!.size <= packet.currentPosition) {
                break
            }
            when (packet.readUByte()) {
                // A later opcode 0 replaces the whole environment, including any HDR data decoded
                // into the earlier one.
                0 -> environment = Environment(packet)

                1 -> {
                    val lightCount = packet.readUByte()
                    if (lightCount > 0) {
                        repeat(lightCount) {
                            val staticPointLight = StaticPointLight(toolkit, packet, 2)
                            // Type 31 lights carry an extra unsigned short naming a LIGHT type. It
                            // is read before the toolkit check, so the stream stays aligned even
                            // when lights are discarded.
                            if (staticPointLight.type == 31) {
                                val lightType = TypeLists.LIGHT!!.list(packet.readUShort())!!
                                staticPointLight.setType(
                                    lightType.surrounding,
                                    lightType.duration,
                                    lightType.effect,
                                    lightType.ticker
                                )
                            }
                            // toolkit must be non-null whenever the square has lights. With
                            // maxLights 0, each light is decoded and then dropped.
                            if (toolkit!!.maxLights > 0) {
                                val pointLight = staticPointLight.pointLight!!
                                // Light positions in the record are relative to the square, in
                                // 512-unit tiles. For example, regionStartX 40 with x 1300 gives
                                // 20480 + 1300 = 21780, which is tile 42.
                                val lightX = (regionStartX shl 9) + pointLight.x
                                val lightZ = pointLight.z + (regionStartZ shl 9)
                                val lightTileX = lightX shr 9
                                val lightTileZ = lightZ shr 9
                                // Lights whose tile falls outside the scene are dropped. Kept
                                // lights get a height equal to their level's tile height minus
                                // their own y, and are then added to the tile grids.
                                if (lightTileX >= 0 && (lightTileZ >= 0) && regionSizeX > lightTileX && regionSizeZ > lightTileZ) {
                                    pointLight.setPosition(
                                        lightX,
                                        lightZ,
                                        tileHeights!![staticPointLight.level]!![lightTileX]!![lightTileZ] - pointLight.y
                                    )
                                    addPointLight(staticPointLight)
                                }
                            }
                        }
                    }
                }

                // HDR data goes into the current environment, or into a default Environment
                // created for it. This makes opcode order matter: 0 after 2 discards the HDR.
                2 -> {
                    if (environment == null) {
                        environment = Environment()
                    }
                    environment.decodeHdr(packet)
                }

                128 -> {
                    // A skybox record is 10 bytes: an unsigned short, three signed shorts and an
                    // unsigned short. With no array supplied they are skipped.
                    if (skyboxData == null) {
                        packet.currentPosition += 10
                    } else {
                        skyboxData[0] = packet.readUShort()
                        skyboxData[1] = packet.readShort().toInt()
                        skyboxData[2] = packet.readShort().toInt()
                        skyboxData[3] = packet.readShort().toInt()
                        skyboxData[4] = packet.readUShort()
                    }
                }

                // cameraHeights is created lazily as four null levels. Each level then has one
                // control byte: 0 clears the square (only if that level already exists), 1 reads
                // 256 signed bytes, 2 copies the level below. Any other value reads nothing more
                // for that level.
                129 -> {
                    if (cameraHeights == null) {
                        cameraHeights = arrayOfNulls(4)
                    }
                    repeat(4) { level ->
                        val lightingDecodeType = packet.readByte().toInt()
                        // The square's 64x64 span is clamped to the range 0 to regionSize on each
                        // axis before zeroing.
                        if (lightingDecodeType == 0 && cameraHeights!![level] != null) {
                            var tileX = regionStartX
                            var endX = regionStartX + 64
                            var tileZ = regionStartZ
                            when {
                                regionStartZ < 0 -> tileZ = 0
                                regionStartZ >= regionSizeZ -> tileZ = regionSizeZ
                            }
                            when {
                                regionStartX < 0 -> tileX = 0
                                regionStartX >= regionSizeX -> tileX = regionSizeX
                            }
                            var endZ = regionStartZ + 64
                            when {
                                endX < 0 -> endX = 0
                                endX >= regionSizeX -> endX = regionSizeX
                            }
                            when {
                                endZ < 0 -> endZ = 0
                                endZ >= regionSizeZ -> endZ = regionSizeZ
                            }
                            while (tileX < endX) {
                                while (endZ > tileZ) {
                                    cameraHeights!![level]!![tileX]!![tileZ] = 0
                                    tileZ++
                                }
                                tileX++
                            }
                        } else if (lightingDecodeType == 1) {
                            if (cameraHeights!![level] == null) {
                                // Each level grid is regionSizeX+1 by regionSizeZ+1 entries.
                                cameraHeights!![level] = Array(regionSizeX + 1) { ByteArray(regionSizeZ + 1) }
                            }
                            // Reads 16x16 bytes, and each byte fills a 4x4 block of tiles. For
                            // example, block (8, 12) with regionStart (64, 0) covers x 72 to 75
                            // and z 12 to 15. Out-of-scene tiles are skipped, but their bytes are
                            // still consumed.
                            for (treatedBlockStartX in 0 until 64 step 4) {
                                for (treatedBlockStartZ in 0 until 64 step 4) {
                                    val lightIntensity = packet.readByte().toInt()
                                    for (tileX in (treatedBlockStartX + regionStartX until (treatedBlockStartX + regionStartX + 4))) {
                                        for (tileZ in (regionStartZ + treatedBlockStartZ until (regionStartZ + treatedBlockStartZ + 4))) {
                                            if (tileX >= 0 && tileX < regionSizeX && tileZ >= 0 && tileZ < regionSizeZ) {
                                                cameraHeights!![level]!![tileX]!![tileZ] = lightIntensity.toByte()
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (lightingDecodeType == 2) {
                            if (cameraHeights!![level] == null) {
                                cameraHeights!![level] = Array(regionSizeX + 1) { ByteArray(regionSizeZ + 1) }
                            }
                            // Level 0 has no level below to copy from, so only its array is
                            // allocated.
                            if (level > 0) {
                                var tileX = regionStartX
                                var endX = regionStartX + 64
                                var tileZ = regionStartZ
                                when {
                                    endX < 0 -> endX = 0
                                    regionSizeX <= endX -> endX = regionSizeX
                                }
                                when {
                                    regionStartZ < 0 -> tileZ = 0
                                    regionSizeZ <= regionStartZ -> tileZ = regionSizeZ
                                }
                                var endZ = regionStartZ + 64
                                when {
                                    regionStartX < 0 -> tileX = 0
                                    regionStartX >= regionSizeX -> tileX = regionSizeX
                                }
                                when {
                                    endZ < 0 -> endZ = 0
                                    endZ >= regionSizeZ -> endZ = regionSizeZ
                                }
                                while (tileX < endX) {
                                    while (tileZ < endZ) {
                                        cameraHeights!![level]!![tileX]!![tileZ] =
                                            cameraHeights!![level - 1]!![tileX]!![tileZ]
                                        tileZ++
                                    }
                                    tileX++
                                }
                            }
                        }
                    }
                    // Marks that this square supplied camera-height data, which skips the zeroing
                    // after the loop.
                    lightingDecoded = true
                }

                else -> throw IllegalStateException("")
            }
        }
        // Assigns the environment to each in-scene 8-tile chunk of the square, an 8x8 grid of
        // chunks. For example, regionStartX -16 gives chunkX -2 to 5, and only 0 to 5 are kept.
        if (environment != null) {
            repeat(8) { chunkOffsetX ->
                repeat(8) { chunkOffsetZ ->
                    val chunkX = chunkOffsetX + (regionStartX shr 3)
                    val chunkZ = (regionStartZ shr 3) + chunkOffsetZ
                    if (chunkX in (0 until (regionSizeX shr 3)) && chunkZ >= 0 && chunkZ < (regionSizeZ shr 3)) {
                        EnvironmentManager.addChunkEnvironment(environment, chunkX, chunkZ)
                    }
                }
            }
        }
        // Runs only when this square had no 129 record but an earlier square allocated
        // cameraHeights. It zeroes entries at (regionStart shr 2) plus 0 to 15 on each axis,
        // bounded to 0 to 25.
        if (!lightingDecoded && cameraHeights != null) {
            repeat(4) { level ->
                if (cameraHeights!![level] != null) {
                    repeat(16) { cellOffsetX ->
                        repeat(16) { cellOffsetZ ->
                            val cellX = (regionStartX shr 2) + cellOffsetX
                            val cellZ = cellOffsetZ + (regionStartZ shr 2)
                            if (cellX >= 0 && cellX < 26 && cellZ >= 0 && cellZ < 26) {
                                cameraHeights!![level]!![cellX]!![cellZ] = 0
                            }
                        }
                    }
                }
            }
        }
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "(II[BIILclient!ha;III[Lclient!fe;I)V"
    )
    /**
     * Rebuilds one destination chunk from a full loc-map archive. Only placements on sourceLevel
     * inside the 8x8 source chunk starting at (mapX, mapZ) are kept, rotated by the chunk
     * rotation, and placed at (sceneX, sceneZ) on level.
     */
    fun decodeLocMapServer(
        @OriginalArg(0) mapX: Int,
        @OriginalArg(1) rotation: Int,
        @OriginalArg(2) src: ByteArray?,
        @OriginalArg(3) sourceLevel: Int,
        @OriginalArg(4) mapZ: Int,
        @OriginalArg(5) toolkit: Toolkit?,
        @OriginalArg(6) sceneZ: Int,
        @OriginalArg(7) sceneX: Int,
        @OriginalArg(9) collisionMaps: Array<CollisionMap?>?,
        @OriginalArg(10) level: Int,
    ) {
        val packet = Packet(src)
        // Ids are delta coded from -1, and a delta of 0 ends the archive. For example, deltas 5
        // then 3 give ids 4 and 7.
        var id = -1

        while (true) {
            val idDelta = packet.readSum()
            if (idDelta == 0) {
                break
            }
            id += idDelta
            // Positions restart at 0 for each id. Each delta minus 1 is added, and 0 ends the
            // list. Bits 0 to 5 hold z, bits 6 to 11 hold x and the bits above hold the level. For
            // example, deltas 1 then 66 give positions 0 and 65, and 65 is z 1, x 1, level 0.
            var bitpackedPosition = 0

            while (true) {
                val positionDelta = packet.readUSmart()
                if (positionDelta == 0) {
                    break
                }
                bitpackedPosition += positionDelta - 1
                val tileZ = bitpackedPosition and 63
                val tileX = bitpackedPosition shr 6 and 63
                val tileLevel = bitpackedPosition shr 12
                // The upper six bits are the shape and the low two bits the rotation. For example,
                // 41 gives shape 10 and rotation 1.
                val bitpackedDescription = packet.readUByte()
                val shape = bitpackedDescription shr 2
                val locRotation = bitpackedDescription and 3
                // The shape byte is read before this filter, so skipped placements still advance
                // the stream correctly.
                if (sourceLevel == tileLevel && tileX >= mapX && tileX < mapX + 8 && tileZ in mapZ..<mapZ + 8) {
                    val locType = TypeLists.LOC!!.list(id)
                    // The offset inside the 8x8 chunk depends on the loc's size, its own rotation
                    // and the chunk rotation, so a multi-tile loc stays covering the same tiles
                    // after the chunk turns.
                    val locX = sceneX + ZoneLocRotation.localOffsetX(
                        tileZ and 7,
                        tileX and 7,
                        rotation,
                        locType.sizeY,
                        locType.sizeX,
                        locRotation
                    )
                    val locZ = sceneZ + ZoneLocRotation.localOffsetZ(
                        tileX and 7,
                        locType.sizeY,
                        locRotation,
                        locType.sizeX,
                        tileZ and 7,
                        rotation
                    )
                    // Locs on the outermost ring of scene tiles (index 0 or size-1) are not
                    // placed.
                    if (locX > 0 && locZ > 0 && locX < regionSizeX - 1 && regionSizeZ - 1 > locZ) {
                        var collisionMap: CollisionMap? = null
                        if (!underwater) {
                            var clipLevel = level
                            // Bit 2 of the level-1 tile mask marks tiles that calculateVisibility
                            // links to the level below. For such tiles, collision goes to the map
                            // one level down. On level 0 this gives -1, so no collision map is
                            // used.
                            if (SettingsBits.tileFunctionMasks!![1]!![locX]!![locZ].toInt() and 2 == 2) {
                                clipLevel = level - 1
                            }
                            if (clipLevel >= 0) {
                                collisionMap = collisionMaps!![clipLevel]
                            }
                        }
                        // The final rotation combines the chunk rotation and the loc's own
                        // rotation modulo 4; for example, 3 + 2 gives 1. No sequence is passed.
                        addObject(
                            locX,
                            level,
                            id,
                            toolkit,
                            level,
                            shape,
                            locZ,
                            -1,
                            rotation + locRotation and 3,
                            collisionMap
                        )
                    }
                }
            }
        }
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "(Lclient!fe;IILclient!ha;IIB)V"
    )
    /**
     * Undoes addObject for the object in one layer of one tile, and does nothing if the layer is
     * empty. It unlinks the ambient sound, removes the hard shadow, removes the entity, clears
     * collision flags and removes matching culling clusters. collisionMap must be non-null
     * whenever the type blocks movement, or the non-null assertions throw.
     */
    fun removeGameObject(
        @OriginalArg(0) collisionMap: CollisionMap?,
        @OriginalArg(1) layer: Int,
        @OriginalArg(2) level: Int,
        @OriginalArg(3) toolkit: Toolkit?,
        @OriginalArg(4) x: Int,
        @OriginalArg(5) z: Int,
    ) {
        val location = getGameObject(layer, z, x, level) ?: return
        val locType = TypeLists.LOC!!.list(location.id)
        val shape = location.shape
        val rotation = location.rotation
        if (locType.hasSounds()) {
            AmbientSound.unlinkLocSound(locType, x, z, level)
        }
        if (location.hardShadow()) {
            location.removeShadow(toolkit)
        }
        when (layer) {
            0 -> {
                Scene.removeWalls(level, x, z)
                if (locType.blocksMovement != 0) {
                    collisionMap!!.unflagBoundary(
                        locType.blocksProjectiles,
                        rotation,
                        x,
                        shape,
                        z,
                        !locType.ignoreClipOnAltRoute
                    )
                }
                if (locType.occlusionMode == 1) {
                    // Cluster positions follow the ones shape 0 used in addObject: rotation 0 at x
                    // with flag 1, 1 at z+1 with flag 2, 2 at x+1 with flag 1, 3 at z with flag 2.
                    when (rotation) {
                        0 -> Culling.removeCullingCluster(level, 1, z, x)
                        1 -> Culling.removeCullingCluster(level, 2, z + 1, x)
                        2 -> Culling.removeCullingCluster(level, 1, z, x + 1)
                        3 -> Culling.removeCullingCluster(level, 2, z, x)
                    }
                }
            }

            1 -> Scene.removeWallDecorations(level, x, z)
            2 -> {
                Scene.removeInteractiveOfType(level, x, z, GameObject::class.jClass)
                // Both sizes are checked against both axes, so unflagging happens only when the
                // footprint fits in either orientation. CollisionMap receives the unrotated sizes
                // together with the rotation.
                if (locType.blocksMovement != 0 && locType.sizeX + x < regionSizeX && z + locType.sizeX < regionSizeZ && locType.sizeY + x < regionSizeX && regionSizeZ > z + locType.sizeY) {
                    collisionMap!!.unflagBlockedObject(
                        rotation,
                        !locType.ignoreClipOnAltRoute,
                        locType.blocksProjectiles,
                        x,
                        z,
                        locType.sizeY,
                        locType.sizeX
                    )
                }
                // Shape 9 removes the same flag addObject registered: 16 for odd rotations and 8
                // for even ones.
                if (shape == 9) {
                    if ((rotation and 1) != 0) {
                        Culling.removeCullingCluster(level, 16, z, x)
                    } else {
                        Culling.removeCullingCluster(level, 8, z, x)
                    }
                }
            }

            3 -> {
                Scene.removeGroundDecoration(level, x, z)
                if (locType.blocksMovement == 1) {
                    collisionMap!!.unflagFloorDecoration(x, z)
                }
            }
        }
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "([B[Lclient!fe;ILclient!ha;II)V"
    )
    /**
     * Places every loc of one map square. offsetX and offsetZ are the square's corner in scene
     * tiles, which the caller computes as square coordinate × 64 minus the scene base. No chunk
     * rotation applies, so each loc keeps the rotation from its byte.
     */
    fun decodeLocMapClient(
        @OriginalArg(0) src: ByteArray?,
        @OriginalArg(1) collisionMaps: Array<CollisionMap?>?,
        @OriginalArg(2) offsetZ: Int,
        @OriginalArg(3) toolkit: Toolkit?,
        @OriginalArg(4) offsetX: Int,
    ) {
        val packet = Packet(src)
        var id = -1

        while (true) {
            val idDelta = packet.readSum()
            if (idDelta == 0) {
                break
            }
            id += idDelta
            var bitpackedPosition = 0

            while (true) {
                val positionDelta = packet.readUSmart()
                if (positionDelta == 0) {
                    break
                }
                bitpackedPosition += positionDelta - 1
                val localZ = bitpackedPosition and 63
                val localX = bitpackedPosition shr 6 and 63
                val level = bitpackedPosition shr 12
                val shapeAndRotation = packet.readUByte()
                val shape = shapeAndRotation shr 2
                val rotation = shapeAndRotation and 3
                val sceneX = offsetX + localX
                val sceneZ = offsetZ + localZ
                // Same border rule as the server decoder: locs on scene tile 0 or size-1 are
                // skipped.
                if (sceneX > 0 && sceneZ > 0 && regionSizeX - 1 > sceneX && sceneZ < regionSizeZ - 1) {
                    var collisionMap: CollisionMap? = null
                    if (!underwater) {
                        var clipLevel = level
                        // Same rule as the server decoder: a level-1 mask with bit 2 sends
                        // collision to the level below, and a result below 0 leaves no collision
                        // map.
                        if (SettingsBits.tileFunctionMasks!![1]!![sceneX]!![sceneZ].toInt() and 2 == 2) {
                            clipLevel--
                        }
                        if (clipLevel >= 0) {
                            collisionMap = collisionMaps!![clipLevel]
                        }
                    }
                    addObject(
                        sceneX,
                        level,
                        id,
                        toolkit,
                        level,
                        shape,
                        sceneZ,
                        -1,
                        rotation,
                        collisionMap
                    )
                }
            }
        }
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "(Lclient!cea;ZIIIIIILclient!ha;[II)V"
    )
    /**
     * The server counterpart of decodeEffectsClient, for one destination chunk. It reads the whole
     * square's effect stream but keeps lights and camera-height data only from the 8x8 source
     * chunk on sourceLevel, rotating them into the chunk at (sceneStartX, sceneStartZ). The
     * environment is applied to that single chunk.
     */
    fun decodeEffectsServer(
        @OriginalArg(0) packet: Packet?,
        @OriginalArg(2) sourceChunkZ: Int,
        @OriginalArg(3) sourceChunkX: Int,
        @OriginalArg(4) sceneStartX: Int,
        @OriginalArg(5) level: Int,
        @OriginalArg(6) rotation: Int,
        @OriginalArg(7) sceneStartZ: Int,
        @OriginalArg(8) toolkit: Toolkit?,
        @OriginalArg(9) skyboxData: IntArray?,
        @OriginalArg(10) sourceLevel: Int,
    ) {
        if (underwater) {
            return
        }
        var lightingDecoded = false
        var environment: Environment? = null
        skyboxData?.set(0, -1)
        // The low three bits of a chunk coordinate pick the chunk inside its square. For example,
        // sourceChunkX 405 gives 5, which is tile 40 of the square.
        val chunkStartTileX = (sourceChunkX and 7) * 8
        val chunkStartTileZ = (sourceChunkZ and 7) * 8
        while (true) {
            if (packet!!.buffer!!.size <= packet.currentPosition) {
                break
            }
            when (packet.readUByte()) {
                0 -> environment = Environment(packet)

                1 -> {
                    val lightCount = packet.readUByte()
                    if (lightCount <= 0) {
                        // This continue moves the outer while loop on to the next opcode.
                        continue
                    }
                    repeat(lightCount) {
                        val staticPointLight = StaticPointLight(toolkit, packet, 2)
                        if (staticPointLight.type == 31) {
                            val lightType = TypeLists.LIGHT!!.list(packet.readUShort())!!
                            staticPointLight.setType(
                                lightType.surrounding,
                                lightType.duration,
                                lightType.effect,
                                lightType.ticker
                            )
                        }
                        if (toolkit!!.maxLights > 0) {
                            val pointLight = staticPointLight.pointLight!!
                            val lightTileX = pointLight.x shr 9
                            val lightTileZ = pointLight.z shr 9
                            // Lights on other levels or outside the source chunk are decoded and
                            // then dropped, which keeps the stream aligned.
                            if (staticPointLight.level == sourceLevel && (lightTileX >= chunkStartTileX) && (lightTileX < chunkStartTileX + 8) && (chunkStartTileZ <= lightTileZ) && (lightTileZ < chunkStartTileZ + 8)) {
                                // and 4095 keeps the position inside one 8-tile chunk (8 × 512
                                // units). For example, x 20700 in the chunk starting at tile 40
                                // gives 220. The result is rotated and added to the destination
                                // origin.
                                val lightX =
                                    (sceneStartX shl 9) + EnvironmentManager.rotatedX(
                                        pointLight.z and 4095,
                                        pointLight.x and 4095,
                                        rotation
                                    )
                                val lightZ =
                                    (sceneStartZ shl 9) + EnvironmentManager.rotatedZ(
                                        rotation,
                                        pointLight.z and 4095,
                                        pointLight.x and 4095
                                    )
                                val resolvedTileX = lightX shr 9
                                val resolvedTileZ = lightZ shr 9
                                if (resolvedTileX >= 0 && (resolvedTileZ >= 0) && resolvedTileX < regionSizeX && resolvedTileZ < regionSizeZ) {
                                    // The height comes from tileHeights at sourceLevel, at the
                                    // rotated destination tile.
                                    pointLight.setPosition(
                                        lightX,
                                        lightZ,
                                        tileHeights!![sourceLevel]!![resolvedTileX]!![resolvedTileZ] - pointLight.y
                                    )
                                    addPointLight(staticPointLight)
                                }
                            }
                        }
                    }
                }

                2 -> {
                    if (environment == null) {
                        environment = Environment()
                    }
                    environment.decodeHdr(packet)
                }

                128 -> {
                    if (skyboxData == null) {
                        packet.currentPosition += 10
                    } else {
                        skyboxData[0] = packet.readUShort()
                        skyboxData[1] = packet.readShort().toInt()
                        skyboxData[2] = packet.readShort().toInt()
                        skyboxData[3] = packet.readShort().toInt()
                        skyboxData[4] = packet.readUShort()
                    }
                }

                129 -> {
                    if (cameraHeights == null) {
                        cameraHeights = arrayOfNulls(4)
                    }
                    repeat(4) { lvl ->
                        val lightingDecodeType = packet.readByte().toInt()
                        if (lightingDecodeType == 0 && cameraHeights!![level] != null) {
                            if (sourceLevel >= lvl) {
                                var tileX = sceneStartX
                                var endX = sceneStartX + 7
                                var tileZ = sceneStartZ
                                when {
                                    endX < 0 -> endX = 0
                                    regionSizeX <= endX -> endX = regionSizeX
                                }
                                when {
                                    sceneStartX < 0 -> tileX = 0
                                    regionSizeX <= sceneStartX -> tileX = regionSizeX
                                }
                                var endZ = sceneStartZ + 7
                                when {
                                    sceneStartZ < 0 -> tileZ = 0
                                    sceneStartZ >= regionSizeZ -> tileZ = regionSizeZ
                                }
                                when {
                                    endZ < 0 -> endZ = 0
                                    endZ >= regionSizeZ -> endZ = regionSizeZ
                                }
                                while (endX > tileX) {
                                    while (tileZ < endZ) {
                                        cameraHeights!![level]!![tileX]!![tileZ] = 0
                                        tileZ++
                                    }
                                    tileX++
                                }
                            }
                        } else if (lightingDecodeType == 1) {
                            if (cameraHeights!![level] == null) {
                                cameraHeights!![level] = Array(regionSizeX + 1) { ByteArray(regionSizeZ + 1) }
                            }
                            // All 256 bytes are read whatever the filters decide. Only the 4x4
                            // blocks that overlap the source chunk are rotated into the
                            // destination and written, and only tiles inside the scene are
                            // written.
                            for (blockX in 0 until 64 step 4) {
                                for (blockZ in 0 until 64 step 4) {
                                    val lightIntensity = packet.readByte().toInt()
                                    if (lvl <= sourceLevel) {
                                        for (tileX in blockX until blockX + 4) {
                                            for (tileZ in blockZ until blockZ + 4) {
                                                if (tileX >= chunkStartTileX && tileX < chunkStartTileX + 8 && (tileZ >= chunkStartTileZ) && (tileZ < chunkStartTileZ + 8)) {
                                                    val lightSceneX =
                                                        sceneStartX + Terrain.rotateTerrainBlockX(
                                                            tileZ and 7,
                                                            rotation,
                                                            tileX and 7
                                                        )
                                                    val lightSceneZ =
                                                        sceneStartZ + TerrainBlockRotationY.rotateTerrainBlockY(
                                                            tileX and 7,
                                                            tileZ and 7, rotation
                                                        )
                                                    if (lightSceneX in (0 until regionSizeX) && lightSceneZ >= 0 && regionSizeZ > lightSceneZ) {
                                                        cameraHeights!![level]!![lightSceneX]!![lightSceneZ] =
                                                            lightIntensity.toByte()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    lightingDecoded = true
                }

                else -> throw IllegalStateException("")
            }
        }

        // Unlike the client path, the environment covers just the one destination chunk: the scene
        // tile start shr 3.
        if (environment != null) {
            EnvironmentManager.addChunkEnvironment(
                environment,
                sceneStartX shr 3,
                sceneStartZ shr 3
            )
        }
        // With no 129 record, tiles from the chunk start to start+6 on each axis are zeroed at
        // this level. This happens only if that level's grid exists.
        if (!lightingDecoded && cameraHeights != null && cameraHeights!![level] != null) {
            for (tileX in sceneStartX until sceneStartX + 7) {
                for (tileZ in sceneStartZ until sceneStartZ + 7) {
                    cameraHeights!![level]!![tileX]!![tileZ] = 0
                }
            }
        }
    }

    @OriginalMember(
        owner = "client!vaa",
        name = "a",
        descriptor = "(ZLclient!ha;I)V"
    )
    /**
     * Completes the scene after all locs are added. It shades the scene, links bridge tiles to the
     * level below, merges the occluder bits set by addObject into ground culling clusters, and
     * rebuilds the culling clusters. It then sets occluderFlags to null, so later occluder marking
     * needs new flags. The underwater parameter shadows the property of the same name.
     */
    fun calculateVisibility(
        @OriginalArg(0) underwater: Boolean,
        @OriginalArg(1) toolkit: Toolkit?,
    ) {
        Scene.applyShading()
        if (!underwater) {
            if (levels > 1) {
                for (tileX in 0 until regionSizeX) {
                    for (tileZ in 0 until regionSizeZ) {
                        // Bit 2 in the level-1 tile mask is the same bit the loc decoders use to
                        // move collision one level down.
                        if (SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ].toInt() and 2 == 2) {
                            Scene.linkBelow(tileX, tileZ)
                        }
                    }
                }
            }
            for (level in 0 until levels) {
                for (tileZ in 0..regionSizeZ) {
                    for (tileX in 0..regionSizeX) {
                        // Grows a rectangle from each flagged cell: first along Z, down and then
                        // up, then along X, left and then right, taking a column only when every
                        // cell in it is flagged. The scan runs Z outer and X inner, so the first
                        // cell found is the lowest-Z, lowest-X corner of its run.
                        if (occluderFlags!![level]!![tileX]!![tileZ].toInt() and 4 != 0) {
                            var minX = tileX
                            var maxX = tileX
                            var minZ = tileZ
                            var maxZ = tileZ
                            // Each growth step checks the span before adding a cell, so no axis
                            // grows past 11 cells.
                            while (minZ > 0 && (occluderFlags!![level]!![tileX]!![minZ - 1].toInt() and 4) != 0 && tileZ - minZ < 10) {
                                minZ--
                            }
                            while (regionSizeZ > maxZ && occluderFlags!![level]!![tileX]!![maxZ + 1].toInt() and 4 != 0 && maxZ - minZ < 10) {
                                maxZ++
                            }
                            var expandMinX = true
                            while (expandMinX && minX > 0 && tileX - minX < 10) {
                                val edgeX = minX - 1
                                for (edgeZ in minZ..maxZ) {
                                    if (occluderFlags!![level]!![edgeX]!![edgeZ].toInt() and 4 == 0) {
                                        expandMinX = false
                                        break
                                    }
                                }
                                if (expandMinX) {
                                    minX--
                                }
                            }
                            var expandMaxX = true
                            while (expandMaxX && maxX < regionSizeX && maxX - minX < 10) {
                                val edgeX = maxX + 1
                                for (edgeZ in minZ..maxZ) {
                                    if (occluderFlags!![level]!![edgeX]!![edgeZ].toInt() and 4 == 0) {
                                        expandMaxX = false
                                        break
                                    }
                                }
                                if (expandMaxX) {
                                    maxX++
                                }
                            }
                            // Runs of fewer than 4 cells make no cluster and keep their flags, so
                            // later start cells may scan them again. For example, a 1x3 strip is
                            // dropped, while a 3x3 block of cells 5 to 7 becomes one cluster.
                            if ((maxZ + 1 - minZ) * (maxX + 1 - minX) >= 4) {
                                // The cluster is flat at the corner tile's height. Edges are in
                                // 512-unit tiles, and 512 is added to the max edges so the far
                                // tile is covered.
                                val clusterHeight = tileHeights!![level]!![minX]!![minZ]
                                Culling.addGroundCullingCluster(
                                    (maxX.shl(9)) + 512,
                                    clusterHeight,
                                    minZ.shl(9),
                                    clusterHeight,
                                    (maxZ.shl(9)) + 512,
                                    level,
                                    minX.shl(9)
                                )
                                for (clearX in minX..maxX) {
                                    for (clearZ in minZ..maxZ) {
                                        // Masking with -5 clears only bit 4, so merged cells
                                        // cannot start or join another cluster.
                                        occluderFlags!![level]!![clearX]!![clearZ] =
                                            (occluderFlags!![level]!![clearX]!![clearZ].toInt() and -5).toByte()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Culling.rebuildCullingClusters()
        }
        // Cleared even for underwater regions. Any addObject call after this that reaches the
        // occluder marking would dereference a null array.
        occluderFlags = null
    }

    companion object {
        @JvmField
        @OriginalMember(owner = "client!hga", name = "P", descriptor = "I")
        var sceneSizeY = 104

        @JvmField
        @OriginalMember(owner = "client!bk", name = "t", descriptor = "I")
        var sceneSizeX = 104

        @JvmField
        @OriginalMember(owner = "client!kia", name = "o", descriptor = "[[I")
        var xteas: Array<IntArray>? = null

        @JvmField
        @OriginalMember(owner = "client!bc", name = "e", descriptor = "J")
        var debugRegionLoadTimeStart: Long = 0

        @JvmField
        @OriginalMember(owner = "client!pk", name = "y", descriptor = "[I")
        var regionIds: IntArray? = null

        @JvmField
        @OriginalMember(owner = "client!bu", name = "u", descriptor = "[Lclient!fe;")
        val collisionMaps: Array<CollisionMap?> = arrayOfNulls(4)

        @JvmField
        @OriginalMember(owner = "client!km", name = "L", descriptor = "[I")
        var surfaceLocArchives: IntArray? = null

        @JvmField
        @OriginalMember(owner = "client!ag", name = "e", descriptor = "[I")
        var surfaceMapArchives: IntArray? = null

        @JvmField
        @OriginalMember(owner = "client!jw", name = "g", descriptor = "[[[I")
        var chunkBitpackedPosition: Array<Array<IntArray?>?>? = null

        @JvmField
        @OriginalMember(owner = "client!wc", name = "i", descriptor = "[I")
        var underwaterMapArchives: IntArray? = null

        @JvmField
        @OriginalMember(owner = "client!cu", name = "u", descriptor = "I")
        var sceneBaseX: Int = 0

        @JvmField
        @OriginalMember(owner = "client!afa", name = "n", descriptor = "[I")
        var npcSpawnArchives: IntArray? = null

        @JvmField
        @OriginalMember(owner = "client!r", name = "E", descriptor = "[I")
        var underwaterLocArchives: IntArray? = null

        @JvmField
        @OriginalMember(owner = "client!sc", name = "h", descriptor = "[I")
        val DIAGONAL_WALL_DECOR_OFFSET_X: IntArray = intArrayOf(
            1, -1, -1, 1
        )

        @JvmField
        @OriginalMember(owner = "client!pia", name = "f", descriptor = "Lclient!vaa;")
        var secondaryMapRegion: MapRegion? = null

        @JvmField
        @OriginalMember(owner = "client!kk", name = "i", descriptor = "[I")
        val MAP_SIZES: IntArray = intArrayOf(104, 120, 136, 168)

        @JvmField
        var hdServerMapSize: Int = 0

        @JvmField
        var hdServerKeys: Array<IntArray>? = null

        @JvmField
        var hdBaseX: Int = 0

        @JvmField
        var hdBaseY: Int = 0

        @OriginalMember(
            owner = "client!lk",
            name = "w",
            descriptor = "Z"
        )
        @JvmField
        var lowDetailShadows: Boolean = false

        @OriginalMember(
            owner = "client!nn",
            name = "o",
            descriptor = "[[B"
        )
        @JvmField
        var underwaterMapBuffer: Array<ByteArray?>? = null

        @OriginalMember(
            owner = "client!uw",
            name = "a",
            descriptor = "[I"
        )
        @JvmField
        val DIAGONAL_WALL_DECOR_OFFSET_Z = intArrayOf(
            -1,
            -1,
            1,
            1
        )

        @OriginalMember(
            owner = "client!eg",
            name = "d",
            descriptor = "[[B"
        )
        @JvmField
        var surfaceMapBuffer: Array<ByteArray?>? = null

        @OriginalMember(
            owner = "client!qu",
            name = "O",
            descriptor = "[I"
        )
        @JvmField
        var roofMaxX: IntArray = IntArray(2)

        @OriginalMember(
            owner = "client!raa",
            name = "y",
            descriptor = "I"
        )
        @JvmField
        var viewRangeStart: Int = 0

        @OriginalMember(
            owner = "client!cv",
            name = "q",
            descriptor = "[[B"
        )
        @JvmField
        var npcSpawnBuffers: Array<ByteArray?>? = null

        @OriginalMember(
            owner = "client!gs",
            name = "b",
            descriptor = "[I"
        )
        @JvmField
        val DRAW_DISTANCES_NO_FOG: IntArray = intArrayOf(
            28,
            35,
            40,
            44
        )

        @OriginalMember(
            owner = "client!it",
            name = "j",
            descriptor = "Z"
        )
        const val SKIP_OCCLUDER_LOCS: Boolean = false

        @OriginalMember(
            owner = "client!os",
            name = "g",
            descriptor = "[I"
        )
        @JvmField
        var roofMinX: IntArray = IntArray(2)

        @OriginalMember(
            owner = "client!cga",
            name = "j",
            descriptor = "I"
        )
        @JvmField
        var areaMode: Int = 0

        @OriginalMember(
            owner = "client!jm",
            name = "D",
            descriptor = "[[B"
        )
        @JvmField
        var underwaterLocBuffer: Array<ByteArray?>? = null

        @OriginalMember(
            owner = "client!tm",
            name = "j",
            descriptor = "I"
        )
        @JvmField
        var inTutorialIsland: Int = 0

        @JvmField
        var constructed: Boolean = false

        @OriginalMember(
            owner = "client!tt",
            name = "s",
            descriptor = "I"
        )
        @JvmField
        var viewRangeEnd: Int = 0

        @OriginalMember(
            owner = "client!oga",
            name = "c",
            descriptor = "[I"
        )
        @JvmField
        val WALL_DECOR_OFFSET_X: IntArray = intArrayOf(
            1,
            0,
            -1,
            0
        )

        @OriginalMember(
            owner = "client!kq",
            name = "S",
            descriptor = "Z"
        )
        const val OCCLUDE_UNSPECIFIED_LOCS: Boolean = false

        @OriginalMember(
            owner = "client!pga",
            name = "n",
            descriptor = "I"
        )
        @JvmField
        var mapBuildLevel: Int = 0

        @OriginalMember(
            owner = "client!ea",
            name = "q",
            descriptor = "Lclient!vaa;"
        )
        @JvmField
        var primaryMapRegion: MapRegion? = null

        @OriginalMember(
            owner = "client!tw",
            name = "G",
            descriptor = "[[B"
        )
        @JvmField
        var locMapBuffers: Array<ByteArray?>? = null

        @OriginalMember(
            owner = "client!ha",
            name = "u",
            descriptor = "I"
        )
        @JvmField
        var mapCenterChunkX: Int = 0

        @OriginalMember(
            owner = "client!ka",
            name = "d",
            descriptor = "[I"
        )
        @JvmField
        var roofMinZ: IntArray = IntArray(2)

        @OriginalMember(
            owner = "client!wn",
            name = "b",
            descriptor = "[I"
        )
        @JvmField
        val roofQueueZ: IntArray = IntArray(4096)

        @OriginalMember(
            owner = "client!uv",
            name = "i",
            descriptor = "[I"
        )
        @JvmField
        val FOG_VISIBLE_TILES: IntArray = intArrayOf(
            32,
            39,
            44,
            47
        )

        @OriginalMember(
            owner = "client!jj",
            name = "H",
            descriptor = "[I"
        )
        @JvmField
        var roofMaxZ: IntArray = IntArray(2)

        @OriginalMember(
            owner = "client!bc", name = "f", descriptor = "I"
        )
        @JvmField
        var sceneBaseY: Int = 0

        @OriginalMember(
            owner = "client!iha", name = "u", descriptor = "[I"
        )
        @JvmField
        val roofQueueX: IntArray = IntArray(4096)

        @OriginalMember(
            owner = "client!pda",
            name = "Q",
            descriptor = "[I"
        )
        @JvmField
        val WALL_DECOR_OFFSET_Z: IntArray = intArrayOf(
            0,
            -1,
            0,
            1
        )

        @OriginalMember(
            owner = "client!il",
            name = "p",
            descriptor = "I"
        )
        @JvmField
        var currentMapSize: Int = -1

        @OriginalMember(
            owner = "client!de",
            name = "f",
            descriptor = "I"
        )
        @JvmField
        var mapBaseChunkY: Int = 0

        @OriginalMember(owner = "client!de", name = "h", descriptor = "[I")
        @JvmField
        var visibleBelowDrawheight: IntArray = IntArray(2)

        @OriginalMember(owner = "client!vs", name = "e", descriptor = "[[[B")
        @JvmField
        var roofStamps: Array<Array<ByteArray?>?>? = null

        @JvmStatic
        @OriginalMember(
            owner = "client!jk",
            name = "a",
            descriptor = "(Lclient!ro;)V"
        )
        /**
         * Appends a light to Scene.staticPointLights and records its 1-based slot number in every
         * tile it reaches, from its level down to 0 when growsDownwards is set, and up to the top
         * level when growsUpwards is set. Each tile's Long holds up to four 16-bit slot numbers;
         * further lights on a full tile are not recorded. Nothing is added once 65535 slots are in
         * use.
         */
        fun addPointLight(@OriginalArg(0) staticPointLight: StaticPointLight?) {
            if (Scene.lightSlotCount >= 65535) {
                return
            }
            val pointLight = staticPointLight!!.pointLight
            // The light goes into the current index and the count is then increased, so slot
            // number n in a tile refers to staticPointLights[n-1]. Zero stays free to mean an
            // empty field.
            Scene.staticPointLights!![Scene.lightSlotCount] = staticPointLight
            Scene.pointLightApplied!![Scene.lightSlotCount] = false
            Scene.lightSlotCount++
            var level = staticPointLight.level
            if (staticPointLight.growsDownwards) {
                level = 0
            }
            var maxLevel = staticPointLight.level
            if (staticPointLight.growsUpwards) {
                maxLevel = Scene.length - 1
            }
            for (i in level..maxLevel) {
                var rangeIndex = 0
                // If the light's first row lies before the scene, rangeIndex skips that many rows
                // of ranges so the remaining rows stay matched. For example, minZ -2 starts at
                // ranges[2] and row 0.
                var minZ = (pointLight!!.z + Scene.halfTileOffset - pointLight.radius) shr Scene.tileUnits
                if (minZ < 0) {
                    rangeIndex = -minZ
                    minZ = 0
                }
                var maxZ =
                    pointLight.z + pointLight.radius - Scene.halfTileOffset shr Scene.tileUnits
                if (maxZ >= Camera.sceneLength) {
                    maxZ = Camera.sceneLength - 1
                }
                for (j in minZ..maxZ) {
                    val range = staticPointLight.ranges!![rangeIndex++]
                    // Each range entry gives a start offset in its upper bits and a width in its
                    // low 8 bits. For example, 773 gives offset 3 and width 5, so the row covers
                    // base+3 to base+7 before clamping.
                    var minX =
                        ((pointLight.x + Scene.halfTileOffset - pointLight.radius) shr Scene.tileUnits) + (range.toInt() ushr 8)
                    var maxX = minX + (range.toInt() and 255) - 1
                    if (minX < 0) {
                        minX = 0
                    }
                    if (maxX >= Scene.sceneWidth) {
                        maxX = Scene.sceneWidth - 1
                    }
                    for (k in minX..maxX) {
                        val lightSlots = Scene.tileLightUids!![i]!![k]!![j]
                        // Fields are filled in order: bits 0-15, 16-31, 32-47, then 48-63. For
                        // example, a tile holding slot 3 that receives slot 7 becomes 3 or (7 shl
                        // 16) = 458755.
                        if ((lightSlots and 65535L) == 0L) {
                            Scene.tileLightUids!![i]!![k]!![j] =
                                lightSlots or Scene.lightSlotCount.toLong()
                        } else if ((lightSlots and 4294901760L) == 0L) {
                            Scene.tileLightUids!![i]!![k]!![j] =
                                lightSlots or (Scene.lightSlotCount.toLong() shl 16)
                        } else if ((lightSlots and 281470681743360L) == 0L) {
                            Scene.tileLightUids!![i]!![k]!![j] =
                                lightSlots or (Scene.lightSlotCount.toLong() shl 32)
                        } else if ((lightSlots and 0xffffffffffffL.inv()) == 0L) {
                            Scene.tileLightUids!![i]!![k]!![j] =
                                lightSlots or (Scene.lightSlotCount.toLong() shl 48)
                        }
                    }
                }
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!bk",
            name = "a",
            descriptor = "(I[[[Lclient!es;IIIZ)Z"
        )
        /**
         * Flood-fills the current level's roofed area (tile mask bit 4) starting from (baseX,
         * baseZ). For each tile it reaches, it stamps the tile and any multi-tile interactives on
         * every higher level not masked with bit 8, and widens that view index's bounds. It
         * returns false without filling if the start tile is already stamped for this setting or
         * lies outside the roof area; otherwise it returns true.
         */
        fun calculateVisibilityAdjustments(
            @OriginalArg(0) baseZ: Int,
            @OriginalArg(1) tiles: Array<Array<Array<Tile?>?>?>?,
            @OriginalArg(2) baseX: Int,
            @OriginalArg(4) viewIndex: Int,
            @OriginalArg(5) hideRoofs: Boolean,
        ): Boolean {
            val setting: Byte
            // hideRoofs uses a fixed stamp of 1. Otherwise the low byte of the frame counter is
            // used, so each frame's stamps differ from the last frame's.
            if (hideRoofs) {
                setting = 1
            } else {
                setting = (SceneDrawer.timesSceneRendered and 255).toByte()
            }
            if (roofStamps!![PlayerUpdate.currentLevel]!![baseX]!![baseZ] == setting) {
                return false
            }
            if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![baseX]!![baseZ].toInt() and 4) == 0) {
                return false
            }
            val seedIndex = 0
            var readIndex = 0
            roofQueueX[seedIndex] = baseX
            var writeIndex = seedIndex + 1
            roofQueueZ[seedIndex] = baseZ
            roofStamps!![PlayerUpdate.currentLevel]!![baseX]!![baseZ] = setting
            // The queue starts holding only the start tile. Each tile is stamped when enqueued, so
            // no tile enters twice in one fill.
            while (readIndex != writeIndex) {
                val tileX = roofQueueX[readIndex] and '\uffff'.code
                val packedPlacementA = roofQueueX[readIndex] shr 16 and 255
                val packedPlacementB = roofQueueX[readIndex] shr 24 and 255
                var tileZ = roofQueueZ[readIndex] and '\uffff'.code
                val packedPlacementC = roofQueueZ[readIndex] shr 16 and 255
                readIndex = (readIndex + 1) and 4095
                // Tiles outside the area can be reached as neighbours. They are processed, but
                // they enqueue nothing, so the fill reaches at most one tile past the area.
                var outsideRoofArea = false
                if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX]!![tileZ].toInt() and 4) == 0) {
                    outsideRoofArea = true
                }
                var visibilityUpdate = false
                if (tiles != null) {
                    // For a tile outside the area, a level is skipped when its primary or
                    // secondary wall's side mask matches a placement carried in the entry, or when
                    // a GameObject on it has a matching placement code. Otherwise that level's
                    // tile and its interactives are stamped.
                    levelLoop@ for (level in (PlayerUpdate.currentLevel + 1) until 4) {
                        if (tiles[level] != null) {
                            if ((SettingsBits.tileFunctionMasks!![level]!![tileX]!![tileZ].toInt() and 8) == 0) {
                                if (outsideRoofArea) {
                                    if (tiles[level]!![tileX]!![tileZ] != null) {
                                        if (tiles[level]!![tileX]!![tileZ]!!.primaryWall != null) {
                                            val sideMaskA = LocShapes.getRoofEdgeSideMask(packedPlacementA)
                                            if (sideMaskA == tiles[level]!![tileX]!![tileZ]!!.primaryWall!!.sideMask || (tiles[level]!![tileX]!![tileZ]!!.secondaryWall != null) && (tiles[level]!![tileX]!![tileZ]!!.secondaryWall!!.sideMask == sideMaskA)) {
                                                continue
                                            }
                                            if (packedPlacementB != 0) {
                                                val sideMaskB = LocShapes.getRoofEdgeSideMask(packedPlacementB)
                                                if (sideMaskB == tiles[level]!![tileX]!![tileZ]!!.primaryWall!!.sideMask || (tiles[level]!![tileX]!![tileZ]!!.secondaryWall != null) && (tiles[level]!![tileX]!![tileZ]!!.secondaryWall!!.sideMask == sideMaskB)) {
                                                    continue
                                                }
                                            }
                                            if (packedPlacementC != 0) {
                                                val sideMaskC = LocShapes.getRoofEdgeSideMask(packedPlacementC)
                                                if (sideMaskC == tiles[level]!![tileX]!![tileZ]!!.primaryWall!!.sideMask || (tiles[level]!![tileX]!![tileZ]!!.secondaryWall != null) && (tiles[level]!![tileX]!![tileZ]!!.secondaryWall!!.sideMask == sideMaskC)) {
                                                    continue
                                                }
                                            }
                                        }
                                        val tile = tiles[level]!![tileX]!![tileZ]!!
                                        if (tile.interactives != null) {
                                            var interactiveEntityComponent = tile.interactives
                                            while (interactiveEntityComponent != null) {
                                                val positionEntity = interactiveEntityComponent.interactiveObject
                                                if (positionEntity is GameObject) {
                                                    var shape = positionEntity.shape
                                                    val rotation = positionEntity.rotation
                                                    if (shape == 21) {
                                                        shape = 19
                                                    }
                                                    // The placement code is rotation shl 6 or shape,
                                                    // with shape 21 counted as 19. For example, rotation
                                                    // 2 and shape 21 give 147.
                                                    val packedPlacement = rotation.shl(6) or shape
                                                    if (packedPlacement == packedPlacementA || packedPlacementB != 0 && packedPlacementB == packedPlacement || packedPlacementC != 0 && packedPlacementC == packedPlacement) {
                                                        continue@levelLoop
                                                    }
                                                }
                                                interactiveEntityComponent =
                                                    interactiveEntityComponent.child
                                            }
                                        }
                                    }
                                }
                                val tile = tiles[level]!![tileX]!![tileZ]
                                if (tile != null && tile.interactives != null) {
                                    var interactiveEntityComponent = tile.interactives
                                    while (interactiveEntityComponent != null) {
                                        val positionEntity = interactiveEntityComponent.interactiveObject!!
                                        // Single-tile interactives are covered by the tile stamp
                                        // below. Larger ones have their whole footprint stamped so
                                        // their other tiles match too.
                                        if (positionEntity.startX != positionEntity.endX || positionEntity.endZ != positionEntity.startZ) {
                                            for (i in positionEntity.startX..positionEntity.endX) {
                                                for (stampZ in positionEntity.startZ..positionEntity.endZ) {
                                                    roofStamps!![level]!![i]!![stampZ] = setting
                                                }
                                            }
                                        }
                                        interactiveEntityComponent =
                                            interactiveEntityComponent.child
                                    }
                                }
                                roofStamps!![level]!![tileX]!![tileZ] = setting
                                visibilityUpdate = true
                            }
                        }
                    }
                }
                // The height is taken from the ground one level up. Scene units are tile shl 9, so
                // tile 12 widens the bounds at 6144.
                if (visibilityUpdate) {
                    val groundHeight =
                        Scene.grounds!![PlayerUpdate.currentLevel + 1]!!.getHeight(tileZ, tileX)
                    if (groundHeight > visibleBelowDrawheight[viewIndex]) {
                        visibleBelowDrawheight[viewIndex] = groundHeight
                    }
                    val sceneX = tileX shl 9
                    if (roofMinX[viewIndex] > sceneX) {
                        roofMinX[viewIndex] = sceneX
                    } else if (sceneX > roofMaxX[viewIndex]
                    ) {
                        roofMaxX[viewIndex] = sceneX
                    }
                    val sceneZ = tileZ shl 9
                    if (roofMinZ[viewIndex] > sceneZ) {
                        roofMinZ[viewIndex] = sceneZ
                    } else if (sceneZ > roofMaxZ[viewIndex]
                    ) {
                        roofMaxZ[viewIndex] = sceneZ
                    }
                }
                if (!outsideRoofArea) {
                    if (tileX >= 1) {
                        // Neighbours are enqueued with fixed placement codes in the upper bits
                        // that describe the edge crossed. The left neighbour needs only an
                        // unvisited stamp. The diagonal neighbours also require that the current
                        // tile and the tile beside them both lack bit 4.
                        if (roofStamps!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ] != setting) {
                            roofQueueX[writeIndex] =
                                tileX - 1 or 1179648 or 0xd3000000.toInt()
                            roofQueueZ[writeIndex] = tileZ or 1245184
                            writeIndex = (writeIndex + 1) and 4095
                            roofStamps!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ] = setting
                        }
                    }
                    // Comparing inverted values reverses the order, so this tests tileZ + 1 <
                    // sceneSizeY. For example, with size 104, z 102 passes and z 103 fails. tileZ
                    // is incremented even when the test fails; the two decrements below bring it
                    // back to z and then to z - 1.
                    if (sceneSizeY.inv() < (++tileZ).inv()) {
                        if (tileX - 1 >= 0) {
                            if (roofStamps!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ] != setting && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX]!![tileZ].toInt() and 4) == 0 && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ - 1].toInt() and 4) == 0) {
                                roofQueueX[writeIndex] =
                                    tileX - 1 or 0x52000000 or 1179648
                                roofQueueZ[writeIndex] = tileZ or 1245184
                                roofStamps!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ] = setting
                                writeIndex = (writeIndex + 1) and 4095
                            }
                        }
                        if (roofStamps!![PlayerUpdate.currentLevel]!![tileX]!![tileZ] != setting) {
                            roofQueueX[writeIndex] = tileX or 0x13000000 or 5373952
                            roofQueueZ[writeIndex] = tileZ or 5439488
                            roofStamps!![PlayerUpdate.currentLevel]!![tileX]!![tileZ] = setting
                            writeIndex = (writeIndex + 1) and 4095
                        }
                        if (MapRegion.sceneSizeX > tileX + 1) {
                            if (roofStamps!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ] != setting && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX]!![tileZ].toInt() and 4) == 0 && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ - 1].toInt() and 4) == 0) {
                                roofQueueX[writeIndex] =
                                    tileX + 1 or 0x92000000.toInt() or 5373952
                                roofQueueZ[writeIndex] = tileZ or 5439488
                                writeIndex = (writeIndex + 1) and 4095
                                roofStamps!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ] = setting
                            }
                        }
                    }
                    tileZ--
                    if (MapRegion.sceneSizeX > tileX + 1) {
                        if (roofStamps!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ] != setting) {
                            roofQueueX[writeIndex] =
                                0x53920000 or (tileX + 1)
                            roofQueueZ[writeIndex] = tileZ or 0x930000
                            writeIndex = (writeIndex + 1) and 4095
                            roofStamps!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ] = setting
                        }
                    }
                    tileZ--
                    if (tileZ >= 0) {
                        if (tileX - 1 >= 0) {
                            if (roofStamps!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ] != setting && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX]!![tileZ].toInt() and 4) == 0 && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ + 1].toInt() and 4) == 0) {
                                roofQueueX[writeIndex] = 0x12d20000 or (tileX - 1)
                                roofQueueZ[writeIndex] = tileZ or 0xd30000
                                roofStamps!![PlayerUpdate.currentLevel]!![tileX - 1]!![tileZ] = setting
                                writeIndex = (writeIndex + 1) and 4095
                            }
                        }
                        if (roofStamps!![PlayerUpdate.currentLevel]!![tileX]!![tileZ] != setting) {
                            roofQueueX[writeIndex] =
                                tileX or 0xd20000 or 0x93000000.toInt()
                            roofQueueZ[writeIndex] = tileZ or 0xd30000
                            roofStamps!![PlayerUpdate.currentLevel]!![tileX]!![tileZ] = setting
                            writeIndex = (writeIndex + 1) and 4095
                        }
                        if (tileX + 1 < MapRegion.sceneSizeX) {
                            if (roofStamps!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ] != setting && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX]!![tileZ].toInt() and 4) == 0 && (SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ + 1].toInt() and 4) == 0) {
                                roofQueueX[writeIndex] =
                                    tileX + 1 or 0xd2000000.toInt() or 0x920000
                                roofQueueZ[writeIndex] = tileZ or 0x930000
                                roofStamps!![PlayerUpdate.currentLevel]!![tileX + 1]!![tileZ] = setting
                                writeIndex = (writeIndex + 1) and 4095
                            }
                        }
                    }
                }
            }
            // Any roof found raises the height by 40 and pads every bound by one tile (512).
            if (visibleBelowDrawheight[viewIndex] != -1000000) {
                visibleBelowDrawheight[viewIndex] += 40
                roofMinX[viewIndex] -= 512
                roofMaxX[viewIndex] += 512
                roofMaxZ[viewIndex] += 512
                roofMinZ[viewIndex] -= 512
            }
            return true
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!cd",
            name = "a",
            descriptor = "(B)V"
        )
        /**
         * The far range scales with the scene size: for 104 tiles, (104 × 34.46) gives 3583, shl 2
         * gives 14332, and extendBuildArea adds 512. The result is then sent to the toolkit
         * without orthographic adjustment.
         */
        fun calculateViewRange() {
            viewRangeEnd = (sceneSizeX.toDouble() * 34.46).toInt()
            viewRangeStart = 200
            viewRangeEnd = viewRangeEnd shl 2
            if (ClientState.activeToolkit!!.extendBuildArea()) {
                viewRangeEnd += 512
            }
            applyViewDepthRange(false)
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!ik",
            name = "a",
            descriptor = "(ZLclient!vaa;[[B)V"
        )
        /**
         * Server-side tile and effect loading. For each level and each destination chunk with a
         * source, it finds the first square in regionIds holding that chunk, then decodes tiles
         * and effects from the same packet, so effects start where tiles end. Chunks marked -1 get
         * heights from setTileHeights afterwards. The first skybox record found is applied at the
         * end.
         */
        fun decodeMapTilesServer(
            @OriginalArg(1) mapRegion: MapRegion?,
            @OriginalArg(2) regionData: Array<ByteArray?>?,
        ) {
            val skyboxParams = intArrayOf(-1, 0, 0, 0, 0)

            for (i in 0 until mapRegion!!.levels) {
                SoundEffectPlayer.updatePlayers()
                for (chunkX in 0 until (sceneSizeX shr 3)) {
                    for (chunkZ in 0 until (sceneSizeY shr 3)) {
                        val packedChunk = chunkBitpackedPosition!![i]!![chunkX]!![chunkZ]
                        if (packedChunk != -1) {
                            val sourceLevel = packedChunk shr 24 and 3
                            // Underwater regions use only chunks whose source level is 0.
                            if (!mapRegion.underwater || sourceLevel == 0) {
                                val rotation = packedChunk shr 1 and 3
                                val sourceChunkX = packedChunk shr 14 and 1023
                                val sourceChunkZ = packedChunk shr 3 and 2047
                                // The square id is the chunk coordinate divided by 8, in regionIds
                                // packing. For example, chunk (400, 401) gives 12850.
                                val mapSquareId = (sourceChunkX / 8 shl 8) + sourceChunkZ / 8
                                for (j in regionIds!!.indices) {
                                    if (regionIds!![j] == mapSquareId && regionData!![j] != null) {
                                        val packet = Packet(regionData[j])
                                        mapRegion.decodeTilesServer(
                                            chunkX * 8,
                                            i,
                                            packet,
                                            sourceChunkZ,
                                            chunkZ * 8,
                                            sourceChunkX,
                                            collisionMaps,
                                            rotation,
                                            sourceLevel
                                        )
                                        // The skybox array is passed only while no record has
                                        // filled it. Later chunks get null, so their 10-byte
                                        // records are skipped.
                                        mapRegion.decodeEffectsServer(
                                            packet,
                                            sourceChunkZ,
                                            sourceChunkX,
                                            chunkX * 8,
                                            i,
                                            rotation,
                                            chunkZ * 8,
                                            ClientState.activeToolkit,
                                            if (skyboxParams[0] == -1) skyboxParams else null,
                                            sourceLevel
                                        )
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (level in 0 until mapRegion.levels) {
                SoundEffectPlayer.updatePlayers()
                for (chunkX in 0 until (sceneSizeX shr 3)) {
                    for (chunkZ in 0 until (sceneSizeY shr 3)) {
                        val packedChunk = chunkBitpackedPosition!![level]!![chunkX]!![chunkZ]
                        if (packedChunk == -1) {
                            mapRegion.setTileHeights(
                                chunkX * 8,
                                8,
                                chunkZ * 8,
                                8,
                                level
                            )
                        }
                    }
                }
            }
            if (skyboxParams[0] != -1) {
                // generateSkybox receives the values in a different order from the one in which
                // they were read: index 2, 3, 1, the SUN list, then 0. Index 4 becomes
                // skyboxAngle.
                Skybox.configNpcJs5 = TypeLists.SKYBOX!!.generateSkybox(
                    skyboxParams[2],
                    skyboxParams[3],
                    skyboxParams[1],
                    TypeLists.SUN,
                    skyboxParams[0]
                )
                Skybox.skyboxAngle = skyboxParams[4]
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!nga",
            name = "a",
            descriptor = "([[BILclient!vaa;)V"
        )
        /**
         * Decodes each present loc buffer at its square's scene offset, computed as square × 64
         * minus sceneBaseX or sceneBaseY. The loop length comes from surfaceMapBuffer, not from
         * locData.
         */
        fun decodeLocMapsClient(
            @OriginalArg(0) locData: Array<ByteArray?>?,
            @OriginalArg(2) mapRegion: MapRegion?,
        ) {
            for (i in surfaceMapBuffer!!.indices) {
                val data = locData!![i]
                if (data != null) {
                    val baseX = (regionIds!![i] shr 8) * 64 - sceneBaseX
                    val baseZ = (regionIds!![i] and 255) * 64 - sceneBaseY
                    SoundEffectPlayer.updatePlayers()
                    mapRegion!!.decodeLocMapClient(
                        data,
                        collisionMaps,
                        baseZ,
                        ClientState.activeToolkit,
                        baseX
                    )
                }
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!sl",
            name = "e",
            descriptor = "(II)V"
        )
        /**
         * Does nothing if the size index is unchanged. Otherwise it sets both scene sizes from
         * MAP_SIZES and recomputes the view range. It then reallocates the chunk table, the
         * draw-priority grids, the per-level collision maps, roofStamps, the tile masks and the
         * environment grid, and records the index. For example, index 2 gives 136 tiles and 17
         * chunks per axis. Indices outside 0 to 3 throw.
         */
        fun setMapSize(
            @OriginalArg(1) mapSize: Int,
        ) {
            if (mapSize == currentMapSize) {
                return
            }
            sceneSizeY = MAP_SIZES[mapSize]
            sceneSizeX = sceneSizeY
            calculateViewRange()
            // The new table is zero-filled, not -1, so every entry must be written before
            // decodeMapTilesServer reads it.
            chunkBitpackedPosition = Array(4) { Array(sceneSizeX shr 3) { IntArray(sceneSizeY shr 3) } }
            EntitySceneBuilder.tileDrawPrioritySharedBy = Array(sceneSizeX) { IntArray(sceneSizeY) }
            EntitySceneBuilder.tileDrawPriority = Array(sceneSizeX) { IntArray(sceneSizeY) }
            for (level in 0 until 4) {
                collisionMaps[level] = CollisionMap.create(sceneSizeY, sceneSizeX)
            }
            roofStamps = Array(4) { Array(sceneSizeX) { ByteArray(sceneSizeY) } }
            SettingsBits.allocateTileFunctionMasks(sceneSizeY, sceneSizeX)
            EnvironmentManager.initialize(
                sceneSizeX shr 3,
                ClientState.activeToolkit, sceneSizeY shr 3
            )
            currentMapSize = mapSize
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!uba",
            name = "a",
            descriptor = "(IIII[BB)Z"
        )
        /**
         * Checks whether each loc type used inside the given bounds is loaded. For each id, the
         * first in-bounds placement that passes the ground-decoration display test settles the
         * check. Each unloaded type counts once toward UnloadedLocCount. The function returns
         * false if any type is unloaded, and returns only when the archive's closing 0 id delta is
         * reached.
         */
        fun areMapLocTypesLoaded(
            @OriginalArg(0) sizeX: Int,
            @OriginalArg(1) baseX: Int,
            @OriginalArg(2) sizeY: Int,
            @OriginalArg(3) baseY: Int,
            @OriginalArg(4) src: ByteArray?,
        ): Boolean {
            var allLoaded = true
            val packet = Packet(src)
            var id = -1

            while (true) {
                val idDelta = packet.readSum()
                if (idDelta == 0) {
                    return allLoaded
                }
                id += idDelta
                var position = 0
                var found = false

                while (true) {
                    if (!found) {
                        val positionDelta = packet.readUSmart()
                        if (positionDelta == 0) {
                            break
                        }
                        position += positionDelta - 1
                        val localY = position and 63
                        val localX = position shr 6 and 63
                        val shape = packet.readUByte() shr 2
                        val x = localX + baseX
                        val y = baseY + localY
                        // Uses the same border rule as the loc decoders, so types placed only on
                        // the outermost ring are never required.
                        if (x > 0 && y > 0 && x < sizeX - 1 && y < sizeY - 1) {
                            val locType = TypeLists.LOC!!.list(id)
                            // This must match the shape-22 display test in addObject.
                            if (shape != 22 || GamePreferences.uid!!.groundDecor!!.value != 0 || locType.hasActions != 0 || locType.blocksMovement == 1 || locType.forceDisplayDecoration) {
                                found = true
                                if (!locType.isLoaded()) {
                                    UnloadedLocCount.unloadedLocCount++
                                    allLoaded = false
                                }
                            }
                        }
                    } else {
                        // Once a loc of this id has been checked, its remaining positions are skipped
                        val positionDelta = packet.readUSmart()
                        if (positionDelta == 0) {
                            break
                        }
                        packet.readUByte()
                    }
                }
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!iaa",
            name = "a",
            descriptor = "(I[[BLclient!vaa;)V"
        )
        /**
         * The server counterpart of decodeLocMapsClient. For each level and destination chunk with
         * a source, it finds the first matching square in locMapData and passes the source chunk's
         * tile start inside that square ((chunk and 7) × 8) with the destination tile start (chunk
         * index × 8).
         */
        fun decodeLocMapsServer(
            @OriginalArg(1) locMapData: Array<ByteArray?>?,
            @OriginalArg(2) mapRegion: MapRegion?,
        ) {
            for (i in 0 until mapRegion!!.levels) {
                SoundEffectPlayer.updatePlayers()

                for (j in 0 until (sceneSizeX shr 3)) {
                    for (k in 0 until (sceneSizeY shr 3)) {
                        val packedChunk = chunkBitpackedPosition!![i]!![j]!![k]
                        if (packedChunk != -1) {
                            val chunkLevel = packedChunk shr 24 and 3
                            if (!mapRegion.underwater || chunkLevel == 0) {
                                val chunkRotation = packedChunk shr 1 and 3
                                val chunkX = packedChunk shr 14 and 1023
                                val chunkZ = packedChunk shr 3 and 2047
                                val regionId = (chunkX / 8 shl 8) + chunkZ / 8

                                for (m in regionIds!!.indices) {
                                    if (regionIds!![m] == regionId && locMapData!![m] != null) {
                                        mapRegion.decodeLocMapServer(
                                            (chunkX and 7) * 8,
                                            chunkRotation,
                                            locMapData[m],
                                            chunkLevel,
                                            (chunkZ and 7) * 8,
                                            ClientState.activeToolkit,
                                            k * 8,
                                            j * 8,
                                            collisionMaps,
                                            i
                                        )
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!bg",
            name = "a",
            descriptor = "(BLclient!vaa;[[B)V"
        )
        /**
         * First pass: for every present square, decodes tiles and then effects from one packet. It
         * applies the skybox only from the square holding the map centre, and only when above
         * water. Second pass: squares with no data get default heights, but only while
         * mapBaseChunkY is below 800.
         */
        fun decodeMapTilesClient(
            @OriginalArg(1) mapRegion: MapRegion?,
            @OriginalArg(2) mapData: Array<ByteArray?>?,
        ) {
            // One array is reused for every square. decodeEffectsClient resets index 0 to -1 at
            // the start of each call, so the test below sees only the current square's record.
            val skyboxData = intArrayOf(-1, 0, 0, 0, 0)

            val length = mapData!!.size

            for (i in 0 until length) {
                val data = mapData[i]
                if (data != null) {
                    val packet = Packet(data)
                    val mapSquareX = regionIds!![i] shr 8
                    val mapSquareZ = regionIds!![i] and 255
                    val offsetX = mapSquareX * 64 - sceneBaseX
                    val offsetZ = mapSquareZ * 64 - sceneBaseY
                    SoundEffectPlayer.updatePlayers()
                    mapRegion!!.decodeTilesClient(
                        packet,
                        offsetX,
                        collisionMaps,
                        sceneBaseY,
                        sceneBaseX,
                        offsetZ
                    )
                    mapRegion.decodeEffectsClient(
                        offsetZ,
                        ClientState.activeToolkit,
                        packet,
                        skyboxData,
                        offsetX
                    )
                    // For example, mapCenterChunkX 402 picks square x 50.
                    if (!mapRegion.underwater && mapSquareX == mapCenterChunkX / 8 && mapBaseChunkY / 8 == mapSquareZ && skyboxData[0] != -1) {
                        Skybox.configNpcJs5 = TypeLists.SKYBOX!!.generateSkybox(
                            skyboxData[2],
                            skyboxData[3],
                            skyboxData[1],
                            TypeLists.SUN,
                            skyboxData[0]
                        )
                        Skybox.skyboxAngle = skyboxData[4]
                    }
                }
            }

            for (j in 0 until length) {
                val regionOffsetX = (regionIds!![j] shr 8) * 64 - sceneBaseX
                val regionOffsetZ = (regionIds!![j] and 255) * 64 - sceneBaseY
                val regionData = mapData[j]
                if (regionData == null && mapBaseChunkY < 800) {
                    SoundEffectPlayer.updatePlayers()
                    mapRegion!!.setMapSquareHeights(regionOffsetZ, regionOffsetX)
                }
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!sga",
            name = "a",
            descriptor = "(IZ)V"
        )
        /**
         * Applies the depth range to the active toolkit. In orthographic mode with applyOrtho set,
         * the far value doubles and the near value becomes its negative; for example, 14332
         * becomes -28664 to 28664.
         */
        fun applyViewDepthRange(
            @OriginalArg(1) applyOrtho: Boolean,
        ) {
            var zFar = viewRangeEnd
            var zNear = viewRangeStart
            if (applyOrtho && OrthoMode.orthographicProjection) {
                zFar = zFar shl 1
                zNear = -zFar
            }

            ClientState.activeToolkit!!.f(zNear, zFar)
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!ug",
            name = "a",
            descriptor = "(I)V"
        )
        /**
         * Runs only when the removeRoofs preference is 2. Every frame it rewrites one column of
         * roofStamps on all levels. On levels 0 to 2 it then fills from the look target (view
         * index 0) and from the first roofed tile on the line from camera to target (view index
         * 1). Under one camera mode with no target, it fills only from the camera's own tile when
         * that tile is roofed and the camera is less than 3200 units from the ground.
         */
        fun handleRoofDisplay() {
            val removeRoofs = GamePreferences.uid!!.removeRoofs!!
            if (removeRoofs.value != 2) {
                return
            }

            // (frame - 4) and 255 never equals the frame's own low byte, so the rewritten column
            // is never taken as visited this frame. Over sceneSizeX frames every column is
            // rewritten.
            val roofValue = (SceneDrawer.timesSceneRendered - 4 and 255).toByte()
            val column = SceneDrawer.timesSceneRendered % sceneSizeX
            for (i in 0..3) {
                for (tileZ in 0 until sceneSizeY) {
                    roofStamps!![i]!![column]!![tileZ] = roofValue
                }
            }

            // Level 3 has no level above it, so the bounds are not reset and no fill runs.
            if (PlayerUpdate.currentLevel == 3) {
                return
            }
            for (viewIndex in 0..1) {
                visibleBelowDrawheight[viewIndex] = -1000000
                roofMinX[viewIndex] = 1000000
                roofMaxX[viewIndex] = 0
                roofMinZ[viewIndex] = 1000000
                roofMaxZ[viewIndex] = 0
            }
            var targetX = PlayerUpdate.localPlayer!!.x
            var targetY = PlayerUpdate.localPlayer!!.z
            if (Camera.cameraCalculationType != 1 && Camera.roofRemovalTargetX == -1) {
                val cameraGroundHeight = Scene.tileHeightForAbsolutePosition(
                    Camera.cameraPositionAbsoluteX,
                    PlayerUpdate.currentLevel,
                    Camera.cameraPositionAbsoluteY
                )
                if (cameraGroundHeight - Camera.cameraPositionAbsoluteZ < 3200) {
                    if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![Camera.cameraPositionAbsoluteX shr 9]!![Camera.cameraPositionAbsoluteY shr 9].toInt() and 4) != 0) {
                        calculateVisibilityAdjustments(
                            Camera.cameraPositionAbsoluteY shr 9,
                            Scene.activeTiles,
                            Camera.cameraPositionAbsoluteX shr 9,
                            1,
                            false
                        )
                        return
                    }
                }

                return
            }

            // When the roof-removal target is set, or in calculation type 1, the local player's
            // position stays the default target.
            if (Camera.cameraCalculationType != 1) {
                targetY = Camera.roofRemovalTargetY
                targetX = Camera.roofRemovalTargetX
            }

            if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![targetX shr 9]!![targetY shr 9].toInt() and 4) != 0) {
                calculateVisibilityAdjustments(
                    targetY shr 9,
                    Scene.activeTiles,
                    targetX shr 9,
                    0,
                    false
                )
            }

            // At pitch 2560 and above, only the target fill runs.
            if (Camera.cameraPitch >= 2560) {
                return
            }

            var cameraTileX = Camera.cameraPositionAbsoluteX shr 9
            var cameraTileY = Camera.cameraPositionAbsoluteY shr 9
            val targetTileX = targetX shr 9
            val targetTileY = targetY shr 9
            val deltaX = if (targetTileX > cameraTileX) {
                targetTileX - cameraTileX
            } else {
                cameraTileX - targetTileX
            }

            val deltaY = if (targetTileY > cameraTileY) {
                targetTileY - cameraTileY
            } else {
                cameraTileY - targetTileY
            }

            // A camera and target on the same tile, or too far apart, are reported through
            // ExplicitRuntimeException.reportError and the line walk is skipped.
            if ((deltaX == 0 && deltaY == 0) || -sceneSizeX >= deltaX || deltaX >= sceneSizeX || -sceneSizeY >= deltaY || sceneSizeY <= deltaY) {
                ExplicitRuntimeException.reportError("RC: " + cameraTileX + "," + cameraTileY + " " + targetTileX + "," + targetTileY + " " + sceneBaseX + "," + sceneBaseY, null)
                return
            }

            if (deltaY >= deltaX) {
                // Walks the line in 16.16 fixed point along the longer axis, starting the
                // accumulator at one half. For example, deltaX 3 and deltaY 8 give slope 24576,
                // and x steps at the 2nd, 4th and 7th y steps, three in total. The first roofed
                // tile reached starts a camera-side fill and ends the walk.
                val slope = (deltaX shl 16) / deltaY
                var accumulator = 32768
                while (targetTileY != cameraTileY) {
                    if (targetTileY > cameraTileY) {
                        cameraTileY++
                    } else if (cameraTileY > targetTileY) {
                        cameraTileY--
                    }

                    if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![cameraTileX]!![cameraTileY].toInt() and 4) != 0) {

                        calculateVisibilityAdjustments(
                            cameraTileY,
                            Scene.activeTiles,
                            cameraTileX,
                            1,
                            false
                        )
                        return
                    } else {
                        accumulator += slope
                        if (accumulator >= 65536) {
                            if (cameraTileX < targetTileX) {
                                cameraTileX++
                            } else if (targetTileX < cameraTileX) {
                                cameraTileX--
                            }

                            accumulator -= 65536
                            if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![cameraTileX]!![cameraTileY].toInt() and 4) != 0) {

                                calculateVisibilityAdjustments(
                                    cameraTileY,
                                    Scene.activeTiles,
                                    cameraTileX,
                                    1,
                                    false
                                )
                                return
                            }
                        }
                    }
                }
            } else {
                // The same walk with the axes swapped, for lines longer in x than in z.
                val slope = (deltaY shl 16) / deltaX
                var accumulator = 32768
                while (cameraTileX != targetTileX) {
                    if (cameraTileX < targetTileX) {
                        cameraTileX++
                    } else if (cameraTileX > targetTileX) {
                        cameraTileX--
                    }

                    if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![cameraTileX]!![cameraTileY].toInt() and 4) != 0) {

                        calculateVisibilityAdjustments(
                            cameraTileY,
                            Scene.activeTiles,
                            cameraTileX,
                            1,
                            false
                        )
                        return
                    } else {
                        accumulator += slope
                        if (accumulator >= 65536) {
                            if (targetTileY > cameraTileY) {
                                cameraTileY++
                            } else if (targetTileY < cameraTileY) {
                                cameraTileY--
                            }

                            accumulator -= 65536
                            if ((SettingsBits.tileFunctionMasks!![PlayerUpdate.currentLevel]!![cameraTileX]!![cameraTileY].toInt() and 4) != 0) {

                                calculateVisibilityAdjustments(
                                    cameraTileY,
                                    Scene.activeTiles,
                                    cameraTileX,
                                    1,
                                    false
                                )
                                return
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!id",
            name = "a",
            descriptor = "(I)V"
        )
        /**
         * The only shown writer of lowDetailShadows. It sets the flag and never clears it.
         */
        fun enableLowDetailShadows() {
            lowDetailShadows = true
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!vga",
            name = "a",
            descriptor = "(II)Z"
        )
        /**
         * Returns true only for modes 3 and 4. The parameter shadows the areaMode field, which is
         * neither read nor written here.
         */
        fun allowsOutOfBounds(
            @OriginalArg(1) areaMode: Int,
        ): Boolean {
            return areaMode == 3 || areaMode == 4
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!vs",
            name = "a",
            descriptor = "(B)V"
        )
        /**
         * Sets inTutorialIsland to 1 when the player's absolute tile lies in either of two boxes,
         * then back to 0 inside a third box. For example, (3100, 3100) gives 1, while (3150, 3060)
         * lies in the first box and the third, so it ends at 0.
         */
        fun updateInTutorialIsland() {
            inTutorialIsland = 0
            // Absolute tile coordinates are the scene position shr 9 plus the scene base.
            val absoluteX =
                (PlayerUpdate.localPlayer!!.x shr 9) + sceneBaseX
            val sceneBaseY = sceneBaseY
            val absoluteZ =
                (PlayerUpdate.localPlayer!!.z shr 9) + sceneBaseY
            if (absoluteX in 3053..3156) {
                if (absoluteZ in 3056..3136) {
                    inTutorialIsland = 1
                }
            }
            if (absoluteX in 3072..3118) {
                if (absoluteZ in 9492..9535) {
                    inTutorialIsland = 1
                }
            }
            if (inTutorialIsland == 1 && absoluteX in 3139..3199) {
                if (absoluteZ in 3008..3062) {
                    inTutorialIsland = 0
                }
            }
        }
    }
}
