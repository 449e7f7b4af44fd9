/*
 * Reserves range consecutive display-list names once, then records lists (newList, endList) and
 * replays them (callList) by offset from that base.
 */
package com.allabex.game.runetek5.toolkit.opengl

import prinevio.OpenGL

class GlListUtils(range: Int) {
    @JvmField
    val reservedRange: Int
    fun callList(offset: Int) {
        OpenGL.glCallList(reservedRange + offset)
    }

    fun newList(offset: Int) {
        OpenGL.glNewList(reservedRange + offset, 4864)
    }

    fun endList() {
        OpenGL.glEndList()
    }

    init {
        this.reservedRange = OpenGL.glGenLists(range)
    }
}
