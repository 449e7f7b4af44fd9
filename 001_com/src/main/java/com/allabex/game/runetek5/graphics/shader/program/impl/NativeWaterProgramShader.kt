package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.program.AbstractWaterShader
import com.allabex.game.runetek5.graphics.texture.water.NativeWaterTexture
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

/**
 * Water drawn with the named cache program over the water texture's first sampler, with the
 * toolkit's model matrix (identity after a reset) as the program's matrix.
 */
open class NativeWaterProgramShader(
    toolkit: AbstractNativeToolkit,
    @JvmField val waterTexture: NativeWaterTexture,
    programName: String,
) : AbstractWaterShader(toolkit) {
    private val program = NativeProgram(toolkit, programName)
    /**
     * This is a copy, so changes to the toolkit's model matrix reach the program only on the next
     * loadDefaultModelMatrix.
     */
    private val modelMatrix = Matrix44()

    override fun activate() {
        // Missing samplers pass null, which keeps the sampler bound before. The colour is opaque
        // white.
        program.bind(modelMatrix, waterTexture.waterTextureSamplers?.get(0), IDENTITY, 1f, 1f, 1f, 1f)
    }

    override fun activateForPass() = activate()

    override fun loadDefaultModelMatrix() {
        modelMatrix.copyFrom(toolkit.modelMatrix)
    }

    override fun resetModelMatrix() {
        modelMatrix.copyFrom(IDENTITY)
    }

    override fun resetModelMatrixForPass() = resetModelMatrix()

    override fun deactivate() {
        program.shader.reset()
    }

    companion object {
        /**
         * Shared by every instance and only ever read; writing to it would change every reset.
         */
        private val IDENTITY = Matrix44()
    }
}
