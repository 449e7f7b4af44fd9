package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

/**
 * Holds shared rendering state.
 */
public object Renderers {
    /**
     * The GPU item [Toolkit], released by [freeGpuItemRenderer].
     */
    @OriginalMember(owner = "client!be", name = "o", descriptor = "Lclient!ha;")
    @JvmField
    public var GPU_ITEM_RENDERER: Toolkit? = null

    @OriginalMember(owner = "client!ta", name = "m", descriptor = "Lclient!da;")
    @JvmField
    public var FONT_RENDERER: AbstractFontRenderer? = null

    @OriginalMember(owner = "client!kj", name = "P", descriptor = "Lclient!da;")
    @JvmField
    public var GPU_ITEM_FONT_RENDERER: AbstractFontRenderer? = null

    @OriginalMember(owner = "client!uc", name = "S", descriptor = "Lclient!uh;")
    @JvmField
    public val activeToolkit: Deque = Deque()

    @JvmStatic
    @OriginalMember(owner = "client!cea", name = "i", descriptor = "(I)V")
    public fun freeGpuItemRenderer() {
        // The null check makes repeated calls do nothing once the renderer has been released.
        if (GPU_ITEM_RENDERER != null) {
            GPU_ITEM_RENDERER!!.free()
            // The item font renderer is cleared together with the toolkit it was used with, so
            // neither is used after free.
            GPU_ITEM_FONT_RENDERER = null
            GPU_ITEM_RENDERER = null
        }
    }
}
