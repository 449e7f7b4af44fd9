/*
 * Keeps a mesh as integer arrays, lights each face corner into an HSL colour, and draws or
 * hit-tests the faces by projecting vertices through a model matrix and then the toolkit's floor
 * matrix. The constructor copies the mesh, builds the label lists, computes summed vertex normals
 * and then the corner colours. Every method here that changes geometry, colour, ambient or
 * contrast ends by relighting, so faceColorA/B/C match the current state. Animation frames run
 * through transformVertices, whose origin fields are shared state: a type 0 step sets them, and
 * later rotate and scale steps read them. Drawing uses the calling thread's buffers and records
 * the drawn faces in triangles.
 */
package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.entity.BoundingBoxPolygon
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.math.sqrt

/**
 * Model of the software toolkit: integer vertex positions, triangles with an HSL colour and alpha
 * each, lit per vertex into three HSL colours per face, drawn by the calling thread's rasterizer
 * after projecting through the toolkit's floor matrix. Vertices are grouped by animation label
 * (vertexLabels) so frames can move them.
 */
class ModelSM(@JvmField val toolkit: SafeModeToolkit) : MeshModel(toolkit) {
    /** Face index of each triangle drawn last frame, renderedFaceCount of them. */
    @JvmField var triangles: IntArray? = null
    /** Vertex normal of each vertex (the vertices themselves here, one normal each). */
    @JvmField var vertexNormalIndices: IntArray? = null
    /**
     * Per vertex, the sum of the unnormalised cross-product normals of every face that uses it.
     * These are written by calculateNormals or blended by the two-model applyShading. Mirror sets
     * normalsX to null so the next shading pass rebuilds all four arrays.
     */
    @JvmField var normalsX: IntArray? = null
    @JvmField var normalsY: IntArray? = null
    @JvmField var normalsZ: IntArray? = null
    /**
     * Not a length: this is the number of face normals summed into each vertex normal. lightAt
     * divides by it to get an average, so a vertex shared by three faces holds 3 here.
     */
    @JvmField var normalMagnitudes: IntArray? = null
    /**
     * Lit HSL colour of each face's A corner, written by applyShading. Drawing maps it to RGB
     * through the HSL table when that table exists.
     */
    @JvmField var faceColorA: IntArray? = null
    @JvmField var faceColorB: IntArray? = null
    @JvmField var faceColorC: IntArray? = null
    /**
     * For each label, the indices of the vertices in it, in ascending order. The list is null when
     * the mesh had no vertex groups, which makes startAnimation return false.
     */
    @JvmField var vertexLabels: Array<IntArray>? = null
    /**
     * Face lists per label in the same layout. Only transform type 5 (alpha) reads them.
     */
    @JvmField var faceLabels: Array<IntArray>? = null

    @JvmField var preferenceMask = 0

    // Origin of the current animation transforms
    private var originX = 0
    private var originY = 0
    private var originZ = 0

    constructor(toolkit: SafeModeToolkit, mesh: Mesh, modelFunctionMask: Int, preferenceMask: Int, modelAmbient: Int, modelContrast: Int) : this(toolkit) {
        this.modelFunctionMask = modelFunctionMask
        this.preferenceMask = preferenceMask
        this.modelAmbient = modelAmbient
        this.modelContrast = modelContrast
        numVertices = mesh.numVertices
        numFaces = mesh.numFaces
        maxDepth = mesh.maxDepth
        // copyOf(numVertices) gives the model its own arrays: editing them leaves the mesh
        // untouched. An array shorter than the count is padded with zeros. The required arrays use
        // !!, so a mesh without vertices, faces or colours throws here. Optional arrays stay null.
        verticesX = mesh.verticesX!!.copyOf(numVertices)
        verticesY = mesh.verticesY!!.copyOf(numVertices)
        verticesZ = mesh.verticesZ!!.copyOf(numVertices)
        facesA = mesh.facesA!!.copyOf(numFaces)
        facesB = mesh.facesB!!.copyOf(numFaces)
        facesC = mesh.facesC!!.copyOf(numFaces)
        facesColor = mesh.facesColor!!.copyOf(numFaces)
        facesAlpha = mesh.facesAlpha?.copyOf(numFaces)
        facesMaterial = mesh.facesMaterial?.copyOf(numFaces)
        faceRenderType = mesh.faceRenderType?.copyOf(numFaces)
        facesLayer = mesh.facesLayer?.copyOf(numFaces)
        verticesSubmeshes = mesh.verticesSubmeshes?.copyOf(numVertices)
        vertexLabels = groupLabels(mesh.vertexGroups, numVertices)
        faceLabels = groupLabels(mesh.faceGroups, numFaces)
        triangles = IntArray(numFaces)
        // Identity map: vertex i uses normal i, which is why numNormals equals numVertices.
        vertexNormalIndices = IntArray(numVertices) { it }
        numNormals = numVertices
        // Normals must exist before lighting. applyShading would build them itself when normalsX
        // is null, so this call only makes the order explicit.
        calculateNormals()
        applyShading(modelFunctionMask)
    }

    /** Turns a group per element into the list of elements of each group. */
    private fun groupLabels(groups: IntArray?, count: Int): Array<IntArray>? {
        // No groups gives no labels, and then animation steps of that kind do nothing.
        if (groups == null) {
            return null
        }
        // Starting at -1 means that no entries, or only negative ones, give an empty array rather
        // than a single empty group.
        var maxGroup = -1
        for (index in 0 until count) {
            if (groups[index] > maxGroup) maxGroup = groups[index]
        }
        val sizes = IntArray(maxGroup + 1)
        for (index in 0 until count) {
            // Negative group numbers mark elements in no group and are skipped in both passes.
            if (groups[index] >= 0) sizes[groups[index]]++
        }
        val labels = Array(maxGroup + 1) { IntArray(sizes[it]) }
        // sizes is reused as a fill cursor per group. Example: groups [1, 0, 1] count sizes [1, 2]
        // and fill labels [[1], [0, 2]].
        java.util.Arrays.fill(sizes, 0)
        for (index in 0 until count) {
            val group = groups[index]
            if (group >= 0) labels[group][sizes[group]++] = index
        }
        return labels
    }

    /** Per-vertex normals summed from the unnormalised face normals around each vertex. */
    fun calculateNormals() {
        val nx = IntArray(numVertices)
        val ny = IntArray(numVertices)
        val nz = IntArray(numVertices)
        val magnitudes = IntArray(numVertices)
        val normal = IntArray(3)
        for (face in 0 until numFaces) {
            // Face indices are stored as shorts. Masking with 0xffff reads them unsigned, so
            // indices up to 65535 work.
            val a = facesA!![face].toInt() and 0xffff
            val b = facesB!![face].toInt() and 0xffff
            val c = facesC!![face].toInt() and 0xffff
            // normal is one scratch array reused for every face. All three corners of a face add
            // the same values.
            faceNormal(a, b, c, normal)
            for (vertex in intArrayOf(a, b, c)) {
                nx[vertex] += normal[0]
                ny[vertex] += normal[1]
                nz[vertex] += normal[2]
                // A vertex listed twice in one face is counted twice, in both the sums and the
                // count.
                magnitudes[vertex]++
            }
        }
        normalsX = nx
        normalsY = ny
        normalsZ = nz
        normalMagnitudes = magnitudes
    }

    /**
     * Lights every face corner: the lightness of the face colour is scaled by the modelAmbient level
     * plus the light falling on the vertex normal (weighted by modelContrast). Render type 1 faces are
     * lit flat by their face normal.
     */
    override fun applyShading(modelFunctionMask: Int) {
        // Only normalsX is checked. Mirror clears just that field to force a rebuild of all the
        // normal arrays.
        if (normalsX == null) {
            calculateNormals()
        }
        val colorsA = IntArray(numFaces)
        val colorsB = IntArray(numFaces)
        val colorsC = IntArray(numFaces)
        val lightX = toolkit.lightX
        val lightY = toolkit.lightY
        val lightZ = toolkit.lightZ
        // Length of the light vector, computed in Long so the squares cannot overflow Int. It is
        // kept at least 1 so lightAt never divides by zero. Example: light (3, 4, 0) gives 5.
        val lightLength = maxOf(1, sqrt((lightX.toLong() * lightX + lightY.toLong() * lightY + lightZ.toLong() * lightZ).toDouble()).toInt())
        // baseLight is the lightness a face gets with its normal at right angles to the light.
        // directional scales how much the normal's alignment adds or removes.
        val baseLight = 64 + modelAmbient
        val directional = 768 + modelContrast
        for (face in 0 until numFaces) {
            val hsl = facesColor!![face].toInt() and 0xffff
            val a = facesA!![face].toInt() and 0xffff
            val b = facesB!![face].toInt() and 0xffff
            val c = facesC!![face].toInt() and 0xffff
            // Faces whose render type has bit 1 set are lit flat. The face's own cross-product
            // normal is used with a count of 1, and all three corners get one colour.
            if (faceRenderType != null && faceRenderType!![face].toInt() and 1 == 1) {
                val light = lightAt(faceNormalX(a, b, c), faceNormalY(a, b, c), faceNormalZ(a, b, c), 1, lightX, lightY, lightZ, lightLength, baseLight, directional)
                val color = ColorUtil.repackHsl(hsl, light)
                colorsA[face] = color
                colorsB[face] = color
                colorsC[face] = color
            } else {
                colorsA[face] = ColorUtil.repackHsl(hsl, vertexLight(a, lightX, lightY, lightZ, lightLength, baseLight, directional))
                colorsB[face] = ColorUtil.repackHsl(hsl, vertexLight(b, lightX, lightY, lightZ, lightLength, baseLight, directional))
                colorsC[face] = ColorUtil.repackHsl(hsl, vertexLight(c, lightX, lightY, lightZ, lightLength, baseLight, directional))
            }
        }
        faceColorA = colorsA
        faceColorB = colorsB
        faceColorC = colorsC
        // The mask is ORed in, so the relighting calls that pass 0 keep every flag already set.
        this.modelFunctionMask = this.modelFunctionMask or modelFunctionMask
    }

    private fun vertexLight(vertex: Int, lightX: Int, lightY: Int, lightZ: Int, lightLength: Int, baseLight: Int, directional: Int): Int =
        lightAt(normalsX!![vertex], normalsY!![vertex], normalsZ!![vertex], normalMagnitudes!![vertex], lightX, lightY, lightZ, lightLength, baseLight, directional)

    /** A lightness factor out of 128 (as repackHsl takes it) for a normal summed from magnitude faces. */
    private fun lightAt(nx: Int, ny: Int, nz: Int, magnitude: Int, lightX: Int, lightY: Int, lightZ: Int, lightLength: Int, baseLight: Int, directional: Int): Int {
        val count = maxOf(1, magnitude)
        // Averages the summed normal (divides by count) and projects it onto the unit light
        // direction. The normals are unnormalised cross products, so larger faces give larger dot
        // values.
        val dot = ((nx.toLong() * lightX + ny.toLong() * lightY + nz.toLong() * lightZ) / (lightLength.toLong() * count)).toInt()
        // Worked example with ambient 0 and contrast 0, so baseLight is 64 and directional is 768.
        // A dot of 0 gives 64. A dot of 1024 gives 64 + 384 = 448, clamped to 126. A dot of -100
        // gives 64 - 37 = 27, because integer division truncates toward zero.
        val light = baseLight + dot * directional / (256 * 8)
        return light.coerceIn(2, 126)
    }

    /**
     * X component of (b - a) × (c - a). Together with faceNormalY and faceNormalZ this is the
     * unnormalised face normal. Its direction follows the winding a, b, c.
     */
    private fun faceNormalX(a: Int, b: Int, c: Int): Int =
        (verticesY!![b] - verticesY!![a]) * (verticesZ!![c] - verticesZ!![a]) - (verticesY!![c] - verticesY!![a]) * (verticesZ!![b] - verticesZ!![a])

    private fun faceNormalY(a: Int, b: Int, c: Int): Int =
        (verticesZ!![b] - verticesZ!![a]) * (verticesX!![c] - verticesX!![a]) - (verticesZ!![c] - verticesZ!![a]) * (verticesX!![b] - verticesX!![a])

    private fun faceNormalZ(a: Int, b: Int, c: Int): Int =
        (verticesX!![b] - verticesX!![a]) * (verticesY!![c] - verticesY!![a]) - (verticesX!![c] - verticesX!![a]) * (verticesY!![b] - verticesY!![a])

    /** The software model lives in Java arrays only; uploading means getting its bounds ready. */
    override fun uploadToGpu() {
        // Nothing is uploaded. Bounds are computed so that later bound queries have current
        // values.
        calculateBounds()
    }

    /** Projects one model-space vertex through matrix and the floor matrix; false when behind the camera. */
    override fun project(matrix: Matrix43, x: Float, y: Float, z: Float, out: FloatArray): Boolean {
        // Model space to world space through the 4x3 matrix: rotation terms plus the D translation
        // column.
        val wx = matrix.xA * x + matrix.xB * y + matrix.xC * z + matrix.xD
        val wy = matrix.yA * x + matrix.yB * y + matrix.yC * z + matrix.yD
        val wz = matrix.zA * x + matrix.zB * y + matrix.zC * z + matrix.zD
        // The floor matrix is read column-major: indices 3, 7, 11 and 15 form the row that gives
        // w. The !! throws when the toolkit has no floor matrix.
        val m = toolkit.floorMatrix!!.elements
        val w = m[15] + m[3] * wx + m[7] * wy + m[11] * wz
        // A point on or behind the camera plane cannot be divided by w. out is left unchanged and
        // the caller must treat the vertex as unprojected.
        if (w <= 0f) {
            return false
        }
        // Maps normalised device x to pixels. Example: ndc 0.5 with halfWidth 400 and origin 400
        // gives pixel 600.
        out[0] = toolkit.viewportOriginX + toolkit.halfWidth * (m[12] + m[0] * wx + m[4] * wy + m[8] * wz) / w
        out[1] = toolkit.viewportOriginY + toolkit.halfHeight * (m[13] + m[1] * wx + m[5] * wy + m[9] * wz) / w
        // Remaps depth from the -1..1 range to 0..1. drawMatrixThreaded treats a negative result
        // as not visible.
        out[2] = 0.5f + 0.5f * (m[14] + m[2] * wx + m[6] * wy + m[10] * wz) / w
        return true
    }

    /** True when screen point (camX, camY) lies on one of the faces drawn through modelMatrix. */
    override fun calculateProjection(camX: Int, camY: Int, modelMatrix: Matrix43, notRendered: Boolean, sizeShift: Int): Boolean {
        val xs = FloatArray(numVertices)
        val ys = FloatArray(numVertices)
        val visible = BooleanArray(numVertices)
        projectVertices(modelMatrix, xs, ys, visible)
        // Tests the centre of the pixel rather than its corner.
        val px = camX + 0.5f
        val py = camY + 0.5f
        // Extra tolerance passed to covers. sizeShift 0 gives 0, and sizeShift 2 gives 3.
        val slack = (1 shl sizeShift).toFloat() - 1f
        for (face in 0 until numFaces) {
            if (hidden(face)) continue
            val a = facesA!![face].toInt() and 0xffff
            val b = facesB!![face].toInt() and 0xffff
            val c = facesC!![face].toInt() and 0xffff
            // A face counts only when all three corners projected. The first face that covers the
            // point ends the search.
            if (visible[a] && visible[b] && visible[c] && covers(xs, ys, a, b, c, px, py, slack)) return true
        }
        return false
    }

    /** The visible faces whose three corners are in front of the camera, as screen triangles. */
    override fun projectFaces(modelMatrix: Matrix43, faces: FaceBuffer): Boolean {
        // This is the only false result. With a floor matrix the result is true even when no face
        // was added.
        if (toolkit.floorMatrix == null) return false
        val xs = FloatArray(numVertices)
        val ys = FloatArray(numVertices)
        val visible = BooleanArray(numVertices)
        projectVertices(modelMatrix, xs, ys, visible)
        for (face in 0 until numFaces) {
            if (hidden(face)) continue
            val a = facesA!![face].toInt() and 0xffff
            val b = facesB!![face].toInt() and 0xffff
            val c = facesC!![face].toInt() and 0xffff
            if (visible[a] && visible[b] && visible[c]) {
                // Screen coordinates are truncated toward zero to whole pixels.
                faces.add(xs[a].toInt(), ys[a].toInt(), xs[b].toInt(), ys[b].toInt(), xs[c].toInt(), ys[c].toInt())
            }
        }
        return true
    }

    private fun hidden(face: Int): Boolean {
        val renderType = faceRenderType
        // Render type 2 faces are never drawn, picked or listed.
        if (renderType != null && renderType[face].toInt() == 2) {
            return true
        }
        val alpha = facesAlpha
        // Faces with alpha byte 255 are skipped the same way. Other alpha values are drawn with
        // that blending alpha.
        return alpha != null && alpha[face].toInt() and 0xff == 255
    }

    /**
     * Draws the model through projectionMatrix with the calling thread's rasterizer, depth-tested;
     * a bounding box given is filled with the screen line from the model's base to its top and
     * its screen radius.
     */
    override fun drawMatrixThreaded(projectionMatrix: Matrix43, boundingBox: BoundingBoxPolygon?, rasterizerFunctionMask: Int) {
        // Without a thread resource, rasterizer or colour buffer, nothing is drawn. triangles and
        // renderedFaceCount are then left from the last draw.
        val thread = toolkit.getThreadResource(Thread.currentThread()) ?: return
        val rasterizer = thread.rasterizer ?: return
        if (toolkit.colourBuffer == null) {
            return
        }
        val count = numVertices
        // The thread's shared buffers are reused when they are large enough. A bigger model gets
        // fresh arrays on each call. Slots of unprojected vertices may hold stale values, but
        // visible stays false for them.
        val xs = if (count <= thread.projectedVerticesX.size) thread.projectedVerticesX else FloatArray(count)
        val ys = if (count <= thread.projectedVerticesY.size) thread.projectedVerticesY else FloatArray(count)
        val zs = if (count <= thread.projectedVerticesZ.size) thread.projectedVerticesZ else FloatArray(count)
        val visible = BooleanArray(count)
        val projected = FloatArray(3)
        val left = toolkit.clipLeft.toFloat()
        val top = toolkit.clipTop.toFloat()
        for (vertex in 0 until count) {
            if (project(projectionMatrix, verticesX!![vertex].toFloat(), verticesY!![vertex].toFloat(), verticesZ!![vertex].toFloat(), projected)) {
                // Coordinates become relative to the clip rectangle's top-left corner, as the
                // rasterizer expects.
                xs[vertex] = projected[0] - left
                ys[vertex] = projected[1] - top
                zs[vertex] = projected[2]
                // Only vertices whose remapped depth is at least 0 are drawn from. Example: ndc
                // depth -1 maps to 0 and passes; anything below -1 fails.
                visible[vertex] = projected[2] >= 0f
            }
        }
        // When no table is available, the lit HSL values are passed to the rasterizer as they are,
        // untinted.
        val table = ColorUtil.getHslToRgb()
        // At most one entry is written per face, so an array of numFaces entries never overflows.
        val drawn = triangles ?: IntArray(numFaces).also { triangles = it }
        renderedFaceCount = 0
        for (face in 0 until numFaces) {
            if (hidden(face)) continue
            val a = facesA!![face].toInt() and 0xffff
            val b = facesB!![face].toInt() and 0xffff
            val c = facesC!![face].toInt() and 0xffff
            if (!visible[a] || !visible[b] || !visible[c]) continue
            var colorA = faceColorA!![face]
            var colorB = faceColorB!![face]
            var colorC = faceColorC!![face]
            if (table != null) {
                colorA = tinted(table[colorA and 0xffff])
                colorB = tinted(table[colorB and 0xffff])
                colorC = tinted(table[colorC and 0xffff])
            }
            // Set for every face, because other code sharing this thread's rasterizer may have
            // changed it between draws.
            rasterizer.clipEdges = true
            // Faces without an alpha array draw opaque with alpha 0.
            rasterizer.blendingAlpha = facesAlpha?.get(face)?.toInt()?.and(0xff) ?: 0
            rasterizer.drawTriangle(true, true, false, ys[a], ys[b], ys[c], xs[a], xs[b], xs[c], zs[a], zs[b], zs[c], colorA, colorB, colorC)
            drawn[renderedFaceCount++] = face
        }
        // Reset so the next user of this rasterizer does not inherit the last face's alpha.
        rasterizer.blendingAlpha = 0
        if (boundingBox != null) placeBoundingBox(projectionMatrix, boundingBox)
    }

    /** Mirrors along z; the faces are rewound so they still face outwards. */
    override fun mirror() {
        for (vertex in 0 until numVertices) {
            // Negating z flips the model's handedness. Without the swap below, every face's
            // winding, and so its normal, would point inwards.
            verticesZ!![vertex] = -verticesZ!![vertex]
        }
        for (face in 0 until numFaces) {
            val swap = facesB!![face]
            facesB!![face] = facesC!![face]
            facesC!![face] = swap
        }
        // Forces applyShading to rebuild the normals from the mirrored vertices. Any normals
        // blended by the two-model applyShading are lost.
        normalsX = null
        applyShading(0)
        // Vertex positions changed, so cached bounds must be recomputed before use.
        boundsValid = false
    }

    override fun setContrast(modelContrast: Int) {
        // Relit with mask 0, so the function mask stays as it was.
        this.modelContrast = modelContrast
        applyShading(0)
    }

    override fun recolor(src: Short, dst: Short) {
        val colors = facesColor ?: return
        var changed = false
        for (face in 0 until numFaces) {
            // Only exact matches change. The model is relit only if at least one face changed.
            if (colors[face] == src) {
                colors[face] = dst
                changed = true
            }
        }
        if (changed) applyShading(0)
    }

    override fun rematerial(src: Short, dst: Short) {
        // Not relit: materials do not enter the lighting computed here.
        val materials = facesMaterial ?: return
        for (face in 0 until numFaces) {
            if (materials[face] == src) materials[face] = dst
        }
    }

    override fun tint(hue: Int, saturation: Int, lightness: Int, opacity: Int) {
        // Nothing is relit. The values are only stored, and the draw step applies them through
        // tinted.
        tintHue = hue
        tintSaturation = saturation
        tintLightness = lightness
        tintOpacity = opacity
    }

    override fun setAmbient(modelAmbient: Int) {
        this.modelAmbient = modelAmbient
        applyShading(0)
    }

    /** With no array every face takes alpha; otherwise each face takes its entry. */
    override fun applyEnvironmentAlpha(alpha: Byte, transparency: ByteArray?) {
        // A given array is copied and padded with zeros when shorter than numFaces. The model
        // never keeps the caller's array.
        facesAlpha = transparency?.copyOf(numFaces) ?: ByteArray(numFaces) { alpha }
    }

    /** The software toolkit draws no shadows, so no shadow sprite is made. */
    override fun createShadowSprite(shadow: Shadow?): Shadow? = null

    /**
     * Blends the normals of vertices that coincide with vertices of model (placed at x, y, z from
     * this one), so the seam between them is lit smoothly; then relights both.
     */
    override fun applyShading(model: Model, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
        // Any other kind of model is ignored without change.
        val other = model as? ModelSM ?: return
        if (normalsX == null) calculateNormals()
        if (other.normalsX == null) other.calculateNormals()
        for (vertex in 0 until numVertices) {
            // This vertex moved into the other model's space, so equal coordinates mean the two
            // vertices touch.
            val vx = verticesX!![vertex] - x
            val vy = verticesY!![vertex] - y
            val vz = verticesZ!![vertex] - z
            // Every vertex pair is compared, so the cost grows with the product of the two vertex
            // counts.
            for (otherVertex in 0 until other.numVertices) {
                if (other.verticesX!![otherVertex] == vx && other.verticesY!![otherVertex] == vy && other.verticesZ!![otherVertex] == vz) {
                    // Both vertices take the summed normal and summed count. Example: counts 2 and
                    // 3 become 5 on both sides, so the seam is lit the same from either model. A
                    // vertex matching several others keeps accumulating.
                    val nx = normalsX!![vertex] + other.normalsX!![otherVertex]
                    val ny = normalsY!![vertex] + other.normalsY!![otherVertex]
                    val nz = normalsZ!![vertex] + other.normalsZ!![otherVertex]
                    val magnitude = normalMagnitudes!![vertex] + other.normalMagnitudes!![otherVertex]
                    normalsX!![vertex] = nx
                    normalsY!![vertex] = ny
                    normalsZ!![vertex] = nz
                    normalMagnitudes!![vertex] = magnitude
                    other.normalsX!![otherVertex] = nx
                    other.normalsY!![otherVertex] = ny
                    other.normalsZ!![otherVertex] = nz
                    other.normalMagnitudes!![otherVertex] = magnitude
                }
            }
        }
        // applyShading(0) keeps the blended normals because normalsX is set. A later
        // calculateNormals (endAnimation, rotateWithNormals, copy with recalculation) replaces
        // them with unblended sums.
        applyShading(0)
        other.applyShading(0)
    }

    /** A separate model with its own vertex, colour and alpha arrays, so it can be animated and recoloured freely. */
    override fun copy(copyType: Byte, modelFunctionMask: Int, recalculateBeforeCopy: Boolean): Model? {
        if (recalculateBeforeCopy) {
            // Rebuilding the normals discards any seam blending before the copy takes them.
            calculateNormals()
            applyShading(0)
        }
        val copy = ModelSM(toolkit)
        copy.modelFunctionMask = this.modelFunctionMask or modelFunctionMask
        copy.preferenceMask = preferenceMask
        copy.modelAmbient = modelAmbient
        copy.modelContrast = modelContrast
        copy.numVertices = numVertices
        copy.numFaces = numFaces
        copy.numNormals = numNormals
        copy.maxDepth = maxDepth
        // Arrays that the copy's own methods may rewrite are duplicated. facesA, render types,
        // layers, submeshes, labels and normal indices stay shared with this model. Of the methods
        // here, only mirror rewrites face indices, and it changes only facesB and facesC.
        copy.verticesX = verticesX?.copyOf()
        copy.verticesY = verticesY?.copyOf()
        copy.verticesZ = verticesZ?.copyOf()
        copy.facesA = facesA
        copy.facesB = facesB?.copyOf()
        copy.facesC = facesC?.copyOf()
        copy.facesColor = facesColor?.copyOf()
        copy.facesAlpha = facesAlpha?.copyOf()
        copy.facesMaterial = facesMaterial?.copyOf()
        copy.faceRenderType = faceRenderType
        copy.facesLayer = facesLayer
        copy.verticesSubmeshes = verticesSubmeshes
        copy.vertexLabels = vertexLabels
        copy.faceLabels = faceLabels
        copy.vertexNormalIndices = vertexNormalIndices
        copy.normalsX = normalsX?.copyOf()
        copy.normalsY = normalsY?.copyOf()
        copy.normalsZ = normalsZ?.copyOf()
        copy.normalMagnitudes = normalMagnitudes?.copyOf()
        copy.faceColorA = faceColorA?.copyOf()
        copy.faceColorB = faceColorB?.copyOf()
        copy.faceColorC = faceColorC?.copyOf()
        // The copy gets its own drawn-face buffer, so drawing either model does not overwrite the
        // other's list.
        copy.triangles = IntArray(numFaces)
        copy.tintHue = tintHue
        copy.tintSaturation = tintSaturation
        copy.tintLightness = tintLightness
        copy.tintOpacity = tintOpacity
        return copy
    }

    /** Animation needs the vertex groups; without them frames cannot move anything. */
    override fun startAnimation(): Boolean = vertexLabels != null

    override fun endAnimation() {
        // After the frame's transforms, bounds are stale and the normals are rebuilt from the
        // moved vertices before relighting.
        boundsValid = false
        calculateNormals()
        applyShading(0)
    }

    /** Turns the model about y by rotation (16384 per turn), normals with it. */
    override fun rotateWithNormals(rotation: Int) {
        // Vertices turn first, then the normals are rebuilt from them. Blended seam normals are
        // lost.
        yaxisRotateWithoutNormals(rotation)
        calculateNormals()
        applyShading(0)
    }

    /** Applies one frame transform to the vertices of the labelled groups (all vertices of each group). */
    override fun animatePartialtransform(baseTransformType: Int, label: IntArray, x: Int, y: Int, z: Int, rotation: Int, lights: Boolean) {
        // 65535 switches off the submesh filter in transformVertices, so every vertex of the
        // groups moves.
        transformVertices(baseTransformType, label, x, y, z, 65535)
    }

    /** As animatePartialtransform, but only for vertices of the given submesh mask. */
    override fun animateTransform(baseTransformType: Int, label: IntArray, x: Int, y: Int, z: Int, lights: Boolean, submesh: Int, verticesData: IntArray) {
        // A vertex moves only if its submesh bits share at least one bit with submesh, unless the
        // mask is 65535 or the model has no submesh array.
        transformVertices(baseTransformType, label, x, y, z, submesh)
    }

    /** Transforms every vertex, as the shadow pass of an animation has no groups to pick from. */
    override fun animateShadowtransform(transformType: Int, x: Int, y: Int, z: Int) {
        // Label [0] picks the single temporary group holding every vertex. The real labels are
        // swapped out and then restored. Type 5 reads faceLabels instead, so for that type only
        // face group 0 changes.
        val all = IntArray(1)
        val labels = vertexLabels
        vertexLabels = arrayOf(IntArray(numVertices) { it })
        transformVertices(transformType, all, x, y, z, 65535)
        vertexLabels = labels
    }

    /**
     * Type 0 sets the origin to the centre of the groups plus (x, y, z); 1 moves the groups; 2
     * rotates them about the origin (z, then x, then y; 16384 per turn); 3 scales them about the
     * origin by 128ths; 5 shifts the alpha of the faces of the groups.
     */
    private fun transformVertices(type: Int, label: IntArray, x: Int, y: Int, z: Int, submesh: Int) {
        // Rotate (type 2) and scale (type 3) use the origin set by the most recent type 0 step,
        // which persists between frames. A frame should therefore set its origin first. With no
        // label lists, nothing happens and bounds stay valid.
        val groups = (if (type == 5) faceLabels else vertexLabels) ?: return
        val submeshes = verticesSubmeshes
        when (type) {
            0 -> {
                var count = 0
                var sumX = 0
                var sumY = 0
                var sumZ = 0
                for (group in label) {
                    // Group numbers outside the label table are skipped rather than failing.
                    if (group < 0 || group >= groups.size) continue
                    for (vertex in groups[group]) {
                        if (submesh != 65535 && submeshes != null && submeshes[vertex].toInt() and submesh == 0) continue
                        sumX += verticesX!![vertex]
                        sumY += verticesY!![vertex]
                        sumZ += verticesZ!![vertex]
                        count++
                    }
                }
                if (count > 0) {
                    // Integer average, truncated toward zero. Example: x values 0, 10 and 11 sum
                    // to 21, average 7, and the origin x becomes 7 + x.
                    originX = sumX / count + x
                    originY = sumY / count + y
                    originZ = sumZ / count + z
                } else {
                    // With no matching vertices, the offset alone becomes the origin.
                    originX = x
                    originY = y
                    originZ = z
                }
            }
            5 -> {
                val alpha = facesAlpha ?: ByteArray(numFaces).also { facesAlpha = it }
                for (group in label) {
                    if (group < 0 || group >= groups.size) continue
                    for (face in groups[group]) {
                        // Only x is used. Each unit changes alpha by 8, clamped to 0..255, and the
                        // submesh filter does not apply. Example: alpha 100 with x = 3 gives 124.
                        // With x = -20 the result is 0.
                        alpha[face] = ((alpha[face].toInt() and 0xff) + x * 8).coerceIn(0, 255).toByte()
                    }
                }
            }
            else -> {
                for (group in label) {
                    if (group < 0 || group >= groups.size) continue
                    for (vertex in groups[group]) {
                        if (submesh != 65535 && submeshes != null && submeshes[vertex].toInt() and submesh == 0) continue
                        when (type) {
                            1 -> {
                                verticesX!![vertex] += x
                                verticesY!![vertex] += y
                                verticesZ!![vertex] += z
                            }
                            // Each angle is wrapped into 0..16383 before the tables are indexed.
                            2 -> rotateVertex(vertex, x and 0x3fff, y and 0x3fff, z and 0x3fff)
                            3 -> {
                                // Scales distance from the origin by x/128. Example: vertex 100,
                                // origin 20 and x = 64 give (80 × 64) shr 7 = 40, so the vertex
                                // becomes 60. shr rounds negative values down.
                                verticesX!![vertex] = originX + ((verticesX!![vertex] - originX) * x shr 7)
                                verticesY!![vertex] = originY + ((verticesY!![vertex] - originY) * y shr 7)
                                verticesZ!![vertex] = originZ + ((verticesZ!![vertex] - originZ) * z shr 7)
                            }
                        }
                    }
                }
            }
        }
        // Set for every type, including 0 and 5, even when nothing moved. Types not handled above
        // change nothing else.
        boundsValid = false
    }

    private fun rotateVertex(vertex: Int, rotationX: Int, rotationY: Int, rotationZ: Int) {
        // Rotation is about the current animation origin, so the vertex is made relative to it
        // first.
        var x = verticesX!![vertex] - originX
        var y = verticesY!![vertex] - originY
        var z = verticesZ!![vertex] - originZ
        // A zero angle skips that axis and its table lookups. The order is z, then x, then y.
        if (rotationZ != 0) {
            val sin = MathUtils.SINE[rotationZ]
            val cos = MathUtils.COSINE[rotationZ]
            // The new x is held aside so the y line still reads the old x. Both results are
            // shifted down 14 bits, as the table values are fixed point.
            val rotated = (y * sin + x * cos) shr 14
            y = (y * cos - x * sin) shr 14
            x = rotated
        }
        if (rotationX != 0) {
            val sin = MathUtils.SINE[rotationX]
            val cos = MathUtils.COSINE[rotationX]
            val rotated = (y * cos - z * sin) shr 14
            z = (y * sin + z * cos) shr 14
            y = rotated
        }
        if (rotationY != 0) {
            val sin = MathUtils.SINE[rotationY]
            val cos = MathUtils.COSINE[rotationY]
            val rotated = (z * sin + x * cos) shr 14
            z = (z * cos - x * sin) shr 14
            x = rotated
        }
        verticesX!![vertex] = x + originX
        verticesY!![vertex] = y + originY
        verticesZ!![vertex] = z + originZ
    }

    companion object {
        /** Size of the per-thread vertex buffers; larger models project into their own arrays. */
        @JvmField
        var maxModelVertices = 4096

        @JvmField
        var maxModelTriangles = 8192
    }
}
