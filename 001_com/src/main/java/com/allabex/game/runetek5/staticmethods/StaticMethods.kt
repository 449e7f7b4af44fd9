/*
 * Holds client-wide mutable state and helper routines that other parts of the client call
 * directly. The helpers cover pixel-buffer drawing of circles and rectangles, opening the minimenu
 * and drawing its border, song fading and Vorbis stream control, camera velocity nudges, switching
 * from lobby to world login, and a few numeric and character helpers. The routines here that draw
 * directly write into TextureShapeRasterizer.pixelBuffer, which setPixelBuffer installs and which
 * must be non-null before they run. The clip-aware wrappers fill directly only when the shape lies
 * fully inside the TextureOpRasterizer clip bounds, and otherwise hand off to ArrayUtils. Song
 * fading is driven by SoundResourceManager.songLoadState, which updateSongFade advances on each
 * call and isSongTransitioning reads.
 */
package com.allabex.game.runetek5.staticmethods

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.input.mouse.PanelCursor
import com.allabex.game.runetek5.client.login.AccountCreationStage
import com.allabex.game.runetek5.client.login.CheckEmailRequest
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.ColoredMiniMenuEntry
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.SHOW_FACE_HERE
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.cutscene.action.CutsceneBasicMovement
import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.TextureShapeRasterizer
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.config.midi.SoundBankCache
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Interpreter
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontCombo
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.hint.HintRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.network.packet.AbstractMousePacket
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.tile.TileMessage
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.pridalix.MusicTrack
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.trigger.sound.SoundTrigger
import com.allabex.game.runetek5.utils.ArrayUtils
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils

import java.util.Random
import unnamed.InterfaceRootDraw

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object StaticMethods {
    @JvmField
    val unprojectionBuffer: FloatArray = FloatArray(4)

    /**
     * Vorbis stream nodes keyed by file id; setVorbisSound and stopVorbisStream look nodes up by
     * id, stopVorbisStream unlinks them, and resetAllVorbisStreams walks the whole map.
     */
    @JvmField
    val INDEX36_FILE_CACHE: IterableNodeMap<VorbisNode> = IterableNodeMap(4)

    @JvmField
    var WORLD_LIST_VERSION: Int = 0

    @JvmField
    var menuTopBorderSprite: NativeSprite? = null

    @JvmField
    var initializedFontcombos: FontCombo? = null

    /**
     * Set with savedAspectFovMin and savedAspectFovMax by saveFovForCutscene; hasSavedFov records
     * that such a capture has happened.
     */
    @JvmField
    var savedFovScaleMax: Short = 0

    @JvmField
    var hasSavedFov: Boolean = false

    @JvmField
    var lobbyLoginResponse: Int = -2

    @JvmField
    var worldLoginResponse: Int = -2

    @JvmField
    var lastDisconnectResponse: Int = -2

    @JvmField
    var lastDisconnectArg1: Int = -1

    @JvmField
    var lastDisconnectArg2: Int = -1

    @JvmField
    var loginHandshakeCode: Int = 0

    @JvmField
    var hasStoredCredentials: Boolean = false

    /**
     * World id from the last switchToWorldLogin call; passing a different id there clears
     * LoginManager.socialNetworkToken before this is overwritten.
     */
    @JvmField
    var selectedWorldId: Int = -1

    @JvmField
    var loginUsername: String = ""

    @JvmField
    var loginPassword: String = ""

    @JvmField
    var voronoiF2Distance: Int = 0

    @JvmField
    var initialApplet: Loader? = null

    @JvmField
    var errorReportUserId: Long = 0L

    @JvmField
    var SPRITES_INDEX: Js5ResourceProvider? = null

    @JvmField
    var circleInnerRadiusBuffer: IntArray? = null

    /**
     * Cleared together with pendingMusicTrack when updateSongFade finishes a fade-out.
     */
    @JvmField
    var pendingSoundBankCache: SoundBankCache? = null

    /**
     * Volume added on each updateSongFade call during a fade-in (load state 3); reset to 0 once
     * the fade-in ends.
     */
    @JvmField
    var songFadeInRate: Int = 0

    @JvmField
    var songLooping: Boolean = false

    /**
     * Sprite file id for the minimenu side borders; drawMenuBorderSprites loads it only once this,
     * menuTopBorderSpriteId and menuCornerSpriteId are all cached.
     */
    @JvmField
    var menuSideBorderSpriteId: Int = 0

    @JvmField
    var menuBottomRightCornerSprite: NativeSprite? = null

    @JvmField
    var pendingMusicTrack: MusicTrack? = null

    @JvmField
    var menuBottomLeftCornerSprite: NativeSprite? = null

    @JvmField
    var menuTopBorderSpriteId: Int = 0

    @JvmField
    var cameraUpdateCooldown: Int = 0

    @JvmField
    var loadingBarBackgroundSpriteId: Int = 0

    /**
     * Order matters: interactive entities, the minimap, type caches and Vorbis streams are reset
     * before the toolkit clear is requested.
     */
    @JvmStatic
    fun resetSceneAndCaches() {
        Resource.mapRegion!!.resetInteractiveEntities()
        ComponentMinimap.reset()
        TypeLists.resetCachedData(true)
        // Stops and unlinks every cached Vorbis stream, so INDEX36_FILE_CACHE is emptied rather
        // than paused.
        resetAllVorbisStreams()
        
        val toolkit = Renderers.activeToolkit!!
        toolkit.applyClearFlags(2, 0)
    }

    /**
     * Fills a disc with a midpoint-circle walk, drawing horizontal spans straight into the pixel
     * buffer with no bounds checks. Callers must keep the whole disc inside the buffer, which
     * drawFilledCircle does by testing the clip rectangle first. For radius 1, the centre row is
     * drawn, then the rows at centerY plus and minus 1 get a single-column span, giving a plus
     * shape.
     */
    @JvmStatic
    fun drawUnclippedFilledCircle(centerX: Int, centerY: Int, radius: Int, color: Int) {
        var circleError = -radius
        var xOffset = 0
        var yOffset = radius
        var delta = -1

        val centerRow = TextureShapeRasterizer.pixelBuffer!![centerY]
        // The centre row is drawn up front because the loop only draws rows at nonzero offsets
        // from the centre, except when yOffset reaches 0.
        ArrayUtils.setArrayValuesTo(centerRow, centerX - radius, centerX + radius, color)
        
        // Each step advances xOffset by one while delta walks the odd numbers, so circleError
        // tracks xOffset squared minus radius; crossing zero means the outer edge has to move in
        // by one row.
        while (yOffset > xOffset) {
            delta += 2
            circleError += delta
            xOffset++

            if (circleError >= 0) {
                // When yOffset steps in, the rows at plus and minus yOffset get half width
                // xOffset, which covers the flat top and bottom caps. Some rows are written more
                // than once, which is harmless for a solid fill.
                yOffset--
                circleError -= yOffset shl 1

                ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![yOffset + centerY], centerX - xOffset, centerX + xOffset, color)
                ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![centerY - yOffset], centerX - xOffset, centerX + xOffset, color)
            }

            // Rows at plus and minus xOffset are drawn on every step with half width yOffset,
            // filling the steep side octants.
            ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![xOffset + centerY], centerX - yOffset, centerX + yOffset, color)
            ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![centerY - xOffset], centerX - yOffset, centerX + yOffset, color)
        }
    }

    /**
     * Walks the global tile-message list once per call, dropping expired messages and drawing each
     * live one's text centred over its tile.
     */
    @JvmStatic
    fun drawTileMessages(x: Int, y: Int) {
        var msg: TileMessage? = Client.TILE_MESSAGES.first as TileMessage?
        
        while (msg != null) {
            // Expired messages are unlinked during the walk, so each one is removed on the first
            // call after its last cycle.
            if (Client.cycles >= msg.lastCycle) {
                msg.unlinkNode()
            } else {
                // Shifting left by 9 scales tiles to 512 fine units, and adding 256 puts the point
                // at the tile centre; absoluteX 10 gives 5376.
                val posX = (msg.absoluteX shl 9) + 256
                val posZ = (msg.absoluteY shl 9) + 256
                val posY = msg.tileHeight * 2
                
                val heightmapY = msg.plane
                // Client.HINT_POSITION is read right after this call, so the text position comes
                // from whatever state this placement leaves there.
                HintRenderer.calculateHintArrowPlacement(heightmapY, posX, posZ, posY)
                
                // OR-ing with -16777216 (0xFF000000) forces an opaque alpha byte over the
                // message's colour.
                MiniMenu.minimenuHeader!!.renderCentered(msg.minimenuText, (x + Client.HINT_POSITION[0]).toInt(), (y + Client.HINT_POSITION[1]).toInt(), -16777216 or msg.minimenuColor, 0)
            }
            msg = Client.TILE_MESSAGES.next as TileMessage?
        }
    }

    /**
     * Takes the unclipped path only when all four edges lie inside the current clip bounds; any
     * overlap with the edge goes through the clipped variant.
     */
    @JvmStatic
    fun drawStrokedAndFilledRectangle(left: Int, right: Int, top: Int, bottom: Int, fillColor: Int, strokeColor: Int, borderWidth: Int) {
        if (left >= TextureOpRasterizer.textureOpClipMinX && right <= TextureOpRasterizer.clipMaxX && top >= TextureOpRasterizer.clipMinY && bottom <= TextureOpRasterizer.clipMaxY) {
            ArrayUtils.drawUnclippedStrokedAndFilledRectangle(left, right, top, bottom, fillColor, strokeColor, borderWidth)
        } else {
            ArrayUtils.drawClippedStrokedAndFilledRectangle(left, right, top, bottom, fillColor, strokeColor, borderWidth)
        }
    }

    /**
     * Installs the shared target that every direct pixel routine in this object indexes as
     * pixelBuffer[row][column]; those routines fail with an exception while it is null.
     */
    @JvmStatic
    fun setPixelBuffer(pixelBuffer: Array<IntArray>?) {
        TextureShapeRasterizer.pixelBuffer = pixelBuffer
    }

    @JvmField
    val storedViewProjectionMatrix: Matrix44 = Matrix44()

    /**
     * Divides by 86,400,000 milliseconds per day, truncating, then subtracts a fixed offset of
     * 11745 days; 1,100,000,000,000 ms gives 12731 days, so the result is 986. Times before the
     * offset give negative results.
     */
    @JvmStatic
    fun millisToJagexDays(millis: Long): Int {
        return ((millis / 86400000L) - 11745).toInt()
    }

    /**
     * Draws the whole interface tree from the base window over the full canvas, then draws any
     * components left for deferred drag drawing so they appear on top. beginPass and endPass
     * bracket all of this.
     */
    @JvmStatic
    fun drawInterfaces() {
        PanelCursor.beginPass()
        // Cleared before the root draw, so only components recorded during this frame's draw are
        // drawn afterwards; the field is cleared again once they are drawn.
        InterfaceComponentRenderer.deferredDragComponents = null
        
        InterfaceRootDraw.drawInterface(
            interfaceId = Client.BASE_WINDOW_ID,
            clipStartX = 0,
            clipStartY = 0,
            clipEndX = GameShell.screenCanvasWidth,
            clipEndY = GameShell.screenCanvasHeight,
            offsetX = 0,
            offsetY = 0,
            layerIndex = -1,
        )

        if (InterfaceComponentRenderer.deferredDragComponents != null) {
            // -1 when the selection is the frame component itself. Otherwise
            // Client.selectedComponent must be non-null here.
            val selectedComponentCacheReference = if (Client.selectedComponent == Client.frameComponent)
                -1
            else
                Client.selectedComponent!!.cacheReference
            
            InterfaceComponentRenderer.drawComponents(InterfaceComponentRenderer.deferredDragComponents!!, -1412584499, 0, 0, GameShell.screenCanvasWidth, GameShell.screenCanvasHeight, InterfaceComponentRenderer.deferredDragOffsetX, InterfaceComponentRenderer.deferredDragOffsetY, selectedComponentCacheReference, true)
            InterfaceComponentRenderer.deferredDragComponents = null
        }
        
        PanelCursor.endPass()
    }

    @JvmStatic
    fun createShadowColorFromAlpha(alpha: Char): Int {
        // Puts the low 8 bits of the character code in the alpha byte over fixed RGB 0x545844; a
        // code of 0x80 gives 0x80545844.
        return (alpha.code and 255 shl 24) or 0x545844
    }

    @JvmStatic
    fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String = Utils.decodeUtf8(bytes, offset, length)

    /**
     * Floored modulo built from truncating %. For a negative input, 1 is added before % and limit
     * - 1 is added after, so -1 with limit 10 gives 0 % 10 + 9 = 9, and -11 gives -10 % 10 + 9 =
     * 9. Non-negative inputs are plain %, so 23 gives 3.
     */
    @JvmStatic
    fun flooredMod(randomInteger: Int, limit: Int): Int {
        val extra = randomInteger shr 31 and (limit - 1)
        return (randomInteger + (randomInteger ushr 31)) % limit + extra
    }

    @JvmStatic
    fun isPlayerOption(opcode: Int): Boolean {
        // True for 15 and for each opcode from 44 to 53 inclusive, 11 values in total.
        return opcode == 44 || opcode == 45 || opcode == 46 || opcode == 47 || opcode == 48 || opcode == 49 || opcode == 50 || opcode == 51 || opcode == 52 || opcode == 53 || opcode == 15
    }

    @JvmStatic
    fun drawFilledRectangleToPixelBuffer(left: Int, right: Int, top: Int, bottom: Int, color: Int) {
        // Same clip decision as drawStrokedAndFilledRectangle, using fillRectanglePixels for the
        // fully inside case.
        if (left >= TextureOpRasterizer.textureOpClipMinX && right <= TextureOpRasterizer.clipMaxX && top >= TextureOpRasterizer.clipMinY && bottom <= TextureOpRasterizer.clipMaxY) {
            fillRectanglePixels(left, right, top, bottom, color)
        } else {
            ArrayUtils.fillClippedRectangle(left, right, top, bottom, color)
        }
    }

    @JvmField
    var menuFontIndex: Int = 0

    /**
     * Builds the border sprites lazily on the first call where all three sprite files are cached,
     * then draws them on every call. Until then nothing is drawn, and the method is simply retried
     * on the next call.
     */
    @JvmStatic
    fun drawMenuBorderSprites(toolkit: AbstractToolkit, x: Int, y: Int, width: Int, height: Int, headerHeight: Int) {
        if (menuTopBorderSprite == null || StaticMedia.menuLeftSideBorderSprite == null || menuBottomLeftCornerSprite == null) {
            if (Resource.SPRITES!!.isFileCached(menuTopBorderSpriteId) && Resource.SPRITES!!.isFileCached(menuSideBorderSpriteId) && Resource.SPRITES!!.isFileCached(menuCornerSpriteId)) {
                var spriteType = SpriteType.listSingle(Resource.SPRITES, menuSideBorderSpriteId, 0)
                StaticMedia.menuLeftSideBorderSprite = toolkit.generateSprite(spriteType, true)
                // The side sprite type is flipped only after the left sprite has been generated
                // from it, so the right side is the mirror image; the corner sprites at the bottom
                // are produced the same way.
                spriteType!!.flipHorizontal()
                StaticMedia.menuRightSideBorderSprite = toolkit.generateSprite(spriteType, true)
                spriteType = SpriteType.listSingle(Resource.SPRITES, menuTopBorderSpriteId, 0)
                menuTopBorderSprite = toolkit.generateSprite(spriteType, true)
                spriteType = SpriteType.listSingle(Resource.SPRITES, menuCornerSpriteId, 0)
                menuBottomLeftCornerSprite = toolkit.generateSprite(spriteType, true)
                spriteType!!.flipHorizontal()
                menuBottomRightCornerSprite = toolkit.generateSprite(spriteType, true)
            }
        }

        // Only the left side is checked, but the right side and right corner are always assigned
        // in the same block as their left counterparts.
        if (menuTopBorderSprite != null && StaticMedia.menuLeftSideBorderSprite != null && menuBottomLeftCornerSprite != null) {
            // Integer division leaves any remainder uncovered. For width 100, corner width 8 and
            // tile width 10, the result is (100 - 16) / 10 = 8 tiles.
            val length = (width - menuBottomLeftCornerSprite!!.width * 2) / menuTopBorderSprite!!.width
            for (i in 0 until length) {
                // Tiles are placed between the two corners along the bottom edge, at y + height
                // minus the tile height.
                menuTopBorderSprite!!.draw(menuBottomLeftCornerSprite!!.width + x + i * menuTopBorderSprite!!.width, y + height - menuTopBorderSprite!!.height)
            }

            // For height 200, header 20, corner height 8 and side tile height 10, this gives 17
            // tiles per side, starting just below the header.
            val borderCount = (height - headerHeight - menuBottomLeftCornerSprite!!.height) / StaticMedia.menuLeftSideBorderSprite!!.height
            for (i in 0 until borderCount) {
                StaticMedia.menuLeftSideBorderSprite!!.draw(x, headerHeight + y + i * StaticMedia.menuLeftSideBorderSprite!!.height)
                // The right side sits flush with the right edge and is spaced by the left sprite's
                // height, since both come from the same flipped source.
                StaticMedia.menuRightSideBorderSprite!!.draw(width + x - StaticMedia.menuRightSideBorderSprite!!.width, headerHeight + y + i * StaticMedia.menuLeftSideBorderSprite!!.height)
            }

            menuBottomLeftCornerSprite!!.draw(x, y + height - menuBottomLeftCornerSprite!!.height)
            // Uses the left corner's size to place the right corner, as they are mirror images of
            // one file.
            menuBottomRightCornerSprite!!.draw(width + x - menuBottomLeftCornerSprite!!.width, y + height - menuBottomLeftCornerSprite!!.height)
        }
    }

    /**
     * Draws a one-pixel outline, with the top and bottom rows inclusive of both ends. When top
     * equals bottom, both full-row fills hit the same row and the edge loop is empty, because
     * currentTop then exceeds currentBottom.
     */
    @JvmStatic
    fun drawStrokedRectangleToPixelBuffer(left: Int, right: Int, top: Int, bottom: Int, color: Int) {
        var currentTop = top
        var currentBottom = bottom
        
        ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![currentTop++], left, right, color)
        ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![currentBottom--], left, right, color)
        
        for (y in currentTop..currentBottom) {
            TextureShapeRasterizer.pixelBuffer!![y][left] = color
            TextureShapeRasterizer.pixelBuffer!![y][right] = color
        }
    }

    @JvmStatic
    fun setSongVolume(channel: Int, volume: Int) {
        SongPlayer.setChannelVolume(channel, volume)
    }

    @JvmStatic
    fun isAlphabetic(ch: Char): Boolean {
        // Only ASCII letters count, so accented letters such as 'é' return false.
        return (ch.code in 65..90) || (ch.code in 97..122)
    }

    @JvmStatic
    fun getCheckEmailStatus(): CheckEmailRequest {
        // Falls back to CheckEmailRequest.DEFAULT when no status has been recorded.
        return AccountCreationStage.checkemailRequeststatus ?: CheckEmailRequest.DEFAULT
    }

    @JvmStatic
    fun fillRectanglePixels(left: Int, right: Int, top: Int, bottom: Int, color: Int) {
        // Rows from top to bottom inclusive; top greater than bottom draws nothing. There is no
        // clip check, so drawFilledRectangleToPixelBuffer is the clip-aware entry point.
        for (i in top..bottom) {
            ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![i], left, right, color)
        }
    }

    @JvmStatic
    fun getWorldMapZoomLevel(): Int {
        // Exact float matches only: each listed zoom times 12.5 is truncated, so 3.0 gives 37 and
        // 8.0 gives 100. Any other value, such as 5.0, gives 200.
        return when (WorldMap.requestedMapZoom) {
            3.0f -> 37
            4.0f -> 50
            6.0f -> 75
            8.0f -> 100
            else -> 200
        }
    }

    @JvmField
    var cameraTargetAbsY: Int = 0

    /**
     * Despite its name, this calls setPerspective, with the near and far planes taken from the map
     * region's view range start and end.
     */
    @JvmStatic
    fun setupOrthoProjection(matrix: Matrix44, centerX: Float, centerY: Float, focalX: Float, focalY: Float, width: Int, height: Int) {
        val viewRangeEnd = Resource.mapRegion!!.viewRangeEnd
        val viewRangeStart = Resource.mapRegion!!.viewRangeStart
        matrix.setPerspective(centerX, centerY, focalX, focalY, viewRangeStart.toFloat(), viewRangeEnd.toFloat(), width.toFloat(), height.toFloat())
    }

    /**
     * Negative proximity bypasses scaling. Otherwise the volume is scaled by sqrt((16384 -
     * proximity) / 8192) and rounded: proximity 8192 keeps 100 at 100, 0 gives 141, and 16384
     * gives 0.
     */
    @JvmStatic
    fun calculateSoundAttenuation(baseVolume: Int, proximity: Int): Int {
        if (proximity < 0) {
            return baseVolume
        }
        val intensity = 1.0 / (1 shl 13)
        return (baseVolume * Math.sqrt(intensity * (16384 - proximity)) + 0.5).toInt()
    }

    @JvmStatic
    fun selectWorldMapElement(elementId: Int) {
        // Selecting an element also clears the highlighted category and sets both flash counters.
        WorldMapDisplay.someMecId = elementId
        WorldMapDisplay.highlightedCategoryId = -1
        JSObjectManager.highlightFlashCycles = 3
        ServerEnvironment.flashCycleCounter = 100
    }

    @JvmStatic
    fun updateSoundSystems() {
        // Sample trimming runs first, then the song fade step, then effect players and area music
        // volume, once per call.
        MusicSample.processAndTrimSamples()
        updateSongFade()
        SoundEffectPlayer.updatePlayers()
        AreaSoundPlayer.updateSpatialMusicVolume()
    }

    @JvmStatic
    fun isPrintableChar(chr: Char): Boolean {
        // Accepts printable ASCII, the Latin-1 range from no-break space to ÿ, and five extra
        // characters: euro sign, Œ, œ, em dash and Ÿ.
        return (chr.code in 32..126) || (chr in '\u00A0'..'\u00FF') || chr == '\u20AC' || chr == '\u0152' || chr == '\u2014' || chr == '\u0153' || chr == '\u0178'
    }

    /**
     * Moves yaw velocity halfway toward -24: from 0 it becomes -12, and from -12 it would become
     * -18.
     */
    @JvmStatic
    fun applyCameraYawLeft() {
        // The applied flag blocks a second nudge until something clears it, and each nudge also
        // flags the camera angle to be sent to the server.
        if (!Client.cameraYawVelocityApplied) {
            Client.sendCameraAngleToServer = true
            Client.cameraYawVelocityApplied = true
            Client.cameraYawVelocity += (-24.0f - Client.cameraYawVelocity) / 2.0f
        }
    }

    @JvmStatic
    fun switchToWorldLogin(worldId: Int) {
        // Does nothing unless GameState.isReadyForLogin() is true; otherwise it records the world,
        // closes the lobby connection and moves to GameState.UNK_14.
        if (GameState.isReadyForLogin()) {
            if (worldId != selectedWorldId) {
                LoginManager.socialNetworkToken = -1L
            }

            selectedWorldId = worldId
            Client.LOBBY_CONNECTION_CONTEXT!!.closeConnection()
            Client.gameState = GameState.UNK_14
        }
    }

    @JvmStatic
    fun applyCameraPitchDown() {
        if (!Client.cameraPitchVelocityApplied) {
            Client.sendCameraAngleToServer = true
            Client.cameraPitchVelocityApplied = true
            // Pitch nudges use a target of -12 or 12, half the yaw target, with the same halving
            // step and the same once-per-flag guard.
            Client.cameraPitchVelocity += (-12.0f - Client.cameraPitchVelocity) / 2.0f
        }
    }

    @JvmStatic
    fun drawFilledCircle(x: Int, y: Int, radius: Int, color: Int) {
        // Tests the disc's bounding box against the clip bounds, so a disc touching the edge takes
        // the clipped ArrayUtils path.
        if (x - radius >= TextureOpRasterizer.textureOpClipMinX && x + radius <= TextureOpRasterizer.clipMaxX && y - radius >= TextureOpRasterizer.clipMinY && y + radius <= TextureOpRasterizer.clipMaxY) {
            drawUnclippedFilledCircle(x, y, radius, color)
        } else {
            ArrayUtils.drawClippedFilledCircle(x, y, radius, color)
        }
    }

    @JvmStatic
    fun setWorldMapScrollTarget(offsetX: Int, offsetY: Int) {
        // Stores the target relative to the current map square origin rather than as absolute
        // coordinates.
        WorldMapDisplay.scrollTargetX = offsetX - WorldMap.mapSquareAbsX
        WorldMapDisplay.scrollTargetY = offsetY - WorldMap.mapSquareAbsY
    }

    @JvmStatic
    fun queryItemNoParams(name: String, tradeable: Boolean) {
        // Passes -1 for both the param id and the param value.
        queryItemParamInt(name, tradeable, -1, -1)
    }

    @JvmField
    var worldMapViewWidth: Int = 0

    @JvmField
    var loadingBarTileSprite: NativeSprite? = null

    /**
     * Advances the song transition by one step per call. Load state 1 fades out and state 3 fades
     * in. Each step that changes volume returns early, so a full fade takes several calls.
     */
    @JvmStatic
    fun updateSongFade() {
        try {
            if (SoundResourceManager.songLoadState == 1) {
                var attenuation = SoundResourceManager.midiPcmStream!!.musicVolume
                // Fading out from 100 with a step of 30 goes 70, 40, 10, then 0 after clamping.
                // The next call sees 0 and stops the stream.
                if (attenuation > 0 && SoundResourceManager.midiPcmStream!!.dataLoaded()) {
                    attenuation -= CutsceneBasicMovement.musicFadeStep
                    if (attenuation < 0) {
                        attenuation = 0
                    }
                    SoundResourceManager.midiPcmStream!!.setMusicVolume(attenuation)
                    return
                }

                SoundResourceManager.midiPcmStream!!.turnOffSound()
                SoundResourceManager.midiPcmStream!!.unlinkMusicPatches()
                
                // After stopping, load state 2 is set when AreaSoundPlayer.MUSIC_RESOURCE is
                // non-null, otherwise state 0. Either way the state-3 check below does not run on
                // this call.
                if (AreaSoundPlayer.MUSIC_RESOURCE != null) {
                    SoundResourceManager.songLoadState = 2
                } else {
                    SoundResourceManager.songLoadState = 0
                }
                
                pendingSoundBankCache = null
                pendingMusicTrack = null
            }

            if (SoundResourceManager.songLoadState == 3) {
                var attenuation = SoundResourceManager.midiPcmStream!!.musicVolume
                // Fading in climbs by songFadeInRate and is clamped to
                // AreaSoundPlayer.SOUND_LEVEL. Once the level is reached, or the data is not
                // loaded, the rate and load state return to 0.
                if (attenuation < AreaSoundPlayer.SOUND_LEVEL && SoundResourceManager.midiPcmStream!!.dataLoaded()) {
                    attenuation += songFadeInRate
                    
                    if (attenuation > AreaSoundPlayer.SOUND_LEVEL) {
                        attenuation = AreaSoundPlayer.SOUND_LEVEL
                    }

                    SoundResourceManager.midiPcmStream!!.setMusicVolume(attenuation)
                    return
                }

                songFadeInRate = 0
                SoundResourceManager.songLoadState = 0
            }
        } catch (exception: Exception) {
            // Any exception in either phase silences the stream and resets SongReference instead
            // of propagating.
            exception.printStackTrace()
            SoundResourceManager.midiPcmStream!!.turnOffSound()
            SongReference.reset()
        }
    }

    /**
     * Negative proximity returns the negated base pan. Otherwise the pan is scaled by
     * sqrt(proximity / 8192), the counterpart of calculateSoundAttenuation, so the squared factors
     * of the two always sum to 2 for proximities from 0 to 16384.
     */
    @JvmStatic
    fun calculateSoundPan(basePan: Int, proximity: Int): Int {
        if (proximity < 0) {
            return -basePan
        }
        val pan = 1.0 / (1 shl 13)
        return (basePan * Math.sqrt(pan * proximity) + 0.5).toInt()
    }

    /**
     * Captures the current FOV values, with the minimum scale going into
     * AbstractMousePacket.previousFovScaleMin, before overriding them for the cutscene.
     */
    @JvmStatic
    fun saveFovForCutscene() {
        savedAspectFovMin = Client.aspectFovMin
        savedAspectFovMax = Client.aspectFovMax
        AbstractMousePacket.previousFovScaleMin = Client.fovScaleMin
        savedFovScaleMax = Client.fovScaleMax
        hasSavedFov = true

        // Overrides are applied only with a nonzero viewport in both dimensions, which also guards
        // the division. A 1024 by 768 viewport gives an aspect FOV of 524288 / 768 = 682.
        if (cutsceneViewportWidth != 0 && CutsceneTypeList.cutsceneViewportHeight != 0) {
            Client.fovScaleMin = 334
            Client.fovScaleMax = 334
            Client.aspectFovMax = (cutsceneViewportWidth * 512 / CutsceneTypeList.cutsceneViewportHeight).toShort()
            Client.aspectFovMin = Client.aspectFovMax
        }
    }

    @JvmField
    var savedAspectFovMin: Short = 0

    @JvmField
    var savedAspectFovMax: Short = 0

    @JvmField
    var cutsceneViewportWidth: Int = 0

    @JvmStatic
    fun isSongTransitioning(): Boolean {
        return SoundResourceManager.songLoadState != 0
    }

    @JvmStatic
    fun processMenuSelection(mouseX: Int, mouseY: Int) {
        // Type 1 runs the deferred entry's click and type 2 opens the context menu. Both fields
        // are reset afterwards, so each deferred click is handled at most once.
        if (MiniMenu.deferredClickType == 1) {
            MenuInteraction.processMenuclick(MiniMenu.deferredEntry, mouseX, mouseY)
        } else if (MiniMenu.deferredClickType == 2) {
            openContextMenu(mouseX, mouseY)
        }

        MiniMenu.deferredClickType = 0
        MiniMenu.deferredEntry = null
    }

    @JvmStatic
    fun applyCameraPitchUp() {
        if (!Client.cameraPitchVelocityApplied) {
            Client.sendCameraAngleToServer = true
            Client.cameraPitchVelocityApplied = true
            Client.cameraPitchVelocity += (12.0f - Client.cameraPitchVelocity) / 2.0f
        }
    }

    @JvmStatic
    fun isInLobbyState(state: GameState): Boolean {
        // True only for GameState.UNK_6 and GameState.UNK_7.
        return state == GameState.UNK_7 || state == GameState.UNK_6
    }

    @JvmStatic
    fun drawColoredMenuEntry(mouseX: Int, mouseY: Int, entryX: Int, entryWidth: Int, entryY: Int, coloredEntry: ColoredMiniMenuEntry, fontRenderer: AbstractFontRenderer, fontMetrics: FontMetrics, textColor: Int, hoverColor: Int) {
        val menuTopY = entryY - fontMetrics.topPadding - 1
        val menuBottomY = entryY + fontMetrics.bottomPadding

        // Strict comparisons, so the pointer on the entry's boundary counts as not hovering. The
        // vertical band runs from one pixel above the font's top padding to its bottom padding.
        val color = if (mouseX > entryX && mouseX < entryX + entryWidth && mouseY > menuTopY && mouseY < menuBottomY) {
            hoverColor
        } else {
            textColor
        }

        val formattedText = MiniMenu.formatTag(coloredEntry)
        // Text is inset 3 pixels from entryX and drawn with the client's randomizer and seed.
        fontRenderer.renderAntiMacroText(formattedText, entryX + 3, entryY, color, Client.RANDOMIZER, Client.randomSeed, StaticMedia.chatIcons, StaticMedia.chatScaleHeights)
    }

    @JvmField
    var menuOpenX: Int = 0

    @JvmField
    var menuOpenY: Int = 0

    /**
     * Sizes and places the minimenu around the pointer, then marks it open. The width is the
     * widest of the header text and all entries.
     */
    @JvmStatic
    fun openContextMenu(mouseX: Int, mouseY: Int) {
        // Unless alwaysShowContextMenu is set, the menu is not opened for a single entry, or, with
        // SHOW_FACE_HERE, for two entries whose top action is the translated "Face here".
        if (!Client.ENTITY_DEFAULTS!!.alwaysShowContextMenu) {
            if (MiniMenu.entryCount == 1) {
                return
            }

            if (SHOW_FACE_HERE && MiniMenu.entryCount == 2 && MiniMenu.topEntry!!.action == LocalizedText.FACE_HERE.translate(Client.CURRENT_LANGUAGE!!)) {
                return
            }
        }

        val fontMetrics = FontMetrics.forMinimenu!!
        val chooseOption = LocalizedText.CHOOSE_OPTION.translate(Client.CURRENT_LANGUAGE!!)
        val chooseOptionWidthNoSprites = fontMetrics.getWidthNoSprites(chooseOption!!)

        var longestEntryWidth: Int
        var menuWidth: Int
        var menu_menu_height: Int

        // The expanded layout measures every entry in entryList. The collapsed layout measures
        // each colored group: a group of one entry is measured as that full entry, and larger
        // groups by their prefix text only.
        if (!MiniMenu.isCollapsed) {
            menuWidth = chooseOptionWidthNoSprites
            var miniMenuEntry = MiniMenu.entryList!!.first as MiniMenuEntry?
            while (miniMenuEntry != null) {
                longestEntryWidth = MiniMenu.getWidthForEntryWithQuests(miniMenuEntry, fontMetrics)
                if (longestEntryWidth > menuWidth) {
                    menuWidth = longestEntryWidth
                }
                miniMenuEntry = MiniMenu.entryList!!.next() as MiniMenuEntry?
            }

            menuWidth += 8
            // The height used for placement adds 21 to the rows, while the stored
            // MiniMenu.menuHeight adds 22, or 26 with the bold font.
            menu_menu_height = MiniMenu.entryRowHeight * MiniMenu.entryCount + 21
            MiniMenu.menuHeight = MiniMenu.entryRowHeight * MiniMenu.entryCount
            val extraHeight = if (FontMetrics.useBoldFont) 26 else 22
            MiniMenu.menuHeight += extraHeight
        } else {
            menuWidth = chooseOptionWidthNoSprites
            var menuEntry = MiniMenu.sortedColoredEntries!!.next as ColoredMiniMenuEntry?
            while (menuEntry != null) {
                val entryWidth = if (menuEntry.queueSize == 1) {
                    val node = menuEntry.nodeQueue!!.current!!.nextCache
                    MiniMenu.getWidthForEntryWithQuests(node as MiniMenuEntry, fontMetrics)
                } else {
                    MiniMenu.getPrefixTextWidth(menuEntry, fontMetrics)
                }

                if (entryWidth > menuWidth) {
                    menuWidth = entryWidth
                }
                menuEntry = MiniMenu.sortedColoredEntries!!.directNext as ColoredMiniMenuEntry?
            }

            menuWidth += 8
            menu_menu_height = MiniMenu.entryRowHeight * MiniMenu.coloredEntryCount + 21
            MiniMenu.menuHeight = MiniMenu.entryRowHeight * MiniMenu.coloredEntryCount
            var extraHeight = 22
            if (FontMetrics.useBoldFont) {
                extraHeight = 26
            }
            MiniMenu.menuHeight += extraHeight
        }

        // Total horizontal padding is 8 plus 10, 18 pixels.
        menuWidth += 10
        val menuX = mouseX - menuWidth / 2
        var yPosition: Int
        var localMenuX: Int

        // The menu is centred on the pointer and pushed left to fit the screen. With an 800-wide
        // screen, mouseX 790 and width 118, it starts at 731, overflows, and moves to 682.
        localMenuX = if (menuX + menuWidth > GameShell.screenCanvasWidth) {
            GameShell.screenCanvasWidth - menuWidth
        } else {
            menuX
        }

        // The left clamp runs last, so a menu wider than the screen sticks to the left edge.
        if (localMenuX < 0) {
            localMenuX = 0
        }

        yPosition = mouseY

        // The menu opens at the pointer's y, moves up if it would run past the bottom, and is
        // clamped at 0.
        if (mouseY + menu_menu_height > GameShell.screenCanvasHeight) {
            yPosition = GameShell.screenCanvasHeight - menu_menu_height
        }

        if (yPosition < 0) {
            yPosition = 0
        }

        menuOpenX = localMenuX
        menuOpenY = yPosition
        // Picks a random jitter from 0 to 23 each time a menu opens.
        NativeSprite.alphaJitter = (Math.random() * 24.0).toInt()
        MiniMenu.menuWidth = menuWidth
        MiniMenu.isOpen = true
    }

    @JvmField
    var menuBackgroundAlpha: Int = 0

    @JvmField
    var menuHoverTextColor: Int = 0

    @JvmStatic
    fun decodeFriendchatName(input: CharSequence): String {
        // Round-trips the name through its long encoding, so the result is the decoded form of
        // that encoding, or an empty string when decoding gives null.
        val res = TextUtils.decodeUidName(Utils.nameToLong(input))
        return res ?: ""
    }

    /**
     * Returns a uniform value from 0 to limit - 1, and throws for a limit of zero or below.
     */
    @JvmStatic
    fun boundedRandom(random: Random, limit: Int): Int {
        if (limit <= 0) {
            throw IllegalArgumentException()
        }
        if (OpenGlTexture.isPowerOfTwo(limit)) {
            // For powers of two, the unsigned 32-bit draw is scaled by limit and the high 32 bits
            // are kept. With limit 8, a draw of 0x80000000 gives 4.
            return ((limit.toLong() * (random.nextInt().toLong() and 0xFFFFFFFFL)) shr 32).toInt()
        }

        // Rejection sampling: values past the last full multiple of limit are drawn again
        var match: Int
        // The accepted range starts at Int.MIN_VALUE and has 2^32 minus (2^32 mod limit) values, a
        // multiple of limit. The subtraction wraps around to Int.MAX_VALUE - arbitraryLimit + 1,
        // so only the top values are redrawn. For limit 3, only Int.MAX_VALUE is rejected.
        val arbitraryLimit = (0x100000000L % limit).toInt()
        val highestAllowedNumber = Int.MIN_VALUE - arbitraryLimit

        do {
            match = random.nextInt()
        } while (match >= highestAllowedNumber)

        // flooredMod is needed because accepted draws can be negative.
        return flooredMod(match, limit)
    }

    @JvmField
    var menuCornerSpriteId: Int = 0

    /**
     * Each node is stopped through stopVorbisStream, which also reports it and unlinks it from the
     * cache.
     */
    @JvmStatic
    fun resetAllVorbisStreams() {
        var vorbisNode = INDEX36_FILE_CACHE.first()
        while (vorbisNode != null) {
            stopVorbisStream(vorbisNode.fileId)
            vorbisNode = INDEX36_FILE_CACHE.next()
        }
    }

    /**
     * Toggles the pause state rather than setting it; an unknown file id is ignored.
     */
    @JvmStatic
    fun setVorbisSound(fileId: Int) {
        val vorbisNode = INDEX36_FILE_CACHE.get(fileId)
        if (vorbisNode != null) {
            vorbisNode.isPaused = !vorbisNode.isPaused
            vorbisNode.vfReference!!.togglePause(vorbisNode.isPaused)
        }
    }

    @JvmStatic
    fun stopVorbisStream(fileId: Int) {
        // Unknown ids return quietly. Otherwise the stream is stopped, reported through
        // SoundTrigger with the node's sendPacket flag, and removed from the cache.
        val vorbisNode = INDEX36_FILE_CACHE.get(fileId) ?: return
        
        vorbisNode.vfReference!!.stop()
        SoundTrigger.playVorbis(vorbisNode.fileId, vorbisNode.sendPacket)
        vorbisNode.unlink()
    }

    @JvmStatic
    fun queryItemParamInt(name: String, tradeableOnly: Boolean, paramId: Int, paramIntQuery: Int) {
        // Forwards to the CS2 item query with null and false for the last two arguments.
        CS2Interpreter.queryItem(name, tradeableOnly, paramId, paramIntQuery, null, false)
    }
}
