/*
 * Implements an attribute for OpenGL that caches a uniform location for each mapping slot of its
 * ShaderGL, looked up from that slot's linked program.
 */
package com.allabex.game.runetek5.graphics.shader

import prinevio.OpenGL

class ShaderAttributeGL(@JvmField val shaderGl: ShaderGL, shaderDecoder: ShaderVariableDecoder) :
    ShaderAttribute(shaderDecoder) {

    @JvmField
    var uniformLocations: IntArray? = null

    override fun getUniformLocation(slot: Int): Int {
        return this.uniformLocations!![slot]
    }

    fun getActiveUniformLocation(): Int {
        // Reads the shader's current slot; this throws if no slot is active (-1) or no location
        // has been loaded yet.
        return this.uniformLocations!![shaderGl.getOccupyingSlot()]
    }

    override fun loadUniformLocation(activeInSlot: Int): Boolean {
        if (this.uniformLocations == null) {
            // Allocated lazily to the shader's mapping count, so slots can be loaded in any order.
            this.uniformLocations = IntArray(shaderGl.getMappingCount())
        }
        val shaderMapping: ShaderMappingGL = shaderGl.getMapping(activeInSlot) as ShaderMappingGL
        this.uniformLocations!![activeInSlot] = OpenGL.glGetUniformLocation(shaderMapping.programHandle, getPrimaryShaderAttributeName())
        // glGetUniformLocation returns -1 when the name is not an active uniform in that program,
        // which makes this return false.
        return this.uniformLocations!![activeInSlot] != -1
    }
}
