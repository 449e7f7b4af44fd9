package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.cache.node.lru.GpuShadow
import com.allabex.game.runetek5.entity.BoundingBoxPolygon
import com.allabex.game.runetek5.graphics.model.billboard.BillboardEffectGL
import com.allabex.game.runetek5.graphics.model.billboard.BillboardSurfaceGL
import com.allabex.game.runetek5.graphics.model.billboard.BillboardTypeList
import com.allabex.game.runetek5.graphics.modern.util.ModernModelBuilder
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.MathUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt

/**
 * Model of the OpenGL toolkits. Positions (verticesX/Y/Z, numVertices of them, grouped by
 * animation label in vertexGroups) are split into render vertices, numNormals of them: one per
 * position, face colour, material and texture, and one per corner of a flat-shaded face. The slots
 * of position p run from triangles[p] to triangles[p + 1] in vertexNormalIndices, which holds
 * render vertex + 1 (0 ends the run). Faces index render vertices; the renderedFaceCount drawn faces
 * come first, sorted by material. Each render vertex has a normal (normalsX/Y/Z summed from
 * magnitudes faces), a colour and texture coordinates, drawn from GL array buffers with the
 * toolkit's fixed-function lighting.
 */
class ModelGL(@JvmField val toolkit: OpenGlToolkit) : MeshModel(toolkit) {
    /** A model's GL array buffer; the buffer is made (again) at upload while it is null. */
    class ArraySlot {
        @JvmField var buffer: ArrayBufferGL? = null
    }

    @JvmField var facesSubmeshes: ShortArray? = null
    /** Slot offsets of each position into vertexNormalIndices, numVertices + 1 of them. */
    @JvmField var triangles: IntArray? = null
    @JvmField var vertexNormalIndices: ShortArray? = null
    @JvmField var normalsX: ShortArray? = null
    @JvmField var normalsY: ShortArray? = null
    @JvmField var normalsZ: ShortArray? = null
    @JvmField var magnitudes: ByteArray? = null
    @JvmField var textureU: FloatArray? = null
    @JvmField var textureV: FloatArray? = null
    /** Mesh face of each model face. */
    @JvmField var meshFaceIndices: IntArray? = null
    @JvmField var vertexGroups: Array<IntArray?>? = null
    @JvmField var faceGroups: Array<IntArray>? = null
    @JvmField var billboardCount = 0
    @JvmField var billboardEffects: Array<BillboardEffectGL>? = null
    @JvmField var billboardSurfaces: Array<BillboardSurfaceGL>? = null
    @JvmField var billboardGroups: Array<IntArray>? = null
    @JvmField var vertexBuffer: ArraySlot? = null
    @JvmField var normalsBuffer: ArraySlot? = null
    @JvmField var colorsBuffer: ArraySlot? = null
    @JvmField var uvBuffer: ArraySlot? = null
    @JvmField var elementsBuffer: ElementsBufferGL? = null
    /** Bits 1 positions, 2 normals, 4 colours, 8 texture coordinates, 16 faces: buffers to refill. */
    @JvmField var dirty = 31

    @JvmField var preferenceFlags = 0

    /** Set on a copy made by a PoseCopyPair, whose arrays belong to the pair's slot. */
    @JvmField var privatePoseCopy = false
    /** The model a pose copy was made from, its identity and its content stamp at that time. */
    @JvmField var poseBase: ModelGL? = null
    @JvmField var poseBaseIdentity = 0L
    @JvmField var poseBaseStamp = 0
    /** Raised on every change to the geometry or colours. */
    @JvmField var contentStamp = 0
    /**
     * Unique across threads and instances; the first is 1.
     */
    private val uid = NEXT_ID.incrementAndGet()

    // State the modern toolkit keeps on the model it builds and streams.
    @JvmField var modernBuilt: ModernModelBuilder.BuiltModel? = null
    @JvmField var modernYaw = 0
    @JvmField var modernColorRevision = 0
    @JvmField var animatedPoseSnapshot = false
    @JvmField var modernStreamKey = 0L
    @JvmField var modernStreamGeometry: Any? = null
    @JvmField var modernStreamValid = false

    private val drawMatrix = Matrix44()
    /** Position arrays this model made as a copy's, reused by its next copy. */
    private val ownedVertices = arrayOfNulls<IntArray>(3)

    constructor(toolkit: OpenGlToolkit, mesh: Mesh, functionMask: Int, ambient: Int, contrast: Int, preferenceMask: Int) : this(toolkit) {
        modelFunctionMask = functionMask
        preferenceFlags = preferenceMask
        modelAmbient = ambient
        modelContrast = contrast
        numVertices = mesh.numVertices
        maxDepth = mesh.numVertices
        verticesX = mesh.verticesX!!.copyOf(numVertices)
        verticesY = mesh.verticesY!!.copyOf(numVertices)
        verticesZ = mesh.verticesZ!!.copyOf(numVertices)
        verticesSubmeshes = mesh.verticesSubmeshes?.copyOf(numVertices)
        vertexGroups = groupLabels(mesh.vertexGroups, numVertices)?.let { groups -> Array<IntArray?>(groups.size) { groups[it] } }
        // Order matters here. Billboards need the model faces and colours, and the normals need
        // the render vertices.
        buildFaces(mesh)
        buildBillboards(mesh)
        calculateNormals()
    }

    /** The render vertices and faces of mesh: hidden faces (render type 2, full alpha) go last. */
    private fun buildFaces(mesh: Mesh) {
        val count = mesh.numFaces
        val renderTypes = mesh.faceRenderType
        val alphas = mesh.facesAlpha
        val materials = mesh.facesMaterial
        val textures = mesh.facesTexture
        // Render type 2, or an alpha byte of -1 (0xff), marks a face as never drawn.
        val hidden = BooleanArray(count) { (renderTypes != null && renderTypes[it].toInt() == 2) || (alphas != null && alphas[it].toInt() == -1) }
        // The sort is stable: false sorts before true, so hidden faces end up last, and within
        // each part faces are grouped by material (-1 first), then by layer. Faces with equal keys
        // keep their mesh order. drawMatrixThreaded depends on this material grouping to draw in
        // few runs.
        val order = (0 until count).sortedWith(compareBy({ hidden[it] }, { materials?.get(it)?.toInt() ?: -1 }, { mesh.facesLayer?.get(it)?.toInt() ?: 0 })).toIntArray()
        numFaces = count
        renderedFaceCount = hidden.count { !it }
        meshFaceIndices = order
        facesColor = ShortArray(count) { mesh.facesColor!![order[it]] }
        facesAlpha = alphas?.let { a -> ByteArray(count) { a[order[it]] } }
        facesMaterial = materials?.let { m -> ShortArray(count) { m[order[it]] } }
        faceRenderType = renderTypes?.let { r -> ByteArray(count) { r[order[it]] } }
        facesLayer = mesh.facesLayer?.let { l -> ByteArray(count) { l[order[it]] } }
        facesSubmeshes = mesh.facesSubmeshes?.let { s -> ShortArray(count) { s[order[it]] } }
        val position = IntArray(count)
        // Inverse of order: the model face that each mesh face became. It rewrites faceGroups from
        // mesh face indices to model face indices.
        for (face in 0 until count) position[order[face]] = face
        faceGroups = groupLabels(mesh.faceGroups, count)?.map { group -> IntArray(group.size) { position[group[it]] } }?.toTypedArray()

        // Render vertices keyed by position, colour, material, texture and (flat faces) the face.
        val keys = HashMap<String, Int>()
        val owners = ArrayList<Int>()
        val cornerPositions = ArrayList<Int>()
        val faceA = ShortArray(count)
        val faceB = ShortArray(count)
        val faceC = ShortArray(count)
        val perPosition = Array(numVertices) { ArrayList<Int>(2) }
        for (face in 0 until count) {
            val source = order[face]
            val flat = renderTypes != null && renderTypes[source].toInt() and 1 == 1
            val corners = intArrayOf(mesh.facesA!![source].toInt() and 0xffff, mesh.facesB!![source].toInt() and 0xffff, mesh.facesC!![source].toInt() and 0xffff)
            for (corner in 0 until 3) {
                val p = corners[corner]
                // A flat face adds its own index to the key, so each of its corners gets a render
                // vertex of its own and its normal is not averaged with its neighbours'. A
                // textured face adds its mesh index, so textured faces never share a render vertex
                // and each corner can hold that face's own texture coordinates.
                val key = "$p:${facesColor!![face]}:${materials?.get(source) ?: -1}:${textures?.get(source) ?: -1}:${if (flat) face else -1}:${if (textures != null && textures[source].toInt() != -1) source else -1}"
                val vertex = keys.getOrPut(key) {
                    owners.add(face)
                    cornerPositions.add(p)
                    perPosition[p].add(owners.size - 1)
                    owners.size - 1
                }
                when (corner) {
                    // Render vertex indices are stored as shorts and read back with and 0xffff, so
                    // they round-trip up to 65535.
                    0 -> faceA[face] = vertex.toShort()
                    1 -> faceB[face] = vertex.toShort()
                    else -> faceC[face] = vertex.toShort()
                }
            }
        }
        facesA = faceA
        facesB = faceB
        facesC = faceC
        numNormals = owners.size
        val offsets = IntArray(numVertices + 1)
        // Prefix sum of the run lengths. For example, 2, 1 and 3 render vertices on positions 0 to
        // 2 give offsets 0, 2, 3, 6.
        for (p in 0 until numVertices) offsets[p + 1] = offsets[p] + perPosition[p].size
        triangles = offsets
        // Each slot holds render vertex + 1, so a 0 can end a run early. Here every run is filled
        // exactly, so no 0 is written.
        vertexNormalIndices = ShortArray(offsets[numVertices]).also { slots ->
            for (p in 0 until numVertices) perPosition[p].forEachIndexed { i, vertex -> slots[offsets[p] + i] = (vertex + 1).toShort() }
        }
        buildTextureCoordinates(mesh, order, cornerPositions)
    }

    /**
     * Texture coordinates of each textured face by its texture's mapping: 0 planar along the
     * texture triangle (P, M, N); 1 cylinder, 2 cube (the side facing the face normal), 3 sphere,
     * about the centre and axes of Model.generateTextureMatrix.
     */
    private fun buildTextureCoordinates(mesh: Mesh, order: IntArray, cornerPositions: List<Int>) {
        val textures = mesh.facesTexture ?: return
        val u = FloatArray(numNormals)
        val v = FloatArray(numNormals)
        val xs = mesh.verticesX!!
        val ys = mesh.verticesY!!
        val zs = mesh.verticesZ!!
        val transform = generateTextureMatrix(mesh, order, numFaces)
        val uv = FloatArray(2)
        // Only drawn faces get coordinates. Hidden faces' render vertices stay at 0.
        for (face in 0 until renderedFaceCount) {
            if (textures[order[face]].toInt() == -1) continue
            val texture = textures[order[face]].toInt() and 0xff
            // A texture index at or past the mesh's texture count is skipped, and that face's
            // corners keep u = v = 0.
            if (texture >= mesh.numTextures) continue
            val corners = intArrayOf(facesA!![face].toInt() and 0xffff, facesB!![face].toInt() and 0xffff, facesC!![face].toInt() and 0xffff)
            val mapping = mesh.texturesMapping?.get(texture)?.toInt() ?: 0
            val matrix = transform?.matrix?.get(texture)
            // Planar mapping is also used when a mapped texture has no matrix.
            if (mapping > 0 && matrix != null && matrix.isNotEmpty()) {
                val cx = transform!!.centerX!![texture]; val cy = transform.centerY!![texture]; val cz = transform.centerZ!![texture]
                val direction = mesh.texturesDirection?.get(texture)?.toInt() ?: 0
                val speed = (mesh.texturesSpeed?.get(texture) ?: 0) / 256f
                var side = 0
                if (mapping == 2) {
                    val a = cornerPositions[corners[0]]; val b = cornerPositions[corners[1]]; val c = cornerPositions[corners[2]]
                    val abx = xs[b] - xs[a]; val aby = ys[b] - ys[a]; val abz = zs[b] - zs[a]
                    val acx = xs[c] - xs[a]; val acy = ys[c] - ys[a]; val acz = zs[c] - zs[a]
                    // Cross product of the two edges gives the face normal in mesh space. Turned
                    // by the matrix's 3×3 part, it picks the cube side.
                    val nx = (aby * acz - acy * abz).toFloat(); val ny = (abz * acx - acz * abx).toFloat(); val nz = (abx * acy - acx * aby).toFloat()
                    side = getCubeFace(nx * matrix[0] + ny * matrix[1] + nz * matrix[2], nx * matrix[3] + ny * matrix[4] + nz * matrix[5], nx * matrix[6] + ny * matrix[7] + nz * matrix[8])
                }
                for (vertex in corners) {
                    val q = cornerPositions[vertex]
                    when (mapping) {
                        // The scale is in 1024ths and the speed in 256ths: the default 1024 gives
                        // 1.0.
                        1 -> mapCylindericalUv(xs[q], ys[q], zs[q], cx, cy, cz, matrix, (mesh.texturesScaleZ?.get(texture) ?: 1024) / 1024f, direction, speed, uv)
                        2 -> mapRectangularUv(xs[q], ys[q], zs[q], cx, cy, cz, side, matrix, direction, speed,
                            (mesh.texturesUtrans?.get(texture) ?: 0) / 256f, (mesh.texturesVtrans?.get(texture) ?: 0) / 256f, uv)
                        else -> mapSphericalUv(xs[q], ys[q], zs[q], cx, cy, cz, matrix, direction, speed, uv)
                    }
                    u[vertex] = uv[0]
                    v[vertex] = uv[1]
                }
                continue
            }
            val p = mesh.textureFaceX!![texture].toInt() and 0xffff
            val m = mesh.textureFaceY!![texture].toInt() and 0xffff
            val n = mesh.textureFaceZ!![texture].toInt() and 0xffff
            val mx = (xs[m] - xs[p]).toFloat(); val my = (ys[m] - ys[p]).toFloat(); val mz = (zs[m] - zs[p]).toFloat()
            val nx = (xs[n] - xs[p]).toFloat(); val ny = (ys[n] - ys[p]).toFloat(); val nz = (zs[n] - zs[p]).toFloat()
            // The squared lengths are clamped to 1, so a texture triangle whose corners coincide
            // does not divide by zero. u is the projection on PM over |PM|²: P gives 0 and M gives
            // 1, and with PM = (100, 0, 0) a corner 50 along x gives 0.5.
            val ml = maxOf(1f, mx * mx + my * my + mz * mz)
            val nl = maxOf(1f, nx * nx + ny * ny + nz * nz)
            for (vertex in corners) {
                val q = cornerPositions[vertex]
                val dx = (xs[q] - xs[p]).toFloat(); val dy = (ys[q] - ys[p]).toFloat(); val dz = (zs[q] - zs[p]).toFloat()
                u[vertex] = (dx * mx + dy * my + dz * mz) / ml
                v[vertex] = (dx * nx + dy * ny + dz * nz) / nl
            }
        }
        textureU = u
        textureV = v
    }

    /** One billboard effect and surface per mesh billboard, grouped by the label of its face. */
    private fun buildBillboards(mesh: Mesh) {
        val billboards = mesh.billboards ?: return
        val toFace = IntArray(numFaces)
        // The inverse of meshFaceIndices: billboards name mesh faces, while facesA and the rest
        // are in model order.
        meshFaceIndices!!.forEachIndexed { face, source -> toFace[source] = face }
        billboardCount = billboards.size
        billboardEffects = Array(billboardCount) { index ->
            val billboard = billboards[index]
            val type = BillboardTypeList.list(billboard.billboardId)
            val face = toFace[billboard.appliesOnFace]
            BillboardEffectGL(face, facesA!![face].toInt() and 0xffff, facesB!![face].toInt() and 0xffff, facesC!![face].toInt() and 0xffff,
                type.size2d, type.size3d, type.materialId, type.shape, type.stationary, billboard.distance)
        }
        billboardSurfaces = Array(billboardCount) { index ->
            val face = billboardEffects!![index].appliesOnFace
            BillboardSurfaceGL(hslToRgb(facesColor!![face], -1, modelAmbient, facesAlpha?.get(face) ?: 0))
        }
        val labels = mesh.faceGroups
        if (labels != null) {
            // Labels are read by mesh face, since mesh.faceGroups is in mesh order.
            val groups = IntArray(billboardCount) { labels[billboards[it].appliesOnFace] }
            billboardGroups = groupLabels(groups, billboardCount)
        }
    }

    /** Turns a group per element into the list of elements of each group. */
    private fun groupLabels(groups: IntArray?, count: Int): Array<IntArray>? {
        groups ?: return null
        var maxGroup = -1
        for (index in 0 until count) if (groups[index] > maxGroup) maxGroup = groups[index]
        val sizes = IntArray(maxGroup + 1)
        // Counting sort over two passes. Negative labels are dropped and each group lists its
        // elements in ascending order, so labels 1, 0, 1, -1 give [[1], [0, 2]]. A label with no
        // elements still gets an empty group.
        for (index in 0 until count) if (groups[index] >= 0) sizes[groups[index]]++
        val labels = Array(maxGroup + 1) { IntArray(sizes[it]) }
        java.util.Arrays.fill(sizes, 0)
        for (index in 0 until count) {
            val group = groups[index]
            if (group >= 0) labels[group][sizes[group]++] = index
        }
        return labels
    }

    /** Position of each render vertex, from the slot runs. */
    private fun renderPositions(): IntArray {
        val result = IntArray(numNormals)
        val runs = triangles ?: return result
        val slots = vertexNormalIndices ?: return result
        for (p in 0 until minOf(numVertices, runs.size - 1)) {
            for (slot in runs[p] until minOf(runs[p + 1], slots.size)) {
                val vertex = slots[slot] - 1
                // A 0 slot ends the run. Render vertices found in no run keep position 0.
                if (vertex < 0) break
                if (vertex < numNormals) result[vertex] = p
            }
        }
        return result
    }

    /**
     * Render vertex normals: the face normals (scaled to 256) summed over the faces around each
     * render vertex, magnitudes counting them.
     */
    fun calculateNormals() {
        val positions = renderPositions()
        val nx = IntArray(numNormals)
        val ny = IntArray(numNormals)
        val nz = IntArray(numNormals)
        val count = IntArray(numNormals)
        val normal = IntArray(3)
        for (face in 0 until numFaces) {
            val a = facesA!![face].toInt() and 0xffff
            val b = facesB!![face].toInt() and 0xffff
            val c = facesC!![face].toInt() and 0xffff
            faceNormal(positions[a], positions[b], positions[c], normal)
            for (vertex in intArrayOf(a, b, c)) {
                nx[vertex] += normal[0]; ny[vertex] += normal[1]; nz[vertex] += normal[2]
                count[vertex]++
            }
        }
        // The stored normal is the mean of the face normals, divided with truncation. A vertex on
        // no face gets (0, 0, 0).
        normalsX = ShortArray(numNormals) { (nx[it] / maxOf(1, count[it])).toShort() }
        normalsY = ShortArray(numNormals) { (ny[it] / maxOf(1, count[it])).toShort() }
        normalsZ = ShortArray(numNormals) { (nz[it] / maxOf(1, count[it])).toShort() }
        // The face count is capped at 127 to fit a byte.
        magnitudes = ByteArray(numNormals) { minOf(127, count[it]).toByte() }
        dirty = dirty or 2
    }

    /**
     * The colour of a face as drawn, 0xRRGGBBAA: its HSL lightness adjusted by ambient, blended by
     * its material's alpha and brightness; the A byte is 255 less the face alpha.
     */
    fun hslToRgb(hsl: Short, material: Short, ambient: Int, alpha: Byte): Int {
        // With no HSL table there is no colour, only the opacity byte.
        val table = ColorUtil.getHslToRgb() ?: return 255 - (alpha.toInt() and 0xff)
        var rgb = table[adjustLuminance(hsl.toInt() and 0xffff, ambient)]
        val provider = toolkit.materialProvider
        if (material.toInt() != -1 && provider != null) {
            val type = provider.getMaterial(material.toInt() and 0xffff)
            val materialAlpha = type.alpha.toInt() and 0xff
            if (materialAlpha != 0) {
                // Ambient becomes a grey to blend towards: 64 gives 0x808080, and anything over
                // 127 gives white.
                val overlay = if (ambient < 0) 0 else if (ambient > 127) 0xffffff else ambient * 0x020202
                val inverse = 256 - materialAlpha
                // Red and blue are blended in one multiply, each in its own 16-bit lane. Each
                // product stays under 65536 because the weights sum to 256. The mask keeps the
                // high byte of each lane, so after the shr 8 each channel is back in place.
                val rb = ((overlay and 0xff00ff) * materialAlpha + (rgb and 0xff00ff) * inverse) and 0xff00ff.inv()
                // Green sits in bits 8 to 23 after the multiply, and 0xff0000 keeps its high byte.
                val g = (materialAlpha * (overlay and 0xff00) + inverse * (rgb and 0xff00)) and 0xff0000
                rgb = (rb + g) shr 8
            }
            val brightness = type.brightness.toInt() and 0xff
            if (brightness != 0) {
                val level = brightness + 256
                // level is 256 + brightness in 256ths. With brightness 128 a channel is scaled by
                // 1.5, and 200 × 384 = 76800 is capped at 65535, giving 255.
                val r = minOf(65535, (rgb shr 16 and 0xff) * level)
                val g = minOf(65535, (rgb shr 8 and 0xff) * level)
                val b = minOf(65535, (rgb and 0xff) * level)
                // Each channel's high byte is repacked as 0xRRGGBB.
                rgb = (b shr 8) + (g and 0xff00) + (r shl 8 and 0xff0000)
            }
        }
        // RGB goes in the top three bytes and opacity in the low byte. Face alpha 0 gives 255,
        // fully opaque.
        return (tinted(rgb) shl 8) or (255 - (alpha.toInt() and 0xff))
    }

    /** The GL model is lit by the toolkit's lights; shading only refills the colours. */
    override fun applyShading(functionMask: Int) {
        if (normalsX == null) calculateNormals()
        modelFunctionMask = modelFunctionMask or functionMask
        dirty = dirty or 4
        contentStamp++
    }

    /** Fills the GL buffers that are missing or stale. */
    override fun uploadToGpu() {
        // With nothing to draw, dirty is left as it is, so the buffers are filled on a later
        // upload that has faces.
        if (numNormals == 0 || renderedFaceCount == 0 || facesA == null) return
        val vertices = vertexBuffer ?: ArraySlot().also { vertexBuffer = it }
        val normals = normalsBuffer ?: ArraySlot().also { normalsBuffer = it }
        val colors = colorsBuffer ?: ArraySlot().also { colorsBuffer = it }
        val uvs = uvBuffer ?: ArraySlot().also { uvBuffer = it }
        if (normalsX == null) calculateNormals()
        val positions = renderPositions()
        if (dirty and 1 != 0 || vertices.buffer == null) {
            val data = floats(3) { out, i ->
                val p = positions[i]
                out.putFloat(verticesX!![p].toFloat()).putFloat(verticesY!![p].toFloat()).putFloat(verticesZ!![p].toFloat())
            }
            vertices.buffer = fill(vertices.buffer, 12, data)
        }
        if (dirty and 2 != 0 || normals.buffer == null) {
            val data = floats(3) { out, i ->
                val x = normalsX!![i].toFloat(); val y = normalsY!![i].toFloat(); val z = normalsZ!![i].toFloat()
                // The length is clamped to 1, so a zero normal (a vertex on no face) stays zero
                // instead of dividing by zero.
                val length = maxOf(1f, sqrt(x * x + y * y + z * z))
                out.putFloat(x / length).putFloat(y / length).putFloat(z / length)
            }
            normals.buffer = fill(normals.buffer, 12, data)
        }
        if (dirty and 4 != 0 || colors.buffer == null) {
            val rgba = IntArray(numNormals)
            // A render vertex takes the colour of the last drawn face that uses it. Vertices of
            // hidden faces only stay 0.
            for (face in 0 until renderedFaceCount) {
                val color = hslToRgb(facesColor!![face], facesMaterial?.get(face) ?: -1, modelAmbient, facesAlpha?.get(face) ?: 0)
                rgba[facesA!![face].toInt() and 0xffff] = color
                rgba[facesB!![face].toInt() and 0xffff] = color
                rgba[facesC!![face].toInt() and 0xffff] = color
            }
            val data = ByteArray(numNormals * 4)
            for (i in 0 until numNormals) {
                // Written R, G, B, A in that byte order, as the four GL_UNSIGNED_BYTE components
                // of the colour buffer expect.
                data[i * 4] = (rgba[i] ushr 24).toByte(); data[i * 4 + 1] = (rgba[i] ushr 16).toByte()
                data[i * 4 + 2] = (rgba[i] ushr 8).toByte(); data[i * 4 + 3] = rgba[i].toByte()
            }
            colors.buffer = fill(colors.buffer, 4, data)
        }
        if (dirty and 8 != 0 || uvs.buffer == null) {
            val data = floats(2) { out, i -> out.putFloat(textureU?.get(i) ?: 0f).putFloat(textureV?.get(i) ?: 0f) }
            uvs.buffer = fill(uvs.buffer, 8, data)
        }
        if (dirty and 16 != 0 || elementsBuffer == null) {
            // Three shorts per face, 6 bytes, in the order faces are drawn.
            val data = ByteBuffer.allocate(renderedFaceCount * 6).order(ByteOrder.nativeOrder())
            for (face in 0 until renderedFaceCount) data.putShort(facesA!![face]).putShort(facesB!![face]).putShort(facesC!![face])
            val bytes = data.array()
            elementsBuffer = elementsBuffer?.also { it.putElements(bytes, bytes.size) } ?: toolkit.createElementsArrayBuffer(bytes, bytes.size, privatePoseCopy)
        }
        // Only cleared after every stale buffer has been refilled.
        dirty = 0
    }

    /** components floats per render vertex, in native order, as put writes them. */
    private inline fun floats(components: Int, put: (ByteBuffer, Int) -> Unit): ByteArray {
        val out = ByteBuffer.allocate(numNormals * components * 4).order(ByteOrder.nativeOrder())
        for (i in 0 until numNormals) put(out, i)
        return out.array()
    }

    private fun fill(buffer: ArrayBufferGL?, stride: Int, data: ByteArray): ArrayBufferGL {
        if (buffer != null) {
            buffer.putArray(stride, data, data.size)
            return buffer
        }
        return toolkit.createArrayBuffer(stride, data, data.size, privatePoseCopy)
    }

    /** Screen position of a model-space point through matrix and the toolkit's view-projection; false behind the camera. */
    override fun project(matrix: Matrix43, x: Float, y: Float, z: Float, out: FloatArray): Boolean {
        val wx = matrix.xA * x + matrix.xB * y + matrix.xC * z + matrix.xD
        val wy = matrix.yA * x + matrix.yB * y + matrix.yC * z + matrix.yD
        val wz = matrix.zA * x + matrix.zB * y + matrix.zC * z + matrix.zD
        val m = toolkit.viewProjectionMatrix.elements
        // The matrix is read column-major: elements 3, 7, 11 and 15 are the w row.
        val w = m[3] * wx + m[7] * wy + m[11] * wz + m[15]
        if (w <= 0f) return false
        // As the toolkit's own calculateProjection: the scene's clip y points down the screen (the
        // GL projection is loaded with it flipped), around the drawable area's centre.
        out[0] = toolkit.viewportOriginX + toolkit.imageProducerCenterX * (m[0] * wx + m[4] * wy + m[8] * wz + m[12]) / w
        out[1] = toolkit.viewportOriginY + toolkit.imageProducerCenterY * (m[1] * wx + m[5] * wy + m[9] * wz + m[13]) / w
        // Depth goes from clip -1..1 to 0..1.
        out[2] = 0.5f + 0.5f * (m[2] * wx + m[6] * wy + m[10] * wz + m[14]) / w
        return true
    }

    /** True when screen point (camX, camY) lies on one of the drawn faces seen through modelMatrix. */
    override fun calculateProjection(camX: Int, camY: Int, modelMatrix: Matrix43, notRendered: Boolean, sizeShift: Int): Boolean {
        val positions = renderPositions()
        val xs = FloatArray(numVertices)
        val ys = FloatArray(numVertices)
        val visible = BooleanArray(numVertices)
        projectVertices(modelMatrix, xs, ys, visible)
        // Sample at the pixel's centre.
        val px = camX + 0.5f
        val py = camY + 0.5f
        // Extra tolerance for a larger sizeShift: 0 gives 0 and 2 gives 3.
        val slack = (1 shl sizeShift).toFloat() - 1f
        for (face in 0 until renderedFaceCount) {
            val a = positions[facesA!![face].toInt() and 0xffff]
            val b = positions[facesB!![face].toInt() and 0xffff]
            val c = positions[facesC!![face].toInt() and 0xffff]
            if (visible[a] && visible[b] && visible[c] && covers(xs, ys, a, b, c, px, py, slack)) return true
        }
        return false
    }

    /** The drawn faces whose three corners are in front of the camera, as screen triangles. */
    override fun projectFaces(modelMatrix: Matrix43, faces: FaceBuffer): Boolean {
        if (facesA == null || verticesX == null) return false
        val positions = renderPositions()
        val xs = FloatArray(numVertices)
        val ys = FloatArray(numVertices)
        val visible = BooleanArray(numVertices)
        projectVertices(modelMatrix, xs, ys, visible)
        for (face in 0 until renderedFaceCount) {
            val a = positions[facesA!![face].toInt() and 0xffff]
            val b = positions[facesB!![face].toInt() and 0xffff]
            val c = positions[facesC!![face].toInt() and 0xffff]
            if (visible[a] && visible[b] && visible[c]) {
                faces.add(xs[a].toInt(), ys[a].toInt(), xs[b].toInt(), ys[b].toInt(), xs[c].toInt(), ys[c].toInt())
            }
        }
        return true
    }

    /**
     * Draws the model through projectionMatrix from its GL buffers, one draw per run of faces with
     * the same material; a bounding box given gets the screen line from base to top and the radius.
     */
    override fun drawMatrixThreaded(projectionMatrix: Matrix43, boundingBox: BoundingBoxPolygon?, rasterizerFunctionMask: Int) {
        // The modern toolkit's batches (the 2D queued before the scene, the ground's shader and
        // vertex arrays) are drawn and closed before the model's buffers and fixed-function draws,
        // inside its open scene.
        (toolkit as? ModernGLToolkit)?.closeBatches()
        uploadToGpu()
        val elements = elementsBuffer ?: return
        drawMatrix.fromMatrix(projectionMatrix)
        // The toolkit's model matrix is the scene's projection: the model's place goes on the
        // model-view stack (the view), popped after the draws.
        toolkit.setupMatrixRendering()
        toolkit.multiMatrix(drawMatrix)
        toolkit.setLightingEnabled(true)
        // Faces with alpha are blended (with the alpha test); opaque models draw unblended.
        toolkit.setBlendMode(if (facesAlpha != null) 1 else 0)
        toolkit.toggleDrawingClientstates(
            OpenGlArrayDrawBuffer(vertexBuffer!!.buffer!!, GL_FLOAT, 3, 0),
            OpenGlArrayDrawBuffer(normalsBuffer!!.buffer!!, GL_FLOAT, 3, 0),
            OpenGlArrayDrawBuffer(colorsBuffer!!.buffer!!, GL_UNSIGNED_BYTE, 4, 0),
            OpenGlArrayDrawBuffer(uvBuffer!!.buffer!!, GL_FLOAT, 2, 0),
        )
        // A run lasts while the material stays the same. After rematerial the runs may split, and
        // each part is still drawn.
        var start = 0
        while (start < renderedFaceCount) {
            val material = facesMaterial?.get(start)?.toInt() ?: -1
            var end = start + 1
            while (end < renderedFaceCount && (facesMaterial?.get(end)?.toInt() ?: -1) == material) end++
            toolkit.renderTexture(if (material == -1) -1 else material and 0xffff)
            // The offset and count are in indices, three per face.
            toolkit.drawElements(elements, start * 3, (end - start) * 3)
            start = end
        }
        toolkit.popMatrix()
        if (boundingBox != null) placeBoundingBox(projectionMatrix, boundingBox)
    }

    /** Marks the geometry changed: bounds, GL buffers and the modern build are made again. */
    override fun changed(bits: Int) {
        boundsValid = false
        dirty = dirty or bits
        contentStamp++
    }

    /** Drops what the modern toolkit built from this model, so its content is built and uploaded again. */
    fun invalidateModernContent() {
        modernBuilt = null
        modernStreamValid = false
        modernColorRevision++
    }

    /** Mirrors along z; the faces are rewound so they still face outwards. */
    override fun mirror() {
        // Negating z flips handedness. Swapping B and C keeps the winding facing outwards.
        for (p in 0 until numVertices) verticesZ!![p] = -verticesZ!![p]
        for (face in 0 until numFaces) {
            val swap = facesB!![face]
            facesB!![face] = facesC!![face]
            facesC!![face] = swap
        }
        calculateNormals()
        changed(1 or 2 or 16)
    }

    override fun setContrast(contrast: Int) {
        modelContrast = contrast
        changed(4)
    }

    override fun recolor(src: Short, dst: Short) {
        val colors = facesColor ?: return
        for (face in 0 until numFaces) if (colors[face] == src) colors[face] = dst
        billboardSurfaces?.forEachIndexed { index, surface ->
            val face = billboardEffects?.get(index)?.appliesOnFace ?: return@forEachIndexed
            // A billboard's colour follows its face's new colour.
            surface.diffuseColor = hslToRgb(colors[face], -1, modelAmbient, facesAlpha?.get(face) ?: 0)
        }
        changed(4)
    }

    override fun rematerial(src: Short, dst: Short) {
        val materials = facesMaterial ?: return
        for (face in 0 until numFaces) if (materials[face] == src) materials[face] = dst
        changed(4)
    }

    override fun tint(hue: Int, saturation: Int, lightness: Int, opacity: Int) {
        tintHue = hue
        tintSaturation = saturation
        tintLightness = lightness
        tintOpacity = opacity
        changed(4)
    }

    override fun setAmbient(ambient: Int) {
        modelAmbient = ambient
        changed(4)
    }

    /** With no array every face takes alpha; otherwise each face takes its entry. */
    override fun applyEnvironmentAlpha(alpha: Byte, transparency: ByteArray?) {
        // A shorter array is padded with 0 up to numFaces.
        facesAlpha = transparency?.copyOf(numFaces) ?: ByteArray(numFaces) { alpha }
        changed(4)
    }

    /**
     * The footprint the drawn faces cast along the toolkit's sun offsets, in cells of the shadow
     * map (1 shl shadowScale units), as the GL ground places it; shadow is reused when large enough.
     */
    override fun createShadowSprite(shadow: Shadow?): Shadow? {
        if (numVertices == 0 || renderedFaceCount == 0) return null
        val positions = renderPositions()
        val scale = toolkit.shadowScale
        // The shadow is cast along the sun: y × offset / 256 is taken off x, then the result is
        // scaled down by shadowScale. For example, x = 1000, y = -200 and offsetX = 64 give 1000 +
        // 50 = 1050, which is cell 8 at scale 7.
        val xs = IntArray(numVertices) { (verticesX!![it] - (verticesY!![it] * toolkit.shadowOffsetX shr 8)) shr scale }
        val zs = IntArray(numVertices) { (verticesZ!![it] - (verticesY!![it] * toolkit.shadowOffsetZ shr 8)) shr scale }
        val startX = xs.minOrNull()!!
        val startZ = zs.minOrNull()!!
        // Sizes are inclusive of both end cells, so one cell gives 1.
        val sizeX = xs.maxOrNull()!! - startX + 1
        val sizeZ = zs.maxOrNull()!! - startZ + 1
        val result = if (shadow != null && shadow.fitsDimension(sizeX, sizeZ)) shadow else GpuShadow(sizeX, sizeZ)
        result.setDimension(sizeX, sizeZ, startX, startZ)
        result.reset()
        for (face in 0 until renderedFaceCount) {
            val a = positions[facesA!![face].toInt() and 0xffff]
            val b = positions[facesB!![face].toInt() and 0xffff]
            val c = positions[facesC!![face].toInt() and 0xffff]
            result.fillTriangle(xs[c] - startX, xs[a] - startX, zs[a] - startZ, xs[b] - startX, zs[c] - startZ, zs[b] - startZ)
        }
        return result
    }

    /**
     * Lights the faces of this model where they touch model, placed at (x, y, z) from it: the
     * normals of positions the two share are summed into both, so the seam is shaded smoothly.
     */
    override fun applyShading(model: Model, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
        val other = model as? ModelGL ?: return
        if (normalsX == null) calculateNormals()
        if (other.normalsX == null) other.calculateNormals()
        val mine = HashMap<Long, Int>()
        // Moving this model's positions by -(x, y, z) puts them in the other model's frame. When
        // two positions coincide, the later one wins.
        for (p in 0 until numVertices) mine[key(verticesX!![p] - x, verticesY!![p] - y, verticesZ!![p] - z)] = p
        for (q in 0 until other.numVertices) {
            val p = mine[key(other.verticesX!![q], other.verticesY!![q], other.verticesZ!![q])] ?: continue
            // A position's render vertex a keeps the running sum over every render vertex of q,
            // not just one.
            for (slot in triangles!![p] until triangles!![p + 1]) {
                val a = vertexNormalIndices!![slot] - 1
                if (a < 0) break
                for (otherSlot in other.triangles!![q] until other.triangles!![q + 1]) {
                    val b = other.vertexNormalIndices!![otherSlot] - 1
                    if (b < 0) break
                    // The sum is cut to 16 bits.
                    val sx = (normalsX!![a] + other.normalsX!![b]).toShort()
                    val sy = (normalsY!![a] + other.normalsY!![b]).toShort()
                    val sz = (normalsZ!![a] + other.normalsZ!![b]).toShort()
                    normalsX!![a] = sx; normalsY!![a] = sy; normalsZ!![a] = sz
                    if (renderTypeAdjustment) {
                        other.normalsX!![b] = sx; other.normalsY!![b] = sy; other.normalsZ!![b] = sz
                    }
                }
            }
        }
        changed(2)
        other.changed(2)
    }

    /**
     * 21 bits per axis. Coordinates are matched modulo 2^21, so -1 (0x1fffff) and 2^21 - 1 give
     * the same key.
     */
    private fun key(x: Int, y: Int, z: Int): Long = (x.toLong() and 0x1fffff shl 42) or (y.toLong() and 0x1fffff shl 21) or (z.toLong() and 0x1fffff)

    /** A copy into the toolkit's copy slot copyType (0 to 6), sharing what functionMask leaves alone. */
    override fun copy(copyType: Byte, functionMask: Int, recalculateBeforeCopy: Boolean): Model? =
        copyModelData(toolkit.copyDst[copyType.toInt()]!!, toolkit.copySrc[copyType.toInt()]!!, functionMask, recalculateBeforeCopy)

    /** Gives this model buffer holders of its own, so a copy slot never draws another model's buffers. */
    fun ensureSlotBuffers() {
        if (vertexBuffer == null) vertexBuffer = ArraySlot()
        if (normalsBuffer == null) normalsBuffer = ArraySlot()
        if (colorsBuffer == null) colorsBuffer = ArraySlot()
        if (uvBuffer == null) uvBuffer = ArraySlot()
    }

    /**
     * Copies this model into dst: arrays functionMask alters are copied (positions into arrays dst
     * made for earlier copies, never ones spare, the other slot, still draws), the rest are shared. With recalculate the
     * bounds are worked out first so the copy starts with them.
     */
    fun copyModelData(dst: ModelGL, spare: ModelGL, functionMask: Int, recalculate: Boolean): ModelGL {
        if (recalculate) calculateBounds()
        dst.numVertices = numVertices
        dst.numFaces = numFaces
        dst.numNormals = numNormals
        dst.renderedFaceCount = renderedFaceCount
        dst.maxDepth = maxDepth
        val vertices = ModelFunctionMaskGL.altersVerticePosition(functionMask)
        dst.verticesX = if (vertices) ints(verticesX, dst.ownedVertices, 0, spare.verticesX) else verticesX
        dst.verticesY = if (vertices) ints(verticesY, dst.ownedVertices, 1, spare.verticesY) else verticesY
        dst.verticesZ = if (vertices) ints(verticesZ, dst.ownedVertices, 2, spare.verticesZ) else verticesZ
        val normals = vertices || functionMask and (ModelFunctionMask.DISPLACE_NORMALS or ModelFunctionMask.ALTERS_LIGHT) != 0
        dst.normalsX = if (normals) normalsX?.copyOf() else normalsX
        dst.normalsY = if (normals) normalsY?.copyOf() else normalsY
        dst.normalsZ = if (normals) normalsZ?.copyOf() else normalsZ
        dst.magnitudes = magnitudes
        dst.facesColor = if (ModelFunctionMaskGL.altersColor(functionMask)) facesColor?.copyOf() else facesColor
        // A copy that alters alpha always gets an array of its own, zeros when the source has
        // none.
        dst.facesAlpha = if (ModelFunctionMaskGL.altersAlpha(functionMask)) facesAlpha?.copyOf() ?: ByteArray(numFaces) else facesAlpha
        val facing = ModelFunctionMaskGL.altersFacing(functionMask)
        // Only facesB and facesC are ever swapped (see mirror), so facesA can always be shared.
        dst.facesA = facesA
        dst.facesB = if (facing) facesB?.copyOf() else facesB
        dst.facesC = if (facing) facesC?.copyOf() else facesC
        dst.facesMaterial = if (ModelFunctionMaskGL.altersTextures(functionMask)) facesMaterial?.copyOf() else facesMaterial
        dst.faceRenderType = faceRenderType
        dst.facesLayer = facesLayer
        dst.verticesSubmeshes = verticesSubmeshes
        dst.facesSubmeshes = facesSubmeshes
        dst.triangles = triangles
        dst.vertexNormalIndices = vertexNormalIndices
        dst.textureU = textureU
        dst.textureV = textureV
        dst.meshFaceIndices = meshFaceIndices
        dst.vertexGroups = vertexGroups
        dst.faceGroups = faceGroups
        dst.billboardCount = billboardCount
        dst.billboardEffects = billboardEffects
        dst.billboardGroups = billboardGroups
        dst.billboardSurfaces = if (ModelFunctionMaskGL.copyBillboards(functionMask)) billboardSurfaces?.map { it.copy() }?.toTypedArray() else billboardSurfaces
        dst.modelFunctionMask = functionMask
        dst.preferenceFlags = preferenceFlags
        dst.modelAmbient = modelAmbient
        dst.modelContrast = modelContrast
        dst.tintHue = tintHue
        dst.tintSaturation = tintSaturation
        dst.tintLightness = tintLightness
        dst.tintOpacity = tintOpacity
        dst.boundsValid = boundsValid
        dst.boundMinX = boundMinX; dst.boundMaxX = boundMaxX
        dst.boundMinY = boundMinY; dst.boundMaxY = boundMaxY
        dst.boundMinZ = boundMinZ; dst.boundMaxZ = boundMaxZ
        dst.boundSize2d = boundSize2d; dst.boundSize3d = boundSize3d
        // A copy that may rewind faces must not write into the source's element buffer, so it gets
        // a new one and all five buffers are filled.
        dst.elementsBuffer = if (facing) null else elementsBuffer
        dst.dirty = if (facing) 31 else 15
        dst.poseBase = this
        dst.poseBaseIdentity = identity()
        dst.poseBaseStamp = contentStamp
        dst.modernBuilt = null
        dst.modernYaw = modernYaw
        // A changed stamp tells caches keyed on it that the copy's content is new.
        dst.contentStamp++
        return dst
    }

    /**
     * A copy of source in owned[axis] when that array (one this model made for an earlier copy,
     * and not shared with spare) is large enough, else in a new one kept there.
     */
    private fun ints(source: IntArray?, owned: Array<IntArray?>, axis: Int, spare: IntArray?): IntArray? {
        source ?: return null
        var into = owned[axis]
        // A new array is made when the kept one is the source itself, is still spare's (the other
        // slot, which may still be drawn), or is too short. A longer kept array is reused, and its
        // tail is left as it was.
        if (into == null || into === source || into === spare || into.size < source.size) {
            into = IntArray(source.size)
            owned[axis] = into
        }
        System.arraycopy(source, 0, into, 0, source.size)
        return into
    }

    /** Gives this copy normals of its own where they are still base's. */
    fun detachSharedNormals(base: ModelGL) {
        if (normalsX != null && normalsX === base.normalsX) normalsX = normalsX!!.copyOf()
        if (normalsY != null && normalsY === base.normalsY) normalsY = normalsY!!.copyOf()
        if (normalsZ != null && normalsZ === base.normalsZ) normalsZ = normalsZ!!.copyOf()
        if (magnitudes != null && magnitudes === base.magnitudes) magnitudes = magnitudes!!.copyOf()
    }

    /** A number that tells this model instance apart from every other. */
    fun identity(): Long = uid

    /** A hash of the positions, normals, face colours and alphas. */
    fun contentFingerprint(): Long {
        var h = 1125899906842597L
        // Xor-then-multiply mixing, so the result depends on the order of the values.
        fun mix(value: Long) { h = (h xor value) * -7046029254386353131L }
        mix(numVertices.toLong()); mix(numNormals.toLong()); mix(numFaces.toLong())
        for (p in 0 until numVertices) mix((verticesX!![p].toLong() shl 40) xor (verticesY!![p].toLong() shl 20) xor verticesZ!![p].toLong())
        normalsX?.let { for (n in 0 until numNormals) mix((it[n].toLong() shl 32) xor (normalsY!![n].toLong() shl 16) xor normalsZ!![n].toLong()) }
        facesColor?.let { for (face in 0 until numFaces) mix(it[face].toLong()) }
        facesAlpha?.let { for (face in 0 until numFaces) mix(it[face].toLong()) }
        // Never returns 0.
        return if (h == 0L) 1L else h
    }

    /** Bytes held by the model's arrays. */
    fun estimateRetainedBytes(): Long = estimatePrivateBytes(null) +
        sizeOf(facesA) + sizeOf(facesB) + sizeOf(facesC) + sizeOf(triangles) + sizeOf(vertexNormalIndices) +
        4L * ((textureU?.size ?: 0) + (textureV?.size ?: 0))

    /** Bytes held by the arrays of this model that it does not share with base. */
    fun estimatePrivateBytes(base: ModelGL?): Long {
        // A fixed 64 bytes per model object. Alpha counts one byte per face, and magnitudes are
        // not counted.
        var bytes = 64L
        if (base == null || verticesX !== base.verticesX) bytes += sizeOf(verticesX)
        if (base == null || verticesY !== base.verticesY) bytes += sizeOf(verticesY)
        if (base == null || verticesZ !== base.verticesZ) bytes += sizeOf(verticesZ)
        if (base == null || normalsX !== base.normalsX) bytes += sizeOf(normalsX)
        if (base == null || normalsY !== base.normalsY) bytes += sizeOf(normalsY)
        if (base == null || normalsZ !== base.normalsZ) bytes += sizeOf(normalsZ)
        if (base == null || facesColor !== base.facesColor) bytes += sizeOf(facesColor)
        if (base == null || facesAlpha !== base.facesAlpha) bytes += (facesAlpha?.size ?: 0).toLong()
        return bytes
    }

    private fun sizeOf(array: IntArray?): Long = 4L * (array?.size ?: 0)
    private fun sizeOf(array: ShortArray?): Long = 2L * (array?.size ?: 0)

    /** Animation needs the vertex groups; without them frames cannot move anything. */
    override fun startAnimation(): Boolean = vertexGroups != null

    /** The pose-copy form of [startAnimation]: whether frames can be applied to this copy. */
    fun scaleUpForAnimation(): Boolean = startAnimation()

    override fun endAnimation() {
        changed(1 or 2 or 4)
    }

    /** Turns the model about y by rotation (16384 per turn), normals with it. */
    override fun rotateWithNormals(rotation: Int) {
        yaxisRotateWithoutNormals(rotation)
        // Rotation wraps at 16384 per turn.
        val sin = MathUtils.SINE[rotation and 0x3fff]
        val cos = MathUtils.COSINE[rotation and 0x3fff]
        val nx = normalsX ?: return
        val nz = normalsZ!!
        for (n in 0 until numNormals) {
            val x = nx[n].toInt()
            val z = nz[n].toInt()
            // The shr 14 takes out the tables' fixed-point scale.
            nx[n] = ((z * sin + x * cos) shr 14).toShort()
            nz[n] = ((z * cos - x * sin) shr 14).toShort()
        }
        changed(2)
    }

    /** Applies one frame transform to every vertex of the labelled groups. */
    override fun animatePartialtransform(baseTransformType: Int, label: IntArray, x: Int, y: Int, z: Int, rotation: Int, lights: Boolean) {
        when {
            SkinVerify.remaining > 0 -> SkinVerify.partial(this, baseTransformType, label, x, y, z, rotation, lights)
            SkinKernels.SPLIT -> animatePartialtransformSplit(baseTransformType, label, x, y, z, rotation, lights)
            else -> animatePartialtransformLegacy(baseTransformType, label, x, y, z, rotation, lights)
        }
    }

    /** As animatePartialtransform, but only for the vertices and faces of the submesh mask. */
    override fun animateTransform(baseTransformType: Int, label: IntArray, x: Int, y: Int, z: Int, lights: Boolean, submesh: Int, verticesData: IntArray) {
        when {
            SkinVerify.remaining > 0 -> SkinVerify.submesh(this, baseTransformType, label, x, y, z, lights, submesh)
            SkinKernels.SPLIT -> animateTransformSplit(baseTransformType, label, x, y, z, lights, submesh)
            else -> animateTransformLegacy(baseTransformType, label, x, y, z, lights, submesh, verticesData)
        }
    }

    fun animatePartialtransformLegacy(type: Int, label: IntArray, x: Int, y: Int, z: Int, rotation: Int, lights: Boolean) =
        transformLegacy(type, label, x, y, z, rotation, lights, -1)

    fun animateTransformLegacy(type: Int, label: IntArray, x: Int, y: Int, z: Int, lights: Boolean, submesh: Int, verticesData: IntArray) =
        transformLegacy(type, label, x, y, z, 0, lights, submesh)

    /**
     * The transforms one vertex at a time. Type 0 sets the shared origin to the centre of the
     * groups plus (x, y, z); 1 moves them; 2 rotates them about the origin (rotation 0: z, x, then
     * y; 1: x, z, then y), normals too with lights; 3 scales them about the origin by 128ths; 5
     * shifts face alpha, 7 face colour (hue, saturation, lightness); 8 to 10 move, turn and scale
     * billboards. A submesh of -1 takes every vertex.
     */
    private fun transformLegacy(type: Int, label: IntArray, x: Int, y: Int, z: Int, rotation: Int, lights: Boolean, submesh: Int) {
        if (type == 5 || type == 7) return transformFaces(type, label, x, y, z, submesh)
        if (type >= 8) return transformBillboards(type, label, x, y, z)
        val groups = vertexGroups ?: return
        val vs = verticesSubmeshes
        val xs = verticesX!!; val ys = verticesY!!; val zs = verticesZ!!
        fun takes(v: Int) = submesh == -1 || vs == null || submesh and vs[v].toInt() != 0
        if (type == 0) {
            var count = 0; var sx = 0; var sy = 0; var sz = 0
            for (l in label) {
                // Labels past the last group are ignored. A vertex in two listed groups is counted
                // and moved twice.
                if (l >= groups.size) continue
                for (v in groups[l]!!) if (takes(v)) { sx += xs[v]; sy += ys[v]; sz += zs[v]; count++ }
            }
            setOrigin(count, sx, sy, sz, x, y, z)
            return
        }
        for (l in label) {
            if (l >= groups.size) continue
            for (v in groups[l]!!) {
                if (!takes(v)) continue
                when (type) {
                    1 -> { xs[v] += x; ys[v] += y; zs[v] += z }
                    2 -> {
                        var px = xs[v] - originX; var py = ys[v] - originY; var pz = zs[v] - originZ
                        // Axis indices: 0 is x, 1 is y, 2 is z. AXES_ZXY turns about z first, then
                        // x, then y.
                        for (axis in if (rotation == 1) AXES_XZY else AXES_ZXY) {
                            val angle = when (axis) { 0 -> x; 1 -> y; else -> z }
                            if (angle == 0) continue
                            // The angles index the tables unmasked, so x, y and z must already lie
                            // within the table range.
                            val sin = MathUtils.SINE[angle]; val cos = MathUtils.COSINE[angle]
                            when (axis) {
                                // Turning about z changes x and y, about x changes y and z, about
                                // y changes x and z. Adding 16383 before the shift rounds the
                                // fixed-point product up.
                                2 -> { val nx = (cos * px + sin * py + 16383) shr 14; py = (cos * py - sin * px + 16383) shr 14; px = nx }
                                0 -> { val ny = (cos * py - sin * pz + 16383) shr 14; pz = (cos * pz + sin * py + 16383) shr 14; py = ny }
                                else -> { val nx = (cos * px + sin * pz + 16383) shr 14; pz = (cos * pz - sin * px + 16383) shr 14; px = nx }
                            }
                        }
                        xs[v] = px + originX; ys[v] = py + originY; zs[v] = pz + originZ
                        if (lights) SkinKernels.rotateVertexNormals(v, triangles!!, vertexNormalIndices!!, normalsX!!, normalsY!!, normalsZ!!, x, y, z)
                    }
                    3 -> {
                        // Scale in 128ths about the origin: 256 doubles and 64 halves, with the
                        // shift rounding down.
                        xs[v] = ((xs[v] - originX) * x shr 7) + originX
                        ys[v] = ((ys[v] - originY) * y shr 7) + originY
                        zs[v] = ((zs[v] - originZ) * z shr 7) + originZ
                    }
                }
            }
        }
        changed(if (type == 2 && lights) 3 else 1)
    }

    fun animatePartialtransformSplit(type: Int, label: IntArray, x: Int, y: Int, z: Int, rotation: Int, lights: Boolean) =
        transformSplit(type, label, x, y, z, rotation, lights, -1)

    fun animateTransformSplit(type: Int, label: IntArray, x: Int, y: Int, z: Int, lights: Boolean, submesh: Int) =
        transformSplit(type, label, x, y, z, 0, lights, submesh)

    /** The transforms of [transformLegacy] over the group kernels of [SkinKernels]. */
    private fun transformSplit(type: Int, label: IntArray, x: Int, y: Int, z: Int, rotation: Int, lights: Boolean, submesh: Int) {
        if (type == 5 || type == 7) return transformFaces(type, label, x, y, z, submesh)
        if (type >= 8) return transformBillboards(type, label, x, y, z)
        val groups = vertexGroups ?: return
        val vs = verticesSubmeshes
        val all = submesh == -1 || vs == null
        val xs = verticesX!!; val ys = verticesY!!; val zs = verticesZ!!
        when (type) {
            0 -> {
                val sums = IntArray(3)
                val count = if (all) SkinKernels.originSums(xs, ys, zs, groups, label, sums) else SkinKernels.originSumsSub(xs, ys, zs, groups, label, vs!!, submesh, sums)
                setOrigin(count, sums[0], sums[1], sums[2], x, y, z)
                return
            }
            1 -> if (all) SkinKernels.translate(xs, ys, zs, groups, label, x, y, z) else SkinKernels.translateSub(xs, ys, zs, groups, label, vs!!, submesh, x, y, z)
            2 -> {
                if (!all) SkinKernels.rotateZXYSub(xs, ys, zs, groups, label, vs!!, submesh, x, y, z, originX, originY, originZ)
                else if (rotation == 1) SkinKernels.rotateXZY(xs, ys, zs, groups, label, x, y, z, originX, originY, originZ)
                else SkinKernels.rotateZXY(xs, ys, zs, groups, label, x, y, z, originX, originY, originZ)
                if (lights) {
                    if (all) SkinKernels.rotateNormals(groups, label, triangles!!, vertexNormalIndices!!, normalsX!!, normalsY!!, normalsZ!!, x, y, z)
                    else SkinKernels.rotateNormalsSub(groups, label, vs!!, submesh, triangles!!, vertexNormalIndices!!, normalsX!!, normalsY!!, normalsZ!!, x, y, z)
                }
            }
            3 -> if (all) SkinKernels.scale(xs, ys, zs, groups, label, x, y, z, originX, originY, originZ)
                else SkinKernels.scaleSub(xs, ys, zs, groups, label, vs!!, submesh, x, y, z, originX, originY, originZ)
            else -> return
        }
        changed(if (type == 2 && lights) 3 else 1)
    }

    /** Origin at the mean of count summed positions plus (x, y, z), or at (x, y, z) when none. */
    private fun setOrigin(count: Int, sx: Int, sy: Int, sz: Int, x: Int, y: Int, z: Int) {
        withinOrigin = count > 0
        if (count > 0) {
            // Integer division truncates towards zero.
            originX = sx / count + x
            originY = sy / count + y
            originZ = sz / count + z
        } else {
            originX = x
            originY = y
            originZ = z
        }
    }

    /** Type 5: face alpha shifted by x * 8; type 7: face HSL shifted by (x, y, z). */
    private fun transformFaces(type: Int, label: IntArray, x: Int, y: Int, z: Int, submesh: Int) {
        val groups = faceGroups ?: return
        val fs = facesSubmeshes
        if (type == 5) {
            val alpha = facesAlpha ?: return
            for (l in label) {
                if (l < 0 || l >= groups.size) continue
                for (face in groups[l]) {
                    if (submesh != -1 && fs != null && submesh and fs[face].toInt() == 0) continue
                    // x is in steps of 8, so x = 4 adds 32 to the alpha byte, kept within 0 to
                    // 255.
                    alpha[face] = ((alpha[face].toInt() and 0xff) + x * 8).coerceIn(0, 255).toByte()
                }
            }
        } else {
            val colors = facesColor ?: return
            for (l in label) {
                if (l < 0 || l >= groups.size) continue
                for (face in groups[l]) {
                    if (submesh != -1 && fs != null && submesh and fs[face].toInt() == 0) continue
                    val hsl = colors[face].toInt() and 0xffff
                    // HSL is 6 bits hue, 3 bits saturation and 7 bits lightness. Hue wraps mod 64:
                    // hue 35 with x = 30 gives 1. Saturation moves by y / 4 and lightness by z,
                    // each clamped.
                    val hue = (hsl shr 10) + x and 63
                    val saturation = ((hsl shr 7 and 7) + y / 4).coerceIn(0, 7)
                    val lightness = ((hsl and 127) + z).coerceIn(0, 127)
                    colors[face] = (hue shl 10 or (saturation shl 7) or lightness).toShort()
                }
            }
        }
        changed(4)
    }

    /** Type 8 moves the labelled billboards by (x, y), 9 turns them by x, 10 scales them by (x, y)/128. */
    private fun transformBillboards(type: Int, label: IntArray, x: Int, y: Int, z: Int) {
        val groups = billboardGroups ?: return
        val surfaces = billboardSurfaces ?: return
        for (l in label) {
            if (l < 0 || l >= groups.size) continue
            for (index in groups[l]) {
                val surface = surfaces[index]
                when (type) {
                    8 -> { surface.offsetX += x; surface.offsetY += y }
                    9 -> surface.rotation = surface.rotation + x and 0x3fff
                    // Rotation wraps at 16384. Scale is in 128ths, so 128 leaves a billboard as it
                    // is.
                    10 -> { surface.scaleX = surface.scaleX * x shr 7; surface.scaleY = surface.scaleY * y shr 7 }
                }
            }
        }
    }

    /** Transforms every position, as the shadow pass of an animation has no groups to pick from. */
    override fun animateShadowtransform(transformType: Int, x: Int, y: Int, z: Int) {
        val groups = vertexGroups
        // A single group 0 holding every position, taken by ALL_LABEL. Face and billboard types
        // use their own groups and ignore it.
        vertexGroups = arrayOf(IntArray(numVertices) { it })
        try {
            // finally puts the real groups back even when a transform throws.
            transformLegacy(transformType, ALL_LABEL, x, y, z, 0, false, -1)
        } finally {
            vertexGroups = groups
        }
    }

    companion object {
        private val NEXT_ID = AtomicLong()
        private val AXES_ZXY = intArrayOf(2, 0, 1)
        private val AXES_XZY = intArrayOf(0, 2, 1)
        private val ALL_LABEL = intArrayOf(0)
        private const val GL_FLOAT = 5126
        private const val GL_UNSIGNED_BYTE = 5121

        /** Origin of the current animation transforms, shared by all GL models (the frames run one at a time). */
        @JvmField var originX = 0
        @JvmField var originY = 0
        @JvmField var originZ = 0
        /** Whether the last origin was the centre of some vertices. */
        @JvmField var withinOrigin = false

        /** The HSL colour hsl with its lightness scaled by ambient/128, kept within 2 to 126. */
        @JvmStatic
        fun adjustLuminance(hsl: Int, ambient: Int): Int {
            // The lightness is scaled by ambient / 128 and the hue and saturation bits are kept.
            // Lightness 100 with ambient 64 gives 50, and with ambient 256 it gives 200, clamped
            // to 126.
            val lightness = ((hsl and 127) * ambient shr 7).coerceIn(2, 126)
            return (hsl and 0xff80) + lightness
        }
    }
}
