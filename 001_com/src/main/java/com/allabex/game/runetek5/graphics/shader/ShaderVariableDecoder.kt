package com.allabex.game.runetek5.graphics.shader

/** Represents a shader variable decoder that decodes shader variables from a shader buffer. */
class ShaderVariableDecoder {

    /** Array of mapping indices for the shader variable. */
    @JvmField
    var mappingProgramIndices: IntArray? = null

    /** Array of slot indices for the shader variable. */
    @JvmField
    var mappingSlotIndices: IntArray? = null

    /** Type of shader variable. */
    @JvmField
    var variableType: ShaderVariableType? = null

    /** Type of elements in the array shader variable. */
    @JvmField
    var elementType: ShaderVariableType? = null

    /** Size of the array shader variable. */
    @JvmField
    var arraySize = -1

    /** Name of the primary shader attribute. */
    @JvmField
    var primaryShaderAttributeName: String? = null

    /** Name of the secondary shader attribute. */
    @JvmField
    var secondaryShaderAttributeName: String? = null

    /** Decodes the shader variable from a shader buffer. */
    fun decode(shaderBuffer: ShaderBuffer) {
        val variableTypeEntry = shaderBuffer.entryCount
        // The type index is used directly, so a value outside ShaderVariableType.getAll() throws.
        variableType = ShaderVariableType.getAll()[variableTypeEntry]

        // Only arrays carry an element type and a size; for other types arraySize stays -1.
        if (variableType == ShaderVariableType.ARRAY) {
            val arrayTypeEntry = shaderBuffer.entryCount
            elementType = ShaderVariableType.getAll()[arrayTypeEntry]
            arraySize = shaderBuffer.entryCount
        }

        primaryShaderAttributeName = shaderBuffer.readString()
        secondaryShaderAttributeName = shaderBuffer.readString()

        val attributeIndexCount = shaderBuffer.entryCount
        // Both arrays have the same length and are filled in pairs, as program index then slot
        // index per entry; a count of 0 leaves both empty.
        val mappingProgramIdx = IntArray(attributeIndexCount)
        val mappingSlotIdx = IntArray(attributeIndexCount)

        mappingProgramIndices = mappingProgramIdx
        mappingSlotIndices = mappingSlotIdx

        for (i in 0 until attributeIndexCount) {
            mappingProgramIdx[i] = shaderBuffer.entryCount
            mappingSlotIdx[i] = shaderBuffer.entryCount
        }
    }

}
