/*
 * Holds the client camera as one singleton: the eye position (absolute X/Y/Z), its yaw, roll and
 * pitch, and the state of several camera modes, each of which rewrites those fields once per
 * pulse. The follow and orbit updates move a base point (cameraBaseX/Y) toward the player or an
 * orbit target, add key velocity to camAngleX/Y, and then call processCamera. processCamera
 * normalises those angles and eases regularLowestYaw toward a floor derived from nearby terrain.
 * updateSmoothTransitionCamera turns base and angles into an eye position through
 * setCameraPosition and blends from the snapshot startSmoothTransition took. moveCamera and lookat
 * feed calculateCameraPosition, and calculateCutsceneCameraPosition follows spline paths.
 * cameraCalculationType records the active mode, and the remaining members keep the projection and
 * camera of the last draw for picking, plus key velocities and alias properties.
 */
package com.allabex.game.runetek5.client.input.camera

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Camera state, follow/smoothing logic and the picking-pipeline state storage.
 */
object Camera {
    /**
     * The projection matrix
     */
    @JvmField
    val projectionMatrix: Matrix44
    /**
     * The Z position of the camera
     */
    @JvmField
    var cameraPositionAbsoluteZ: Int = 0
    /**
     * The Y position of the camera
     */
    @JvmField
    var cameraPositionAbsoluteY: Int = 0
    /**
     * The X position of the camera
     */
    @JvmField
    var cameraPositionAbsoluteX: Int = 0
    /**
     * Eye position saved by startSmoothTransition; updateSmoothTransitionCamera blends from these
     * values toward the newly computed position.
     */
    @JvmField
    var transitionStartZ: Int = 0
    @JvmField
    var transitionStartX: Int = 0
    @JvmField
    var transitionStartY: Int = 0
    /**
     * The yaw position of the camera
     */
    @JvmField
    var cameraYaw: Int = 0
    /**
     * Yaw saved by startSmoothTransition as the start of the transition blend.
     */
    @JvmField
    var transitionStartYaw: Int = 0
    /**
     * Accumulated angle driven by key velocity. processCamera limits it with
     * ThirdPersonCamera.clampPitch, and updateSmoothTransitionCamera passes it as the yaw to
     * setCameraPosition.
     */
    @JvmField
    var camAngleX: Float = 0f
    /**
     * Lower limit for that yaw, kept 256 times larger (read with shr 8). processCamera eases it
     * toward a target between 256 shl 10 and 768 shl 10, which is 1024 to 3072 after the shift.
     */
    @JvmField
    var regularLowestYaw: Int = 0
    /**
     * Accumulated angle wrapped by processCamera into [0, 16384), one full turn; used as the roll.
     */
    @JvmField
    var camAngleY: Float = 0f
    /**
     * Added to camAngleY before the roll is masked to 14 bits in updateSmoothTransitionCamera.
     */
    @JvmField
    var cameraRandomisationA: Int = 0
    /**
     * The roll position of the camera
     */
    @JvmField
    var cameraRoll: Int = 0
    /**
     * Roll saved by startSmoothTransition; the blend toward the new roll takes the shorter way
     * round the circle.
     */
    @JvmField
    var transitionStartRoll: Int = 0
    /**
     * Scene tile coordinates of the look-at point. They are turned into absolute tile centres with
     * *512 + 256, e.g. tile 3 gives 1792.
     */
    @JvmField
    var lookY: Int = 0
    @JvmField
    var lookX: Int = 0
    /**
     * Scene tile the scripted camera moves to, converted to an absolute tile centre the same way
     * as the look-at tile.
     */
    @JvmField
    var cameraMovementLocalY: Int = 0
    @JvmField
    var cameraMovementLocalX: Int = 0
    /**
     * Height above the ground at the move-to tile, subtracted from that tile's ground height.
     */
    @JvmField
    var cameraMovementZ: Int = 0
    /**
     * Units added on every step of calculateCameraPosition on top of the proportional part, so the
     * camera keeps moving when the proportional part rounds to 0.
     */
    @JvmField
    var cameraConstantMoveSpeed: Int = 0
    /**
     * Zeroed by setCameraPosition, lookat and calculateCameraPosition; only setAngle in mode 5 and
     * the cutscene spline set it to anything else.
     */
    @JvmField
    var cameraPitch: Int = 0
    /**
     * Height above the ground at the look-at tile, subtracted the same way as cameraMovementZ.
     */
    @JvmField
    var lookAtHeightOffset: Int = 0
    /**
     * Proportional turn speed in thousandths of the remaining angle. In lookat, 100 or more snaps
     * the angles at once.
     */
    @JvmField
    var moveCameraAngle: Int = 0
    /**
     * Constant turn speed added before the step is shifted left by 3 in calculateCameraPosition.
     */
    @JvmField
    var moveCameraSpeed: Int = 0
    /**
     * Proportional move speed in thousandths of the remaining distance. 100 or more makes
     * moveCamera and calculateCameraPosition jump straight to the target.
     */
    @JvmField
    var cameraVariableMoveSpeed: Int = 0
    /**
     * The camera zoom (or distance from player). Default is 600.
     */
    @JvmField
    var cameraZoom: Int
    /**
     * Point the follow and orbit cameras centre on, in absolute units where shr 9 gives the tile
     * (512 units per tile).
     */
    @JvmField
    var cameraBaseX: Int = 0
    /**
     * Second horizontal axis of the base point. It tracks the player's z coordinate and is also
     * exposed as cameraBaseZ.
     */
    @JvmField
    var cameraBaseY: Int = 0
    /**
     * Mode code. This file writes 1 (startSmoothTransition, reset), 2 (smoothReset, or a smooth
     * transition older than 100 cycles) and 5 (moveCamera, lookat). setAngle writes the live
     * angles only in mode 5.
     */
    @JvmField
    var cameraCalculationType: Int = 0
    /**
     * Game-area size stored by storePickingState together with the picking matrices.
     */
    @JvmField
    var gameAreaWidth: Int = 0
    @JvmField
    var gameAreaHeight: Int = 0
    /**
     * Null until the first storePickingState call, then reused and overwritten in place.
     */
    @JvmField
    var viewProjectionMatrix: Matrix44? = null
    @JvmField
    val sunMatrix: Matrix43
    /**
     * Offset added to the player's z coordinate to form the follow target.
     */
    @JvmField
    var cameraRandomisationV: Int = 0
    @JvmField
    var cameraStepH: Int = 0
    /**
     * Offset added to the player's x coordinate to form the follow target; also readable as
     * cameraRandomisationX.
     */
    @JvmField
    var cameraRandomisationH: Int = 0
    @JvmField
    var cameraStepV: Int = 0
    @JvmField
    var cameraStepA: Int = 0

    /**
     * cameraZoom starts at 600. Both matrices are allocated once here, so storePickingState can
     * copy into sunMatrix instead of replacing it.
     */
    init {
        cameraZoom = 600
        sunMatrix = Matrix43()
        projectionMatrix = Matrix44()
    }

    /* -----------------------------------------------------------------------------------------------------------
  * Follow / look-at / smoothing
  * ----------------------------------------------------------------------------------------------------------- */

    @JvmStatic
    fun processCamera() {
        // Keeps camAngleX within the limits of ThirdPersonCamera.clampPitch and wraps camAngleY
        // into [0, 16384). For example, -100 becomes 16284 and 16500 becomes 116.
        camAngleX = ThirdPersonCamera.clampPitch(camAngleX)
        while (camAngleY >= 16384f) {
            camAngleY -= 16384f
        }
        while (camAngleY < 0f) {
            camAngleY += 16384f
        }
        // Requires a loaded region and scene; the !! throws otherwise.
        val mapRegion = Resource.mapRegion!!
        val settingsBits = mapRegion.settingsBits
        val scene: Scene = mapRegion.scene!!
        // shr 9 divides by the 512-unit tile size, e.g. cameraBaseX 2560 gives tile 5.
        val playerSceneX = cameraBaseX shr 9
        val playerSceneY = cameraBaseY shr 9
        // Ground height under the base point; each tile in the window is compared against this
        // reference.
        val tileHeight = MapRegion.tileheightForAbsolutePosition(
            cameraBaseX, cameraBaseY, PlayerUpdate.MY_PLAYER_PLANE
        )
        var highestDrawHeightOffset = 0
        // The 9x9 window around the base tile is scanned only when it lies fully inside the scene.
        // Near the edges highestDrawHeightOffset stays 0, so the floor target drops to its
        // minimum.
        if (playerSceneX > 3 && playerSceneY > 3 && playerSceneX < mapRegion.sceneSizeX - 4 && playerSceneY < mapRegion.sceneSizeY - 4) {
            for (x in playerSceneX - 4..playerSceneX + 4) {
                for (y in playerSceneY - 4..playerSceneY + 4) {
                    // Where roofs are hidden at a tile and the player is below plane 3, the plane
                    // above is sampled instead.
                    var plane: Int = PlayerUpdate.MY_PLAYER_PLANE
                    if (plane < 3) {
                        if (settingsBits.areRoofsHidden(x, y)) {
                            plane++
                        }
                    }

                    var lighting = 0
                    val localLighting: Array<ByteArray?>? = mapRegion.getLocalLighting(plane)
                    if (localLighting != null && localLighting[x] != null) {
                        val bs: ByteArray = localLighting[x]!!
                        // Reads the lighting byte unsigned and multiplies it by 32 (×8, then shl
                        // 2), e.g. 10 gives 320.
                        lighting = (bs[y].toInt() and 0xFF) * 8 shl 2
                    }

                    if (scene.localHeightmap != null) {
                        val localHeightmap: Array<Ground?> = scene.localHeightmap!!
                        if (localHeightmap[plane] != null) {
                            val ground: Ground = localHeightmap[plane]!!
                            // Offset = reference height minus (tile height minus lighting). Only
                            // the largest value over the window is kept.
                            val drawOffset = tileHeight - (ground
                                .getHeight(x, y) - lighting)
                            if (drawOffset > highestDrawHeightOffset) {
                                highestDrawHeightOffset = drawOffset
                            }
                        }
                    }
                }
            }
        }

        // Turns the offset into a floor target: (offset shr 2) × 1536, clamped to [262144,
        // 786432]. Offset 400 gives 153600, which is raised to 262144; offset 2400 gives 921600,
        // which is cut to 786432.
        var yaw = (highestDrawHeightOffset shr 2) * 1536
        if (yaw > 768 shl 10) {
            yaw = 768 shl 10
        }
        if (yaw < 256 shl 10) {
            yaw = 256 shl 10
        }

        // The floor rises by 1/24 of the gap per call but falls by only 1/80, so it climbs faster
        // than it drops. Integer division stops movement once the gap is under 24 (or 80). For
        // example, a gap of 48000 raises it by 2000.
        if (yaw > regularLowestYaw) {
            regularLowestYaw += (yaw - regularLowestYaw) / 24
        } else if (yaw < regularLowestYaw) {
            regularLowestYaw += (yaw - regularLowestYaw) / 80
        }
    }

    /**
     * Whether the camera follows the player's drawn (interpolated) position instead of stepping
     * toward the logical position. Defaults to smooth unless the legacy camera was requested, and
     * can be overridden with the `camera.smoothfollow` system property.
     */
    @JvmField
    var smoothFollow =
        System
            .getProperty(
                "camera.smoothfollow",
                (!LookSource.legacyRequested).toString()
            )
            .toBoolean()

    /** Sub-unit follow position and the base coordinates last written by the smooth follow. */
    private var followX = 0.0
    private var followY = 0.0
    /**
     * Int.MIN_VALUE means no smooth-follow write has happened yet, or that followLogicalPlayer ran
     * since; the next smooth follow then rebases on the current base.
     */
    private var followWrittenX = Int.MIN_VALUE
    private var followWrittenY = Int.MIN_VALUE
    /**
     * Time of the last followDrawnPlayer call. 0 means none yet, which makes the first frame gap
     * infinite and forces a snap.
     */
    private var followAtNanos = 0L

    @JvmStatic
    fun updateFollowPlayerCamera(multiplier: Long) {
        // Only the base point update differs between the two follow paths. Velocities, easing and
        // processCamera run the same way for both.
        if (smoothFollow) {
            followDrawnPlayer()
        } else {
            followLogicalPlayer(multiplier)
        }
        // Reads Client's velocity fields, not the ones declared later in this object. For example,
        // velocity 12 with multiplier 3 adds 6.
        camAngleY += Client.cameraYawVelocity * multiplier / 6.0f
        camAngleX += Client.cameraPitchVelocity * multiplier / 6.0f
        ThirdPersonCamera.ease(multiplier)
        // Called last so the angles just changed by velocity and easing are clamped and wrapped
        // before use.
        processCamera()
    }

    /**
     * Follows the player's drawn (interpolated) position so the camera moves continuously between
     * logic ticks instead of snapping one tile per tick. Jumps of more than 2000 units or long gaps
     * between frames snap the camera straight to the target.
     */
    private fun followDrawnPlayer() {
        // Requires the local player to exist.
        val player: PlayerEntity = PlayerUpdate.MY_PLAYER!!
        // The player's x and z feed the camera's X and Y axes.
        val abs = player.absolutePosition.coords
        var drawnX: Float = abs.x.toFloat()
        var drawnZ: Float = abs.z.toFloat()
        // Mirror the player draw path: lerp between the previous and current position with the
        // render alpha so the camera moves in lockstep with the model it follows.
        val alpha = GameShell.renderPulseAlpha
        // Interpolates only when entity smoothing is on, alpha is below 1, and the previous
        // position was captured on the current cycle. Otherwise the current position is used as
        // is.
        if (Client.smoothEntityMovement && alpha < 1f && player.interpCaptureCycle == Client.cycles) {
            val dx = abs.x - player.interpPrevX
            val dz = abs.z - player.interpPrevZ
            // A move longer than 1024 units is treated as a jump and not interpolated.
            if (dx * dx + dz * dz <= 1024f * 1024f) {
                // For example, with alpha 0.25 and dx 512, drawnX is abs.x - 384, a quarter of the
                // way from the previous position.
                drawnX = abs.x - dx * (1f - alpha)
                drawnZ = abs.z - dz * (1f - alpha)
            }
        }

        val x: Double = drawnX + cameraRandomisationH.toDouble()
        val y: Double = drawnZ + cameraRandomisationV.toDouble()
        val now = System.nanoTime()
        // Milliseconds since the previous call. On the first call the value is Double.MAX_VALUE,
        // which triggers the snap below.
        val dtMs = if (followAtNanos == 0L) Double.MAX_VALUE else (now - followAtNanos) / 1_000_000.0
        followAtNanos = now

        // The base was changed elsewhere since the last write: move the follow position along with
        // it, keeping the sub-unit remainder.
        if (cameraBaseX != followWrittenX || cameraBaseY != followWrittenY) {
            // Keeps the sub-unit remainder across an outside change. For example, followX 1000.4
            // written as 1000, then a base moved to 1512, gives followX 1512.4.
            followX =
                cameraBaseX + if (followWrittenX == Int.MIN_VALUE) 0.0 else (followX - followWrittenX)
            followY =
                cameraBaseY + if (followWrittenY == Int.MIN_VALUE) 0.0 else (followY - followWrittenY)
        }

        // Snaps when the target is more than 2000 units away on either axis or the frame gap
        // exceeds one second.
        if (abs(followX - x) > 2000.0 || abs(followY - y) > 2000.0 || dtMs > 1000.0) {
            followX = x
            followY = y
        } else {
            // Frame-rate independent lerp toward the drawn player position.
            val k = 1.0 - exp(-dtMs / ThirdPersonCamera.followMillis())
            followX += (x - followX) * k
            followY += (y - followY) * k
        }
        // The rounded values are remembered so the next call can tell whether other code moved the
        // base.
        cameraBaseX = kotlin.math.round(followX).toInt()
        cameraBaseY = kotlin.math.round(followY).toInt()
        followWrittenX = cameraBaseX
        followWrittenY = cameraBaseY
    }

    /**
     * Steps the camera base toward the player's logical position; used when smooth follow is off.
     */
    private fun followLogicalPlayer(multiplier: Long) {
        val x: Int
        val y: Int
        val entity: PlayerEntity = PlayerUpdate.MY_PLAYER!!
        val abs = entity.absolutePosition.coords
        // Integer target: player position plus the randomisation offsets.
        x = abs.x.toInt() + cameraRandomisationH
        y = abs.z.toInt() + cameraRandomisationV

        // Snaps to the target when either axis is more than 2000 units off.
        if (cameraBaseX - x < -2000 || cameraBaseX - x > 2000 || cameraBaseY - y < -2000 || cameraBaseY - y > 2000) {
            cameraBaseX = x
            cameraBaseY = y
        }

        val followMillis: Long = ThirdPersonCamera.followMillis()
        var offsetFromCamera = 0
        var offset = 0
        if (x != cameraBaseX) {
            offsetFromCamera = x - cameraBaseX
            // Step = gap × multiplier / followMillis, truncated. It is forced to at least one unit
            // toward the target and never past it. For example, gap 300, multiplier 2 and
            // followMillis 100 give 6; a gap of 30 gives 0, raised to 1.
            offset = (offsetFromCamera * multiplier / followMillis).toInt()
            if (offsetFromCamera > 0) {
                if (offset == 0) {
                    offset = 1
                } else if (offset > offsetFromCamera) {
                    offset = offsetFromCamera
                }
            } else if (offset == 0) {
                offset = -1
            } else if (offset < offsetFromCamera) {
                offset = offsetFromCamera
            }

            cameraBaseX += offset
        }

        if (y != cameraBaseY) {
            offsetFromCamera = y - cameraBaseY
            offset = (offsetFromCamera * multiplier / followMillis).toInt()
            if (offsetFromCamera > 0) {
                if (offset == 0) {
                    offset = 1
                } else if (offset > offsetFromCamera) {
                    offset = offsetFromCamera
                }
            } else if (offset == 0) {
                offset = -1
            } else if (offset < offsetFromCamera) {
                offset = offsetFromCamera
            }

            cameraBaseY += offset
        }

        // Logical reference changed; drop the drawn-follow state so it rebases next time smooth is on.
        followWrittenX = Int.MIN_VALUE
        followWrittenY = Int.MIN_VALUE
    }


    @JvmStatic
    fun updateOrbitTargetCamera(multiplier: Long) {
        // The orbit target comes from Client's target fields. Other methods in this file set the
        // target to -1 when leaving this mode.
        var targetX = Client.cameraTargetAbsX
        var targetY = Client.cameraTargetAbsY

        var offsetFromCamera = 0
        var offset = 0

        if (targetX != cameraBaseX) {
            offsetFromCamera = targetX - cameraBaseX

            // Same stepping as followLogicalPlayer, but with a fixed divisor of 320. For example,
            // gap 640 with multiplier 1 gives a step of 2.
            offset = (offsetFromCamera.toLong() * multiplier / 320).toInt()

            if (offsetFromCamera > 0) {
                if (offset == 0) {
                    offset = 1
                } else if (offset > offsetFromCamera) {
                    offset = offsetFromCamera
                }
            } else if (offset == 0) {
                offset = -1
            } else if (offset < offsetFromCamera) {
                offset = offsetFromCamera
            }

            cameraBaseX += offset
        }

        if (targetY != cameraBaseY) {
            offsetFromCamera = targetY - cameraBaseY

            offset = (offsetFromCamera.toLong() * multiplier / 320).toInt()

            if (offsetFromCamera > 0) {
                if (offset == 0) {
                    offset = 1
                } else if (offset > offsetFromCamera) {
                    offset = offsetFromCamera
                }
            } else if (offset == 0) {
                offset = -1
            } else if (offset < offsetFromCamera) {
                offset = offsetFromCamera
            }

            cameraBaseY += offset
        }

        // Velocity × multiplier / 40 × 8, i.e. one fifth per multiplier unit. Velocity 10 with
        // multiplier 2 adds 4.
        camAngleY += 8f * (Client.cameraYawVelocity * multiplier / 40f)
        camAngleX += 8f * (multiplier * Client.cameraPitchVelocity / 40f)
        processCamera()
    }

    /**
     * Store the current view projection + sun matrices and the game-area size for the mouse-picking
     * pipeline. The source matrices are copied into `viewProjectionMatrix` and `sunMatrix`.
     */
    @JvmStatic
    fun storePickingState(
        srcSunMatrix: Matrix43,
        srcProjectionMatrix: Matrix44,
        areaWidth: Int,
        areaHeight: Int
    ) {
        // The first call allocates a copy; later calls copy in place, so the same matrix object
        // stays in use.
        if (viewProjectionMatrix == null) {
            viewProjectionMatrix = Matrix44(srcProjectionMatrix)
        } else {
            viewProjectionMatrix!!.copyFrom(srcProjectionMatrix)
        }

        sunMatrix.copyFrom(srcSunMatrix)
        gameAreaWidth = areaWidth
        gameAreaHeight = areaHeight
    }

    @JvmStatic
    fun moveCamera(
        localX: Int,
        localY: Int,
        moveZ: Int,
        constantSpeed: Int,
        variableSpeed: Int,
        calculatePosition: Boolean
    ) {
        // Stores the move target and speeds for calculateCameraPosition.
        cameraMovementLocalX = localX
        cameraMovementLocalY = localY
        cameraMovementZ = moveZ
        cameraConstantMoveSpeed = constantSpeed
        cameraVariableMoveSpeed = variableSpeed
        // With calculatePosition set and a variable speed of 100 or more, the eye jumps at once to
        // the tile centre. Tile 10 gives 5376, and the height is the ground height minus moveZ.
        if (calculatePosition && cameraVariableMoveSpeed >= 100) {
            cameraPositionAbsoluteX = cameraMovementLocalX * 512 + 256
            cameraPositionAbsoluteY = cameraMovementLocalY * 512 + 256
            cameraPositionAbsoluteZ = (MapRegion.tileheightForAbsolutePosition(
                cameraPositionAbsoluteX, cameraPositionAbsoluteY, PlayerUpdate.MY_PLAYER_PLANE
            )
                    - cameraMovementZ)
        }

        // Switches to mode 5 and clears the orbit target on both of its backing fields.
        cameraCalculationType = 5
        StaticMethods.cameraTargetAbsY = -1
        PingRequester.cameraTargetAbsX = -1
    }

    /**
     * Set the camera's angles
     *
     * @param angleX
     * the yaw in small units
     * @param angleY
     * the roll in small units
     * @param pitch
     * the pitch in small units
     */
    @JvmStatic
    fun setAngle(angleX: Int, angleY: Int, pitch: Int) {
        // Small units are multiplied by 8, e.g. 256 becomes 2048.
        val angleX = angleX shl 3
        val angleY = angleY shl 3
        val pitch = pitch shl 3

        camAngleX = angleX.toFloat()
        camAngleY = angleY.toFloat()

        // Outside mode 5 only camAngleX/Y change here; the other modes rebuild the live angles
        // from those.
        if (cameraCalculationType == 5) {
            cameraYaw = angleX
            cameraRoll = angleY
            cameraPitch = pitch
        }

        processCamera()
        // Flags the new angle for sending to the server.
        Client.sendCameraAngleToServer = true
    }

    @JvmStatic
    fun updateSmoothTransitionCamera(areaHeight: Int) {
        // Cycles since startSmoothTransition stored lastCameraSmoothCycle.
        val cyclesSinceSmooth = Client.cycles - Client.lastCameraSmoothCycle

        // After 100 cycles the transition is over: the mode becomes 2 and the orbit target is
        // cleared.
        if (cyclesSinceSmooth >= 100) {
            cameraCalculationType = 2
            StaticMethods.cameraTargetAbsY = -1
            PingRequester.cameraTargetAbsX = -1
        } else {
            // The yaw is raised to the terrain floor regularLowestYaw shr 8, which lies between
            // 1024 and 3072.
            var yaw = camAngleX.toInt()
            if (regularLowestYaw shr 8 > yaw) {
                yaw = regularLowestYaw shr 8
            }
            // While shake 4 in Client's array runs, the floor is raised to CUSTOM_LOWEST_YAW[4] +
            // 128.
            if (Client.CAM_SHAKING[4] && Client.CUSTOM_LOWEST_YAW[4] + 128 > yaw) {
                yaw = Client.CUSTOM_LOWEST_YAW[4] + 128
            }
            // The roll is masked into one 16384-unit turn.
            val roll =
                camAngleY.toInt() + cameraRandomisationA and 16383
            val entity: PlayerEntity = PlayerUpdate.MY_PLAYER!!
            val abs = entity.absolutePosition.coords

            // Targets the ground under the player minus 200. The distance is ((yaw shr 3) × 3 +
            // 600) shl 2; for yaw 1024 that is (384 + 600) × 4 = 3936.
            setCameraPosition(
                cameraBaseX,
                MapRegion.tileheightForAbsolutePosition(
                    abs.x.toInt(), abs.z.toInt(), PlayerUpdate.MY_PLAYER_PLANE
                ) - 200,
                cameraBaseY,
                yaw,
                roll,
                (yaw shr 3) * 3 + 600 shl 2,
                areaHeight
            )
            // Ease-out curve from the cycle count: 1 - (100 - c)³ / 1000000. c = 0 gives 0, c = 50
            // gives 0.875, and c = 99 is nearly 1.
            val progress =
                1.0f - (100 - cyclesSinceSmooth) * (100 - cyclesSinceSmooth) * (100 - cyclesSinceSmooth) / 1000000f
            // The position just written by setCameraPosition is the end point; each axis and the
            // yaw are blended linearly from the transition start by progress.
            cameraPositionAbsoluteX =
                ((transitionStartX.toFloat() + progress * (cameraPositionAbsoluteX - transitionStartX).toFloat()).toInt())
            cameraPositionAbsoluteZ =
                (transitionStartZ.toFloat() + progress * (cameraPositionAbsoluteZ - transitionStartZ).toFloat()).toInt()
            cameraPositionAbsoluteY =
                ((cameraPositionAbsoluteY - transitionStartY).toFloat() * progress + transitionStartY.toFloat()).toInt()
            cameraYaw =
                (transitionStartYaw.toFloat() + progress * (cameraYaw - transitionStartYaw).toFloat()).toInt()
            // Wraps the roll difference into ±8192 so the blend takes the short way. For example,
            // start 16000 and target 200 give -15800, which becomes +584.
            var rollDelta = cameraRoll - transitionStartRoll

            if (rollDelta > 8192) {
                rollDelta -= 16384
            } else if (rollDelta < -8192) {
                rollDelta += 16384
            }

            cameraRoll =
                (transitionStartRoll.toFloat() + progress * rollDelta.toFloat()).toInt()
            // Masked back into [0, 16384) after blending.
            cameraRoll = cameraRoll and 16383
        }
    }

    /**
     * Calculate the position of the camera
     *
     * Information: rs2 uses a left handed rotation matrix = +yaw == counter clock-wise local yaw of 0
     * == negative z world rotates to regular rotation counter clock-wise in java and openGl
     *
     * @param x
     * the x coordinate
     * @param z
     * the z coordinate
     * @param y
     * the y cooridante
     * @param yaw
     * the yaw
     * @param roll
     * the roll
     * @param baseDeltaY
     * the y offset
     */
    @JvmStatic
    fun setCameraPosition(
        x: Int,
        z: Int,
        y: Int,
        yaw: Int,
        roll: Int,
        baseDeltaY: Int,
        areaHeight: Int
    ) {
        /*
     * calculate the widget height modifier for calculating camera position - otherwise if the camera
     * zoom is low it will be above the ground
     */
        var areaHeightDelta = areaHeight - 334
        // Only game-area heights from 334 to 434 change the scale.
        if (areaHeightDelta < 0) {
            areaHeightDelta = 0
        } else if (areaHeightDelta > 100) {
            areaHeightDelta = 100
        }

        // The zoom is the view's field of view at this game area height (viewportFovMin at 334).
        val zoomModifier: Int =
            (viewportFovMax - viewportFovMin) * areaHeightDelta / 100 + viewportFovMin

        // Scales the distance by zoomModifier/256. With the defaults 256..320 and an area 384 high
        // (delta 50), the modifier is 288, so a distance of 3936 becomes 4428.
        val baseDeltaY = baseDeltaY * zoomModifier shr 8

        // Bind the axes to the angles
        val rotationX = 16384 - yaw and 16383
        val rotationZ = 16384 - roll and 16383

        var deltaX = 0
        var deltaZ = 0
        var deltaY = baseDeltaY

        // Include the yaw angle
        if (rotationX != 0) {
            // The sine and cosine tables are indexed by 14-bit angles and read as fixed point,
            // hence shr 14. The yaw splits the distance into a vertical part (deltaZ) and a
            // horizontal part (deltaY).
            deltaZ = MathUtils.SINE[rotationX] * -baseDeltaY shr 14
            deltaY = MathUtils.COSINE[rotationX] * baseDeltaY shr 14
        }

        // Include the roll angle
        if (rotationZ != 0) {
            // The roll splits the horizontal part between the x and y axes.
            deltaX = MathUtils.SINE[rotationZ] * deltaY shr 14
            deltaY = MathUtils.COSINE[rotationZ] * deltaY shr 14
        }

        // The final camera position
        cameraPositionAbsoluteX = x - deltaX
        cameraPositionAbsoluteZ = z - deltaZ
        cameraPositionAbsoluteY = y - deltaY

        // Set the yaw and roll
        cameraYaw = yaw
        cameraRoll = roll
        cameraPitch = 0
    }

    @JvmStatic
    fun storeViewProjectionMatrix(srcViewProjectionMatrix: Matrix44) {
        // Copies into StaticMethods' stored matrix, not into viewProjectionMatrix.
        StaticMethods.storedViewProjectionMatrix.copyFrom(srcViewProjectionMatrix)
    }

    @JvmStatic
    fun lookat(eyeX: Int, eyeY: Int, heightOffset: Int, speed: Int, angle: Int) {
        // The look target and speeds are stored for calculateCameraPosition even when no snap
        // happens.
        lookX = eyeX
        lookY = eyeY
        lookAtHeightOffset = heightOffset
        moveCameraSpeed = speed
        moveCameraAngle = angle
        // At a proportional speed of 100 or more, the angles are pointed at the target at once.
        if (moveCameraAngle >= 100) {
            val lookAbsX = lookX * 512 + 256
            val lookAbsY = lookY * 512 + 256
            val lookAbsZ =
                MapRegion.tileheightForAbsolutePosition(lookAbsX, lookAbsY, PlayerUpdate.MY_PLAYER_PLANE) - lookAtHeightOffset

            val deltaX = lookAbsX - cameraPositionAbsoluteX
            val deltaZ = lookAbsZ - cameraPositionAbsoluteZ
            val deltaY = lookAbsY - cameraPositionAbsoluteY

            // Horizontal distance across the x and y axes; the yaw comes from the height
            // difference against it.
            val horizontalDistance =
                sqrt((deltaX * deltaX + deltaY * deltaY).toDouble()).toInt()

            // atan2 gives radians; 2607.59… is 16384/(2π), so the result is in 16384-per-turn
            // units. Masking wraps negative results into the turn.
            cameraYaw =
                (atan2(deltaZ.toDouble(), horizontalDistance.toDouble()) * 2607.5945876176133).toInt() and 16383
            cameraRoll =
                (atan2(deltaX.toDouble(), deltaY.toDouble()) * -2607.5945876176133).toInt() and 16383
            cameraPitch = 0

            // Keeps the yaw between 1024 and 3072, i.e. 22.5° to 67.5° in these units.
            if (cameraYaw < 1024) {
                cameraYaw = 1024
            }
            if (cameraYaw > 3072) {
                cameraYaw = 3072
            }
        }

        // Mode 5, with the orbit target cleared as in moveCamera.
        cameraCalculationType = 5
        StaticMethods.cameraTargetAbsY = -1
        PingRequester.cameraTargetAbsX = -1
    }

    @JvmStatic
    fun calculateCameraPosition() {
        // Absolute target of the move: the tile centre, at ground height minus cameraMovementZ.
        val absoluteX = cameraMovementLocalX * 512 + 256
        val absoluteY = cameraMovementLocalY * 512 + 256
        val absoluteZ = MapRegion.tileheightForAbsolutePosition(
            absoluteX, absoluteY, PlayerUpdate.MY_PLAYER_PLANE
        ) - cameraMovementZ
        // At a variable speed of 100 or more the eye jumps to the target; otherwise each axis
        // moves part of the way.
        if (cameraVariableMoveSpeed >= 100) {
            cameraPositionAbsoluteX = cameraMovementLocalX * 512 + 256
            cameraPositionAbsoluteY = cameraMovementLocalY * 512 + 256
            cameraPositionAbsoluteZ = MapRegion.tileheightForAbsolutePosition(
                cameraPositionAbsoluteX,
                cameraPositionAbsoluteY,
                PlayerUpdate.MY_PLAYER_PLANE
            ) - cameraMovementZ
        } else {
            // Each axis moves by variableSpeed/1000 of the gap plus the constant speed, clamped so
            // it does not pass the target. For example, speed 50 and constant 4 on a gap of 1000
            // give a step of 54.
            if (cameraPositionAbsoluteX < absoluteX) {
                cameraPositionAbsoluteX += (cameraVariableMoveSpeed * (absoluteX - cameraPositionAbsoluteX) / 1000
                        + cameraConstantMoveSpeed)
                if (cameraPositionAbsoluteX > absoluteX) {
                    cameraPositionAbsoluteX = absoluteX
                }
            }

            if (cameraPositionAbsoluteX > absoluteX) {
                cameraPositionAbsoluteX -= (cameraVariableMoveSpeed * (cameraPositionAbsoluteX - absoluteX) / 1000
                        + cameraConstantMoveSpeed)
                if (cameraPositionAbsoluteX < absoluteX) {
                    cameraPositionAbsoluteX = absoluteX
                }
            }

            if (cameraPositionAbsoluteZ < absoluteZ) {
                cameraPositionAbsoluteZ += (cameraVariableMoveSpeed * (absoluteZ - cameraPositionAbsoluteZ) / 1000
                        + cameraConstantMoveSpeed)
                if (cameraPositionAbsoluteZ > absoluteZ) {
                    cameraPositionAbsoluteZ = absoluteZ
                }
            }
            if (cameraPositionAbsoluteZ > absoluteZ) {
                cameraPositionAbsoluteZ -= (cameraVariableMoveSpeed * (cameraPositionAbsoluteZ - absoluteZ) / 1000
                        + cameraConstantMoveSpeed)
                if (cameraPositionAbsoluteZ < absoluteZ) {
                    cameraPositionAbsoluteZ = absoluteZ
                }
            }
            if (cameraPositionAbsoluteY < absoluteY) {
                cameraPositionAbsoluteY += (cameraVariableMoveSpeed * (absoluteY - cameraPositionAbsoluteY) / 1000
                        + cameraConstantMoveSpeed)
                if (cameraPositionAbsoluteY > absoluteY) {
                    cameraPositionAbsoluteY = absoluteY
                }
            }
            if (cameraPositionAbsoluteY > absoluteY) {
                cameraPositionAbsoluteY -= (cameraVariableMoveSpeed * (cameraPositionAbsoluteY - absoluteY) / 1000
                        + cameraConstantMoveSpeed)
                if (cameraPositionAbsoluteY < absoluteY) {
                    cameraPositionAbsoluteY = absoluteY
                }
            }
        }

        // The look angles are recomputed every call from the eye's current position, so they
        // follow the moving eye.
        val lookAbsX = lookX * 512 + 256
        val lookAbsY = lookY * 512 + 256
        val lookAbsZ =
            MapRegion.tileheightForAbsolutePosition(lookAbsX, lookAbsY, PlayerUpdate.MY_PLAYER_PLANE) - lookAtHeightOffset
        val deltaX = lookAbsX - cameraPositionAbsoluteX
        val deltaZ = lookAbsZ - cameraPositionAbsoluteZ
        val deltaY = lookAbsY - cameraPositionAbsoluteY
        val horizontalDistance =
            sqrt((deltaY * deltaY + deltaX * deltaX).toDouble()).toInt()
        var yaw =
            (atan2(
                deltaZ.toDouble(),
                horizontalDistance.toDouble()
            ) * 2607.5945876176133).toInt() and 16383
        val roll = (atan2(
            deltaX.toDouble(),
            deltaY.toDouble()
        ) * -2607.5945876176133).toInt() and 16383
        // Same 1024..3072 limits as lookat.
        if (yaw < 1024) {
            yaw = 1024
        }
        if (yaw > 3072) {
            yaw = 3072
        }

        // Step = (moveCameraSpeed + ((gap shr 3) × moveCameraAngle / 1000)) shl 3, clamped at the
        // target. For example, gap 800, speed 2 and angle 100 give (2 + 10) × 8 = 96.
        if (cameraYaw < yaw) {
            cameraYaw += (moveCameraSpeed
                    + ((yaw - cameraYaw shr 3) * moveCameraAngle / 1000)) shl 3
            if (cameraYaw > yaw) {
                cameraYaw = yaw
            }
        }

        if (cameraYaw > yaw) {
            cameraYaw -= (moveCameraSpeed
                    + ((cameraYaw - yaw shr 3) * moveCameraAngle / 1000)) shl 3
            if (cameraYaw < yaw) {
                cameraYaw = yaw
            }
        }

        // Wraps the roll gap into ±8192 so the camera turns the shorter way.
        var rollDelta = roll - cameraRoll
        if (rollDelta > 8192) {
            rollDelta -= 16384
        }
        if (rollDelta < -8192) {
            rollDelta += 16384
        }

        // Works in 1/8 units, like the yaw step; the step is shifted back up by 3.
        rollDelta = rollDelta shr 3

        if (rollDelta > 0) {
            cameraRoll += (moveCameraSpeed + rollDelta * moveCameraAngle / 1000) shl 3
            cameraRoll = cameraRoll and 16383
        }
        if (rollDelta < 0) {
            cameraRoll -= (moveCameraSpeed - rollDelta * moveCameraAngle / 1000) shl 3
            cameraRoll = cameraRoll and 16383
        }

        // Measures the gap again after the step.
        var remainingRollDelta = roll - cameraRoll
        if (remainingRollDelta > 8192) {
            remainingRollDelta -= 16384
        }

        if (remainingRollDelta < -8192) {
            remainingRollDelta += 16384
        }

        // If the gap changed sign, the step went past the target, so the roll is set to it
        // exactly.
        if (remainingRollDelta < 0 && rollDelta > 0 || remainingRollDelta > 0 && rollDelta < 0) {
            cameraRoll = roll
        }

        cameraPitch = 0
    }

    @JvmStatic
    fun calculateCutsceneCameraPosition() {
        // Runs only while both a position path and a look-at path are set; smoothReset and
        // startSmoothTransition clear them.
        if (Client.cameraPositionPathIndex != -1 && Client.cameraLookAtPathIndex != -1) {
            // The speed is interpolated from start to end by the 16-bit progress. Start 100, end
            // 300 and progress 32768 give 200 per call.
            val splineSpeed =
                ((Client.cameraSplineSpeedEnd - Client.cameraSplineSpeedStart) * Client.cameraSplineProgress shr 16) + Client.cameraSplineSpeedStart
            Client.cameraSplineProgress += splineSpeed
            // Progress stops at 65535. cutsceneCameraCompleted is true only on the first call that
            // reaches the end and false on later calls while the path stays there.
            if (Client.cameraSplineProgress >= 65535) {
                Client.cameraSplineProgress = 65535
                Client.cutsceneCameraCompleted = !Client.cutsceneCameraPreviouslyCompleted
                Client.cutsceneCameraPreviouslyCompleted = true
            } else {
                Client.cutsceneCameraCompleted = false
                Client.cutsceneCameraPreviouslyCompleted = false
            }
            val progress = Client.cameraSplineProgress / 65535.0f

            val from = FloatArray(3)
            // Each segment reads four consecutive path entries, starting at twice the keyframe
            // number.
            val positionKeyframeIndex = Client.cameraPositionKeyframe * 2

            for (dir in 0..2) {
                val splinePaths = Client.cameraSplinePaths!!
                val path = splinePaths[Client.cameraPositionPathIndex]!!
                val key0 = path[positionKeyframeIndex]!!
                val key1 = path[positionKeyframeIndex + 1]!!
                val key2 = path[positionKeyframeIndex + 2]!!
                val key3 = path[positionKeyframeIndex + 3]!!


                // This is a cubic Bézier with control points key0, key1, 2·key2 − key3 and key2,
                // in polynomial form. At t = 0 it gives key0, and at t = 1 the three coefficients
                // sum to key2 − key0, so it ends on key2.
                val ctrl0 = key0[dir] * 3

                val ctrl1 = key1[dir] * 3

                val point2 = key2[dir]

                val point3 = key3[dir]

                val ctrl2 = (point2 - (point3 - key2[dir])) * 3

                val start = key0[dir]
                val coeffLinear: Int = ctrl1 - ctrl0
                val coeffQuad: Int = ctrl0 - ctrl1 * 2 + ctrl2
                val coeffCubic: Int =
                    key2[dir] - start + ctrl1 - ctrl2

                // Horner evaluation of start + c1·t + c2·t² + c3·t³.
                from[dir] =
                    start + ((coeffCubic * progress + coeffQuad) * progress + coeffLinear) * progress
            }

            val mapRegion = Resource.mapRegion!!
            val baseCoords: CoordGrid = mapRegion.baseCoordinates
            // Converts to region-relative units by subtracting the region base (in tiles × 512)
            // and flips the sign of the height.
            cameraPositionAbsoluteX = from[0].toInt() - baseCoords.x * 512
            cameraPositionAbsoluteZ = from[1].toInt() * -1
            cameraPositionAbsoluteY = from[2].toInt() - baseCoords.y * 512

            val to = FloatArray(3)
            val lookAtKeyframeIndex = Client.cameraLookAtKeyframe * 2

            // Same curve for the look-at path with its own keyframe; the arithmetic is reordered
            // but the result is the same.
            for (dir in 0..2) {
                val splinePaths = Client.cameraSplinePaths!!
                val path = splinePaths[Client.cameraLookAtPathIndex]!!
                val key0 = path[lookAtKeyframeIndex]!!
                val key1 = path[lookAtKeyframeIndex + 1]!!
                val key2 = path[lookAtKeyframeIndex + 2]!!
                val key3 = path[lookAtKeyframeIndex + 3]!!

                val ctrl0 = key0[dir] * 3

                val ctrl1 = key1[dir] * 3

                val point2 = key2[dir]

                val point3 = key3[dir]

                val ctrl2 = (point2 - (point3 - key2[dir])) * 3

                val start = key0[dir]
                val coeffLinear: Int = ctrl1 - ctrl0
                val coeffQuad: Int = ctrl0 - ctrl1 * 2 + ctrl2
                val coeffCubic: Int =
                    ctrl1 + (key2[dir] - start) - ctrl2

                to[dir] =
                    progress * ((coeffQuad + progress * coeffCubic) * progress + coeffLinear) + start
            }

            val deltaX: Float = to[0] - from[0]
            // The height difference is negated to match the flipped height of the eye.
            val deltaZ: Float = -1f * (to[1] - from[1])
            val deltaY: Float = to[2] - from[2]
            val horizontalDistance =
                sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())
            // Same radian-to-turn conversion as lookat, but without the 1024..3072 limits.
            cameraYaw =
                (atan2(
                    deltaZ.toDouble(),
                    horizontalDistance
                ) * 2607.5945876176133).toInt() and 16383
            cameraRoll =
                (-atan2(
                    deltaX.toDouble(),
                    deltaY.toDouble()
                ) * 2607.5945876176133).toInt() and 16383

            // The pitch is interpolated linearly between element 3 of key0 and key2 using the
            // 16-bit progress. For example, 0 and 400 at progress 32768 give 200.
            val splinePaths = Client.cameraSplinePaths!!
            val path = splinePaths[Client.cameraPositionPathIndex]!!
            val key2 = path[positionKeyframeIndex + 2]!!
            val point2 = key2[3]
            val key0 = path[positionKeyframeIndex]!!
            val pitchDelta =
                (point2 - key0[3]) * Client.cameraSplineProgress shr 16

            cameraPitch = pitchDelta + key0[3]
        }
    }

    @JvmStatic
    fun smoothReset() {
        // Stops Client's five shakes, ends any cutscene path, zeroes the look speeds and selects
        // mode 2.
        for (index in 0..4) {
            Client.CAM_SHAKING[index] = false
        }

        Client.cameraPositionPathIndex = -1
        Client.cameraLookAtPathIndex = -1

        moveCameraSpeed = 0
        moveCameraAngle = 0
        cameraCalculationType = 2
        StaticMethods.cameraTargetAbsY = -1
        PingRequester.cameraTargetAbsX = -1
    }

    @JvmStatic
    fun startSmoothTransition() {
        for (index in 0..4) {
            Client.CAM_SHAKING[index] = false
        }

        Client.cameraPositionPathIndex = -1
        Client.cameraLookAtPathIndex = -1

        moveCameraSpeed = 0
        moveCameraAngle = 0
        // Same reset as smoothReset, but selects mode 1 and starts the transition clock.
        cameraCalculationType = 1
        StaticMethods.cameraTargetAbsY = -1
        PingRequester.cameraTargetAbsX = -1

        Client.lastCameraSmoothCycle = Client.cycles
        // Snapshots the current eye and angles as the start of the blend in
        // updateSmoothTransitionCamera.
        transitionStartX = cameraPositionAbsoluteX
        transitionStartZ = cameraPositionAbsoluteZ
        transitionStartY = cameraPositionAbsoluteY
        transitionStartYaw = cameraYaw
        transitionStartRoll = cameraRoll
    }

    // ---- the view's field of view and projection ----------------------------------------------

    /** The field of view at the smallest and largest game area heights (334 and 434 pixels). */
    @JvmField
    var viewportFovMin: Int = 256

    @JvmField
    var viewportFovMax: Int = 320

    /** The limits the aspect-corrected field of view is kept within. */
    @JvmField
    var fovScaleMin: Short = 1

    @JvmField
    var fovScaleMax: Short = 32767

    @JvmField
    var aspectFovMin: Short = 1

    @JvmField
    var aspectFovMax: Short = 32767

    /** The field of view of the game area as last laid out. */
    @JvmField
    var viewportScaledFov: Int = 0

    /** The game area's top left corner as last laid out. */
    @JvmField
    var gameAreaX: Int = 0

    @JvmField
    var gameAreaY: Int = 0

    /** How many interface background rectangles the last interface draw filled. */
    @JvmField
    var componentBackgroundCount: Int = 0

    /** The projection the scene was last drawn with, kept for picking under the mouse. */
    @JvmField
    var projectionScaleX: Int = 0

    @JvmField
    var projectionScaleY: Int = 0

    @JvmField
    var pickingProjectionCenterX: Int = 0

    @JvmField
    var pickingProjectionCenterY: Int = 0

    @JvmField
    var pickingCameraX: Int = 0

    @JvmField
    var pickingCameraY: Int = 0

    @JvmField
    var pickingCameraZ: Int = 0

    @JvmField
    var pickingCameraPitch: Int = 0

    @JvmField
    var pickingCameraYaw: Int = 0

    @JvmField
    var pickingCameraRoll: Int = 0

    /** Keeps the scene projection (scale and centre) for picking. */
    @JvmStatic
    fun setProjection(scaleX: Int, scaleY: Int, centerX: Int, centerY: Int) {
        projectionScaleX = scaleX
        projectionScaleY = scaleY
        pickingProjectionCenterX = centerX
        pickingProjectionCenterY = centerY
    }

    /** Keeps the camera the scene was drawn from, for picking. */
    @JvmStatic
    fun storePickingCamera(pitch: Int, y: Int, z: Int, yaw: Int, x: Int, roll: Int) {
        pickingCameraPitch = pitch
        pickingCameraY = y
        pickingCameraZ = z
        pickingCameraYaw = yaw
        pickingCameraX = x
        pickingCameraRoll = roll
    }

    // ---- camera shakes ----------------------------------------------------------------------

    /** Which of the five shakes (x, z, y, yaw, pitch) run. */
    @JvmField
    val CAM_SHAKING: BooleanArray = BooleanArray(5)

    /** Each shake's random jitter, in either direction. */
    @JvmField
    val CAM_SHAKE_JITTER: IntArray = IntArray(5)

    // ---- the key-controlled camera ----------------------------------------------------------

    @JvmField
    var cameraYawVelocity: Float = 0f

    @JvmField
    var cameraPitchVelocity: Float = 0f

    /**
     * One pulse of the arrow keys: left and right turn the camera, up and down pitch it, as the
     * camera ops of the scripts do (each pushes its velocity once a pulse). A velocity that nothing
     * pushed in the last pulse halves, so the camera comes to rest once the keys are let go.
     */
    @JvmStatic
    fun pulseKeys() {
        // A velocity not pushed during the last pulse halves (8, 4, 2 …). The flags are then
        // cleared, so each pulse must push again to keep the speed.
        if (!Client.cameraYawVelocityApplied) cameraYawVelocity /= 2f
        if (!Client.cameraPitchVelocityApplied) cameraPitchVelocity /= 2f
        Client.cameraYawVelocityApplied = false
        Client.cameraPitchVelocityApplied = false
        // The decay above still runs when no key recorder exists or the console is open; only key
        // input is skipped.
        val keys = KeyRecorder.keyRecorder ?: return
        if (Console.isOpen()) return
        if (keys.held(96)) StaticMethods.applyCameraYawLeft()
        if (keys.held(97)) Client.applyCameraYawRight()
        if (keys.held(98)) StaticMethods.applyCameraPitchUp()
        if (keys.held(99)) StaticMethods.applyCameraPitchDown()
    }

    /** Set when the camera angle changed, so it is sent to the server. */
    @JvmStatic
    var sendCameraAngle: Boolean
        get() = Client.sendCameraAngleToServer
        set(value) {
            // Alias of Client's flag, which setAngle also sets.
            Client.sendCameraAngleToServer = value
        }

    /** The random horizontal offset; it is [cameraRandomisationH]. */
    @JvmStatic
    var cameraRandomisationX: Int
        get() = cameraRandomisationH
        set(value) {
            // Writes through to cameraRandomisationH.
            cameraRandomisationH = value
        }

    // ---- where the camera moves to and looks at (scripted camera), under the names the ---------
    // ---- map code uses --------------------------------------------------------------------------

    @JvmStatic
    var cameraBaseZ: Int
        get() = cameraBaseY
        set(value) {
            // Writes through to cameraBaseY, the base point's second horizontal axis.
            cameraBaseY = value
        }

    @JvmStatic
    var moveToLocalX: Int
        get() = cameraMovementLocalX
        set(value) {
            cameraMovementLocalX = value
        }

    @JvmStatic
    var moveToLocalY: Int
        get() = cameraMovementLocalY
        set(value) {
            cameraMovementLocalY = value
        }

    @JvmStatic
    var moveToHeightOffset: Int
        get() = cameraMovementZ
        set(value) {
            cameraMovementZ = value
        }

    @JvmStatic
    var moveToConstantSpeed: Int
        get() = cameraConstantMoveSpeed
        set(value) {
            cameraConstantMoveSpeed = value
        }

    @JvmStatic
    var moveToVariableSpeed: Int
        get() = cameraVariableMoveSpeed
        set(value) {
            cameraVariableMoveSpeed = value
        }

    @JvmStatic
    var lookAtLocalX: Int
        get() = lookX
        set(value) {
            lookX = value
        }

    @JvmStatic
    var lookAtLocalY: Int
        get() = lookY
        set(value) {
            lookY = value
        }

    @JvmStatic
    var lookAtConstantSpeed: Int
        get() = moveCameraSpeed
        set(value) {
            moveCameraSpeed = value
        }

    @JvmStatic
    var lookAtVariableSpeed: Int
        get() = moveCameraAngle
        set(value) {
            moveCameraAngle = value
        }

    /** The orbit camera's target (absolute x and z). */
    @JvmStatic
    var cameraTargetAbsX: Int
        get() = PingRequester.cameraTargetAbsX
        set(value) {
            // Backing field for the orbit target's x, set to -1 by the mode switches above.
            PingRequester.cameraTargetAbsX = value
        }

    @JvmStatic
    var cameraTargetAbsZ: Int
        get() = StaticMethods.cameraTargetAbsY
        set(value) {
            // Backing field for the orbit target's second axis, stored under the Y name in
            // StaticMethods.
            StaticMethods.cameraTargetAbsY = value
        }

    /** The tile roofs are removed around, or -1 to use the player's. */
    @JvmField
    var roofRemovalTargetX: Int = -1

    @JvmField
    var roofRemovalTargetY: Int = -1

    /** The scene's length in tiles. */
    @JvmStatic
    val sceneLength: Int
        get() = Resource.mapRegion!!.sceneSizeY

    /** The world map view's left edge. */
    @JvmField
    var worldMapViewMinX: Int = 0

    /** The frame rate; it is [GameShell.FPS]. */
    @JvmStatic
    val fps: Int
        get() = GameShell.FPS

    /** Puts the camera back as it is at login: following the player, with no shake or script. */
    @JvmStatic
    fun reset() {
        // Clears this object's shake and velocity arrays, not Client's. It selects mode 1 without
        // taking a transition snapshot.
        CAM_SHAKING.fill(false)
        CAM_SHAKE_JITTER.fill(0)
        cameraYawVelocity = 0f
        cameraPitchVelocity = 0f
        roofRemovalTargetX = -1
        roofRemovalTargetY = -1
        cameraCalculationType = 1
        moveCameraSpeed = 0
        moveCameraAngle = 0
        cameraConstantMoveSpeed = 0
        cameraVariableMoveSpeed = 0
        cameraMovementZ = 0
        lookAtHeightOffset = 0
    }
}
