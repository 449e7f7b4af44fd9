package com.allabex.game.runetek5.graphics.modern.scene

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.StationaryGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.entity.gameobject.StationaryWallDecoration
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.Scene

import java.util.ArrayList
import java.util.BitSet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Per-build carry plan. Fingerprints each chunk of the new scene and, where the fingerprint and entity count
 * match the stamp of the same chunk in the last build's [ZoneGrid], carries that stamp and re-flags its
 * retained entities.
 */
class ZonePlan(
  /** Grid dims + chunk offset from the last build. */
  @JvmField val planes: Int,
  @JvmField val chunksX: Int,
  @JvmField val chunksY: Int,
  @JvmField val dcx: Int,
  @JvmField val dcy: Int,
) {
  /** Slot count; a slot's key is (plane*chunksX + cx)*chunksY + cy. */
  val grid: Int = planes * chunksX * chunksY
  @JvmField val fingerprints: LongArray = LongArray(grid)
  @JvmField val examined: BitSet = BitSet(grid)
  @JvmField val preset: Array<ZoneStamp?> = arrayOfNulls(grid)
  /** Carried entities per slot; non-null only where a stamp was carried. */
  @JvmField val entities: Array<Array<SceneGraphEntity>?> = arrayOfNulls(grid)
  /** Non-null slots in [entities]. */
  @JvmField var presetCount: Int = 0

  // Build statistics.
  @JvmField var made: Int = 0
  /** Chunks fingerprinted. */
  @JvmField var fingerprinted: Int = 0
  /** Chunks without a stamp in the last build. */
  @JvmField var unstamped: Int = 0
  /** Chunks whose fingerprint or entity count differed from the stamp. */
  @JvmField var differed: Int = 0
  @JvmField var cleared: Int = 0
  @JvmField var buildNs: Long = 0L

  fun index(plane: Int, cx: Int, cy: Int): Int = (plane * chunksX + cx) * chunksY + cy

  /** The chunk's carried entities, handed to the caller; null if none. Clears the slot. */
  fun take(index: Int): Array<SceneGraphEntity>? {
    val e = entities[index] ?: return null
    entities[index] = null
    preset[index] = null
    // Ownership passes to the caller, so the entities keep their retained flag.
    presetCount--
    return e
  }

  /** Drops a slot's carried entities and un-retains them. An empty slot is a no-op. */
  fun clear(index: Int, scene: Scene) {
    val e = entities[index] ?: return
    val stamp = preset[index]
    entities[index] = null
    preset[index] = null
    presetCount--
    cleared++
    // Un-retain so the scene walk re-adds the entities.
    stamp?.let { unflag(e, it.retained, scene) }
  }

  /** Clears the slot holding the given tile, if any. */
  fun clearTile(plane: Int, tileX: Int, tileY: Int, scene: Scene) {
    // Skipping early when nothing is carried keeps per-tile edits cheap.
    if (presetCount <= 0 || plane !in 0 until planes) return
    // Tiles map to chunks of 8; for example tile 21 is in chunk 2.
    val cx = tileX shr 3
    val cy = tileY shr 3
    if (cx !in 0 until chunksX || cy !in 0 until chunksY) return
    clear(index(plane, cx, cy), scene)
  }

  /** Clears every carried slot. */
  fun clearAll(scene: Scene) {
    if (presetCount <= 0) return
    for (index in 0 until grid) if (entities[index] != null) clear(index, scene)
  }

  companion object {
    /**
     * Plans carrying stamps from [live] into the new scene. Returns null when the grid dimensions differ,
     * the base offset is not chunk-aligned, or the shift leaves too little overlap.
     */
    @JvmStatic
    fun build(
      scene: Scene,
      /** Base tile of the new scene. */
      baseX: Int,
      baseY: Int,
      live: ZoneGrid,
    ): ZonePlan? {
      val t0 = System.nanoTime()
      val planes = scene.tiles.size
      val chunksX = (scene.sceneDimensionX + 7) shr 3
      val chunksY = (scene.sceneDimensionY + 7) shr 3
      if (planes != live.planes || chunksX != live.chunksX || chunksY != live.chunksY) return null
      val dxTiles = baseX - live.baseX
      val dyTiles = baseY - live.baseY
      // Only whole-chunk shifts line old stamps up with new chunks; a shift of 12 tiles is
      // refused.
      if ((dxTiles and 7) != 0 || (dyTiles and 7) != 0) return null
      val dcx = dxTiles shr 3
      val dcy = dyTiles shr 3
      // The shift must leave at least two chunks of overlap on each axis.
      if (abs(dcx) >= chunksX - 2 || abs(dcy) >= chunksY - 2) return null // too little overlap to carry
      val plan = ZonePlan(planes, chunksX, chunksY, dcx, dcy)
      val ents = ArrayList<SceneGraphEntity>(64)
      val stamps = live.stamps
      try {
        for (plane in 0 until planes) {
          // Cancellation is checked once per plane; a throw here goes to the catch below.
          AsyncMapLoader.cancellationPoint("zones")
          for (cx in 0 until chunksX) {
            // Skip chunks whose shifted counterpart cannot be carried.
            if (!RetainedStaticScene.carryAxisOk(cx, dcx, chunksX)) continue
            for (cy in 0 until chunksY) {
              if (!RetainedStaticScene.carryAxisOk(cy, dcy, chunksY)) continue
              val index = plan.index(plane, cx, cy)
              val fp = ZoneFingerprint.of(scene, plane, cx, cy, ents)
              plan.fingerprints[index] = fp
              plan.examined.set(index)
              plan.fingerprinted++
              val stamp = stamps[((plane * chunksX + cx + dcx) * chunksY + (cy + dcy))]
              // No stamp for this chunk in the last build.
              if (stamp == null) {
                plan.unstamped++
                continue
              }
              // Carry only when both the fingerprint and the entity count match.
              if (stamp.fingerprint != fp || stamp.entities != ents.size) {
                plan.differed++
                continue
              }
              // Re-flag the stamp's retained entities.
              val arr = ents.toTypedArray()
              for (i in stamp.retained) arr[i].modernRetained = true
              plan.entities[index] = arr
              plan.preset[index] = stamp
              plan.presetCount++
              plan.made++
            }
          }
        }
      } catch (t: Throwable) {
        // Stamps carried before the failure are un-flagged so their entities are not left marked
        // retained.
        plan.clearAll(scene) // release whatever was carried so far
        throw t
      }
      ents.clear()
      plan.buildNs = System.nanoTime() - t0
      return plan
    }

    @JvmStatic
    fun unflag(ents: Array<SceneGraphEntity>, retained: IntArray, scene: Scene) {
      for (k in retained.indices) {
        val e = ents[retained[k]]
        // Only entities still flagged are re-added, so calling this twice is harmless.
        if (e.modernRetained) {
          e.modernRetained = false
          scene.noteWalkReadd(e)
        }
      }
    }
  }
}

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
                if (io is StationaryInteractiveObject && io.startX.toInt() == x && io.startZ.toInt() == y) visit(io, x, y, 5)
                rec = rec.child
            }
        }
    }
}
