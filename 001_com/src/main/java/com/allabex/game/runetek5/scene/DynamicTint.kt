/*
 * Mutable holder of four integer colour fields, each starting at zero.
 */
package com.allabex.game.runetek5.scene

import kotlin.jvm.JvmField

class DynamicTint {
    @JvmField
    var hue: Int = 0
    @JvmField
    var saturation: Int = 0
    @JvmField
    var lightness: Int = 0
    @JvmField
    var opacity: Int = 0
}
