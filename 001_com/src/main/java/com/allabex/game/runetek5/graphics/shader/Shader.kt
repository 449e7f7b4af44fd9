/*
 * Turns a ShaderLoader into a usable effect. It keeps two attribute builders, one for the primary
 * variable list and one for the secondary list, plus an array of ShaderMapping objects, one for
 * each mapping in the loader. The constructor runs the subclass's decode on every variable and
 * loadMapping on every mapping, so those overrides execute before any subclass field initialiser.
 * Callers find a mapping with getShaderMapping or createSingleMapping. Every uniform, matrix and
 * sampler setter then forwards to shaderMapping[occupyingSlot]. This class only ever sets
 * occupyingSlot to -1, so those setters throw ArrayIndexOutOfBoundsException until something sets
 * a valid slot.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.graphics.shader.program.impl.NativeShaderMapping
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.math.Vector4
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

abstract class Shader protected constructor(toolkit: AbstractNativeToolkit, shaderLoader: ShaderLoader) {

    /**
     * Index into shaderMapping of the active mapping; a negative value means none, and
     * getActiveMapping then returns null.
     */
    @JvmField
    protected var occupyingSlot: Int = -1
    @JvmField
    val shaderName: String = shaderLoader.name!!
    @JvmField
    val primaryShaderVariableCount: Int
    @JvmField
    val primaryShaderBuilder: ProgramBuilder
    @JvmField
    val secondaryShaderVariableCount: Int
    @JvmField
    val secondaryShaderBuilder: ProgramBuilder

    abstract fun loadProgram(mapping: ShaderMapping): Boolean

    @JvmField
    val shaderMapping: Array<ShaderMapping>

    fun getMappingCount(): Int {
        return this.shaderMapping.size
    }

    @Throws(MappedShaderCreationException::class)
    fun getShaderMapping(requestedMapping: String): ShaderMapping {
        val mappings = shaderMapping
        val length = mappings.size
        for (i in 0 until length) {
            val mapping = mappings[i]
            val mappingName = mapping.getShaderName()
            if (mappingName != null && mappingName == requestedMapping) {
                if (!mapping.createShaders()) {
                    throw MappedShaderCreationException(requestedMapping)
                }
                return mapping
            }
        }
        throw MappedShaderCreationException(requestedMapping)
    }

    fun getMapping(slot: Int): ShaderMapping {
        return this.shaderMapping[slot]
    }

    /**
     * Compares by identity, not equals, so an equal but distinct mapping gives -1.
     */
    fun getMappingSlot(mapping: ShaderMapping): Int {
        val mappingLength = shaderMapping.size
        for (i in 0 until mappingLength) {
            if (shaderMapping[i] === mapping) {
                return i
            }
        }
        return -1
    }

    /**
     * Returns the first mapping, in slot order, whose createShaders succeeds. It returns null when
     * the array is empty or every mapping fails.
     */
    fun createSingleMapping(): ShaderMapping? {
        val mappings = shaderMapping
        val length = mappings.size
        for (i in 0 until length) {
            val mapping = mappings[i]
            if (mapping.createShaders()) return mapping
        }
        return null
    }

    fun getActiveMapping(): ShaderMapping? {
        return if (this.occupyingSlot < 0) null else this.shaderMapping[occupyingSlot]
    }

    abstract fun loadMapping(toolkit: AbstractNativeToolkit, mapping: NativeShaderMapping): ShaderMapping

    /**
     * Calls the abstract decode and loadMapping from inside the constructor, so overrides must not
     * rely on their own subclass state being initialised yet.
     */
    init {
        val primaryShaderVariables = shaderLoader.primaryShaderVariables!!
        this.primaryShaderVariableCount = primaryShaderVariables.size
        // The builder's capacity equals the variable count and attribute i is added at index i, so
        // getShaderAttribute(i) returns the decoded i-th primary variable.
        this.primaryShaderBuilder = ProgramBuilder(primaryShaderVariableCount, attributeHandler)
        for (i in 0 until primaryShaderVariableCount) {
            val primaryShaderAttributeName = primaryShaderVariables[i].primaryShaderAttributeName!!
            this.primaryShaderBuilder.addAttribute(i, primaryShaderAttributeName, this.decode(primaryShaderVariables[i]))
        }
        val secondaryShaderVariables = shaderLoader.secondaryShaderVariables!!
        this.secondaryShaderVariableCount = secondaryShaderVariables.size
        this.secondaryShaderBuilder = ProgramBuilder(secondaryShaderVariableCount, attributeHandler)
        for (i in 0 until secondaryShaderVariableCount) {
            // Secondary attributes are also keyed by each variable's primaryShaderAttributeName,
            // which is the name loadAttribute later looks up.
            val primaryShaderAttributeName = secondaryShaderVariables[i].primaryShaderAttributeName!!
            this.secondaryShaderBuilder.addAttribute(i, primaryShaderAttributeName, this.decode(secondaryShaderVariables[i]))
        }
        this.shaderMapping = Array(shaderLoader.mappings!!.size) {
            loadMapping(toolkit, shaderLoader.mappings!![it])
        }
    }

    abstract fun setActiveMapping()

    abstract fun decode(decoder: ShaderVariableDecoder): ShaderAttribute

    /**
     * Like every per-mapping setter below, this writes only to the mapping at occupyingSlot and
     * leaves the other mappings' state unchanged.
     */
    fun unform2f(attribute: ShaderAttribute, x: Float, y: Float) {
        this.shaderMapping[this.occupyingSlot].unform2f(attribute, x, y)
    }

    fun uniform1f(attribute: ShaderAttribute, value: Float) {
        this.shaderMapping[this.occupyingSlot].uniform1f(attribute, value)
    }

    fun uniform3f(attribute: ShaderAttribute, x: Float, y: Float, z: Float) {
        this.shaderMapping[occupyingSlot].uniform3f(attribute, x, y, z)
    }

    /**
     * Passes four components through; the ARGB overload further down calls this with r, g, b, a in
     * that order.
     */
    fun loadRgbaColorAttribute(attribute: ShaderAttribute, x: Float, y: Float, z: Float, time: Float) {
        this.shaderMapping[occupyingSlot].addPreloadedPositionAttribute(attribute, x, y, z, time)
    }

    fun uniform3f(attribute: ShaderAttribute, vector: Vector3) {
        this.shaderMapping[occupyingSlot].uniform3f(attribute, vector.x, vector.y, vector.z)
    }

    fun loadTextureMatrix(attribute: ShaderAttribute, matrix: Matrix44) {
        this.shaderMapping[occupyingSlot].uniform2fv(attribute, matrix)
    }

    fun loadMatrix(attribute: ShaderAttribute, matrix: Matrix44) {
        this.shaderMapping[occupyingSlot].uniform4fv(attribute, matrix)
    }

    fun load3f(location: Int, x: Float, y: Float, z: Float) {
        this.shaderMapping[occupyingSlot].addPositionAttribute3f(location, x, y, z)
    }

    fun loadTextureSampler(attribute: ShaderAttribute, slot: Int, sampler: TextureSampler) {
        this.shaderMapping[occupyingSlot].loadTextureSampler(attribute, slot, sampler)
    }

    fun loadVector3f(location: Int, vector: Vector3) {
        this.shaderMapping[occupyingSlot].addPositionAttribute3f(location, vector.x, vector.y, vector.z)
    }

    abstract fun isActiveMapping(): Boolean

    fun uploadDynamicUniform4fv(location: Int, values: FloatArray, count: Int) {
        this.shaderMapping[occupyingSlot].addPositionAttributeDynamic(location, values, count)
    }

    fun setWorldMatrix(location: Int, matrix: Matrix44) {
        this.shaderMapping[occupyingSlot].uniform3fSavedSize12(location, matrix)
    }

    fun setTextureCoordinateMatrix(location: Int, matrix: Matrix44) {
        this.shaderMapping[occupyingSlot].uniform3fSavedSize8(location, matrix)
    }

    fun setWorldViewProjectionMatrix(location: Int, matrix: Matrix44) {
        this.shaderMapping[occupyingSlot].uniform3fSavedSize16(location, matrix)
    }

    fun setDiffuseSampler(location: Int, slot: Int, sampler: TextureSampler) {
        this.shaderMapping[occupyingSlot].initializeTextureSampler(location, slot, sampler)
    }

    fun getSecondaryShaderVariableCount(): Int {
        return this.secondaryShaderVariableCount
    }

    fun loadAttribute(attributeName: String): ShaderAttribute {
        // A null lookup result fails this non-null cast with a runtime exception rather than
        // raising ShaderAttributeLoadingException as getAttribute does.
        return this.secondaryShaderBuilder.loadAttribute(attributeName) as ShaderAttribute
    }

    fun getPrimaryShaderVariableCount(): Int {
        return this.primaryShaderVariableCount
    }

    open fun dispose() { }

    abstract fun reset()

    /**
     * The count passed down is the whole array length, so every value in the array is uploaded.
     */
    fun uploadUniform4fv(attribute: ShaderAttribute, values: FloatArray) {

        this.shaderMapping[occupyingSlot].uniform4fv(attribute, values, values.size)
    }

    fun insertAttribute(attribute: ShaderAttribute, vector: Vector4) {
        this.shaderMapping[occupyingSlot].addPreloadedPositionAttribute(attribute, vector.x, vector.y, vector.z, vector.w)
    }

    @Throws(ShaderAttributeLoadingException::class)
    fun getAttribute(attributeName: String): ShaderAttribute {
        // A missing name gives null from the builder, which is turned into a checked
        // ShaderAttributeLoadingException carrying that name.
        return this.primaryShaderBuilder.loadAttribute(attributeName) as ShaderAttribute?
            ?: throw ShaderAttributeLoadingException(attributeName)
    }

    // Unpacks a packed ARGB colour into normalised r, g, b, a components.
    fun loadRgbaColorAttribute(attribute: ShaderAttribute, argb: Int) {
        // Each channel is shifted down and masked to 0..255; the mask also strips sign extension
        // from shr on negative values. For 0x80FF4000 this gives r=1.0, g=64/255≈0.251, b=0.0 and
        // a=128/255≈0.502.
        val r = (argb shr 16 and 0xff).toFloat() / 255.0f
        val g = (argb shr 8 and 0xff).toFloat() / 255.0f
        val b = (argb and 0xff).toFloat() / 255.0f
        val a = (argb shr 24 and 0xff).toFloat() / 255.0f
        this.loadRgbaColorAttribute(attribute, r, g, b, a)
    }

    fun getSecondaryAttribute(index: Int): ShaderAttribute {
        return this.secondaryShaderBuilder.getAttribute(index) as ShaderAttribute
    }

    fun getOccupyingSlot() = this.occupyingSlot

    fun getShaderName(): String {
        return this.shaderName
    }

    fun getShaderAttribute(index: Int): ShaderAttribute {
        return this.primaryShaderBuilder.getAttribute(index) as ShaderAttribute
    }

    fun load4f(location: Int, x: Float, y: Float, z: Float, w: Float) {
        this.shaderMapping[occupyingSlot].addPositionAttribute4f(location, x, y, z, w)
    }

    companion object {
        @JvmField
        val attributeHandler: IProgramAttributeHandler = ProgramAttributeHandler()
    }
}
