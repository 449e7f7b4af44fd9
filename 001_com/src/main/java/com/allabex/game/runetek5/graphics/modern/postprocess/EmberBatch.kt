package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Packs a run of this frame's emitters into the per-batch uniform arrays.
 *
 * The slot budget is checked against the *remaining* particle cap handed in by the caller.
 */
class EmberBatch {
    /**
     * Four floats per emitter, laid out for vec4 uniform arrays.
     */
    @JvmField val boxMin = FloatArray(Embers.MAX_EMITTERS * 4)
    @JvmField val boxMax = FloatArray(Embers.MAX_EMITTERS * 4)
    @JvmField val motion = FloatArray(Embers.MAX_EMITTERS * 4)
    @JvmField val window = FloatArray(Embers.MAX_EMITTERS * 4)
    @JvmField val portals = FloatArray(Embers.MAX_EMITTERS * 4)
    @JvmField val tint = FloatArray(Embers.MAX_EMITTERS * 4)
    @JvmField val burst = FloatArray(Embers.MAX_EMITTERS * 4)
    /**
     * One extra entry holds the closing total, so emitter i owns the instances from starts[i] up
     * to starts[i + 1].
     */
    @JvmField val starts = IntArray(Embers.MAX_EMITTERS + 1)
    @JvmField val effects = IntArray(Embers.MAX_EMITTERS)

    @JvmField var count = 0
    @JvmField var total = 0
    @JvmField var base = 0
    @JvmField var stopped = false
    private var passed = 0

    /**
     * Fills the batch with the emitters from [from] on that match [ash] and [alphaSurface], and
     * returns the index to resume at.
     *
     * @param alphaSurface true takes only the surface effects, false only the others; the two are
     *   drawn with different blend modes, so they never share a batch.
     */
    fun fill(all: List<EmberEmitter>, from: Int, ash: Boolean, alphaSurface: Boolean, scale: Float, particles: Int): Int {
        // A fill starting at 0 begins a new pass, so the running emitter index restarts there.
        if (from == 0) passed = 0
        // This is the emitter index of the batch's first entry across the whole pass.
        base = passed
        count = 0
        total = 0
        stopped = false

        var index = from
        while (index < all.size && count != Embers.MAX_EMITTERS) {
            val e = all[index]
            val effect = e.effect
            // Effects 2 to 4 and 8 to 12 count as surface effects.
            val surface = (effect in 2..4) || (effect in 8..12)
            // Effects 15 to 17 are grouped with ash whatever the ash flag says.
            val blended = e.ash || e.effect in 15..17
            if (blended != ash || surface != alphaSurface) {
                index++
                continue
            }

            /*
             * Authored emitters are absolute; package emitters stay scene-density scaled.
             * A burst takes the slots itself.
             */
            val slots = if (e.burst > 0) {
                e.burst.coerceAtMost(Embers.MAX_SLOTS_PER_EMITTER)
            } else {
                // Package emitters (effect 0) are scaled by the caller's rate. For example, rate
                // 20 × scale 1.5 × life 3 gives 90 slots. A negative product clamps to 0.
                ceil(e.rate * (if (e.effect > 0) 1f else scale) * e.life).toInt()
                    .coerceIn(0, Embers.MAX_SLOTS_PER_EMITTER)
            }
            // Emitters that produce no slots are skipped and take no batch entry.
            if (slots == 0) {
                index++
                continue
            }
            // The emitter that does not fit is not consumed. The returned index points at it.
            if (total + slots > particles) {
                /* Out of particle budget: [stopped] tells the caller to end the pass here. */
                stopped = true
                break
            }

            var o = count * 4
            boxMin[o] = e.minX; boxMin[o + 1] = e.minY; boxMin[o + 2] = e.minZ; boxMin[o + 3] = e.size
            boxMax[o] = e.maxX; boxMax[o + 1] = e.maxY; boxMax[o + 2] = e.maxZ; boxMax[o + 3] = e.life
            motion[o] = e.velocityX; motion[o + 1] = e.velocityY; motion[o + 2] = e.velocityZ; motion[o + 3] = e.drag
            window[o] = e.from; window[o + 1] = e.until; window[o + 2] = e.rise
            // Stored as a float because the whole row goes up as a vec4.
            window[o + 3] = if (e.followCamera) 1f else 0f
            portals[o] = e.portalHalfWidth; portals[o + 1] = e.portalHalfHeight
            portals[o + 2] = cos(e.portalYaw); portals[o + 3] = sin(e.portalYaw)
            if (e.colour >= 0) {
                // Colour is unpacked as 0xRRGGBB. The floor on intensity keeps a tinted entry away
                // from the 0 that marks no tint.
                tint[o] = ((e.colour shr 16) and 0xFF) / 255f
                tint[o + 1] = ((e.colour shr 8) and 0xFF) / 255f
                tint[o + 2] = (e.colour and 0xFF) / 255f
                tint[o + 3] = e.intensity.coerceAtLeast(0.001f)
            } else {
                tint[o] = 0f; tint[o + 1] = 0f; tint[o + 2] = 0f; tint[o + 3] = 0f
            }
            if (e.burst > 0) {
                burst[o] = e.radial
                // Stored as the cosine of the half-angle, so 180° gives -1 and takes in every
                // direction.
                burst[o + 1] = cos(Math.toRadians(e.cone.coerceIn(0f, 180f).toDouble())).toFloat()
                burst[o + 2] = e.gravity
                burst[o + 3] = 1f
            } else {
                burst[o] = 0f; burst[o + 1] = 0f; burst[o + 2] = e.gravity; burst[o + 3] = 0f
            }

            // The start offset must be written before total grows.
            starts[count] = total
            effects[count] = e.effect
            total += slots
            count++
            index++
        }
        // Closes the last range even when the batch is empty.
        starts[count] = total
        passed += count
        return index
    }
}
