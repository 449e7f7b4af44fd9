/*
 * Bundles the working state that a RasterizerSM draws with. It holds fog, water and depth-range
 * settings, several matrices, and projection buffers with one entry per model vertex. It also
 * keeps seven pairs of ModelSM copies and a face-to-billboard table. Construction builds a
 * RasterizerSM that receives this object. It then fills billboardIdByFace with -1.
 * initializeRasterizer can later swap in a fresh rasterizer.
 */
package com.allabex.game.runetek5.toolkit.safemode

import com.allabex.game.runetek5.graphics.model.ModelSM
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

class ThreadResourceSM(@JvmField val toolkit: SafeModeToolkit) {
    @JvmField var fogEnabled = false
    @JvmField var offsetX = 0f
    @JvmField var centerX = 0f
    @JvmField var offsetY = 0f
    @JvmField var centerY = 0f
    @JvmField var clipWidth = 0
    @JvmField var runnable: Runnable? = null
    @JvmField var rasterizer: RasterizerSM? = null
    @JvmField var fogStartDistance = 0.85f
    /**
     * Evaluated once from the initial fogStartDistance, giving 1 - 0.85 = 0.15. Later writes to
     * fogStartDistance do not update it, so both must be set together.
     */
    @JvmField var fogRange = 1f - fogStartDistance
    @JvmField var fogColor = 0
    @JvmField var lastWaterColor = 0
    @JvmField var hasWaterUpdate = false
    @JvmField var waterAverageHeight = 0
    @JvmField var waterScale = 0
    @JvmField var zbuffering = true
    @JvmField val scratchMatrix44 = Matrix44()
    @JvmField val renderingMatrix43 = Matrix43()
    @JvmField val submeshMatrix43 = Matrix43()
    @JvmField val particleMatrix = Matrix44()
    @JvmField val renderingMatrix = Matrix44()
    /**
     * This array and the next four are sized by ModelSM.maxModelVertices as read at construction,
     * so vertex indices must stay below that value.
     */
    @JvmField val waterRenderHeight = IntArray(ModelSM.maxModelVertices)
    @JvmField val projectedVerticesX = FloatArray(ModelSM.maxModelVertices)
    @JvmField val projectedVerticesY = FloatArray(ModelSM.maxModelVertices)
    @JvmField val projectedVerticesZ = FloatArray(ModelSM.maxModelVertices)
    @JvmField val projectedVerticesZ2 = FloatArray(ModelSM.maxModelVertices)
    @JvmField val matrixX = IntArray(8)
    @JvmField val matrixY = IntArray(8)
    @JvmField val matrixZ = IntArray(8)
    @JvmField val renderCycleByVertex = IntArray(10000)
    @JvmField val renderCycleByDepth = IntArray(10000)
    @JvmField var cachedDepthRangeFar = 1f
    @JvmField var cachedDepthRangeNear = 0f
    @JvmField var inverseDepthRangeFar = 1f
    @JvmField val uvTypes = FloatArray(2)
    /**
     * Fourteen ModelSM objects are created eagerly for every instance of this class, each bound to
     * the same toolkit.
     */
    @JvmField val copyDstModels = Array(7) { ModelSM(toolkit) }
    @JvmField val copySrcModels = Array(7) { ModelSM(toolkit) }
    @JvmField val perspectiveX = FloatArray(64)
    @JvmField val perspectiveY = FloatArray(64)
    @JvmField val perspectiveZNear = FloatArray(64)
    @JvmField val perspectiveZFar = FloatArray(64)
    @JvmField val fogAlphaBuffer = FloatArray(64)
    @JvmField val particleOffsets = FloatArray(3)
    @JvmField val billboardIdByFace = IntArray(ModelSM.maxModelTriangles)

    fun setRunnable(runnable: Runnable) {
        this.runnable = runnable
    }

    /**
     * Replaces the current rasterizer with a new one that is again bound to this object, and drops
     * the old instance.
     */
    fun initializeRasterizer() {
        rasterizer = RasterizerSM(toolkit, this)
    }

    init {
        // This init block follows every property initializer, so all fields and arrays already
        // exist when this object is handed to RasterizerSM.
        rasterizer = RasterizerSM(toolkit, this)
        // -1 marks faces without a billboard
        val maxModelTriangles = ModelSM.maxModelTriangles
        for (index in 0 until maxModelTriangles) {
            billboardIdByFace[index] = -1
        }
    }
}
