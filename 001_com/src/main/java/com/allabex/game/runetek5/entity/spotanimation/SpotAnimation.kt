/*
 * Models a one-off graphic effect as an interactive scene entity built from a SpotAnimType.
 * Construction looks up the type and, when it names a sequence, attaches an EntitySequence with a
 * replay mode. On each frame, draw asks generateGfxModel for the model, which is animated only
 * while that sequence has not finished; it then rotates the model, feeds its particles and records
 * layer and height data that hasAlpha and getMinY read back later. The companion functions run
 * once per frame over Client.ACTIVE_GFX and Client.PROJECTILES. Each keeps its own last-seen
 * cycle, so the cycles elapsed since its previous call decide how far the animations advance.
 */
package com.allabex.game.runetek5.entity.spotanimation

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.EntitySequence
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimType
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex
import com.allabex.game.runetek5.graphics.model.particle.EmissiveTriangle
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

class SpotAnimation(
    scene: Scene,
    @JvmField val gfxId: Int,
    speed: Int,
    fromPlane: Int,
    toPlane: Int,
    localX: Int,
    height: Int,
    localY: Int,
    startX: Int,
    endX: Int,
    startY: Int,
    endY: Int,
    @JvmField val gfxRotation: Int,
    adjustReplayMode: Boolean
) : AbstractInteractiveEntity(
    scene, fromPlane, toPlane, localX, height, localY, startX, endX, startY, endY,false, 0
) {
  /**
   * Written from the model by each draw and returned by hasAlpha; it stays true until the first
   * draw.
   */
  @JvmField
  var accountForLayers = true

  /**
   * Lowest Y of the last drawn model, returned by getMinY; it is 0 before any draw.
   */
  @JvmField
  var objectMinY = 0
  /**
   * Set in init only when the type has a sequence id; while it is null, needsReset reports true
   * and the effect counts as finished.
   */
  @JvmField
  var sequence: Sequence? = null

  /** The particle system associated with this model. */
  @JvmField
  var particleSystem: ParticleSystem? = null
  override fun disregardTextureMovement(): Boolean = false
  override fun getMinY(): Int = objectMinY

  override fun hasTileShadow(): Boolean = false

  /**
   * Spot animations take no part in shadows; this method and removeTileShadow both throw if
   * called.
   */
  override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
    throw IllegalStateException()
  }

  override fun removeTileShadow() {
    throw IllegalStateException()
  }

  override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? = null

  /**
   * Advances one cycle only while a sequence exists and has not finished; addSpotAnimationsToScene
   * calls it once per elapsed cycle.
   */
  fun progressCycle() {
    if (this.sequence?.needsReset() == false) {
      this.sequence?.progressCycle(1)
    }
  }

  /**
   * False when there is no sequence; addSpotAnimationsToScene adds the effect to the scene only
   * when this is true.
   */
  fun notAccelerated(): Boolean = this.sequence?.hasSpeed() == false

  /**
   * True both when the sequence has finished and when there is none, because a null result is not
   * equal to false.
   */
  fun needsReset(): Boolean = this.sequence?.needsReset() != false

  /**
   * Fetches the model for gfxId on the current ground and passes the sequence only while it is
   * still running, so a finished or absent sequence yields the unanimated model.
   */
  fun generateGfxModel(toolkit: AbstractToolkit, functionMask: Int, gfxId: Int): Model? {
    val type: SpotAnimType = TypeLists.SPOT_ANIM!!.list(gfxId)
    val currentLvl: Ground? = this.scene!!.surfaceHeightmap[plane.toInt()]
    // The ground one level up is passed only below level 3; on level 3 it is null.
    val nextLvl: Ground? = if (collisionPlane < 3) this.scene!!.surfaceHeightmap[collisionPlane + 1] else null
    val absolute: Vector3 = this.absolutePosition.coords

    if (this.sequence?.needsReset() == false) {
      return type.getAnimatedModel(
        toolkit,
        functionMask,
        true,
        currentLvl,
        nextLvl,
        absolute.x.toInt(),
        absolute.y.toInt(),
        absolute.z.toInt(),
        this.sequence,
        2.toByte()
      )
    }
    return type.getAnimatedModel(
      toolkit,
      functionMask,
      true,
      currentLvl,
      nextLvl,
      absolute.x.toInt(),
      absolute.y.toInt(),
      absolute.z.toInt(),
      null,
      2.toByte()
    )
  }

  /**
   * Moves the model's particle emitters to the given matrix, then runs one particle cycle at
   * Client.cycles and tags the system with this entity's plane.
   */
  fun updateParticles(
    toolkit: AbstractToolkit,
    gfxModel: Model,
    particlePosition: Matrix43
  ) {
    gfxModel.updateParticlePosition(particlePosition)
    val emitter: Array<EmissiveTriangle>? = gfxModel.getEmissiveTriangles()
    val vertices: Array<EffectiveVertex>? = gfxModel.getEffectiveVertices()

    // Only acquire a new particle system when there is none in use and the model emits particles.
    if (this.particleSystem?.isDisabled != false && (emitter != null || vertices != null)) {
      this.particleSystem = ParticleSystem.get(Client.cycles, true)
    }

    this.particleSystem?.let {
      it.performCycle(toolkit, Client.cycles.toLong(), emitter as Array<EmissiveTriangle?>?, vertices as Array<EffectiveVertex?>?)
      it.setLogicHeight(plane.toInt())
    }
  }

  /**
   * Marks the particle system as starting a new cycle, and does nothing when there is none.
   */
  fun resetCycle() {
    this.particleSystem?.setIsNewCycle()
  }

  /**
   * Always false, so the effect never reports a mouse hit.
   */
  public override fun calculateProjection(
    toolkit: AbstractToolkit,
    mouseX: Int,
    mouseY: Int
  ): Boolean = false

  override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
    // Bit 2048 is always set, and a nonzero rotation adds 5: rotation 3 gives 2053, while rotation
    // 0 gives 2048.
    val functionMask = 2048 or if (this.gfxRotation != 0) 5 else 0
    val gfxModel = generateGfxModel(toolkit, functionMask, this.gfxId) ?: return null
    if (this.gfxRotation != 0) {
      // The rotation is scaled by 2048, so a gfxRotation of 1 turns the model by 2048 units.
      gfxModel.yaxisRotateWithoutNormals(this.gfxRotation * 2048)
    }
    val particlePosition = this.projectionMatrix
    updateParticles(toolkit, gfxModel, particlePosition)

    // Taken from the cache before drawing and returned as this frame's result.
    val rendered = RenderedEntityCache.generate(false)
    gfxModel.drawMatrixThreaded(particlePosition, boundingBoxPolygons!![0], 0)
    this.particleSystem?.also { toolkit.renderParticles(it.getAllParticles()) }
    // Stored so that hasAlpha and getMinY answer for the model drawn in this frame.
    accountForLayers = gfxModel.accountForLayers()
    objectMinY = gfxModel.minY
    gfxModel.size3d
    return rendered
  }

  /**
   * Keeps the particles running without a draw by building the model with a function mask of 0.
   */
  override fun particleCycle(toolkit: AbstractToolkit) {
    val gfxModel: Model? = this.generateGfxModel(toolkit, 0, this.gfxId)
    if (gfxModel != null) {
      updateParticles(toolkit, gfxModel, projectionMatrix)
    }
  }

  init {
    val type = TypeLists.SPOT_ANIM!!.list(this.gfxId)
    val sequenceId = type.sequenceId
    if (sequenceId != -1) {
      this.sequence = EntitySequence(this)
      // Replayable types get mode 0 and the others get mode 2; adjustReplayMode forces mode 1 in
      // either case.
      var replayMode = if (type.replay) 0 else 2
      if (adjustReplayMode) {
        replayMode = 1
      }

      this.sequence!!.animateSequence(sequenceId, speed, replayMode, false)
    }
    setupBoundingBox(1)
  }

  /**
   * Reports the layer flag captured by the last draw.
   */
  override fun hasAlpha(): Boolean = accountForLayers

  companion object {
    /** [Client.cycles] at the last frame step; the animations advance by the cycles since. */
    private var lastGfxCycle = -1
    /**
     * Plays the same role as lastGfxCycle for projectiles, kept separate so each list measures its
     * own elapsed cycles.
     */
    private var lastProjectileCycle = -1

    /**
     * Frame step for the tile gfx in [Client.ACTIVE_GFX]: finished ones are removed, the others
     * advance and, once their start delay is over, are added to the scene for this frame.
     */
    @JvmStatic
    fun addSpotAnimationsToScene() {
      // The first call advances nothing; after that, a last cycle of 100 and a current cycle of
      // 103 give 3 steps.
      val steps = if (lastGfxCycle < 0) 0 else Client.cycles - lastGfxCycle
      lastGfxCycle = Client.cycles
      // Without a loaded scene the cycle is still recorded, so cycles passed here are not replayed
      // later.
      val scene = Resource.mapRegion?.scene ?: return
      var node = Client.ACTIVE_GFX.first()
      while (node != null) {
        val gfx = (node as PositionedGfx).objectGfx
        // Finished effects, including any that have no sequence, are unlinked here.
        if (gfx.needsReset()) {
          node.unlink()
        } else {
          repeat(steps) { gfx.progressCycle() }
          if (gfx.notAccelerated()) scene.addInteractive(gfx, true)
        }
        node = Client.ACTIVE_GFX.next()
      }
    }

    /**
     * Frame step for [Client.PROJECTILES]: a projectile off the player's level or past its end is
     * removed; one whose start has come follows its source, re-aims at its lock-on target, moves
     * by the cycles since the last frame and is added to the scene.
     */
    @JvmStatic
    fun addProjectilesToScene() {
      // As in the gfx step, -1 marks the first call, which moves nothing.
      val steps = if (lastProjectileCycle < 0) 0 else Client.cycles - lastProjectileCycle
      lastProjectileCycle = Client.cycles
      val scene = Resource.mapRegion?.scene ?: return
      var request = Client.PROJECTILES.first as ProjectileSpawnRequest?
      while (request != null) {
        val projectile = request.projectile
        // Either condition removes the projectile; one whose spawn cycle is still ahead stays
        // linked and is left untouched.
        if (projectile.plane.toInt() != PlayerUpdate.MY_PLAYER_PLANE || Client.cycles > projectile.cyclesUntilDisappear) {
          request.unlink()
        } else if (Client.cycles >= projectile.cycleToSpawnAt) {
          projectile.cycle()
          // Lock-on targets use the source encoding: players -(index + 1), npcs index + 1.
          val lockOn = projectile.entityLockOn
          val target: PathingEntity? = when {
            // For example, lockOn -3 reads player index 2 and lockOn 5 reads NPC_MAP key 4, while
            // 0 means there is no target.
            lockOn < 0 -> PlayerUpdate.players.getOrNull(-lockOn - 1)
            lockOn > 0 -> (Client.NPC_MAP[lockOn - 1] as ObjectNode?)?.value as PathingEntity?
            else -> null
          }
          if (target != null) {
            projectile.lockOnAim(target)
            // Restarts the flight toward the new aim point at the current cycle, ending endHeight
            // below the tile height there.
            projectile.start(projectile.aimX, projectile.aimZ,
              MapRegion.tileheightForAbsolutePosition(projectile.aimX, projectile.aimZ, projectile.plane.toInt()) - projectile.endHeight,
              Client.cycles)
          }
          // Elapsed cycles move the projectile even when the plugin check below keeps it out of
          // the scene.
          projectile.animate(steps)
          if (com.allabex.game.runetek5.plugin.PluginRuntime.drawProjectile(projectile.gfxId)) scene.addInteractive(projectile, true)
        }
        request = Client.PROJECTILES.next() as ProjectileSpawnRequest?
      }
    }
  }
}
