/*
 * Steps an unbounded rotation toward a target using constant acceleration, an optional velocity
 * cap and a stopping-distance braking check. calculateRotation is a per-tick step that updates
 * rotation and velocity together. getRotation and clamp wrap the value into 0..16383.
 */
package com.allabex.game.runetek5.entity.pathingentity

import kotlin.jvm.JvmField

class EntityTurnDirection {
	@JvmField
	var rotation: Int = 0

	@JvmField
	var velocity: Int = 0

	/**
	 * Targets are compared as plain integers, with no wrap at 16384. Returns true when this tick
	 * chose to speed up.
	 */
	fun calculateRotation(targetRotation: Int, acceleration: Int, maxVelocity: Int): Boolean {
		val originalVelocity = velocity
		if (rotation == targetRotation && velocity == 0) {
			return false
		}
		var accelerate = false
		if (velocity != 0) {
			if (velocity > 0 && targetRotation > rotation) {
				// The stopping distance is v²/2a, and acceleration continues only if braking from
				// here still stops short of the target.
				val stoppingDistance = velocity * velocity / (acceleration * 2)
				val projectedPosition = rotation + stoppingDistance
				if (projectedPosition < targetRotation && projectedPosition >= rotation) {
					accelerate = true
				}
			} else if (velocity < 0 && targetRotation < rotation) {
				val stoppingDistance = velocity * velocity / (acceleration * 2)
				val projectedPosition = rotation - stoppingDistance
				if (projectedPosition > targetRotation && projectedPosition <= rotation) {
					accelerate = true
				}
			}
		} else if (targetRotation > rotation && targetRotation <= rotation + acceleration || targetRotation < rotation && targetRotation >= rotation - acceleration) {
			rotation = targetRotation
			return false
		} else {
			accelerate = true
		}
		if (accelerate) {
			if (targetRotation > rotation) {
				velocity += acceleration
				if (maxVelocity != 0 && velocity > maxVelocity) {
					velocity = maxVelocity
				}
			} else {
				velocity -= acceleration
				if (maxVelocity != 0 && velocity < -maxVelocity) {
					velocity = -maxVelocity
				}
			}
			// Reverts the speed-up if the new velocity could no longer stop before the target.
			if (originalVelocity != velocity) {
				val stoppingDistance = velocity * velocity / (acceleration * 2)
				if (targetRotation > rotation) {
					if (rotation + stoppingDistance > targetRotation) {
						velocity = originalVelocity
					}
				} else if (rotation - stoppingDistance < targetRotation) {
					velocity = originalVelocity
				}
			}
		} else if (velocity > 0) {
			velocity -= acceleration
			if (velocity < 0) {
				velocity = 0
			}
		} else {
			velocity += acceleration
			if (velocity > 0) {
				velocity = 0
			}
		}
		// Advances by the average of the old and new velocity: rotation 1000 with velocity going
		// from 40 to 50 gives 1045.
		rotation += originalVelocity + velocity shr 1
		return accelerate
	}

	fun setRotation(rotation: Int) {
		this.rotation = rotation
		velocity = 0
	}

	fun getRotation(): Int {
		return rotation and 16383
	}

	fun clamp() {
		rotation = rotation and 16383
	}
}
