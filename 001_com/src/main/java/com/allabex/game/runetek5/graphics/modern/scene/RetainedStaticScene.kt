package com.allabex.game.runetek5.graphics.modern.scene

/**
 * Rules for carrying static scene chunks from one map build to the next ([ZonePlan]) and the
 * identity each static entity contributes to a chunk fingerprint ([ZoneFingerprint]).
 */
object RetainedStaticScene {

    /**
     * True when chunk [c] of the new build, shifted by [d] chunks, lands on a chunk of the old
     * build and neither lies on the scene edge (edge chunks are built against neighbouring map
     * data that differs between builds). [chunks] is the chunk count along this axis.
     */
    @JvmStatic
    fun carryAxisOk(c: Int, d: Int, chunks: Int): Boolean {
        val old = c + d
        // Both ends are bounded by 1 until chunks - 1. With 13 chunks, c and c + d must each be
        // 1..11, so chunks 0 and 12 are never carried.
        return c in 1 until chunks - 1 && old in 1 until chunks - 1
    }

    /**
     * The identity of a static entity: which slot of its tile it fills ([slot] 0..5), its tile
     * ([x], [y]), planes, shape, rotation and loc id, folded into one value. Two entities with the
     * same identity are the same placement of the same loc.
     */
    @JvmStatic
    fun manifestIdentity(slot: Int, x: Int, y: Int, plane: Byte, collisionPlane: Byte, shape: Int, rotation: Int, id: Int): Long {
        // Bit layout from low to high: collision plane 2, plane 2, slot 3, rotation 2, shape 5,
        // then the id as unsigned 32 bits. Larger values are masked, so shape 32 packs like shape
        // 0.
        var h = id.toLong() and 0xFFFFFFFFL
        h = (h shl 5) or (shape.toLong() and 0x1F)
        h = (h shl 2) or (rotation.toLong() and 0x3)
        h = (h shl 3) or (slot.toLong() and 0x7)
        h = (h shl 2) or (plane.toLong() and 0x3)
        h = (h shl 2) or (collisionPlane.toLong() and 0x3)
        // The tile goes in by multiplication so large coordinates still change the value.
        return h * 31L * 31L + (x.toLong() * 31L + y.toLong())
    }
}
