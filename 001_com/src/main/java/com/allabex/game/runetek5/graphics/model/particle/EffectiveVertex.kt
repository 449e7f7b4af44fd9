/*
 * Pairs a particle effect id with the model vertex it applies to, and carries that vertex's
 * position, an optional transform matrix and a child link so instances can be chained.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.config.particle.ParticleType
import com.allabex.game.runetek5.config.particle.ParticleTypeList
import com.allabex.game.runetek5.math.Matrix44

class EffectiveVertex(@JvmField val effectId: Int, @JvmField val appliesOnVertex: Int) {

	@JvmField
	var verticeX = 0
	@JvmField
	var verticeY = 0
	@JvmField
	var verticeZ = 0
	@JvmField
	var matrix: Matrix44? = null
	@JvmField
	var child: EffectiveVertex? = null

	/**
	 * Builds a new instance for another vertex; position, matrix and child start at their defaults
	 * and are not carried over.
	 */
	fun switchVertex(newApplyingVertex: Int): EffectiveVertex {
		return EffectiveVertex(effectId, newApplyingVertex)
	}

	/**
	 * Looked up again on every read; nothing is cached here.
	 */
	val particleType: ParticleType
		get() = ParticleTypeList.listParticle(effectId)
}
