package com.allabex.game.runetek5.graphics.shader

/** Represents a variable within a shader program. */
class ShaderVariable {

    /** The name of the variable in the program. */
    @JvmField
    var programVariableName: String? = null

    /** The value of the variable in the program. */
    @JvmField
    var programVariableValue: String? = null

    /** Decodes the shader variable from a shader buffer. */
    fun decode(shaderDecoder: ShaderBuffer) {
        // The name is read first and then the value, so this order must match the stream layout.
        programVariableName = shaderDecoder.readString()
        programVariableValue = shaderDecoder.readString()
    }

}
