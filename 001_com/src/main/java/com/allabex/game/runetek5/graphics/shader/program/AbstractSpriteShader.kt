/*
 * Base for sprite shader programs with a plain variant and a masked variant. Callers fill the
 * public samplers, vertex stream, start vertex, vertex declaration and three matrices, then call
 * loadNormal or loadMasked. setColours takes a type and a value that subclasses interpret.
 */
package com.allabex.game.runetek5.graphics.shader.program

import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import kotlin.jvm.JvmField

abstract class AbstractSpriteShader {
    @JvmField
    var maskSampler: NativeTextureSampler? = null

    @JvmField
    var spriteSampler: NativeTextureSampler? = null

    @JvmField
    var vertexStream: NativeStream? = null

    @JvmField
    var startVertex = 0

    @JvmField
    var vertexDeclaration: VertexDeclaration? = null

    @JvmField
    val worldViewProjectionMatrix: Matrix44

    @JvmField
    val spriteTexCoordMatrix: Matrix44

    @JvmField
    val maskTexCoordMatrix: Matrix44

    @JvmField
    protected val activeToolkit: AbstractNativeToolkit

    /**
     * The samplers, stream and declaration start null and the three matrices start freshly
     * allocated. Nothing is bound until a caller assigns them, and the matrices are edited in
     * place because they are vals.
     */
    constructor(activeToolkit: AbstractNativeToolkit) {
        worldViewProjectionMatrix = Matrix44()
        spriteTexCoordMatrix = Matrix44()
        maskTexCoordMatrix = Matrix44()
        this.activeToolkit = activeToolkit
    }

    abstract fun loadNormal()

    abstract fun setColours(type: Int, value: Int)

    abstract fun loadMasked()
}
