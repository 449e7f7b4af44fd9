package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings

/**
 * Lines the undersides of upper-storey roofs.
 *
 * Each roof edge model gets a coplanar duplicate of its upward faces added to itself, with
 * reversed winding and a shade-darkened colour.
 */
object Soffits {

    /**
     * Minimum fraction of a face normal's length that must point up (negative Y) for the
     * face to count as upward; see [facesUp].
     */
    const val UP_MIN: Double = 0.15

    /** Soffit colour ratio out of 128. */
    const val SHADE = 70

    @JvmStatic
    val enabled: Boolean
        get() = SceneEffectSettings.soffits

    /**
     * Roof edges always get undersides; plain roofs only on an edge, or everywhere when
     * soffit roofs are enabled.
     */
    @JvmStatic
    fun wants(shape: Int, edge: Boolean): Boolean = enabled && when {
        ObjectShapes.isRoofEdge(shape) -> true
        ObjectShapes.isRoof(shape) -> edge || SceneEffectSettings.soffitRoofs
        else -> false
    }

    /** Wall shapes above the ground plane, when soffit walls are enabled. */
    @JvmStatic
    fun wantsWall(shape: Int, plane: Int): Boolean =
        enabled && SceneEffectSettings.soffitWalls && plane >= 1 &&
            StoreySlit.isWallShape(shape)

    /** Scales the lightness bits by [SHADE]/128, keeping hue and saturation. */
    @JvmStatic
    fun darken(hsl: Int): Int = ((hsl and 0x7F) * SHADE shr 7) or (hsl and 0xFF80)

    /**
     * Appends the underside faces to the mesh.
     *
     * @return the number of faces appended, 0 when nothing was added.
     */
    @JvmStatic
    fun addUndersides(mesh: Mesh): Int {
        val n = mesh.numFaces
        val nv = mesh.numVertices
        if (n <= 0 || nv <= 0) return 0
        val a = mesh.facesA ?: return 0
        val b = mesh.facesB ?: return 0
        val c = mesh.facesC ?: return 0
        val vx = mesh.verticesX ?: return 0
        val vy = mesh.verticesY ?: return 0
        val vz = mesh.verticesZ ?: return 0
        if (a.size < n || b.size < n || c.size < n || vx.size < nv || vy.size < nv || vz.size < nv) return 0
        // Every per-face stream present must carry all n faces, since the copies read them
        // at the source face index.
        val faceBytes = listOfNotNull(mesh.faceRenderType, mesh.facesLayer, mesh.facesAlpha, mesh.facesTexture)
        val faceShorts = listOfNotNull(mesh.facesColor, mesh.facesMaterial, mesh.facesSubmeshes)
        val faceInts = listOfNotNull(mesh.faceGroups)
        if (faceBytes.any { it.size < n } || faceShorts.any { it.size < n } || faceInts.any { it.size < n }) return 0
        val vertexGroups = mesh.vertexGroups
        if (vertexGroups != null && vertexGroups.size < nv) return 0
        val verticesSubmeshes = mesh.verticesSubmeshes
        if (verticesSubmeshes != null && verticesSubmeshes.size < nv) return 0

        // Faces are keyed by their sorted corner positions; a triangle that occurs more than
        // once is already doubled and gets no underside.
        val seen = HashMap<Triple<Long, Long, Long>, Int>()
        val keys = arrayOfNulls<Triple<Long, Long, Long>>(n)
        for (f in 0 until n) {
            // Indices are read as unsigned 16-bit values. A face whose corner lies outside the
            // vertex arrays gets no key, so it is never copied.
            val ia = a[f].toInt() and 0xFFFF
            val ib = b[f].toInt() and 0xFFFF
            val ic = c[f].toInt() and 0xFFFF
            if (ia >= nv || ib >= nv || ic >= nv) continue
            val p = longArrayOf(
                position(vx, vy, vz, ia),
                position(vx, vy, vz, ib),
                position(vx, vy, vz, ic)
            )
            // Sorting the three packed corners makes the key independent of corner order and
            // winding, so a face and its reversed twin get the same key.
            p.sort()
            val key = Triple(p[0], p[1], p[2])
            keys[f] = key
            seen.merge(key, 1) { x, y -> x + y }
        }

        // Only unique, upward-facing faces of render type 0 or 1 are copied.
        val picked = ArrayList<Int>()
        for (f in 0 until n) {
            val key = keys[f] ?: continue
            // A count above 1 means the triangle is already doubled, for example an existing
            // two-sided face. Copying it again would stack coplanar faces.
            if (seen[key] != 1) continue
            // A missing render-type stream counts as type 0.
            val type = mesh.faceRenderType?.get(f)?.toInt() ?: 0
            if (type != 0 && type != 1) continue
            val ia = a[f].toInt() and 0xFFFF
            val ib = b[f].toInt() and 0xFFFF
            val ic = c[f].toInt() and 0xFFFF
            if (!facesUp(vx, vy, vz, ia, ib, ic)) continue
            picked.add(f)
        }
        if (picked.isEmpty()) return 0

        // The copies get their own vertices rather than sharing the source faces' ones.
        val remap = IntArray(nv) { -1 }
        var added = 0
        for (f in picked) {
            for (v in intArrayOf(a[f].toInt() and 0xFFFF, b[f].toInt() and 0xFFFF, c[f].toInt() and 0xFFFF)) {
                if (remap[v] < 0) remap[v] = nv + added++
            }
        }
        // Vertex indices are stored as unsigned shorts, so the grown vertex count must stay within
        // 0xFFFF; when it would not, the mesh is left untouched and 0 is returned.
        if (nv + added > 0xFFFF) return 0
        val total = nv + added
        val k = picked.size

        val nx = vx.copyOf(total)
        val ny = vy.copyOf(total)
        val nz = vz.copyOf(total)
        val groups = vertexGroups?.copyOf(total)
        val submeshes = verticesSubmeshes?.copyOf(total)
        for (v in 0 until nv) {
            val to = remap[v]
            if (to < 0) continue
            nx[to] = vx[v]
            ny[to] = vy[v]
            nz[to] = vz[v]
            // This reads the old group at v, which copyOf has already placed in the new array, and
            // writes it at the remapped slot.
            if (groups != null) groups[to] = groups[v]
            if (submeshes != null) submeshes[to] = submeshes[v]
        }

        val fa = a.copyOf(n + k)
        val fb = b.copyOf(n + k)
        val fc = c.copyOf(n + k)
        for (j in 0 until k) {
            val f = picked[j]
            // Winding reversed (b and c swapped) so the copy faces the other way.
            fa[n + j] = remap[a[f].toInt() and 0xFFFF].toShort()
            fb[n + j] = remap[c[f].toInt() and 0xFFFF].toShort()
            fc[n + j] = remap[b[f].toInt() and 0xFFFF].toShort()
        }
        mesh.facesA = fa
        mesh.facesB = fb
        mesh.facesC = fc
        // Every per-face stream is grown in step with the face arrays, so stream index i still
        // matches face i. The copies take the values of their source faces.
        mesh.faceRenderType = mesh.faceRenderType?.extend(n, picked)
        mesh.facesLayer = mesh.facesLayer?.extend(n, picked)
        mesh.facesAlpha = mesh.facesAlpha?.extend(n, picked)
        mesh.facesTexture = mesh.facesTexture?.extend(n, picked)
        mesh.facesMaterial = mesh.facesMaterial?.extend(n, picked)
        mesh.facesSubmeshes = mesh.facesSubmeshes?.extend(n, picked)
        mesh.faceGroups = mesh.faceGroups?.let { src ->
            IntArray(n + k) { i -> if (i < n) src[i] else src[picked[i - n]] }
        }
        // Only the colours of the copies are darkened; the source faces keep theirs. For example,
        // a lightness of 100 becomes 100 * 70 >> 7 = 54.
        mesh.facesColor = mesh.facesColor?.let { src ->
            ShortArray(n + k) { i ->
                if (i < n) src[i] else darken(src[picked[i - n]].toInt() and 0xFFFF).toShort()
            }
        }
        mesh.verticesX = nx
        mesh.verticesY = ny
        mesh.verticesZ = nz
        mesh.vertexGroups = groups
        mesh.verticesSubmeshes = submeshes
        mesh.numFaces = n + k
        mesh.numVertices = total
        // maxDepth is set to the new vertex count.
        mesh.maxDepth = total
        return k
    }

    /** Whether the face's normal points up (negative Y) by at least [UP_MIN] of its length. */
    @JvmStatic
    fun facesUp(vx: IntArray, vy: IntArray, vz: IntArray, ia: Int, ib: Int, ic: Int): Boolean {
        val ux = (vx[ib] - vx[ia]).toLong()
        val uy = (vy[ib] - vy[ia]).toLong()
        val uz = (vz[ib] - vz[ia]).toLong()
        val vwx = (vx[ic] - vx[ia]).toLong()
        val vwy = (vy[ic] - vy[ia]).toLong()
        val vwz = (vz[ic] - vz[ia]).toLong()
        // The long products hold the cross product of coordinate differences without Int overflow
        // before the conversion to Double.
        val px = (uy * vwz - uz * vwy).toDouble()
        val py = (uz * vwx - ux * vwz).toDouble()
        val pz = (ux * vwy - uy * vwx).toDouble()
        // In this space up is negative Y, so a zero or positive normal Y means the face is flat or
        // facing down. This also rejects degenerate faces, whose normal is zero.
        if (py >= 0.0) return false
        // The squared comparison avoids a square root. Because py is already known to be negative,
        // it is equivalent to -py >= UP_MIN * |normal|. For example, a normal of (0, -1, 0)
        // passes, and (1, -0.1, 0) fails.
        return py * py >= UP_MIN * UP_MIN * (px * px + py * py + pz * pz)
    }

    /** Packs a vertex position into one key, 21 bits per axis. */
    private fun position(vx: IntArray, vy: IntArray, vz: IntArray, v: Int): Long =
        ((vx[v].toLong() and 0x1FFFFF) shl 42) or
            ((vy[v].toLong() and 0x1FFFFF) shl 21) or
            (vz[v].toLong() and 0x1FFFFF)

    private fun ByteArray.extend(n: Int, picked: List<Int>): ByteArray =
        ByteArray(n + picked.size) { i -> if (i < n) this[i] else this[picked[i - n]] }

    private fun ShortArray.extend(n: Int, picked: List<Int>): ShortArray =
        ShortArray(n + picked.size) { i -> if (i < n) this[i] else this[picked[i - n]] }
}
