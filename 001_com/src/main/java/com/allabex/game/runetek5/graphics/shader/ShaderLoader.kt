package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.graphics.shader.program.impl.NativeShaderMapping

/** Loads and parses shader files. */
class ShaderLoader(data: ByteArray) {

    /** Name of the shader. */
    @JvmField
    var name: String? = null

    /** Primary shader variables. */
    @JvmField
    var primaryShaderVariables: Array<ShaderVariableDecoder>? = null

    /** Secondary shader variables. */
    @JvmField
    var secondaryShaderVariables: Array<ShaderVariableDecoder>? = null

    /** Shader program mappings. */
    @JvmField
    var mappings: Array<NativeShaderMapping>? = null

    /**
     * Decoding runs in the constructor, so a malformed buffer makes construction throw
     * ShaderException.
     */
    init {
        load(data)
    }

    /** Loads shader data from a byte array. */
    @Throws(ShaderException::class)
    fun load(shaderData: ByteArray) {
        val decoder = ShaderBuffer(shaderData)

        /** Read version */
        val version = decoder.entryCount
        // Only format 4 is accepted; any other leading value stops the decoding before anything
        // else is read.
        if (version != 4) throw ShaderException(this)

        /** Read name */
        name = decoder.readString()

        /** Read shader variables */
        val primaryShaderVars = decoder.entryCount
        // All three counts are read before any entry body, because the format stores the counts
        // first and the bodies after them.
        primaryShaderVariables = Array(primaryShaderVars) { ShaderVariableDecoder() }

        val secondaryShaderVars = decoder.entryCount
        secondaryShaderVariables = Array(secondaryShaderVars) { ShaderVariableDecoder() }

        val mappings = decoder.entryCount

        this.mappings = Array(mappings) { NativeShaderMapping() }

        /** Decode shader variables mappings */
        primaryShaderVariables?.forEach { it.decode(decoder) }
        // Bodies are read in the same order as the counts: primary variables, then secondary
        // variables, then mappings.
        secondaryShaderVariables?.forEach { it.decode(decoder) }

        /** Decode mappings */
        this.mappings?.forEach { it.decode(decoder) }
    }

}
