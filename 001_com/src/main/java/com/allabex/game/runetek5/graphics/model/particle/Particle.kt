package com.allabex.game.runetek5.graphics.model.particle

/**
 * A live particle of a producer, held in its system's particle table at [index] and drawn as a
 * point entity.
 */
class Particle : PointEntity() {
    private var producer: ParticleProducer? = null

    @JvmField
    var index = -1

    fun getProducer(): ParticleProducer? = producer

    /**
     * Frees the particle's slot, takes it off its producer's count and out of the render tree.
     */
    fun kill() {
        val owner = producer ?: return
        // Clears the slot only while it still holds this particle. The producer's count drops
        // either way, and a second kill does nothing.
        if (index >= 0 && owner.system.particles[index] === this) {
            owner.system.particles[index] = null
            owner.system.size--
        }
        owner.particleCount--
        producer = null
        index = -1
        unlinkTree()
    }
}
