/*
 * Builds and draws the minimap. buildMinimapSprite renders the central 104x104 tiles of the scene
 * into a 512x512 sprite as four 52-tile blocks, drawing ground with loc outlines or collision
 * flags. In the same pass it rebuilds the list of map element positions and the queue of static
 * elements near the scene. drawMinimap then rotates and zooms that sprite around the camera target
 * or the local player, and layers elements, ground items, NPCs, other players, hint arrows, the
 * movement flag and the player marker on top. Every overlay shares one projection: camAngleY plus
 * minimapRotation (except camera type 4), sine and cosine scaled by 256/(256+minimapZoom), then
 * shr 14, while createMovePacket and the reset methods own the flag state that drawMinimap reads.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.ObjStack
import com.allabex.game.runetek5.cache.node.lru.PulseEvent
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.NPCEntityNode
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapRasterManager
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.CollisionMap
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

import lang.jClass

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

import util.random

/**
 * Holds minimap state in global mutable fields shared by the build and draw passes; drawMinimap
 * draws only its fallback until buildMinimapSprite has produced minimapSprite.
 */
object Minimap {
    /**
     * An array of the x positions of each map element stored in [mapElementLocIds].
     */
    @OriginalMember(owner = "client!il", name = "q", descriptor = "[I")
    @JvmField
    public val mapElementX = IntArray(1000)

    /**
     * The number of map elements stored in [mapElementLocIds].
     */
    @OriginalMember(owner = "client!fi", name = "T", descriptor = "I")
    @JvmField
    public var mapElementCount: Int = 0

    /**
     * Tile z coordinates of the map elements, parallel to mapElementX and mapElementLocIds; only
     * the first mapElementCount entries are current, and drawMinimap turns each into a tile*4+2
     * offset.
     */
    @OriginalMember(owner = "client!fd", name = "J", descriptor = "[I")
    @JvmField
    public val mapElementY = IntArray(1000)

    /**
     * A queue of the indices of static map elements which are visible within the boundaries of the current scene.
     */
    @OriginalMember(owner = "client!co", name = "W", descriptor = "Lclient!uh;")
    @JvmField
    public val minimapElements = Deque()

    /**
     * The rasterized minimap sprite.
     */
    @OriginalMember(owner = "client!mo", name = "i", descriptor = "Lclient!mi;")
    @JvmField
    public var minimapSprite: NativeSprite? = null

    /**
     * When true, buildMinimapSprite paints the fromLevel collision flags instead of loc outlines,
     * and leaves the map element list and static element queue empty.
     */
    @OriginalMember(owner = "client!gf", name = "d", descriptor = "Z")
    @JvmField
    public var showCollisionMap: Boolean = false

    @OriginalMember(owner = "client!dfa", name = "U", descriptor = "I")
    @JvmField
    public var minimapZoomStep: Int = 1

    @OriginalMember(owner = "client!tk", name = "a", descriptor = "I")
    @JvmField
    public var visibleFromLevel: Int = -1

    @OriginalMember(owner = "client!vi", name = "s", descriptor = "I")
    @JvmField
    public var minimapRandomizationCycle: Int = 0

    /**
     * Scene-local tile x of the movement flag, set by createMovePacket and set to -1 by both reset
     * methods; drawMinimap offsets the flag from it by half the local player's size.
     */
    @OriginalMember(owner = "client!tha", name = "s", descriptor = "I")
    @JvmField
    public var minimapFlagX: Int = -1

    /**
     * Scene-local tile z of the movement flag, taken from createMovePacket's localY argument.
     */
    @OriginalMember(owner = "client!mc", name = "e", descriptor = "I")
    @JvmField
    public var minimapFlagY: Int = -1

    /**
     * Chooses the flag sprite in drawMinimap: mapflagSprites[1] while true, mapflagSprites[0]
     * while false; createMovePacket clears it on every new move.
     */
    @OriginalMember(owner = "client!ie", name = "t", descriptor = "Z")
    @JvmField
    public var minimapContainsFlag: Boolean = true

    /**
     * The rotation of the minimap, added to the camera angle when the minimap is drawn.
     */
    @OriginalMember(owner = "client!uc", name = "J", descriptor = "I")
    @JvmField
    public var minimapRotation: Int = 0

    @OriginalMember(owner = "client!ct", name = "E", descriptor = "I")
    @JvmField
    public var minimapRotationStep: Int = 2

    /**
     * The zoom scale of the minimap.
     */
    @OriginalMember(owner = "client!gh", name = "Sb", descriptor = "I")
    @JvmField
    public var minimapZoom: Int = 0

    /**
     * An array of all the loc type ids that have been rendered to the minimap.
     */
    @OriginalMember(owner = "client!uha", name = "e", descriptor = "[I")
    @JvmField
    public val mapElementLocIds: IntArray = IntArray(1_000)

    /**
     * Draws the compass into the component rectangle, or nothing when the component has no
     * clipping mask for the active toolkit. While minimapState is 3 or more, the area goes to
     * toolkit.A with a fixed colour instead of the sprite; otherwise the compass sprite is rotated
     * about the component centre by the negated camera yaw.
     */
    @OriginalMember(owner = "client!hh", name = "a", descriptor = "(ILclient!at;BI)V")
    @JvmStatic
    public fun drawCompass(y: Int, component: Component?, x: Int) {
        val clippingMask = component!!.getClippingMask(ClientState.activeToolkit) ?: return

        val currentToolkit = ClientState.activeToolkit!!
        currentToolkit.KA(x, y, x + component.width, y + component.height)

        if (ComponentMinimap.minimapState >= 3) {
            val currentToolkit = ClientState.activeToolkit!!
            currentToolkit.A(-16777216, clippingMask, x, y)
        } else {
            val compassSprite = StaticMedia.compassSprite!!
            // The negated yaw is masked to 14 bits (a full turn is 16384) and shifted left 2 into
            // 16-bit units; for example yaw 4096 gives -4096 and 0x3FFF = 12288, then 49152.
            compassSprite.drawRotatedSprite(
                component.width / 2.0f + x,
                y + component.height / 2.0f,
                ((-Camera.camAngleY).toInt() and 0x3FFF) shl 2,
                clippingMask,
                x,
                y
            )
        }
    }

    /**
     * Resets the minimap flag position, the map plane and the minimap state.
     */
    @OriginalMember(owner = "client!pda", name = "g", descriptor = "(I)V")
    @JvmStatic
    public fun resetMinimapFlagAndPlane() {
        // -1 marks that no flag is set. MAP_PLANE -1 matches no ground item plane (0..3) in
        // drawMinimap, so ground item dots stop until the plane is set again.
        minimapFlagX = -1
        minimapFlagY = -1
        ComponentMinimap.MAP_PLANE = -1
        // State 0 is neither 2, 5 nor 3 and above, so drawMinimap and drawCompass take their
        // normal drawing paths.
        ComponentMinimap.minimapState = 0
    }

    /**
     * Resets the minimap flag position and the minimap state.
     */
    @OriginalMember(owner = "client!fd", name = "b", descriptor = "(B)V")
    @JvmStatic
    public fun resetMinimapFlag() {
        // Same as resetMinimapFlagAndPlane except MAP_PLANE is kept, so ground item dots on the
        // current plane still draw.
        minimapFlagX = -1
        minimapFlagY = -1
        ComponentMinimap.minimapState = 0
    }

    /**
     * Sets up the lighting on EnvironmentManager.toolkit for the minimap render: a brightness
     * factor, the default sun and fog colours, and the sun cube texture. buildMinimapSprite calls
     * it right after creating the sprite and before drawing any ground.
     */
    @OriginalMember(owner = "client!ew", name = "b", descriptor = "(I)V")
    @JvmStatic
    public fun prepareLights() {
        val toolkit = EnvironmentManager.toolkit!!
        val brightness = GamePreferences.uid!!.brightness!!
        // The factor is (brightness*0.1 + 0.7) * 1.1523438. Brightness 3 gives 1.0 * 1.1523438,
        // about 1.152, and brightness 0 gives about 0.807.
        toolkit.xa((brightness.value * 0.1f + 0.7f) * 1.1523438f)
        EnvironmentManager.toolkit!!.ZA(EnvironmentManager.defaultSunColour, 0.69921875f, 1.2f, -200.0f, -240.0f, -200.0f)
        EnvironmentManager.toolkit!!.L(EnvironmentManager.defaultFogColour, -1, 0)
        EnvironmentManager.toolkit!!.setSunCubeTexture(EnvironmentManager.aClass78_4)
    }

    /**
     * Creates a movement packet towards the given scene tile and places the minimap flag on it.
     *
     * @param moveType 0 for a game click, 1 for a minimap click.
     */
    @OriginalMember(owner = "client!ij", name = "a", descriptor = "(IIBI)Lclient!wm;")
    @JvmStatic
    public fun createMovePacket(
        @OriginalArg(0) localY: Int,
        @OriginalArg(1) localX: Int,
        @OriginalArg(3) moveType: Int,
    ): TcpPacket? {
        // moveType must be 0 or 1. Any other value leaves packet null, and the !! below throws
        // before the flag is touched.
        var packet: TcpPacket? = null
        if (moveType == 0) {
            packet = TcpPacket.createPacket(ClientProt.MOVE_GAMECLICK, TcpPacket.isaac)
        }
        if (moveType == 1) {
            packet = TcpPacket.createPacket(ClientProt.MOVE_MINIMAPCLICK, TcpPacket.isaac)
        }

        // The tile is made absolute by adding the scene base. y goes first as a little-endian
        // short, then a byte that is 1 while key 82 is held, then x through writeShortAdd. For
        // example, localX 10 and localY 20 with base (3200, 3200) write 3220 and then 3210.
        packet!!.buffer!!.writeShortLittle(localY + MapRegion.sceneBaseY)
        packet.buffer!!.writeByteAdd(if (KeyRecorder.keyRecorder!!.isPressed(82)) 1 else 0)
        packet.buffer!!.writeShortAdd(MapRegion.sceneBaseX + localX)

        // The flag keeps the scene-local tile, because drawMinimap compares it with tile*4 offsets
        // of scene-local positions.
        minimapFlagX = localX
        minimapFlagY = localY
        // Cleared so the flag draws with mapflagSprites[0] until something sets it back to true.
        minimapContainsFlag = false
        PulseEvent.delayedMinimapFlagUpdate()
        return packet
    }

    /**
     * Draws one scene tile's locs into a 4x4 pixel cell whose top-left is (x, y) while
     * buildMinimapSprite renders a block. It reads the wall, the interactive GameObject and the
     * ground decoration of the tile on the given level, the same three that areMapIconsReady
     * checks. A loc whose type has a map icon is drawn with ComponentMinimap.drawMapIcon.
     * Otherwise walls become edge lines and shape 9 interactive locs become a diagonal.
     */
    @OriginalMember(owner = "client!uba", name = "a", descriptor = "(IIZIIILclient!ha;II)V")
    @JvmStatic
    public fun drawLocOnMinimap(
        @OriginalArg(0) colourHasActions: Int,
        @OriginalArg(1) y: Int,
        @OriginalArg(3) level: Int,
        @OriginalArg(4) sceneZ: Int,
        @OriginalArg(5) sceneX: Int,
        @OriginalArg(6) toolkit: Toolkit?,
        @OriginalArg(7) x: Int,
        @OriginalArg(8) colourNoActions: Int,
    ) {
        var temp = Scene.getWall(level, sceneX, sceneZ) as GameObject?
        if (temp != null) {
            val locType = TypeLists.LOC!!.list(temp.id)!!
            // Only the low two bits of rotation are kept, giving the four quarter turns the cases
            // below switch on.
            val rotation = temp.rotation and 0x3
            val shape = temp.shape

            if (locType.mapIconId == -1) {
                var colour = colourHasActions
                // colourHasActions applies only when hasActions is positive; zero or a negative
                // count takes colourNoActions.
                if (locType.hasActions <= 0) {
                    colour = colourNoActions
                }

                // Shapes 0 and 2 draw one full 4-pixel edge of the cell: rotation 0 the left
                // column, 1 the top row, 2 the right column at x+3, 3 the bottom row at y+3.
                if (shape == 0 || shape == 2) {
                    when (rotation) {
                        0 -> toolkit!!.verticalLine(x, colour, 4, y)
                        1 -> toolkit!!.horizontalLine(4, y, colour, x)
                        2 -> toolkit!!.verticalLine(x + 3, colour, 4, y)
                        3 -> toolkit!!.horizontalLine(4, y + 3, colour, x)
                    }
                }

                // Shape 3 marks a single corner pixel: rotation 0 top-left, 1 top-right, 2
                // bottom-right, 3 bottom-left.
                if (shape == 3) {
                    when (rotation) {
                        0 -> toolkit!!.fillRect(1, x, y, 1, colour)
                        1 -> toolkit!!.fillRect(1, x + 3, y, 1, colour)
                        2 -> toolkit!!.fillRect(1, x + 3, y + 3, 1, colour)
                        3 -> toolkit!!.fillRect(1, x, y + 3, 1, colour)
                    }
                }

                // Shape 2 has already drawn one edge in the shape 0/2 block, so this adds the next
                // edge clockwise to form an L: rotation 0 gives left plus top, 1 top plus right, 2
                // right plus bottom, 3 bottom plus left.
                if (shape == 2) {
                    when (rotation) {
                        0 -> toolkit!!.horizontalLine(4, y, colour, x)
                        1 -> toolkit!!.verticalLine(x + 3, colour, 4, y)
                        2 -> toolkit!!.horizontalLine(4, y + 3, colour, x)
                        3 -> toolkit!!.verticalLine(x, colour, 4, y)
                    }
                }
            } else {
                ComponentMinimap.drawMapIcon(x, locType, y, toolkit, rotation)
            }
        }

        // An interactive loc leaves a mark only if it has a map icon or has shape 9; other shapes
        // draw nothing here.
        temp = Scene.getInteractiveOfType(level, sceneX, sceneZ, GameObject::class.jClass) as GameObject?
        if (temp != null) {
            val locType = TypeLists.LOC!!.list(temp.id)!!
            val rotation = temp.rotation and 0x3
            val shape = temp.shape

            if (locType.mapIconId != -1) {
                ComponentMinimap.drawMapIcon(x, locType, y, toolkit, rotation)
            } else if (shape == 9) {
                // Shape 9 draws a corner-to-corner diagonal in one of two fixed colours, the
                // second when hasActions is positive. Rotations 0 and 2 share one diagonal, and 1
                // and 3 share the other.
                var colour = -1118482

                if (locType.hasActions > 0) {
                    colour = -1179648
                }

                when (rotation) {
                    0, 2 -> {
                        toolkit!!.drawOpaqueLine(y + 3, x, x + 3, colour, y)
                    }
                    else -> {
                        toolkit!!.drawOpaqueLine(y, x, x + 3, colour, y + 3)
                    }
                }
            }
        }

        // Ground decorations contribute map icons only, never lines.
        temp = Scene.getGroundDecoration(level, sceneX, sceneZ) as GameObject?
        if (temp != null) {
            val locType = TypeLists.LOC!!.list(temp.id)!!
            val rotation = temp.rotation and 0x3

            if (locType.mapIconId != -1) {
                ComponentMinimap.drawMapIcon(x, locType, y, toolkit, rotation)
            }
        }
    }

    /**
     * Checks the loaded state of map icons to see if they're ready to be drawn.
     *
     * @param level the level we're checking.
     * @param x the x position of the tile we're checking.
     * @param z the z position of the tile we're checking.
     * @return `true` if all map icons are ready to be drawn.
     */
    @OriginalMember(owner = "client!le", name = "a", descriptor = "(IIIB)Z")
    @JvmStatic
    public fun areMapIconsReady(level: Int, x: Int, z: Int): Boolean {
        var temp = Scene.getWall(level, x, z) as GameObject?
        var ready = true
        // A tile with none of the three locs counts as ready. Wall decorations are not checked,
        // matching what drawLocOnMinimap draws.
        if (temp != null) {
            ready = ready and isLocMapIconReady(temp)
        }

        temp = Scene.getInteractiveOfType(level, x, z, GameObject::class.jClass) as GameObject?
        if (temp != null) {
            ready = ready and isLocMapIconReady(temp)
        }

        temp = Scene.getGroundDecoration(level, x, z) as GameObject?
        if (temp != null) {
            ready = ready and isLocMapIconReady(temp)
        }

        return ready
    }

    /**
     * A loc whose type has no map icon counts as ready. So does an icon whose renderer type has
     * fileId -1. Otherwise the renderer type's ready() decides.
     */
    @OriginalMember(owner = "client!jfa", name = "a", descriptor = "(Lclient!se;I)Z")
    @JvmStatic
    public fun isLocMapIconReady(location: GameObject?): Boolean {
        val type = TypeLists.LOC!!.list(location!!.id)
        if (type!!.mapIconId == -1) {
            return true
        }

        val msiType = TypeLists.renderer!!.list(type.mapIconId)
        return if (msiType!!.fileId == -1) true else msiType.ready()
    }

    /**
     * Attempts to build the minimap sprites.
     * @param fromLevel the level from which tile visibility is determined.
     * @return `true` when loading is complete.
     */
    @OriginalMember(owner = "client!ij", name = "a", descriptor = "(ILclient!ha;Z)Z")
    @JvmStatic
    public fun buildMinimapSprite(fromLevel: Int, toolkit: Toolkit?): Boolean {
        // Only the central 104x104 tiles are rendered: startX = (sceneSizeX - 104) / 2, so a
        // 104-tile scene starts at 0 and a 184-tile scene at 40.
        val startX: Int = (MapRegion.sceneSizeX - 104) / 2
        val startZ: Int = (MapRegion.sceneSizeY - 104) / 2
        var mapSpritesCached = true

        // First pass: nothing is drawn until every map icon on every tile visible from fromLevel
        // is ready. A bridge tile takes its locs from the level below, and a bridge at level 0 is
        // skipped because mapLevel becomes -1. Returning false leaves minimapSprite and the
        // element lists untouched.
        for (x in startX until startX + 104) {
            for (z in startZ until startZ + 104) {
                for (level in fromLevel..3) {
                    if (SettingsBits.isVisibleFromLevel(z, x, fromLevel, level)) {
                        var mapLevel = level
                        if (SettingsBits.isBridge(z, x)) {
                            mapLevel--
                        }

                        if (mapLevel >= 0) {
                            mapSpritesCached = mapSpritesCached and areMapIconsReady(mapLevel, x, z)
                        }
                    }
                }
            }
        }

        if (!mapSpritesCached) {
            return false
        }

        // The sprite starts 512x512 and filled with one fixed colour. 104 tiles at 4 pixels each
        // take 416 pixels, which leaves a 48-pixel border on every side.
        val minimapPixels = IntArray(0x40000) // 512 * 512
        for (pixelIndex in minimapPixels.indices) {
            minimapPixels[pixelIndex] = -0x1000000
        }

        minimapSprite = toolkit!!.createNativeSprite(512, minimapPixels, 512, 512)
        prepareLights()

        // Colours are randomised on each build. Each channel of colourNoActions is 228..247 with
        // the top byte forced on. backgroundMinRandomise holds 228..247 in bits 16..23 and 0xff in
        // bits 24..31 after the shift, and is passed as the colour for locs with actions.
        // pixelClearColour holds a value 0..7 in each of its three low bytes.
        val colourNoActions: Int = (238 + (20.0 * random()).toInt() - 10 shl 8) + (238 + (20.0 * random()).toInt() - 10 shl 16) + (228 + (20.0 * random()).toInt()) or -0x1000000
        val backgroundMinRandomise: Int = (228 + (random() * 20.0).toInt() or 0xff00) shl 16
        val pixelClearColour: Int = ((random() * 8.0).toInt() or ((random() * 8.0).toInt() shl 16)) or ((random() * 8.0).toInt() shl 8)

        // Visibility flags for one block window, reused for each level. The window covers the
        // block's 52 tiles plus the extra neighbour tile where one was added (53 per side), and
        // ground.drawMinimap reads it.
        val visibleTiles = Array(55) { BooleanArray(55) }
        // The 104x104 area is drawn as four 52x52 blocks, with k and blockZ taking start and
        // start+52. Each block is rendered as a 208x208 region (52*4) and then copied into the
        // sprite.
        for (k in startX until 104 + startX step 52) {
            for (blockZ in startZ until 104 + startZ step 52) {
                var pixelOffsetX: Int = 0
                var pixelOffsetY: Int = 0
                var minX: Int = k
                // A block that does not start at tile 0 also draws the tile to its left (minX =
                // k-1). The drawing shifts right by 4 pixels so the block's own tiles still begin
                // at pixelOffsetX.
                if (k > 0) {
                    minX = k - 1
                    pixelOffsetX += 4
                }
                var minZ: Int = blockZ
                if (blockZ > 0) {
                    minZ = blockZ - 1
                }
                var maxX: Int = 52 + k
                if (maxX < 104) {
                    maxX++
                }
                // On z the extra tile goes above, since higher z is drawn higher up. So the max
                // side shifts pixels down by 4 through pixelOffsetY, while lowering minZ needs no
                // shift.
                var maxZ: Int = 52 + blockZ
                if (maxZ < 104) {
                    maxZ++
                    pixelOffsetY += 4
                }
                toolkit.KA(0, 0, 208 + pixelOffsetX, 208 + pixelOffsetY)
                toolkit.GA(-0x1000000)

                // Levels from fromLevel up to 3 are drawn in ascending order, each with its own
                // ground and loc pass.
                for (level in fromLevel..3) {
                    for (dx in 0..52) {
                        for (dz in 0..52) {
                            // visibleTiles is indexed from (minX, minZ), so index 0 is the extra
                            // neighbour tile whenever one was added.
                            visibleTiles[dx][dz] = SettingsBits.isVisibleFromLevel(minZ + dz, minX + dx, fromLevel, level)
                        }
                    }

                    val ground: Ground = Scene.aClass65Array2!![level]!!
                    ground.drawMinimap(minX, minZ, maxX, maxZ, visibleTiles)
                    if (!showCollisionMap) {
                        // Locs are drawn for dx and dy from -4 to 51, reaching up to four tiles
                        // before the block. Tiles before startX or startZ are skipped, only
                        // visible tiles are drawn, and bridges use the level below as in the first
                        // pass.
                        for (dx in -4 until 52) {
                            for (dy in -4 until 52) {
                                val tileX: Int = k + dx
                                val tileZ: Int = dy + blockZ
                                if (tileX >= startX && startZ <= tileZ && SettingsBits.isVisibleFromLevel(tileZ, tileX, fromLevel, level)) {
                                    var mapLevel: Int = level
                                    if (SettingsBits.isBridge(tileZ, tileX)) {
                                        mapLevel--
                                    }
                                    if (mapLevel >= 0) {
                                        // The cell's top-left is (dx*4 + pixelOffsetX, 4*(52-dy) +
                                        // pixelOffsetY - 4). So dy 0 lands at row 204 +
                                        // pixelOffsetY, the block's bottom row, and dy 51 at row
                                        // pixelOffsetY.
                                        drawLocOnMinimap(
                                            backgroundMinRandomise,
                                            4 * (52 - dy) + pixelOffsetY - 4,
                                            mapLevel,
                                            tileZ,
                                            tileX,
                                            toolkit,
                                            dx * 4 + pixelOffsetX,
                                            colourNoActions,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The collision view reads only the fromLevel collision map, with indices shifted
                // by its xOffset and zOffset. Each tile gets at most one mark: the masks are
                // tested in the order shown and only the first match draws a 4x4 cell or an edge
                // line.
                if (showCollisionMap) {
                    val collisionMap: CollisionMap = MapRegion.aClass104Array3[fromLevel]!!
                    for (dx in 0 until 52) {
                        for (dy in 0 until 52) {
                            val tileX: Int = k + dx
                            val tileZ: Int = dy + blockZ
                            val flags: Int = collisionMap.collisionFlags!![tileX - collisionMap.xOffset]!![tileZ - collisionMap.zOffset]
                            if ((flags and 0x40240000) != 0) {
                                toolkit.fillRect(4, dx * 4 + pixelOffsetX, 4 * (52 + -dy) - 4 + pixelOffsetY, 4, -1713569622)
                            } else if ((flags and 0x800000) != 0) {
                                toolkit.horizontalLine(4, pixelOffsetY + 4 * (-dy + 52) - 4, -1713569622, dx * 4 + pixelOffsetX)
                            } else if ((flags and 0x2000000) != 0) {
                                toolkit.verticalLine(pixelOffsetX + dx * 4 + 3, -1713569622, 4, 4 * (52 - dy) + pixelOffsetY - 4)
                            } else if ((flags and 0x8000000) != 0) {
                                toolkit.horizontalLine(4, pixelOffsetY + 4 * (52 - dy) + 3 - 4, -1713569622, pixelOffsetX + dx * 4)
                            } else if ((flags and 0x20000000) != 0) {
                                toolkit.verticalLine(pixelOffsetX + dx * 4, -1713569622, 4, 4 * (52 - dy) + pixelOffsetY - 4)
                            }
                        }
                    }
                }

                // aa receives the block's pixel offset, its size and pixelClearColour.
                // captureScreenRegion then copies the 208x208 area at (pixelOffsetX, pixelOffsetY)
                // into the sprite. The destination x is 48 + 4*(k-startX), which is 48 or 256. The
                // destination y is 256 - 4*(blockZ-startZ), which is 256 or 48, so the lower-z
                // blocks fill the lower half.
                toolkit.aa(pixelOffsetX, pixelOffsetY, 208, 208, pixelClearColour, 2)
                minimapSprite!!.captureScreenRegion(
                    4 * (k - startX) + 48,
                    -(4 * (blockZ - startZ)) + 464 - 208,
                    208,
                    208,
                    pixelOffsetX,
                    pixelOffsetY,
                )
            }
        }

        toolkit.la()
        toolkit.GA(-0xffffff)

        // The element data is rebuilt from here. mapElementCount and minimapElements are emptied
        // even with showCollisionMap on, in which case they stay empty.
        InterfaceRectangles.invalidateAllRectangles()
        mapElementCount = 0
        minimapElements.clear()

        if (!showCollisionMap) {
            for (tileX in startX until startX + 104) {
                for (tileZ in startZ until startZ + 104) {
                    // Map elements come from fromLevel and at most one level above it, capped at
                    // 3.
                    for (level in fromLevel..minOf(fromLevel + 1, 3)) {
                        if (SettingsBits.isVisibleFromLevel(tileZ, tileX, fromLevel, level)) {
                            // Only one loc per tile is considered: the first found among the
                            // ground decoration, the interactive loc, the wall and the wall
                            // decoration.
                            var location = Scene.getGroundDecoration(level, tileX, tileZ) as GameObject? // ground
                            if (location == null) {
                                location = Scene.getInteractiveOfType(level, tileX, tileZ, GameObject::class.jClass) as GameObject?
                            }
                            if (location == null) {
                                location = Scene.getWall(level, tileX, tileZ) as GameObject?
                            }
                            if (location == null) {
                                location = Scene.getWallDecoration(level, tileX, tileZ) as GameObject?
                            }
                            if (location != null) {
                                val locType: LocType = TypeLists.LOC!!.list(location.id)!!
                                // Members-only locs are listed only on member worlds.
                                if (!locType.members || LoginManager.memberWorld) {
                                    var mapCategoryId: Int = locType.mapCategoryid
                                    // When the type has alternatives, the last alternative with a
                                    // non-negative mapCategoryid replaces the base category, and
                                    // -1 entries are skipped.
                                    if (locType.alternativeIds != null) {
                                        val alternativeIds: IntArray? = locType.alternativeIds
                                        for (alternativeIndex in alternativeIds!!.indices) {
                                            if (alternativeIds[alternativeIndex] != -1) {
                                                val locType2: LocType = TypeLists.LOC!!.list(alternativeIds[alternativeIndex])!!
                                                if (locType2.mapCategoryid >= 0) {
                                                    mapCategoryId = locType2.mapCategoryid
                                                }
                                            }
                                        }
                                    }
                                    if (mapCategoryId >= 0) {
                                        var hasRandomOffset: Boolean = false
                                        if (mapCategoryId >= 0) {
                                            val mapElementType: MECType? = TypeLists.MEC!!.list(mapCategoryId)
                                            if (mapElementType != null && mapElementType.hasRandomisedMinimapPosition) {
                                                hasRandomOffset = true
                                            }
                                        }

                                        var elementX = tileX
                                        var elementZ = tileZ

                                        // A randomised element takes up to 10 random one-tile
                                        // steps. A step is taken only if it stays inside the
                                        // 104-tile area and within 2 tiles of the start (the test
                                        // is strictly inside ±3). The destination tile's collision
                                        // flags must also share no bit with that direction's mask.
                                        // So the position can differ between builds.
                                        if (hasRandomOffset) {
                                            val map: CollisionMap = MapRegion.aClass104Array3[level]!!
                                            val collisionFlags = map.collisionFlags
                                            val zOffset: Int = map.zOffset
                                            for (i in 0 until 10) {
                                                val direction: Int = (random() * 4.0).toInt()
                                                if (direction == 0 && startX < elementX && tileX - 3 < elementX && (collisionFlags!![elementX - map.xOffset - 1]!![elementZ - zOffset] and 0x2C0108) == 0) {
                                                    elementX--
                                                }
                                                if (direction == 1 && startX + 104 - 1 > elementX && tileX + 3 > elementX && (collisionFlags!![1 + elementX - map.xOffset]!![elementZ - zOffset] and 0x2C0180) == 0) {
                                                    elementX++
                                                }
                                                if (direction == 2 && elementZ > startZ && elementZ > tileZ - 3 && (collisionFlags!![elementX - map.xOffset]!![elementZ - zOffset - 1] and 0x2C0102) == 0) {
                                                    elementZ--
                                                }
                                                if (direction == 3 && elementZ < startZ + 104 - 1 && tileZ + 3 > elementZ && (collisionFlags!![elementX - map.xOffset]!![elementZ + 1 - zOffset] and 0x2C0120) == 0) {
                                                    elementZ++
                                                }
                                            }
                                        }

                                        // The loc type id is stored rather than the category, so
                                        // drawMinimap can re-resolve alternatives against the
                                        // current vars each frame.
                                        mapElementLocIds[mapElementCount] = locType.id
                                        mapElementX[mapElementCount] = elementX
                                        mapElementY[mapElementCount] = elementZ
                                        mapElementCount++
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Static elements on the local player's level are queued by index. One outside the
            // scene is still queued when its min and max offsets could reach inside the scene
            // bounds. The MEC cache is sized 1024 during the scan and 128 after it, CONFIG
            // loadType is 1 during the scan and 2 after it, and discardUnpacked runs last.
            if (StaticElements.aClass333_3 != null) {
                val provider = Resource.CONFIG!!
                provider.loadType = 1
                TypeLists.MEC!!.setCacheSize(64, 1024)
                val staticElements = StaticElements.aClass333_3
                for (elementIndex in 0 until staticElements!!.elementCount) {
                    val packedCoord: Int = staticElements.bitpackedPlacement!![elementIndex]
                    // The placement packs the level from bit 28 up, x in bits 14..27 and z in bits
                    // 0..13. Subtracting the scene base gives scene-local tiles.
                    if (PlayerUpdate.localPlayer!!.level == packedCoord shr 28) {
                        val sceneX: Int = (packedCoord shr 14 and 0x3FFF) - MapRegion.sceneBaseX
                        val sceneZ: Int = (packedCoord and 0x3FFF) - MapRegion.sceneBaseY
                        if (sceneX >= 0 && sceneX < MapRegion.sceneSizeX && sceneZ >= 0 && sceneZ < MapRegion.sceneSizeY) {
                            minimapElements.addLast(IntNode(elementIndex))
                        } else {
                            val mapElementType: MECType = TypeLists.MEC!!.list(staticElements.mapCategoryIds!![elementIndex])!!
                            if (mapElementType.offsets != null && sceneX + mapElementType.maxOffsetX >= 0 && sceneX + mapElementType.minOffsetX < MapRegion.sceneSizeX && sceneZ + mapElementType.maxOffsetY >= 0 && MapRegion.sceneSizeY > mapElementType.minOffsetY + sceneZ) {
                                minimapElements.addLast(IntNode(elementIndex))
                            }
                        }
                    }
                }

                TypeLists.MEC!!.setCacheSize(64, 128)
                val provider2 = Resource.CONFIG!!
                provider2.loadType = 2
                val provider3 = Resource.CONFIG!!
                provider3.discardUnpacked()
            }
        }
        return true
    }

    /**
     * Draws a hint arrow to the minimap.
     *
     * @param maxDistance the max squared distance between the camera target and the target for the hint to be drawn.
     * @param clipTop the top y position of the component.
     * @param offsetY the target's y offset from the camera target.
     * @param clipLeft the left x position of the component.
     * @param component the component we're drawing to.
     * @param offsetX the target's x offset from the camera target.
     * @param arrowSprite the index of the hint sprite to draw.
     * @param clippingMask the currently active masking surface.
     */
    @OriginalMember(owner = "client!vp", name = "a", descriptor = "(JIIIILclient!at;IILclient!aa;)V")
    @JvmStatic
    public fun drawHintArrow(
        @OriginalArg(0) maxDistance: Long,
        @OriginalArg(1) clipTop: Int,
        @OriginalArg(3) offsetY: Int,
        @OriginalArg(4) clipLeft: Int,
        @OriginalArg(5) component: Component?,
        @OriginalArg(6) offsetX: Int,
        @OriginalArg(7) arrowSprite: Int,
        @OriginalArg(8) clippingMask: ComponentSurface?,
    ) {
        // The check uses the raw offsets squared, compared against the Long limit; a target
        // farther out is not drawn at all.
        val distanceSquared = offsetY * offsetY + offsetX * offsetX
        if (distanceSquared > maxDistance) {
            return
        }

        // The radius is half the smaller component side. A target inside that circle gets its
        // marker drawn through drawMapDot; one outside gets an edge sprite pinned at radius-10 in
        // its direction. For example, a 152x160 component has radius 76, so offset (60, 60) with a
        // squared sum of 7200 goes to the edge at 66 pixels.
        var radius = (component!!.width / 2).coerceAtMost(component.height / 2)
        if (distanceSquared <= radius * radius) {
            val hintMapmarkerSprites = StaticMedia.hintMapmarkerSprites!!
            val sprite = hintMapmarkerSprites[arrowSprite]

            drawMapDot(clipTop, sprite, clipLeft, component, clippingMask, offsetY, offsetX)
        } else {
            radius -= 10
            val angle: Int
            // The direction uses the same angle and zoom scaling as projectDot, so the edge arrow
            // points to where the dot would be.
            if (Camera.cameraCalculationType == 4) {
                angle = 0x3FFF and Camera.camAngleY.toInt()
            } else {
                angle = 0x3FFF and Camera.camAngleY.toInt() + minimapRotation
            }
            var sinAngle = TextureCombineSource.SINE[angle]
            var cosAngle = TextureCombineSource.COSINE[angle]
            if (Camera.cameraCalculationType != 4) {
                cosAngle = cosAngle * 256 / (256 + minimapZoom)
                sinAngle = sinAngle * 256 / (minimapZoom + 256)
            }
            val rotatedX = cosAngle * offsetX + offsetY * sinAngle shr 14
            val rotatedY = cosAngle * offsetY - sinAngle * offsetX shr 14
            // atan2(x, y) measures the angle from the up axis toward +x. Its sine and cosine give
            // the edge position, and y is subtracted because screen y grows downward.
            val theta = atan2(rotatedX.toDouble(), rotatedY.toDouble())
            val edgeX = (sin(theta) * radius).toInt()
            val edgeY = (cos(theta) * radius).toInt()

            val hintMapedgeSprites = StaticMedia.hintMapedgeSprites!!
            val sprite = hintMapedgeSprites[arrowSprite]
            // The sprite's rotation converts -theta from radians into 0..65535 units per full
            // turn.
            sprite!!.drawRotatedCenter(component.width / 2.0f + clipLeft + edgeX, clipTop + component.height / 2.0f - edgeY, 4096, (-theta / (Math.PI * 2) * 65535.0).toInt())
        }
    }

    /**
     * Draws the minimap sprite to the provided toolkit.
     *
     * @param component the component the minimap is a part of.
     * @param toolkit the toolkit to draw with.
     * @param clipLeft the left x position to draw at.
     * @param clipTop the top y position to draw at.
     */
    @OriginalMember(owner = "client!mn", name = "a", descriptor = "(Lclient!at;Lclient!ha;III)V")
    @JvmStatic
    public fun drawMinimap(
        @OriginalArg(0) component: Component?,
        @OriginalArg(1) toolkit: Toolkit?,
        @OriginalArg(2) clipLeft: Int,
        @OriginalArg(3) clipTop: Int,
    ) {
        // Nothing is drawn without a clipping mask. With minimapState 2 or 5, or no built sprite
        // yet, the area goes to toolkit.A with a fixed colour and no overlay is drawn.
        val clippingMask = component!!.getClippingMask(toolkit) ?: return
        toolkit!!.KA(clipLeft, clipTop, clipLeft + component.width, clipTop + component.height)

        if (ComponentMinimap.minimapState == 2 || ComponentMinimap.minimapState == 5) {
            toolkit.A(-16777216, clippingMask, clipLeft, clipTop)
            return
        }

        if (minimapSprite == null) {
            toolkit.A(-16777216, clippingMask, clipLeft, clipTop)
            return
        }

        // PluginRuntime is told the rectangle and the component's row data only when the real
        // minimap is drawn.
        PluginRuntime.minimapDrawn(clipLeft, clipTop, component.width, component.height, component.rowStartX, component.rowWidth)

        var cameraTargetAbsX = 0
        var cameraTargetAbsZ = 0
        var rotation: Int
        var zoom: Int

        // Camera type 4 centres on the camera target, with zoom 4096 and no minimapRotation. Every
        // other type centres on the local player, uses zoom 4096 - 16*minimapZoom (zoom 32 gives
        // 3584) and adds minimapRotation to the negated yaw.
        if (Camera.cameraCalculationType == 4) {
            cameraTargetAbsZ = Camera.cameraTargetAbsZ
            cameraTargetAbsX = Camera.cameraTargetAbsX
            zoom = 4096
            rotation = (-Camera.camAngleY).toInt() and 0x3FFF
        } else {
            zoom = 4096 - minimapZoom * 16
            cameraTargetAbsZ = PlayerUpdate.localPlayer!!.z
            rotation = (-Camera.camAngleY).toInt() + minimapRotation and 0x3FFF
            cameraTargetAbsX = PlayerUpdate.localPlayer!!.x
        }

        // The source point is the sprite pixel under the centre position: 256 + x/128 -
        // 2*sceneSizeX across, and 256 + 2*sceneSizeY - z/128 down. x/128 is in the same units as
        // the tile*4 offsets below. In a 104-tile scene, x/128 = 208 gives 256 + 208 - 208 = 256,
        // the sprite's centre column.
        minimapSprite!!.rotate(
            component.width / 2.0f + clipLeft,
            component.height / 2.0f + clipTop,
            208 + 48 + cameraTargetAbsX / 128 - MapRegion.sceneSizeX * 2,
            208 + MapRegion.sceneSizeY * 4 + 48 - MapRegion.sceneSizeY * 2 - cameraTargetAbsZ / 128,
            zoom,
            rotation shl 2,
            clippingMask,
            clipLeft,
            clipTop,
        )

        // Static elements queued by buildMinimapSprite are drawn at their tile centre (tile*4 + 2)
        // relative to the centre position, with the placement decoded again for each one.
        var intNode = minimapElements.first() as IntNode?
        while (intNode != null) {
            val index = intNode.value
            val sceneX: Int = (StaticElements.aClass333_3!!.bitpackedPlacement!![index] shr 14 and 0x3FFF) - MapRegion.sceneBaseX
            val sceneZ: Int = (StaticElements.aClass333_3!!.bitpackedPlacement!![index] and 0x3FFF) - MapRegion.sceneBaseY
            val offsetX = sceneX * 4 + 2 - (cameraTargetAbsX / 128)
            val offsetY = sceneZ * 4 + 2 - (cameraTargetAbsZ / 128)
            drawMec(component, clipTop, clippingMask, StaticElements.aClass333_3!!.mapCategoryIds!![index], offsetX, clipLeft, offsetY, toolkit)
            intNode = minimapElements.next() as IntNode?
        }

        // Listed elements are resolved through their alternatives with the player's vars each
        // frame. One whose current variant is missing or has no category is skipped for this
        // frame.
        for (elementIndex in 0 until mapElementCount) {
            val offsetX = mapElementX[elementIndex] * 4 + 2 - (cameraTargetAbsX / 128)
            val offsetY = mapElementY[elementIndex] * 4 + 2 - (cameraTargetAbsZ / 128)
            var locType = TypeLists.LOC!!.list(mapElementLocIds[elementIndex])
            if (locType!!.alternativeIds != null) {
                locType = locType.getMultiLoc(PlayerVarDomain.playerVarProvider as VarDomain)
                if (locType == null || locType.mapCategoryid == -1) {
                    continue
                }
            }
            drawMec(component, clipTop, clippingMask, locType.mapCategoryid, offsetX, clipLeft, offsetY, toolkit)
        }

        // Ground item keys pack x in bits 0..13, z in bits 14..27 and the plane in bits 28..29,
        // the reverse of the x/z order in static element placements. Only stacks on MAP_PLANE are
        // drawn, each with mapdotSprites[0].
        var objStack = ObjStack.GROUND_ITEMS.first() as ObjStack?
        while (objStack != null) {
            val plane = (objStack.key shr 28 and 3L).toInt()
            if (ComponentMinimap.MAP_PLANE == plane) {
                val sceneX: Int = (objStack.key and 0x3FFFL).toInt() - MapRegion.sceneBaseX
                val sceneZ: Int = ((objStack.key shr 14) and 0x3FFFL).toInt() - MapRegion.sceneBaseY
                val offsetX = sceneX * 4 + 2 - (cameraTargetAbsX / 128)
                val offsetY = sceneZ * 4 + 2 - (cameraTargetAbsZ / 128)
                val mapdotSprites = StaticMedia.mapdotSprites!!
                drawMapDot(clipTop, mapdotSprites[0], clipLeft, component, clippingMask, offsetY, offsetX)
            }
            objStack = ObjStack.GROUND_ITEMS.next() as ObjStack?
        }

        // NPCs on the local player's level are drawn when their resolved type is displayOnMinimap
        // and visible. They get mapdotSprites[1], or drawMec when the type has a mecId. Their
        // offsets come straight from x/128 and z/128, without the tile-centre +2.
        for (npcIndex in 0 until NPCList.NPC_UPDATE_INDEX) {
            val npcEntityNode = NPCList.NPC_MAP.get(NPCList.NPC_UPDATE_INDICES[npcIndex]) as NPCEntityNode?
            if (npcEntityNode != null) {
                val npcEntity = npcEntityNode.npc
                if (npcEntity!!.hasType() && PlayerUpdate.localPlayer!!.level == npcEntity.level) {
                    var npcType = npcEntity.npcType
                    if (npcType != null && npcType.alternativeIds != null) {
                        npcType = npcType.getMultiNpc(PlayerVarDomain.playerVarProvider as VarDomain)
                    }

                    if (npcType != null && npcType.displayOnMinimap && npcType.visible) {
                        val offsetX = npcEntity.x / 128 - (cameraTargetAbsX / 128)
                        val offsetY = npcEntity.z / 128 - (cameraTargetAbsZ / 128)

                        if (npcType.mecId == -1) {
                            val mapdotSprites = StaticMedia.mapdotSprites!!
                            drawMapDot(clipTop, mapdotSprites[1], clipLeft, component, clippingMask, offsetY, offsetX)
                        } else {
                            drawMec(component, clipTop, clippingMask, npcType.mecId, offsetX, clipLeft, offsetY, toolkit)
                        }
                    }
                }
            }
        }

        // Other players on the local player's level get one dot, the first that applies: pMapdot
        // gives sprite 6, a friend whose world id is non-zero gives 3, a friends chat member gives
        // 5, a shared non-zero team gives 4, and anyone else gives 2. The local player is excluded
        // here and drawn last as the centre marker.
        for (playerIndex in 0 until OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES) {
            val playerEntity: PlayerEntity? = PlayerUpdate.players!![PlayerUpdate.OUT_PLAYER_INDICES!![playerIndex]]

            if (playerEntity != null && playerEntity.hasAppearance() && !playerEntity.hidden && (PlayerUpdate.localPlayer != playerEntity) && PlayerUpdate.localPlayer!!.level == playerEntity.level) {
                val offsetX = (playerEntity.x / 128) - (cameraTargetAbsX / 128)
                val offsetY = (playerEntity.z / 128) - (cameraTargetAbsZ / 128)

                var isFriend = false

                for (friendIndex in 0 until FriendList.FRIEND_COUNT) {
                    if (playerEntity.displayName!! == FriendList.friendNames!![friendIndex] && FriendList.friendWorldIds!![friendIndex] != 0) {
                        isFriend = true
                        break
                    }
                }

                var inFriendsChat = false
                for (memberIndex in 0 until FriendsChat.clanChatUserCount) {
                    if (playerEntity.displayName!! == FriendsChat.clanChatUsers!![memberIndex]!!.username) {
                        inFriendsChat = true
                        break
                    }
                }

                var onSameTeam = false
                if (PlayerUpdate.localPlayer!!.teamId != 0 && playerEntity.teamId != 0 && playerEntity.teamId == PlayerUpdate.localPlayer!!.teamId) {
                    onSameTeam = true
                }

                val mapdotSprites = StaticMedia.mapdotSprites!!
                if (playerEntity.pMapdot) {
                    drawMapDot(clipTop, mapdotSprites[6], clipLeft, component, clippingMask, offsetY, offsetX)
                } else if (isFriend) {
                    drawMapDot(clipTop, mapdotSprites[3], clipLeft, component, clippingMask, offsetY, offsetX)
                } else if (inFriendsChat) {
                    drawMapDot(clipTop, mapdotSprites[5], clipLeft, component, clippingMask, offsetY, offsetX)
                } else if (onSameTeam) {
                    drawMapDot(clipTop, mapdotSprites[4], clipLeft, component, clippingMask, offsetY, offsetX)
                } else {
                    drawMapDot(clipTop, mapdotSprites[2], clipLeft, component, clippingMask, offsetY, offsetX)
                }
            }
        }

        val hintArrows: Array<HintArrow?> = PlayerUpdate.HINT_ARROWS!!
        for (hintArrow in hintArrows) {
            // Hint arrows show only while clientCycle % 20 is below 10, so they blink 10 cycles on
            // and 10 off. Type 1 targets an NPC and type 10 a player inside the players array,
            // both limited to 360000 (600 squared). Type 2 targets a position limited to
            // (distance*128) squared, so distance 5 gives 640 squared, 409600.
            if (hintArrow != null && hintArrow.targetType != 0 && ClientState.clientCycle % 20 < 10) {
                if (hintArrow.targetType == 1) {
                    val npcEntityNode = (NPCList.NPC_MAP.get(hintArrow.targetIndex) as NPCEntityNode?)
                    if (npcEntityNode != null) {
                        val npcEntity: NPCEntity = npcEntityNode.npc!!
                        val offsetX = (npcEntity.x / 128) - (cameraTargetAbsX / 128)
                        val offsetY = (npcEntity.z / 128) - (cameraTargetAbsZ / 128)
                        drawHintArrow(
                            360_000L,
                            clipTop,
                            offsetY,
                            clipLeft,
                            component,
                            offsetX,
                            hintArrow.arrowSprite,
                            clippingMask,
                        )
                    }
                }
                if (hintArrow.targetType == 2) {
                    val offsetX = (hintArrow.x / 128) - (cameraTargetAbsX / 128)
                    val offsetY = (hintArrow.y / 128) - (cameraTargetAbsZ / 128)
                    val distance: Long = (hintArrow.distance shl 7).toLong()
                    val maxDistance = distance * distance
                    drawHintArrow(maxDistance, clipTop, offsetY, clipLeft, component, offsetX, hintArrow.arrowSprite, clippingMask)
                }
                if (hintArrow.targetType == 10 && hintArrow.targetIndex >= 0 && PlayerUpdate.players!!.size > hintArrow.targetIndex) {
                    val playerEntity: PlayerEntity? = PlayerUpdate.players!![hintArrow.targetIndex]
                    if (playerEntity != null) {
                        val offsetX = playerEntity.x / 128 - (cameraTargetAbsX / 128)
                        val offsetY = playerEntity.z / 128 - (cameraTargetAbsZ / 128)
                        drawHintArrow(360_000L, clipTop, offsetY, clipLeft, component, offsetX, hintArrow.arrowSprite, clippingMask)
                    }
                }
            }
        }

        // The flag and the centre marker are drawn only outside camera type 4.
        if (Camera.cameraCalculationType == 4) {
            return
        }

        // The flag is offset by half the local player's size in tiles: size 1 gives flagX*4 + 2,
        // the tile centre, and size 2 gives flagX*4 + 4.
        if (minimapFlagX != 0) {
            val offsetX = minimapFlagX * 4 + 2 + (PlayerUpdate.localPlayer!!.getSize()) * 2 - (cameraTargetAbsX / 128) - 2
            val offsetY = minimapFlagY * 4 + 2 + (PlayerUpdate.localPlayer!!.getSize()) * 2 - (cameraTargetAbsZ / 128) - 2
            val flagIndex = if (minimapContainsFlag) 1 else 0
            val mapflagSprites = StaticMedia.mapflagSprites!!
            drawMapDot(clipTop, mapflagSprites[flagIndex], clipLeft, component, clippingMask, offsetY, offsetX)
        }

        // Unless the local player is hidden, a 3x3 marker is filled around the component centre.
        if (!PlayerUpdate.localPlayer!!.hidden) {
            toolkit.fillRect(
                3,
                clipLeft + component.width / 2 - 1,
                clipTop + component.height / 2 - 1,
                3,
                -1,
            )
        }
    }

    /**
     * Draws a sprite as a dot on the minimap.
     *
     * @param clipTop the top y position of the component.
     * @param sprite the sprite to draw.
     * @param clipLeft the left x position of the component.
     * @param component the component the map is drawn on.
     * @param clippingMask the current masking surface to draw the dot taking into consideration.
     * @param offsetY the y offset of the dot from the camera target.
     * @param offsetX the x offset of the dot from the camera target.
     */
    @OriginalMember(owner = "client!ok", name = "a", descriptor = "(ILclient!mi;ILclient!at;Lclient!aa;III)V")
    @JvmStatic
    public fun drawMapDot(
        @OriginalArg(0) clipTop: Int,
        @OriginalArg(1) sprite: NativeSprite?,
        @OriginalArg(2) clipLeft: Int,
        @OriginalArg(3) component: Component?,
        @OriginalArg(4) clippingMask: ComponentSurface?,
        @OriginalArg(5) offsetY: Int,
        @OriginalArg(7) offsetX: Int,
    ) {
        if (sprite == null) {
            return
        }

        // projectDot writes into the shared dotPoint buffer, so the values are read straight after
        // the call. An offset beyond the component's reach returns without drawing.
        if (!projectDot(offsetX, offsetY, component!!.width, component.height, dotPoint)) {
            return
        }

        val rotatedX = dotPoint[0]
        val rotatedY = dotPoint[1]

        // The sprite is centred on the projected point. Its y subtracts rotatedY from the
        // component centre because positive offsets point up.
        sprite.drawWithSurface(
            rotatedX + component.width / 2 + clipLeft - sprite.scaleWidth() / 2,
            clipTop - -(component.height / 2) + -rotatedY + -(sprite.scaleHeight() / 2),
            clippingMask,
            clipLeft,
            clipTop,
        )
    }

    /**
     * Draws an element's label centred horizontally on its projected position and placed above it,
     * lifted by iconHeight so it clears the icon. The angle, zoom scaling and reach test repeat
     * projectDot's. The label is dropped when its left edge falls outside ±component.width or the
     * point falls outside ±component.height.
     */
    @OriginalMember(owner = "client!dk", name = "a", descriptor = "(Lclient!oea;ILclient!aa;IILjava/lang/String;ILclient!da;ILclient!at;II)V")
    @JvmStatic
    public fun drawMapElementText(
        @OriginalArg(0) fontMetrics: FontMetrics?,
        @OriginalArg(1) color: Int,
        @OriginalArg(2) clippingMask: ComponentSurface?,
        @OriginalArg(3) offsetZ: Int,
        @OriginalArg(4) clipLeft: Int,
        @OriginalArg(5) string: String?,
        @OriginalArg(6) clipTop: Int,
        @OriginalArg(7) font: AbstractFontRenderer?,
        @OriginalArg(8) iconHeight: Int,
        @OriginalArg(9) component: Component?,
        @OriginalArg(10) offsetX: Int,
    ) {
        val angle: Int = if (Camera.cameraCalculationType == 4) {
            0x3FFF and Camera.camAngleY.toInt()
        } else {
            0x3FFF and (minimapRotation + (Camera.camAngleY).toInt())
        }

        val maxDistance = 10 + max(component!!.width / 2, component.height / 2)
        val distanceSq = offsetX * offsetX + offsetZ * offsetZ
        if (maxDistance * maxDistance < distanceSq) {
            return
        }

        var sin = TextureCombineSource.SINE[angle]
        var cos = TextureCombineSource.COSINE[angle]

        if (Camera.cameraCalculationType != 4) {
            cos = cos * 256 / (minimapZoom + 256)
            sin = sin * 256 / (256 + minimapZoom)
        }

        val mapX: Int = cos * offsetX + sin * offsetZ shr 14
        val mapY: Int = cos * offsetZ - sin * offsetX shr 14

        // The top of the text block is centre - iconHeight - mapY - textHeight, so the block ends
        // iconHeight above the point. For example, centre 80, iconHeight 15, mapY 10 and
        // textHeight 12 give a top of 43.
        val textWidth: Int = fontMetrics!!.getTextWidthMultiline(string, 100, null)
        val textHeight: Int = fontMetrics.getTextHeightMultiline(null, 0, 100, string)

        val textX: Int = mapX - textWidth / 2
        if (-component.width <= textX && component.width >= textX) {
            if (-component.height > mapY || mapY > component.height) {
                return
            }

            font!!.drawText(null, 0, 0, null, color, 0, 50, clippingMask, clipTop + component.height / 2 - iconHeight - mapY - textHeight, clipLeft, clipTop, textWidth, component.width / 2 + clipLeft + textX, 1, string)
        }
    }

    /**
     * Draws one map element category at an offset from the component centre. First comes an
     * optional filled polygon outlined with per-edge colours, then the icon through drawMapDot,
     * then the area name through drawMapElementText. Nothing is drawn when the type is missing,
     * not displayedOnMinimap, or shouldDraw is false for the player's vars.
     */
    @OriginalMember(owner = "client!ga", name = "a", descriptor = "(Lclient!at;ILclient!aa;IIIBILclient!ha;)V")
    @JvmStatic
    public fun drawMec(
        @OriginalArg(0) component: Component?,
        @OriginalArg(1) clipTop: Int,
        @OriginalArg(2) clippingMask: ComponentSurface?,
        @OriginalArg(3) mectypeId: Int,
        @OriginalArg(4) offsetX: Int,
        @OriginalArg(5) clipLeft: Int,
        @OriginalArg(7) offsetY: Int,
        @OriginalArg(8) toolkit: Toolkit?,
    ) {
        val mapElementType = TypeLists.MEC!!.list(mectypeId)

        if (mapElementType == null || !mapElementType.displayedOnMinimap || !mapElementType.shouldDraw(PlayerVarDomain.playerVarProvider as VarDomain)) {
            return
        }

        // offsets holds x,y pairs in tiles. Each is scaled by 4, added to the element offset,
        // rotated with the same fixed-point sine and cosine as projectDot, and placed about the
        // component centre with y flipped. With sine 0, cosine 16384 and zoom 0, pair (1, 2) at
        // offset (0, 0) lands at centre x + 4 and centre y - 8.
        if (mapElementType.offsets != null) {
            val polygonPoints = IntArray(mapElementType.offsets!!.size)

            for (point in 0 until polygonPoints.size / 2) {
                // The angle is the same for every point, even though it is recomputed on each pass
                // of the loop.
                val rotation = if (Camera.cameraCalculationType == 4) 0x3FFF and (Camera.camAngleY).toInt() else 0x3FFF and (minimapRotation + (Camera.camAngleY).toInt())
                var sine = TextureCombineSource.SINE[rotation]
                var cosine = TextureCombineSource.COSINE[rotation]

                if (Camera.cameraCalculationType != 4) {
                    sine = 256 * sine / (minimapZoom + 256)
                    cosine = 256 * cosine / (minimapZoom + 256)
                }

                val scaledY = sine * (4 * mapElementType.offsets!![point * 2 + 1] + offsetY)
                val rotatedX = (4 * mapElementType.offsets!![2 * point] + offsetX) * cosine + scaledY shr 14
                polygonPoints[point * 2] = rotatedX + (clipLeft + component!!.width / 2)
                val centreY = clipTop + component.height / 2

                val scaledX = (mapElementType.offsets!![1 + 2 * point] * 4 + offsetY) * cosine
                polygonPoints[point * 2 + 1] = centreY - (scaledX - (mapElementType.offsets!![2 * point] * 4 + offsetX) * sine shr 14)
            }

            val lineColor = mapElementType.lineColor
            // The polygon is filled with lineColor first, so the edges are drawn over the fill.
            WorldMapRasterManager.fillPolygonMasked(toolkit, polygonPoints, lineColor, component!!.rowStartX, component.rowWidth)

            // A positive dashLineSpacing switches to dashed edges. Edge i joins point i to point
            // i+1 with colors[colorPointers[i] & 0xFF], the byte read as unsigned. The closing
            // edge from the last point back to the first uses the last colorPointers entry.
            if (mapElementType.dashLineSpacing > 0) {
                var lineX1 = 0
                var lineY1 = 0
                var swapTemp = 0
                var swapY = 0

                for (pointIndex in 0 until polygonPoints.size / 2 - 1) {
                    var lineX0 = polygonPoints[pointIndex * 2]
                    var lineY0 = polygonPoints[1 + pointIndex * 2]
                    lineX1 = polygonPoints[pointIndex * 2 + 2]
                    lineY1 = polygonPoints[pointIndex * 2 + 3]

                    // The endpoints are ordered so each dashed edge runs from the smaller x, or
                    // from the smaller y when the x values are equal.
                    if (lineX0 > lineX1) {
                        swapTemp = lineX0
                        lineX0 = lineX1
                        swapY = lineY0
                        lineY0 = lineY1
                        lineX1 = swapTemp
                        lineY1 = swapY
                    } else if (lineX1 == lineX0 && lineY0 > lineY1) {
                        swapTemp = lineY0
                        lineY0 = lineY1
                        lineY1 = swapTemp
                    }

                    toolkit!!.drawTexturedLine(
                        lineX0,
                        lineY0,
                        lineX1,
                        lineY1,
                        mapElementType.colors!![mapElementType.colorPointers!![pointIndex].toInt() and 0xFF],
                        clippingMask,
                        clipLeft,
                        clipTop,
                        mapElementType.dashLineSpacing,
                        mapElementType.dashLineLength,
                        mapElementType.dashLineOffset,
                    )
                }

                var lineX0 = polygonPoints[polygonPoints.size - 2]
                var lineY0 = polygonPoints[polygonPoints.size - 1]
                lineX1 = polygonPoints[0]
                lineY1 = polygonPoints[1]

                if (lineX1 < lineX0) {
                    swapTemp = lineX0
                    lineX0 = lineX1
                    swapY = lineY0
                    lineY0 = lineY1
                    lineX1 = swapTemp
                    lineY1 = swapY
                } else if (lineX0 == lineX1 && lineY0 > lineY1) {
                    swapTemp = lineY0
                    lineY0 = lineY1
                    lineY1 = swapTemp
                }

                toolkit!!.drawTexturedLine(
                    lineX0,
                    lineY0,
                    lineX1,
                    lineY1,
                    mapElementType.colors!![mapElementType.colorPointers!![mapElementType.colorPointers!!.size - 1].toInt() and 0xFF],
                    clippingMask,
                    clipLeft,
                    clipTop,
                    mapElementType.dashLineSpacing,
                    mapElementType.dashLineLength,
                    mapElementType.dashLineOffset,
                )
            } else {
                // Solid edges keep the polygon's winding order and use the same colour indexing as
                // the dashed ones.
                for (pointIndex in 0 until polygonPoints.size / 2 - 1) {
                    toolkit!!.drawSurfaceLine(
                        polygonPoints[pointIndex * 2],
                        polygonPoints[1 + pointIndex * 2],
                        polygonPoints[2 * (pointIndex + 1)],
                        polygonPoints[pointIndex * 2 + 3],
                        mapElementType.colors!![mapElementType.colorPointers!![pointIndex].toInt() and 0xFF],
                        clippingMask,
                        clipLeft,
                        clipTop,
                    )
                }

                toolkit!!.drawSurfaceLine(
                    polygonPoints[polygonPoints.size - 2],
                    polygonPoints[polygonPoints.size - 1],
                    polygonPoints[0],
                    polygonPoints[1],
                    mapElementType.colors!![mapElementType.colorPointers!![mapElementType.colorPointers!!.size - 1].toInt() and 0xFF],
                    clippingMask,
                    clipLeft,
                    clipTop,
                )
            }
        }

        var sprite: NativeSprite? = null

        // The icon is loaded only when defaultIconArchive is set. Its height, or 0 without an
        // icon, lifts the label.
        if (mapElementType.defaultIconArchive != -1) {
            sprite = mapElementType.getIcon(false, toolkit!!)
            if (sprite != null) {
                drawMapDot(clipTop, sprite, clipLeft, component, clippingMask, offsetY, offsetX)
            }
        }

        if (mapElementType.areaName == null) {
            return
        }

        var height = 0
        if (sprite != null) {
            height = sprite.height
        }

        // baseTextzoom picks the font pair: 1 gives the message box font, 2 the default metrics
        // with the minimenu header renderer, and any other value keeps the world map area font.
        var font: AbstractFontRenderer? = Renderers.FONT_RENDERER
        var fontMetrics: FontMetrics? = FontManager.worldMapAreaFont

        if (mapElementType.baseTextzoom == 1) {
            font = FontManager.aClass68_4
            fontMetrics = FontManager.messageboxFont
        }

        if (mapElementType.baseTextzoom == 2) {
            fontMetrics = FontMetrics.defaultFontMetrics
            font = MiniMenu.minimenuHeader
        }

        drawMapElementText(
            fontMetrics,
            mapElementType.defaultTextColor,
            clippingMask,
            offsetY,
            clipLeft,
            mapElementType.areaName,
            clipTop,
            font,
            height,
            component,
            offsetX,
        )
    }

    /**
     * Projects a dot onto the minimap surface.
     *
     * @param offsetX the x offset of the dot from the camera target.
     * @param offsetY the y offset of the dot from the camera target.
     * @param width the width of the surface to project the dot upon.
     * @param height the height of the surface to project the dot upon.
     * @param out receives the projected x and y position of the dot.
     * @return `false` if there is no visible point to project.
     */
    @JvmStatic
    public fun projectDot(offsetX: Int, offsetY: Int, width: Int, height: Int, out: IntArray): Boolean {
        val follow = Camera.cameraCalculationType == 4
        val rotation = if (follow) {
            0x3FFF and Camera.camAngleY.toInt()
        } else {
            0x3FFF and (minimapRotation + (Camera.camAngleY).toInt())
        }

        // The reach is half the larger component side plus 10. For a 152x160 component that is 90,
        // so offset (50, 60) with a squared sum of 6100 passes, while (60, 70) with 8500 exceeds
        // 8100 and fails.
        val maxRadius = max(width / 2, height / 2) + 10
        if (maxRadius * maxRadius < offsetX * offsetX + offsetY * offsetY) {
            return false
        }

        var sinAngle = TextureCombineSource.SINE[rotation]
        var cosAngle = TextureCombineSource.COSINE[rotation]

        // The minimap zoom is not applied in camera calculation type 4.
        if (!follow) {
            // Dividing by 256 + minimapZoom shrinks distances on screen; zoom 256 halves them.
            cosAngle = cosAngle * 256 / (256 + minimapZoom)
            sinAngle = sinAngle * 256 / (256 + minimapZoom)
        }

        // Rotation in 14-bit fixed point, where a positive out[1] means up on the minimap. out is
        // written only on the path that returns true.
        out[0] = offsetX * cosAngle + offsetY * sinAngle shr 14
        out[1] = offsetY * cosAngle - sinAngle * offsetX shr 14

        return true
    }

    /**
     * Scratch output shared by every drawMapDot call; each call overwrites it, so it holds only
     * the latest projection.
     */
    private val dotPoint = IntArray(2)
}
