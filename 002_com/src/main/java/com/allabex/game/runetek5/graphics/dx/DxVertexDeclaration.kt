package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationAction
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationComponent

import jagdx.IDirect3DVertexDeclaration

/**
 * A Direct3D vertex declaration: component n is read from stream n, its actions packed one after
 * the other. Each element is six ints (stream, offset, type, method, usage, usage index), closed
 * by the end element.
 */
class DxVertexDeclaration(toolkit: D3DToolkit, components: Array<out VertexDeclarationComponent>) :
    VertexDeclaration(arrayOf(*components)) {
    @JvmField
    var vertexDeclaration: IDirect3DVertexDeclaration?

    init {
        val elements = ArrayList<Int>()
        // Counted across all components, so every texture-coordinate action gets its own usage
        // index: 0, 1, 2 and so on.
        var texCoordIndex = 0
        for (stream in components.indices) {
            val component = components[stream]
            // Offsets restart at 0 for each component because each component is read from its own
            // stream.
            var offset = 0
            for (i in 0 until component.getSize()) {
                val action = component.getAction(i)
                // Colours are four packed bytes; every other action is 1 to 4 floats.
                val type = if (action.actionFormatOpengl === GLActionFormat.PIXEL_FORMAT) 4 else action.componentCount - 1
                val usage: Int
                var usageIndex = 0
                when (action) {
                    VertexDeclarationAction.POSITION -> usage = 0
                    VertexDeclarationAction.NORMAL_POINTER_ACTION -> usage = 3
                    VertexDeclarationAction.COLOR -> usage = 10
                    VertexDeclarationAction.BONE_INDICES -> usage = 2
                    VertexDeclarationAction.BONE_WEIGHTS -> usage = 1
                    else -> {
                        usage = 5
                        usageIndex = texCoordIndex++
                    }
                }
                elements.addAll(listOf(stream, offset, type, 0, usage, usageIndex))
                // Moves on by the action's pointerOffsetStep, so the elements of one stream sit
                // back to back.
                offset += action.pointerOffsetStep
            }
        }
        // Stream 0xFF with type 17 is the end element; the device reads elements up to it.
        elements.addAll(listOf(0xFF, 0, 17, 0, 0, 0))
        // Throws if the toolkit has no device yet.
        vertexDeclaration = toolkit.iDirect3DDevice!!.CreateVertexDeclaration(elements.toIntArray())
    }

    /**
     * Releases the native declaration; setting it to null makes a second call do nothing.
     */
    override fun deallocate() {
        vertexDeclaration?.a(9275)
        vertexDeclaration = null
    }
}
