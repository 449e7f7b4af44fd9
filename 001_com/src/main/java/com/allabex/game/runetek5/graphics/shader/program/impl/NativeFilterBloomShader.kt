package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.program.AbstractBloomShader
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

/**
 * The bloom filter pass, run with the "FilterBloom" cache program: each pass samples its source
 * with the filter colour (red, green, blue) and base blur as the program's colour input. The
 * renderer draws the pass between initialize and reset.
 */
class NativeFilterBloomShader(toolkit: AbstractNativeToolkit) : AbstractBloomShader(toolkit) {
    private var program: NativeProgram? = null

    override fun loadShader(): Boolean {
        // Any Exception while building leaves program null, so loadShader and isLoaded report
        // false.
        program = try {
            NativeProgram(nativeToolkit, "FilterBloom")
        } catch (e: Exception) {
            null
        }
        return program != null
    }

    override fun isLoaded() = program != null

    override fun onRendererInitialized() {
        // hasLinkedVector follows whether the program loaded.
        hasLinkedVector = program != null
    }

    override fun initialize(type: Int, display: DirectDisplay, compositeSampler: NativeTextureSampler, sceneSampler: NativeTextureSampler) {
        // Throws if called after a failed loadShader or after destroy.
        program!!.bind(IDENTITY, compositeSampler, IDENTITY, red, green, blue, baseBlur)
    }

    override fun reset() {
        program!!.shader.reset()
    }

    override fun destroy() {
        // After destroy, loadShader can build the program again.
        program?.shader?.dispose()
        program = null
    }

    companion object {
        /**
         * One matrix shared by every instance and used for both matrix slots.
         */
        private val IDENTITY = Matrix44()
        /**
         * Static and shared by every instance. A change takes effect at the next initialize.
         */
        @JvmField
        var red = 1f
        @JvmField
        var green = 1f
        @JvmField
        var blue = 1f
        @JvmField
        var baseBlur = 1f
    }
}
