/*
 * Spot-animation state for one pathing entity. spotAnimationId starts at -1, and the sequence is
 * an EntitySequence built once for that entity.
 */
package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.config.sequence.EntitySequence
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity

import kotlin.jvm.JvmField

class PathingEntitySpotAnimation(entity: PathingEntity) {
	@JvmField var adjustmentType = 0
	@JvmField var height = 0
	@JvmField var rotation = 0
	@JvmField var spotAnimationId = -1
	@JvmField val sequence: Sequence

	init {
		this.sequence = EntitySequence(entity)
	}
}
