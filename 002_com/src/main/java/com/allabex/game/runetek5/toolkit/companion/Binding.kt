package com.allabex.game.runetek5.toolkit.companion

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!pca")
public interface Binding {

    /**
     * Called to release whatever this binding is attached to.
     */
    @OriginalMember(owner = "client!pca", name = "a", descriptor = "(I)V")
    public fun detach()
}
