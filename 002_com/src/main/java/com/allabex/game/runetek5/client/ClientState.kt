/*
 * Draws the 3D game area each frame and holds the global state that drawing reads. runEnergy and
 * activeToolkit have no storage of their own and pass reads and writes to other holders.
 * drawGameArea places entities, positions the camera by calculation type, adds this frame's camera
 * shake, clears or paints the sky, then sets the view and projection for both drawing and mouse
 * picking. It then draws the scene and the game-screen overlays. Afterwards it restores the camera
 * fields saved before shaking, so shake never builds up across frames. The frame is covered with a
 * loading box until urgent cache requests are done.
 */
package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.cinematic.CinematicCamera
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.cache.node.lru.PulseEvent
import com.allabex.game.runetek5.camera.Shake
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.SpotAnimation
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.tile.TileMessage
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.LocalizedText

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

import util.random

/**
 * Holds global client state fields.
 */
public object ClientState {

    /**
     * [client!or.o]
     */
    @OriginalMember(owner = "client!or", name = "o", descriptor = "I")
    @JvmField
    public var clientCycle: Int = 0

    /**
     * [client!raa.B]
     */
    @OriginalMember(owner = "client!raa", name = "B", descriptor = "I")
    @JvmField
    public var language: Int = 0

    /**
     * [client!r.B]
     */
    @OriginalMember(owner = "client!r", name = "B", descriptor = "I")
    @Volatile
    @JvmField
    public var BASE_WINDOW_ID: Int = -1

    /**
     * [client!ta.c]
     */
    @OriginalMember(owner = "client!ta", name = "c", descriptor = "I")
    @JvmField
    public var mainLogicStep: MainLogicStep? = MainLogicStep.STEP_STARTUP

    /**
     * [client!cf.k]: the run energy, the one the run energy packet sets ([Client.RUN_ENERGY]).
     */
    @OriginalMember(owner = "client!cf", name = "k", descriptor = "I")
    @JvmStatic
    public var runEnergy: Int
        get() = Client.RUN_ENERGY
        set(value) {
            // Writes go straight to Client.RUN_ENERGY, so this property and that field always hold
            // the same value.
            Client.RUN_ENERGY = value
        }

    /**
     * [client!gia.o]: the toolkit in use, the one the run path sets ([Renderers.activeToolkit]).
     */
    @OriginalMember(owner = "client!gia", name = "o", descriptor = "Lclient!ha;")
    @JvmStatic
    public var activeToolkit: Toolkit?
        get() = Renderers.activeToolkit
        set(value) {
            // Writes go to Renderers.activeToolkit; drawGameArea uses it with !!, so it must be
            // set before any game area is drawn.
            Renderers.activeToolkit = value
        }


    /**
     * [client!gea.o]
     */
    @OriginalMember(owner = "client!gea", name = "o", descriptor = "Z")
    @JvmField
    public var awaitingPriorityRequests: Boolean = true


    /**
     * [client!dh.ob]
     */
    @OriginalMember(owner = "client!dh", name = "ob", descriptor = "I")
    @JvmField
    public var animatingStep: Int = 0

    /**
     * [client!ae.v]
     */
    @OriginalMember(owner = "client!ae", name = "v", descriptor = "I")
    @JvmField
    public var serverTick: Int = 1

    /**
     * [client!bj.c]
     *
     * The camera matrix the scene is drawn with.
     */
    @OriginalMember(owner = "client!bj", name = "c", descriptor = "Lclient!bca;")
    @JvmField
    public var cameraMatrix: Matrix? = null

    /**
     * [client!sc.a]
     *
     * Draws the game area with 3D scene rendering.
     */
    @OriginalMember(owner = "client!sc", name = "a", descriptor = "(IZIIII)V")
    @JvmStatic
    public fun drawGameArea(@OriginalArg(1) loginBackground: Boolean,
                                  @OriginalArg(2) componentWidth: Int,
                                  @OriginalArg(3) x: Int,
                                  @OriginalArg(4) componentHeight: Int,
                                  @OriginalArg(5) y: Int) {
        // Read once into a local so the null check and every later use (scene size, roof stamps,
        // view range, scene) refer to the same region even if the shared field changes.
        val mapRegion = Resource.mapRegion
        if (mapRegion == null || mapRegion.scene == null) {
            // With no region or no scene, the whole component rectangle is filled black and
            // nothing else in the frame runs; fillRect takes width, x, y, height in that order.
            activeToolkit!!.fillRect(componentWidth, x, y, componentHeight, -16777216)
        } else {
            // Once a scene exists the local player is required; !! throws if it is absent.
            val player = PlayerUpdate.MY_PLAYER!!
            val playerX = player.absolutePosition.coords.x.toInt()
            val playerZ = player.absolutePosition.coords.z.toInt()
            // A local player outside the loaded scene (scene size in tiles times 512 units per
            // tile) gets a black game area, and nothing else in this frame runs; a cutscene's scene
            // (map loading stage 4) holds only the cutscene's own entities.
            if (Client.MAP_LOADING_STAGE != 4 && (playerX < 0 || playerX >= mapRegion.sceneSizeX * 512 || playerZ < 0 || playerZ >= mapRegion.sceneSizeY * 512)) {
                activeToolkit!!.fillRect(componentWidth, x, y, componentHeight, -16777216)
                return
            }
            // Counted only for frames that reach scene drawing; its low byte later becomes the
            // level value when the preference checked below is 2.
            SceneDrawer.timesSceneRendered++

            if ((playerX + 256 - player.size * 256 shr 9) == ComponentMinimap.minimapFlagX && (playerZ + 256 - player.size * 256 shr 9) == ComponentMinimap.minimapFlagY) {
                ComponentMinimap.minimapFlagX = -1
                ComponentMinimap.minimapFlagY = -1
                PulseEvent.delayedMinimapFlagUpdate()
            }

            // Entities are placed first, then projectiles unless this is the login background,
            // then spot animations, all before the scene is drawn further down.
            PlayerUpdate.positionAllEntities()
            if (!loginBackground) {
                SpotAnimation.addProjectilesToScene()
            }
            SpotAnimation.addSpotAnimationsToScene()

            // Fills Camera.gameAreaX, gameAreaY and gameAreaHeight, read just below; the width is
            // taken from GameShell.gameAreaWidth instead.
            AbstractToolkit.calculateGameArea(x, y, componentWidth, true, componentHeight)
            val y2 = Camera.gameAreaY
            val x2 = Camera.gameAreaX
            val height = Camera.gameAreaHeight
            HintArrow.scaledOrthoZoom = OrthoMode.orthoZoom
            val width = GameShell.gameAreaWidth.toInt()

            var x_off = 0
            var y_off = 0
            // Types 1 and 4 differ only in the target point and in adding cameraRandomisationA to
            // the rotation. Type 5 and the cinematic type use their own placement, and any other
            // type leaves the camera fields unchanged.
            when (Camera.cameraCalculationType) {
                1 -> {
                    var yaw = 0
                    yaw = Camera.camAngleX.toInt()
                    // The value is floored at regularLowestYaw shr 8. While shake slot 4 is active it is
                    // also floored at that slot's amplitude plus 128.
                    if (yaw < (Camera.regularLowestYaw shr 8)) {
                        yaw = Camera.regularLowestYaw shr 8
                    }
                    if (Camera.CAM_SHAKING[4] && Shake.CAM_SHAKE_AMPLITUDE[4] + 128 > yaw) {
                        yaw = Shake.CAM_SHAKE_AMPLITUDE[4] + 128
                    }
                    // The sum is masked after adding, so the rotation stays in 0..16383; 16380 +
                    // 10 wraps to 6.
                    val rotation = Camera.camAngleY.toInt() + Camera.cameraRandomisationA and 0x3fff
                    // The target height is the ground at the player minus 200. The distance argument
                    // is ((yaw shr 3) * 3 + 600) shl 2, so yaw 512 gives (64 * 3 + 600) * 4 =
                    // 3168.
                    Camera.setCameraPosition(Camera.cameraBaseX, MapRegion.tileheightForAbsolutePosition(playerX, playerZ, PlayerUpdate.MY_PLAYER_PLANE) - 200, Camera.cameraBaseZ, yaw, rotation, (yaw shr 3) * 3 + 600 shl 2, height)
                }
                4 -> {
                    var yaw = 0
                    yaw = Camera.camAngleX.toInt()
                    if (yaw < (Camera.regularLowestYaw shr 8)) {
                        yaw = Camera.regularLowestYaw shr 8
                    }
                    if (Camera.CAM_SHAKING[4] && Shake.CAM_SHAKE_AMPLITUDE[4] + 128 > yaw) {
                        yaw = Shake.CAM_SHAKE_AMPLITUDE[4] + 128
                    }
                    val rotation = Camera.camAngleY.toInt() and 0x3fff
                    // Same as type 1, but the ground height is taken at cameraTargetAbsX/Z rather
                    // than at the player.
                    Camera.setCameraPosition(Camera.cameraBaseX, MapRegion.tileheightForAbsolutePosition(Camera.cameraTargetAbsX, Camera.cameraTargetAbsZ, PlayerUpdate.MY_PLAYER_PLANE) - 200, Camera.cameraBaseZ, yaw, rotation, (yaw shr 3) * 3 + 600 shl 2, height)
                }
                5 -> {
                    Camera.updateSmoothTransitionCamera(height)
                }
                CinematicCamera.TYPE -> CinematicCamera.place()
            }
            // Blending is applied after the camera is placed. It is paired with restoreCamera and
            // restoreEntities at the end of the frame, which must run after drawing.
            ClientFeatures.blendCamera(this.clientCycle, Camera.cameraCalculationType)
            ClientFeatures.blendEntities(this.clientCycle)
            // Saved after blending and before shake; restored after drawing, so shake offsets
            // affect only this frame. menuBackgroundAlpha holds the saved Y position.
            val savedCameraX = Camera.cameraPositionAbsoluteX
            val savedCameraZ = Camera.cameraPositionAbsoluteZ
            val menuBackgroundAlpha = Camera.cameraPositionAbsoluteY
            val savedPitch = Camera.cameraPitch
            val savedYaw = Camera.cameraYaw
            var offset_x = 0

            for (i in 0..4) {
                if (Camera.CAM_SHAKING[i]) {
                    // The jitter term is random() times (2 * jitter + 1) minus jitter, and the
                    // wave term is sin(phase * frequency / 100) * amplitude. With jitter 0,
                    // amplitude 10 and a sine argument of pi/2, rand is 10.
                    val rand = (random() * (Camera.CAM_SHAKE_JITTER[i] * 2 + 1) - Camera.CAM_SHAKE_JITTER[i] + Math.sin(Shake.CAM_SHAKE_PHASE[i].toDouble() * (Shake.CAM_SHAKE_FREQUENCY[i] / 100.0)) * Shake.CAM_SHAKE_AMPLITUDE[i]).toInt()

                    // Slot 4 shifts pitch, clamped to 1024..3072. Slots 0, 1 and 2 move X, Z and Y
                    // by rand shl 2 (rand 10 gives 40 units), and slot 3 turns yaw, wrapped to 14
                    // bits.
                    if (i == 4) {
                        Camera.cameraPitch += rand
                        if (Camera.cameraPitch < 1024) {
                            Camera.cameraPitch = 1024
                        } else if (Camera.cameraPitch > 3072) {
                            Camera.cameraPitch = 3072
                        }
                    }

                    if (i == 0) {
                        Camera.cameraPositionAbsoluteX += rand shl 2
                    }

                    if (i == 3) {
                        Camera.cameraYaw = rand + Camera.cameraYaw and 0x3fff
                    }

                    if (i == 1) {
                        Camera.cameraPositionAbsoluteZ += rand shl 2
                    }

                    if (i == 2) {
                        Camera.cameraPositionAbsoluteY += rand shl 2
                    }
                }
            }

            // Only X and Y are clamped here. X stays in 0..sceneSizeX * 512 - 1, so a scene 104
            // tiles wide caps X at 53247, and Y is capped by Camera.sceneLength the same way.
            if (Camera.cameraPositionAbsoluteX < 0) {
                Camera.cameraPositionAbsoluteX = 0
            }

            if ((mapRegion.sceneSizeX shl 9) - 1 < Camera.cameraPositionAbsoluteX) {
                Camera.cameraPositionAbsoluteX = (mapRegion.sceneSizeX shl 9) - 1
            }

            if (Camera.cameraPositionAbsoluteY < 0) {
                Camera.cameraPositionAbsoluteY = 0
            }

            if ((Camera.sceneLength shl 9) - 1 < Camera.cameraPositionAbsoluteY) {
                Camera.cameraPositionAbsoluteY = (Camera.sceneLength shl 9) - 1
            }

            // Roofs and atmosphere are updated before the fog colour is read below as the clear
            // colour.
            MapRegion.handleRoofDisplay()
            EnvironmentManager.updateAtmosphere()
            // Given the game area as left, top, right and bottom edges.
            activeToolkit!!.KA(x2, y2, x2 + width, y2 + height)

            if (OrthoMode.orthoEnabled) {
                OrthoMode.clearColour = EnvironmentManager.fogColour
                // A zoom change since the last ortho frame marks every tile dirty over the full
                // 0..Int.MAX_VALUE range; lastOrthoZoom is then updated so this happens once per
                // change.
                if (OrthoMode.lastOrthoZoom != HintArrow.scaledOrthoZoom) {
                    OrthoMode.markOrthoTilesDirty(0, Int.MAX_VALUE, 0, Int.MAX_VALUE)
                }
                OrthoMode.lastOrthoZoom = HintArrow.scaledOrthoZoom
            } else {
                ClientFeatures.beginScene(activeToolkit, x2, y2, width, height)
                activeToolkit!!.ya()
                val clearColour = EnvironmentManager.fogColour

                val environment = EnvironmentManager.environment
                // Without an environment or skybox the target is cleared to the fog colour;
                // otherwise the skybox is drawn at skyboxAngle shl 3 with the shaken camera
                // angles.
                if (environment?.skybox == null) {
                    activeToolkit!!.GA(clearColour)
                } else {
                    environment.skybox!!.render(activeToolkit!!, environment.skyboxAngle shl 3, x2, y2, width, height, Camera.cameraPitch, Camera.cameraYaw, Camera.cameraRoll, clearColour)
                }
            }

            SoundEffectPlayer.updatePlayers()

            // Angles are negated and masked to 14 bits, so pitch 1024 becomes 15360. cameraMatrix
            // must already exist, as !! throws otherwise.
            cameraMatrix!!.createCamera(Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteZ, Camera.cameraPositionAbsoluteY, -Camera.cameraPitch and 0x3fff, -Camera.cameraYaw and 0x3fff, -Camera.cameraRoll and 0x3fff)
            activeToolkit!!.setCamera(cameraMatrix)

            val projection = activeToolkit!!.getScratchMatrix()
            // Centred on the game area, with focal length viewportScaledFov * 2 on both axes, the
            // region's view range as near and far, and the display size. Camera.setProjection
            // below gets the same focal length and centre.
            projection.setPerspective((width / 2 + x2).toFloat(), (y2 + height / 2).toFloat(), (Camera.viewportScaledFov shl 1).toFloat(), (Camera.viewportScaledFov shl 1).toFloat(),
                mapRegion.viewRangeStart.toFloat(), mapRegion.viewRangeEnd.toFloat(), activeToolkit!!.display!!.getWidth().toFloat(), activeToolkit!!.display!!.getHeight().toFloat())
            activeToolkit!!.setModelMatrix(projection)
            Camera.setProjection(Camera.viewportScaledFov shl 1, Camera.viewportScaledFov shl 1, x2 + width / 2, y2 + height / 2)
            // Mouse picking (tileHovered) reads the view and game area this frame is drawn with.
            Camera.storePickingState(cameraMatrix!!, projection, width, height)
            MiniMenu.setViewportOrigin(x2, y2)

            // Gets the same negated angles as the camera matrix, with the arguments in a different
            // order.
            Camera.storePickingCamera(-Camera.cameraPitch and 0x3fff, Camera.cameraPositionAbsoluteY, Camera.cameraPositionAbsoluteZ, -Camera.cameraYaw and 0x3fff, Camera.cameraPositionAbsoluteX, -Camera.cameraRoll and 0x3fff)

            // Preference value 2 gives the render counter's low byte; any other value gives 1.
            val currentLevel: Byte = if (GamePreferences.uid!!.lb!!.value == 2) SceneDrawer.timesSceneRendered.toByte() else 1.toByte()

            if (OrthoMode.orthoEnabled) {
                OrthoMode.setOrthoRotation(-Camera.cameraYaw and 0x3fff, -Camera.cameraRoll and 0x3fff, -Camera.cameraPitch and 0x3fff)
                // Tile coordinates are the player's position shr 9. The flag argument is true when
                // the flickeringEffects preference is 0.
                OrthoMode.drawOrthoScene(Client.visibleAboveY, mapRegion.roofStamps, playerZ shr 9, player.plane + 1, Client.visibleBelowDrawheight, Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteY, GamePreferences.uid!!.flickeringEffects!!.value == 0, Camera.cameraPositionAbsoluteZ, playerX shr 9, Client.visibleAboveX, Client.visibleBelowX, currentLevel, Client.visibleBelowY, this.clientCycle, HintArrow.scaledOrthoZoom)
            } else {
                // Passes the ortho zoom only when orthographicProjection is set, otherwise -1;
                // endScene closes the beginScene made before the sky was cleared.
                SceneDrawer.drawScene(this.clientCycle, Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteZ, Camera.cameraPositionAbsoluteY, mapRegion.roofStamps, Client.visibleBelowDrawheight, Client.visibleAboveX, Client.visibleBelowX, Client.visibleBelowY, Client.visibleAboveY, player.plane + 1, currentLevel, playerX shr 9, playerZ shr 9, GamePreferences.uid!!.flickeringEffects!!.value == 0, if (OrthoMode.orthographicProjection) HintArrow.scaledOrthoZoom else -1, 0, false)
                ClientFeatures.endScene(activeToolkit)
            }

            SoundEffectPlayer.updatePlayers()

            // Tile messages, entity overlays, plugins, hint arrows, the click cross and the
            // mouse-look reticle are drawn only on the game screen.
            if (mainLogicStep == MainLogicStep.STEP_GAME_SCREEN) {
                TileMessage.drawTileMessages(width, height, x2, y2)
                OverlayManager.drawEntities(y2, height, x2, width)
                PluginRuntime.drawViewport(x2, y2, width, height)
                HintArrow.drawHintArrows(x2, y2, width, height)
                StaticMedia.drawClickCross()
                MouseLook.drawCrosshair()
            }
            // Interactives added for this frame are cleared only after the overlays are drawn. The
            // camera fields are then put back to their values from before the shake.
            mapRegion.scene!!.clearInteractives()
            Camera.cameraPositionAbsoluteX = savedCameraX
            Camera.cameraPitch = savedPitch
            Camera.cameraYaw = savedYaw
            Camera.cameraPositionAbsoluteZ = savedCameraZ
            Camera.cameraPositionAbsoluteY = menuBackgroundAlpha

            ClientFeatures.restoreCamera()
            ClientFeatures.restoreEntities()

            // Starts true and is cleared once no urgent cache requests remain; nothing here sets
            // it true again. While it is true, the drawn scene is covered black and the loading
            // message is shown in the current language.
            if (awaitingPriorityRequests) {
                if (Resource.remoteFileRequesterJs5!!.urgentRequestCount == 0) {
                    awaitingPriorityRequests = false
                }
            }
            if (awaitingPriorityRequests) {
                this.activeToolkit!!.fillRect(width, x2, y2, height, -16777216)
                MessageBox.draw(false, FontManager.debugOverlayFont, FontManager.messageboxFont, LocalizedText.loadingPleaseWaitMessage!!.get(language), activeToolkit)
            }
        }
    }
}
