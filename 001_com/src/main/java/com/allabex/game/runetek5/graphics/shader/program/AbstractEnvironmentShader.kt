/*
 * Holds the per-draw inputs of an environment-lit shader program: samplers, vertex and index
 * ranges, fog planes and colours, sun and light colours, point-light arrays, and
 * texture-coordinate and world matrices. The abstract load methods take only a flag, a light count
 * or a matrix, so the other inputs live in these public fields, which callers set directly. The
 * vectors, matrices and arrays are vals, so callers overwrite their contents in place. The
 * specular pair is the only state the base class computes itself, in indentifyMaterialEffect.
 */
package com.allabex.game.runetek5.graphics.shader.program

import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.math.Vector4
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import kotlin.jvm.JvmField

abstract class AbstractEnvironmentShader {
    @JvmField
    var environmentSampler: CubeTextureSampler? = null

    @JvmField
    var textureSampler: NativeTextureSampler? = null

    @JvmField
    var startVertex = 0

    @JvmField
    var vertexCount = 0

    @JvmField
    var startIndex = 0

    @JvmField
    var primitiveCount = 0

    /**
     * Fixed at 16 floats. Since the reference is a val, light data is written into this array
     * rather than replacing it.
     */
    @JvmField
    val pointLightsDiffuseColor: FloatArray

    /**
     * Also fixed at 16 floats and filled in place, matching the size of the diffuse colour array.
     */
    @JvmField
    val pointLightsPosAndRadiusSq: FloatArray

    @JvmField
    val textureCoordinateMatrix: Matrix44

    @JvmField
    val eyePos: Vector3

    @JvmField
    val heightFogPlane: Vector4

    @JvmField
    val heightFogColor: Vector3

    @JvmField
    val distanceFogPlane: Vector4

    @JvmField
    val distanceFogColor: Vector3

    @JvmField
    val sunPosition: Vector3

    @JvmField
    val sunColor: Vector3

    @JvmField
    val antiSunColor: Vector3

    @JvmField
    val lightColor: Vector3

    @JvmField
    val worldMatrix: Matrix44

    @JvmField
    protected val activeToolkit: AbstractNativeToolkit

    /**
     * Stored specular exponent value which is altered when [indentifyMaterialEffect]
     * is called.
     */
    @JvmField
    protected var specularExponent = 0f

    /**
     * Stored specular intensity value which is altered when [indentifyMaterialEffect]
     * is called.
     */
    @JvmField
    protected var specularIntensity = 0f

    /**
     * Allocates every vector, matrix and array once per shader, so no later write needs a null
     * check or a new allocation.
     */
    constructor(activeToolkit: AbstractNativeToolkit) {
        pointLightsDiffuseColor = FloatArray(16)
        pointLightsPosAndRadiusSq = FloatArray(16)
        textureCoordinateMatrix = Matrix44()
        eyePos = Vector3()
        heightFogPlane = Vector4()
        heightFogColor = Vector3()
        distanceFogPlane = Vector4()
        distanceFogColor = Vector3()
        sunPosition = Vector3()
        sunColor = Vector3()
        antiSunColor = Vector3()
        lightColor = Vector3()
        worldMatrix = Matrix44()
        this.activeToolkit = activeToolkit
    }

    abstract fun loadUnlitProgram(ignoreAlpha: Boolean)

    abstract fun loadSpecularPointlight(lightCount: Int)

    abstract fun loadPointlightEnvironmentMapping(lightCount: Int)

    abstract fun loadUnderwaterGround()

    abstract fun loadWorldViewProjection(wvpMatrix: Matrix44)

    abstract fun loadStandartPointlight(lightCount: Int)

    /**
     * Maps effectParam1 to a specular pair: 1 gives exponent 32 and intensity 0.5, 2 gives 4 and
     * 0.65, and 3 gives 2 and 0.8. Any other value, including 0, changes neither field. A material
     * with effectParam1 5 drawn after one with 2 therefore keeps 4.0 and 0.65, and before any
     * match both stay at 0.
     */
    fun indentifyMaterialEffect(material: MaterialType) {
        when (material.effectParam1) {
            1 -> {
                specularExponent = 32.0f
                specularIntensity = 0.5f
            }
            2 -> {
                specularExponent = 4.0f
                specularIntensity = 0.65f
            }
            3 -> {
                specularExponent = 2.0f
                specularIntensity = 0.8f
            }
        }
    }
}
