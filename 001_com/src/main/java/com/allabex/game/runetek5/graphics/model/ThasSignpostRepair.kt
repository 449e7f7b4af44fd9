/*
 * Recognises specific signpost meshes by source id, face count and the exact vertex positions of
 * their last six faces, then sets render type 2 on those faces. Each Signature gives the expected
 * face count, the height of the top sheet row and four corners as (x, z) pairs. apply checks every
 * sheet face against these through matches and changes nothing unless all six pass.
 */
package com.allabex.game.runetek5.graphics.model

/** Sets render type 2 on the trailing green sheet faces of known signpost meshes whose geometry matches a stored signature. */
object ThasSignpostRepair {

    /**
     * Packed face colour that every sheet face must carry, compared on its low 16 bits.
     */
    private const val GREEN: Int = 0x4f3f

    /**
     * The sheet is the last this many faces of the mesh: three quads of two triangles each.
     */
    private const val SHEET_FACES: Int = 6

    private class Signature(
        val faces: Int,
        val topY: Int,
        val corners: IntArray,
    )

    /**
     * Keyed by source id; corners holds four (x, z) pairs taken in order around the sheet.
     */
    private val signatures: Map<Int, Signature> = mapOf(
        68742 to Signature(1200, -1261, intArrayOf(-174, 109, -367, 301, -304, 364, -112, 171)),
        68743 to Signature(1506, -1059, intArrayOf(46, -201, 46, -473, -42, -473, -42, -201)),
        68744 to Signature(1212, -1261, intArrayOf(201, 46, 473, 46, 473, -42, 201, -42)),
        68746 to Signature(1496, -1059, intArrayOf(174, -109, 367, -301, 304, -364, 112, -171)),
        68747 to Signature(1238, -1261, intArrayOf(46, -201, 46, -473, -42, -473, -42, -201)),
        68748 to Signature(1506, -1059, intArrayOf(201, 46, 473, 46, 473, -42, 201, -42)),
        68749 to Signature(1208, -1261, intArrayOf(109, 174, 301, 367, 364, 304, 171, 112)),
        68750 to Signature(1260, -1261, intArrayOf(-46, 201, -46, 473, 42, 473, 42, 201)),
        68751 to Signature(1522, -1059, intArrayOf(-46, 201, -46, 473, 42, 473, 42, 201)),
        68752 to Signature(1208, -1261, intArrayOf(-109, -174, -301, -367, -364, -304, -171, -112)),
        68753 to Signature(1530, -1059, intArrayOf(-201, -46, -473, -46, -473, 42, -201, 42)),
        68754 to Signature(1234, -1261, intArrayOf(-201, -46, -473, -46, -473, 42, -201, 42)),
        68755 to Signature(1214, -1261, intArrayOf(174, -109, 367, -301, 304, -364, 112, -171)),
        68756 to Signature(1504, -1059, intArrayOf(-109, -174, -301, -367, -364, -304, -171, -112)),
        68757 to Signature(1496, -1059, intArrayOf(109, 174, 301, 367, 364, 304, 171, 112)),
        68758 to Signature(1520, -1059, intArrayOf(-174, 109, -367, 301, -304, 364, -112, 171)),
    )

    fun apply(sourceId: Int, mesh: Mesh): Boolean {
        val signature = signatures[sourceId] ?: return false
        if (mesh.numFaces != signature.faces) {
            return false
        }
        val colors = mesh.facesColor ?: return false
        val a = mesh.facesA ?: return false
        val b = mesh.facesB ?: return false
        val c = mesh.facesC ?: return false
        val x = mesh.verticesX ?: return false
        val y = mesh.verticesY ?: return false
        val z = mesh.verticesZ ?: return false
        // Arrays shorter than these counts would make the indexed reads below go out of bounds, so
        // such meshes are rejected.
        if (colors.size < mesh.numFaces ||
            a.size < mesh.numFaces ||
            b.size < mesh.numFaces || c.size < mesh.numFaces ||
            x.size < mesh.numVertices ||
            y.size < mesh.numVertices ||
            z.size < mesh.numVertices
        ) {
            return false
        }
        val renderTypes = mesh.faceRenderType
        val alphas = mesh.facesAlpha
        val materials = mesh.facesMaterial
        // Optional arrays may be null, in which case the face reads as render type 0, alpha 0 and
        // material -1; when present they must cover every face.
        if (renderTypes != null && renderTypes.size < mesh.numFaces ||
            alphas != null && alphas.size < mesh.numFaces ||
            materials != null && materials.size < mesh.numFaces
        ) {
            return false
        }
        val firstFace = mesh.numFaces - SHEET_FACES

        // Every sheet face is checked before any is changed, so a partial match leaves the mesh
        // untouched.
        for (offset in 0 until SHEET_FACES) {
            val face = firstFace + offset
            if ((colors[face].toInt() and 0xffff) != GREEN ||
                (renderTypes?.get(face)?.toInt() ?: 0) != 0 ||
                (alphas?.get(face)?.toInt() ?: 0) != 0 ||
                (materials?.get(face)?.toInt() ?: -1) != -1
            ) {
                return false
            }
            // Faces pair up by height: offsets 0 and 1 at topY, 2 and 3 at topY + 73, 4 and 5 at
            // topY + 154; for 68742, offset 3 expects y -1188.
            val height = signature.topY + when (offset / 2) {
                0 -> 0
                1 -> 73
                else -> 154
            }
            // Even offsets use corners 0, 1 and 2, and odd offsets use 0, 2 and 3, splitting each
            // quad along its 0-2 diagonal.
            val opposite = (offset and 1) != 0
            if (!matches(a[face], 0, height, signature, mesh.numVertices, x, y, z) ||
                !matches(b[face], if (opposite) 2 else 1, height, signature, mesh.numVertices, x, y, z) ||
                !matches(c[face], if (opposite) 3 else 2, height, signature, mesh.numVertices, x, y, z)
            ) {
                return false
            }
        }
        // A newly created array leaves every other face at render type 0.
        val updatedRenderTypes = renderTypes ?: ByteArray(mesh.numFaces).also { mesh.faceRenderType = it }
        for (face in firstFace until mesh.numFaces) {
            updatedRenderTypes[face] = 2
        }
        return true
    }

    private fun matches(
        rawVertex: Short,
        corner: Int,
        height: Int,
        signature: Signature,
        vertexCount: Int,
        x: IntArray,
        y: IntArray,
        z: IntArray,
    ): Boolean {
        // Face indices are stored as shorts and read as unsigned, so indices up to 65535 work; an
        // index past the vertex count fails the match.
        val vertex = rawVertex.toInt() and 0xffff
        return vertex < vertexCount &&
            x[vertex] == signature.corners[corner * 2] &&
            y[vertex] == height &&
            z[vertex] == signature.corners[corner * 2 + 1]
    }
}
