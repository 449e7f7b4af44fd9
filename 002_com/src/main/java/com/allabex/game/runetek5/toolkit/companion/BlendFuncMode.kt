package com.allabex.game.runetek5.toolkit.companion

import com.allabex.game.runetek5.BlendMode
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalMember

public object BlendFuncMode {

    /**
     * These are shared singleton modes, and callers compare them by reference, so new instances
     * must not be created in their place.
     */
    @OriginalMember(owner = "client!uw", name = "e", descriptor = "Lclient!pn;")
    @JvmField
    public val COLOR_BLENDING: BlendMode = BlendMode()

    @OriginalMember(owner = "client!sg", name = "S", descriptor = "Lclient!pn;")
    @JvmField
    public val OPAQUE: BlendMode = BlendMode()

    @OriginalMember(owner = "client!fa", name = "z", descriptor = "Lclient!pn;")
    @JvmField
    public val ALPHA_BLENDING: BlendMode = BlendMode()

    @OriginalMember(owner = "client!kea", name = "k", descriptor = "Lclient!pn;")
    @JvmField
    public val OPAQUE_BLENDING: BlendMode = BlendMode()
}
