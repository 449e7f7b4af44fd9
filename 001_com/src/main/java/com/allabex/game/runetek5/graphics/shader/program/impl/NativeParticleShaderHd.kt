/*
 * Draws particle batches and single point sprites through a programmable shader named "Particle".
 * Construction loads the shader, caches its four uniform handles and binds a mapping.
 * setViewProjectionMatrix stores the combined transform, and each draw rebinds the program and
 * uploads the sampler, transform, texture matrix and colour before issuing geometry.
 */
package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.Shader
import com.allabex.game.runetek5.graphics.shader.ShaderAttribute
import com.allabex.game.runetek5.graphics.shader.program.AbstractParticleShader
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import kotlin.jvm.JvmField

class NativeParticleShaderHd(toolkit: AbstractNativeToolkit) :
    AbstractParticleShader(toolkit) {
    @JvmField
    var particleShader: Shader? = null

    @JvmField
    var wvpMatrixAttribute: ShaderAttribute? = null

    @JvmField
    var diffuseSamplerAttribute: ShaderAttribute? = null

    @JvmField
    var textureCoordinateMatrixAttribute: ShaderAttribute? = null

    @JvmField
    var diffuseColorAttribute: ShaderAttribute? = null

    /**
     * Holds the given view-projection matrix multiplied by the toolkit's frustum clip matrix. It
     * is uploaded on every draw, so it must be set before drawing.
     */
    @JvmField
    val wvpMatrix = Matrix44()

    init {
        loadAttributes()
    }

    fun loadAttributes(): Boolean {
        this.particleShader = activeToolkit.loadShader("Particle")
        // If the toolkit returns no shader, this throws here, so the attribute handles are never
        // left half-assigned.
        val shader = particleShader!!
        wvpMatrixAttribute = shader.getAttribute("WVPMatrix")
        diffuseSamplerAttribute = shader.getAttribute("DiffuseSampler")
        textureCoordinateMatrixAttribute = shader.getAttribute("TexCoordMatrix")
        diffuseColorAttribute = shader.getAttribute("DiffuseColour")

        val particleShaderMapping = shader.createSingleMapping()
        shader.loadProgram(particleShaderMapping!!)
        return true
    }

    override fun setViewProjectionMatrix(viewProjectionMatrix: Matrix44) {
        wvpMatrix.copyFrom(viewProjectionMatrix)
        wvpMatrix.multiplyBy(activeToolkit.frustumClipMatrix)
    }

    override fun drawParticles(particleCount: Int) {
        loadProgram()
        // For 10 particles this passes 40 and 20, which is four vertices and two triangles per
        // particle quad.
        activeToolkit.drawIndexedPrimitive(PrimitiveDrawMode.TRIANGLES, 0, particleCount * 4, 0, particleCount * 2)
    }

    override fun drawPointSprite() {
        loadProgram()
        activeToolkit.drawQuadTriangleFan()
    }

    /**
     * Runs before every draw, so the uniforms land on this program whatever was bound before. The
     * diffuse sampler is bound to texture unit 0, and the colour and texture matrix come from the
     * base class.
     */
    fun loadProgram() {
        val particleMapping = particleShader!!.createSingleMapping()
        particleShader!!.loadProgram(particleMapping!!)
        particleShader!!.setActiveMapping()
        particleShader!!.loadTextureSampler(diffuseSamplerAttribute!!, 0, diffuseSampler!!)
        particleShader!!.loadMatrix(wvpMatrixAttribute!!, wvpMatrix)
        particleShader!!.loadTextureMatrix(textureCoordinateMatrixAttribute!!, textureCoordinateMatrix)
        particleShader!!.loadRgbaColorAttribute(diffuseColorAttribute!!, diffuseColor)
    }
}
