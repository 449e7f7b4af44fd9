package com.allabex.game.runetek5.graphics.modern.util

import com.allabex.game.runetek5.graphics.model.Mesh
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import kotlin.math.sqrt
import org.lwjgl.system.MemoryUtil

/**
 * Converts legacy [Mesh] data to vertex buffers suitable for modern GPU rendering.
 *
 * The legacy [Mesh] class stores vertices as separate X/Y/Z positions, faces as vertex
 * indices and per-face 16-bit HSL colors. This converter turns that into an interleaved
 * vertex buffer plus an index buffer.
 *
 * Vertex format:
 * - vec3 position  (12 bytes)
 * - vec3 normal    (12 bytes)
 * - vec2 uv        (8 bytes)   - placeholder, always (0,0)
 * - vec4 color     (4 bytes)   - packed as 4 unsigned bytes
 * Total: 36 bytes per vertex
 */
object MeshConverter {

    /**
     * Result of converting a legacy mesh to modern vertex data.
     *
     * @property vertexData packed interleaved vertex buffer (position, normal, uv, color)
     * @property indexData shorts referencing vertices
     * @property vertexCount total vertex count
     * @property indexCount total index count
     */
    data class ConvertedMesh(
        val vertexData: ByteBuffer,
        val indexData: ShortBuffer,
        val vertexCount: Int,
        val indexCount: Int,
    ) {
        /**
         * The buffers come from MemoryUtil and live outside the JVM heap, so they are never
         * reclaimed by garbage collection; call this exactly once when the GPU no longer needs
         * them.
         */
        fun free() {
            MemoryUtil.memFree(vertexData)
            MemoryUtil.memFree(indexData)
        }
    }

    /**
     * Convert a legacy [Mesh] into a renderable vertex/index buffer pair.
     *
     * Each face becomes a triangle; vertices are duplicated per face, giving per-face
     * color and flat shading.
     *
     * @param mesh the legacy mesh to convert
     * @param defaultColor fallback ARGB color (used when [Mesh.facesColor] is null or too short)
     */
    fun convert(mesh: Mesh, defaultColor: Int = -1): ConvertedMesh? {
        val numFaces = mesh.numFaces
        if (numFaces <= 0) return null

        val facesA = mesh.facesA ?: return null
        val facesB = mesh.facesB ?: return null
        val facesC = mesh.facesC ?: return null
        val verticesX = mesh.verticesX ?: return null
        val verticesY = mesh.verticesY ?: return null
        val verticesZ = mesh.verticesZ ?: return null

        // Every face gets three vertices of its own, so vertexCount equals indexCount; for example
        // 1,000 faces give 3,000 vertices and 108,000 bytes of vertex data.
        val vertexCount = numFaces * 3
        val indexCount = numFaces * 3

        // 12 pos + 12 normal + 8 uv + 4 color = 36 bytes per vertex
        val vertexData = MemoryUtil.memAlloc(vertexCount * 36)
        val indexData = MemoryUtil.memAllocShort(indexCount)

        try {
            var vertexIndex = 0

            for (faceIdx in 0 until numFaces) {
                // The face indices are masked to unsigned, so a stored short of -1 reads as vertex
                // 65535 rather than a negative index.
                val a = facesA[faceIdx].toInt() and 0xFFFF
                val b = facesB[faceIdx].toInt() and 0xFFFF
                val c = facesC[faceIdx].toInt() and 0xFFFF

                // Positions
                val ax = verticesX[a].toFloat()
                val ay = verticesY[a].toFloat()
                val az = verticesZ[a].toFloat()
                val bx = verticesX[b].toFloat()
                val by = verticesY[b].toFloat()
                val bz = verticesZ[b].toFloat()
                val cx = verticesX[c].toFloat()
                val cy = verticesY[c].toFloat()
                val cz = verticesZ[c].toFloat()

                // Flat face normal
                val e1x = bx - ax
                val e1y = by - ay
                val e1z = bz - az
                val e2x = cx - ax
                val e2y = cy - ay
                val e2z = cz - az

                // This is the cross product of edge AB and edge AC, so the normal's direction
                // follows the winding order A, B, C.
                var nx = e1y * e2z - e1z * e2y
                var ny = e1z * e2x - e1x * e2z
                var nz = e1x * e2y - e1y * e2x

                val len = sqrt(nx * nx + ny * ny + nz * nz)
                // Degenerate faces, whose vertices are collinear or coincide, have a near-zero
                // cross product; they get an up-facing normal instead of a division by almost
                // nothing.
                if (len > 0.0001f) {
                    nx /= len; ny /= len; nz /= len
                } else {
                    nx = 0f; ny = 1f; nz = 0f
                }

                // Color: convert legacy HSL color to packed RGBA
                val rgba = if (mesh.facesColor != null && faceIdx < mesh.facesColor!!.size) {
                    hslToRgba(mesh.facesColor!![faceIdx].toInt() and 0xFFFF)
                } else {
                    defaultColor
                }

                val r = (rgba shr 16) and 0xFF
                val g = (rgba shr 8) and 0xFF
                val blue = rgba and 0xFF
                // Unlike convertShared, this keeps the color's own alpha; the default of -1 is
                // opaque white (0xFFFFFFFF).
                val aAlpha = (rgba shr 24) and 0xFF

                // Write 3 vertices for this triangle
                writeVertex(vertexData, ax, ay, az, nx, ny, nz, 0f, 0f, r, g, blue, aAlpha)
                writeVertex(vertexData, bx, by, bz, nx, ny, nz, 0f, 0f, r, g, blue, aAlpha)
                writeVertex(vertexData, cx, cy, cz, nx, ny, nz, 0f, 0f, r, g, blue, aAlpha)

                // Indices are stored as shorts, so they are only meaningful up to 65,535 vertices,
                // which is about 21,845 faces here.
                indexData.put((vertexIndex).toShort())
                indexData.put((vertexIndex + 1).toShort())
                indexData.put((vertexIndex + 2).toShort())

                vertexIndex += 3
            }

            // flip sets the limit to the bytes written and resets the position to 0, so the
            // buffers can be read from the start.
            vertexData.flip()
            indexData.flip()

            return ConvertedMesh(vertexData, indexData, vertexCount, indexCount)
        } catch (e: Exception) {
            MemoryUtil.memFree(vertexData)
            MemoryUtil.memFree(indexData)
            throw e
        }
    }

    /**
     * Convert a legacy [Mesh] using shared vertex positions (indexed rendering).
     *
     * This avoids expanding the mesh and is more memory-efficient, but normals are
     * averaged per-vertex rather than per-face (smooth shading).
     */
    fun convertShared(mesh: Mesh, defaultColor: Int = -1): ConvertedMesh? {
        val numVertices = mesh.numVertices
        val numFaces = mesh.numFaces
        if (numVertices <= 0 || numFaces <= 0) return null

        val facesA = mesh.facesA ?: return null
        val facesB = mesh.facesB ?: return null
        val facesC = mesh.facesC ?: return null
        val verticesX = mesh.verticesX ?: return null
        val verticesY = mesh.verticesY ?: return null
        val verticesZ = mesh.verticesZ ?: return null

        // Accumulate normals per vertex
        val normalsX = FloatArray(numVertices)
        val normalsY = FloatArray(numVertices)
        val normalsZ = FloatArray(numVertices)

        for (faceIdx in 0 until numFaces) {
            val a = facesA[faceIdx].toInt() and 0xFFFF
            val b = facesB[faceIdx].toInt() and 0xFFFF
            val c = facesC[faceIdx].toInt() and 0xFFFF

            val ax = verticesX[a].toFloat()
            val ay = verticesY[a].toFloat()
            val az = verticesZ[a].toFloat()
            val bx = verticesX[b].toFloat()
            val by = verticesY[b].toFloat()
            val bz = verticesZ[b].toFloat()
            val cx = verticesX[c].toFloat()
            val cy = verticesY[c].toFloat()
            val cz = verticesZ[c].toFloat()

            val e1x = bx - ax; val e1y = by - ay; val e1z = bz - az
            val e2x = cx - ax; val e2y = cy - ay; val e2z = cz - az

            val nx = e1y * e2z - e1z * e2y
            val ny = e1z * e2x - e1x * e2z
            val nz = e1x * e2y - e1y * e2x

            // The normals are not normalized before being added, so a larger face carries more
            // weight in the averaged vertex normal.
            normalsX[a] += nx; normalsY[a] += ny; normalsZ[a] += nz
            normalsX[b] += nx; normalsY[b] += ny; normalsZ[b] += nz
            normalsX[c] += nx; normalsY[c] += ny; normalsZ[c] += nz
        }

        // Normalize accumulated normals
        for (i in 0 until numVertices) {
            val len = sqrt(normalsX[i] * normalsX[i] + normalsY[i] * normalsY[i] + normalsZ[i] * normalsZ[i])
            if (len > 0.0001f) {
                normalsX[i] /= len; normalsY[i] /= len; normalsZ[i] /= len
            } else {
                // A vertex used by no face, or only by degenerate faces, keeps X and Z at 0 and
                // gets normal (0, 1, 0).
                normalsY[i] = 1f
            }
        }

        // Accumulate per-vertex colors from faces (average of adjacent faces)
        val colorR = IntArray(numVertices)
        val colorG = IntArray(numVertices)
        val colorB = IntArray(numVertices)
        val colorCount = IntArray(numVertices)

        for (faceIdx in 0 until numFaces) {
            val a = facesA[faceIdx].toInt() and 0xFFFF
            val b = facesB[faceIdx].toInt() and 0xFFFF
            val c = facesC[faceIdx].toInt() and 0xFFFF

            val rgba = if (mesh.facesColor != null && faceIdx < mesh.facesColor!!.size) {
                hslToRgba(mesh.facesColor!![faceIdx].toInt() and 0xFFFF)
            } else {
                defaultColor
            }
            val r = (rgba shr 16) and 0xFF
            val g = (rgba shr 8) and 0xFF
            val blue = rgba and 0xFF

            // The channels are summed as ints and divided later to give the mean of the adjacent
            // faces' colors; alpha is dropped and written as 255.
            colorR[a] += r; colorG[a] += g; colorB[a] += blue; colorCount[a]++
            colorR[b] += r; colorG[b] += g; colorB[b] += blue; colorCount[b]++
            colorR[c] += r; colorG[c] += g; colorB[c] += blue; colorCount[c]++
        }

        val vertexData = MemoryUtil.memAlloc(numVertices * 36)
        val indexData = MemoryUtil.memAllocShort(numFaces * 3)

        try {
            for (i in 0 until numVertices) {
                val px = verticesX[i].toFloat()
                val py = verticesY[i].toFloat()
                val pz = verticesZ[i].toFloat()

                // A vertex that no face uses has a count of 0; raising it to 1 avoids dividing by
                // zero and leaves its color black.
                val cnt = colorCount[i].coerceAtLeast(1)
                val r = (colorR[i] / cnt).coerceIn(0, 255)
                val g = (colorG[i] / cnt).coerceIn(0, 255)
                val b = (colorB[i] / cnt).coerceIn(0, 255)

                writeVertex(vertexData, px, py, pz, normalsX[i], normalsY[i], normalsZ[i], 0f, 0f, r, g, b, 255)
            }

            for (f in 0 until numFaces) {
                // These are the raw face shorts, and they index directly into the shared vertex
                // array written above.
                indexData.put(facesA[f])
                indexData.put(facesB[f])
                indexData.put(facesC[f])
            }

            vertexData.flip()
            indexData.flip()
            return ConvertedMesh(vertexData, indexData, numVertices, numFaces * 3)
        } catch (e: Exception) {
            MemoryUtil.memFree(vertexData)
            MemoryUtil.memFree(indexData)
            throw e
        }
    }

    /**
     * Write a single vertex to the buffer.
     * Format: position (3f) + normal (3f) + uv (2f) + color (4ub) = 36 bytes
     */
    private fun writeVertex(
        buffer: ByteBuffer,
        px: Float, py: Float, pz: Float,
        nx: Float, ny: Float, nz: Float,
        u: Float, v: Float,
        r: Int, g: Int, b: Int, a: Int,
    ) {
        buffer.putFloat(px)
        buffer.putFloat(py)
        buffer.putFloat(pz)
        buffer.putFloat(nx)
        buffer.putFloat(ny)
        buffer.putFloat(nz)
        buffer.putFloat(u)
        buffer.putFloat(v)
        // Values from 0 to 255 are narrowed to signed bytes, but their bit patterns are the
        // unsigned color channels.
        buffer.put(r.toByte())
        buffer.put(g.toByte())
        buffer.put(b.toByte())
        buffer.put(a.toByte())
    }

    /**
     * Convert legacy 16-bit packed HSL color to RGBA packed int (0xAARRGGBB).
     *
     * Legacy HSL format: bits 10-15 = hue (0-63), bits 7-9 = saturation (0-7),
     * bits 0-6 = lightness (0-127).
     */
    private fun hslToRgba(packedHsl: Int): Int {
        // A value of 0 maps to mid gray rather than to black at hue 0 and lightness 0.
        if (packedHsl == 0) return 0xFF808080.toInt() // neutral gray

        val hue6 = (packedHsl shr 10) and 0x3F   // 0-63
        val sat3 = (packedHsl shr 7) and 0x07     // 0-7
        val lum7 = packedHsl and 0x7F              // 0-127

        // Convert to floating point HSL
        val h = hue6 / 63f
        val s = sat3 / 7f
        val l = lum7 / 127f

        return hslToRgb(h, s, l)
    }

    /**
     * Convert HSL (0-1 range) to packed RGBA int (0xAARRGGBB).
     */
    private fun hslToRgb(h: Float, s: Float, l: Float): Int {
        val r: Float
        val g: Float
        val b: Float

        if (s == 0f) {
            r = l; g = l; b = l
        } else {
            // This follows the standard HSL-to-RGB conversion. For example, with l = 0.25 and s =
            // 1, q = 0.5 and p = 0.
            val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
            val p = 2 * l - q
            r = hueToRgb(p, q, h + 1f / 3f)
            g = hueToRgb(p, q, h)
            b = hueToRgb(p, q, h - 1f / 3f)
        }

        val ri = (r * 255).toInt().coerceIn(0, 255)
        val gi = (g * 255).toInt().coerceIn(0, 255)
        val bi = (b * 255).toInt().coerceIn(0, 255)

        return (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
    }

    private fun hueToRgb(p: Float, q: Float, t: Float): Float {
        var tt = t
        // Hue offsets of ±1/3 can fall outside 0 to 1, so t is wrapped back into that range.
        if (tt < 0f) tt += 1f
        if (tt > 1f) tt -= 1f
        return when {
            tt < 1f / 6f -> p + (q - p) * 6f * tt
            tt < 1f / 2f -> q
            tt < 2f / 3f -> p + (q - p) * (2f / 3f - tt) * 6f
            else -> p
        }
    }
}
