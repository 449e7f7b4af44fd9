package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.ShaderBuffer
import com.allabex.game.runetek5.graphics.shader.ShaderVariable

/**
 * One program of a shader file: its name and, per stage, the shader source to use and the
 * `#define` variables to put before it. A stage without a shader name is absent.
 *
 * Layout, in the shader file's entry and string encoding: mapping name; vertex shader name, its
 * variable count and variables; fragment shader name, its variable count and variables.
 */
class NativeShaderMapping {
    @JvmField
    var mappingName: String? = null

    @JvmField
    var vertexShaderName: String? = null

    @JvmField
    var vertexShaderVariables: Array<ShaderVariable?>? = null

    @JvmField
    var fragmentShaderName: String? = null

    @JvmField
    var fragmentShaderVariables: Array<ShaderVariable?>? = null

    fun decode(buffer: ShaderBuffer) {
        // The five reads must stay in this order: each one continues where the previous left the
        // buffer.
        mappingName = buffer.readString()
        vertexShaderName = buffer.readString()
        vertexShaderVariables = readVariables(buffer)
        fragmentShaderName = buffer.readString()
        fragmentShaderVariables = readVariables(buffer)
    }

    private fun readVariables(buffer: ShaderBuffer): Array<ShaderVariable?> {
        // Every entry is decoded, so a count of 0 gives an empty array, never null, and no slot is
        // left null.
        val count = buffer.entryCount
        return Array(count) { ShaderVariable().also { it.decode(buffer) } }
    }
}
