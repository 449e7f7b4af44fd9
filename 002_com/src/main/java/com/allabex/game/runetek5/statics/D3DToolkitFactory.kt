package com.allabex.game.runetek5.statics

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.toolkit.D3DToolkit
import java.awt.Canvas

/**
 * Hands on to D3DToolkit.createToolkit, with the arguments in the order that call takes.
 */
object D3DToolkitFactory {
    /** Creates the Direct3D toolkit on the canvas; throws when the device cannot be made. */
    @JvmStatic
    fun createD3DToolkit(multiSamples: Int, textureSource: MaterialProvider?, shaders: Js5ResourceProvider?, canvas: Canvas?): Toolkit =
        D3DToolkit.createToolkit(canvas, textureSource, shaders, multiSamples)
}
