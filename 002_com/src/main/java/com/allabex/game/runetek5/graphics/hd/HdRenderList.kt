/*
 * Reserves a contiguous block of range display-list names at construction. newList and callList
 * add their offset to the first name, and endList closes the list being compiled.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl

public class HdRenderList {
    private val reservedRange: Int

    constructor(glToolkit: HdToolkit?, range: Int) {
        this.reservedRange = HdGl.glGenLists(range)
    }

    fun endList() {
        HdGl.glEndList()
    }

    fun callList(offset: Int) {
        HdGl.glCallList(reservedRange + offset)
    }

    fun newList(offset: Int) {
        HdGl.glNewList(offset + reservedRange, HdGl.GL_COMPILE)
    }
}
