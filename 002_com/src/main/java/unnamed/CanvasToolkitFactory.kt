/*
 * Works out a width and height from an optional canvas and passes them, with every other argument,
 * to AbstractToolkit.toolkitForType, returning whatever it yields.
 */
package unnamed

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import java.awt.Canvas

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Creates a toolkit sized to the given canvas, or with a zero size when there is no canvas.
 */
internal object CanvasToolkitFactory {
    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(ZILclient!d;ILjava/awt/Canvas;Lclient!in;)Lclient!ha;")
    @JvmStatic
    fun create(
        @OriginalArg(1) toolkitType: Int,
        @OriginalArg(2) textureSource: MaterialProvider?,
        @OriginalArg(3) multiSamples: Int,
        @OriginalArg(4) canvas: Canvas?,
        @OriginalArg(5) shaderResource: Js5ResourceProvider?
    ): Toolkit? {
        val width: Int
        val height: Int
        // The size is read from the canvas itself. For example, an 800 by 600 canvas yields width
        // 800 and height 600.
        if (canvas != null) {
            height = canvas.size.height
            width = canvas.size.width
        } else {
            // With no canvas, a null canvas and a size of 0 by 0 are passed on.
            height = 0
            width = 0
        }

        // The argument order here differs from create's own parameters: resources come before
        // multiSamples, and the size comes last.
        return AbstractToolkit.toolkitForType(toolkitType, canvas, textureSource, shaderResource, multiSamples, width, height)
    }
}
