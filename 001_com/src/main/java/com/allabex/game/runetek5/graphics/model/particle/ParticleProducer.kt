package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.config.particle.ParticleProducerType
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * Steps before the normal step after a position change. The producer definition is raw bytes
 * whose layout the tree does not give, so no step count can be read from it.
 */
val ParticleProducerType.updatesPerCycle: Int
    get() = 0

/**
 * The producer of one emissive triangle in a system: it follows the triangle's position
 * ([current] now, [particleTriangle] before the last move) and puts its live particles in the
 * system's render tree. What and how it emits is in its definition, whose byte layout the tree
 * does not give, so it starts no particles.
 */
class ParticleProducer(toolkit: AbstractToolkit, emitter: EmissiveTriangle?, @JvmField val system: ParticleSystem, @JvmField val startCycle: Long) {
    /**
     * A null emitter throws here, so every producer has one.
     */
    @JvmField
    val particleEmitter: EmissiveTriangle = emitter!!

    @JvmField
    val definition: ParticleProducerType = particleEmitter.getProducer()

    @JvmField
    var current: ParticleTriangle = ParticleTriangle()

    /**
     * Starts as the same object as current, so both positions agree until the first move.
     */
    @JvmField
    var particleTriangle: ParticleTriangle = current

    @JvmField
    var requiresPositionUpdate = false

    @JvmField
    var particleCount = 0

    init {
        copyPosition(current)
    }

    /**
     * Keeps the last position and takes the emitter's present one.
     */
    fun updatePosition() {
        // The old triangle object itself becomes the previous position. A fresh one takes the new
        // position, so the two never share an object afterwards.
        particleTriangle = current
        current = ParticleTriangle()
        copyPosition(current)
    }

    private fun copyPosition(t: ParticleTriangle) {
        val e = particleEmitter
        t.verticeXA = e.verticeXA
        t.verticeYA = e.verticeYA
        t.verticeZA = e.verticeZA
        t.verticeXB = e.verticeXB
        t.verticeYB = e.verticeYB
        t.verticeZB = e.verticeZB
        t.verticeXC = e.verticeXC
        t.verticeYC = e.verticeYC
        t.verticeZC = e.verticeZC
        // Integer mean truncated toward zero: 1, 2 and 2 give 5 / 3 = 1.
        t.centerX = (e.verticeXA + e.verticeXB + e.verticeXC) / 3
        t.centerY = (e.verticeYA + e.verticeYB + e.verticeYC) / 3
        t.centerZ = (e.verticeZA + e.verticeZB + e.verticeZC) / 3
    }

    /**
     * Moving and ageing particles follows the definition too (speeds, lifetimes), which cannot be
     * read, and the producer starts none, so there is nothing to step.
     */
    fun performUpdate(toolkit: AbstractToolkit, currentTime: Long, duration: Int, oldCycle: Boolean) = Unit

    fun processCycle(scene: Scene, toolkit: AbstractToolkit) {
        // Null slots and other producers' particles are skipped.
        for (particle in system.particles) {
            if (particle != null && particle.getProducer() === this) system.wrapper.particleBinaryTree.insert(particle)
        }
    }
}
