package com.allabex.game.runetek5.graphics.modern.vfx

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Generators for effect strips (slash arcs, rings, lines, bolts) and CPU expansion of a [Strip]
 * into a camera-facing ribbon triangle strip.
 *
 * [expand] appends each strip to one batched float buffer. Consecutive strips are joined by
 * degenerate vertices, so the whole buffer can be drawn as a single triangle strip.
 *
 * Vertex layout ([FLOATS] floats): x y z | u side(-1/+1) | core r g b | edge r g b | alpha |
 * style | scroll.
 */
object VfxMeshes {
    /**
     * 65 points means at most 64 segments; every generator clamps its segment count to MAX_POINTS
     * - 1 so its n + 1 points always fit a default Strip.
     */
    const val MAX_POINTS = 65
    const val FLOATS = 14

    const val STYLE_RIBBON = 0
    const val STYLE_BOLT = 1
    const val STYLE_TRAIL = 2
    const val STYLE_PILLAR = 3
    const val STYLE_DISTORT = 4

    /** Yaw units per full turn; yaw 0 faces -Z. */
    const val YAW_UNITS = 16384

    fun forwardX(yaw: Int): Float = -sin(yaw * 2 * PI / YAW_UNITS).toFloat()

    fun forwardZ(yaw: Int): Float = -cos(yaw * 2 * PI / YAW_UNITS).toFloat()

    /**
     * Slash arc: a partial ring centred on the forward direction of [yaw]. Points run from [tail]
     * to [head] as fractions of the arc, with alpha rising toward [head]; the width swells and
     * then narrows along the strip. [rollDeg] tilts the sweep plane about the forward axis.
     */
    fun slash(
        out: Strip,
        cx: Float,
        cy: Float,
        cz: Float,
        yaw: Int,
        radius: Float,
        arcDeg: Float,
        width: Float,
        fromHeight: Float,
        toHeight: Float,
        rollDeg: Float,
        reverse: Boolean,
        head: Float,
        tail: Float,
        alpha: Float,
        segments: Int = 32,
    ) {
        val n = segments.coerceIn(2, MAX_POINTS - 1)
        val fx = forwardX(yaw)
        val fz = forwardZ(yaw)
        // Level-right axis of the sweep plane, rolled about the forward axis.
        val rollRad = Math.toRadians(rollDeg.toDouble())
        val lx = -fz * cos(rollRad).toFloat()
        val lz = fx * cos(rollRad).toFloat()
        val ly = -sin(rollRad).toFloat()
        // The sweep plane normal (forward x level).
        out.flat = true
        // This is forward x level with forward's y set to 0, written out term by term.
        out.normalX = -fz * ly
        out.normalY = fz * lx - fx * lz
        out.normalZ = fx * ly
        val arc = (Math.toRadians(arcDeg.toDouble())).toFloat()
        val sign = if (reverse) -1f else 1f
        // A head at or before tail would give zero or negative span; the floor keeps the points
        // ordered along the arc.
        val span = (head - tail).coerceAtLeast(1e-4f)
        val arcLength = arc * radius
        for (k in 0..n) {
            val q = k.toFloat() / n
            val s = tail + span * q
            // s = 0.5 lands on the forward direction, so the arc is centred on forward with half
            // its angle on each side.
            val theta = sign * (s - 0.5f) * arc
            val c = cos(theta.toDouble()).toFloat()
            val si = sin(theta.toDouble()).toFloat()
            val rx = fx * c + lx * si
            val ry = ly * si // forward has no vertical component
            val rz = fz * c + lz * si
            val h = fromHeight + (toHeight - fromHeight) * s
            // q^0.6 moves the widest point ahead of the middle. For example q = 0.5 gives 0.66,
            // and sin(0.66 pi)^0.7 is about 0.92.
            val shape = sin(PI * q.toDouble().pow(0.6)).pow(0.7).toFloat() // swell-and-retract width
            out.add(
                cx + rx * radius,
                cy + ry * radius - h,
                cz + rz * radius,
                width * 0.5f * shape,
                alpha * (0.25f + 0.75f * q),
                s * arcLength / width.coerceAtLeast(1f),
            )
            out.side(rx, ry, rz) // radial side axis
        }
    }

    /**
     * A full-circle ring: on a level plane, or upright facing along [yaw] when [vertical].
     */
    fun ring(
        out: Strip,
        cx: Float,
        cy: Float,
        cz: Float,
        radius: Float,
        width: Float,
        alpha: Float,
        vertical: Boolean,
        yaw: Int,
        segments: Int = 48,
    ) {
        // At least three segments so the closed ring is not degenerate. Point n repeats point 0 to
        // close the loop, with u continuing past the wrap.
        val n = segments.coerceIn(3, MAX_POINTS - 1)
        // Two basis vectors spanning the ring plane.
        val ax: Float
        val ay: Float
        val az: Float
        val bx: Float
        val by: Float
        val bz: Float
        if (vertical) {
            val fx = forwardX(yaw)
            val fz = forwardZ(yaw)
            ax = -fz
            ay = 0f
            az = fx // level-right
            bx = 0f
            by = -1f
            bz = 0f
            out.normalX = fx
            out.normalY = 0f
            out.normalZ = fz
        } else {
            ax = 1f
            ay = 0f
            az = 0f
            bx = 0f
            by = 0f
            bz = 1f
            out.normalX = 0f
            out.normalY = -1f
            out.normalZ = 0f
        }
        out.flat = true
        val circumference = (2.0 * PI * radius).toFloat()
        for (k in 0..n) {
            val t = (2.0 * PI * k / n).toFloat()
            val c = cos(t.toDouble()).toFloat()
            val s = sin(t.toDouble()).toFloat()
            val rx = ax * c + bx * s
            val ry = ay * c + by * s
            val rz = az * c + bz * s
            out.add(
                cx + rx * radius,
                cy + ry * radius,
                cz + rz * radius,
                width * 0.5f,
                alpha,
                k.toFloat() / n * circumference / width.coerceAtLeast(1f),
            )
            out.side(rx, ry, rz) // radial side axis
        }
    }

    /**
     * A straight strip with interpolated half width and alpha. [endTaper] > 0 narrows both ends
     * to 35% of the width over that fraction of the length.
     */
    fun line(
        out: Strip,
        x0: Float,
        y0: Float,
        z0: Float,
        x1: Float,
        y1: Float,
        z1: Float,
        segments: Int,
        half0: Float,
        half1: Float,
        alpha0: Float,
        alpha1: Float,
        uScale: Float,
        endTaper: Float = 0f,
    ) {
        val n = segments.coerceIn(1, MAX_POINTS - 1)
        val length = dist(x0, y0, z0, x1, y1, z1)
        for (k in 0..n) {
            val t = k.toFloat() / n
            val taper =
                if (endTaper > 0f) {
                    // At endTaper = 0.2 and t = 0.1 the input is 0.5, and smooth gives 0.5, so the
                    // width factor is 0.35 + 0.65 * 0.5 = 0.675.
                    smooth((min(t, 1f - t) / endTaper).coerceIn(0f, 1f))
                } else {
                    1f
                }
            out.add(
                x0 + (x1 - x0) * t,
                y0 + (y1 - y0) * t,
                z0 + (z1 - z0) * t,
                (half0 + (half1 - half0) * t) * (0.35f + 0.65f * taper),
                alpha0 + (alpha1 - alpha0) * t,
                t * length / uScale.coerceAtLeast(1f),
            )
        }
    }

    /**
     * Bolt polyline via midpoint displacement between the two endpoints, deterministic for
     * ([seed], [strand], [epoch]). Strand 0 is the main strand; other strands are thinner,
     * fainter and jitter wider. [levels] gives 2^levels segments.
     */
    fun bolt(
        out: Strip,
        x0: Float,
        y0: Float,
        z0: Float,
        x1: Float,
        y1: Float,
        z1: Float,
        seed: Int,
        strand: Int,
        epoch: Int,
        width: Float,
        alpha: Float,
        levels: Int = 5,
    ) {
        // levels is clamped to 1..6, giving 2 to 64 segments, which is n + 1 = 65 points at most
        // and still fits MAX_POINTS.
        val n = 1 shl levels.coerceIn(1, 6)
        val xs = FloatArray(n + 1)
        val ys = FloatArray(n + 1)
        val zs = FloatArray(n + 1)
        xs[0] = x0
        ys[0] = y0
        zs[0] = z0
        xs[n] = x1
        ys[n] = y1
        zs[n] = z1
        // Perpendicular plane for the jitter.
        val dx = x1 - x0
        val dy = y1 - y0
        val dz = z1 - z0
        val length = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1f)
        var ax = dy
        var ay = -dx
        var az = 0f
        var al = sqrt(ax * ax + ay * ay + az * az)
        // A bolt running along Z makes (dy, -dx, 0) vanish, so a perpendicular is built from the y
        // and z components instead.
        if (al < 1e-3f) {
            ax = 0f
            ay = dz
            az = -dy
            al = sqrt(ay * ay + az * az).coerceAtLeast(1e-3f)
        }
        ax /= al
        ay /= al
        az /= al
        // Dividing by length only rescales the vector; bl normalises it afterwards. length is
        // clamped to at least 1 so very short bolts do not blow up.
        var bx = (dy * az - dz * ay) / length
        var by = (dz * ax - dx * az) / length
        var bz = (dx * ay - dy * ax) / length
        val bl = sqrt(bx * bx + by * by + bz * bz).coerceAtLeast(1e-3f)
        bx /= bl
        by /= bl
        bz /= bl
        var amp = length * (if (strand == 0) 0.11f else 0.15f)
        var step = n
        // Midpoint displacement pass: each pass fills the midpoints of spans of width step.
        // Amplitude shrinks by 0.55 per level, so fine detail stays small against the overall
        // bend.
        while (step > 1) {
            val half = step / 2
            var i = half
            while (i < n) {
                // Indices i * 2 and i * 2 + 1 give every midpoint its own pair of hash values, so
                // the same inputs always give the same shape.
                val r1 = jitter(seed, strand, epoch, i * 2)
                val r2 = jitter(seed, strand, epoch, i * 2 + 1)
                xs[i] = (xs[i - half] + xs[i + half]) * 0.5f + (ax * r1 + bx * r2) * amp
                ys[i] = (ys[i - half] + ys[i + half]) * 0.5f + (ay * r1 + by * r2) * amp
                zs[i] = (zs[i - half] + zs[i + half]) * 0.5f + (az * r1 + bz * r2) * amp
                i += step
            }
            amp *= 0.55f
            step = half
        }
        val w = if (strand == 0) width else width * 0.55f
        val a = if (strand == 0) alpha else alpha * 0.7f
        var along = 0f
        for (k in 0..n) {
            if (k > 0) along += dist(xs[k - 1], ys[k - 1], zs[k - 1], xs[k], ys[k], zs[k])
            val t = k.toFloat() / n
            // Width swells slightly toward the middle of the bolt.
            if (!out.add(xs[k], ys[k], zs[k], w * 0.5f * (0.7f + 0.3f * sin(PI.toFloat() * t)), a, along / w.coerceAtLeast(1f))) break
        }
    }

    /**
     * A short forked branch off a main bolt, starting at a hash-picked point of [main] and
     * tapering to its tip.
     */
    fun branch(out: Strip, main: Strip, seed: Int, strand: Int, epoch: Int, index: Int, width: Float, alpha: Float) {
        if (main.count < 8) return
        // The pick starts at 2 and stays under count - 4, so the fork never sits at the trunk's
        // first or last two points; ushr 1 keeps the hash non-negative before the modulo.
        val pick = 2 + (hash(seed, strand + 17, epoch, 1000 + index) ushr 1) % (main.count - 6)
        // The tangent below reads i - 1 and i + 1, so i must stay within 1..count - 2.
        val i = pick.coerceIn(1, main.count - 2)
        // The branch heads along the trunk tangent at the fork, tilted by jitter.
        val tx = main.px[i + 1] - main.px[i - 1]
        val ty = main.py[i + 1] - main.py[i - 1]
        val tz = main.pz[i + 1] - main.pz[i - 1]
        val tl = sqrt(tx * tx + ty * ty + tz * tz).coerceAtLeast(1e-3f)
        val total = dist(main.px[0], main.py[0], main.pz[0], main.px[main.count - 1], main.py[main.count - 1], main.pz[main.count - 1])
        val length = total * (0.12f + 0.13f * (jitter(seed, strand + 31, epoch, index) * 0.5f + 0.5f))
        val rx = jitter(seed, strand + 41, epoch, index)
        val ry = jitter(seed, strand + 43, epoch, index) * 0.5f
        val rz = jitter(seed, strand + 47, epoch, index)
        var dx = tx / tl + rx * 0.9f
        var dy = ty / tl + ry
        var dz = tz / tl + rz * 0.9f
        val dl = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1e-3f)
        dx /= dl
        dy /= dl
        dz /= dl
        // The branch is appended to a strip that may already hold points; count0 marks where its
        // own points begin, so the taper touches only them.
        val count0 = out.count
        bolt(
            out,
            main.px[i],
            main.py[i],
            main.pz[i],
            main.px[i] + dx * length,
            main.py[i] + dy * length,
            main.pz[i] + dz * length,
            seed xor 0x5bd1e995,
            strand + 100 + index,
            epoch,
            width * 0.5f,
            alpha * 0.8f,
            3,
        )
        // Taper the fork's width linearly toward its tip.
        val made = out.count - count0
        // Point k is scaled by 1 - k / made, so the first point keeps its width and the last is
        // narrowed to 1 / made of it. If out was already full, made is 0 and nothing is scaled.
        for (k in 0 until made) out.half[count0 + k] *= 1f - k.toFloat() / made.coerceAtLeast(1)
    }

    /** Deterministic value in [-1, 1] for (seed, strand, epoch, index): a pure integer hash. */
    fun jitter(seed: Int, strand: Int, epoch: Int, index: Int): Float {
        val h = hash(seed, strand, epoch, index)
        // Keeps the low 24 bits, 0..16777215, and divides by half of that range: 0 maps to -1 and
        // 16777215 maps to 1.
        return ((h and 0xFFFFFF).toFloat() / 8388607.5f) - 1f // 24-bit -> [-1, 1]
    }

    fun hash(seed: Int, strand: Int, epoch: Int, index: Int): Int {
        // Each input is scaled by a different odd constant before the xor, so swapping two
        // arguments gives a different hash; the shift-multiply rounds after it spread every input
        // bit across the whole word.
        var h = seed * 0x9E3779B9.toInt() xor (strand * 668265261) xor (epoch * 374761393) xor (index * -1028477387)
        h = h xor (h ushr 16)
        h *= 2146121005
        h = h xor (h ushr 15)
        h *= -2073254261
        h = h xor (h ushr 16)
        return h
    }

    /**
     * Expands one strip into [out] starting at [at]; returns the next write position. [camera]
     * is the eye position used to derive per-vertex sides for billboarded strips. Emits a
     * degenerate bridge (seam) from the previous strip and a trailing duplicate vertex so
     * batches need no index restarts.
     */
    fun expand(strip: Strip, camera: FloatArray, out: FloatArray, at: Int): Int {
        val n = strip.count
        // A single point has no tangent; the strip is skipped and at is returned unchanged.
        if (n < 2) return at
        // Two vertices per point plus one seam duplicate and one trailing duplicate. If the buffer
        // cannot hold them, the strip is dropped whole instead of being partly written.
        val needed = (n * 2 + 2) * FLOATS
        if (at + needed > out.size) return at
        var o = at

        val cr = (strip.core shr 16 and 0xFF) / 255f
        val cg = (strip.core shr 8 and 0xFF) / 255f
        val cb = (strip.core and 0xFF) / 255f
        val er = (strip.edge shr 16 and 0xFF) / 255f
        val eg = (strip.edge shr 8 and 0xFF) / 255f
        val eb = (strip.edge and 0xFF) / 255f

        fun vertex(x: Float, y: Float, z: Float, along: Float, side: Float, i: Int) {
            out[o] = x
            out[o + 1] = y
            out[o + 2] = z
            out[o + 3] = along
            out[o + 4] = side
            out[o + 5] = cr
            out[o + 6] = cg
            out[o + 7] = cb
            out[o + 8] = er
            out[o + 9] = eg
            out[o + 10] = eb
            out[o + 11] = strip.alpha[i]
            out[o + 12] = strip.style.toFloat()
            out[o + 13] = strip.scroll
            o += FLOATS
        }

        // The side axis is the strip tangent crossed with the view direction; where that
        // degenerates, the previous point's side is reused.
        var lastX = 0f
        var lastY = 0f
        var lastZ = 1f
        val nl = sqrt(strip.normalX * strip.normalX + strip.normalY * strip.normalY + strip.normalZ * strip.normalZ)
        for (i in 0 until n) {
            val a = (i - 1).coerceAtLeast(0)
            val b = (i + 1).coerceAtMost(n - 1)
            val tx = strip.px[b] - strip.px[a]
            val ty = strip.py[b] - strip.py[a]
            val tz = strip.pz[b] - strip.pz[a]
            val vx = camera[0] - strip.px[i]
            val vy = camera[1] - strip.py[i]
            val vz = camera[2] - strip.pz[i]
            var sx = ty * vz - tz * vy
            var sy = tz * vx - tx * vz
            var sz = tx * vy - ty * vx
            val sl = sqrt(sx * sx + sy * sy + sz * sz)
            if (sl < 1e-4f) {
                sx = lastX
                sy = lastY
                sz = lastZ
            } else {
                sx /= sl
                sy /= sl
                sz /= sl
            }
            if (strip.flat) {
                // Flat strips keep their stored per-point side while the plane faces the camera
                // and blend toward the camera-facing side (matched in sign) as it turns edge-on.
                var fx = strip.sx[i]
                var fy = strip.sy[i]
                var fz = strip.sz[i]
                if (nl > 1e-4f) {
                    val vl = sqrt(vx * vx + vy * vy + vz * vz).coerceAtLeast(1e-3f)
                    val facing = abs(strip.normalX * vx + strip.normalY * vy + strip.normalZ * vz) / (nl * vl)
                    // Facing at or below 0.12 (about 83 degrees off the normal) is fully
                    // camera-facing. At 0.45 and above the stored side is used unchanged.
                    val k = smooth(((facing - 0.12f) / 0.33f).coerceIn(0f, 1f)) // 0 edge-on .. 1 face-on
                    // Flipping the camera-facing side toward the stored side keeps the blend from
                    // passing through zero length and twisting the ribbon.
                    val flip = if (sx * fx + sy * fy + sz * fz < 0f) -1f else 1f
                    fx = fx * k + (sx * flip) * (1f - k)
                    fy = fy * k + (sy * flip) * (1f - k)
                    fz = fz * k + (sz * flip) * (1f - k)
                    val fl = sqrt(fx * fx + fy * fy + fz * fz).coerceAtLeast(1e-4f)
                    fx /= fl
                    fy /= fl
                    fz /= fl
                }
                sx = fx
                sy = fy
                sz = fz
            }
            lastX = sx
            lastY = sy
            lastZ = sz
            val hw = strip.half[i]
            // The first vertex is doubled after a previous strip. Together with that strip's
            // trailing copy, this makes zero-area bridge triangles, so strips can be batched
            // without restarts.
            if (i == 0 && at > 0) vertex(strip.px[i] - sx * hw, strip.py[i] - sy * hw, strip.pz[i] - sz * hw, strip.u[i], -1f, i)
            vertex(strip.px[i] - sx * hw, strip.py[i] - sy * hw, strip.pz[i] - sz * hw, strip.u[i], -1f, i)
            vertex(strip.px[i] + sx * hw, strip.py[i] + sy * hw, strip.pz[i] + sz * hw, strip.u[i], 1f, i)
        }
        // Repeat the last vertex so the next strip can bridge on degenerately.
        System.arraycopy(out, o - FLOATS, out, o, FLOATS)
        return o + FLOATS
    }

    fun dist(x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float): Float {
        val dx = x1 - x0
        val dy = y1 - y0
        val dz = z1 - z0
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    fun smooth(t: Float): Float = t * t * (3f - 2f * t)
}
