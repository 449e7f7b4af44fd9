package com.allabex.game.runetek5.graphics.model

/**
 * Two-slot pool of ModelGL pose copies. Each call alternates between the slots, so the
 * returned copy always differs from the one returned by the previous call. Vertex and
 * normal arrays that still alias the base model after the copy are copied into buffers
 * owned by the slot.
 */
class PoseCopyPair {
    private var a: ModelGL? = null
    private var b: ModelGL? = null
    private var flip = false
    private var fails = 0

    // Normal buffers owned by slot A.
    private var ownNxA: ShortArray? = null
    private var ownNyA: ShortArray? = null
    private var ownNzA: ShortArray? = null
    private var ownMagA: ByteArray? = null

    // Owned vertex buffers, indexed by axis * 2 + (0 for slot A, 1 for slot B).
    private val ownVerts = arrayOfNulls<IntArray>(6)

    // Normal buffers owned by slot B.
    private var ownNxB: ShortArray? = null
    private var ownNyB: ShortArray? = null
    private var ownNzB: ShortArray? = null
    private var ownMagB: ByteArray? = null

    // Base model each slot was last copied from.
    private var baseA: ModelGL? = null
    private var baseB: ModelGL? = null

    /**
     * Reuses the buffer for this axis and slot while it holds at least n entries. Larger buffers
     * are kept, so the returned array can be longer than n.
     */
    private fun ownInts(axis: Int, slotA: Boolean, n: Int): IntArray {
        val i = axis * 2 + if (slotA) 0 else 1
        var buffer = ownVerts[i]
        if (buffer == null || buffer.size < n) {
            buffer = IntArray(n)
            ownVerts[i] = buffer
        }
        return buffer
    }

    /** Drops the slot's face arrays that are still shared with the given base model. */
    private fun releaseBaseAliases(slot: ModelGL, base: ModelGL) {
        if (slot.facesColor === base.facesColor) slot.facesColor = null
        if (slot.facesAlpha === base.facesAlpha) slot.facesAlpha = null
        if (slot.facesA === base.facesA) slot.facesA = null
        if (slot.facesB === base.facesB) slot.facesB = null
        if (slot.facesC === base.facesC) slot.facesC = null
        if (slot.facesMaterial === base.facesMaterial) slot.facesMaterial = null
        if (slot.billboardSurfaces === base.billboardSurfaces) slot.billboardSurfaces = null
    }

    fun copy(base: ModelGL, functionMask: Int): ModelGL {
        var slotA = a
        var slotB = b
        // Both slots are recreated together when either is missing or the toolkit differs from
        // base's. baseA and baseB are not reset here.
        if (slotA == null || slotB == null || slotA.toolkit !== base.toolkit) {
            slotA = ModelGL(base.toolkit)
            slotB = ModelGL(base.toolkit)
            a = slotA
            b = slotB
        }
        // Flipping before choosing dst makes consecutive calls return different slots.
        flip = !flip
        val dst = if (flip) slotA else slotB
        val src = if (flip) slotB else slotA
        dst.ensureSlotBuffers()
        src.ensureSlotBuffers()
        (if (flip) baseB else baseA)?.let { releaseBaseAliases(src, it) }
        try {
            base.copyModelData(dst, src, functionMask, true)
        } catch (t: Throwable) {
            // Only the first three failures are logged. The throwable is always rethrown, and the
            // base tracking is left unchanged.
            if (fails++ < 3) {
                System.err.println("[PoseCopyPair] copy failed: " + t)
                t.printStackTrace()
            }
            throw t
        }
        // The base is recorded only after a successful copy.
        if (flip) baseA = base else baseB = base
        dst.privatePoseCopy = true

        // Replace vertex arrays still shared with the base model by slot-owned copies.
        val nv = base.numVertices
        if (nv > 0) {
            // Only arrays still identical to the base's are replaced, and only the first nv
            // entries are copied.
            if (dst.verticesX != null && dst.verticesX === base.verticesX) {
                dst.verticesX = ownInts(0, flip, nv).also { System.arraycopy(base.verticesX!!, 0, it, 0, nv) }
            }
            if (dst.verticesY != null && dst.verticesY === base.verticesY) {
                dst.verticesY = ownInts(1, flip, nv).also { System.arraycopy(base.verticesY!!, 0, it, 0, nv) }
            }
            if (dst.verticesZ != null && dst.verticesZ === base.verticesZ) {
                dst.verticesZ = ownInts(2, flip, nv).also { System.arraycopy(base.verticesZ!!, 0, it, 0, nv) }
            }
        }

        // Likewise for the normals, sized by the base model's normalsX.
        val baseNx = base.normalsX
        if (baseNx != null && dst.normalsX === baseNx) {
            val n = baseNx.size
            var ox = if (flip) ownNxA else ownNxB
            var oy = if (flip) ownNyA else ownNyB
            var oz = if (flip) ownNzA else ownNzB
            var om = if (flip) ownMagA else ownMagB
            // All four arrays are reallocated together when any is missing or too short, so they
            // stay the same length.
            if (ox == null || oy == null || oz == null || om == null || ox.size < n) {
                ox = ShortArray(n)
                oy = ShortArray(n)
                oz = ShortArray(n)
                om = ByteArray(n)
                if (flip) {
                    ownNxA = ox
                    ownNyA = oy
                    ownNzA = oz
                    ownMagA = om
                } else {
                    ownNxB = ox
                    ownNyB = oy
                    ownNzB = oz
                    ownMagB = om
                }
            }
            System.arraycopy(baseNx, 0, ox, 0, n)
            // A shorter base array copies only its own length; the remaining entries keep their
            // earlier contents.
            base.normalsY?.let { System.arraycopy(it, 0, oy, 0, minOf(n, it.size)) }
            base.normalsZ?.let { System.arraycopy(it, 0, oz, 0, minOf(n, it.size)) }
            base.magnitudes?.let { System.arraycopy(it, 0, om, 0, minOf(n, it.size)) }
            dst.normalsX = ox
            dst.normalsY = oy
            dst.normalsZ = oz
            // When the base has no magnitudes, dst.magnitudes is left as it is.
            if (base.magnitudes != null) {
                dst.magnitudes = om
            }
        }
        return dst
    }
}
