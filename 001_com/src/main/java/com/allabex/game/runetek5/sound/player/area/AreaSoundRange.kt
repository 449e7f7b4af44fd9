/*
 * Holds position x, z with near and far distances; range is far minus near.
 */
package com.allabex.game.runetek5.sound.player.area

import kotlin.jvm.JvmField

public class AreaSoundRange(
    @JvmField public val x: Int,
    @JvmField public val z: Int,
    @JvmField public val near: Int,
    @JvmField public val far: Int
) {
    @JvmField
    public val range: Int = far - near
}
