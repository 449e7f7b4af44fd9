/*
 * Holds one shared, mutable epoch counter exposed as a static field.
 */
package com.allabex.game.runetek5.scene.ground

import kotlin.jvm.JvmField

object FloorVisibilityClock {

    @JvmField
    public var epoch: Long = 0
}
