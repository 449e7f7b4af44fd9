/*
 * Moves, rotates and scales model vertices and normals in place, with coordinates held in the
 * parallel arrays vx, vy and vz. Every kernel reaches its vertices the same way: each label picks
 * one entry of groups, and that entry lists vertex indices. The Sub variants also drop any vertex
 * whose vs flags share no bit with the submesh mask. Rotations are fixed point, using
 * MathUtils.SINE and COSINE with a 14-bit shift, and scaling uses a 7-bit factor. originSums gives
 * sums and a count, so a caller can divide them to get a group centroid to pass as ox, oy, oz.
 */
package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.utils.MathUtils

/**
 * Primitive compute kernels for model skinning.
 *
 * All kernels operate on label arrays that index into vertex groups; labels
 * beyond the group table are skipped.
 */
object SkinKernels {

    /**
     * Whether skeletal transform APIs use the split kernels. False when the
     * `render.skin` system property is `legacy` (case-insensitive).
     */
    @JvmField
    var SPLIT: Boolean = !"legacy".equals(System.getProperty("render.skin"), ignoreCase = true)

    /** Sums the positions of all labelled group vertices into [out] and returns the vertex count. */
    @JvmStatic
    fun originSums(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        out: IntArray,
    ): Int {
        // Sums are plain Int and wrap on overflow. Example: groups = [[2, 4], [1]] and labels =
        // [0, 5]. Label 5 is skipped, so sx = vx[2] + vx[4] and count = 2. A vertex listed in two
        // labelled groups, or a label given twice, is added more than once.
        var sx = 0
        var sy = 0
        var sz = 0
        var count = 0
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            // Any group entry that a label reaches inside the table must be non-null, or this
            // throws.
            val group = groups[label]!!
            for (v in group) {
                sx += vx[v]
                sy += vy[v]
                sz += vz[v]
                count++
            }
        }
        // out needs at least three slots. It is written even when count is 0, which leaves zeros
        // there.
        out[0] = sx
        out[1] = sy
        out[2] = sz
        return count
    }

    /** Sub-mesh variant of [originSums]. */
    @JvmStatic
    fun originSumsSub(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        vs: ShortArray,
        submesh: Int,
        out: IntArray,
    ): Int {
        var sx = 0
        var sy = 0
        var sz = 0
        var count = 0
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                // The vertex counts only if its flags overlap the mask. Example: submesh = 2 keeps
                // vs[v] = 3 and skips vs[v] = 4. The returned count covers only the vertices kept.
                if ((submesh and vs[v].toInt()) == 0) continue
                sx += vx[v]
                sy += vy[v]
                sz += vz[v]
                count++
            }
        }
        out[0] = sx
        out[1] = sy
        out[2] = sz
        return count
    }

    /**
     * Adds (x, y, z) to every vertex in the labelled groups. Nothing removes duplicates, so a
     * vertex reached through two labels moves twice.
     */
    @JvmStatic
    fun translate(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        x: Int,
        y: Int,
        z: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                vx[v] += x
                vy[v] += y
                vz[v] += z
            }
        }
    }

    /**
     * Same as translate, but only vertices whose vs flags overlap submesh are moved.
     */
    @JvmStatic
    fun translateSub(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        vs: ShortArray,
        submesh: Int,
        x: Int,
        y: Int,
        z: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                if ((submesh and vs[v].toInt()) == 0) continue
                vx[v] += x
                vy[v] += y
                vz[v] += z
            }
        }
    }

    /**
     * Applies the Z, then X, then Y rotation to each labelled group about the pivot (ox, oy, oz).
     * Empty groups are skipped before the per-group call does its table lookups.
     */
    @JvmStatic
    fun rotateZXY(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            if (group.isEmpty()) continue
            rotateGroupZXY(vx, vy, vz, group, x, y, z, ox, oy, oz)
        }
    }

    /**
     * x, y and z are used directly as indices into the MathUtils tables. An angle of 0 skips that
     * axis entirely.
     */
    @JvmStatic
    fun rotateGroupZXY(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        group: IntArray,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        // Sine and cosine are looked up once per group. The 0 placeholders are never read, because
        // each axis step below is guarded by the same non-zero test.
        val sinX = if (x != 0) MathUtils.SINE[x] else 0
        val cosX = if (x != 0) MathUtils.COSINE[x] else 0
        val sinY = if (y != 0) MathUtils.SINE[y] else 0
        val cosY = if (y != 0) MathUtils.COSINE[y] else 0
        val sinZ = if (z != 0) MathUtils.SINE[z] else 0
        val cosZ = if (z != 0) MathUtils.COSINE[z] else 0
        for (v in group) {
            var px = vx[v] - ox
            var py = vy[v] - oy
            var pz = vz[v] - oz

            if (z != 0) {
                // nx and ny both come from the old px and py, so the assignments must wait until
                // both are computed. Adding 16383 and shifting right by 14 rounds up: a product of
                // 16385 gives 2, and -16385 gives -1.
                val nx = (cosZ * px + sinZ * py + 16383) shr 14
                val ny = (cosZ * py - sinZ * px + 16383) shr 14
                px = nx
                py = ny
            }
            if (x != 0) {
                val ny = (cosX * py - sinX * pz + 16383) shr 14
                val nz = (cosX * pz + sinX * py + 16383) shr 14
                py = ny
                pz = nz
            }
            if (y != 0) {
                val nx = (cosY * px + sinY * pz + 16383) shr 14
                val nz = (cosY * pz - sinY * px + 16383) shr 14
                px = nx
                pz = nz
            }
            // Adding the pivot back undoes the subtraction above, so the rotation is about (ox,
            // oy, oz), not the model origin.
            vx[v] = px + ox
            vy[v] = py + oy
            vz[v] = pz + oz
        }
    }

    /**
     * Same as rotateZXY, but X is applied before Z. Rotations do not commute, so the same angles
     * can give a different result.
     */
    @JvmStatic
    fun rotateXZY(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            if (group.isEmpty()) continue
            rotateGroupXZY(vx, vy, vz, group, x, y, z, ox, oy, oz)
        }
    }

    @JvmStatic
    fun rotateGroupXZY(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        group: IntArray,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val sinX = if (x != 0) MathUtils.SINE[x] else 0
        val cosX = if (x != 0) MathUtils.COSINE[x] else 0
        val sinY = if (y != 0) MathUtils.SINE[y] else 0
        val cosY = if (y != 0) MathUtils.COSINE[y] else 0
        val sinZ = if (z != 0) MathUtils.SINE[z] else 0
        val cosZ = if (z != 0) MathUtils.COSINE[z] else 0
        for (v in group) {
            var px = vx[v] - ox
            var py = vy[v] - oy
            var pz = vz[v] - oz

            // The X step runs first here. This is the only difference from rotateGroupZXY.
            if (x != 0) {
                val ny = (cosX * py - sinX * pz + 16383) shr 14
                val nz = (cosX * pz + sinX * py + 16383) shr 14
                py = ny
                pz = nz
            }
            if (z != 0) {
                val nx = (cosZ * px + sinZ * py + 16383) shr 14
                val ny = (cosZ * py - sinZ * px + 16383) shr 14
                px = nx
                py = ny
            }
            if (y != 0) {
                val nx = (cosY * px + sinY * pz + 16383) shr 14
                val nz = (cosY * pz - sinY * px + 16383) shr 14
                px = nx
                pz = nz
            }
            vx[v] = px + ox
            vy[v] = py + oy
            vz[v] = pz + oz
        }
    }

    /**
     * Filters by submesh per vertex, inside the group routine, so trig lookups still happen for
     * groups whose vertices are all filtered out.
     */
    @JvmStatic
    fun rotateZXYSub(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        vs: ShortArray,
        submesh: Int,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            if (group.isEmpty()) continue
            rotateGroupZXYSub(vx, vy, vz, group, vs, submesh, x, y, z, ox, oy, oz)
        }
    }

    /**
     * The Z, X, Y order and rounding match rotateGroupZXY. Vertices failing the mask keep their
     * coordinates.
     */
    @JvmStatic
    fun rotateGroupZXYSub(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        group: IntArray,
        vs: ShortArray,
        submesh: Int,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val sinX = if (x != 0) MathUtils.SINE[x] else 0
        val cosX = if (x != 0) MathUtils.COSINE[x] else 0
        val sinY = if (y != 0) MathUtils.SINE[y] else 0
        val cosY = if (y != 0) MathUtils.COSINE[y] else 0
        val sinZ = if (z != 0) MathUtils.SINE[z] else 0
        val cosZ = if (z != 0) MathUtils.COSINE[z] else 0
        for (v in group) {
            if ((submesh and vs[v].toInt()) == 0) continue
            var px = vx[v] - ox
            var py = vy[v] - oy
            var pz = vz[v] - oz
            if (z != 0) {
                val nx = (cosZ * px + sinZ * py + 16383) shr 14
                val ny = (cosZ * py - sinZ * px + 16383) shr 14
                px = nx
                py = ny
            }
            if (x != 0) {
                val ny = (cosX * py - sinX * pz + 16383) shr 14
                val nz = (cosX * pz + sinX * py + 16383) shr 14
                py = ny
                pz = nz
            }
            if (y != 0) {
                val nx = (cosY * px + sinY * pz + 16383) shr 14
                val nz = (cosY * pz - sinY * px + 16383) shr 14
                px = nx
                pz = nz
            }
            vx[v] = px + ox
            vy[v] = py + oy
            vz[v] = pz + oz
        }
    }

    /**
     * Rotates every normal slot of each labelled vertex by angles only; no pivot is needed.
     * Nothing removes duplicates, so a normal index reached from several slots is rotated each
     * time.
     */
    @JvmStatic
    fun rotateNormals(
        groups: Array<IntArray?>,
        labels: IntArray,
        triangles: IntArray,
        vni: ShortArray,
        nX: ShortArray,
        nY: ShortArray,
        nZ: ShortArray,
        x: Int,
        y: Int,
        z: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                rotateVertexNormals(v, triangles, vni, nX, nY, nZ, x, y, z)
            }
        }
    }

    /**
     * Same as rotateNormals, but only vertices whose vs flags overlap submesh are processed.
     */
    @JvmStatic
    fun rotateNormalsSub(
        groups: Array<IntArray?>,
        labels: IntArray,
        vs: ShortArray,
        submesh: Int,
        triangles: IntArray,
        vni: ShortArray,
        nX: ShortArray,
        nY: ShortArray,
        nZ: ShortArray,
        x: Int,
        y: Int,
        z: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                if ((submesh and vs[v].toInt()) == 0) continue
                rotateVertexNormals(v, triangles, vni, nX, nY, nZ, x, y, z)
            }
        }
    }

    /**
     * Rotates the normals referenced by vertex [v]; its slots run from
     * `triangles[v]` to `triangles[v + 1]`, and a zero index in [vni] ends the list early.
     */
    @JvmStatic
    fun rotateVertexNormals(
        v: Int,
        triangles: IntArray,
        vni: ShortArray,
        nX: ShortArray,
        nY: ShortArray,
        nZ: ShortArray,
        x: Int,
        y: Int,
        z: Int,
    ) {
        // triangles works as an offset table, so it must hold one more entry than the largest
        // vertex index. Example: triangles[3] = 6 and triangles[4] = 9 give vertex 3 the slots 6,
        // 7 and 8.
        var slot = triangles[v]
        val end = triangles[v + 1]
        while (slot < end) {
            // vni holds normal indices plus one. A stored 0 becomes -1 here and ends this vertex's
            // list.
            val n = vni[slot] - 1
            if (n == -1) break
            var nx = nX[n].toInt()
            var ny = nY[n].toInt()
            var nz = nZ[n].toInt()

            // Unlike the vertex kernels, the table lookups repeat for every normal.
            if (z != 0) {
                val sin = MathUtils.SINE[z]
                val cos = MathUtils.COSINE[z]
                val rx = (nx * cos + ny * sin + 16383) shr 14
                val ry = (ny * cos - nx * sin + 16383) shr 14
                // Each axis result is narrowed to 16 bits straight away, so an out-of-range value
                // wraps before the next axis uses it, not only at the final store.
                nx = rx.toShort().toInt()
                ny = ry.toShort().toInt()
            }
            if (x != 0) {
                val sin = MathUtils.SINE[x]
                val cos = MathUtils.COSINE[x]
                val ry = (ny * cos - nz * sin + 16383) shr 14
                val rz = (ny * sin + nz * cos + 16383) shr 14
                ny = ry.toShort().toInt()
                nz = rz.toShort().toInt()
            }
            if (y != 0) {
                val sin = MathUtils.SINE[y]
                val cos = MathUtils.COSINE[y]
                val rx = (nx * cos + nz * sin + 16383) shr 14
                val rz = (nz * cos - nx * sin + 16383) shr 14
                nx = rx.toShort().toInt()
                nz = rz.toShort().toInt()
            }
            // The rotated normal is written back into the shared arrays at index n.
            nX[n] = nx.toShort()
            nY[n] = ny.toShort()
            nZ[n] = nz.toShort()
            slot++
        }
    }

    /**
     * A factor of 128 leaves a coordinate unchanged. The multiply happens before the shift.
     * Example: offset 10 with x = 256 gives 20, and with x = 64 gives 5. Negative results round
     * down: -3 * 64 = -192, and -192 shr 7 = -2.
     */
    @JvmStatic
    fun scale(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                // Each axis is measured from its own pivot component, so the pivot point itself
                // stays fixed.
                vx[v] = ((vx[v] - ox) * x shr 7) + ox
                vy[v] = ((vy[v] - oy) * y shr 7) + oy
                vz[v] = ((vz[v] - oz) * z shr 7) + oz
            }
        }
    }

    /**
     * Same as scale, but only vertices whose vs flags overlap submesh are scaled.
     */
    @JvmStatic
    fun scaleSub(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        groups: Array<IntArray?>,
        labels: IntArray,
        vs: ShortArray,
        submesh: Int,
        x: Int,
        y: Int,
        z: Int,
        ox: Int,
        oy: Int,
        oz: Int,
    ) {
        val groupCount = groups.size
        for (label in labels) {
            if (label >= groupCount) continue
            val group = groups[label]!!
            for (v in group) {
                if ((submesh and vs[v].toInt()) == 0) continue
                vx[v] = ((vx[v] - ox) * x shr 7) + ox
                vy[v] = ((vy[v] - oy) * y shr 7) + oy
                vz[v] = ((vz[v] - oz) * z shr 7) + oz
            }
        }
    }
}
