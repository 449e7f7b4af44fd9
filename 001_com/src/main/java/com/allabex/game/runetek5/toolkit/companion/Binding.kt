package com.allabex.game.runetek5.toolkit.companion

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Anything holding a native or GL resource that must be released explicitly. Implementations
 * override one of the two release calls; each of them, when not overridden, releases through the
 * other.
 */
@OriginalClass("client!pca")
interface Binding {
    fun deallocate() {
        detach()
    }

    /**
     * Called to release whatever this binding is attached to.
     */
    @OriginalMember(owner = "client!pca", name = "a", descriptor = "(I)V")
    fun detach() {
        deallocate()
    }
}
