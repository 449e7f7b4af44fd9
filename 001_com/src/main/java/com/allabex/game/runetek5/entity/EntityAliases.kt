package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.config.sequence.Projectile
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AbstractWall
import com.allabex.game.runetek5.entity.gameobject.AbstractWallDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedWall
import com.allabex.game.runetek5.entity.gameobject.AnimatedWallDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWallDecoration
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity as ScenePlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity as ScenePathingEntity
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation as SceneSpotAnimation
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem as ModelParticleSystem

// The scene entities under the names the older files use; each stands for the class that does
// the same job in the scene graph.

/** A drawable entity placed in the scene. */
typealias Entity = SceneGraphEntity

typealias NPCEntity = NpcEntity

/**
 * These aliases name the abstract bases, so a stationary or an animated subclass both fit.
 */
typealias Wall = AbstractWall

typealias WallDecor = AbstractWallDecoration

typealias GroundDecor = AbstractGroundDecoration

/** A scenery loc (shapes 10 and 11) without an animation. */
typealias StaticLocation = StationaryInteractiveObject

/** A scenery loc with an animation. */
typealias DynamicLocation = AnimatedInteractiveObject

/**
 * The Static and Dynamic prefixes map to the Stationary and Animated classes.
 */
typealias DynamicWall = AnimatedWall

typealias StaticWallDecor = StationaryWallDecoration

typealias DynamicWallDecor = AnimatedWallDecoration

typealias StaticGroundDecor = StationaryGroundDecoration

typealias DynamicGroundDecor = AnimatedGroundDecoration

/**
 * The imports are renamed because each alias reuses the imported class's simple name. Without the
 * rename, the alias and the import would clash in this file.
 */
typealias PathingEntity = ScenePathingEntity

typealias PlayerEntity = ScenePlayerEntity

typealias SpotAnimation = SceneSpotAnimation

/** The particle system a model's emitters feed. */
typealias ParticleSystem = ModelParticleSystem

/** A projectile in flight (the update zone packets name it so when they queue it). */
typealias ProjectileAnimation = Projectile
