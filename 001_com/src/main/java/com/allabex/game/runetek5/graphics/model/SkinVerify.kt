package com.allabex.game.runetek5.graphics.model

import kotlin.jvm.JvmField

/**
 * Live equivalence check between the legacy and split skin transforms of [ModelGL].
 * Each verified call runs the same transform through both paths, from an identical source state,
 * and compares the results.
 *
 * Enabled with `-Drender.skinverify=N`, where N is the number of transforms to verify.
 *
 * Before each call the model's vertex, normal, face and billboard data, its buffers and the
 * shared origin are snapshotted. The legacy path runs first, its result is snapshotted, the
 * original state is restored, and then the split path runs. The two resulting states and the
 * outcome of each call (success or the thrown exception's class) are compared and mismatches
 * are reported on stderr.
 */
object SkinVerify {
    /** Number of transforms still to verify; counts down across all calls. */
    @JvmField var remaining: Long = System.getProperty("render.skinverify")?.toLongOrNull() ?: 0L

    private var ok = 0L
    private var bad = 0L
    private var described = 0

    /** The state one transform may touch. */
    private class Snapshot(m: ModelGL) {
        // Full copies of the vertex arrays.
        val vx = m.verticesX?.copyOf()
        val vy = m.verticesY?.copyOf()
        val vz = m.verticesZ?.copyOf()

        // Vertex normals and face alpha/colours.
        val nx = m.normalsX?.copyOf()
        val ny = m.normalsY?.copyOf()
        val nz = m.normalsZ?.copyOf()
        val alpha = m.facesAlpha?.copyOf()
        val colour = m.facesColor?.copyOf()

        // Billboard values are copied, since the surface instances themselves are shared and mutated.
        val surfaces = m.billboardSurfaces?.map { s ->
            s?.let { intArrayOf(it.scaleX, it.scaleY, it.offsetX, it.offsetY, it.rotation, it.diffuseColor) }
        }

        /**
         * Only the buffer references are kept, not their contents. differs checks just whether
         * each is null, and restore puts the same reference back.
         */
        val vertexBuffer = m.vertexBuffer?.buffer
        val normalsBuffer = m.normalsBuffer?.buffer
        val colorsBuffer = m.colorsBuffer?.buffer

        // The shared origin state of ModelGL.
        val ox = ModelGL.originX
        val oy = ModelGL.originY
        val oz = ModelGL.originZ
        val within = ModelGL.withinOrigin

        /** Put the state back, so the next path starts from what the legacy path started from. */
        fun restore(m: ModelGL) {
            // Copies back into the model's current arrays, as many elements as were saved. An
            // array that was null at snapshot time is left as is, and one that has become null
            // since throws here.
            vx?.let { System.arraycopy(it, 0, m.verticesX!!, 0, it.size) }
            vy?.let { System.arraycopy(it, 0, m.verticesY!!, 0, it.size) }
            vz?.let { System.arraycopy(it, 0, m.verticesZ!!, 0, it.size) }
            nx?.let { System.arraycopy(it, 0, m.normalsX!!, 0, it.size) }
            ny?.let { System.arraycopy(it, 0, m.normalsY!!, 0, it.size) }
            nz?.let { System.arraycopy(it, 0, m.normalsZ!!, 0, it.size) }
            alpha?.let { System.arraycopy(it, 0, m.facesAlpha!!, 0, it.size) }
            colour?.let { System.arraycopy(it, 0, m.facesColor!!, 0, it.size) }

            // Writes the saved values into the surface instances now in the model, matched by
            // index. A slot that is null on either side is skipped.
            surfaces?.forEachIndexed { i, s ->
                m.billboardSurfaces!![i].let { surface ->
                    if (s != null && surface != null) {
                        surface.scaleX = s[0]; surface.scaleY = s[1]
                        surface.offsetX = s[2]; surface.offsetY = s[3]
                        surface.rotation = s[4]; surface.diffuseColor = s[5]
                    }
                }
            }
            m.vertexBuffer?.let { it.buffer = vertexBuffer }
            m.normalsBuffer?.let { it.buffer = normalsBuffer }
            m.colorsBuffer?.let { it.buffer = colorsBuffer }
            ModelGL.originX = ox; ModelGL.originY = oy; ModelGL.originZ = oz; ModelGL.withinOrigin = within
        }

        /** The first thing that differs, or null if the two states are identical. */
        fun differs(other: Snapshot): String? = when {
            !(vx.contentEquals(other.vx) && vy.contentEquals(other.vy) && vz.contentEquals(other.vz)) -> "vertices"
            !(nx.contentEquals(other.nx) && ny.contentEquals(other.ny) && nz.contentEquals(other.nz)) -> "normals"
            !(alpha.contentEquals(other.alpha) && colour.contentEquals(other.colour)) -> "faces"
            // IntArray equality is by identity, so each entry becomes a List to compare by
            // content.
            surfaces?.map { it?.toList() } != other.surfaces?.map { it?.toList() } -> "billboards"
            (vertexBuffer == null) != (other.vertexBuffer == null)
                || (normalsBuffer == null) != (other.normalsBuffer == null)
                || (colorsBuffer == null) != (other.colorsBuffer == null) -> "buffers"
            ox != other.ox || oy != other.oy || oz != other.oz || within != other.within -> "origin"
            else -> null
        }
    }

    /**
     * Verify one [ModelGL.animatePartialtransformLegacy] call. Snapshots the state first,
     * runs the legacy then the split path, and records whether they agree. Exceptions from
     * either path are recorded as the outcome, not propagated.
     */
    fun partial(
        m: ModelGL,
        type: Int,
        labels: IntArray,
        x: Int,
        y: Int,
        z: Int,
        rotation: Int,
        lights: Boolean,
    ) {
        // Taken before the legacy path so both paths start from the same state. Anything the
        // transform touches outside Snapshot is not reset between the two runs.
        val before = Snapshot(m)
        // run catches every Throwable, so a path that fails midway leaves partly transformed data.
        // restore still puts the original state back before the split path runs.
        val legacy = run { m.animatePartialtransformLegacy(type, labels, x, y, z, rotation, lights) }
        val legacyAfter = Snapshot(m)
        before.restore(m)
        val split = run { m.animatePartialtransformSplit(type, labels, x, y, z, rotation, lights) }
        // The split result is snapshotted straight after the split path runs. The model is left
        // holding the split path's state.
        record(legacy, split, legacyAfter, Snapshot(m), "partial type=$type rot=$rotation lights=$lights labels=${labels.size} v=${m.numVertices}")
    }

    /**
     * Verify one [ModelGL.animateTransformLegacy] call against [ModelGL.animateTransformSplit].
     * The legacy path is given [Model.NO_INTS] as its extra argument.
     */
    fun submesh(
        m: ModelGL,
        type: Int,
        labels: IntArray,
        x: Int,
        y: Int,
        z: Int,
        lights: Boolean,
        submesh: Int,
    ) {
        val before = Snapshot(m)
        val legacy = run {
            m.animateTransformLegacy(type, labels, x, y, z, lights, submesh, Model.NO_INTS)
        }
        val legacyAfter = Snapshot(m)
        before.restore(m)
        val split = run { m.animateTransformSplit(type, labels, x, y, z, lights, submesh) }
        // The label describes the call in any mismatch line, with labels reduced to their count.
        record(legacy, split, legacyAfter, Snapshot(m), "submesh type=$type sub=$submesh lights=$lights labels=${labels.size} v=${m.numVertices}")
    }

    /** "ok", or the throwable's class name. */
    private inline fun run(block: () -> Unit): String = try {
        block()
        "ok"
    } catch (t: Throwable) {
        t.javaClass.simpleName
    }

    /** Compare the two runs: outcome, then every field either one touches. */
    private fun record(legacy: String, split: String, legacyAfter: Snapshot, splitAfter: Snapshot, what: String) {
        val diff = when {
            // If the outcomes differ, that is reported on its own and the two states are not
            // compared.
            legacy != split -> "outcome $legacy/$split"
            else -> legacyAfter.differs(splitAfter)
        }
        // described counts every mismatch, so only the first 10 are printed. Later ones only raise
        // bad.
        if (diff == null) ok++ else {
            bad++
            if (described++ < 10) System.err.println("[SkinVerify] MISMATCH $diff in $what")
        }
        // Counts down once per verified call, whether it matched or not.
        remaining--
        if ((ok + bad) % 5_000L == 0L || remaining == 0L) {
            System.err.println("[SkinVerify] ok=$ok bad=$bad left=$remaining")
        }
    }
}
