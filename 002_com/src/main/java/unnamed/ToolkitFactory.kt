/*
 * Builds a rendering Toolkit for a numeric type while holding the lock on ToolkitFactory, so two
 * creations never run at once. Types 0, 1, 2, 3, 5 and 6 go to their own factories, each taking a
 * different subset and order of the arguments. Type 4 and every other value throw
 * IllegalArgumentException.
 */
package unnamed

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.gl.GlToolkit
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.statics.D3DToolkitFactory
import com.allabex.game.runetek5.toolkit.GlxToolkit

import java.awt.Canvas

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object ToolkitFactory {
    @JvmStatic
    @Synchronized
    @OriginalMember(owner = "client!ha", name = "a", descriptor = "(IIILclient!in;ILclient!d;Ljava/awt/Canvas;I)Lclient!ha;")
    public fun createToolkit(
        @OriginalArg(0) multiSamples: Int,
        @OriginalArg(1) height: Int,
        @OriginalArg(2) width: Int,
        @OriginalArg(3) shaders: Js5ResourceProvider?,
        @OriginalArg(5) textureSource: MaterialProvider?,
        @OriginalArg(6) canvas: Canvas?,
        @OriginalArg(7) toolkitType: Int,
    ): Toolkit? {
        // Only types 3 and 5 use shaders. Types 0 and 2 ignore multiSamples, and they alone take
        // width and height.
        return when (toolkitType) {
            0 -> JavaToolkitFactory.createToolkit(height, width, canvas, textureSource)
            6 -> createHdToolkit(multiSamples, canvas, textureSource)
            5 -> GlxToolkit.createToolkit(canvas, textureSource, shaders, multiSamples)
            2 -> SseToolkitFactory.createToolkit(height, textureSource, canvas, width)
            1 -> GlToolkit.Companion.create(multiSamples, canvas, textureSource)
            3 -> D3DToolkitFactory.createD3DToolkit(multiSamples, textureSource, shaders, canvas)
            else -> throw IllegalArgumentException("UM")
        }
    }
}
