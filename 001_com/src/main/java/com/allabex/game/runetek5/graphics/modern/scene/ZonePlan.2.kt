package com.allabex.game.runetek5.graphics.modern.scene

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.StationaryGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.entity.gameobject.StationaryWallDecoration
import com.allabex.game.runetek5.scene.Scene

/**
 * Visits every stationary entity in the 8x8 zone (cx, cy) on one plane, passing its tile and a
 * slot index from 0 to 5. Zones at the scene edge are clipped, so a zone may cover fewer than 64
 * tiles.
 */
inline fun forEachStatic(scene: Scene, plane: Int, cx: Int, cy: Int, visit: (SceneGraphEntity, Int, Int, Int) -> Unit) {
    val planeTiles = scene.tiles[plane]
    val x0 = cx shl 3
    val y0 = cy shl 3
    // Clamp to the scene size, e.g. cx=12 with sceneDimensionX=100 gives x from 96 until 100.
    val x1 = kotlin.math.min(x0 + 8, scene.sceneDimensionX)
    val y1 = kotlin.math.min(y0 + 8, scene.sceneDimensionY)
    for (x in x0 until x1) {
        val row = planeTiles[x]
        for (y in y0 until y1) {
            // Tiles that were never created are null and are skipped.
            val tile = row[y] ?: continue
            (tile.primaryWall as? StationaryWall)?.let { visit(it, x, y, 0) }
            (tile.secondaryWall as? StationaryWall)?.let { visit(it, x, y, 1) }
            (tile.primaryWallDecoration as? StationaryWallDecoration)?.let { visit(it, x, y, 2) }
            (tile.secondaryWallDecoration as? StationaryWallDecoration)?.let { visit(it, x, y, 3) }
            (tile.groundDecoration as? StationaryGroundDecoration)?.let { visit(it, x, y, 4) }
            // interactive objects are visited only from the tile they start on
            var rec = tile.interactives
            // The list is walked through child links until null, so an empty list visits nothing.
            while (rec != null) {
                val io = rec.interactiveObject
                // A multi-tile object is linked from every tile it covers; testing its start tile
                // visits it exactly once.
                if (io is StationaryInteractiveObject && io.startX == x && io.startZ == y) visit(io, x, y, 5)
                rec = rec.child
            }
        }
    }
}
