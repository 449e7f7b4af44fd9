/*
 * Wraps one GL vertex array object, generated when the instance is constructed, so a GL context
 * must be current at that point. The attribute setters describe one attribute and enable it. They
 * take no VAO id, so bind should come before them. Enabled indices are recorded in a set. destroy
 * deletes the VAO only when a context is current. Attributes supplies fixed indices shared with
 * the shaders.
 */
package com.allabex.game.runetek5.graphics.modern.core

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

/**
 * Manages vertex array objects (VAOs).
 */
class VertexArray {
    val id: Int = GLWrapper.genVertexArrays()

    private val enabledAttributes = mutableSetOf<Int>()

    fun bind() {
        GLWrapper.bindVertexArray(id)
    }

    fun unbind() {
        GLWrapper.bindVertexArray(0)
    }

    /**
     * Values are read through the float path. When normalized is true, integer data is scaled into
     * a normalized range.
     */
    fun setAttribute(
        index: Int,
        size: Int,
        type: Int,
        normalized: Boolean,
        stride: Int,
        offset: Long
    ) {
        GLWrapper.vertexAttribPointer(index, size, type, normalized, stride, offset)
        GLWrapper.enableVertexAttribArray(index)
        enabledAttributes.add(index)
    }

    fun setIntegerAttribute(
        index: Int,
        size: Int,
        type: Int,
        stride: Int,
        offset: Long
    ) {
        // The integer path keeps the values as integers in the shader, so no normalization flag
        // applies. This suits indices such as BONE_IDS.
        GLWrapper.vertexAttribIPointer(index, size, type, stride, offset)
        GLWrapper.enableVertexAttribArray(index)
        enabledAttributes.add(index)
    }

    fun disableAttribute(index: Int) {
        GLWrapper.disableVertexAttribArray(index)
        enabledAttributes.remove(index)
    }

    fun destroy() {
        // Uses the same context check as ShaderProgram.destroy. Without a current context the VAO
        // id is left undeleted.
        val hasContext = try {
            org.lwjgl.opengl.GL.getCapabilities() != null
        } catch (_: IllegalStateException) {
            false
        }

        if (hasContext) {
            GLWrapper.deleteVertexArrays(id)
        }
    }

    companion object {
        /**
         * Standard vertex attribute indices used across shaders.
         */
        object Attributes {
            const val POSITION = 0
            const val NORMAL = 1
            const val TEXCOORD = 2
            const val COLOR = 3
            const val TANGENT = 4
            const val BONE_IDS = 5
            const val BONE_WEIGHTS = 6
        }
    }
}
