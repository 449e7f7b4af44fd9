/*
 * Builds and combines the 4x4 matrices that the emulated fixed-function matrix calls produce, and
 * inverts them for the normal matrix. Every matrix is a column-major FloatArray(16), so a builder
 * sets translation at indices 12 to 14 and projection terms at 11 and 14. Because multiply(a, b)
 * applies b first, translateBy and scaleBy post-multiply the current matrix, just as the GL calls
 * they mirror.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 4x4 float matrices stored column-major in a FloatArray(16), as OpenGL reads them
 * (element (row r, column c) at index c * 4 + r). Every function returns a new array.
 */
object Mat4 {

    fun identity(): FloatArray {
        val m = FloatArray(16)
        m[0] = 1f; m[5] = 1f; m[10] = 1f; m[15] = 1f
        return m
    }

    /** a * b (b applied first). */
    fun multiply(a: FloatArray, b: FloatArray): FloatArray {
        // The product is written into a fresh array, so passing the same array as both a and b is
        // fine.
        val out = FloatArray(16)
        for (c in 0 until 4) {
            for (r in 0 until 4) {
                var sum = 0f
                // a[k * 4 + r] is row r, column k of a, and b[c * 4 + k] is row k, column c of b.
                // Their dot product over k gives row r, column c of the result.
                for (k in 0 until 4) sum += a[k * 4 + r] * b[c * 4 + k]
                out[c * 4 + r] = sum
            }
        }
        return out
    }

    fun translate(x: Float, y: Float, z: Float): FloatArray {
        val m = identity()
        // The offsets go in column 3, which is indices 12, 13 and 14 in column-major order.
        m[12] = x; m[13] = y; m[14] = z
        return m
    }

    fun scale(x: Float, y: Float, z: Float): FloatArray {
        val m = identity()
        m[0] = x; m[5] = y; m[10] = z
        return m
    }

    /** m * translate(x, y, z), as glTranslatef does to the current matrix. */
    fun translateBy(m: FloatArray, x: Float, y: Float, z: Float): FloatArray = multiply(m, translate(x, y, z))

    /** m * scale(x, y, z), as glScalef does to the current matrix. */
    fun scaleBy(m: FloatArray, x: Float, y: Float, z: Float): FloatArray = multiply(m, scale(x, y, z))

    /** Rotation by [angle] degrees about the axis (x, y, z), as glRotatef builds it. */
    fun rotate(angle: Float, x: Float, y: Float, z: Float): FloatArray {
        val len = sqrt(x * x + y * y + z * z)
        // A zero-length axis has no direction, so the identity is returned instead of dividing by
        // zero.
        if (len == 0f) return identity()
        val nx = x / len
        val ny = y / len
        val nz = z / len
        // The angle is in degrees and is converted to radians before sin and cos.
        val rad = Math.toRadians(angle.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        val t = 1f - c
        val m = identity()
        // This is the axis-angle rotation, written in column-major order. For 90 degrees about z:
        // c = 0, s = 1 and t = 1, giving m[0] = 0, m[1] = 1, m[4] = -1 and m[5] = 0, so the x axis
        // maps to y.
        m[0] = nx * nx * t + c
        m[1] = ny * nx * t + nz * s
        m[2] = nx * nz * t - ny * s
        m[4] = nx * ny * t - nz * s
        m[5] = ny * ny * t + c
        m[6] = ny * nz * t + nx * s
        m[8] = nx * nz * t + ny * s
        m[9] = ny * nz * t - nx * s
        m[10] = nz * nz * t + c
        return m
    }

    /** The matrix glOrtho multiplies in. */
    fun ortho(l: Double, r: Double, b: Double, t: Double, n: Double, f: Double): FloatArray {
        val m = FloatArray(16)
        // For example, with l = 0 and r = 800, m[0] = 0.0025 and m[12] = -1, so x = 0 maps to -1
        // and x = 800 maps to 1.
        m[0] = (2.0 / (r - l)).toFloat()
        m[5] = (2.0 / (t - b)).toFloat()
        m[10] = (-2.0 / (f - n)).toFloat()
        m[12] = (-(r + l) / (r - l)).toFloat()
        m[13] = (-(t + b) / (t - b)).toFloat()
        m[14] = (-(f + n) / (f - n)).toFloat()
        m[15] = 1f
        return m
    }

    /** The matrix glFrustum multiplies in. */
    fun frustum(l: Double, r: Double, b: Double, t: Double, n: Double, f: Double): FloatArray {
        // m[11] = -1 and m[15] left at 0 make the result's w equal to -z, which gives the
        // perspective divide.
        val m = FloatArray(16)
        m[0] = (2.0 * n / (r - l)).toFloat()
        m[5] = (2.0 * n / (t - b)).toFloat()
        m[8] = ((r + l) / (r - l)).toFloat()
        m[9] = ((t + b) / (t - b)).toFloat()
        m[10] = (-(f + n) / (f - n)).toFloat()
        m[11] = -1f
        m[14] = (-2.0 * f * n / (f - n)).toFloat()
        return m
    }

    /** The inverse of [m], or null when it is singular. */
    fun invert(m: FloatArray): FloatArray? {
        // Each inv entry is a cofactor of m, so inv holds the adjugate (the transposed cofactor
        // matrix) before scaling.
        val inv = FloatArray(16)
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10]
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10]
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9]
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9]
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10]
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10]
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9]
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9]
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6]
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6]
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5]
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5]
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6]
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6]
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5]
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5]
        // The determinant is expanded along m's column 0, using the cofactors already in inv[0],
        // inv[4], inv[8] and inv[12].
        val det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12]
        // Only an exactly zero determinant returns null; a tiny non-zero one is still inverted.
        if (det == 0f) return null
        val invDet = 1f / det
        // Dividing the adjugate by the determinant gives the inverse.
        for (i in 0 until 16) inv[i] *= invDet
        return inv
    }
}
