/*
 * Sets up interleaved vertex layouts on a VertexArray. Each method calls setAttribute with a
 * location, component count, type, normalize flag, stride and byte offset. Locations stay fixed
 * across layouts, so a layout that lacks one simply leaves it unset.
 */
package com.allabex.game.runetek5.graphics.modern.core

import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE

object VertexFormats {
    
    /**
     * The default stride is the packed size, 12 + 12 + 8 + 4 = 36 bytes, so offsets 0, 12, 24 and
     * 32 leave no gaps.
     */
    fun setupModelFormat(vao: VertexArray, stride: Int = 36) {
        vao.setAttribute(0, 3, GL_FLOAT, false, stride, 0)
        vao.setAttribute(1, 3, GL_FLOAT, false, stride, 12)
        vao.setAttribute(2, 2, GL_FLOAT, false, stride, 24)
        vao.setAttribute(3, 4, GL_UNSIGNED_BYTE, true, stride, 32)
    }
    
    fun setupSimpleFormat(vao: VertexArray, stride: Int = 24) {
        vao.setAttribute(0, 3, GL_FLOAT, false, stride, 0)
        vao.setAttribute(2, 2, GL_FLOAT, false, stride, 12)
        vao.setAttribute(3, 4, GL_UNSIGNED_BYTE, true, stride, 20)
    }
    
    /**
     * There is no location 2 here, so the four bytes follow two float triples at offset 24, and 24
     * + 4 = 28.
     */
    fun setupGroundFormat(vao: VertexArray, stride: Int = 28) {
        vao.setAttribute(0, 3, GL_FLOAT, false, stride, 0)
        vao.setAttribute(1, 3, GL_FLOAT, false, stride, 12)
        vao.setAttribute(3, 4, GL_UNSIGNED_BYTE, true, stride, 24)
    }
    
    fun setupUIFormat(vao: VertexArray, stride: Int = 20) {
        vao.setAttribute(0, 2, GL_FLOAT, false, stride, 0)
        vao.setAttribute(2, 2, GL_FLOAT, false, stride, 8)
        vao.setAttribute(3, 4, GL_UNSIGNED_BYTE, true, stride, 16)
    }
}
