/*
 * Describes a particle emitter on a model triangle by its producer id, three vertex indices and a
 * priority, with per-corner positions and a child link for chaining.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.config.particle.ParticleProducerType

class EmissiveTriangle(
	@JvmField val producerId: Int,
	@JvmField val faceA: Int,
	@JvmField val faceB: Int,
	@JvmField val faceC: Int,
	@JvmField val priority: Byte
) {

	@JvmField
	var child: EmissiveTriangle? = null

	@JvmField
	var verticeXA = 0
	@JvmField
	var verticeYA = 0
	@JvmField
	var verticeZA = 0
	@JvmField
	var verticeXB = 0
	@JvmField
	var verticeYB = 0
	@JvmField
	var verticeZB = 0
	@JvmField
	var verticeXC = 0
	@JvmField
	var verticeYC = 0
	@JvmField
	var verticeZC = 0
	/**
	 * Keeps the producer and priority but swaps in new indices; the corner positions and child
	 * start empty.
	 */
	fun transform(x: Int, y: Int, z: Int): EmissiveTriangle {
		return EmissiveTriangle(producerId, x, y, z, priority)
	}

	fun getProducer(): ParticleProducerType {
		// Fetched from the producer list on every call.
		return ParticleProducerType.list(producerId)
	}
}
