/*
 * Holds the particle tree that ParticleSystem clears and refills.
 */
package com.allabex.game.runetek5.graphics.model.particle

public class ParticleWrapper {

    @JvmField
    public val particleBinaryTree: ParticleBinaryTree = ParticleBinaryTree()

}
