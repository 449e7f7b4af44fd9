package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.scene.tile.PlainTile
import com.allabex.game.runetek5.scene.tile.PlainTileBlended
import com.allabex.game.runetek5.scene.tile.ShapedTile
import com.allabex.game.runetek5.scene.tile.TextureBlendedTile
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.toolkit.safemode.RasterizerSM
import com.allabex.game.runetek5.toolkit.safemode.ThreadResourceSM
import com.allabex.game.runetek5.utils.ColorUtil

/**
 * Ground for the safe-mode toolkit. The four tile grids are indexed [x][y] in scene tile
 * coordinates. Only the minimap floor is drawn here, and every shadow call is a no-op.
 */
class GroundSM(
    @JvmField val toolkit: SafeModeToolkit,
) : Ground() {

    @JvmField
    var scenePlainTiles: Array<Array<PlainTile?>>? = null

    @JvmField
    var sceneShapedTiles: Array<Array<ShapedTile?>>? = null

    @JvmField
    var plainBlendedTiles: Array<Array<PlainTileBlended?>>? = null

    @JvmField
    var blendedTexturedTiles: Array<Array<TextureBlendedTile?>>? = null

    override fun renderMinimapFloor(
        centerOffsetX: Int,
        centerOffsetY: Int,
        tilesStartX: Int,
        tilesStartY: Int,
        tilesEndX: Int,
        tilesEndY: Int,
        tilesOnScreen: Array<BooleanArray>,
    ) {
        // Thread implements Runnable, so this cast always succeeds; it only picks the current
        // thread's resource. Both !! throw if this thread has no resource or rasterizer.
        val thread = toolkit.getThreadResource(Thread.currentThread() as Runnable)!!
        val rasterizer = thread.rasterizer!!

        // Clearing depth before either branch means earlier scene depth cannot hide minimap
        // triangles.
        rasterizer.blendingAlpha = 0
        rasterizer.clipEdges = true
        toolkit.clearDepth()

        // Blended tile data means the detailed renderer can be used
        if (plainBlendedTiles != null || blendedTexturedTiles != null) {
            // Blended data takes priority. If all three grids checked here are null, nothing is
            // drawn.
            renderHighDetailMinimap(
                centerOffsetX,
                centerOffsetY,
                tilesStartX,
                tilesStartY,
                tilesEndX,
                tilesEndY,
                tilesOnScreen,
                thread,
                rasterizer,
                thread.perspectiveX,
                thread.perspectiveY
            )
        } else if (scenePlainTiles != null) {
            renderLowDetailMinimap(
                centerOffsetX,
                centerOffsetY,
                tilesStartX,
                tilesStartY,
                tilesEndX,
                tilesEndY,
                tilesOnScreen,
                thread,
                rasterizer,
                thread.perspectiveX,
                thread.perspectiveY
            )
        }
    }

    /**
     * Draws every on-screen tile of the window [startX, endX) x [startY, endY) as a 4x4 pixel
     * cell. Columns advance right with x, and rows go upward with y, so north is at the top.
     */
    fun renderLowDetailMinimap(
        offX: Int,
        offY: Int,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        onScreen: Array<BooleanArray>,
        thread: ThreadResourceSM,
        rasterizer: RasterizerSM,
        renderX: FloatArray,
        renderY: FloatArray,
    ) {
        // Each tile covers scale pixels on the minimap
        val scale = 4
        // Same as 4 * (endY - startY), the pixel height of the window. Starting at offY plus this
        // height puts the first row at the bottom. With 10 rows, the first cell spans offY + 36 to
        // offY + 40.
        val stepLocalY = 1024 * (endY - startY) / 256
        var currentPixelY = stepLocalY + offY
        // The thread's depth flag is saved so it can be restored after the flat draw, which needs
        // no depth test.
        val enableZbuffer = thread.zbuffering
        toolkit.setDepthBuffering(false)
        rasterizer.smoothEdges = false
        rasterizer.blending = false
        var currentPixelX = offX
        for (localX in startX until endX) {
            for (localY in startY until endY) {
                // onScreen is indexed relative to the window start. Skipped tiles still move the
                // pen so later cells stay on the grid.
                if (!onScreen[localX - startX][localY - startY]) {
                    currentPixelY -= scale
                    continue
                }
                // A shaped tile is drawn only where the plain grid has no tile.
                val plainTile = scenePlainTiles!![localX][localY]
                if (plainTile != null) {
                    // Material colour is used only when the tile has a material, bit 0x2 of
                    // functionMask is clear, and no flat colour is set. The low 16 bits of each
                    // corner colour supply the lightness.
                    if (plainTile.materialId != -1 && (plainTile.functionMask and 0x2) == 0 && plainTile.color == -1) {
                        val tileTextureColor = toolkit.getMaterialColor(
                            plainTile.materialId
                        )
                        // The cell is split along the NW-SE diagonal. This triangle covers the NE,
                        // NW and SE corners, and the second covers SW, SE and NW. Z is a constant
                        // 100 for every minimap vertex.
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            (currentPixelY - scale).toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            100f,
                            100f,
                            100f,
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorNorthEast and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorNorthWest and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorSouthEast and 0xFFFF
                            ).toFloat(),
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            currentPixelY.toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            100f,
                            100f,
                            100f,
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorSouthWest and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorSouthEast and 0xFFFF
                            ).toFloat(),
                            ColorUtil.repackHsl(
                                tileTextureColor,
                                plainTile.colorNorthWest and 0xFFFF
                            ).toFloat(),
                        )
                    } else if (plainTile.color == -1) {
                        // With no flat colour and no usable material, the corner colours are
                        // passed through as they are.
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            (currentPixelY - scale).toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            100f,
                            100f,
                            100f,
                            (plainTile.colorNorthEast and 0xFFFF).toFloat(),
                            (plainTile.colorNorthWest and 0xFFFF).toFloat(),
                            (plainTile.colorSouthEast and 0xFFFF).toFloat(),
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            currentPixelY.toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            100f,
                            100f,
                            100f,
                            (plainTile.colorSouthWest and 0xFFFF).toFloat(),
                            (plainTile.colorSouthEast and 0xFFFF).toFloat(),
                            (plainTile.colorNorthWest and 0xFFFF).toFloat(),
                        )
                    } else {
                        // A flat colour fills both triangles, so the corner shading is ignored.
                        val plainTileColor = plainTile.color.toFloat()
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            (currentPixelY - scale).toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            100f,
                            100f,
                            100f,
                            plainTileColor,
                            plainTileColor,
                            plainTileColor,
                        )
                        rasterizer.drawShadedTriangle(
                            frontfaceCull = true,
                            backfaceCull = true,
                            transparent = false,
                            currentPixelY.toFloat(),
                            currentPixelY.toFloat(),
                            (currentPixelY - scale).toFloat(),
                            currentPixelX.toFloat(),
                            (currentPixelX + scale).toFloat(),
                            currentPixelX.toFloat(),
                            100f,
                            100f,
                            100f,
                            plainTileColor,
                            plainTileColor,
                            plainTileColor,
                        )
                    }
                } else {
                    val shapedTile = sceneShapedTiles!![localX][localY]
                    if (shapedTile != null) {
                        val vertexCount = shapedTile.count
                        for (i in 0 until vertexCount) {
                            // Offsets in tileUnits are scaled to the 4-pixel cell. Integer
                            // division runs before the float conversion, so positions snap to
                            // whole pixels; a half-tile offset lands exactly 2 pixels in. Y is
                            // subtracted because screen y grows downward.
                            renderX[i] = (currentPixelX + scale * shapedTile.offsetX!![i] / tileUnits).toFloat()
                            renderY[i] = (currentPixelY - scale * shapedTile.offsetY!![i] / tileUnits).toFloat()
                        }
                        // renderX and renderY are the thread's perspective arrays reused as
                        // scratch. They must hold at least vertexCount entries, and the triangle
                        // indices must stay below vertexCount.
                        val triangleCount = shapedTile.triangleCount
                        for (i in 0 until triangleCount) {
                            val a = shapedTile.triangleA!![i].toInt()
                            val b = shapedTile.triangleB!![i].toInt()
                            val c = shapedTile.triangleC!![i].toInt()
                            val ax = renderX[a]
                            val bx = renderX[b]
                            val cx = renderX[c]
                            val ay = renderY[a]
                            val by = renderY[b]
                            val cy = renderY[c]
                            // Per-triangle colour priority: a secondary colour other than -1, then
                            // a primary material other than -1, then the primary colour. Each
                            // vertex's light is repacked into the chosen colour.
                            if (shapedTile.secondaryColors != null && shapedTile.secondaryColors!![i] != -1) {
                                val tileColor = shapedTile.secondaryColors!![i]
                                val ca = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![a]
                                ).toFloat()
                                val cb = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![b]
                                ).toFloat()
                                val cc = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![c]
                                ).toFloat()
                                rasterizer.drawShadedTriangle(
                                    frontfaceCull = true,
                                    backfaceCull = true,
                                    transparent = false,
                                    ay,
                                    by,
                                    cy,
                                    ax,
                                    bx,
                                    cx,
                                    100f,
                                    100f,
                                    100f,
                                    ca,
                                    cb,
                                    cc,
                                )
                            } else if (shapedTile.primaryMaterialIds != null && shapedTile.primaryMaterialIds!![i] != -1) {
                                val tileColor = toolkit.getMaterialColor(
                                    shapedTile.primaryMaterialIds!![i].toInt()
                                )
                                val ca = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![a]
                                ).toFloat()
                                val cb = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![b]
                                ).toFloat()
                                val cc = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![c]
                                ).toFloat()
                                rasterizer.drawShadedTriangle(
                                    frontfaceCull = true,
                                    backfaceCull = true,
                                    transparent = false,
                                    ay,
                                    by,
                                    cy,
                                    ax,
                                    bx,
                                    cx,
                                    100f,
                                    100f,
                                    100f,
                                    ca,
                                    cb,
                                    cc,
                                )
                            } else {
                                val tileColor = shapedTile.primaryColors!![i]
                                val ca = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![a]
                                ).toFloat()
                                val cb = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![b]
                                ).toFloat()
                                val cc = ColorUtil.repackHsl(
                                    tileColor,
                                    shapedTile.light!![c]
                                ).toFloat()
                                rasterizer.drawShadedTriangle(
                                    frontfaceCull = true,
                                    backfaceCull = true,
                                    transparent = false,
                                    ay,
                                    by,
                                    cy,
                                    ax,
                                    bx,
                                    cx,
                                    100f,
                                    100f,
                                    100f,
                                    ca,
                                    cb,
                                    cc,
                                )
                            }
                        }
                    }
                }
                // Moves up one row. Each column restarts at the bottom edge below.
                currentPixelY -= scale
            }
            currentPixelY = stepLocalY + offY
            currentPixelX += scale
        }
        // smoothEdges is always left true on exit, whatever it was before. Blending stays off.
        rasterizer.smoothEdges = true
        toolkit.setDepthBuffering(enableZbuffer)
    }

    /**
     * This ground keeps no shadows. Callers get null here and false from hasRenderingShadows, and
     * add and remove do nothing.
     */
    override fun createShadowAt(x: Int, y: Int, shadow: Shadow?): Shadow? {
        return null
    }

    override fun addShadow(shadow: Shadow?, scaledX: Int, averageHeight: Int, scaledY: Int) {}

    override fun hasRenderingShadows(shadow: Shadow?, x: Int, planesHeightDelta: Int, y: Int): Boolean {
        return false
    }

    override fun removeShadow(shadow: Shadow?, x: Int, groundOffset: Int, y: Int) {}

}
