package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.graphics.model.billboard.Billboard
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.utils.MathUtils
import java.nio.ByteBuffer

/**
 * Toolkit-independent model geometry: vertex positions with their animation groups, triangles
 * (indices into the vertices) with colour, alpha, render type, layer, texture and material per
 * face, and the texture-space definitions that textured faces map through. A toolkit turns it into
 * its own Model (createModel).
 */
class Mesh {
    /**
     * Meshes built in code default to version 13; loaded and joined meshes set their own.
     */
    @JvmField var version = 13
    @JvmField var numVertices = 0
    @JvmField var numFaces = 0
    @JvmField var numTextures = 0
    /** Vertices below this index are shared by all parts (the rest were added later). */
    @JvmField var maxDepth = 0
    /** Set once the mesh's toolkit geometry is held by a cache and may be reused. */
    @JvmField var resident = false

    @JvmField var verticesX: IntArray? = null
    @JvmField var verticesY: IntArray? = null
    @JvmField var verticesZ: IntArray? = null
    @JvmField var vertexGroups: IntArray? = null
    @JvmField var verticesSubmeshes: ShortArray? = null

    @JvmField var facesA: ShortArray? = null
    @JvmField var facesB: ShortArray? = null
    @JvmField var facesC: ShortArray? = null
    @JvmField var faceRenderType: ByteArray? = null
    @JvmField var facesLayer: ByteArray? = null
    @JvmField var facesAlpha: ByteArray? = null
    @JvmField var facesColor: ShortArray? = null
    @JvmField var facesTexture: ByteArray? = null
    @JvmField var facesMaterial: ShortArray? = null
    @JvmField var faceGroups: IntArray? = null
    @JvmField var facesSubmeshes: ShortArray? = null

    @JvmField var texturesMapping: ByteArray? = null
    @JvmField var textureFaceX: ShortArray? = null
    @JvmField var textureFaceY: ShortArray? = null
    @JvmField var textureFaceZ: ShortArray? = null
    @JvmField var texturesScaleX: IntArray? = null
    @JvmField var texturesScaleY: IntArray? = null
    @JvmField var texturesScaleZ: IntArray? = null
    @JvmField var texturesRotation: ByteArray? = null
    @JvmField var texturesDirection: ByteArray? = null
    @JvmField var texturesSpeed: IntArray? = null
    @JvmField var texturesUtrans: IntArray? = null
    @JvmField var texturesVtrans: IntArray? = null

    @JvmField var billboards: Array<Billboard>? = null

    constructor()

    /**
     * Room for the given numbers of vertices, faces and texture definitions, all arrays allocated
     * (faces untextured and without material); the counts start at 0 and grow with addVertex and
     * addFace, or are set by the caller after filling the arrays.
     */
    constructor(vertices: Int, faces: Int, textures: Int) {
        verticesX = IntArray(vertices)
        verticesY = IntArray(vertices)
        verticesZ = IntArray(vertices)
        vertexGroups = IntArray(vertices)
        facesA = ShortArray(faces)
        facesB = ShortArray(faces)
        facesC = ShortArray(faces)
        faceRenderType = ByteArray(faces)
        facesLayer = ByteArray(faces)
        facesAlpha = ByteArray(faces)
        facesColor = ShortArray(faces)
        // -1 marks a face without texture or material.
        facesTexture = ByteArray(faces) { -1 }
        facesMaterial = ShortArray(faces) { -1 }
        faceGroups = IntArray(faces)
        // With no texture definitions every texture array stays null.
        if (textures > 0) {
            allocateTextures(textures)
        }
    }

    /**
     * Joins the first count meshes (null entries skipped) into one: vertices at the same position
     * are merged, faces and texture definitions are appended with their indices moved along.
     * Optional per-face arrays are kept if any part has them.
     */
    constructor(meshes: Array<Mesh?>, count: Int) {
        var totalVertices = 0
        var totalFaces = 0
        var totalTextures = 0
        var anyRenderType = false
        var anyLayer = false
        var anyAlpha = false
        var anyTexture = false
        var anyMaterial = false
        var anyVertexGroups = false
        var anyFaceGroups = false
        var anySubmeshes = false
        var anyBillboards = 0
        // The joined version is the highest among the parts.
        version = 0
        // This pass only sizes the arrays; totalVertices is an upper bound, since merged vertices
        // leave the tail unused.
        for (index in 0 until count) {
            val mesh = meshes[index] ?: continue
            totalVertices += mesh.numVertices
            totalFaces += mesh.numFaces
            totalTextures += mesh.numTextures
            anyRenderType = anyRenderType or (mesh.faceRenderType != null)
            anyLayer = anyLayer or (mesh.facesLayer != null)
            anyAlpha = anyAlpha or (mesh.facesAlpha != null)
            anyTexture = anyTexture or (mesh.facesTexture != null)
            anyMaterial = anyMaterial or (mesh.facesMaterial != null)
            anyVertexGroups = anyVertexGroups or (mesh.vertexGroups != null)
            anyFaceGroups = anyFaceGroups or (mesh.faceGroups != null)
            anySubmeshes = anySubmeshes or (mesh.verticesSubmeshes != null)
            anyBillboards += mesh.billboards?.size ?: 0
            version = maxOf(version, mesh.version)
        }
        verticesX = IntArray(totalVertices)
        verticesY = IntArray(totalVertices)
        verticesZ = IntArray(totalVertices)
        // An optional array exists if any part has it; slots of parts lacking it keep the default,
        // 0, or -1 for texture and material, and group -1 for vertices.
        if (anyVertexGroups) vertexGroups = IntArray(totalVertices)
        if (anySubmeshes) {
            verticesSubmeshes = ShortArray(totalVertices)
            // Face submeshes follow the vertex submesh flag; a part with vertex submeshes but no
            // face submeshes leaves its faces at 0.
            facesSubmeshes = ShortArray(totalFaces)
        }
        facesA = ShortArray(totalFaces)
        facesB = ShortArray(totalFaces)
        facesC = ShortArray(totalFaces)
        // Colours are always copied, so every part must have facesColor.
        facesColor = ShortArray(totalFaces)
        if (anyRenderType) faceRenderType = ByteArray(totalFaces)
        if (anyLayer) facesLayer = ByteArray(totalFaces)
        if (anyAlpha) facesAlpha = ByteArray(totalFaces)
        if (anyTexture) facesTexture = ByteArray(totalFaces) { -1 }
        if (anyMaterial) facesMaterial = ShortArray(totalFaces) { -1 }
        if (anyFaceGroups) faceGroups = IntArray(totalFaces)
        // allocateTextures creates every texture array, so a part without scale, rotation or
        // animation arrays leaves 0 in its slots.
        if (totalTextures > 0) allocateTextures(totalTextures)
        val joinedBillboards = ArrayList<Billboard>(anyBillboards)

        for (index in 0 until count) {
            val mesh = meshes[index] ?: continue
            // Counts before this part's entries, used to shift its face and texture references.
            val faceBase = numFaces
            val textureBase = numTextures
            // Texture-space vertices are added before the faces' own, so they come first in the
            // joined vertex order and are merged like any other vertex.
            for (texture in 0 until mesh.numTextures) {
                texturesMapping!![numTextures] = mesh.texturesMapping!![texture]
                // Indices are read unsigned; the Short store wraps above 32767, and readers mask
                // with 0xffff as here.
                textureFaceX!![numTextures] = addVertex(mesh, mesh.textureFaceX!![texture].toInt() and 0xffff).toShort()
                textureFaceY!![numTextures] = addVertex(mesh, mesh.textureFaceY!![texture].toInt() and 0xffff).toShort()
                textureFaceZ!![numTextures] = addVertex(mesh, mesh.textureFaceZ!![texture].toInt() and 0xffff).toShort()
                mesh.texturesScaleX?.let { texturesScaleX!![numTextures] = it[texture] }
                mesh.texturesScaleY?.let { texturesScaleY!![numTextures] = it[texture] }
                mesh.texturesScaleZ?.let { texturesScaleZ!![numTextures] = it[texture] }
                mesh.texturesRotation?.let { texturesRotation!![numTextures] = it[texture] }
                mesh.texturesDirection?.let { texturesDirection!![numTextures] = it[texture] }
                mesh.texturesSpeed?.let { texturesSpeed!![numTextures] = it[texture] }
                mesh.texturesUtrans?.let { texturesUtrans!![numTextures] = it[texture] }
                mesh.texturesVtrans?.let { texturesVtrans!![numTextures] = it[texture] }
                numTextures++
            }
            for (face in 0 until mesh.numFaces) {
                facesA!![numFaces] = addVertex(mesh, mesh.facesA!![face].toInt() and 0xffff).toShort()
                facesB!![numFaces] = addVertex(mesh, mesh.facesB!![face].toInt() and 0xffff).toShort()
                facesC!![numFaces] = addVertex(mesh, mesh.facesC!![face].toInt() and 0xffff).toShort()
                facesColor!![numFaces] = mesh.facesColor!![face]
                mesh.faceRenderType?.let { faceRenderType!![numFaces] = it[face] }
                mesh.facesLayer?.let { facesLayer!![numFaces] = it[face] }
                mesh.facesAlpha?.let { facesAlpha!![numFaces] = it[face] }
                mesh.facesMaterial?.let { facesMaterial!![numFaces] = it[face] }
                mesh.faceGroups?.let { faceGroups!![numFaces] = it[face] }
                mesh.facesSubmeshes?.let { facesSubmeshes!![numFaces] = it[face] }
                val texture = mesh.facesTexture?.get(face)?.toInt() ?: -1
                if (facesTexture != null) {
                    // Texture references move past earlier parts' definitions: texture 1 of a part
                    // after 3 definitions becomes 4.
                    facesTexture!![numFaces] = if (texture == -1) -1 else (texture + textureBase).toByte()
                }
                numFaces++
            }
            // Billboards are copied with their face moved past the faces of earlier parts.
            mesh.billboards?.forEach { joinedBillboards.add(it.translateToFace(it.appliesOnFace + faceBase)) }
        }
        // Every vertex of the joined mesh counts as shared.
        maxDepth = numVertices
        if (joinedBillboards.isNotEmpty()) {
            billboards = joinedBillboards.toTypedArray()
        }
    }

    private fun allocateTextures(textures: Int) {
        texturesMapping = ByteArray(textures)
        textureFaceX = ShortArray(textures)
        textureFaceY = ShortArray(textures)
        textureFaceZ = ShortArray(textures)
        texturesScaleX = IntArray(textures)
        texturesScaleY = IntArray(textures)
        texturesScaleZ = IntArray(textures)
        texturesRotation = ByteArray(textures)
        texturesDirection = ByteArray(textures)
        texturesSpeed = IntArray(textures)
        texturesUtrans = IntArray(textures)
        texturesVtrans = IntArray(textures)
    }

    /** Copies vertex `vertex` of `source` in, reusing an equal vertex already here; returns its index. */
    private fun addVertex(source: Mesh, vertex: Int): Int {
        val x = source.verticesX!![vertex]
        val y = source.verticesY!![vertex]
        val z = source.verticesZ!![vertex]
        val group = source.vertexGroups?.get(vertex) ?: -1
        // Linear search, so joining is quadratic in vertex count; the group must also match when
        // the joined mesh keeps groups, a source without groups counting as -1.
        for (index in 0 until numVertices) {
            if (verticesX!![index] == x && verticesY!![index] == y && verticesZ!![index] == z &&
                (vertexGroups == null || vertexGroups!![index] == group)) {
                return index
            }
        }
        verticesX!![numVertices] = x
        verticesY!![numVertices] = y
        verticesZ!![numVertices] = z
        vertexGroups?.set(numVertices, group)
        // Submesh ids are copied only from parts that have them.
        source.verticesSubmeshes?.let { verticesSubmeshes!![numVertices] = it[vertex] }
        return numVertices++
    }

    /** Appends a vertex, growing the arrays when full; returns its index. */
    fun addVertex(x: Int, y: Int, z: Int): Int {
        if (verticesX == null || numVertices >= verticesX!!.size) {
            // Grows to double, at least 8; group and submesh arrays grow only when present and are
            // never created here.
            val size = maxOf(8, numVertices * 2)
            verticesX = (verticesX ?: IntArray(0)).copyOf(size)
            verticesY = (verticesY ?: IntArray(0)).copyOf(size)
            verticesZ = (verticesZ ?: IntArray(0)).copyOf(size)
            vertexGroups = vertexGroups?.copyOf(size)
            verticesSubmeshes = verticesSubmeshes?.copyOf(size)
        }
        verticesX!![numVertices] = x
        verticesY!![numVertices] = y
        verticesZ!![numVertices] = z
        // New vertices belong to no group.
        vertexGroups?.set(numVertices, -1)
        return numVertices++
    }

    /**
     * Appends a face over vertices a, b and c with its render type, texture, colour, alpha and
     * material, growing the face arrays when full; returns its index.
     */
    fun addFace(a: Int, b: Int, c: Int, renderType: Byte, texture: Byte, color: Short, alpha: Byte, material: Short): Int {
        // Render type, alpha, texture and material are created when missing, since every face sets
        // them; layer, group and submesh arrays only grow when present.
        if (facesA == null || numFaces >= facesA!!.size) {
            val size = maxOf(8, numFaces * 2)
            facesA = (facesA ?: ShortArray(0)).copyOf(size)
            facesB = (facesB ?: ShortArray(0)).copyOf(size)
            facesC = (facesC ?: ShortArray(0)).copyOf(size)
            facesColor = (facesColor ?: ShortArray(0)).copyOf(size)
            faceRenderType = (faceRenderType ?: ByteArray(0)).copyOf(size)
            facesAlpha = (facesAlpha ?: ByteArray(0)).copyOf(size)
            facesTexture = (facesTexture ?: ByteArray(0)).copyOf(size)
            facesMaterial = (facesMaterial ?: ShortArray(0)).copyOf(size)
            facesLayer = facesLayer?.copyOf(size)
            faceGroups = faceGroups?.copyOf(size)
            facesSubmeshes = facesSubmeshes?.copyOf(size)
        }
        // Vertex indices are stored as shorts; above 32767 they read back negative unless masked
        // with 0xffff.
        facesA!![numFaces] = a.toShort()
        facesB!![numFaces] = b.toShort()
        facesC!![numFaces] = c.toShort()
        faceRenderType!![numFaces] = renderType
        facesTexture!![numFaces] = texture
        facesColor!![numFaces] = color
        facesAlpha!![numFaces] = alpha
        facesMaterial!![numFaces] = material
        faceGroups?.set(numFaces, -1)
        return numFaces++
    }

    /**
     * Appends the sun's texture definition (its faces all use texture 0): a planar mapping through
     * vertices 0, 1 and 2, which Sun.generateModel adds next (the two poles and the first meridian
     * vertex); returns its index.
     */
    fun addSunTexture(): Int {
        // Needs the texture arrays, so the mesh must have been made with at least one texture
        // definition and with room left past numTextures.
        texturesMapping!![numTextures] = 0
        textureFaceX!![numTextures] = 0
        textureFaceY!![numTextures] = 1
        textureFaceZ!![numTextures] = 2
        return numTextures++
    }

    /** Older meshes are stored at a quarter of the current scale; this brings them up to it. */
    fun upscale() {
        // shl 2 multiplies by 4: 25 becomes 100, -3 becomes -12.
        for (index in 0 until numVertices) {
            verticesX!![index] = verticesX!![index] shl 2
            verticesY!![index] = verticesY!![index] shl 2
            verticesZ!![index] = verticesZ!![index] shl 2
        }
        val scaleX = texturesScaleX
        if (scaleX != null) {
            for (index in 0 until numTextures) {
                scaleX[index] = scaleX[index] shl 2
                // Y and Z scales are present whenever X is, as allocateTextures makes all three.
                texturesScaleY!![index] = texturesScaleY!![index] shl 2
                texturesScaleZ!![index] = texturesScaleZ!![index] shl 2
            }
        }
    }

    fun recolor(src: Short, dst: Short) {
        // Only the first numFaces entries are checked; spare capacity is untouched.
        val colors = facesColor ?: return
        for (face in 0 until numFaces) {
            if (colors[face] == src) {
                colors[face] = dst
            }
        }
    }

    fun retexture(src: Short, dst: Short) {
        val materials = facesMaterial ?: return
        for (face in 0 until numFaces) {
            if (materials[face] == src) {
                materials[face] = dst
            }
        }
    }

    fun translate(x: Int, y: Int, z: Int) {
        for (index in 0 until numVertices) {
            verticesX!![index] += x
            verticesY!![index] += y
            verticesZ!![index] += z
        }
    }

    /** Rotates every vertex about the z, then x, then y axis by angles of 16384 per turn. */
    fun rotateWithoutNormals(rotationX: Int, rotationY: Int, rotationZ: Int) {
        // The tables are scaled by 2^14, hence shr 14, and indexed by the angle masked to
        // 0..16383, so any Int angle wraps; 4096 is a quarter turn.
        val sine = MathUtils.SINE
        val cosine = MathUtils.COSINE
        for (index in 0 until numVertices) {
            var x = verticesX!![index]
            var y = verticesY!![index]
            var z = verticesZ!![index]
            // A zero angle is skipped, avoiding the rounding of a multiply and shift.
            if (rotationZ != 0) {
                val sin = sine[rotationZ and 0x3fff]
                val cos = cosine[rotationZ and 0x3fff]
                // The new x is held apart so the y line still uses the old x.
                val rotated = (y * sin + x * cos) shr 14
                y = (y * cos - x * sin) shr 14
                x = rotated
            }
            if (rotationX != 0) {
                val sin = sine[rotationX and 0x3fff]
                val cos = cosine[rotationX and 0x3fff]
                val rotated = (y * cos - z * sin) shr 14
                z = (y * sin + z * cos) shr 14
                y = rotated
            }
            if (rotationY != 0) {
                val sin = sine[rotationY and 0x3fff]
                val cos = cosine[rotationY and 0x3fff]
                val rotated = (z * sin + x * cos) shr 14
                z = (z * cos - x * sin) shr 14
                x = rotated
            }
            verticesX!![index] = x
            verticesY!![index] = y
            verticesZ!![index] = z
        }
    }

    companion object {
        /**
         * The mesh stored as file 0 of group [id], or null while it is absent. Layout (big-endian),
         * in the order Mesh declares its fields: version (unsigned byte), numVertices (unsigned
         * short), numFaces (unsigned short), numTextures (unsigned byte); per vertex array in turn
         * verticesX, verticesY, verticesZ, vertexGroups (signed shorts); per face array in turn
         * facesA, facesB, facesC (unsigned shorts), faceRenderType, facesLayer, facesAlpha (bytes),
         * facesColor (short), facesTexture (signed byte, -1 none), facesMaterial (signed short,
         * -1 none); per texture array in turn texturesMapping (byte), textureFaceX/Y/Z (unsigned
         * shorts), texturesScaleX/Y/Z (ints), texturesRotation, texturesDirection (bytes),
         * texturesSpeed, texturesUtrans, texturesVtrans (ints).
         */
        @JvmStatic
        fun fromResource(resource: Js5ResourceProvider, id: Int): Mesh? {
            // A missing file gives null.
            val data = resource.getFile(id, 0) ?: return null
            // ByteBuffer reads big-endian by default; a short file throws
            // BufferUnderflowException.
            val buffer = ByteBuffer.wrap(data)
            val version = buffer.get().toInt() and 0xff
            val vertices = buffer.short.toInt() and 0xffff
            val faces = buffer.short.toInt() and 0xffff
            val textures = buffer.get().toInt() and 0xff
            // The constructor allocates for the counts but leaves them 0, so they are set here.
            val mesh = Mesh(vertices, faces, textures)
            mesh.version = version
            mesh.numVertices = vertices
            mesh.numFaces = faces
            mesh.numTextures = textures
            // Every loaded vertex counts as shared.
            mesh.maxDepth = vertices
            fun shorts(array: ShortArray) { for (index in array.indices) array[index] = buffer.short }
            fun ints(array: IntArray) { for (index in array.indices) array[index] = buffer.int }
            for (array in arrayOf(mesh.verticesX!!, mesh.verticesY!!, mesh.verticesZ!!, mesh.vertexGroups!!)) {
                // Signed shorts widened to Int, so -1 stays -1.
                for (index in array.indices) array[index] = buffer.short.toInt()
            }
            shorts(mesh.facesA!!)
            shorts(mesh.facesB!!)
            shorts(mesh.facesC!!)
            // Fills the whole array, one byte per face.
            buffer.get(mesh.faceRenderType!!)
            buffer.get(mesh.facesLayer!!)
            buffer.get(mesh.facesAlpha!!)
            shorts(mesh.facesColor!!)
            buffer.get(mesh.facesTexture!!)
            shorts(mesh.facesMaterial!!)
            // Without texture definitions the texture arrays stay null and nothing more is read.
            if (textures > 0) {
                buffer.get(mesh.texturesMapping!!)
                shorts(mesh.textureFaceX!!)
                shorts(mesh.textureFaceY!!)
                shorts(mesh.textureFaceZ!!)
                ints(mesh.texturesScaleX!!)
                ints(mesh.texturesScaleY!!)
                ints(mesh.texturesScaleZ!!)
                buffer.get(mesh.texturesRotation!!)
                buffer.get(mesh.texturesDirection!!)
                ints(mesh.texturesSpeed!!)
                ints(mesh.texturesUtrans!!)
                ints(mesh.texturesVtrans!!)
            }
            return mesh
        }
    }
}
