/*
 * Base for water shader programs. Subclasses must supply activation, deactivation, per-pass
 * activation and the model-matrix loads and resets, while preparation, tile start, state update
 * and destruction do nothing unless overridden.
 */
package com.allabex.game.runetek5.graphics.shader.program

import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import kotlin.jvm.JvmField

abstract class AbstractWaterShader(@JvmField val toolkit: AbstractNativeToolkit) {

    abstract fun activate()

    open fun prepareForRendering() {
    }

    open fun beginWaterTile() {
    }

    open fun updateWaterState() {
    }

    open fun destroy() {
    }

    abstract fun loadDefaultModelMatrix()

    abstract fun deactivate()

    abstract fun resetModelMatrix()

    abstract fun activateForPass()

    abstract fun resetModelMatrixForPass()
}
