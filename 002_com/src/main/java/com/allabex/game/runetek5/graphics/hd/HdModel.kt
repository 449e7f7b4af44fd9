package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.scene.HdSceneRenderer
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import java.util.WeakHashMap

/** The HD toolkit's model is the GL model; what the HD scene keeps of it is held beside it here. */
typealias HdModel = ModelGL

/**
 * Per-model scene data, kept outside ModelGL in the weak map below.
 */
private class HdRetained {
    @JvmField var objectId = -1
    @JvmField var batches: BooleanArray? = null
}

// Weak keys, so a model the game drops is not held by the scene bookkeeping.
private val RETAINED = WeakHashMap<ModelGL, HdRetained>()

/** The scene object this model was exported as, or -1. */
var ModelGL.retainedObject: Int
    get() = RETAINED[this]?.objectId ?: -1
    set(value) { RETAINED.getOrPut(this) { HdRetained() }.objectId = value }

/** Which of the model's material batches the scene took, or null. */
var ModelGL.retainedBatches: BooleanArray?
    get() = RETAINED[this]?.batches
    set(value) { RETAINED.getOrPut(this) { HdRetained() }.batches = value }

/**
 * Appends the model to the scene buffers as object [objectId], one batch per run of faces with
 * the same material (as drawMatrixThreaded draws them). False when nothing was taken.
 */
fun ModelGL.exportForScene(renderer: HdSceneRenderer, objectId: Int): Boolean {
    // Uploads first so the buffers read below exist; if any of them is missing, nothing is
    // exported.
    uploadToGpu()
    val elements = elementsBuffer ?: return false
    val positions = vertexBuffer?.buffer ?: return false
    val colours = colorsBuffer?.buffer ?: return false
    val offsets = ArrayList<Int>()
    val materials = ArrayList<Int>()
    var start = 0
    while (start < renderedFaceCount) {
        // With no facesMaterial every face reads -1, so the whole model becomes one batch.
        val material = facesMaterial?.get(start)?.toInt() ?: -1
        var end = start + 1
        // Only consecutive faces merge. For example, materials 5,5,7,5 give batches starting at 0,
        // 2 and 3, with end offset 4.
        while (end < renderedFaceCount && (facesMaterial?.get(end)?.toInt() ?: -1) == material) end++
        offsets.add(start)
        // The mask turns negative values into 0..65535, but a stored -1 stays -1 and means no
        // material.
        materials.add(if (material == -1) -1 else material and 0xffff)
        start = end
    }
    // The closing entry ends the last batch, so offsets always has one more element than
    // materials.
    offsets.add(renderedFaceCount)
    val layers = facesLayer
    val taken = renderer.appendModel(
        objectId, numNormals,
        OpenGlArrayDrawBuffer(positions, GL_FLOAT, 3, 0),
        OpenGlArrayDrawBuffer(colours, GL_UNSIGNED_BYTE, 4, 0),
        normalsBuffer?.buffer?.let { OpenGlArrayDrawBuffer(it, GL_FLOAT, 3, 0) },
        uvBuffer?.buffer?.let { OpenGlArrayDrawBuffer(it, GL_FLOAT, 2, 0) },
        elements, renderedFaceCount, offsets.toIntArray(), materials.toIntArray(),
        if (layers == null) null else IntArray(renderedFaceCount) { layers[it].toInt() },
        facesColor,
    ) ?: return false
    // Recorded only when appendModel took something.
    retainedObject = objectId
    retainedBatches = taken
    return true
}

/** Height of the model's bounds. */
fun ModelGL.hdHeight(): Int {
    calculateBounds()
    // A model with no vertices has height 0, whatever the bounds fields hold.
    return if (numVertices == 0) 0 else boundMaxY - boundMinY
}

/**
 * Finds where a loc model's flame is: x, y, z in [entry] 0..2 and width and height in 4 and 5.
 * Returns 1 when flame-coloured faces (bright, saturated red to yellow) were found, 2 when none
 * were but [flameLike] puts the flame at the top centre of the model, else 0.
 */
fun ModelGL.hdFlamePoint(entry: IntArray, flameLike: Boolean): Int {
    val xs = verticesX ?: return 0
    val ys = verticesY ?: return 0
    val zs = verticesZ ?: return 0
    val colours = facesColor ?: return 0
    // Render vertex -> position, from the per-position runs as the model builds them.
    val position = IntArray(numNormals)
    val runs = triangles
    val slots = vertexNormalIndices
    if (runs != null && slots != null) {
        // runs[p] to runs[p+1] are the slots of position p; a slot value of 0 ends that run early.
        for (p in 0 until minOf(numVertices, runs.size - 1)) {
            for (slot in runs[p] until minOf(runs[p + 1], slots.size)) {
                val vertex = slots[slot] - 1
                if (vertex < 0) break
                // Render vertices at numNormals or above are skipped, and unmapped ones stay at
                // position 0.
                if (vertex < numNormals) position[vertex] = p
            }
        }
    }
    var minX = Int.MAX_VALUE; var minY = Int.MAX_VALUE; var minZ = Int.MAX_VALUE
    var maxX = Int.MIN_VALUE; var maxY = Int.MIN_VALUE; var maxZ = Int.MIN_VALUE
    var found = false
    for (face in 0 until renderedFaceCount) {
        // HSL16: hue in the top 6 bits, saturation in the next 3, lightness in the low 7.
        val hsl = colours[face].toInt() and 0xffff
        val hue = hsl shr 10
        // Keeps hue 0..11, saturation at least 4 and lightness at least 64. For example, 0x0A40
        // gives hue 2, saturation 4 and lightness 64, so it passes.
        if (hue > 11 || (hsl shr 7 and 7) < 4 || (hsl and 127) < 64) continue
        // Face indices are read as unsigned 16-bit values.
        for (vertex in intArrayOf(facesA!![face].toInt() and 0xffff, facesB!![face].toInt() and 0xffff, facesC!![face].toInt() and 0xffff)) {
            val p = position[vertex]
            minX = minOf(minX, xs[p]); maxX = maxOf(maxX, xs[p])
            minY = minOf(minY, ys[p]); maxY = maxOf(maxY, ys[p])
            minZ = minOf(minZ, zs[p]); maxZ = maxOf(maxZ, zs[p])
        }
        found = true
    }
    if (found) {
        entry[0] = (minX + maxX) / 2; entry[1] = (minY + maxY) / 2; entry[2] = (minZ + maxZ) / 2
        // The width is the larger of the two horizontal extents of the flame faces' box.
        entry[4] = maxOf(maxX - minX, maxZ - minZ); entry[5] = maxY - minY
        return 1
    }
    if (!flameLike || numVertices == 0) return 0
    calculateBounds()
    // Y grows downward, so the top of the model is its smallest y.
    entry[0] = (boundMinX + boundMaxX) / 2; entry[1] = boundMinY; entry[2] = (boundMinZ + boundMaxZ) / 2
    // The fallback flame is a quarter of the widest horizontal extent, with zero height; for
    // example, a 400-wide model gives 100.
    entry[4] = maxOf(boundMaxX - boundMinX, boundMaxZ - boundMinZ) / 4; entry[5] = 0
    return 2
}

private const val GL_FLOAT = 5126
private const val GL_UNSIGNED_BYTE = 5121
