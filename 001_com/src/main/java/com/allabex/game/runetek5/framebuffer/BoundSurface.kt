/*
 * A binding that reports the width and height it uses.
 */
package com.allabex.game.runetek5.framebuffer

import com.allabex.game.runetek5.toolkit.companion.Binding

interface BoundSurface : Binding {

    fun getUseWidth(): Int

    fun getUseHeight(): Int

}
