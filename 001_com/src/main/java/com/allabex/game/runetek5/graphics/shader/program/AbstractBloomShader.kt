package com.allabex.game.runetek5.graphics.shader.program

import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import kotlin.jvm.JvmField

/**
 * Base for bloom post-process shaders; starts unlinked, and subclasses set hasLinkedVector once
 * their program links.
 */
abstract class AbstractBloomShader {
    /**
     * The native toolkit for this shader
     */
    @JvmField
    protected val nativeToolkit: AbstractNativeToolkit

    @JvmField
    var hasLinkedVector: Boolean

    protected constructor(nativeToolkit: AbstractNativeToolkit) {
        this.nativeToolkit = nativeToolkit
        hasLinkedVector = false
    }

    abstract fun loadShader(): Boolean

    /**
     * Is this shader usable in this current graphics environment.
     *
     * @return True if the shader is available otherwise false.
     */
    abstract fun isLoaded(): Boolean

    /**
     * Attempt to reload the shader.
     */
    open fun reloadShader(): Boolean {
        // By default a reload is just a fresh load, so subclasses with state to clear first must
        // override this.
        return loadShader()
    }

    /**
     * Defaults to a single pass; subclasses may override to run more passes.
     */
    open fun getIterations(): Int {
        return 1
    }

    abstract fun onRendererInitialized()

    abstract fun initialize(type: Int, display: DirectDisplay, compositeSampler: NativeTextureSampler, sceneSampler: NativeTextureSampler)

    abstract fun reset()

    open fun onShutdown() {}

    open fun getFormatType(): Int {
        return 0
    }

    /**
     * Reads hasLinkedVector only, so it stays false until a subclass sets that flag.
     */
    fun isLinked(): Boolean {
        return hasLinkedVector
    }

    abstract fun destroy()
}
