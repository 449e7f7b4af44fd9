package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import java.awt.Canvas
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The orthographic view mode. When [orthoEnabled], the game is drawn onto a surface the size of
 * the canvas split into [TILE_SIZE]-pixel tiles; only the tiles something was drawn over since the
 * last frame (the dirty tiles, see [markOrthoTilesDirty]) need the static scene drawn again, and
 * the view over that surface is panned by ([getOrthoOffsetX], [getOrthoDrawOffsetY]), which
 * interface input, drawing and picking add to their coordinates. When [orthographicProjection],
 * the scene is projected without perspective at [orthoZoom] (scene units per screen unit, scaled
 * by the projection's scale).
 */
object OrthoMode {

    /** The size in pixels of one tile of the ortho surface. */
    private const val TILE_SIZE: Int = 64

    /** The zoom the orthographic projection starts with. */
    private const val DEFAULT_ORTHO_ZOOM: Int = 512

    @JvmField
    var orthoEnabled: Boolean = false

    @JvmField
    var orthographicProjection: Boolean = false

    @JvmField
    var orthoZoom: Int = DEFAULT_ORTHO_ZOOM

    /** The colour (the fog colour) the ortho surface is cleared to before the scene is drawn on it. */
    @JvmField
    var clearColour: Int = 0

    /** The zoom the static scene was last drawn at; a change redraws it. */
    @JvmField
    var lastOrthoZoom: Int = -1

    /** The area drawing reported dirty (its min y is LoginManager.dirtyAreaMinY). */
    @JvmField
    var dirtyAreaMinX: Int = 0

    @JvmField
    var dirtyAreaMaxX: Int = 0

    @JvmField
    var dirtyAreaMaxY: Int = 0

    /** The view's pan over the ortho surface. */
    private var viewOffsetX: Int = 0

    private var viewOffsetY: Int = 0

    private var rotationYaw: Int = 0

    private var rotationRoll: Int = 0

    private var rotationPitch: Int = 0

    private var tilesWide: Int = 0

    private var tilesHigh: Int = 0

    /** One flag per tile of the surface, row by row: something was drawn over it. */
    private var dirtyTiles: BooleanArray = BooleanArray(0)

    /** The projection in force before [applyOrthoViewport]: centre x, centre y, scale x, scale y. */
    private val savedProjection: IntArray = IntArray(4)

    private var projectionSaved: Boolean = false

    @JvmStatic
    fun getOrthoOffsetX(): Int = viewOffsetX

    @JvmStatic
    fun getOrthoDrawOffsetY(): Int = viewOffsetY

    /** The mouse offset of a pick pass: the view's pan (the static layer and the entities share it). */
    @JvmStatic
    fun getOrthoPickOffsetX(staticLayer: Boolean): Int = viewOffsetX

    @JvmStatic
    fun getOrthoPickOffsetY(staticLayer: Boolean): Int = viewOffsetY

    /** Sizes the tile grid to a surface of [width] by [height] pixels; every tile starts dirty. */
    private fun sizeSurface(width: Int, height: Int) {
        // This rounds up so a partial tile at an edge still gets a flag: an 800 x 600 canvas gives
        // 13 x 10 tiles.
        tilesWide = (width + TILE_SIZE - 1) / TILE_SIZE
        tilesHigh = (height + TILE_SIZE - 1) / TILE_SIZE
        dirtyTiles = BooleanArray(tilesWide * tilesHigh)
        // Every tile starts dirty, so the first draw on a new surface covers the whole static
        // scene.
        dirtyTiles.fill(true)
    }

    /** Marks the tiles under the rectangle from ([minX], [minY]) to ([maxX], [maxY]) dirty. */
    @JvmStatic
    fun markOrthoTilesDirty(minX: Int, maxX: Int, minY: Int, maxY: Int) {
        // Empty or inverted rectangles, and a grid not yet sized, mark nothing.
        if (!orthoEnabled || tilesWide == 0 || maxX <= minX || maxY <= minY) {
            return
        }
        // Columns and rows are clamped to the grid, so a rectangle partly off the surface marks
        // only the tiles on it.
        val firstColumn = maxOf(0, minX / TILE_SIZE)
        // maxX and maxY are exclusive, hence the minus 1: x from 0 to 64 covers column 0 only.
        val lastColumn = minOf(tilesWide - 1, (maxX - 1) / TILE_SIZE)
        val firstRow = maxOf(0, minY / TILE_SIZE)
        val lastRow = minOf(tilesHigh - 1, (maxY - 1) / TILE_SIZE)
        for (row in firstRow..lastRow) {
            for (column in firstColumn..lastColumn) {
                // The grid is row-major: tile (column, row) sits at row * tilesWide + column.
                dirtyTiles[row * tilesWide + column] = true
            }
        }
    }

    private fun anyTileDirty(): Boolean = dirtyTiles.any { it }

    /** Gives [canvas] to the toolkit with an ortho surface of its size. */
    @JvmStatic
    fun addOrthoCanvas(canvas: Canvas?) {
        val size = canvas!!.size
        ClientState.activeToolkit!!.addCanvas(canvas, size.width, size.height)
        // The grid is sized after the toolkit gets the canvas, with every tile dirty.
        sizeSurface(size.width, size.height)
    }

    /** Resizes the toolkit's surface of [canvas] and the tile grid to the canvas's size. */
    @JvmStatic
    fun resizeOrthoCanvas(canvas: Canvas?) {
        val size = canvas!!.size
        ClientState.activeToolkit!!.resizeCanvas(canvas, size.width, size.height)
        sizeSurface(size.width, size.height)
        // A resize drops the pan, so the view starts at the surface's origin again.
        viewOffsetX = 0
        viewOffsetY = 0
    }

    /** Leaves ortho mode (before the toolkit is replaced): perspective projection, no surface. */
    @JvmStatic
    fun disableOrthoMode() {
        orthoEnabled = false
        orthographicProjection = false
        lastOrthoZoom = -1
        viewOffsetX = 0
        viewOffsetY = 0
        // A zero-width grid makes markOrthoTilesDirty return at once.
        tilesWide = 0
        tilesHigh = 0
        dirtyTiles = BooleanArray(0)
        // Clearing this makes a later restoreOrthoCamera do nothing, so no projection saved before
        // the switch is put back.
        projectionSaved = false
    }

    /** Sets ortho mode up on a new toolkit: the surface of the game canvas, projected orthographically. */
    @JvmStatic
    fun applyOrthographicMode() {
        // Only a mode that is already enabled is carried over to a new toolkit.
        if (!orthoEnabled) {
            return
        }
        orthographicProjection = true
        // Without a game canvas, the projection is set but the grid keeps its old size.
        val canvas = GameShell.gameCanvas ?: return
        sizeSurface(canvas.width, canvas.height)
        // -1 matches no zoom, so the next drawOrthoScene redraws.
        lastOrthoZoom = -1
    }

    @JvmStatic
    fun setOrthoRotation(yaw: Int, roll: Int, pitch: Int) {
        if (yaw != rotationYaw || roll != rotationRoll || pitch != rotationPitch) {
            // A turned view changes every tile of the static scene.
            dirtyTiles.fill(true)
        }
        rotationYaw = yaw
        rotationRoll = roll
        rotationPitch = pitch
    }

    /**
     * Sets the scene projection (Camera's, which picking and the overlays project with) for a pick
     * pass or a draw over the ortho surface: centred on the game area moved by the view's pan.
     * [restoreOrthoCamera] puts the previous projection back.
     */
    @JvmStatic
    fun applyOrthoViewport(staticLayer: Boolean) {
        // These are saved before setProjection overwrites Camera's values, because
        // restoreOrthoCamera needs them.
        savedProjection[0] = Camera.pickingProjectionCenterX
        savedProjection[1] = Camera.pickingProjectionCenterY
        savedProjection[2] = Camera.projectionScaleX
        savedProjection[3] = Camera.projectionScaleY
        projectionSaved = true
        // setProjection takes the scales first and the centres after. savedProjection holds them
        // the other way round, with the centres at 0 and 1.
        Camera.setProjection(
            Camera.projectionScaleX,
            Camera.projectionScaleY,
            Camera.pickingProjectionCenterX - viewOffsetX,
            Camera.pickingProjectionCenterY - viewOffsetY
        )
    }

    @JvmStatic
    fun restoreOrthoCamera() {
        // Without a matching apply there is nothing to restore, so Camera is left alone.
        if (!projectionSaved) {
            return
        }
        Camera.setProjection(savedProjection[2], savedProjection[3], savedProjection[0], savedProjection[1])
        projectionSaved = false
    }

    /**
     * Draws the scene orthographically at [zoom] over the ortho surface when any tile is dirty or
     * the zoom changed, then marks every tile clean.
     */
    @JvmStatic
    fun drawOrthoScene(
        roofMinZ: IntArray?,
        roofStamps: Array<Array<ByteArray>>?,
        playerTileZ: Int,
        lowestPlane: Int,
        visibleBelowDrawheight: IntArray?,
        cameraX: Int,
        cameraY: Int,
        disableFlickeringEffects: Boolean,
        cameraZ: Int,
        playerTileX: Int,
        roofMinX: IntArray?,
        roofMaxX: IntArray?,
        roofSetting: Byte,
        roofMaxZ: IntArray?,
        cycle: Int,
        zoom: Int
    ) {
        // The draw is skipped when no tile is dirty and lastOrthoZoom equals zoom.
        if (!anyTileDirty() && lastOrthoZoom == zoom) {
            return
        }
        applyOrthoViewport(true)
        ClientState.activeToolkit!!.GA(clearColour)
        // drawScene takes cameraX, cameraZ and cameraY in that order, unlike this method's
        // parameters.
        SceneDrawer.drawScene(
            cycle, cameraX, cameraZ, cameraY, roofStamps, visibleBelowDrawheight, roofMinX, roofMaxX, roofMaxZ, roofMinZ,
            lowestPlane, roofSetting, playerTileX, playerTileZ, disableFlickeringEffects, zoom, 0, false
        )
        // The projection is restored right after the draw, so picking and later drawing project
        // without the pan again.
        restoreOrthoCamera()
        // A full redraw leaves every tile clean.
        dirtyTiles.fill(false)
    }
}
