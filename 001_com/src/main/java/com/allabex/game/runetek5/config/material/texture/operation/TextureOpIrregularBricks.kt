package com.allabex.game.runetek5.config.material.texture.operation

import kotlin.jvm.JvmField

/**
 * Holds the mini menu background colour that the mini menu format script op sets.
 */
object TextureOpIrregularBricks {
    /**
     * One value shared by every caller; 0 until it is set.
     */
    @JvmField
    var backgroundColor: Int = 0
}
