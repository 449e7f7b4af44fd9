package com.allabex.game.runetek5.graphics.modern.scene

import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.gameobject.StationaryGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.entity.gameobject.StationaryWallDecoration
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.scene.Scene

import java.util.ArrayList

import kotlin.jvm.JvmStatic
import kotlin.math.min

/**
 * Static-zone fingerprint. Folds one chunk's static content into 64 bits, so that a re-load with different
 * content yields a different token and [ZonePlan] rebuilds that chunk instead of carrying its stamp.
 */
object ZoneFingerprint {
  const val SEED_VALUE: Long = 0x6A09E667F3BCC909L // any constant works; correctness needs only a deterministic fold

  private const val NO_MODEL = 0x5BD1E995L
  private const val TILE_UNITS = 512.0f

  /**
   * Folds one chunk's static content into the fingerprint and, when [out] is given, collects the entities
   * into it (it is cleared first).
   *
   * Covers walls, wall decorations, ground decorations and the stationary interactive objects anchored on
   * each tile. The order is fixed: walls, wall decorations, ground decoration, then interactives in tile
   * list order; changing it changes the fingerprint.
   */
  @JvmStatic
  fun of(scene: Scene, plane: Int, cx: Int, cy: Int, out: ArrayList<SceneGraphEntity>?): Long {
    out?.clear()
    var h = SEED_VALUE
    var n = 0
    // Chunk origin in world units: a chunk is 8 tiles of 512 units, so chunk 3 starts at 3*8*512 =
    // 12288.
    val ox = (cx shl 3) * TILE_UNITS
    val oz = (cy shl 3) * TILE_UNITS
    val tx = cx shl 3
    val ty = cy shl 3
    val planeTiles = scene.tiles[plane]
    val x0 = cx shl 3
    val y0 = cy shl 3
    // Edge chunks are clipped to the scene size, so a partial last chunk folds only its real
    // tiles.
    val x1 = min(x0 + 8, scene.sceneDimensionX)
    val y1 = min(y0 + 8, scene.sceneDimensionY)

    for (x in x0 until x1) {
      val column = planeTiles[x]
      for (y in y0 until y1) {
        // Empty tiles add nothing, so they cannot change the fingerprint.
        val tile = column[y] ?: continue

        // Static walls: slot 0 primary, 1 secondary.
        (tile.primaryWall as? StationaryWall)?.let {
          h = entity(h, it, x, y, 0, ox, oz, tx, ty); n++; out?.add(it)
        }
        (tile.secondaryWall as? StationaryWall)?.let {
          h = entity(h, it, x, y, 1, ox, oz, tx, ty); n++; out?.add(it)
        }
        // Wall decorations: slots 2 and 3.
        (tile.primaryWallDecoration as? StationaryWallDecoration)?.let {
          h = entity(h, it, x, y, 2, ox, oz, tx, ty); n++; out?.add(it)
        }
        (tile.secondaryWallDecoration as? StationaryWallDecoration)?.let {
          h = entity(h, it, x, y, 3, ox, oz, tx, ty); n++; out?.add(it)
        }
        // Ground decoration: slot 4.
        (tile.groundDecoration as? StationaryGroundDecoration)?.let {
          h = entity(h, it, x, y, 4, ox, oz, tx, ty); n++; out?.add(it)
        }

        // Stationary interactives anchored on this tile: slot 5.
        var container = tile.interactives
        while (container != null) {
          val e = container.interactiveObject
          // A multi-tile interactive appears on every tile it covers; only its anchor tile folds
          // it, so it counts once.
          if (e is StationaryInteractiveObject && e.startX.toInt() == x && e.startZ.toInt() == y) {
            h = entity(h, e, x, y, 5, ox, oz, tx, ty); n++; out?.add(e)
          }
          container = container.child
        }
      }
    }
    // Folding the count last separates chunks whose entity streams hash alike but differ in
    // length.
    return finish(h, n)
  }

  /**
   * Folds one static entity into the fingerprint: its manifest identity, its position relative to the chunk
   * origin, its absolute height, its rotation, its footprint, its render flags and its model.
   */
  @JvmStatic
  fun entity(h0: Long, e: SceneGraphEntity, x: Int, y: Int, slot: Int, ox: Float, oz: Float, tileX0: Int, tileY0: Int): Long {
    // Entities without a game-object type fold -1 instead, so they still contribute to the hash.
    val o = e as? GameObject // entities that are not game objects fold -1 in place of a manifest identity
    var h = mix(h0, if (o == null) -1L
        else RetainedStaticScene.manifestIdentity(slot, x, y, e.plane, e.collisionPlane, o.shape, o.getRotation(), o.id))

    // Position relative to the chunk origin, then absolute height and rotation.
    val spatial = e.absolutePosition
    val pos = spatial.coords
    // Raw float bits hash exact equality, so any drift in position changes the fingerprint; x sits
    // in the high 32 bits, z in the low.
    h = mix(h, ((((pos.x - ox).toRawBits().toLong()) shl 32)) or ((pos.z - oz).toRawBits().toLong() and 0xFFFFFFFFL))
    h = mix(h, pos.y.toRawBits().toLong())
    val q = spatial.quaternion
    // Quaternion components are packed two per Long, as x:y and then z:w.
    h = mix(h, ((q.x.toRawBits().toLong() shl 32)) or (q.y.toRawBits().toLong() and 0xFFFFFFFFL))
    h = mix(h, ((q.z.toRawBits().toLong() shl 32)) or (q.w.toRawBits().toLong() and 0xFFFFFFFFL))

    // Footprint, relative to the chunk's first tile.
    if (e is AbstractInteractiveEntity) h = mix(h, packFootprint(e.startX - tileX0, e.endX - tileX0, e.startZ - tileY0, e.endZ - tileY0))
    // Render flags.
    h = mix(h, (if (e.hasAlpha()) 1L else 0L) or (if (e.disregardTextureMovement()) 2L else 0L))

    // Model contents, or a marker when there is no model.
    val m = modelOf(e)
    // The marker keeps a model-less entity distinct from one whose model fields happen to fold to
    // nothing.
    h = if (m == null) mix(h, NO_MODEL) else model(h, m)
    return h
  }

  /**
   * Folds one model into the fingerprint [h0]: face counts, depth, billboard count, yaw, colour revision,
   * function mask, pose-snapshot flag and the built model's id.
   */
  @JvmStatic
  fun model(h0: Long, m: ModelGL): Long {
    var h = mix(h0, (m.numFaces.toLong() shl 32) or (m.renderedFaceCount.toLong() and 0xFFFFFFFFL))
    h = mix(h, (m.maxDepth.toLong() shl 32) or (m.billboardCount.toLong() and 0xFFFFFFFFL))
    h = mix(h, (m.modernYaw.toLong() shl 32) or (m.modernColorRevision.toLong() and 0xFFFFFFFFL))
    // Shifting left by one frees bit 0 for the pose-snapshot flag.
    h = mix(h, (m.functionMask.toLong() shl 1) or (if (m.animatedPoseSnapshot) 1L else 0L))
    val b = m.modernBuilt
    h = mix(h, b?.id ?: -7L) // -7 covers the case with no built model
    return h
  }

  /** Packs the four chunk-relative footprint bounds into one Long, 16 bits each. */
  @JvmStatic
  fun packFootprint(x0: Int, x1: Int, z0: Int, z1: Int): Long =
    ((x0.toLong() and 0xFFFFL) shl 48) or ((x1.toLong() and 0xFFFFL) shl 32) or ((z0.toLong() and 0xFFFFL) shl 16) or (z1.toLong() and 0xFFFFL)

  @JvmStatic
  fun finish(h: Long, count: Int): Long = mix(h, 0x7E00000000000000L or count.toLong())

  @JvmStatic
  fun mix(h: Long, v: Long): Long {
    // Multiply, xor-shift, multiply, xor-shift; every input bit affects every output bit, so the
    // order of mix calls matters.
    var x = (h xor v) * 0x9E3779B97F4A7C15uL.toLong() // 64-bit mix
    x = x xor (x ushr 29)
    x *= -5424539235441809931L
    return x xor (x ushr 32)
  }

  @JvmStatic
  fun modelOf(e: SceneGraphEntity): ModelGL? = when (e) {
    is StationaryWall -> e.model
    is StationaryWallDecoration -> e.model
    is StationaryGroundDecoration -> e.model
    is StationaryInteractiveObject -> e.interactiveModel
    else -> null
  } as? ModelGL
}
