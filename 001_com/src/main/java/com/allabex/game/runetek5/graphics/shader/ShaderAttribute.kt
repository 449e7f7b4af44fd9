/*
 * Holds one shader variable's metadata, copied from a ShaderVariableDecoder when the attribute is
 * built, and leaves per-slot uniform location lookup to subclasses.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.toolkit.opengl.effect.ProgramAttribute

abstract class ShaderAttribute protected constructor(decoder: ShaderVariableDecoder) : ProgramAttribute() {
    @JvmField
    val variableType: ShaderVariableType = decoder.variableType!!
    @JvmField
    val primaryShaderAttributeName: String = decoder.primaryShaderAttributeName!!
    @JvmField
    val secondaryShaderAttributeName: String? = decoder.secondaryShaderAttributeName
    @JvmField
    val arraySize: Int = decoder.arraySize
    @JvmField
    val elementType: ShaderVariableType = decoder.elementType!!

    abstract fun loadUniformLocation(activeInSlot: Int): Boolean
    abstract fun getUniformLocation(slot: Int): Int

    protected fun getPrimaryShaderAttributeName(): String {
        return this.primaryShaderAttributeName
    }

    fun getVariableType(): ShaderVariableType {
        return this.variableType
    }

    fun getElementType(): ShaderVariableType {
        return this.elementType
    }

    fun getArraySize(): Int {
        // The array size is exposed only for ARRAY variables; any other type throws
        // IllegalShaderArgumentException.
        if (this.variableType != ShaderVariableType.ARRAY) throw IllegalShaderArgumentException()
        return this.arraySize
    }

    override fun toString(): String {
        // The result looks like "<type> <primary>", with " : <secondary>" added only when the
        // secondary name is non-null and non-empty.
        var string: String = this.variableType.toString() + " " + primaryShaderAttributeName
        if (this.secondaryShaderAttributeName != null
            && this.secondaryShaderAttributeName.isNotEmpty()
        ) string = "$string : $secondaryShaderAttributeName"
        return string
    }
}
