/*
 * Snapshots an EffectiveVertex as a list node. Construction copies its position and, when it has a
 * matrix, runs the particle type's offset through that matrix into a shared buffer, keeping the X
 * and Z results; loadVertexPositions can be called again to refresh.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.config.particle.ParticleType

class EffectiveVerticeEffect(@JvmField val effectiveVertex: EffectiveVertex) : Node<EffectiveVerticeEffect?>() {

	@JvmField
	var verticeX = 0
	@JvmField
	var verticeY = 0
	@JvmField
	var verticeZ = 0
	@JvmField
	var defaultMatrixX = 0f
	@JvmField
	var defaultMatrixZ = 0f
	/**
	 * Initialized before the init block runs, because Kotlin runs initializers in declaration
	 * order and loadVertexPositions reads it.
	 */
	@JvmField
	val particleType: ParticleType = effectiveVertex.particleType

	fun loadVertexPositions() {
		verticeX = effectiveVertex.verticeX
		verticeY = effectiveVertex.verticeY
		verticeZ = effectiveVertex.verticeZ

		if (effectiveVertex.matrix != null) {
			effectiveVertex.matrix!!.multiply(
				particleType.offsetX.toFloat(),
				particleType.offsetY.toFloat(),
				particleType.offsetZ.toFloat(), defaultMatrix
			)
		}
		// Only X and Z of the transformed offset are kept; index 1 (Y) is ignored.
		defaultMatrixX = defaultMatrix[0]
		defaultMatrixZ = defaultMatrix[2]
	}

	init {
		loadVertexPositions()
	}

	companion object {
		/**
		 * One scratch buffer shared by every instance, overwritten on each multiply.
		 */
		@JvmField
		val defaultMatrix = FloatArray(3)
	}
}
