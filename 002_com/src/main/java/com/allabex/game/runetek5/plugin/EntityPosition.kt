package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.entity.pathingentity.PathingEntity

/* The scene position (512 units a tile) and level of an entity, in the form the plugin runtime and
   the features read them; they come from the entity's place in the scene graph. */

val PathingEntity.x: Int get() = absolutePosition.coords.x.toInt()

val PathingEntity.z: Int get() = absolutePosition.coords.z.toInt()

val PathingEntity.level: Int get() = plane.toInt()
