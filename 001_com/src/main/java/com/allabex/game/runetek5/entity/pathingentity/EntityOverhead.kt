/*
 * Holds a pathing entity together with a start and an end X and Y position, with no logic of its
 * own.
 */
package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.entity.EntityNode

import kotlin.jvm.JvmField

class EntityOverhead : EntityNode() {
	@JvmField
	var pathingEntity: PathingEntity? = null

	@JvmField
	var endY: Int = 0

	@JvmField
	var startX: Int = 0

	@JvmField
	var startY: Int = 0

	@JvmField
	var endX: Int = 0
}
