/*
 * Turns a decoded mesh into a non-indexed triangle buffer of 40-byte interleaved vertices, plus
 * one index batch per run of equal material, and can later re-bake only the colour bytes of such a
 * buffer. build works in fixed passes: it sums smooth vertex normals, collects billboard-hidden
 * faces, filters faces, and sorts the survivors opaque before translucent and by material. It then
 * computes per-texture projection transforms, writes three vertices per face with UVs, normal and
 * packed colour, splits the result into batches and hashes it. recolour depends on the
 * acceptedFaces order that build records to find each face's colour bytes. The object also keeps
 * aggregate skip counters that every completed build call adds to.
 */
package com.allabex.game.runetek5.graphics.modern.util

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.billboard.BillboardTypeList
import com.allabex.game.runetek5.graphics.modern.batch.ModelCache
import com.allabex.game.runetek5.utils.ColorUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.lwjgl.system.MemoryUtil

/**
 * Builds a render-ready interleaved vertex buffer from a decoded mesh and material provider.
 *
 * Vertex format (40 bytes): position(3f), normal(3f), uv(2f), rgba(4b), padding(1f).
 */
object ModernModelBuilder {

    /**
     * Byte offset of the colour bytes inside one vertex: three position floats, three normal
     * floats and two UV floats come first, so 8 × 4 = 32.
     */
    const val COLOR_OFFSET = 32

    /**
     * Diagnostic visual mode (system property `render.mbtint`): every face gets a solid magenta
     * colour instead of its lit colour.
     */
    @JvmField
    val MB_TINT: Boolean = System.getProperty("render.mbtint")?.equals("true", true) ?: false

    /** Aggregate per-reason skip counters (diagnostic). */
    @JvmField var aggSource: Long = 0
    @JvmField var aggBillboard: Long = 0
    @JvmField var aggRenderType: Long = 0
    @JvmField var aggInvalidVertex: Long = 0
    @JvmField var aggTransparent: Long = 0
    @JvmField var aggMaterial: Long = 0

    /** Diagnostic summary of per-reason skip counters. */
    @JvmStatic
    fun skipSummary(): String =
        "mbSkip[src=$aggSource bb=$aggBillboard rt=$aggRenderType badVert=$aggInvalidVertex alpha=$aggTransparent mat=$aggMaterial]"

    /**
     * Re-bakes the colour bytes of an already-built model's interleaved buffer for new face
     * colours and ambient, without regenerating the geometry. Uses the same colour computation
     * as [build]'s vertex loop.
     *
     * @param meshFaceIndices for each source face, its mesh-face index; when null (or when
     * [facesColor] is null) an unchanged copy of the vertex data is returned.
     */
    @JvmStatic
    fun recolour(
        built: BuiltModel,
        facesColor: ShortArray?,
        facesAlpha: ByteArray?,
        facesMaterial: ShortArray?,
        ambient: Int,
        colorTable: IntArray,
        materialProvider: MaterialProvider?,
        meshFaceIndices: IntArray?,
    ): ByteArray {
        // The built model's own buffer is never modified. The same unchanged copy is returned when
        // colours or the face mapping are missing.
        val baked = built.vertexData.copyOf()
        if (facesColor == null || meshFaceIndices == null) return baked

        // faceLookup inverts meshFaceIndices: for mesh face m it holds the position i where
        // meshFaceIndices[i] == m, or -1. Example: [4, 2] gives a size-5 table [-1, -1, 1, -1, 0].
        // If a mesh face is listed twice, the later position wins.
        var maxFace = 0
        for (v in meshFaceIndices) if (v > maxFace) maxFace = v
        val faceLookup = IntArray(maxFace + 1) { -1 }
        for (i in meshFaceIndices.indices) faceLookup[meshFaceIndices[i]] = i

        // acceptedFaces is in build's sorted emission order, so entry i owns vertices 3i, 3i+1 and
        // 3i+2 of the buffer.
        val accepted = built.acceptedFaces
        val stride = 40
        for (i in accepted.indices) {
            val mf = accepted[i]
            // Faces the mapping doesn't cover keep the colour bytes they were baked with.
            if (mf >= faceLookup.size) continue
            val originalFace = faceLookup[mf]
            if (originalFace < 0 || originalFace >= facesColor.size) continue
            // The material id is the one resolved at build time, after detail stripping, so
            // material blending matches the original bake.
            val materialId = if (i < built.acceptedMaterialIds.size) built.acceptedMaterialIds[i] else -1

            val colorHsl = facesColor[originalFace].toInt() and 0xffff
            // A missing alpha counts as 0, which faceColorRgba turns into a fully opaque 255.
            val alpha = facesAlpha?.getOrNull(originalFace)?.toInt()?.and(0xff) ?: 0

            val packed = faceColorRgba(colorTable, colorHsl, materialId, ambient, alpha, materialProvider)
            // Example: face i = 2 starts at 2 × 3 × 40 + 32 = 272. The same four bytes go to
            // offsets 272, 312 and 352, because all three vertices of a face share one colour. The
            // byte order R, G, B, A matches writeVertex.
            var b = i * 3 * stride + COLOR_OFFSET
            repeat(3) {
                baked[b] = ((packed ushr 24) and 0xff).toByte()
                baked[b + 1] = ((packed ushr 16) and 0xff).toByte()
                baked[b + 2] = ((packed ushr 8) and 0xff).toByte()
                baked[b + 3] = (packed and 0xff).toByte()
                b += stride
            }
        }
        return baked
    }

    /**
     * @param stripDetailLayers when true, faces whose material is detail-only are built without
     *        a material instead of with it.
     */
    @JvmStatic
    fun build(
        mesh: Mesh,
        ambient: Int,
        materialProvider: MaterialProvider? = null,
        stripDetailLayers: Boolean = false,
        contrast: Int = 768,
    ): BuiltModel? {
        // build returns null for an empty or incomplete mesh, when the colour table is
        // unavailable, or when every face is filtered out.
        val numFaces = mesh.numFaces
        val numVertices = mesh.numVertices
        if (numFaces <= 0 || numVertices <= 0) return null

        val indices1 = mesh.facesA ?: return null
        val indices2 = mesh.facesB ?: return null
        val indices3 = mesh.facesC ?: return null
        val verticesX = mesh.verticesX ?: return null
        val verticesY = mesh.verticesY ?: return null
        val verticesZ = mesh.verticesZ ?: return null

        // This table is indexed by the luminance-adjusted HSL value inside faceColorRgba.
        val colorTable = ColorUtil.getHslToRgb() ?: return null

        val facesColor = mesh.facesColor
        val facesAlpha = mesh.facesAlpha
        val facesMaterial = mesh.facesMaterial
        val faceRenderType = mesh.faceRenderType

        // Per-vertex sums of integer face normals, and how many faces were summed into each
        // vertex. Only render type 0 faces fill these in the first pass, and only render type 0
        // faces read them in the vertex loop.
        val vertexNormalX = IntArray(numVertices)
        val vertexNormalY = IntArray(numVertices)
        val vertexNormalZ = IntArray(numVertices)
        val normalCount = IntArray(numVertices)

        // Reused for every face so that computeFaceNormal allocates nothing per call.
        val scratchNormal = FloatArray(3)
        // Normal scales derived from the contrast setting (0 means the default 768). Flat-shaded
        // faces scale their face normal by flatNormalScale; smooth-shaded vertices scale their
        // summed normal by smoothNormalScale divided by the number of contributing faces.
        val contr = if (contrast == 0) 768 else contrast
        // Worked numbers: computeFaceNormal yields vectors of length about 256. At contrast 768 a
        // flat normal becomes 256 × 2/768 ≈ 0.67 long, and a smooth vertex summed from one face
        // becomes 256 × 3/768 = 1.0. A larger contrast gives shorter normals.
        val flatNormalScale = 2.0f / contr
        val smoothNormalScale = 3.0f / contr

        // First pass: only render type 0 faces whose three indices are all in range contribute. A
        // vertex shared by several such faces ends up with the sum of their normals.
        for (f in 0 until numFaces) {
            val renderType = faceRenderType?.get(f)?.toInt() ?: 0
            if (renderType != 0) continue

            val idxA = vertexA(indices1, f)
            val idxB = vertexB(indices2, f)
            val idxC = vertexC(indices3, f)

            if (isValidVertex(numVertices, idxA) &&
                isValidVertex(numVertices, idxB) &&
                isValidVertex(numVertices, idxC)) {
                computeFaceNormal(verticesX, verticesY, verticesZ, scratchNormal,
                    indices1, indices2, indices3, f)
                // The face normal components are already whole numbers (computeFaceNormal uses
                // integer division), so toInt loses nothing.
                val nx = scratchNormal[0].toInt()
                val ny = scratchNormal[1].toInt()
                val nz = scratchNormal[2].toInt()

                vertexNormalX[idxA] += nx; vertexNormalY[idxA] += ny; vertexNormalZ[idxA] += nz; normalCount[idxA]++
                vertexNormalX[idxB] += nx; vertexNormalY[idxB] += ny; vertexNormalZ[idxB] += nz; normalCount[idxB]++
                vertexNormalX[idxC] += nx; vertexNormalY[idxC] += ny; vertexNormalZ[idxC] += nz; normalCount[idxC]++
            }
        }

        // Faces carrying a billboard whose type has a uid are hidden from the built geometry.
        var billboardHiddenFaces: HashSet<Int>? = null
        // Billboards that point at faces outside 0 until numFaces are only counted. The hidden set
        // is allocated lazily, on the first billboard whose type has a uid.
        var skipBillboardHidden = 0
        var bbSeen = 0; var bbWithUid = 0; var bbOutOfRange = 0
        val mapIt = mesh.billboards
        if (mapIt != null) {
            for (bb in mapIt) {
                bbSeen++
                if (bb.appliesOnFace !in 0 until numFaces) {
                    bbOutOfRange++
                    continue
                }
                if (BillboardTypeList.list(bb.billboardId).hasUid) {
                    bbWithUid++
                    val hidden = billboardHiddenFaces ?: HashSet<Int>().also { billboardHiddenFaces = it }
                    hidden.add(bb.appliesOnFace)
                }
            }
        }

        var skipRenderType = 0
        var skipInvalidVertex = 0
        var skipTransparent = 0
        var skipMaterialFiltered = 0
        var acceptedCount = 0
        // Parallel accepted lists: source face index and its resolved material id.
        val acceptedFacesArr = IntArray(numFaces)
        val acceptedMatArr = IntArray(numFaces)

        // Second pass decides which faces are emitted. The checks run in order: billboard-hidden,
        // render type 2, out-of-range vertex, then material filter. A skipped face increments only
        // the counter of the first reason that hits it.
        for (f in 0 until numFaces) {
            if (billboardHiddenFaces?.contains(f) == true) {
                skipBillboardHidden++
                continue
            }

            val renderType = faceRenderType?.get(f)?.toInt() ?: 0
            // Render type 2 is dropped. Other non-zero types are kept and drawn with a flat face
            // normal.
            if (renderType == 2) {
                skipRenderType++
                continue
            }

            val idxA = vertexA(indices1, f)
            val idxB = vertexB(indices2, f)
            val idxC = vertexC(indices3, f)

            if (!isValidVertex(numVertices, idxA) ||
                !isValidVertex(numVertices, idxB) ||
                !isValidVertex(numVertices, idxC)) {
                skipInvalidVertex++
                continue
            }

            var materialId = facesMaterial?.get(f)?.toInt() ?: -1
            // The provider is queried with the low 16 bits of the id. Under stripDetailLayers, a
            // detail-only material keeps its face but loses the material: id -1, so the face gets
            // zero UVs and no material blending. Otherwise, a material with skipTriangles drops
            // the whole face. The skipTriangles test does not run for stripped materials.
            if (materialId != -1 && materialProvider != null) {
                val mat = materialProvider.getMaterial(materialId and 0xFFFF)
                if (stripDetailLayers && mat.detailsOnly) {
                    materialId = -1
                } else if (mat.skipTriangles) {
                    skipMaterialFiltered++
                    continue
                }
            }
            // acceptedFacesArr and acceptedMatArr stay parallel: one index refers to the same face
            // in both, including after the sort below.
            acceptedFacesArr[acceptedCount] = f
            acceptedMatArr[acceptedCount] = materialId
            acceptedCount++
        }

        if (acceptedCount == 0) return null

        // Opaque faces first, then translucent ones; each group ordered by material id.
        // `(isTranslucent << 24) | (materialId + 1)` is the key; the sort is stable, so source
        // order is kept within a key.
        val sortKeys = IntArray(acceptedCount)
        for (i in 0 until acceptedCount) {
            val mid = acceptedMatArr[i]
            val faceAlpha = facesAlpha?.get(acceptedFacesArr[i])?.toInt() ?: 0
            val translucent = faceAlpha != 0 ||
                (mid >= 0 && materialProvider != null &&
                    materialProvider.getMaterial(mid and 0xFFFF).effectCombiner != 0)
            // Example keys: an opaque face with material 5 gets 6; an opaque face with no material
            // (-1) gets 0, so it sorts first; a translucent face with material 5 gets 0x1000006. A
            // face counts as translucent if its alpha is non-zero or its material's effectCombiner
            // is non-zero.
            sortKeys[i] = ((if (translucent) 1 shl 24 else 0)) or ((mid + 1) and 0xFFFFFF)
        }
        // perm lists accepted positions in key order. Copying both arrays through perm and back
        // keeps them parallel.
        val perm = (0 until acceptedCount).sortedBy { sortKeys[it] }
        val sortedFaces = IntArray(acceptedCount)
        val sortedMats = IntArray(acceptedCount)
        for (i in perm.indices) {
            sortedFaces[i] = acceptedFacesArr[perm[i]]
            sortedMats[i] = acceptedMatArr[perm[i]]
        }
        System.arraycopy(sortedFaces, 0, acceptedFacesArr, 0, acceptedCount)
        System.arraycopy(sortedMats, 0, acceptedMatArr, 0, acceptedCount)

        // Transforms are only computed when the mesh has texture slots; otherwise computeUVs
        // receives null.
        val textureTransforms = if (mesh.facesTexture != null && mesh.numTextures > 0) {
            computeTextureTransforms(mesh)
        } else null

        // Vertices are not shared between faces: face i takes vertices 3i, 3i+1 and 3i+2, at 40
        // bytes each.
        val totalVertices = acceptedCount * 3
        val stride = 40
        val vertexArray = ByteArray(totalVertices * stride)
        // Floats are written in native byte order. The colour bytes are put one at a time, so
        // their R, G, B, A order does not depend on the platform.
        val byteBuffer = ByteBuffer.wrap(vertexArray).order(ByteOrder.nativeOrder())

        // Holds u, v for vertices A, B and C in slots 0–1, 2–3 and 4–5. computeUVs resets it for
        // every face.
        val scratchUV = FloatArray(6)

        for (i in 0 until acceptedCount) {
            val f = acceptedFacesArr[i]
            val idxA = vertexA(indices1, f)
            val idxB = vertexB(indices2, f)
            val idxC = vertexC(indices3, f)

            val materialId = acceptedMatArr[i]

            // Uses the resolved material id, so faces whose material was stripped get zero UVs.
            computeUVs(mesh, textureTransforms, f, materialId, scratchUV)

            val colorHsl = facesColor?.get(f)?.toInt()?.and(0xffff) ?: 0
            val faceAlphaByte = facesAlpha?.get(f)?.toInt() ?: 0
            val alphaInt = faceAlphaByte and 0xff

            val packedRgba = faceColorRgba(colorTable, colorHsl, materialId, ambient, alphaInt, materialProvider)

            val renderType = faceRenderType?.get(f)?.toInt() ?: 0

            if (renderType == 0) {
                // For these faces the count is at least 1, because this face itself was summed in
                // the first pass. Example: a vertex shared by three type 0 faces is scaled by
                // (3/768)/3, which averages the three normals.
                val scaleA = if (normalCount[idxA] == 0) 0f else smoothNormalScale / normalCount[idxA]
                val scaleB = if (normalCount[idxB] == 0) 0f else smoothNormalScale / normalCount[idxB]
                val scaleC = if (normalCount[idxC] == 0) 0f else smoothNormalScale / normalCount[idxC]

                writeVertex(byteBuffer, verticesX, verticesY, verticesZ, idxA,
                    vertexNormalX[idxA] * scaleA,
                    vertexNormalY[idxA] * scaleA,
                    vertexNormalZ[idxA] * scaleA,
                    scratchUV[0], scratchUV[1], packedRgba)

                writeVertex(byteBuffer, verticesX, verticesY, verticesZ, idxB,
                    vertexNormalX[idxB] * scaleB,
                    vertexNormalY[idxB] * scaleB,
                    vertexNormalZ[idxB] * scaleB,
                    scratchUV[2], scratchUV[3], packedRgba)

                writeVertex(byteBuffer, verticesX, verticesY, verticesZ, idxC,
                    vertexNormalX[idxC] * scaleC,
                    vertexNormalY[idxC] * scaleC,
                    vertexNormalZ[idxC] * scaleC,
                    scratchUV[4], scratchUV[5], packedRgba)
            } else {
                // Flat faces recompute their own normal rather than reading the per-vertex sums,
                // because those sums hold only type 0 contributions.
                computeFaceNormal(verticesX, verticesY, verticesZ, scratchNormal,
                    indices1, indices2, indices3, f)
                val faceNx = scratchNormal[0] * flatNormalScale
                val faceNy = scratchNormal[1] * flatNormalScale
                val faceNz = scratchNormal[2] * flatNormalScale

                writeVertex(byteBuffer, verticesX, verticesY, verticesZ, idxA,
                    faceNx, faceNy, faceNz,
                    scratchUV[0], scratchUV[1], packedRgba)

                writeVertex(byteBuffer, verticesX, verticesY, verticesZ, idxB,
                    faceNx, faceNy, faceNz,
                    scratchUV[2], scratchUV[3], packedRgba)

                writeVertex(byteBuffer, verticesX, verticesY, verticesZ, idxC,
                    faceNx, faceNy, faceNz,
                    scratchUV[4], scratchUV[5], packedRgba)
            }
        }

        // One batch per contiguous run of equal material id; all negative ids count as -1.
        val textureBatches = ArrayList<BuiltModel.TextureBatch>()
        // Each batch lists its faces' vertex positions 3j, 3j+1, 3j+2. Example: sorted materials
        // [-1, -1, 5, 5, 7] give three batches: -1 with 0..5, 5 with 6..11, and 7 with 12..14. A
        // material used by both opaque and translucent faces can end up in more than one batch.
        var runStart = 0
        while (runStart < acceptedCount) {
            val currentTexture = if (acceptedMatArr[runStart] < 0) -1 else acceptedMatArr[runStart]
            var runEnd = runStart + 1
            while (runEnd < acceptedCount &&
                (if (acceptedMatArr[runEnd] < 0) -1 else acceptedMatArr[runEnd]) == currentTexture) {
                runEnd++
            }
            val indices = IntArray((runEnd - runStart) * 3)
            var idx = 0
            for (j in runStart until runEnd) {
                indices[idx++] = j * 3; indices[idx++] = j * 3 + 1; indices[idx++] = j * 3 + 2
            }
            textureBatches.add(BuiltModel.TextureBatch(currentTexture, indices))
            runStart = runEnd
        }

        // Content hash: FNV-1a over the vertex bytes and the batch material ids.
        val contentHash = contentHash(vertexArray, textureBatches)

        // Only builds that reach this point add to the aggregate counters; the early null returns
        // are not counted.
        aggSource += numFaces; aggBillboard += skipBillboardHidden; aggRenderType += skipRenderType
        aggInvalidVertex += skipInvalidVertex; aggTransparent += skipTransparent
        aggMaterial += skipMaterialFiltered
        // The id is the content hash, so two builds with equal vertex bytes and equal batch
        // material ids get equal ids.
        val built = BuiltModel(contentHash, acceptedCount, totalVertices, vertexArray, textureBatches,
            skipBillboardHidden, skipRenderType, skipInvalidVertex, skipTransparent,
            numFaces, bbSeen, bbWithUid, bbOutOfRange, skipMaterialFiltered,
            acceptedFacesArr.copyOf(acceptedCount), acceptedMatArr.copyOf(acceptedCount))
        // The diagnostics hook receives the finished model before it is returned.
        ModelVisualDiagnostics.built(mesh, built, materialProvider)
        return built
    }

    /**
     * Vertex bytes are fed in as unsigned bytes. Batch ids are mixed in as whole sign-extended
     * longs, so an id of -1 flips all 64 bits before the multiply.
     */
    private fun contentHash(vertexData: ByteArray, batches: List<BuiltModel.TextureBatch>): Long {
        var h = -0x340d631b7bdddcdbL   // FNV offset basis (0xcbf29ce484222325)
        for (b in vertexData) {
            h = h xor (b.toLong() and 0xFFL)
            h *= 0x100000001b3L       // FNV prime
        }
        for (batch in batches) {
            h = h xor batch.materialId.toLong()
            h *= 0x100000001b3L
        }
        return h
    }

    /**
     * Normalises the summed normal at ref and returns one axis: 0 for x, 1 for y, anything else
     * for z. With no contributions or a zero length, it returns the matching component of (0, 1,
     * 0).
     */
    private fun smoothNormalX(nx: FloatArray, ny: FloatArray, nz: FloatArray, count: IntArray, ref: Int, axis: Int): Float {
        if (count[ref] == 0) return if (axis == 1) 1f else 0f
        val lx = nx[ref]; val ly = ny[ref]; val lz = nz[ref]
        val len = sqrt(lx * lx + ly * ly + lz * lz)
        if (len <= 0f) return if (axis == 1) 1f else 0f
        return when (axis) {
            0 -> lx / len
            1 -> ly / len
            else -> lz / len
        }
    }

    /**
     * Returns a colour packed as 0xRRGGBBAA, with A = 255 minus the face alpha. A face alpha of 0
     * gives 255 (opaque); 64 gives 191. The base RGB comes from the colour table at the
     * luminance-adjusted index; a material can then blend it towards grey and brighten it.
     */
    private fun faceColorRgba(
        colorTable: IntArray,
        colorHsl: Int,
        materialId: Int,
        ambient: Int,
        alpha: Int,
        materialProvider: MaterialProvider?,
    ): Int {
        if (MB_TINT) return 0xFF00FFFF.toInt() // diagnostic magenta, opaque
        var rgb = colorTable[ModelGL.adjustLuminance(colorHsl, ambient)]

        if (materialId != -1 && materialProvider != null) {
            val material = materialProvider.getMaterial(materialId and 0xFFFF)
            val matAlpha = material.alpha.toInt() and 0xFF
            if (matAlpha != 0) {
                // Blend towards the ambient grey by the material's alpha.
                val overlay = if (ambient < 0) 0 else if (ambient > 127) 0x00FFFFFF else ambient * 0x020202
                val inv = 256 - matAlpha
                // Red and blue share one multiply, because the 0xff00ff mask leaves a gap byte
                // between them; green is computed separately. After the shift by 8, each channel
                // is overlay × matAlpha/256 + rgb × (256 − matAlpha)/256. Example: matAlpha 128,
                // channel 0x00, overlay 0x80 gives 0x40.
                val r = ((overlay and 0xff00ff) * matAlpha + (rgb and 0xff00ff) * inv) and 0xff00ff.inv()
                val g = (matAlpha * (overlay and 0xff00) + inv * (rgb and 0xff00)) and 0xff0000
                rgb = (r + g) shr 8
            }
            val brightness = material.brightness.toInt() and 0xFF
            if (brightness != 0) {
                // Each channel is multiplied by 256 + brightness and clamped to 65535, which
                // scales it by 1 + brightness/256 and caps it at 255. Example: channel 200 with
                // brightness 64 gives 200 × 320 = 64000, which becomes 250. Channel 250 gives
                // 80000, which clamps to 65535 and becomes 255.
                val level = brightness + 256
                var rr = ((rgb shr 16) and 0xff) * level
                if (rr > 65535) rr = 65535
                var gg = ((rgb shr 8) and 0xff) * level
                if (gg > 65535) gg = 65535
                var bb = (rgb and 0xff) * level
                if (bb > 65535) bb = 65535
                // The channels are shifted back into place: blue down by 8, green kept in byte 1
                // by masking, and red moved up into byte 2.
                rgb = (bb shr 8) + (gg and 0xff00) + ((rr shl 8) and 0xFF0000)
            }
        }

        val invAlpha = 255 - alpha
        // The 24-bit RGB moves into the top three bytes and the inverted alpha fills the lowest
        // byte.
        return (rgb shl 8) or invAlpha
    }

    /**
     * For each texture slot, finds the bounding box of the vertices of faces that use it, takes
     * its integer centre, and builds a scaled 3×3 projection matrix. Slots with mapping ≤ 0 keep
     * an empty matrix. Planar mapping (0) never reads the matrix. The cylindrical, cube and
     * spherical functions treat an empty matrix as "leave the UVs at zero".
     */
    private fun computeTextureTransforms(mesh: Mesh): TextureTransforms {
        val numTextures = mesh.numTextures
        val facesTexture = mesh.facesTexture!!
        val verticesX = mesh.verticesX!!
        val verticesY = mesh.verticesY!!
        val verticesZ = mesh.verticesZ!!

        val minX = IntArray(numTextures) { Int.MAX_VALUE }
        val maxX = IntArray(numTextures) { Int.MIN_VALUE }
        val minY = IntArray(numTextures) { Int.MAX_VALUE }
        val maxY = IntArray(numTextures) { Int.MIN_VALUE }
        val minZ = IntArray(numTextures) { Int.MAX_VALUE }
        val maxZ = IntArray(numTextures) { Int.MIN_VALUE }

        val numFaces = mesh.numFaces

        for (f in 0 until numFaces) {
            val texId = facesTexture[f].toInt()
            if (texId == -1) continue

            // -1 is tested before masking; other values are read as a slot index 0..255, and slots
            // at or past numTextures are ignored.
            val texture = texId and 0xFF
            if (texture >= numTextures) continue

            for (idx in 0 until 3) {
                val vIdx = when (idx) {
                    0 -> vertexA(mesh.facesA!!, f)
                    1 -> vertexB(mesh.facesB!!, f)
                    else -> vertexC(mesh.facesC!!, f)
                }

                // Out-of-range vertices are left out of the bounding box.
                if (vIdx >= mesh.numVertices) continue

                val x = verticesX[vIdx]
                val y = verticesY[vIdx]
                val z = verticesZ[vIdx]

                if (x < minX[texture]) minX[texture] = x
                if (x > maxX[texture]) maxX[texture] = x

                if (y < minY[texture]) minY[texture] = y
                if (y > maxY[texture]) maxY[texture] = y

                if (z < minZ[texture]) minZ[texture] = z
                if (z > maxZ[texture]) maxZ[texture] = z
            }
        }

        val centerXs = IntArray(numTextures)
        val centerYs = IntArray(numTextures)
        val centerZs = IntArray(numTextures)
        val matrices = Array(numTextures) { FloatArray(0) }

        for (texture in 0 until numTextures) {
            val mapping = mesh.texturesMapping!![texture].toInt()
            if (mapping <= 0) continue

            // A slot that no face uses keeps its MAX/MIN bounds: MAX_VALUE + MIN_VALUE wraps to
            // -1, and -1 / 2 is 0, so its centre is 0.
            centerXs[texture] = (minX[texture] + maxX[texture]) / 2
            centerYs[texture] = (minY[texture] + maxY[texture]) / 2
            centerZs[texture] = (minZ[texture] + maxZ[texture]) / 2

            var scaleX: Float
            var scaleY: Float
            var scaleZ: Float

            when (mapping) {
                // Example: sx = 512 gives scaleX 1 and scaleZ 0.5, while sx = -512 gives scaleX
                // 0.5 and scaleZ 1. scaleY is 64 divided by the Y parameter, which defaults to 1
                // and has zero replaced by 1.
                1 -> { // Cylindrical
                    val sx = scaleParam(mesh.texturesScaleX, texture, 0)
                    if (sx == 0) {
                        scaleX = 1f
                        scaleZ = 1f
                    } else if (sx > 0) {
                        scaleX = 1f
                        scaleZ = sx / 1024f
                    } else {
                        scaleZ = 1f
                        scaleX = -sx / 1024f
                    }
                    scaleY = 64f / nonZero(scaleParam(mesh.texturesScaleY, texture, 1))
                }
                2 -> { // Cube
                    // Each axis scale is 64 divided by its parameter, so a parameter of 128 gives
                    // 0.5. nonZero replaces 0 with 1 to avoid dividing by zero.
                    scaleX = 64f / nonZero(scaleParam(mesh.texturesScaleX, texture, 1))
                    scaleY = 64f / nonZero(scaleParam(mesh.texturesScaleY, texture, 1))
                    scaleZ = 64f / nonZero(scaleParam(mesh.texturesScaleZ, texture, 1))
                }
                else -> { // Spherical
                    // Parameters default to 1024, which gives a scale of exactly 1.
                    scaleX = scaleParam(mesh.texturesScaleX, texture, 1024) / 1024f
                    scaleY = scaleParam(mesh.texturesScaleY, texture, 1024) / 1024f
                    scaleZ = scaleParam(mesh.texturesScaleZ, texture, 1024) / 1024f
                }
            }

            val faceX = mesh.textureFaceX!![texture]
            val faceY = mesh.textureFaceY!![texture]
            val faceZ = mesh.textureFaceZ!![texture]
            // The rotation is read as an unsigned byte, 0..255; a missing array gives 0.
            val rotation = mesh.texturesRotation?.get(texture)?.toInt()?.and(0xFF) ?: 0

            matrices[texture] = createTextureMatrix(
                faceX.toInt(), faceY.toInt(), faceZ.toInt(),
                rotation,
                scaleX, scaleY, scaleZ)
        }

        return TextureTransforms(centerXs, centerYs, centerZs, matrices)
    }

    /**
     * A missing array, or an index past its end, yields the default.
     */
    private fun scaleParam(array: IntArray?, index: Int, default: Int): Int =
        if (array != null && index < array.size) array[index] else default

    private fun nonZero(value: Int): Int = if (value == 0) 1 else value

    /**
     * Returns a row-major 3×3 matrix. A tilt about a horizontal axis is applied first, by the
     * angle whose cosine is cosCode / 32767; a rotation about Y by the rotation value follows.
     * Rows are then scaled by scaleX, scaleY and scaleZ.
     */
    private fun createTextureMatrix(
        axisX: Int,
        cosCode: Int,
        axisZ: Int,
        rotation: Int,
        scaleX: Float,
        scaleY: Float,
        scaleZ: Float,
    ): FloatArray {
        val rotMatrix = FloatArray(9)
        val result = FloatArray(9)

        // Only entries 0, 2, 4, 6 and 8 are set, making a rotation about Y; the other entries stay
        // 0.
        val rotRad = rotation * 0.024543693f
        val cosRot = cos(rotRad)
        val sinRot = sin(rotRad)

        rotMatrix[0] = cosRot
        rotMatrix[2] = sinRot
        rotMatrix[4] = 1f
        rotMatrix[6] = -sinRot
        rotMatrix[8] = cosRot

        val axisMatrix = FloatArray(9)

        // Fixed-point cosine -> [-1..+1]
        val cosA = cosCode / 32767f
        // The sine is taken as the negative root. cosCode 32767 gives cos 1 and sin 0, which means
        // no tilt.
        val sinA = -sqrt(1f - cosA * cosA)
        val invCosA = 1f - cosA

        // The tilt axis (nx, 0, nz) = (-axisZ, 0, axisX)/len lies in the XZ plane, perpendicular
        // to (axisX, 0, axisZ). Example: axisX 3, axisZ 4 gives len 5 and axis (-0.8, 0, 0.6).
        val len = sqrt((axisZ * axisZ + axisX * axisX).toFloat())

        // With no horizontal direction and a cosine of exactly 0, the tilt is skipped and only the
        // scaled Y rotation is returned.
        if (len == 0f && cosA == 0f) {
            System.arraycopy(rotMatrix, 0, result, 0, 9)
            return scaleTextureMatrix(result, scaleX, scaleY, scaleZ)
        }

        // When len is 0 but the cosine is non-zero, the tilt uses the default axis (1, 0, 0).
        var nx = 1f
        var nz = 0f

        if (len != 0f) {
            nx = -axisZ / len
            nz = axisX / len
        }

        // Axis-angle rotation about (nx, 0, nz), built from the cosA, sinA and 1 − cosA terms.
        axisMatrix[0] = cosA + nx * nx * invCosA
        axisMatrix[1] = nz * sinA
        axisMatrix[2] = nz * nx * invCosA
        axisMatrix[3] = -nz * sinA
        axisMatrix[4] = cosA
        axisMatrix[5] = nx * sinA
        axisMatrix[6] = nx * nz * invCosA
        axisMatrix[7] = -nx * sinA
        axisMatrix[8] = cosA + nz * nz * invCosA

        // result = rotMatrix × axisMatrix. For a column vector the tilt applies first and the Y
        // rotation second, matching how the map functions multiply each row with (dx, dy, dz).
        result[0] = rotMatrix[0] * axisMatrix[0] + rotMatrix[1] * axisMatrix[3] + rotMatrix[2] * axisMatrix[6]
        result[1] = rotMatrix[0] * axisMatrix[1] + rotMatrix[1] * axisMatrix[4] + rotMatrix[2] * axisMatrix[7]
        result[2] = rotMatrix[0] * axisMatrix[2] + rotMatrix[1] * axisMatrix[5] + rotMatrix[2] * axisMatrix[8]

        result[3] = rotMatrix[3] * axisMatrix[0] + rotMatrix[4] * axisMatrix[3] + rotMatrix[5] * axisMatrix[6]
        result[4] = rotMatrix[3] * axisMatrix[1] + rotMatrix[4] * axisMatrix[4] + rotMatrix[5] * axisMatrix[7]
        result[5] = rotMatrix[3] * axisMatrix[2] + rotMatrix[4] * axisMatrix[5] + rotMatrix[5] * axisMatrix[8]

        result[6] = rotMatrix[6] * axisMatrix[0] + rotMatrix[7] * axisMatrix[3] + rotMatrix[8] * axisMatrix[6]
        result[7] = rotMatrix[6] * axisMatrix[1] + rotMatrix[7] * axisMatrix[4] + rotMatrix[8] * axisMatrix[7]
        result[8] = rotMatrix[6] * axisMatrix[2] + rotMatrix[7] * axisMatrix[5] + rotMatrix[8] * axisMatrix[8]

        return scaleTextureMatrix(result, scaleX, scaleY, scaleZ)
    }

    /**
     * Scales row 0 by sx, row 1 by sy and row 2 by sz, in place, so each projected coordinate is
     * scaled on its own.
     */
    private fun scaleTextureMatrix(matrix: FloatArray, sx: Float, sy: Float, sz: Float): FloatArray {
        matrix[0] *= sx; matrix[1] *= sx; matrix[2] *= sx
        matrix[3] *= sy; matrix[4] *= sy; matrix[5] *= sy
        matrix[6] *= sz; matrix[7] *= sz; matrix[8] *= sz
        return matrix
    }

    /**
     * Faces without a material get all-zero UVs. Faces with a material but no usable texture slot
     * get the fixed corners (0,1), (1,1), (0,0). Mapping values 0–3 pick a projection; any other
     * value leaves zeros.
     */
    private fun computeUVs(mesh: Mesh, transforms: TextureTransforms?, face: Int, materialId: Int, outUV: FloatArray) {
        outUV.fill(0f, 0, 6)

        if (materialId == -1) return

        val texId = mesh.facesTexture?.get(face)?.toInt() ?: -1
        if (texId == -1) {
            outUV[0] = 0f; outUV[1] = 1f
            outUV[2] = 1f; outUV[3] = 1f
            outUV[4] = 0f; outUV[5] = 0f
            return
        }

        val texture = texId and 0xFF
        if (texture >= mesh.numTextures) {
            outUV[0] = 0f; outUV[1] = 1f
            outUV[2] = 1f; outUV[3] = 1f
            outUV[4] = 0f; outUV[5] = 0f
            return
        }

        val mapping = mesh.texturesMapping!![texture].toInt()

        when (mapping) {
            0 -> computePlanarUVs(mesh, texture, face, outUV)
            1 -> computeCylindricalUVs(mesh, transforms, texture, face, outUV)
            2 -> computeCubeUVs(mesh, transforms, texture, face, outUV)
            3 -> computeSphericalUVs(mesh, transforms, texture, face, outUV)
        }
    }

    /**
     * The slot names three reference vertices P, M and N. Each face vertex gets coordinates (u, v)
     * in the basis (M − P, N − P), so P maps to (0,0), M to (1,0) and N to (0,1). If a reference
     * index is out of range, the fixed corners are used.
     */
    private fun computePlanarUVs(mesh: Mesh, texture: Int, face: Int, outUV: FloatArray) {
        val verticesX = mesh.verticesX!!
        val verticesY = mesh.verticesY!!
        val verticesZ = mesh.verticesZ!!

        val texVertexA = mesh.textureFaceX!![texture].toInt() and 0xFFFF
        val texVertexB = mesh.textureFaceY!![texture].toInt() and 0xFFFF
        val texVertexC = mesh.textureFaceZ!![texture].toInt() and 0xFFFF

        if (texVertexA >= mesh.numVertices || texVertexB >= mesh.numVertices || texVertexC >= mesh.numVertices) {
            outUV[0] = 0f; outUV[1] = 1f
            outUV[2] = 1f; outUV[3] = 1f
            outUV[4] = 0f; outUV[5] = 0f
            return
        }

        val faceA = mesh.facesA!![face].toInt() and 0xFFFF
        val faceB = mesh.facesB!![face].toInt() and 0xFFFF
        val faceC = mesh.facesC!![face].toInt() and 0xFFFF

        val texVertexO_x = verticesX[texVertexA].toFloat()
        val texVertexO_y = verticesY[texVertexA].toFloat()
        val texVertexO_z = verticesZ[texVertexA].toFloat()

        val xDiffX = verticesX[texVertexB] - texVertexO_x
        val xDiffY = verticesY[texVertexB] - texVertexO_y
        val xDiffZ = verticesZ[texVertexB] - texVertexO_z

        val yDiffX = verticesX[texVertexC] - texVertexO_x
        val yDiffY = verticesY[texVertexC] - texVertexO_y
        val yDiffZ = verticesZ[texVertexC] - texVertexO_z

        val aDiffX = verticesX[faceA] - texVertexO_x
        val aDiffY = verticesY[faceA] - texVertexO_y
        val aDiffZ = verticesZ[faceA] - texVertexO_z

        val bDiffX = verticesX[faceB] - texVertexO_x
        val bDiffY = verticesY[faceB] - texVertexO_y
        val bDiffZ = verticesZ[faceB] - texVertexO_z

        val cDiffX = verticesX[faceC] - texVertexO_x
        val cDiffY = verticesY[faceC] - texVertexO_y
        val cDiffZ = verticesZ[faceC] - texVertexO_z

        // cross is the normal of the reference plane. (N − P) × normal lies in the plane and is
        // perpendicular to P→N, so projecting onto it ignores movement along P→N.
        val crossX = xDiffY * yDiffZ - xDiffZ * yDiffY
        val crossY = xDiffZ * yDiffX - xDiffX * yDiffZ
        val crossZ = xDiffX * yDiffY - xDiffY * yDiffX

        val crossCrossX = yDiffY * crossZ - yDiffZ * crossY
        val crossCrossY = yDiffZ * crossX - yDiffX * crossZ
        val crossCrossZ = yDiffX * crossY - yDiffY * crossX

        var dot = crossCrossX * xDiffX + crossCrossY * xDiffY + crossCrossZ * xDiffZ
        // A degenerate reference triangle makes the dot product 0. It is replaced by 1 so the
        // division stays finite.
        if (dot == 0f) dot = 1f
        var invDot = 1f / dot

        outUV[0] = invDot * (crossCrossX * aDiffX + crossCrossY * aDiffY + crossCrossZ * aDiffZ)
        outUV[2] = invDot * (crossCrossX * bDiffX + crossCrossY * bDiffY + crossCrossZ * bDiffZ)
        outUV[4] = invDot * (crossCrossX * cDiffX + crossCrossY * cDiffY + crossCrossZ * cDiffZ)

        val xCrossCrossX = xDiffY * crossZ - xDiffZ * crossY
        val xCrossCrossY = xDiffZ * crossX - xDiffX * crossZ
        val xCrossCrossZ = xDiffX * crossY - xDiffY * crossX

        dot = xCrossCrossX * yDiffX + xCrossCrossY * yDiffY + xCrossCrossZ * yDiffZ
        if (dot == 0f) dot = 1f
        invDot = 1f / dot

        outUV[1] = invDot * (xCrossCrossX * aDiffX + xCrossCrossY * aDiffY + xCrossCrossZ * aDiffZ)
        outUV[3] = invDot * (xCrossCrossX * bDiffX + xCrossCrossY * bDiffY + xCrossCrossZ * bDiffZ)
        outUV[5] = invDot * (xCrossCrossX * cDiffX + xCrossCrossY * cDiffY + xCrossCrossZ * cDiffZ)
    }

    /**
     * u is each vertex's angle around the slot's rotated Y axis and v is its rotated height. B and
     * C are then moved by one u span when they sit more than half a span from A, so a triangle
     * that straddles the seam does not stretch across the whole texture.
     */
    private fun computeCylindricalUVs(mesh: Mesh, transforms: TextureTransforms?, texture: Int, face: Int, outUV: FloatArray) {
        if (transforms == null || transforms.matrix[texture].isEmpty()) return

        val matrix = transforms.matrix[texture]
        val centerX = transforms.centerX[texture]
        val centerY = transforms.centerY[texture]
        val centerZ = transforms.centerZ[texture]

        val direction = mesh.texturesDirection?.get(texture)?.toInt() ?: 0
        val speed = scaleParam(mesh.texturesSpeed, texture, 0) / 256f
        // texturesScaleZ / 1024 sets the u span (default 1). mapCylindricalUv multiplies u by it,
        // and the seam fix below shifts by it.
        val scaleY = scaleParam(mesh.texturesScaleZ, texture, 1024) / 1024f

        val faceA = mesh.facesA!![face].toInt() and 0xFFFF
        val faceB = mesh.facesB!![face].toInt() and 0xFFFF
        val faceC = mesh.facesC!![face].toInt() and 0xFFFF

        val verticesX = mesh.verticesX!!
        val verticesY = mesh.verticesY!!
        val verticesZ = mesh.verticesZ!!

        val coords = FloatArray(2)

        mapCylindricalUv(verticesX[faceA], verticesY[faceA], verticesZ[faceA],
            centerX, centerY, centerZ, matrix, scaleY, direction, speed, coords)
        outUV[0] = coords[0]; outUV[1] = coords[1]

        mapCylindricalUv(verticesX[faceB], verticesY[faceB], verticesZ[faceB],
            centerX, centerY, centerZ, matrix, scaleY, direction, speed, coords)
        outUV[2] = coords[0]; outUV[3] = coords[1]

        mapCylindricalUv(verticesX[faceC], verticesY[faceC], verticesZ[faceC],
            centerX, centerY, centerZ, matrix, scaleY, direction, speed, coords)
        outUV[4] = coords[0]; outUV[5] = coords[1]

        // Example: with a span of 1, A's u 0.95 and B's u 0.05 differ by 0.9, which is more than
        // 0.5, so B's u becomes 1.05.
        val tolerance = scaleY / 2f

        // applyDirection puts ±u into the first slot for even directions and into the second slot
        // for odd ones, so the seam fix checks the matching slots.
        if ((direction and 1) == 0) {
            if (outUV[2] - outUV[0] > tolerance) {
                outUV[2] -= scaleY
            } else if (outUV[0] - outUV[2] > tolerance) {
                outUV[2] += scaleY
            }

            if (outUV[4] - outUV[0] > tolerance) {
                outUV[4] -= scaleY
            } else if (outUV[0] - outUV[4] > tolerance) {
                outUV[4] += scaleY
            }
        } else {
            if (outUV[3] - outUV[1] > tolerance) {
                outUV[3] -= scaleY
            } else if (outUV[1] - outUV[3] > tolerance) {
                outUV[3] += scaleY
            }

            if (outUV[5] - outUV[1] > tolerance) {
                outUV[5] -= scaleY
            } else if (outUV[1] - outUV[5] > tolerance) {
                outUV[5] += scaleY
            }
        }
    }

    /**
     * Chooses one cube side per face from the face normal, then maps all three vertices with that
     * side's projection, so the whole triangle uses a single side.
     */
    private fun computeCubeUVs(mesh: Mesh, transforms: TextureTransforms?, texture: Int, face: Int, outUV: FloatArray) {
        if (transforms == null || transforms.matrix[texture].isEmpty()) return

        val matrix = transforms.matrix[texture]
        val centerX = transforms.centerX[texture]
        val centerY = transforms.centerY[texture]
        val centerZ = transforms.centerZ[texture]

        val direction = mesh.texturesDirection?.get(texture)?.toInt() ?: 0
        val speed = scaleParam(mesh.texturesSpeed, texture, 0) / 256f
        val va = scaleParam(mesh.texturesUtrans, texture, 0) / 256f
        val vb = scaleParam(mesh.texturesVtrans, texture, 0) / 256f

        val faceA = mesh.facesA!![face].toInt() and 0xFFFF
        val faceB = mesh.facesB!![face].toInt() and 0xFFFF
        val faceC = mesh.facesC!![face].toInt() and 0xFFFF

        val verticesX = mesh.verticesX!!
        val verticesY = mesh.verticesY!!
        val verticesZ = mesh.verticesZ!!

        val xDiffX = verticesX[faceB] - verticesX[faceA]
        val xDiffY = verticesY[faceB] - verticesY[faceA]
        val xDiffZ = verticesZ[faceB] - verticesZ[faceA]

        val yDiffX = verticesX[faceC] - verticesX[faceA]
        val yDiffY = verticesY[faceC] - verticesY[faceA]
        val yDiffZ = verticesZ[faceC] - verticesZ[faceA]

        val crossX = xDiffY * yDiffZ - yDiffY * xDiffZ
        val crossY = xDiffZ * yDiffX - yDiffZ * xDiffX
        val crossZ = xDiffX * yDiffY - yDiffX * xDiffY

        // These equal the row scales computeTextureTransforms applied for cube mapping (64 /
        // param). Dividing by them undoes the scaling, so the side is chosen from the unscaled
        // rotated normal.
        val rotScaleX = 64f / nonZero(scaleParam(mesh.texturesScaleX, texture, 1))
        val rotScaleY = 64f / nonZero(scaleParam(mesh.texturesScaleY, texture, 1))
        val rotScaleZ = 64f / nonZero(scaleParam(mesh.texturesScaleZ, texture, 1))

        val dot0X = (crossX * matrix[0] + crossY * matrix[1] + crossZ * matrix[2]) / rotScaleX
        val dot1X = (crossX * matrix[3] + crossY * matrix[4] + crossZ * matrix[5]) / rotScaleY
        val dot2X = (crossX * matrix[6] + crossY * matrix[7] + crossZ * matrix[8]) / rotScaleZ

        val cubeFace = getCubeFace(dot0X, dot1X, dot2X)

        val coords = FloatArray(2)

        mapRectangularUv(verticesX[faceA], verticesY[faceA], verticesZ[faceA],
            centerX, centerY, centerZ, cubeFace, matrix, direction, speed, va, vb, coords)
        outUV[0] = coords[0]; outUV[1] = coords[1]

        mapRectangularUv(verticesX[faceB], verticesY[faceB], verticesZ[faceB],
            centerX, centerY, centerZ, cubeFace, matrix, direction, speed, va, vb, coords)
        outUV[2] = coords[0]; outUV[3] = coords[1]

        mapRectangularUv(verticesX[faceC], verticesY[faceC], verticesZ[faceC],
            centerX, centerY, centerZ, cubeFace, matrix, direction, speed, va, vb, coords)
        outUV[4] = coords[0]; outUV[5] = coords[1]
    }

    /**
     * u is the longitude around the rotated Y axis and v the latitude. The seam fix then shifts B
     * and C by 1 when they sit more than 0.5 from A.
     */
    private fun computeSphericalUVs(mesh: Mesh, transforms: TextureTransforms?, texture: Int, face: Int, outUV: FloatArray) {
        if (transforms == null || transforms.matrix[texture].isEmpty()) return

        val matrix = transforms.matrix[texture]
        val centerX = transforms.centerX[texture]
        val centerY = transforms.centerY[texture]
        val centerZ = transforms.centerZ[texture]

        val direction = mesh.texturesDirection?.get(texture)?.toInt() ?: 0
        val speed = scaleParam(mesh.texturesSpeed, texture, 0) / 256f

        val faceA = mesh.facesA!![face].toInt() and 0xFFFF
        val faceB = mesh.facesB!![face].toInt() and 0xFFFF
        val faceC = mesh.facesC!![face].toInt() and 0xFFFF

        val verticesX = mesh.verticesX!!
        val verticesY = mesh.verticesY!!
        val verticesZ = mesh.verticesZ!!

        val coords = FloatArray(2)

        mapSphericalUv(verticesX[faceA], verticesY[faceA], verticesZ[faceA],
            centerX, centerY, centerZ, matrix, direction, speed, coords)
        outUV[0] = coords[0]; outUV[1] = coords[1]

        mapSphericalUv(verticesX[faceB], verticesY[faceB], verticesZ[faceB],
            centerX, centerY, centerZ, matrix, direction, speed, coords)
        outUV[2] = coords[0]; outUV[3] = coords[1]

        mapSphericalUv(verticesX[faceC], verticesY[faceC], verticesZ[faceC],
            centerX, centerY, centerZ, matrix, direction, speed, coords)
        outUV[4] = coords[0]; outUV[5] = coords[1]

        if ((direction and 1) == 0) {
            if (outUV[2] - outUV[0] > 0.5f) {
                outUV[2] -= 1f
            } else if (outUV[0] - outUV[2] > 0.5f) {
                outUV[2] += 1f
            }

            if (outUV[4] - outUV[0] > 0.5f) {
                outUV[4] -= 1f
            } else if (outUV[0] - outUV[4] > 0.5f) {
                outUV[4] += 1f
            }
        } else {
            if (outUV[3] - outUV[1] > 0.5f) {
                outUV[3] -= 1f
            } else if (outUV[1] - outUV[3] > 0.5f) {
                outUV[3] += 1f
            }

            if (outUV[5] - outUV[1] > 0.5f) {
                outUV[5] -= 1f
            } else if (outUV[1] - outUV[5] > 0.5f) {
                outUV[5] += 1f
            }
        }
    }

    /**
     * Rotates the offset from the slot centre into texture space. A full turn around Y spans one
     * unit of u, scaled by faceScale; v is the rotated height plus 0.5 and the speed offset.
     */
    private fun mapCylindricalUv(vertexX: Int, vertexY: Int, vertexZ: Int,
                                 centerX: Int, centerY: Int, centerZ: Int,
                                 matrix: FloatArray, faceScale: Float, direction: Int, speedOffset: Float, outUV: FloatArray) {
        val dx = (vertexX - centerX).toFloat()
        val dy = (vertexY - centerY).toFloat()
        val dz = (vertexZ - centerZ).toFloat()

        val dotX = dx * matrix[0] + dy * matrix[1] + dz * matrix[2]
        val dotY = dx * matrix[3] + dy * matrix[4] + dz * matrix[5]
        val dotZ = dx * matrix[6] + dy * matrix[7] + dz * matrix[8]

        // atan2 returns a value in (-π, π]; dividing by 2π and adding 0.5 gives u in [0, 1].
        // Example: a point straight along rotated +Z has atan2(0, positive) = 0, so u = 0.5.
        var u = atan2(dotX, dotZ) / 6.2831855f + 0.5f
        if (faceScale != 1f) u *= faceScale

        val v = dotY + 0.5f + speedOffset
        applyDirection(direction, u, v, outUV)
    }

    /**
     * Same rotation into texture space as the cylindrical map, but v comes from the angle above
     * the rotated XZ plane instead of the raw height.
     */
    private fun mapSphericalUv(vertexX: Int, vertexY: Int, vertexZ: Int,
                               centerX: Int, centerY: Int, centerZ: Int,
                               matrix: FloatArray, direction: Int, speedOffset: Float, outUV: FloatArray) {
        val dx = (vertexX - centerX).toFloat()
        val dy = (vertexY - centerY).toFloat()
        val dz = (vertexZ - centerZ).toFloat()

        val dotX = dx * matrix[0] + dy * matrix[1] + dz * matrix[2]
        val dotY = dx * matrix[3] + dy * matrix[4] + dz * matrix[5]
        val dotZ = dx * matrix[6] + dy * matrix[7] + dz * matrix[8]

        val length = sqrt(dotX * dotX + dotY * dotY + dotZ * dotZ)

        val u = atan2(dotX, dotZ) / 6.2831855f + 0.5f
        // asin of the normalised height, divided by π and shifted by 0.5, runs from 0 at the
        // bottom pole to 1 at the top, before the speed offset is added.
        val v = asin(dotY / length) / 3.1415927f + 0.5f + speedOffset

        applyDirection(direction, u, v, outUV)
    }

    /**
     * Rotates the offset from the slot centre into texture space and keeps the two rotated
     * coordinates that lie across the chosen cube side.
     */
    private fun mapRectangularUv(vertexX: Int, vertexY: Int, vertexZ: Int,
                                 centerX: Int, centerY: Int, centerZ: Int,
                                 cubeFace: Int, matrix: FloatArray, direction: Int,
                                 speedOffset: Float, va: Float, vb: Float, outUV: FloatArray) {
        val dx = (vertexX - centerX).toFloat()
        val dy = (vertexY - centerY).toFloat()
        val dz = (vertexZ - centerZ).toFloat()

        val dotX = dx * matrix[0] + dy * matrix[1] + dz * matrix[2]
        val dotY = dx * matrix[3] + dy * matrix[4] + dz * matrix[5]
        val dotZ = dx * matrix[6] + dy * matrix[7] + dz * matrix[8]

        var u = 0f
        var v = 0f

        // Sides 0/1 (dominant Y) use X and ±Z; sides 2/3 (dominant Z) use ±X and −Y; sides 4/5
        // (dominant X) use ±Z and −Y. The speed offset shifts u only on sides 0–3; va or vb shift
        // the other coordinate.
        when (cubeFace) {
            0 -> {
                u = speedOffset + dotX + 0.5f
                v = vb + (-dotZ) + 0.5f
            }
            1 -> {
                u = speedOffset + dotX + 0.5f
                v = vb + dotZ + 0.5f
            }
            2 -> {
                u = speedOffset + (-dotX) + 0.5f
                v = va + (-dotY) + 0.5f
            }
            3 -> {
                u = speedOffset + dotX + 0.5f
                v = va + (-dotY) + 0.5f
            }
            4 -> {
                u = vb + dotZ + 0.5f
                v = va + (-dotY) + 0.5f
            }
            else -> {
                u = vb + (-dotZ) + 0.5f
                v = va + (-dotY) + 0.5f
            }
        }

        applyDirection(direction, u, v, outUV)
    }

    /**
     * Chooses the axis with the largest magnitude. Y gives 0 if positive, otherwise 1; Z gives 2
     * or 3; X gives 4 or 5. When no axis is strictly largest, the result falls through to X.
     * Example: (0.2, -0.9, 0.3) gives 1.
     */
    private fun getCubeFace(dot0: Float, dot1: Float, dot2: Float): Int {
        val a0 = if (dot0 < 0) -dot0 else dot0
        val a1 = if (dot1 < 0) -dot1 else dot1
        val a2 = if (dot2 < 0) -dot2 else dot2

        return when {
            a1 > a0 && a1 > a2 -> if (dot1 > 0) 0 else 1
            a2 > a0 && a2 > a1 -> if (dot2 > 0) 2 else 3
            else -> if (dot0 > 0) 4 else 5
        }
    }

    /**
     * Turns (u, v) by quarter steps: 1 gives (-v, u), 2 gives (-u, -v), 3 gives (v, -u). Any other
     * value, including 0, keeps (u, v).
     */
    private fun applyDirection(direction: Int, u: Float, v: Float, outUV: FloatArray) {
        when (direction) {
            1 -> {
                outUV[0] = -v
                outUV[1] = u
            }
            2 -> {
                outUV[0] = -u
                outUV[1] = -v
            }
            3 -> {
                outUV[0] = v
                outUV[1] = -u
            }
            else -> {
                outUV[0] = u
                outUV[1] = v
            }
        }
    }

    /**
     * Indices are stored as shorts and read as unsigned 16-bit values, so a stored -1 means vertex
     * 65535.
     */
    private fun vertexA(facesA: ShortArray, face: Int): Int = facesA[face].toInt() and 0xFFFF
    private fun vertexB(facesB: ShortArray, face: Int): Int = facesB[face].toInt() and 0xFFFF
    private fun vertexC(facesC: ShortArray, face: Int): Int = facesC[face].toInt() and 0xFFFF

    /**
     * Only an upper bound is checked, because the masked indices are never negative.
     */
    private fun isValidVertex(numVertices: Int, index: Int): Boolean = index < numVertices

    /**
     * Computes the integer cross product of (B − A) and (C − A). It is halved until every
     * component is within ±8192, so the squared length (at most 3 × 8192²) fits an Int. The vector
     * is then scaled to a length of about 256 with integer division. Example: cross (0, 20000, 0)
     * halves twice to (0, 5000, 0), which has length 5000 and gives (0, 256, 0). A degenerate face
     * has its length forced to 1 and gives (0, 0, 0).
     */
    private fun computeFaceNormal(verticesX: IntArray, verticesY: IntArray, verticesZ: IntArray,
                                  outNormal: FloatArray,
                                  facesA: ShortArray, facesB: ShortArray, facesC: ShortArray, face: Int) {
        val ia = vertexA(facesA, face)
        val ib = vertexB(facesB, face)
        val ic = vertexC(facesC, face)

        val abx = verticesX[ib] - verticesX[ia]
        val aby = verticesY[ib] - verticesY[ia]
        val abz = verticesZ[ib] - verticesZ[ia]

        val acx = verticesX[ic] - verticesX[ia]
        val acy = verticesY[ic] - verticesY[ia]
        val acz = verticesZ[ic] - verticesZ[ia]

        val crossX = aby * acz - acy * abz
        val crossY = abz * acx - abx * acz
        val crossZ = abx * acy - aby * acx

        var nx = crossX
        var ny = crossY
        var nz = crossZ

        while (nx > 8192 || ny > 8192 || nz > 8192 || nx < -8192 || ny < -8192 || nz < -8192) {
            nx = nx shr 1
            ny = ny shr 1
            nz = nz shr 1
        }

        var length = kotlin.math.sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toInt()
        if (length <= 0) length = 1

        outNormal[0] = ((nx * 256) / length).toFloat()
        outNormal[1] = ((ny * 256) / length).toFloat()
        outNormal[2] = ((nz * 256) / length).toFloat()
    }

    /**
     * Appends exactly 40 bytes at the buffer's current position, so calls must come in emission
     * order: A, B, C for each face in turn.
     */
    private fun writeVertex(byteBuffer: ByteBuffer, verticesX: IntArray, verticesY: IntArray, verticesZ: IntArray,
                            vertex: Int, nx: Float, ny: Float, nz: Float, u: Float, v: Float, rgba: Int) {
        byteBuffer.putFloat(verticesX[vertex].toFloat())
        byteBuffer.putFloat(verticesY[vertex].toFloat())
        byteBuffer.putFloat(verticesZ[vertex].toFloat())
        byteBuffer.putFloat(nx); byteBuffer.putFloat(ny); byteBuffer.putFloat(nz)
        byteBuffer.putFloat(u); byteBuffer.putFloat(v)
        // The packed colour's R, G, B, A as 4 unsigned bytes.
        byteBuffer.put(((rgba ushr 24) and 0xFF).toByte()) // R
        byteBuffer.put(((rgba ushr 16) and 0xFF).toByte()) // G
        byteBuffer.put(((rgba ushr 8) and 0xFF).toByte())  // B
        byteBuffer.put((rgba and 0xFF).toByte())           // A
        byteBuffer.putFloat(0f) // padding
    }

    /**
     * For each texture slot: the integer centre of its bounding box and a nine-float row-major
     * matrix. The matrix is empty for slots with mapping ≤ 0.
     */
    private class TextureTransforms(
        val centerX: IntArray,
        val centerY: IntArray,
        val centerZ: IntArray,
        val matrix: Array<FloatArray>,
    )

    /**
     * id is the content hash. vertexCount is always 3 × faceCount, and vertexData holds 40 bytes
     * per vertex. The skip and billboard counters describe this one build only.
     */
    class BuiltModel(
        val id: Long,
        val faceCount: Int,
        val vertexCount: Int,
        val vertexData: ByteArray,
        val batches: List<TextureBatch>,
        val skipBillboardHidden: Int = 0,
        val skipRenderType: Int = 0,
        val skipInvalidVertex: Int = 0,
        val skipTransparent: Int = 0,
        val sourceFaceCount: Int = 0,
        val billboardsSeen: Int = 0,
        val billboardsWithUid: Int = 0,
        val billboardsOutOfRange: Int = 0,
        val skipMaterialFiltered: Int = 0,
        // Source mesh-face index and final resolved material id per emitted face.
        val acceptedFaces: IntArray = IntArray(0),
        val acceptedMaterialIds: IntArray = IntArray(0),
    ) {
        /**
         * Uses this model's own baked vertex bytes.
         */
        fun toCachedModel(): ModelCache.CachedModel = toCachedModel(vertexData)

        /**
         * Copies the bytes into memory from LWJGL's MemoryUtil, outside the Java heap. flip leaves
         * position 0 and limit data.size, so the whole buffer is readable. Any bytes with the same
         * layout and length can be passed, such as recolour's output; the face count, vertex count
         * and batches are taken from this model.
         */
        fun toCachedModel(data: ByteArray): ModelCache.CachedModel {
            val buffer: ByteBuffer = MemoryUtil.memAlloc(data.size)
            buffer.put(data)
            buffer.flip()

            val materialBatches = Array(batches.size) { i ->
                ModelCache.MaterialBatch(batches[i].materialId, batches[i].indices, batches[i].indices.size)
            }

            return ModelCache.CachedModel(faceCount, vertexCount, buffer, materialBatches)
        }

        /**
         * A materialId of -1 means no material. indices are vertex positions in vertexData, three
         * consecutive ones per face.
         */
        class TextureBatch(
            val materialId: Int,
            val indices: IntArray,
        )
    }
}
