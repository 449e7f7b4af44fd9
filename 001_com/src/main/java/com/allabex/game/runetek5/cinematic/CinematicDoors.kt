package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.scene.Scene

import java.util.IdentityHashMap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * Swings the door leaves named by a cinematic timeline: claimed walls are
 * drawn with a rotation about their hinge instead of their static pose.
 */
object CinematicDoors {

  private class Leaf(
    val wall: StationaryWall,
    val hingeX: Float,
    val hingeZ: Float,
    val sign: Double,
    val tileX: Int,
    val tileY: Int,
    val plane: Int,
  ) {
    var angle: Double = 0.0
    val matrix = Matrix43()
    val rotation = Matrix43()
  }

  private val leaves = IdentityHashMap<StationaryWall, Leaf>()
  private var scene: Scene? = null

  /** Whether [wall] is currently posed by the door swing. */
  @JvmStatic
  fun claims(wall: StationaryWall): Boolean = leaves.containsKey(wall)

  /**
   * The leaf's rotation about its hinge multiplied with [base]; null when
   * the wall is not claimed.
   */
  @JvmStatic
  fun matrixFor(wall: StationaryWall, base: Matrix43): Matrix43? {
    val leaf = leaves[wall] ?: return null
    val c = cos(leaf.angle).toFloat()
    val s = sin(leaf.angle).toFloat()
    val rotation = leaf.rotation
    rotation.xA = c; rotation.yA = 0f; rotation.zA = -s
    rotation.xB = 0f; rotation.yB = 1f; rotation.zB = 0f
    rotation.xC = s; rotation.yC = 0f; rotation.zC = c
    // Translation that keeps the hinge fixed: hinge minus the rotated hinge, so a point at the
    // hinge maps to itself for any angle.
    rotation.xD = -c * leaf.hingeX - s * leaf.hingeZ + leaf.hingeX
    rotation.yD = 0f
    rotation.zD = s * leaf.hingeX - c * leaf.hingeZ + leaf.hingeZ
    // The result is written into the leaf's own matrix and returned, so callers must use it before
    // the next call for the same wall.
    leaf.matrix.multiply(rotation, base)
    return leaf.matrix
  }

  /** Claims the timeline's door leaves and sets their angle for movie time [t]. */
  fun frame(timeline: CinematicTimeline, t: Double) {
    val doors = timeline.doors ?: return
    val region = Resource.mapRegion ?: return
    val currentScene = region.scene ?: return
    // Claims hold walls of one scene; a new scene drops them all and marks their tiles changed
    // before any new claim.
    if (scene !== currentScene) {
      release()
      scene = currentScene
    }
    val base = region.baseCoordinates
    // Drop claims whose wall is no longer on its tile.
    val gone = leaves.values.filter { leaf ->
      val tile = currentScene.getTile(leaf.plane, leaf.tileX, leaf.tileY)
      // A wall that was replaced or removed from either wall slot of its tile is no longer posed.
      tile == null || (tile.primaryWall !== leaf.wall && tile.secondaryWall !== leaf.wall)
    }
    gone.forEach { leaf ->
      leaves.remove(leaf.wall)
      changed(currentScene, leaf.plane, leaf.tileX, leaf.tileY)
    }
    // New leaves are only claimed before the swing starts.
    val cfgs = if (t < doors.swing0) doors.leaves else emptyList()
    for (cfg in cfgs) {
      // Timeline tiles are in cinematic space; shifting by the offset and subtracting the region
      // base gives scene coordinates, skipped when outside the scene.
      val sx = cfg.tileX + CinematicSpace.dx - base.x
      val sy = cfg.tileY + CinematicSpace.dy - base.y
      if (sx < 0 || sy < 0 || sx >= region.sceneSizeX || sy >= region.sceneSizeY) {
        continue
      }
      val tile = currentScene.getTile(doors.plane, sx, sy) ?: continue
      // The primary wall is tried first; the secondary is used only when the primary does not
      // qualify.
      val wall = pick(doors, tile.primaryWall) ?: pick(doors, tile.secondaryWall) ?: continue
      if (wall in leaves) {
        continue
      }
      val leaf = claim(doors, wall, sx, sy, base.x, base.y) ?: continue
      leaves[wall] = leaf
      changed(currentScene, doors.plane, sx, sy)
    }
    if (leaves.isEmpty()) {
      return
    }
    val degrees = angleAt(doors, t)
    for (leaf in leaves.values) {
      // The sign makes each leaf turn outward, so two leaves of a double door turn in opposite
      // directions for the same degrees.
      val angle = leaf.sign * degrees * PI / 180.0
      leaf.angle = angle
    }
  }

  /** The door angle in degrees at movie time t: slam flex, swing open, bounce, hold. */
  fun angleAt(doors: CineDoors, t: Double): Double {
    if (t < doors.swing0) {
      // The slam flex acts on the closed panel.
      var flex = 0.0
      for (slam in doors.slams) {
        val since = t - slam
        // Each slam adds a 4 Hz wobble that decays by exp(-6.5 s) and is cut off 0.9 s after it.
        if (since in 0.0..0.9) {
          flex -= doors.flexDeg * 1.45 * exp(-6.5 * since) * sin(2 * PI * 4 * since)
        }
      }
      // Overlapping slams can add up, so the total is limited to plus or minus flexDeg.
      return flex.coerceIn(-doors.flexDeg, doors.flexDeg)
    }
    if (t < doors.swing1) {
      // Eased swing from closed to fully open.
      val p = ((t - doors.swing0) / (doors.swing1 - doors.swing0)).coerceIn(0.0, 1.0)
      val q = p.pow(1.3)
      // Smoothstep of p^1.3: starts slower than it ends, and reaches openDeg exactly at swing1. At
      // p = 0.5, q ≈ 0.406 and the angle ≈ 0.36 × openDeg.
      return doors.openDeg * q * q * (3 - 2 * q)
    }
    // Decaying bounce off the open stop.
    val since = t - doors.swing1
    if (since < 0.7) {
      // The bounce only pulls back from openDeg, never past it, because abs keeps the sine
      // non-negative; it lasts 0.7 s.
      return doors.openDeg - doors.bounceDeg * exp(-8.0 * since) * abs(sin(2 * PI * 2.4 * since))
    }
    return doors.openDeg
  }

  private fun pick(doors: CineDoors, wall: Any?): StationaryWall? {
    if (wall !is StationaryWall) {
      return null
    }
    if (wall.locId in doors.excludeLocs) {
      return null
    }
    // An empty locs list accepts any loc that is not excluded.
    if (doors.locs.isNotEmpty() && wall.locId !in doors.locs) {
      return null
    }
    // Only walls with a model can be posed.
    wall.model ?: return null
    return wall
  }

  private fun claim(
    doors: CineDoors,
    wall: StationaryWall,
    sceneX: Int,
    sceneY: Int,
    baseX: Int,
    baseY: Int,
  ): Leaf? {
    val model = wall.model ?: return null
    val abs = wall.absolutePosition.coords
    val minX = model.getMinX().toFloat()
    val maxX = model.getMaxX().toFloat()
    val minZ = model.getMinZ().toFloat()
    val maxZ = model.getMaxZ().toFloat()
    // The doorway centre relative to the wall's position.
    val centreX = ((doors.centreX + CinematicSpace.dx - baseX) * 512.0).toFloat() - abs.x
    val centreZ = ((doors.centreY + CinematicSpace.dy - baseY) * 512.0).toFloat() - abs.z
    val hingeX: Float
    val hingeZ: Float
    val freeX: Float
    val freeZ: Float
    // The longer side of the model's bounds is taken as the leaf's width; the hinge sits at the
    // middle of the shorter side.
    if (maxZ - minZ >= maxX - minX) {
      // The leaf runs along z: the hinge is the end farther from the centre.
      hingeX = (minX + maxX) / 2
      freeX = hingeX
      if (abs(minZ - centreZ) > abs(maxZ - centreZ)) {
        hingeZ = minZ
        freeZ = maxZ
      } else {
        hingeZ = maxZ
        freeZ = minZ
      }
    } else {
      hingeZ = (minZ + maxZ) / 2
      freeZ = hingeZ
      if (abs(minX - centreX) > abs(maxX - centreX)) {
        hingeX = minX
        freeX = maxX
      } else {
        hingeX = maxX
        freeX = minX
      }
    }
    val dx = (freeX - hingeX).toDouble()
    val dz = (freeZ - hingeZ).toDouble()
    // Cross product of the hinge-to-free vector and the outward direction; its sign picks the turn
    // direction. A zero result falls back to 1.
    val turn = dz * doors.outwardX - dx * doors.outwardY
    val sign = if (turn == 0.0) 1.0 else sign(turn)
    System.err.println(
      "[Cinematic] door leaf ${wall.locId} at scene $sceneX,$sceneY claimed: hinge=($hingeX,$hingeZ) free=($freeX,$freeZ) sign=$sign",
    )
    return Leaf(wall, hingeX, hingeZ, sign, sceneX, sceneY, doors.plane)
  }

  private fun changed(scene: Scene, plane: Int, x: Int, y: Int) {
    // Bumping the revision marks the tile changed for whatever tracks the scene's walk data.
    scene.walkRevision++
    Scene.retainedHook?.chunkChanged(scene, plane, x, y)
  }

  /** Drops every claim, marking the claimed tiles changed. */
  fun release() {
    scene?.let { s -> leaves.values.forEach { leaf -> changed(s, leaf.plane, leaf.tileX, leaf.tileY) } }
    leaves.clear()
    scene = null
  }
}
