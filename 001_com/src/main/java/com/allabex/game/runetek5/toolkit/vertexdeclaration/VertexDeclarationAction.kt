/*
 * Describes one vertex attribute: a GL action code, a slot below 16, a component count and a data
 * format. The byte stride follows from the format and the count. Twelve shared instances occupy
 * slots 0 to 11. forType resolves only types 0 to 6.
 */
package com.allabex.game.runetek5.toolkit.vertexdeclaration

import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.utils.BufferUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class VertexDeclarationAction(
    @JvmField val openglAction: Int,
    @JvmField val slot: Int,
    @JvmField val componentCount: Int,
    @JvmField val actionFormatOpengl: GLActionFormat) {
    /**
     * Bytes per vertex for this attribute, computed as bytesPerEntry times componentCount. For
     * example, 3 components at 4 bytes each would give 12.
     */
    @JvmField val pointerOffsetStep: Int = actionFormatOpengl.bytesPerEntry * componentCount

    init {
        // Slots are read back with a mask of 15, so a value of 16 or more would corrupt
        // neighbouring packed slots.
        if (slot >= 16) {
            throw RuntimeException()
        }
    }

    companion object {
        @JvmField val POSITION = VertexDeclarationAction(7, 0, 3, GLActionFormat.FLOAT_32_ARB)
        @JvmField val NORMAL_POINTER_ACTION = VertexDeclarationAction(0, 1, 3, GLActionFormat.FLOAT_32_ARB)
        @JvmField val COLOR = VertexDeclarationAction(10, 2, 4, GLActionFormat.PIXEL_FORMAT)
        @JvmField val TEXCOORD_1F = VertexDeclarationAction(8, 3, 1, GLActionFormat.FLOAT_32_ARB)
        @JvmField val TEXCOORD = VertexDeclarationAction(4, 4, 2, GLActionFormat.FLOAT_32_ARB)
        @JvmField val TEXCOORD_3F = VertexDeclarationAction(9, 5, 3, GLActionFormat.FLOAT_32_ARB)
        @JvmField val TEXCOORD_4F = VertexDeclarationAction(2, 6, 4, GLActionFormat.FLOAT_32_ARB)
        @JvmField val BONE_INDICES = VertexDeclarationAction(1, 7, 4, GLActionFormat.FLOAT_32_ARB)
        @JvmField val GENERIC_4F = VertexDeclarationAction(11, 8, 4, GLActionFormat.FLOAT_32_ARB)
        @JvmField val BONE_WEIGHTS = VertexDeclarationAction(3, 9, 4, GLActionFormat.FLOAT_32_ARB)
        @JvmField val TANGENT = VertexDeclarationAction(5, 10, 3, GLActionFormat.FLOAT_32_ARB)
        @JvmField val BINORMAL = VertexDeclarationAction(6, 11, 3, GLActionFormat.FLOAT_32_ARB)
        /**
         * Derived from the same 16 as the slot limit. VertexDeclarationComponent shifts by this
         * amount times the entry index.
         */
        @JvmField val BITS_PER_SLOT = BufferUtils.ilog(16)

        @JvmStatic
        fun forType(type: Int): VertexDeclarationAction? {
            // For each instance returned here, type equals its slot, so a slot read from a packed
            // component maps back to its own action.
            return when (type) {
                0 -> POSITION
                1 -> NORMAL_POINTER_ACTION
                2 -> COLOR
                3 -> TEXCOORD_1F
                4 -> TEXCOORD
                5 -> TEXCOORD_3F
                6 -> TEXCOORD_4F
                else -> null
            }
        }
    }
}
