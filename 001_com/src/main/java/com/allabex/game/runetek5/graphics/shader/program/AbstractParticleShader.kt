/*
 * Base for particle shader programs. Callers set diffuseColor and diffuseSampler and fill
 * textureCoordinateMatrix, then pass a view-projection matrix and draw either a batch of particles
 * by count or a single point sprite.
 */
package com.allabex.game.runetek5.graphics.shader.program

import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import kotlin.jvm.JvmField

abstract class AbstractParticleShader protected constructor(@JvmField protected val activeToolkit: AbstractNativeToolkit) {
    @JvmField
    var diffuseColor: Int = 0

    @JvmField
    var diffuseSampler: NativeTextureSampler? = null

    @JvmField
    val textureCoordinateMatrix: Matrix44

    /**
     * Created once per instance, so the matrix reference never changes and callers edit it in
     * place.
     */
    init {
        textureCoordinateMatrix = Matrix44()
    }

    abstract fun drawParticles(particleCount: Int)

    abstract fun setViewProjectionMatrix(viewProjectionMatrix: Matrix44)

    /**
     * Draws a point sprite.
     */
    abstract fun drawPointSprite()
}
