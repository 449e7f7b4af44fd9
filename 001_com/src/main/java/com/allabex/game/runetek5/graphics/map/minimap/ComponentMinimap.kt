/*
 * Builds and draws the minimap. drawGame bakes a square background image of the current region's
 * floors, loc outlines and map icons. drawMinimap then draws that image each frame, rotated and
 * zoomed around the player or camera target, with static map elements, loc icons, ground items,
 * NPCs, players, hint arrows, the destination flag and the player dot on top. The bake either runs
 * in one call or, by default, as a MinimapBuild that drawGameSliced advances a few blocks per
 * frame within a time budget, followed by an IconScan that may first be offered to the frame
 * limiter's idle queue. Committing the scan fills the public loc arrays and the static element
 * queue that drawMinimap reads, and swapping in the new image records its base so icons and image
 * stay aligned after the region base moves. MAP_PLANE holds the plane of the last finished bake;
 * the reset methods set it to -1 to force a rebuild, and GL images are disposed or kept as one
 * spare for reuse.
 */
package com.allabex.game.runetek5.graphics.map.minimap

import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.cycle.FrameLimiter
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.mapsprite.MapSpriteType
import com.allabex.game.runetek5.config.mapsprite.MapSpriteTypeList
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.hint.HintRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.map.worldmap.SanctumMapArea
import com.allabex.game.runetek5.graphics.map.worldmap.SanctumMapGeometry
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapRasterManager
import com.allabex.game.runetek5.graphics.modern.debug.MinimapDump
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.interaction.Friend
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.CollisionFlag
import com.allabex.game.runetek5.scene.CollisionMap
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.MapSpriteMemo
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.TimeTools
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

import prinevio.OpenGL

import java.awt.image.BufferedImage
import java.io.File
import java.util.Arrays
import java.util.Random

import javax.imageio.ImageIO
import com.allabex.game.runetek5.graphics.Toolkit
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

object ComponentMinimap {
    /**
     * Chooses the destination flag sprite that drawMinimap uses: entry 1 of the map flag sprites
     * when true, entry 0 when false.
     */
    @JvmField var minimapContainsFlag = true

    /**
     * Destination flag tile in scene coordinates, paired with minimapFlagY. The resets set both to
     * -1, and drawMinimap draws the flag whenever this value is not 0, at tile * 4 + 2 pixels from
     * the viewer plus a correction for larger players.
     */
    @JvmField var minimapFlagX = -1

    @JvmField var minimapFlagY = -1

    /**
     * Parallel arrays of loc icons, together with the two below. commitIconScan copies in each
     * icon's scene X, scene Y and loc id, and only the first minimapLocCount entries are read. The
     * coordinates are relative to the base the background was baked for, so drawMinimap places
     * them with the image-relative viewer position.
     */
    @JvmField val minimapLocSceneX = IntArray(1014)

    @JvmField val minimapLocSceneY = IntArray(1001)

    @JvmField val minimapLocId = IntArray(1010)

    /**
     * Number of valid entries in the three loc icon arrays. It never exceeds the smallest of them,
     * because IconScan sizes its buffers from these arrays and stops adding at their length.
     */
    @JvmField var minimapLocCount = 0

    /**
     * Baked background drawn by drawMinimap: a square of sceneSizeX * 4 + 96 pixels. While it is
     * null, drawMinimap only clears the component.
     */
    @JvmField var minimapBackground: NativeSprite? = null

    /**
     * Plane the current background was baked for. drawGame(toolkit) rebakes whenever this differs
     * from the player's plane, so storing -1 forces a rebuild on the next call.
     */
    @JvmField var MAP_PLANE = -1

    /**
     * drawMinimap only clears the component when this is 2 or 5, and drawCompass draws the compass
     * only while it is below 3.
     */
    @JvmField var minimapState = 0

    @JvmField var mapAssetLoadingPercentage = 0

    @JvmField var mapViewportScale = 0

    @JvmField var worldMapOverviewSprite: NativeSprite? = null

    // "full" bakes the whole minimap in one call; anything else uses the sliced bake.
    private val MINIMAP_SWAP = (System.getProperty("render.minimapswap") ?: "slice").trim().lowercase().let {
        if (it == "full") it else "slice"
    }

    /**
     * True for every setting except full. It switches on the resumable icon scan, the spare image
     * reuse in retireImage and the default block grid of 8.
     */
    private val SLICED_ICON_SCAN = MINIMAP_SWAP != "full"

    init {
        if (SLICED_ICON_SCAN) {
            // With the sliced scan, MinimapHd's bandRows is set once, when this object is first
            // used.
            MinimapHd.bandRows = 108
        }
    }

    // frames the icon scan may wait on the idle job before finishing on the bake tick.
    private const val SCAN_SLACK_FRAMES = 12

    // scanned rows between deadline checks while nothing is found.
    private const val SCAN_ROWS_PER_CHECK = 16

    // rim drawn around the player dot inside the sanctum hub.
    private const val PLAYER_DOT_RIM = -15722464

    // sliced bake settings: toggle, block grid, per-tick time budget and slice cap.
    private val MINIMAP_SLICES =
        System.getProperty("render.minimapslices") != "false"
    /**
     * Block grid for the sliced bake, read from render.minimapgrid. A missing or unparsable value
     * gives 8 with the sliced scan and 4 otherwise. Any value is clamped to 1..8, so 20 becomes 8
     * and 0 becomes 1.
     */
    private val MINIMAP_GRID =
        (System.getProperty("render.minimapgrid")?.toIntOrNull() ?: if (SLICED_ICON_SCAN) 8 else 4)
            .coerceIn(1, 8)
    /**
     * Per-tick budget in nanoseconds, from render.minimapbudgetms: the default 4.0 ms becomes
     * 4,000,000 and 2.5 becomes 2,500,000. drawGameSliced stops baking blocks once a tick has used
     * it, and it also sets the icon scan deadline.
     */
    private val SLICE_BUDGET_NANOS = ((System.getProperty("render.minimapbudgetms")?.toDoubleOrNull() ?: 4.0) * 1e6).toLong()
    /**
     * Hard cap on blocks baked in one tick, applied even when the time budget is not used up.
     */
    private val MAX_SLICES_PER_TICK = 3

    // extra rows north of each block scanned for locs, so icons anchored beyond the
    // block edge still draw across it. 0 disables the margin.
    private val LOC_MARGIN_NORTH = (System.getProperty("render.minimapnorthmargin")?.toIntOrNull() ?: 4).coerceIn(0, 16)

    // ticks the first step waits for the HD floor before baking without it.
    private val MAX_HD_WAIT_TICKS = 20

    // the build in flight across ticks; null when nothing is mid-bake.
    private var pendingBuild: MinimapBuild? = null

    // base and height of the region the current background was baked for.
    private var imageBaseX = 0

    private var imageBaseY = 0

    /**
     * Scene height in tiles at bake time. drawMinimap uses it to flip the Y pivot, since image row
     * 0 holds the highest scene Y.
     */
    private var imageSizeY = 0

    // static elements of the last committed icon scan.
    private var scannedStaticElements: StaticElements? = null

    // last bake step run, for the swap diagnostics line.
    private var diagStep = -1

    /**
     * Reusable pixel buffer for createBlankImage, reallocated only when the image size changes.
     */
    private var blankPixels = IntArray(0)

    // reused tile visibility grid.
    private var visibilityScratch = Array(0) { BooleanArray(0) }

    // one retired background kept for reuse by the next bake.
    private var spareImage: NativeSprite? = null

    /**
     * Width of spareImage, recorded when it was retired. takeSpareImage compares it and the
     * spare's height with the size wanted.
     */
    private var spareImageSize = 0

    // fixed seed for the bake's colour noise (null = Math.random).
    private val COLOUR_SEED: Long? = System.getProperty("render.minimapseed")?.toLongOrNull()

    // icon scan job currently offered to the frame limiter's idle queue.
    private var slackJob: IconScanJob? = null

    // re-runs every completed sliced icon scan in one call and compares the results.
    private val ICON_VERIFY = System.getProperty("render.minimapverify").let { it != null && !it.equals("false", ignoreCase = true) }

    /**
     * Running totals printed by verifyIconScan: the scans checked, and (below) the scans whose
     * result differed from the one-call reference.
     */
    private var iconVerifyScans = 0

    private var iconVerifyMismatches = 0

    /**
     * Number of sliced bakes to write out as PNG files through dumpBake. The default -1 turns
     * dumping off, and so does a missing render.minimapdumpdir.
     */
    private val DUMP_BAKE = System.getProperty("render.minimapdumpbake")?.toIntOrNull() ?: -1

    private val DUMP_DIR = System.getProperty("render.minimapdumpdir")

    /**
     * Counts every bake finished by drawGameSliced, dumped or not, so DUMP_BAKE limits dumps to
     * the first bakes after start.
     */
    private var bakesCompleted = 0

    // SWAP_DIAG logs one timing line per minimap swap attempt;
    // BAKE_DIAG logs one summary line per sliced bake with the total and worst tick.
    private val SWAP_DIAG = java.lang.Boolean.getBoolean("render.swapdiag")
    private val BAKE_DIAG = System.getProperty("render.minimapdiag").let { it != null && !it.equals("false", ignoreCase = true) }

    // duration of the last map sprite prescan.
    private var lastPrescanNanos = 0L

    /**
     * Memo handed to MapRegion.isMapSpriteCached; prescanMapSprites calls begin on it before every
     * scan.
     */
    private val mapSpriteMemo = MapSpriteMemo()

    /**
     * Drops every image and the in-flight bake through clearImage, then clears the state, the
     * destination flag and MAP_PLANE, so the next drawGame rebuilds from nothing.
     */
    @JvmStatic
    fun resetMinimapFlagAndPlane() {
        clearImage()
        minimapState = 0
        MAP_PLANE = -1
        minimapFlagX = -1
        minimapFlagY = -1
    }

    /**
     * Clears only the state and the destination flag. The baked image and MAP_PLANE stay, so no
     * rebake follows.
     */
    @JvmStatic
    fun resetMinimapFlag() {
        minimapState = 0
        minimapFlagX = -1
        minimapFlagY = -1
    }

    /**
     * Draws the minimap marks of the three loc layers on one tile into the current bake target,
     * with (x, y) as the tile's top-left pixel and 4 pixels per tile. Walls are checked first,
     * then interactive objects, then ground decorations. Any loc type with a map icon draws that
     * icon instead of lines. colorNoActions and colorHasActions colour the wall lines, picked by
     * whether the loc type has actions.
     */
    @JvmStatic
    fun drawLocOnMinimap(
        toolkit: AbstractToolkit, plane: Int, sceneX: Int, sceneY: Int,
        x: Int, y: Int, colorNoActions: Int, colorHasActions: Int,
    ) {
        val scene = Resource.mapRegion!!.getScene()!!
        val wall = scene.getWall(plane, sceneX, sceneY)
        if (wall is GameObject) {
            val locType = Resource.mapRegion!!.getLoctypeList().list(wall.id)
            // Only the low two bits of the rotation are used, giving the four quarter turns 0..3
            // that pick a tile edge below.
            val rotation = wall.getRotation() and 3
            val shape = wall.shape
            if (locType.mapIconId != -1) {
                drawMapIcon(toolkit, locType, rotation, x, y)
            } else {
                var color = colorNoActions
                if (locType.hasActions > 0) {
                    color = colorHasActions
                }
                // Straight walls, and the first half of a whole corner, draw one 4-pixel edge:
                // rotation 0 the left edge, 1 the top, 2 the right at x + 3, and 3 the bottom at y
                // + 3.
                if (shape == ObjectShapes.WALL_STRAIGHT.shape || shape == ObjectShapes.WALL_WHOLE_CORNER.shape) {
                    when (rotation) {
                        0 -> toolkit.drawOpaqueVerticalLine(x, y, 4, color)

                        1 -> toolkit.drawOpaqueHorizontalLine(x, y, 4, color)

                        2 -> toolkit.drawOpaqueVerticalLine(x + 3, y, 4, color)

                        3 -> toolkit.drawOpaqueHorizontalLine(x, y + 3, 4, color)
                    }
                }
                // A straight corner marks a single corner pixel: rotation 0 top-left, 1 top-right,
                // 2 bottom-right, 3 bottom-left.
                if (shape == ObjectShapes.WALL_STRAIGHT_CORNER.shape) {
                    when (rotation) {
                        0 -> toolkit.clearPixels(x, y, 1, 1, color)

                        1 -> toolkit.clearPixels(x + 3, y, 1, 1, color)

                        2 -> toolkit.clearPixels(x + 3, y + 3, 1, 1, color)

                        3 -> toolkit.clearPixels(x, y + 3, 1, 1, color)
                    }
                }
                // A whole corner adds a second edge a quarter turn on from the first. Rotation 0
                // therefore gives left plus top, and rotation 3 gives bottom plus left.
                if (shape == ObjectShapes.WALL_WHOLE_CORNER.shape) {
                    when (rotation) {
                        0 -> toolkit.drawOpaqueHorizontalLine(x, y, 4, color)

                        1 -> toolkit.drawOpaqueVerticalLine(x + 3, y, 4, color)

                        2 -> toolkit.drawOpaqueHorizontalLine(x, y + 3, 4, color)

                        3 -> toolkit.drawOpaqueVerticalLine(x, y, 4, color)
                    }
                }
            }
        }
        // An interactive object leaves a mark only when it has an icon or has the wall-interact
        // shape; other shapes draw nothing.
        val interactiveObject = scene.getInteractiveObject(plane, sceneX, sceneY, Client.INTERACTIVE_OBJECT_COMPARABLE)
        if (interactiveObject is GameObject) {
            val loctype = Resource.mapRegion!!.getLoctypeList().list(interactiveObject.id)
            val rotation = interactiveObject.getRotation() and 3
            val type = interactiveObject.shape
            if (loctype.mapIconId != -1) {
                drawMapIcon(toolkit, loctype, rotation, x, y)
            } else if (type == ObjectShapes.WALL_INTERACT.shape) {
                // These colours are fixed and do not use the passed ones; the second replaces the
                // first when the loc type has actions.
                var color = -0x111112
                if (loctype.hasActions > 0) {
                    color = -0x120000
                }
                // Rotations 0 and 2 draw the diagonal from bottom-left to top-right, and 1 and 3
                // from top-left to bottom-right, each spanning the 4-pixel tile.
                if (rotation == 0 || rotation == 2) {
                    toolkit.drawOpaqueLine(x, y + 3, x + 3, y, color)
                } else {
                    toolkit.drawOpaqueLine(x, y, x + 3, y + 3, color)
                }
            }
        }

        // Ground decorations add only map icons, never lines.
        val groundDecoration = scene.getGroundDecoration(plane, sceneX, sceneY)
        if (groundDecoration is GameObject) {
            val locType = Resource.mapRegion!!.getLoctypeList().list(groundDecoration.id)
            val rotation = groundDecoration.getRotation() and 3
            if (locType.mapIconId != -1) {
                drawMapIcon(toolkit, locType, rotation, x, y)
            }
        }
    }

    /**
     * Draws one frame of the minimap into the component. It turns and zooms the baked background
     * about the viewer's position, then layers the queued static elements, the scanned loc icons,
     * ground items, NPCs, other players, hint arrows, the destination flag and the local player's
     * dot, all clipped to the component.
     */
    @JvmStatic
    fun drawMinimap(toolkit: AbstractToolkit, component: Component, clipLeft: Int, clipTop: Int) {
        val sprite = component.addInteractiveSprite(toolkit)
        if (sprite != null) {
            val dimension = sprite.surface
            toolkit.setClipping(clipLeft, clipTop, clipLeft + component.width, clipTop + component.height)
            // The component's interactive sprite must match the component size exactly; any
            // mismatch throws.
            if (sprite.width != component.width || sprite.height != component.height) {
                throw IllegalStateException("")
            }
            // In these states, or before the first bake has finished, only a cleared rectangle is
            // drawn.
            if (minimapState == 2 || minimapState == 5 || minimapBackground == null) {
                toolkit.clearRectangle(dimension, clipLeft, clipTop)
                return
            }
            // PluginRuntime receives the area and the sprite's row spans before anything is drawn.
            // It is not called when the component is only cleared.
            PluginRuntime.minimapDrawn(clipLeft, clipTop, component.width, component.height, sprite.rowStartX, sprite.rowWidth)
            val mapRegion = Resource.mapRegion!!
            val baseCoordinates = mapRegion.getBaseCoordinates()
            var absX = 0
            var absY = 0
            var rotation = 0
            var zoom = 0
            // In camera mode 4 the view centres on the camera target, with zoom 4096 and no
            // minimapRotation offset. Otherwise it follows the local player, adds minimapRotation
            // and lowers the scale by 16 per zoom step, so minimapZoom 10 gives 4096 - 160 = 3936.
            if (Camera.cameraCalculationType == 4) {
                absX = Client.cameraTargetAbsX
                absY = Client.cameraTargetAbsY
                rotation = (-Camera.camAngleY).toInt() and 0x3fff
                zoom = 4096
            } else {
                val entity = PlayerUpdate.MY_PLAYER!!
                val playerCoords = entity.getAbsolutePosition().coords
                absX = playerCoords.x.toInt()
                absY = playerCoords.z.toInt()
                rotation =
                    ((-Camera.camAngleY).toInt() + Client.minimapRotation) and 0x3fff
                zoom = 4096 - Client.minimapZoom * 16
            }
            // Absolute units run 512 per tile. Adding the base difference gives the viewer's
            // position relative to the base the image was baked at, so the image stays aligned
            // while a rebake is pending after the base moved. Example: a base moved from 3200 to
            // 3208 in X turns absX 5120 into 5120 + 8 * 512 = 9216.
            val imageAbsX = absX + (baseCoordinates.x - imageBaseX) * 512
            val imageAbsY = absY + (baseCoordinates.y - imageBaseY) * 512
            // Pivot in image pixels: absolute / 128 gives 4 pixels per tile, plus the 48-pixel
            // border. Y is flipped because row 0 holds the highest scene Y. Example: imageAbsX
            // 9216 gives 72 + 48 = 120; imageSizeY 104 with imageAbsY 5120 gives 48 + 416 - 40 =
            // 424.
            val pivotX = imageAbsX / 128 + 48
            val pivotY = 48 + imageSizeY * 4 - imageAbsY / 128
            // The background is centred on the component and turned by the 14-bit angle shifted
            // left by two, scaled by zoom, and drawn through the component's surface.
            minimapBackground!!.rotate(
                clipLeft + component.width / 2.0f,
                clipTop + component.height / 2.0f,
                pivotX,
                pivotY,
                zoom,
                rotation shl 2,
                dimension,
                clipLeft,
                clipTop,
            )
            // Queue indexes refer to the StaticElements object that the last committed scan read,
            // so that object is used while it exists; otherwise the region's current one is used.
            val staticElements = scannedStaticElements ?: mapRegion.getStaticElements()
            val first = MapRegion.staticElementsAwaitingDrawing.getFirst()
            var staticElementNode = first as? IntNode
            while (staticElementNode != null) {
                val index = staticElementNode.value
                // Placement packs X in bits 14..27 and Y in bits 0..13. Subtracting the live base
                // gives scene tiles, and tile * 4 + 2 minus the viewer's absolute / 128 gives a
                // pixel offset to the tile centre. Example: tile 30 with absX 5120 gives 122 - 40
                // = 82.
                val sceneX =
                    ((staticElements.bitpackedPlacement[index] shr 14) and 0x3fff) - baseCoordinates.x
                val sceneY =
                    (staticElements.bitpackedPlacement[index] and 0x3fff) - baseCoordinates.y
                val offsetX = sceneX * 4 + 2 - absX / 128
                val offsetY = sceneY * 4 + 2 - absY / 128
                drawMec(
                    toolkit,
                    dimension,
                    component,
                    clipLeft,
                    clipTop,
                    offsetX,
                    offsetY,
                    staticElements.mapCategoryIds[index],
                )
                val node = MapRegion.staticElementsAwaitingDrawing.next()
                staticElementNode = node as? IntNode
            }
            // Loc icons were recorded at bake time, so their offsets use the image-relative
            // position. Locs with alternatives are resolved through the player's variables, and
            // are skipped when no variant applies or the variant has no map category.
            for (i in 0 until minimapLocCount) {
                val offsetX = minimapLocSceneX[i] * 4 + 2 - imageAbsX / 128
                val offsetY = minimapLocSceneY[i] * 4 + 2 - imageAbsY / 128
                var locType = Resource.mapRegion!!.getLoctypeList().list(minimapLocId[i])
                if (locType.alternativeIds != null) {
                    locType = locType.getMultiLoc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)
                        ?: continue
                    if (locType.mapCategoryid == -1) continue
                }
                drawMec(toolkit, dimension, component, clipLeft, clipTop, offsetX, offsetY, locType.mapCategoryid)
            }
            // Each ground item is one dot, drawn only on the plane of the baked background. The
            // pointer packs X in bits 0..13, Y in bits 14..27 and the plane in bits 28..29, the
            // reverse X/Y order of static element placements.
            val node1 = Client.GROUND_ITEMS.first()
            var groundItem = node1 as? GroundItemWrapper
            while (groundItem != null) {
                val plane = ((groundItem.pointer shr 28) and 3L).toInt()
                if (plane == MAP_PLANE) {
                    val sceneX = (groundItem.pointer and 0x3fffL).toInt() - baseCoordinates.x
                    val sceneY =
                        (groundItem.pointer shr 14 and 0x3fffL).toInt() - baseCoordinates.y
                    val sizeX = sceneX * 4 + 2 - absX / 128
                    val sizeZ = sceneY * 4 + 2 - absY / 128
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(0),
                    )
                }
                val node2 = Client.GROUND_ITEMS.next()
                groundItem = node2 as? GroundItemWrapper
            }
            // The call order sets the stacking: NPCs over items and icons, players over NPCs, and
            // hint arrows over players.
            drawNpcs(toolkit, absX, absY, component, dimension, clipLeft, clipTop)
            drawPlayers(absX, absY, component, dimension, clipLeft, clipTop)
            HintRenderer.drawMinimapHintArrows(absX, absY, component, sprite, clipLeft, clipTop)

            // The flag and the player dot are left out in camera mode 4.
            if (Camera.cameraCalculationType != 4) {
                if (minimapFlagX != 0) {
                    val i = minimapFlagX * 4 + 2 - absX / 128
                    val entity = PlayerUpdate.MY_PLAYER!!
                    // Larger players add 2 pixels per extra tile of size to both flag offsets, so
                    // a size-2 player shifts the flag by +2 on each axis.
                    val sizeX = i + (entity.getSize() - 1) * 2
                    val flagY = minimapFlagY * 4 + 2 - absY / 128
                    val entity1 = PlayerUpdate.MY_PLAYER!!
                    val sizeZ = flagY + (entity1.getSize() - 1) * 2
                    val mapflagSprites = StaticMedia.mapflagSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapflagSprites?.get(if (minimapContainsFlag) 1 else 0),
                    )
                }
                val entity = PlayerUpdate.MY_PLAYER!!
                // A hidden local player gets no dot. The dot is a 3 by 3 square at the component
                // centre. Inside the sanctum hub, a 5 by 5 PLAYER_DOT_RIM square is drawn under it
                // first, leaving a one-pixel rim. The hub test turns the viewer's position into
                // absolute tiles with absX shr 9.
                if (!entity.hidden) {
                    val dotX = clipLeft + component.width / 2
                    val dotY = clipTop + component.height / 2
                    if (SanctumMapGeometry.inHub(
                            baseCoordinates.x + (absX shr 9),
                            baseCoordinates.y + (absY shr 9),
                        )
                    ) {
                        toolkit.clearPixels(dotX - 2, dotY - 2, 5, 5, PLAYER_DOT_RIM)
                    }
                    toolkit.clearPixels(dotX - 1, dotY - 1, 3, 3, -1)
                }
            }
        }
    }

    /**
     * Draws a sprite at a pixel offset from the viewer, sizeX east and sizeZ north, turned by the
     * minimap rotation and centred on the component. Offsets longer than half the larger component
     * side plus 10 are skipped. For a 176 by 176 component the limit is 98: (30, 40) gives 2500 <=
     * 9604 and draws, while (90, 60) gives 11700 and does not.
     */
    @JvmStatic
    fun drawEntity(
        component: Component,
        dimension: ComponentSurface,
        clipLeft: Int,
        clipTop: Int,
        sizeX: Int,
        sizeZ: Int,
        sprite: NativeSprite?,
    ) {
        if (sprite != null) {
            var rotation: Int
            if (Camera.cameraCalculationType == 4) {
                rotation = Camera.camAngleY.toInt() and 0x3fff
            } else {
                rotation = (Camera.camAngleY.toInt() + Client.minimapRotation) and 0x3fff
            }
            val largestSize = Math.max(component.width / 2, component.height / 2) + 10
            val size2d = sizeZ * sizeZ + sizeX * sizeX
            if (size2d <= largestSize * largestSize) {
                // The sine and cosine are taken at the 14-bit angle, and each product is shifted
                // right by 14 to return to pixels. Outside camera mode 4 both are scaled by 256 /
                // (minimapZoom + 256), so a zoom of 256 halves every distance.
                var xan = MathUtils.SINE[rotation]
                var zan = MathUtils.COSINE[rotation]
                if (Camera.cameraCalculationType != 4) {
                    xan = xan * 256 / (Client.minimapZoom + 256)
                    zan = zan * 256 / (Client.minimapZoom + 256)
                }
                val w = (zan * sizeX + sizeZ * xan) shr 14
                val h = (sizeZ * zan - xan * sizeX) shr 14
                sprite.drawWithSurface(
                    w + component.width / 2 + clipLeft - sprite.getSpriteWidth() / 2,
                    clipTop + component.height / 2 - h - sprite.getSpriteHeight() / 2,
                    dimension,
                    clipLeft,
                    clipTop,
                )
            }
        }
    }

    /**
     * Draws a loc's map icon from its map sprite type, with (drawPositionX, drawPositionY) as the
     * anchor tile's top-left pixel. Nothing is drawn when the sprite type has no file or the
     * rotated sprite cannot be made. Rotating icons add the loc's own icon rotation, masked to
     * 0..3; all other icons use rotation 0.
     */
    @JvmStatic
    fun drawMapIcon(
        toolkit: AbstractToolkit, locType: ObjectType, rotation: Int,
        drawPositionX: Int, drawPositionY: Int,
    ) {
        var rotation = rotation
        val list: MapSpriteTypeList = TypeLists.MAP_SPRITE!!
        val mapspriteType: MapSpriteType = list.list(locType.mapIconId)
        if (mapspriteType.fileId != -1) {
            if (locType.mapIconRotates) {
                rotation += locType.mapIconRotation
                rotation = rotation and 3
            } else {
                rotation = 0
            }
            val nativeSprite = mapspriteType.createRotatedNativeSprite(toolkit, rotation, locType.mapIconFlipped)
            if (nativeSprite != null) {
                val sizeX: Int
                val sizeY: Int
                // Odd rotations swap the footprint, so a 2 by 3 loc turned once covers 3 by 2
                // tiles. The icon is raised by (sizeY - 1) * 4 pixels to cover the footprint's
                // further rows; for sizeY 2 that is 4 pixels.
                if ((rotation and 1) == 1) {
                    sizeX = locType.sizeY
                    sizeY = locType.sizeX
                } else {
                    sizeX = locType.sizeX
                    sizeY = locType.sizeY
                }
                var upscaledSizeX: Int
                var upscaledSizeY: Int
                upscaledSizeX = nativeSprite.getSpriteWidth()
                upscaledSizeY = nativeSprite.getSpriteHeight()

                // Sprite types flagged for upscaling are stretched to 4 pixels per footprint tile,
                // 12 by 8 in the example above; all others keep the sprite's own size.
                if (mapspriteType.requiresUpscaling) {
                    upscaledSizeX = sizeX * 4
                    upscaledSizeY = sizeY * 4
                }
                // A non-zero background colour is passed with its alpha byte forced fully opaque.
                if (mapspriteType.backgroundColor != 0) {
                    nativeSprite.drawCircle(
                        drawPositionX,
                        drawPositionY - (sizeY - 1) * 4,
                        upscaledSizeX,
                        upscaledSizeY,
                        0,
                        -0x1000000 or mapspriteType.backgroundColor,
                        1,
                    )
                } else {
                    nativeSprite.drawCircle(
                        drawPositionX,
                        drawPositionY - (sizeY - 1) * 4,
                        upscaledSizeX,
                        upscaledSizeY,
                    )
                }
            }
        }
    }

    // drops the in-flight bake and forces the next drawGame to rebuild the minimap.
    @JvmStatic
    fun reset() {
        MinimapHd.invalidate()
        // The in-flight image is retired, which on the sliced path keeps it as the spare. The
        // shown background stays up until the rebake replaces it.
        retireImage(pendingBuild?.image, Renderers.activeToolkit)
        pendingBuild = null
        cancelSlackJob()
        MAP_PLANE = -1
    }

    /**
     * Draws the compass at the component's centre, turned by the minimap view angle, or clears the
     * component once minimapState reaches 3.
     */
    @JvmStatic
    fun drawCompass(
        component: Component, clipLeft: Int, clipTop: Int,
    ) {
        val activeToolkit = Renderers.activeToolkit
        val sprite = component.addInteractiveSprite(activeToolkit!!)
        if (sprite != null) {
            activeToolkit.setClipping(
                clipLeft,
                clipTop,
                component.width + clipLeft,
                clipTop + component.height,
            )
            if (minimapState < 3) {
                // The angle is the negated camera yaw plus twice minimapRotation, masked to 14
                // bits and shifted left by two before drawing.
                var angle = (-Camera.camAngleY).toInt()
                angle = (angle + Client.minimapRotation * 2) and 0x3fff
                angle = angle shl 2
                val compassSprite = StaticMedia.compassSprite
                compassSprite!!.drawRotatedSprite(
                    component.width / 2.0f + clipLeft,
                    component.height / 2.0f + clipTop,
                    angle,
                    sprite.surface,
                    clipLeft,
                    clipTop,
                )
            } else {
                activeToolkit.clearRectangle(sprite.surface, clipLeft, clipTop)
            }
        }
    }

    /**
     * Draws a dot for each other visible player on the local player's plane, at pixel offsets from
     * (absX, absY). One dot sprite is chosen per player by priority: pMapdot 6, same team 4,
     * reduced attack priority 7, online friend 3, friends chat member 5, and 2 otherwise.
     */
    @JvmStatic
    fun drawPlayers(
        absX: Int, absY: Int, component: Component,
        dimension: ComponentSurface, clipLeft: Int, clipTop: Int,
    ) {
        val numPlayerIndices = PlayerUpdate.NUM_OUT_PLAYER_INDICES
        val playerIndices = PlayerUpdate.OUT_PLAYER_INDICES
        for (playerIndex in 0 until numPlayerIndices) {
            val player = PlayerUpdate.players[playerIndices[playerIndex]]
            if (player != null && player.hasAppearance()) {
                if (player.hidden) continue
                val entity = PlayerUpdate.MY_PLAYER!!
                // The local player and players on other planes are skipped.
                if (player == entity || player.plane != PlayerUpdate.MY_PLAYER!!.plane) continue
                val absolutePosition = player.getAbsolutePosition().coords
                val sizeX = absolutePosition.x.toInt() / 128 - absX / 128
                val sizeZ = absolutePosition.z.toInt() / 128 - absY / 128
                var isFriend = false
                val friendCount = FriendList.FRIEND_COUNT
                // A friend counts only when its worldId is non-zero; display names are compared
                // exactly.
                for (friendIndex in 0 until friendCount) {
                    val friend: Friend? = FriendList.FRIENDS[friendIndex]
                    if (friend != null && player.displayName == friend.displayName && friend.worldId != 0) {
                        isFriend = true
                        break
                    }
                }
                var inFriendschat = false
                val fcPlayerCount = FriendsChat.FC_PLAYER_COUNT
                for (fcPlayerIndex in 0 until fcPlayerCount) {
                    if (player.displayName == FriendsChat.FC_PLAYERS?.get(fcPlayerIndex)?.username) {
                        inFriendschat = true
                        break
                    }
                }
                // Team 0 never matches, so two players without a team are not drawn as teammates.
                val onSameTeam = if (player.teamId != 0) {
                    player.teamId == PlayerUpdate.MY_PLAYER!!.teamId
                } else {
                    false
                }
                if (player.pMapdot) {
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(6),
                    )
                } else if (onSameTeam) {
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(4),
                    )
                } else if (player.reduceAttackPriority) {
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(7),
                    )
                } else if (isFriend) {
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(3),
                    )
                } else if (inFriendschat) {
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(5),
                    )
                } else {
                    val mapdotSprites = StaticMedia.mapdotSprites
                    drawEntity(
                        component,
                        dimension,
                        clipLeft,
                        clipTop,
                        sizeX,
                        sizeZ,
                        mapdotSprites?.get(2),
                    )
                }
            }
        }
    }

    /**
     * Draws each updated NPC on the local player's plane whose type, after alternatives are
     * resolved through the player's variables, is shown on the minimap and visible. It uses
     * drawMec when the type has a map element and dot sprite 1 otherwise.
     */
    @JvmStatic
    fun drawNpcs(
        toolkit: AbstractToolkit, absX: Int, absY: Int,
        component: Component, dimension: ComponentSurface, clipLeft: Int, clipTop: Int,
    ) {
        val npcUpdateIndex = Client.NPC_UPDATE_INDEX
        for (npcIndex in 0 until npcUpdateIndex) {
            val node = Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[npcIndex])
            if (node is ObjectNode) {
                val npcEntity = node.value as? NpcEntity
                if (npcEntity != null && npcEntity.hasDefinition()) {
                    if (npcEntity.plane != PlayerUpdate.MY_PLAYER!!.plane) continue
                    var npctype: NPCType? = npcEntity.definitions
                    // When getMultiNpc gives null, the NPC is skipped.
                    if (npctype != null && npctype.alternativeIds != null) {
                        npctype = npctype.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)
                    }
                    if (npctype != null && npctype.displayOnMinimap) {
                        if (npctype.visible) {
                            val absolutePosition = npcEntity.getAbsolutePosition().coords
                            val sizeX = absolutePosition.x.toInt() / 128 - absX / 128
                            val sizeZ = absolutePosition.z.toInt() / 128 - absY / 128
                            if (npctype.mecId != -1) {
                                drawMec(
                                    toolkit,
                                    dimension,
                                    component,
                                    clipLeft,
                                    clipTop,
                                    sizeX,
                                    sizeZ,
                                    npctype.mecId,
                                )
                            } else {
                                val mapdotSprites = StaticMedia.mapdotSprites
                                drawEntity(
                                    component,
                                    dimension,
                                    clipLeft,
                                    clipTop,
                                    sizeX,
                                    sizeZ,
                                    mapdotSprites?.get(1),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one map element type at a pixel offset from the viewer: an optional polygon, filled
     * and outlined with per-edge colours, an optional icon, and an optional area name. Nothing is
     * drawn when the type is missing, hidden on the minimap or fails shouldDraw for the player's
     * variables.
     */
    @JvmStatic
    fun drawMec(
        toolkit: AbstractToolkit, dimension: ComponentSurface,
        component: Component, clipLeft: Int, clipTop: Int, offsetX: Int, offsetY: Int, mecId: Int,
    ) {
        val mecType: MECType? = TypeLists.MEC!!.list(mecId)
        if (mecType != null) {
            if (mecType.displayedOnMinimap) {
                if (mecType.shouldDraw(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)) {
                    var i = 0
                    if (mecType.offsets != null) {
                        val offsets = mecType.offsets!!
                        // offsets are flat (x, y) tile pairs. Each vertex is scaled by 4, added to
                        // the element's offset and turned with the same rotation and zoom as
                        // drawEntity, then centred on the component, so polygonPoints holds screen
                        // pixels in the same pairs.
                        val polygonPoints = IntArray(offsets.size)
                        i = 0
                        while (i < polygonPoints.size / 2) {
                            var rotation: Int
                            if (Camera.cameraCalculationType == 4) {
                                rotation = Camera.camAngleY.toInt() and 0x3fff
                            } else {
                                rotation =
                                    (Camera.camAngleY.toInt() + Client.minimapRotation) and 0x3fff
                            }
                            var xan = MathUtils.SINE[rotation]
                            var zan = MathUtils.COSINE[rotation]
                            if (Camera.cameraCalculationType != 4) {
                                xan = xan * 256 / (Client.minimapZoom + 256)
                                zan = zan * 256 / (Client.minimapZoom + 256)
                            }
                            polygonPoints[i * 2] =
                                clipLeft + component.width / 2 + (((
                                    offsets[i * 2 + 1] * 4 + offsetY) *
                                    xan + zan * (offsetX + offsets[i * 2] * 4)) shr 14)
                            polygonPoints[i * 2 + 1] =
                                component.height / 2 + clipTop - (((
                                    (offsets[i * 2 + 1] * 4) +
                                        offsetY) * zan - xan * (offsetX + offsets[i * 2] * 4)) shr 14)
                            i++
                        }
                        // The fill is masked to the per-row start and width of the component's
                        // interactive sprite.
                        val sprite = component.addInteractiveSprite(toolkit)
                        if (sprite != null) {
                            val lineColor = mecType.lineColor
                            val rowStartX = sprite.rowStartX!!
                            val rowWidth = sprite.rowWidth!!
                            WorldMapRasterManager.fillPolygonMasked(toolkit, polygonPoints, lineColor, rowStartX, rowWidth)
                        }
                        // With dash spacing set, the edges are dashed. Edge j uses
                        // colors[colorPointers[j] and 0xff], and the closing edge from the last
                        // vertex back to the first uses the last colour pointer.
                        if (mecType.dashLineSpacing > 0) {
                            var closeY1 = 0
                            var closeTmp = 0
                            var swapTmp = 0
                            val colors = mecType.colors!!
                            val colorPointers = mecType.colorPointers!!
                            var j = 0
                            while (j < polygonPoints.size / 2 - 1) {
                                var lineX0 = polygonPoints[j * 2]
                                var lineY0 = polygonPoints[j * 2 + 1]
                                var lineX1 = polygonPoints[(j + 1) * 2]
                                var lineY1 = polygonPoints[(j + 1) * 2 + 1]
                                // The endpoints are ordered so the line runs left to right, or top
                                // to bottom when it is vertical, before the dashed draw.
                                if (lineX1 < lineX0) {
                                    swapTmp = lineX0
                                    val swapTmpY = lineY0
                                    lineX0 = lineX1
                                    lineY0 = lineY1
                                    lineX1 = swapTmp
                                    lineY1 = swapTmpY
                                } else if (lineX0 == lineX1 && lineY1 < lineY0) {
                                    swapTmp = lineY0
                                    lineY0 = lineY1
                                    lineY1 = swapTmp
                                }
                                toolkit.drawTexturedLine(
                                    lineX0,
                                    lineY0,
                                    lineX1,
                                    lineY1,
                                    colors[colorPointers[j].toInt() and 0xff],
                                    dimension,
                                    clipLeft,
                                    clipTop,
                                    mecType.dashLineSpacing,
                                    mecType.dashLineLength,
                                    mecType.dashLineOffset,
                                )
                                j++
                            }
                            // The closing edge is ordered the same way; j is reused here as its
                            // start X.
                            j = polygonPoints[polygonPoints.size - 2]
                            var closeY0 = polygonPoints[polygonPoints.size - 1]
                            var closeX1 = polygonPoints[0]
                            closeY1 = polygonPoints[1]
                            if (closeX1 < j) {
                                closeTmp = j
                                swapTmp = closeY0
                                j = closeX1
                                closeY0 = closeY1
                                closeX1 = closeTmp
                                closeY1 = swapTmp
                            } else if (closeX1 == j && closeY1 < closeY0) {
                                closeTmp = closeY0
                                closeY0 = closeY1
                                closeY1 = closeTmp
                            }
                            toolkit.drawTexturedLine(
                                j,
                                closeY0,
                                closeX1,
                                closeY1,
                                colors[colorPointers[colorPointers.size - 1].toInt() and 0xff],
                                dimension,
                                clipLeft,
                                clipTop,
                                mecType.dashLineSpacing,
                                mecType.dashLineLength,
                                mecType.dashLineOffset,
                            )
                        } else {
                            // Without dashes, the edges are solid lines in the same colours, drawn
                            // without reordering.
                            val colors = mecType.colors!!
                            val colorPointers = mecType.colorPointers!!
                            for (j in 0 until polygonPoints.size / 2 - 1) {
                                toolkit.drawSurfaceLine(
                                    polygonPoints[j * 2],
                                    polygonPoints[j * 2 + 1],
                                    polygonPoints[(j + 1) * 2],
                                    polygonPoints[(j + 1) * 2 + 1],
                                    colors[colorPointers[j].toInt() and 0xff],
                                    dimension,
                                    clipLeft,
                                    clipTop,
                                )
                            }
                            toolkit.drawSurfaceLine(
                                polygonPoints[polygonPoints.size - 2],
                                polygonPoints[polygonPoints.size - 1],
                                polygonPoints[0],
                                polygonPoints[1],
                                colors[colorPointers[colorPointers.size - 1].toInt() and 0xff],
                                dimension,
                                clipLeft,
                                clipTop,
                            )
                        }
                    }
                    // When the type has an icon archive and the icon loads, it is drawn like an
                    // entity sprite at the same offset.
                    var iconSprite: NativeSprite? = null
                    if (mecType.defaultIconArchive != -1) {
                        iconSprite = mecType.getIcon(toolkit, false)
                        if (iconSprite != null) {
                            drawEntity(component, dimension, clipLeft, clipTop, offsetX, offsetY, iconSprite)
                        }
                    }
                    // The area name is placed below the icon by the icon's height, or at offset 0
                    // when there is no icon.
                    if (mecType.areaName != null) {
                        i = 0
                        if (iconSprite != null) {
                            i = iconSprite.getHeight()
                        }
                        var fontRenderer: AbstractFontRenderer? = Renderers.FONT_RENDERER
                        var fontMetrics: FontMetrics? = FontManager.worldMapAreaFont
                        // baseTextzoom values 1 and 2 pick other renderer and metrics pairs; any
                        // other value keeps the world map area font.
                        if (mecType.baseTextzoom == 1) {
                            fontRenderer = FontManager.debugOverlayFont
                            fontMetrics = FontManager.messageboxFont
                        }
                        if (mecType.baseTextzoom == 2) {
                            fontRenderer = MiniMenu.minimenuHeader
                            fontMetrics = FontMetrics.defaultFontMetrics
                        }
                        InterfaceComponentRenderer.drawMinimapText(
                            component,
                            dimension,
                            clipLeft,
                            clipTop,
                            offsetX,
                            offsetY,
                            i,
                            mecType.areaName!!,
                            fontRenderer!!,
                            fontMetrics!!,
                            mecType.defaultTextColor,
                        )
                    }
                }
            }
        }
    }

    // bakes the minimap background for the current region; the sliced bake takes over
    // unless slices are off or a display resize, clipping reset or collision view is active.
    @JvmStatic
    fun drawGame(toolkit: AbstractToolkit, fromPlane: Int): Boolean {
        Utils.time()
        // Returns true only when a finished background has been swapped in; false leaves MAP_PLANE
        // unchanged, so the caller retries next frame. A toolkit that is not ready for rendering
        // causes no change.
        if (!toolkit.readyForRendering()) {
            return false
        }
        if (MINIMAP_SLICES && !MapRegion.requiresDisplayResize
            && !MapRegion.requiresClippingReset
            && !MapRegion.visualizeClippedTilesOnMinimap
        ) {
            return drawGameSliced(toolkit, fromPlane)
        }
        // One-call path: a pending HD upload is pumped first, and any sliced build in flight is
        // dropped together with its image.
        MinimapHd.pumpUpload(toolkit)
        disposeImage(pendingBuild?.image, toolkit)
        pendingBuild = null
        val mapRegion = Resource.mapRegion!!
        val regionDimensionX = mapRegion.sceneSizeX
        val regionDimensionY = mapRegion.sceneSizeY
        val settingsBits = mapRegion.getSettingsBits()
        val scene = mapRegion.getScene()!!
        val illustratedFloor = MinimapHd.floorForBake(toolkit, mapRegion, fromPlane)
        val bakeBase = mapRegion.getBaseCoordinates()
        // The region is baked in square blocks of halfRegionDimension tiles, so a 104-tile region
        // gives four 52-tile blocks. When the display must be resized, the whole region is one
        // block, drawn straight into the image with a 48-pixel border.
        var halfRegionDimension = regionDimensionX / 2
        // Fails without drawing anything when any map sprite the region needs is not cached yet.
        if (!prescanMapSprites(settingsBits, fromPlane, 0, 0, regionDimensionX, regionDimensionY)) {
            return false
        }
        // Image side is 4 pixels per tile plus 48 on each side, so 104 tiles give 512 pixels.
        val minimapDimension = regionDimensionX * 4 + 48 + 48
        var directDisplay: DirectDisplay? = null
        var centerOffsetX = 0
        var centerOffsetY = 0
        disposeImage(minimapBackground, toolkit)
        // Resize path: the sprite's framebuffer becomes the display, so drawing lands in the image
        // directly and no capture is needed.
        if (MapRegion.requiresDisplayResize) {
            minimapBackground = toolkit.generateEmptySprite(minimapDimension, minimapDimension, false, true)
            directDisplay = toolkit.getImageProducer()
            directDisplay.setFramebuffer(0, minimapBackground!!.getFramebuffer())
            val minimapRenderBuffer: RenderBuffer = toolkit.getRenderBuffer(minimapDimension, minimapDimension)
            directDisplay.setRenderBuffer(minimapRenderBuffer)
            toolkit.setDisplay(directDisplay)
            halfRegionDimension = regionDimensionX
            centerOffsetX = 48
            centerOffsetY = 48
            toolkit.applyClearFlags(1, 0)
        } else {
            minimapBackground = createBlankImage(toolkit, minimapDimension)
        }
        // The image base is recorded here, at the start of the bake; the sliced path records it
        // only when its image is swapped in.
        noteImageBase(mapRegion)
        mapRegion.getEnvironmentManager().prepareLights()
        // Colours for this bake. Locs without actions get BACKGROUND_COLOR or'd with three
        // channels, each drawn from 228..247. Locs with actions get the same with only red set.
        // pixelClearColor has each channel drawn from 0..7. Math.random makes each bake slightly
        // different.
        val backgroundMaxRandomise = MapRegion.BACKGROUND_COLOR or
            (((238 + (Math.random() * 20.0).toInt() - 10) shl 16) +
                ((238 + (Math.random() * 20.0).toInt() - 10) shl 8) +
                (238 + (Math.random() * 20.0).toInt() - 10))
        val backgroundMinRandomise = MapRegion.BACKGROUND_COLOR or
            ((238 + (Math.random() * 20.0).toInt() - 10) shl 16)
        val pixelClearColor = ((Math.random() * 8.0).toInt() shl 16) or
            ((Math.random() * 8.0).toInt() shl 8) or (Math.random() * 8.0).toInt()
        // The visibility grid covers a block plus its overlap tiles and is shared through
        // visibilityGrid.
        val visibleTiles = visibilityGrid(halfRegionDimension + 1 + 2)
        var width = 0
        while (width < regionDimensionX) {
            var length = 0
            while (length < regionDimensionY) {
                var drawPositionX = centerOffsetX
                var drawPositionY = centerOffsetY
                var tilesStartX = width
                // Each block reads one extra tile before it and one after it, where the region
                // allows. Starting past 0 moves the draw origin 4 pixels right for the extra
                // column, and the extra row after the block moves it 4 pixels down. Only the
                // block's own square is captured, so the overlap just gives the edges their
                // neighbours.
                if (width > 0) {
                    tilesStartX = width - 1
                    drawPositionX = centerOffsetX + 4
                }
                var tilesStartY = length
                if (length > 0) {
                    tilesStartY = length - 1
                }
                var tilesEndX = halfRegionDimension + width
                if (tilesEndX < regionDimensionX) {
                    tilesEndX++
                }
                var tilesEndY = halfRegionDimension + length
                if (tilesEndY < regionDimensionY) {
                    tilesEndY++
                    drawPositionY = centerOffsetY + 4
                }
                // Clipping bounds drawing to the block's square from the origin;
                // requiresClippingReset turns clipping off instead.
                if (MapRegion.requiresClippingReset) {
                    toolkit.resetClipping()
                } else {
                    toolkit.setClipping(
                        0,
                        0,
                        drawPositionX + halfRegionDimension * 4,
                        drawPositionY + halfRegionDimension * 4,
                    )
                }
                toolkit.applyClearFlags(3, MapRegion.BACKGROUND_COLOR)
                val minHalfRegionDimension = Math.min(halfRegionDimension, regionDimensionX - 1)
                // Each plane from fromPlane up to 3 is drawn over the last: the block's visibility
                // is read into the grid, then the floor is drawn, the HD floor on the first plane
                // only, and then the locs.
                for (z in fromPlane until 4) {
                    for (x in 0..minHalfRegionDimension) {
                        for (y in 0..minHalfRegionDimension) {
                            visibleTiles[x][y] = settingsBits.isVisible(fromPlane, z, x + tilesStartX, y + tilesStartY)
                        }
                    }
                    val surfaceHeightmap = scene.surfaceHeightmap
                    val ground: Ground = surfaceHeightmap!![z]!!
                    ground.renderMinimapFloor(
                        centerOffsetX,
                        centerOffsetY,
                        tilesStartX,
                        tilesStartY,
                        tilesEndX,
                        tilesEndY,
                        visibleTiles,
                    )
                    // The HD floor goes over the ordinary floor of fromPlane only, at the pixel
                    // position MinimapArtRaster derives for this block.
                    if (z == fromPlane && illustratedFloor != null) {
                        illustratedFloor.draw(
                            MinimapArtRaster.bakeX(drawPositionX, width),
                            MinimapArtRaster.bakeY(drawPositionY, length, halfRegionDimension, regionDimensionY),
                        )
                    }
                    if (!MapRegion.visualizeClippedTilesOnMinimap) {
                        // Locs are read from 4 tiles before the block, so outlines and icons
                        // anchored there still spill into it. Tiles hidden on this plane or
                        // covered by the HD art are skipped. Pixel Y counts down from the block
                        // top: offsetY 0 lands at origin + half * 4 - 4, the block's bottom row.
                        for (offsetX in -4 until halfRegionDimension) {
                            for (offsetY in -4 until halfRegionDimension) {
                                val sceneX = width + offsetX
                                val sceneY = length + offsetY
                                if (sceneX < 0 || sceneY < 0) continue
                                if (!settingsBits.isVisible(fromPlane, z, sceneX, sceneY)) continue
                                if (MinimapHd.hidesLocsAt(illustratedFloor, bakeBase.x + sceneX, bakeBase.y + sceneY)) continue
                                var locPlane = z
                                // Where roofs are hidden, locs come from the plane below; on plane
                                // 0 that gives -1 and the tile is skipped.
                                if (settingsBits.areRoofsHidden(sceneX, sceneY)) locPlane = z - 1
                                if (locPlane >= 0) {
                                    drawLocOnMinimap(
                                        toolkit,
                                        locPlane,
                                        sceneX,
                                        sceneY,
                                        drawPositionX + offsetX * 4,
                                        (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                                        backgroundMaxRandomise,
                                        backgroundMinRandomise,
                                    )
                                }
                            }
                        }
                    }
                }
                // Collision view, drawn instead of locs. Blocked tiles are filled, and single-side
                // flags draw one edge line in a fixed colour. The checks run in order and only the
                // first match draws.
                if (MapRegion.visualizeClippedTilesOnMinimap) {
                    val collision = mapRegion.getCollisionMap(fromPlane)
                    for (offsetX in 0 until halfRegionDimension) {
                        for (offsetY in 0 until halfRegionDimension) {
                            val tileX = width + offsetX
                            val tileY = length + offsetY
                            val activeFlag = collision.collisionFlags[tileX - collision.offsetX][tileY - collision.offsetY]
                            if (!CollisionMap.notFlagged(
                                    activeFlag,
                                    arrayOf(CollisionFlag.BLOCKED_DECO, CollisionFlag.BLOCKED, CollisionFlag.ALT_OBJ),
                                )
                            ) {
                                toolkit.clearPixels(
                                    drawPositionX + offsetX * 4,
                                    (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                                    4,
                                    4,
                                    -0x6622ff56,
                                )
                            } else if (!CollisionMap.notFlagged(
                                    activeFlag,
                                    arrayOf(CollisionFlag.N_ALT_OBJ),
                                )
                            ) {
                                toolkit.drawOpaqueHorizontalLine(
                                    drawPositionX + offsetX * 4,
                                    (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                                    4,
                                    -0x6622ff56,
                                )
                            } else if (!CollisionMap.notFlagged(
                                    activeFlag,
                                    arrayOf(CollisionFlag.E_ALT_OBJ),
                                )
                            ) {
                                toolkit.drawOpaqueVerticalLine(
                                    drawPositionX + offsetX * 4 + 3,
                                    (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                                    4,
                                    -0x6622ff56,
                                )
                            } else if (!CollisionMap.notFlagged(
                                    activeFlag,
                                    arrayOf(CollisionFlag.S_ALT_OBJ),
                                )
                            ) {
                                toolkit.drawOpaqueHorizontalLine(
                                    drawPositionX + offsetX * 4,
                                    (halfRegionDimension - offsetY) * 4 + drawPositionY - 4 + 3,
                                    4,
                                    -0x6622ff56,
                                )
                            } else if (!CollisionMap.notFlagged(
                                    activeFlag,
                                    arrayOf(CollisionFlag.W_ALT_OBJ),
                                )
                            ) {
                                toolkit.drawOpaqueVerticalLine(
                                    drawPositionX + offsetX * 4,
                                    (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                                    4,
                                    -0x6622ff56,
                                )
                            }
                        }
                    }
                }
                // pixelClearColor is applied over the block square in mode 2 before the capture.
                toolkit.drawFilledRectangle(
                    drawPositionX,
                    drawPositionY,
                    halfRegionDimension * 4,
                    halfRegionDimension * 4,
                    pixelClearColor,
                    2,
                )
                if (!MapRegion.requiresDisplayResize) {
                    // The block is copied into the image with Y flipped. With 104 tiles and
                    // 52-tile blocks, length 0 goes to image Y 416 + 48 - 0 - 208 = 256 and length
                    // 52 to 48, while width 52 goes to image X 256.
                    minimapBackground!!.captureScreenRegion(
                        width * 4 + 48,
                        regionDimensionY * 4 + 48 - length * 4 - halfRegionDimension * 4,
                        halfRegionDimension * 4,
                        halfRegionDimension * 4,
                        drawPositionX,
                        drawPositionY,
                    )
                    // With requiresClippingReset, each captured block is shown at (256, 0) and a
                    // frame is rendered, then the thread sleeps two seconds. Exceptions are
                    // printed and ignored.
                    if (MapRegion.requiresClippingReset) {
                        minimapBackground!!.draw(256, 0)
                        try {
                            toolkit.renderFrame()
                            TimeTools.sleep(2000L)
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }
                }
                length += halfRegionDimension
            }
            width += halfRegionDimension
        }
        // The resize path ends by handing the display back to the toolkit, with the same
        // two-second showing once for the whole image.
        if (MapRegion.requiresDisplayResize) {
            toolkit.resizeDisplay(directDisplay!!)
            if (MapRegion.requiresClippingReset) {
                minimapBackground!!.draw(256, 0)
                try {
                    toolkit.renderFrame()
                    TimeTools.sleep(2000L)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
        // Clipping and clear flags are restored and components are put back on top. The icon scan
        // then runs in full and is committed before this returns.
        toolkit.resetClipping()
        toolkit.applyClearFlags(1, 1)
        GameShell.setComponentsOnTop()
        scanIcons(mapRegion, scene, settingsBits, fromPlane)
        MinimapDump.dump(minimapBackground, if (illustratedFloor != null) "bg-hd" else "bg")
        return true
    }

    /**
     * State of one sliced bake across ticks. drawGameSliced compares its identity fields with the
     * live region on every tick, and any mismatch discards the build.
     */
    private class MinimapBuild(
        val region: MapRegion,
        val scene: Scene,
        val plane: Int,
        val sizeX: Int,
        val sizeY: Int,
        val baseX: Int,
        val baseY: Int,
        val toolkit: AbstractToolkit,
    ) {
        // 0 = prepare; 1..blocks.size/2 = one bake block each; one past that
        // (1 + blocks.size / 2) = the icon scan.
        var step = 0

        /**
         * GameShell.mainRedrawCachePos of the last tick that advanced this build, so each redraw
         * frame advances it at most once.
         */
        var lastFrame = -1

        /**
         * Block side in tiles, from MinimapSlices.blockTiles.
         */
        var blockTiles = 0

        /**
         * Image being baked. It becomes minimapBackground only when the icon scan commits.
         */
        var image: NativeSprite? = null

        /**
         * HD floor for this bake, or null to bake without it.
         */
        var floor: NativeSprite? = null

        /**
         * The three colours from randomColours: the loc colour without actions, the loc colour
         * with actions, and pixelClearColor.
         */
        var colours = IntArray(0)

        /**
         * Shared grid from visibilityGrid, with a side of blockTiles + 3.
         */
        var visibleTiles: Array<BooleanArray> = Array(0) { BooleanArray(0) }

        // flat (x, y) pairs
        var blocks = IntArray(0)

        /**
         * Ticks spent, counted even when a tick does no work; reported by BAKE_DIAG.
         */
        var ticks = 0

        /**
         * Units of work done (the prepare step, blocks and scan passes), reported by BAKE_DIAG.
         */
        var slices = 0

        /**
         * Ticks spent waiting for the HD floor, capped at MAX_HD_WAIT_TICKS.
         */
        var waitTicks = 0

        // bake timing for the BAKE_DIAG line.
        var startNanos = 0L
        var maxTickNanos = 0L

        /**
         * Icon scan in progress once every block is baked; null before that and after the commit.
         */
        var iconScan: IconScan? = null
    }

    /**
     * Returns the shared scratch grid and reallocates it only when the size changes, so every
     * holder of the returned grid shares one array.
     */
    private fun visibilityGrid(size: Int): Array<BooleanArray> {
        if (visibilityScratch.size != size || visibilityScratch[0].size != size) {
            visibilityScratch = Array(size) { BooleanArray(size) }
        }
        return visibilityScratch
    }

    // disposes an image's GL textures; on the sliced path the image is kept as the spare
    // for the next bake instead, disposing the previous spare.
    private fun retireImage(image: NativeSprite?, toolkit: AbstractToolkit?) {
        // Null images and the current spare are left alone, so retiring the same image twice never
        // frees the spare.
        if (image == null || image === spareImage) return
        if (SLICED_ICON_SCAN && image is SpriteGL && toolkit != null && image.toolkit === toolkit) {
            disposeImage(spareImage, toolkit)
            spareImage = image
            spareImageSize = image.getSpriteWidth()
        } else {
            disposeImage(image, toolkit)
        }
    }

    // returns the spare image if it fits this toolkit and size, else disposes it and
    // returns null.
    private fun takeSpareImage(toolkit: AbstractToolkit, minimapDimension: Int): NativeSprite? {
        // The spare is taken in either case: a match is returned for reuse, and anything else is
        // disposed, so at most one caller can reuse it.
        val spare = spareImage ?: return null
        spareImage = null
        if (spare is SpriteGL && spare.toolkit === toolkit
            && spareImageSize == minimapDimension && spare.getSpriteHeight() == minimapDimension
        ) {
            return spare
        }
        disposeImage(spare, toolkit)
        return null
    }

    /**
     * Frees the GL texture and channel mask of a SpriteGL. Other sprite kinds, a null toolkit and
     * sprites made by another toolkit are left untouched.
     */
    private fun disposeImage(image: NativeSprite?, toolkit: AbstractToolkit?) {
        if (image !is SpriteGL || toolkit == null) return
        // only sprites owned by this toolkit are disposed.
        if (image.toolkit !== toolkit) return
        image.texture2d.dispose()
        image.channelMaskTexture?.dispose()
        image.channelMaskTexture = null
    }

    /**
     * Disposes the shown, in-flight and spare images and resets all bake and scan state, including
     * the committed static elements and the image base.
     */
    private fun clearImage() {
        disposeImage(minimapBackground, Renderers.activeToolkit)
        disposeImage(pendingBuild?.image, Renderers.activeToolkit)
        disposeImage(spareImage, Renderers.activeToolkit)
        spareImage = null
        minimapBackground = null
        pendingBuild = null
        cancelSlackJob()
        scannedStaticElements = null
        imageBaseX = 0
        imageBaseY = 0
        imageSizeY = 0
    }

    /**
     * Records the base and height that drawMinimap uses to align the image; called when a new
     * background is installed.
     */
    private fun noteImageBase(region: MapRegion) {
        val base = region.getBaseCoordinates()
        imageBaseX = base.x
        imageBaseY = base.y
        imageSizeY = region.sceneSizeY
    }

    // bakes the minimap a few blocks per tick; a build whose region, scene, plane, size,
    // base or toolkit changed is abandoned and restarted.
    private fun drawGameSliced(toolkit: AbstractToolkit, fromPlane: Int): Boolean {
        val mapRegion = Resource.mapRegion!!
        val scene = mapRegion.getScene()!!
        val base = mapRegion.getBaseCoordinates()
        var started = pendingBuild
        if (started == null || started.region !== mapRegion || started.scene !== scene
            || started.plane != fromPlane || started.sizeX != mapRegion.sceneSizeX
            || started.sizeY != mapRegion.sceneSizeY || started.baseX != base.x
            || started.baseY != base.y || started.toolkit !== toolkit
        ) {
            if (started != null) {
                // retire the abandoned build's image.
                retireImage(started.image, toolkit)
                cancelSlackJob()
            }
            started = MinimapBuild(mapRegion, scene, fromPlane, mapRegion.sceneSizeX, mapRegion.sceneSizeY,
                base.x, base.y, toolkit)
            started.startNanos = System.nanoTime()
            pendingBuild = started
        }
        val build = started
        // A second call in the same redraw frame returns false without doing any work.
        val frame = GameShell.mainRedrawCachePos
        if (frame == build.lastFrame) return false
        build.lastFrame = frame
        build.ticks++
        diagStep = build.step
        val tickStart = System.nanoTime()
        // The finally block records this tick's time as the worst tick for BAKE_DIAG, whichever
        // path returns.
        try {
        val settingsBits = mapRegion.getSettingsBits()
        // While an HD upload is staged, ticks only pump it. When it completes and the build
        // already has an image, the build is dropped, so the next tick restarts it with the new
        // floor. A build still waiting in step 0 just carries on.
        if (MinimapHd.hasStagedUpload()) {
            if (MinimapHd.pumpUpload(toolkit)) {
                // HD upload finished: drop the half-baked image so the bake restarts
                build.slices++
                if (build.image != null) {
                    retireImage(build.image, toolkit)
                    pendingBuild = null
                    cancelSlackJob()
                }
            }
            return false
        }
        // The prepare step waits until MinimapHd.bakeReady or for 20 ticks, then sets up and
        // returns, so baking begins on the next tick.
        if (build.step == 0) {
            // wait a bounded number of ticks for the HD floor.
            if (!MinimapHd.bakeReady() && build.waitTicks < MAX_HD_WAIT_TICKS) {
                build.waitTicks++
                return false
            }
            // prepare: background image (a fitting spare is reused), floor, colours,
            // visibility grid and block list.
            val blockTiles = MinimapSlices.blockTiles(build.sizeX, build.sizeY, MINIMAP_GRID)
            build.blockTiles = blockTiles
            build.floor = MinimapHd.floorForBake(toolkit, mapRegion, fromPlane)
            // Same image size as the one-call path: sizeX * 4 + 96.
            val sprite = takeSpareImage(toolkit, build.sizeX * 4 + 48 + 48)
                ?: createBlankImage(toolkit, build.sizeX * 4 + 48 + 48)
            build.image = sprite
            build.colours = randomColours()
            build.visibleTiles = visibilityGrid(blockTiles + 1 + 2)
            build.blocks = MinimapSlices.blocks(build.sizeX, build.sizeY, blockTiles)
            build.step = 1
            build.slices++
            return false
        }
        // Block loop: each pass bakes block step - 1 until the per-tick cap or the time budget is
        // reached. The budget is checked after a block, so at least one block runs per tick even
        // if it overshoots.
        var slicesThisTick = 0
        while (true) {
            if (slicesThisTick >= MAX_SLICES_PER_TICK) return false
            val block = build.step - 1
            // The icon scan never shares a tick with block baking.
            if (block * 2 >= build.blocks.size) {
                // every block baked: the icon scan finishes the build.
                if (slicesThisTick > 0) return false
                if (SLICED_ICON_SCAN) {
                    // first offer the scan to idle frame time, for a bounded number of frames.
                    val scan = build.iconScan ?: IconScan().also { build.iconScan = it }
                    if (!scan.complete && scan.slackFrames < SCAN_SLACK_FRAMES) {
                        if (!scan.slackQueued) {
                            val job = IconScanJob(scan)
                            scan.slackQueued = FrameLimiter.offerIdle(job)
                            if (scan.slackQueued) slackJob = job
                        }
                        if (scan.slackQueued) {
                            scan.slackFrames++
                            return false
                        }
                    }
                    // otherwise continue the scan within this tick's budget.
                    if (!scan.complete && !scanIconBands(scan, mapRegion, scene, settingsBits,
                            fromPlane, tickStart + SLICE_BUDGET_NANOS)
                    ) {
                        // The scan is unfinished at the deadline, so the pass is counted and the
                        // scan goes on next tick.
                        build.slices++
                        return false
                    }
                    // The idle job is withdrawn before the commit, so it cannot run again on this
                    // scan.
                    cancelSlackJob()
                    if (ICON_VERIFY) verifyIconScan(scan, mapRegion, scene, settingsBits, fromPlane)
                    commitIconScan(scan)
                    build.iconScan = null
                } else {
                    scanIcons(mapRegion, scene, settingsBits, fromPlane)
                }
                build.slices++
                retireImage(minimapBackground, toolkit)
                // The old background is retired (kept as the spare when it qualifies), and the new
                // image and its base become live together, so drawMinimap never pairs one image
                // with another's base.
                minimapBackground = build.image
                noteImageBase(mapRegion)
                if (BAKE_DIAG) {
                    val elapsed = System.nanoTime() - tickStart
                    if (elapsed > build.maxTickNanos) build.maxTickNanos = elapsed
                    System.err.println("[Minimap] bake ticks=%d slices=%d total=%.1fms max=%.1fms".format(
                        build.ticks, build.slices, (System.nanoTime() - build.startNanos) / 1e6, build.maxTickNanos / 1e6))
                }
                pendingBuild = null
                MinimapDump.dump(minimapBackground, if (build.floor != null) "bg-hd" else "bg")
                dumpBake(minimapBackground, build)
                return true
            }
            // Block origin in scene tiles, from the flat pair list.
            val width = build.blocks[block * 2]
            val length = build.blocks[block * 2 + 1]
            val tiles = build.blockTiles
            // The prescan covers the block plus its margins as [startX, startY, endX, endY]. If
            // any sprite is not cached, the tick ends and the same block is retried next tick,
            // because step has not advanced.
            val range = MinimapSlices.prescanRange(
                width, length, tiles, build.sizeX, build.sizeY,
                LOC_MARGIN_NORTH,
            )
            if (!prescanMapSprites(
                    settingsBits, fromPlane, range[0], range[1], range[2], range[3],
                )
            ) return false
            // Lights are prepared before each block, as the one-call bake does once before its
            // loop.
            mapRegion.getEnvironmentManager().prepareLights()
            val visibleTiles = build.visibleTiles
            val colours = build.colours
            val image = build.image!!
            // The block side is passed as halfRegionDimension with origin (0, 0), so the one-call
            // block drawing serves any block size.
            drawBlock(
                toolkit, mapRegion, scene, settingsBits, fromPlane, width, length, tiles,
                0, 0, visibleTiles, colours, image, build.floor,
            )
            toolkit.resetClipping()
            // Each block restores clipping and clear flags and puts components back on top,
            // because drawBlock changes them.
            toolkit.applyClearFlags(1, 1)
            GameShell.setComponentsOnTop()
            build.step++
            build.slices++
            slicesThisTick++
            if (System.nanoTime() - tickStart >= SLICE_BUDGET_NANOS) return false
        }
        } finally {
            if (BAKE_DIAG) {
                val elapsed = System.nanoTime() - tickStart
                if (elapsed > build.maxTickNanos) build.maxTickNanos = elapsed
            }
        }
    }

    /**
     * Returns true only when every map sprite needed by visible locs in [startX, endX) by [startY,
     * endY) is cached. Planes from fromPlane upward are checked, with the bake's roof rule. The
     * loop never stops early, so every tile is checked, and the elapsed time goes to
     * lastPrescanNanos for SWAP_DIAG.
     */
    private fun prescanMapSprites(
        settingsBits: SettingsBits,
        fromPlane: Int,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
    ): Boolean {
        var mapSpritesCached = true
        val prescanStart = System.nanoTime()
        mapSpriteMemo.begin()
        for (x in startX until endX) {
            for (y in startY until endY) {
                for (z in fromPlane until 4) {
                    if (settingsBits.isVisible(fromPlane, z, x, y)) {
                        var plane = z
                        if (settingsBits.areRoofsHidden(x, y)) plane = z - 1
                        if (plane >= 0) {
                            mapSpritesCached = mapSpritesCached and
                                MapRegion.isMapSpriteCached(plane, x, y, mapSpriteMemo)
                        }
                    }
                }
            }
        }
        lastPrescanNanos = System.nanoTime() - prescanStart
        return mapSpritesCached
    }

    // square image of the given size filled with the background colour.
    private fun createBlankImage(toolkit: AbstractToolkit, minimapDimension: Int): NativeSprite? {
        // Example: a 512-pixel side needs 262,144 pixels, and the buffer is kept for the next call
        // of the same size.
        val pixelCount = minimapDimension * minimapDimension
        if (blankPixels.size != pixelCount) blankPixels = IntArray(pixelCount)
        Arrays.fill(blankPixels, MapRegion.BACKGROUND_COLOR)
        return toolkit.createNativeSprite(blankPixels, minimapDimension, minimapDimension, minimapDimension)
    }

    private fun randomColours(): IntArray {
        // With render.minimapseed set, each call makes a new Random from that seed, so every bake
        // gets the same three colours; without it, Math.random is used.
        val seeded = COLOUR_SEED?.let { Random(it) }
        val random = {
            seeded?.nextDouble() ?: Math.random()
        }
        // Same ranges as the one-call path: each channel is 238 - 10 + 0..19, that is 228..247,
        // and the clear colour's channels are 0..7.
        val backgroundMaxRandomise = MapRegion.BACKGROUND_COLOR or (((238 + (random() * 20.0).toInt() - 10) shl 16) + ((238 + (random() * 20.0).toInt() - 10) shl 8) + (238 + (random() * 20.0).toInt() - 10))
        val backgroundMinRandomise = MapRegion.BACKGROUND_COLOR or ((238 + (random() * 20.0).toInt() - 10) shl 16)
        val pixelClearColor = ((random() * 8.0).toInt() shl 16) or ((random() * 8.0).toInt() shl 8) or (random() * 8.0).toInt()
        return intArrayOf(backgroundMaxRandomise, backgroundMinRandomise, pixelClearColor)
    }

    /**
     * Bakes one square block of halfRegionDimension tiles, starting at scene tile (width, length),
     * into image. It uses the overlap, plane, HD floor and capture rules of the one-call bake. Its
     * loc scan differs: it also covers LOC_MARGIN_NORTH rows past the block and skips rows outside
     * the region.
     */
    private fun drawBlock(
        toolkit: AbstractToolkit, mapRegion: MapRegion, scene: Scene,
        settingsBits: SettingsBits, fromPlane: Int, width: Int, length: Int,
        halfRegionDimension: Int, centerOffsetX: Int, centerOffsetY: Int,
        visibleTiles: Array<BooleanArray>, colours: IntArray,
        image: NativeSprite, illustratedFloor: NativeSprite?,
    ) {
        val regionDimensionX = mapRegion.sceneSizeX
        val regionDimensionY = mapRegion.sceneSizeY
        val backgroundMaxRandomise = colours[0]
        val backgroundMinRandomise = colours[1]
        val pixelClearColor = colours[2]
        val bakeBase = mapRegion.getBaseCoordinates()
        var drawPositionX = centerOffsetX
        var drawPositionY = centerOffsetY
        var tilesStartX = width
        if (width > 0) {
            tilesStartX = width - 1
            drawPositionX = centerOffsetX + 4
        }
        var tilesStartY = length
        if (length > 0) {
            tilesStartY = length - 1
        }
        var tilesEndX = halfRegionDimension + width
        if (tilesEndX < regionDimensionX) {
            tilesEndX++
        }
        var tilesEndY = halfRegionDimension + length
        if (tilesEndY < regionDimensionY) {
            tilesEndY++
            drawPositionY = centerOffsetY + 4
        }
        if (MapRegion.requiresClippingReset) {
            toolkit.resetClipping()
        } else {
            toolkit.setClipping(
                0,
                0,
                drawPositionX + halfRegionDimension * 4,
                drawPositionY + halfRegionDimension * 4,
            )
        }
        toolkit.applyClearFlags(3, MapRegion.BACKGROUND_COLOR)
        val minHalfRegionDimension = Math.min(halfRegionDimension, regionDimensionX - 1)
        for (z in fromPlane until 4) {
            for (x in 0..minHalfRegionDimension) {
                for (y in 0..minHalfRegionDimension) {
                    visibleTiles[x][y] = settingsBits.isVisible(fromPlane, z, x + tilesStartX, y + tilesStartY)
                }
            }
            val surfaceHeightmap = scene.surfaceHeightmap
            val ground: Ground = surfaceHeightmap!![z]!!
            ground.renderMinimapFloor(
                centerOffsetX,
                centerOffsetY,
                tilesStartX,
                tilesStartY,
                tilesEndX,
                tilesEndY,
                visibleTiles,
            )
            if (z == fromPlane && illustratedFloor != null) {
                illustratedFloor.draw(
                    MinimapArtRaster.bakeX(drawPositionX, width),
                    MinimapArtRaster.bakeY(drawPositionY, length, halfRegionDimension, regionDimensionY),
                )
            }
            // locs are scanned from 4 tiles before the block so icons anchored outside it
            // still draw across the edge; LOC_MARGIN_NORTH extends the scan northwards.
            if (!MapRegion.visualizeClippedTilesOnMinimap) for (offsetX in -4 until halfRegionDimension) {
                for (offsetY in -4 until halfRegionDimension + LOC_MARGIN_NORTH) {
                    val sceneX = width + offsetX
                    val sceneY = length + offsetY
                    // Negative tiles and rows at or beyond the region height are skipped, so the
                    // extra northern rows stop at the region edge.
                    if (sceneX < 0 || sceneY < 0 || sceneY >= regionDimensionY) continue
                    if (!settingsBits.isVisible(fromPlane, z, sceneX, sceneY)) continue
                    if (MinimapHd.hidesLocsAt(illustratedFloor, bakeBase.x + sceneX, bakeBase.y + sceneY)) continue
                    var locPlane = z
                    if (settingsBits.areRoofsHidden(sceneX, sceneY)) locPlane = z - 1
                    if (locPlane >= 0) {
                        drawLocOnMinimap(
                            toolkit,
                            locPlane,
                            sceneX,
                            sceneY,
                            drawPositionX + offsetX * 4,
                            (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                            backgroundMaxRandomise,
                            backgroundMinRandomise,
                        )
                    }
                }
            }
        }
        if (MapRegion.visualizeClippedTilesOnMinimap) {
            val collision = mapRegion.getCollisionMap(fromPlane)
            for (offsetX in 0 until halfRegionDimension) {
                for (offsetY in 0 until halfRegionDimension) {
                    val tileX = width + offsetX
                    val tileY = length + offsetY
                    val activeFlag = collision.collisionFlags[tileX - collision.offsetX][tileY - collision.offsetY]
                    if (!CollisionMap.notFlagged(
                            activeFlag,
                            arrayOf(CollisionFlag.BLOCKED_DECO, CollisionFlag.BLOCKED, CollisionFlag.ALT_OBJ),
                        )
                    ) {
                        toolkit.clearPixels(
                            drawPositionX + offsetX * 4,
                            (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                            4,
                            4,
                            -0x6622ff56,
                        )
                    } else if (!CollisionMap.notFlagged(
                            activeFlag,
                            arrayOf(CollisionFlag.N_ALT_OBJ),
                        )
                    ) {
                        toolkit.drawOpaqueHorizontalLine(
                            drawPositionX + offsetX * 4,
                            (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                            4,
                            -0x6622ff56,
                        )
                    } else if (!CollisionMap.notFlagged(
                            activeFlag,
                            arrayOf(CollisionFlag.E_ALT_OBJ),
                        )
                    ) {
                        toolkit.drawOpaqueVerticalLine(
                            drawPositionX + offsetX * 4 + 3,
                            (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                            4,
                            -0x6622ff56,
                        )
                    } else if (!CollisionMap.notFlagged(
                            activeFlag,
                            arrayOf(CollisionFlag.S_ALT_OBJ),
                        )
                    ) {
                        toolkit.drawOpaqueHorizontalLine(
                            drawPositionX + offsetX * 4,
                            (halfRegionDimension - offsetY) * 4 + drawPositionY - 4 + 3,
                            4,
                            -0x6622ff56,
                        )
                    } else if (!CollisionMap.notFlagged(
                            activeFlag,
                            arrayOf(CollisionFlag.W_ALT_OBJ),
                        )
                    ) {
                        toolkit.drawOpaqueVerticalLine(
                            drawPositionX + offsetX * 4,
                            (halfRegionDimension - offsetY) * 4 + drawPositionY - 4,
                            4,
                            -0x6622ff56,
                        )
                    }
                }
            }
        }
        toolkit.drawFilledRectangle(
            drawPositionX,
            drawPositionY,
            halfRegionDimension * 4,
            halfRegionDimension * 4,
            pixelClearColor,
            2,
        )
        // The capture uses the same flipped layout as the one-call bake; when the display needs a
        // resize, nothing is captured here.
        if (!MapRegion.requiresDisplayResize) {
            image.captureScreenRegion(
                width * 4 + 48,
                regionDimensionY * 4 + 48 - length * 4 - halfRegionDimension * 4,
                halfRegionDimension * 4,
                halfRegionDimension * 4,
                drawPositionX,
                drawPositionY,
            )
            if (MapRegion.requiresClippingReset) {
                image.draw(256, 0)
                try {
                    toolkit.renderFrame()
                    TimeTools.sleep(2000L)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    // partial icon scan: loc icons and static elements found so far, plus the cursor
    // to resume from.
    private class IconScan {
        // column-major sweep cursor; a scan stopped by its deadline resumes here.
        var column = 0

        /**
         * Row to resume at within the current column; reset to 0 when a column finishes.
         */
        var row = 0

        /**
         * Number of icons found, capped at the buffers' length.
         */
        var count = 0

        /**
         * Buffers sized like the public arrays that commitIconScan copies them into.
         */
        val ids = IntArray(minimapLocId.size)

        val sceneXs = IntArray(minimapLocSceneX.size)

        val sceneYs = IntArray(minimapLocSceneY.size)

        /**
         * Indexes of the static elements to queue; the array doubles when full, from 64 to 128 and
         * so on.
         */
        var statics = IntArray(64)

        var staticCount = 0

        /**
         * The StaticElements object the indexes refer to, kept so drawMinimap reads the same
         * object.
         */
        var staticElements: StaticElements? = null

        /**
         * Set once the static elements are collected, so a resumed call does not collect them
         * twice.
         */
        var staticsDone = false

        // set when the scan finishes.
        var complete = false

        // true once offered to the frame limiter's idle queue; slackFrames counts the
        // frames waited since.
        var slackQueued = false

        var slackFrames = 0

        fun addStatic(index: Int) {
            if (staticCount == statics.size) statics = Arrays.copyOf(statics, statics.size * 2)
            statics[staticCount] = index
            staticCount++
        }
    }

    // runs the icon scan on idle frame time; stale once its build is no longer the live one.
    private class IconScanJob(private val scan: IconScan) : FrameLimiter.IdleJob {
        /**
         * Runs one slice of the scan until the idle deadline, on the live build's region and
         * plane. Returns true when the scan has finished, and also returns true, with no work
         * done, when the scan belongs to no live build.
         */
        override fun run(deadlineNanos: Long): Boolean {
            val build = liveBuild(scan) ?: return true // stale: report done, do nothing
            return scanIconBands(scan, build.region, build.scene, build.region.getSettingsBits(),
                build.plane, deadlineNanos)
        }

        /**
         * Becomes stale as soon as the scan completes, the build moves on, or the region or scene
         * no longer matches.
         */
        override fun isStale(): Boolean = liveBuild(scan) == null
    }

    /**
     * Withdraws the offered idle job, if there is one, and forgets it; does nothing when none is
     * offered.
     */
    private fun cancelSlackJob() {
        val job = slackJob ?: return
        slackJob = null
        FrameLimiter.cancelIdle(job)
    }

    // the scan's build if it is still pending for the current region and scene, else null.
    private fun liveBuild(scan: IconScan): MinimapBuild? {
        // A complete scan, no pending build, a build holding another scan, or a changed region,
        // scene or size all give null.
        if (scan.complete) return null
        val build = pendingBuild ?: return null
        if (build.iconScan !== scan) return null
        val region = Resource.mapRegion ?: return null
        return if (region === build.region && region.getScene() === build.scene
            && region.sceneSizeX == build.sizeX && region.sceneSizeY == build.sizeY
        ) build else null
    }

    // whole icon scan in one call, committed at once.
    private fun scanIcons(
        mapRegion: MapRegion,
        scene: Scene,
        settingsBits: SettingsBits,
        fromPlane: Int,
    ) {
        // Runs a fresh scan with no deadline, so it finishes in one call, then commits it.
        val scan = IconScan()
        scanIconBands(scan, mapRegion, scene, settingsBits, fromPlane, Long.MAX_VALUE)
        commitIconScan(scan)
    }

    // scans the scene for loc icons column by column until the deadline, then collects
    // the static elements in view. returns false while unfinished, true when complete.
    private fun scanIconBands(
        scan: IconScan,
        mapRegion: MapRegion,
        scene: Scene,
        settingsBits: SettingsBits,
        fromPlane: Int,
        deadline: Long,
    ): Boolean {
        // In the collision view no icons or static elements are collected, and the scan is marked
        // done at once.
        if (MapRegion.visualizeClippedTilesOnMinimap) {
            scan.column = mapRegion.sceneSizeX
            scan.staticsDone = true
            scan.complete = true
            return true
        }
        val regionDimensionX = mapRegion.sceneSizeX
        val regionDimensionY = mapRegion.sceneSizeY
        val locTypeList: ObjectTypeList = mapRegion.getLoctypeList()
        val baseX = mapRegion.getBaseCoordinates().x
        val baseY = mapRegion.getBaseCoordinates().y
        var rowsSinceCheck = 0
        // Column-major sweep from the saved cursor. Each row is finished completely before any
        // deadline check, so a resumed scan starts at the next unvisited row and never records a
        // tile twice.
        while (scan.column < regionDimensionX) {
            val sceneX = scan.column
            var sceneY = scan.row
            while (sceneY < regionDimensionY) {
                var lookedUp = false
                // Only fromPlane and the plane above it (capped at 3) are scanned, and each can
                // add its own icon for the same tile.
                for (sceneZ in fromPlane..Math.min(fromPlane + 1, 3)) {
                    if (!settingsBits.isVisible(fromPlane, sceneZ, sceneX, sceneY)) continue
                    // One loc per tile and plane is used: the ground decoration first, then the
                    // interactive object, the wall, and the wall decoration, taking the first
                    // GameObject found.
                    var gameObject = scene.getGroundDecoration(sceneZ, sceneX, sceneY) as? GameObject
                    // the interactive entity is kept for the hub icon placement below
                    var interactive: AbstractInteractiveEntity? = null
                    if (gameObject == null) {
                        interactive = scene.getInteractiveObject(sceneZ, sceneX, sceneY, Client.INTERACTIVE_OBJECT_COMPARABLE)
                        gameObject = interactive as? GameObject
                    }
                    if (gameObject == null) gameObject = scene.getWall(sceneZ, sceneX, sceneY) as? GameObject
                    if (gameObject == null) gameObject = scene.getPrimaryWallDecoration(sceneZ, sceneX, sceneY) as? GameObject
                    if (gameObject == null) continue
                    lookedUp = true
                    val locType = locTypeList.list(gameObject.id)
                    // Members-only locs are skipped on non-member worlds.
                    if (locType.members && !Client.memberWorld) continue
                    var mapCategoryId = locType.mapCategoryid
                    // With alternatives, the last alternative that has a category replaces the
                    // base category, whatever the player's variables; -1 entries are skipped.
                    if (locType.alternativeIds != null) {
                        val alternativeIds = locType.alternativeIds!!
                        for (i in alternativeIds.indices) {
                            if (alternativeIds[i] != -1) {
                                val morphedLoc = locTypeList.list(alternativeIds[i])
                                if (morphedLoc.mapCategoryid >= 0) {
                                    mapCategoryId = morphedLoc.mapCategoryid
                                }
                            }
                        }
                    }
                    // Locs without a category give no icon.
                    if (mapCategoryId < 0) continue
                    var mectypeHasRandomOffset = false
                    val mectype: MECType? = TypeLists.MEC!!.list(mapCategoryId)
                    if (mectype != null && mectype.hasRandomisedMinimapPosition) {
                        mectypeHasRandomOffset = true
                    }
                    var mectypeSceneX = sceneX
                    var mectypeSceneY = sceneY
                    // Inside the sanctum hub, an interactive loc's icon tile comes from
                    // SanctumMapArea.iconTile of its footprint start and end.
                    if (interactive != null && SanctumMapGeometry.inHub(baseX + sceneX, baseY + sceneY)) {
                        // inside the hub the icon tile comes from the object's footprint
                        mectypeSceneX = SanctumMapArea.iconTile(interactive.startX.toInt(), interactive.endX.toInt())
                        mectypeSceneY = SanctumMapArea.iconTile(interactive.startZ.toInt(), interactive.endZ.toInt())
                    }
                    // Randomised types take 10 random steps of one tile, in -X, +X, -Y or +Y for
                    // values 0..3. Each step is taken only within 3 tiles of the scanned tile,
                    // inside the region, and when the neighbour's collision flags under the given
                    // mask are clear. Math.random makes positions differ between scans.
                    if (mectypeHasRandomOffset) {
                        val collision = mapRegion.getCollisionMap(sceneZ).collisionFlags
                        val offsetX = mapRegion.getCollisionMap(sceneZ).offsetX
                        val offsetY = mapRegion.getCollisionMap(sceneZ).offsetY
                        for (i in 0..9) {
                            val randomPositioning = (Math.random() * 4.0).toInt()
                            if (randomPositioning == 0 &&
                                mectypeSceneX > 0 &&
                                mectypeSceneX > sceneX - 3 &&
                                (collision[mectypeSceneX - 1 - offsetX][mectypeSceneY - offsetY] and 0x2C0108) == 0
                            ) {
                                mectypeSceneX--
                            }
                            if (randomPositioning == 1 &&
                                mectypeSceneX < regionDimensionX - 1 &&
                                mectypeSceneX < sceneX + 3 &&
                                (collision[mectypeSceneX + 1 - offsetX][mectypeSceneY - offsetY] and 0x2C0180) == 0
                            ) {
                                mectypeSceneX++
                            }
                            if (randomPositioning == 2 &&
                                mectypeSceneY > 0 &&
                                mectypeSceneY > sceneY - 3 &&
                                (collision[mectypeSceneX - offsetX][mectypeSceneY - 1 - offsetY] and 0x2C0102) == 0
                            ) {
                                mectypeSceneY--
                            }
                            if (randomPositioning == 3 &&
                                mectypeSceneY < regionDimensionY - 1 &&
                                mectypeSceneY < sceneY + 3 &&
                                (collision[mectypeSceneX - offsetX][mectypeSceneY + 1 - offsetY] and 0x2C0120) == 0
                            ) {
                                mectypeSceneY++
                            }
                        }
                    }
                    // Entries past the buffer length are dropped without notice.
                    if (scan.count < scan.ids.size && scan.count < scan.sceneXs.size && scan.count < scan.sceneYs.size) {
                        scan.ids[scan.count] = locType.id
                        scan.sceneXs[scan.count] = mectypeSceneX
                        scan.sceneYs[scan.count] = mectypeSceneY
                        scan.count++
                    }
                }
                sceneY++
                rowsSinceCheck++
                // check the deadline after a row that looked something up, or every
                // SCAN_ROWS_PER_CHECK rows otherwise.
                if (sceneY < regionDimensionY && (lookedUp || rowsSinceCheck >= SCAN_ROWS_PER_CHECK)) {
                    rowsSinceCheck = 0
                    if (System.nanoTime() >= deadline) {
                        scan.row = sceneY
                        return false
                    }
                }
            }
            // Column done: the cursor moves to the start of the next column, and the deadline is
            // checked once more unless this was the last column.
            scan.row = 0
            scan.column++
            if (scan.column < regionDimensionX && System.nanoTime() >= deadline) return false
        }
        // Static elements are collected once, after the last column, in the same call that
        // completes the scan.
        if (!scan.staticsDone) {
            val staticElements = mapRegion.getStaticElements()
            scan.staticElements = staticElements
            if (staticElements != null) {
                // The MEC cache is enlarged while each element's type is looked up, and set back
                // to 128, 64 afterwards.
                TypeLists.MEC!!.createCache(1024, 64)
                val baseCoordinates = mapRegion.getBaseCoordinates()
                val elementCount = staticElements.elementCount
                for (index in 0 until elementCount) {
                    val bitpacked = staticElements.bitpackedPlacement[index]
                    // Only elements on the local player's plane are kept, with the plane taken
                    // from bits 28 and up.
                    if (bitpacked shr 28 == PlayerUpdate.MY_PLAYER!!.plane.toInt()) {
                        val sceneX = ((bitpacked shr 14) and 0x3fff) - baseCoordinates.x
                        val sceneY = (bitpacked and 0x3fff) - baseCoordinates.y
                        // Elements anchored outside the region are kept only when their polygon's
                        // offset box reaches into it. Example with sizeX 104: sceneX -5 and
                        // maxOffsetX 6 give 1 >= 0, so the element counts if the Y test also
                        // passes.
                        if (sceneX < 0 || sceneX >= regionDimensionX || sceneY < 0 || sceneY >= regionDimensionY) {
                            val mectype: MECType = TypeLists.MEC!!.list(staticElements.mapCategoryIds[index])
                            if (mectype.offsets != null &&
                                sceneX + mectype.maxOffsetX >= 0 &&
                                sceneX + mectype.minOffsetX < regionDimensionX &&
                                sceneY + mectype.maxOffsetY >= 0 &&
                                sceneY + mectype.minOffsetY < regionDimensionY
                            ) scan.addStatic(index)
                        } else {
                            scan.addStatic(index)
                        }
                    }
                }
                TypeLists.MEC!!.createCache(128, 64)
            }
            scan.staticsDone = true
        }
        scan.complete = true
        return true
    }

    // debug check: reruns the scan in one call, compares counts, ids, positions and
    // statics with the sliced result and logs the running totals.
    private fun verifyIconScan(
        scan: IconScan,
        mapRegion: MapRegion,
        scene: Scene,
        settingsBits: SettingsBits,
        fromPlane: Int,
    ) {
        // The reference scan runs with no deadline on the same state. Ids must match in order.
        // Positions are compared only for locs whose category type is not randomised and that have
        // no alternatives, since those may move or take another category.
        val reference = IconScan()
        scanIconBands(reference, mapRegion, scene, settingsBits, fromPlane, Long.MAX_VALUE)
        var same = reference.count == scan.count && reference.staticCount == scan.staticCount
        if (same) {
            for (i in 0 until scan.count) {
                if (reference.ids[i] != scan.ids[i]) { same = false; break }
                // randomised icons and locs with alternatives may differ in position
                val type = mapRegion.getLoctypeList().list(scan.ids[i])
                val randomised = type.mapCategoryid >= 0 &&
                    TypeLists.MEC!!.list(type.mapCategoryid).hasRandomisedMinimapPosition
                if (!randomised && type.alternativeIds == null &&
                    (reference.sceneXs[i] != scan.sceneXs[i] || reference.sceneYs[i] != scan.sceneYs[i])
                ) { same = false; break }
            }
            for (i in 0 until scan.staticCount) {
                if (reference.statics[i] != scan.statics[i]) { same = false; break }
            }
        }
        iconVerifyScans++
        if (!same) iconVerifyMismatches++
        System.err.println("[Minimap] verify scans=%d mismatches=%d icons=%d/%d statics=%d/%d".format(
            iconVerifyScans, iconVerifyMismatches, scan.count, reference.count,
            scan.staticCount, reference.staticCount))
    }

    // debug: writes the texture of each of the first DUMP_BAKE bakes as a PNG into DUMP_DIR.
    private fun dumpBake(image: NativeSprite?, build: MinimapBuild) {
        bakesCompleted++
        val dumpDir = DUMP_DIR
        // Every call counts the bake, but only the first DUMP_BAKE bakes are written, and only for
        // GL sprites with a live texture handle.
        if (DUMP_BAKE < 0 || dumpDir == null || bakesCompleted > DUMP_BAKE) return
        if (image !is SpriteGL) return
        try {
            val handle = image.texture2d.activeHandle
            if (handle <= 0) return
            // Binds the sprite's texture and reads its width and height, then its pixels at four
            // bytes each; a size of 0 stops the dump.
            OpenGL.glBindTexture(3553, handle)
            val w = OpenGL.glGetTexLevelParameteriv(3553, 0, 4096)
            val h = OpenGL.glGetTexLevelParameteriv(3553, 0, 4097)
            if (w <= 0 || h <= 0) return
            val buf = ByteArray(w * h * 4)
            OpenGL.glPixelStorei(3333, 1)
            OpenGL.glGetTexImageub(3553, 0, 6408, 5121, buf, 0)
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            // Bytes are repacked into ARGB ints, with byte 3 as alpha and bytes 0, 1 and 2 as red,
            // green and blue. Any failure is logged and ignored.
            for (y in 0 until h) for (x in 0 until w) {
                val i = (y * w + x) * 4
                img.setRGB(x, y, ((buf[i + 3].toInt() and 0xff) shl 24) or
                    ((buf[i].toInt() and 0xff) shl 16) or ((buf[i + 1].toInt() and 0xff) shl 8) or
                    (buf[i + 2].toInt() and 0xff))
            }
            // Example name: bake2-3200_3264-0-hd.png, for the second bake at base (3200, 3264) on
            // plane 0 with an HD floor.
            val out = File(dumpDir, "bake$bakesCompleted-${build.baseX}_${build.baseY}" +
                "-${build.plane}${if (build.floor != null) "-hd" else ""}.png")
            out.parentFile?.mkdirs()
            ImageIO.write(img, "png", out)
            System.err.println("[Minimap] dumped ${out.absolutePath}")
        } catch (t: Throwable) {
            System.err.println("[Minimap] dump failed: $t")
        }
    }

    /**
     * Publishes a finished scan: the loc icons go to the public arrays, and the static element
     * queue is rebuilt.
     */
    private fun commitIconScan(scan: IconScan) {
        System.arraycopy(scan.ids, 0, minimapLocId, 0, scan.count)
        System.arraycopy(scan.sceneXs, 0, minimapLocSceneX, 0, scan.count)
        System.arraycopy(scan.sceneYs, 0, minimapLocSceneY, 0, scan.count)
        minimapLocCount = scan.count
        // The queue is cleared in every case, so the collision view leaves it empty.
        MapRegion.staticElementsAwaitingDrawing.remove_all()
        if (!MapRegion.visualizeClippedTilesOnMinimap) {
            // static elements are queued here and drawn each frame by drawMinimap.
            scannedStaticElements = scan.staticElements
            for (i in 0 until scan.staticCount) {
                // addFirst leaves the elements in reverse scan order, which is the order
                // drawMinimap draws them.
                MapRegion.staticElementsAwaitingDrawing.addFirst(IntNode(scan.statics[i]))
            }
        }
    }

    /**
     * Per-frame entry point. It rebakes when MAP_PLANE differs from the player's plane and a scene
     * exists, and records the plane only when the bake finishes, so a sliced bake is called again
     * each frame until it completes.
     */
    @JvmStatic
    fun drawGame(toolkit: AbstractToolkit) {
        val mapRegion = Resource.mapRegion!!
        val playerEntity = PlayerUpdate.MY_PLAYER!!
        // A true result from MinimapHd.update forces a rebake by clearing MAP_PLANE.
        if (MinimapHd.update(toolkit, mapRegion, playerEntity.plane.toInt())) MAP_PLANE = -1

        if (MAP_PLANE != PlayerUpdate.MY_PLAYER!!.plane.toInt() && Resource.mapRegion!!.getScene() != null) {
            Utils.time()
            val diagStart = System.nanoTime()
            lastPrescanNanos = -1L
            diagStep = -1
            val drawn = drawGame(toolkit, PlayerUpdate.MY_PLAYER!!.plane.toInt())
            // A line is printed only when a prescan or a sliced step ran in this call;
            // lastPrescanNanos and diagStep are reset above for this test.
            if (SWAP_DIAG && (lastPrescanNanos >= 0L || diagStep >= 0)) {
                System.err.println("[Minimap] drawGame=%.1fms prescan=%.1fms step=%d ok=%b".format(
                    (System.nanoTime() - diagStart) / 1e6, lastPrescanNanos / 1e6, diagStep, drawn))
            }
            if (drawn) {
                MAP_PLANE = PlayerUpdate.MY_PLAYER!!.plane.toInt()
            }
        }
    }

    /**
     * Runs the per-frame update on the active toolkit, then calls Scene.setRoofOverride when the
     * roof override plane differs from the player's plane.
     */
    @JvmStatic
    fun drawGame() {
        val activeToolkit = Renderers.activeToolkit
        drawGame(activeToolkit!!)
        if (Client.ROOF_OVERRIDE != PlayerUpdate.MY_PLAYER_PLANE) {
            Scene.setRoofOverride()
        }
    }


    /**
     * Reorders x, y and rotation for drawMapIcon; a null toolkit or loc type throws.
     */
    @JvmStatic
    @OriginalMember(owner = "client!up", name = "a", descriptor = "(ILclient!iv;ILclient!ha;II)V")
    public fun drawMapIcon(x: Int, locType: ObjectType?, y: Int, toolkit: Toolkit?, rotation: Int) {
        // The argument order of the old minimap; the icon is drawn by the method above.
        drawMapIcon(toolkit!!, locType!!, rotation, x, y)
    }

    @JvmStatic
    @OriginalMember(owner = "client!wl", name = "a", descriptor = "(Lclient!ha;B)V")
    public fun updateMinimapLevel(toolkit: Toolkit?) {
        // Rebuilds the minimap when the player's level differs from the built one (drawGame).
        drawGame(toolkit!!)
    }

    /**
     * Unlike reset, this also disposes the shown background and the spare, so the minimap stays
     * blank until the rebake finishes.
     */
    @JvmStatic
    @OriginalMember(owner = "client!gfa", name = "b", descriptor = "(I)V")
    public fun resetMinimap() {
        // -1 matches no level, so the next update rebuilds; the baked image is dropped with it.
        MinimapHd.invalidate()
        clearImage()
        MAP_PLANE = -1
    }
}
