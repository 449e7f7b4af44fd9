/*
 * Holds a 4x4 float matrix in a 16-slot array and sets it in place to identity, diagonal,
 * orthographic, perspective or rotate-scale-translate forms, with products, inversion,
 * transposition and a determinant. The transform methods treat a point as the row vector (x, y, z,
 * 1): output x uses slots 0, 4, 8 and C, so slots C to E act as translation and slots 3, 7, B and
 * F produce w. Under that reading setProduct(A, B) applies A and then B, and multiplyBy applies
 * the other matrix after this one. Projection matrices can be read back for their near and far
 * distances and six normalized clipping planes. The only state is the public elements array, which
 * callers can also read or write directly.
 */
package com.allabex.game.runetek5.math

import kotlin.math.sqrt

/**
 * A class representing a 4x4 matrix.
 */
class Matrix44 {
    /**
     * The 16 elements of the matrix.
     */
    val elements = FloatArray(MATRIX_ELEMENT_COUNT)

    /**
     * Creates a new identity matrix.
     */
    constructor() {
        // Starting from identity means a new matrix leaves points unchanged until a setter runs; a
        // fresh FloatArray is all zeros, which would send every point to (0, 0, 0).
        identity()
    }

    /**
     * Creates a new matrix from a copy of another.
     */
    constructor(source: Matrix44) {
        // The new matrix fills its own array through copyFrom, so later changes to source do not
        // reach it.
        copyFrom(source)
    }

    /**
     * Copies this matrix's elements into an array.
     * @param into The array to copy elements into.
     * @return The modified array.
     */
    fun copyInto(into: FloatArray): FloatArray {
        // into must hold at least 16 floats or System.arraycopy throws IndexOutOfBoundsException;
        // the same array is returned so the call can be used inline.
        System.arraycopy(elements, 0, into, 0, MATRIX_ELEMENT_COUNT)
        return into
    }

    /**
     * Copies another matrix into this one.
     * @param src The source matrix.
     */
    fun copyFrom(src: Matrix44) {
        // Copies values, not the array reference, so the two matrices stay independent; passing
        // this matrix itself copies the array onto itself and leaves it as it was.
        System.arraycopy(src.elements, 0, elements, 0, MATRIX_ELEMENT_COUNT)
    }

    /**
     * Sets this matrix to the identity matrix.
     */
    fun identity() {
        // Ones go in slots 0, 5, A and F, the diagonal when the index is read as group * 4 +
        // position; transformPoint with this matrix returns the point unchanged.
        elements[0x0] = 1.0f
        elements[0x1] = 0.0f
        elements[0x2] = 0.0f
        elements[0x3] = 0.0f
        elements[0x4] = 0.0f
        elements[0x5] = 1.0f
        elements[0x6] = 0.0f
        elements[0x7] = 0.0f
        elements[0x8] = 0.0f
        elements[0x9] = 0.0f
        elements[0xA] = 1.0f
        elements[0xB] = 0.0f
        elements[0xC] = 0.0f
        elements[0xD] = 0.0f
        elements[0xE] = 0.0f
        elements[0xF] = 1.0f
    }

    /**
     * Sets this matrix to the product of two matrices.
     */
    fun setProduct(matrixA: Matrix44, matrixB: Matrix44) {
        // Each result slot i*4+j is the dot product of group i of matrixA with position j taken
        // across the four groups of matrixB, e.g. slot 1 = A[0]*B[1] + A[1]*B[5] + A[2]*B[9] +
        // A[3]*B[D]. All sixteen sums are held in locals before any write, so matrixA or matrixB
        // may be this same matrix without reading half-updated values.
        val vertexXA = matrixA.elements[0x0] * matrixB.elements[0x0] +
                matrixA.elements[0x1] * matrixB.elements[0x4] +
                matrixA.elements[0x2] * matrixB.elements[0x8] +
                matrixA.elements[0x3] * matrixB.elements[0xC]
        val vertexYA = matrixA.elements[0x0] * matrixB.elements[0x1] +
                matrixA.elements[0x1] * matrixB.elements[0x5] +
                matrixA.elements[0x2] * matrixB.elements[0x9] +
                matrixA.elements[0x3] * matrixB.elements[0xD]
        val vertexZNearA = matrixA.elements[0x0] * matrixB.elements[0x2] +
                matrixA.elements[0x1] * matrixB.elements[0x6] +
                matrixA.elements[0x2] * matrixB.elements[0xA] +
                matrixA.elements[0x3] * matrixB.elements[0xE]
        val vertexZFarA = matrixA.elements[0x0] * matrixB.elements[0x3] +
                matrixA.elements[0x1] * matrixB.elements[0x7] +
                matrixA.elements[0x2] * matrixB.elements[0xB] +
                matrixA.elements[0x3] * matrixB.elements[0xF]

        // The second group of results uses slots 4 to 7 of matrixA; the third and fourth groups
        // below use slots 8 to B and C to F in the same pattern.
        val vertexXB = matrixA.elements[0x4] * matrixB.elements[0x0] +
                matrixA.elements[0x5] * matrixB.elements[0x4] +
                matrixA.elements[0x6] * matrixB.elements[0x8] +
                matrixA.elements[0x7] * matrixB.elements[0xC]
        val vertexYB = matrixA.elements[0x4] * matrixB.elements[0x1] +
                matrixA.elements[0x5] * matrixB.elements[0x5] +
                matrixA.elements[0x6] * matrixB.elements[0x9] +
                matrixA.elements[0x7] * matrixB.elements[0xD]
        val vertexZNearB = matrixA.elements[0x4] * matrixB.elements[0x2] +
                matrixA.elements[0x5] * matrixB.elements[0x6] +
                matrixA.elements[0x6] * matrixB.elements[0xA] +
                matrixA.elements[0x7] * matrixB.elements[0xE]
        val vertexZFarB = matrixA.elements[0x4] * matrixB.elements[0x3] +
                matrixA.elements[0x5] * matrixB.elements[0x7] +
                matrixA.elements[0x6] * matrixB.elements[0xB] +
                matrixA.elements[0x7] * matrixB.elements[0xF]

        val vertexXC = matrixA.elements[0x8] * matrixB.elements[0x0] +
                matrixA.elements[0x9] * matrixB.elements[0x4] +
                matrixA.elements[0xA] * matrixB.elements[0x8] +
                matrixA.elements[0xB] * matrixB.elements[0xC]
        val vertexYC = matrixA.elements[0x8] * matrixB.elements[0x1] +
                matrixA.elements[0x9] * matrixB.elements[0x5] +
                matrixA.elements[0xA] * matrixB.elements[0x9] +
                matrixA.elements[0xB] * matrixB.elements[0xD]
        val vertexZNearC = matrixA.elements[0x8] * matrixB.elements[0x2] +
                matrixA.elements[0x9] * matrixB.elements[0x6] +
                matrixA.elements[0xA] * matrixB.elements[0xA] +
                matrixA.elements[0xB] * matrixB.elements[0xE]
        val vertexZFarC = matrixA.elements[0x8] * matrixB.elements[0x3] +
                matrixA.elements[0x9] * matrixB.elements[0x7] +
                matrixA.elements[0xA] * matrixB.elements[0xB] +
                matrixA.elements[0xB] * matrixB.elements[0xF]

        val vertexXD = matrixA.elements[0xC] * matrixB.elements[0x0] +
                matrixA.elements[0xD] * matrixB.elements[0x4] +
                matrixA.elements[0xE] * matrixB.elements[0x8] +
                matrixA.elements[0xF] * matrixB.elements[0xC]
        val vertexYD = matrixA.elements[0xC] * matrixB.elements[0x1] +
                matrixA.elements[0xD] * matrixB.elements[0x5] +
                matrixA.elements[0xE] * matrixB.elements[0x9] +
                matrixA.elements[0xF] * matrixB.elements[0xD]
        val vertexZNearD = matrixA.elements[0xC] * matrixB.elements[0x2] +
                matrixA.elements[0xD] * matrixB.elements[0x6] +
                matrixA.elements[0xE] * matrixB.elements[0xA] +
                matrixA.elements[0xF] * matrixB.elements[0xE]
        val vertexZFarD = matrixA.elements[0xC] * matrixB.elements[0x3] +
                matrixA.elements[0xD] * matrixB.elements[0x7] +
                matrixA.elements[0xE] * matrixB.elements[0xB] +
                matrixA.elements[0xF] * matrixB.elements[0xF]

        elements[0x0] = vertexXA
        elements[0x1] = vertexYA
        elements[0x2] = vertexZNearA
        elements[0x3] = vertexZFarA
        elements[0x4] = vertexXB
        elements[0x5] = vertexYB
        elements[0x6] = vertexZNearB
        elements[0x7] = vertexZFarB
        elements[0x8] = vertexXC
        elements[0x9] = vertexYC
        elements[0xA] = vertexZNearC
        elements[0xB] = vertexZFarC
        elements[0xC] = vertexXD
        elements[0xD] = vertexYD
        elements[0xE] = vertexZNearD
        elements[0xF] = vertexZFarD
    }

    /**
     * Sets this matrix as the product of this matrix and another.
     */
    fun multiplyBy(other: Matrix44) {
        // Same arithmetic as setProduct(this, other), with this on the left, so the other
        // transform acts after this one. Example: this a translation by (5, 0, 0) and other a
        // diagonal (2, 2, 2, 1) give slot 0 = 2 and slot C = 5*2 = 10, so the point (1, 0, 0) ends
        // at (12, 0, 0).
        val r00 = elements[0x0] * other.elements[0x0] +
                elements[0x1] * other.elements[0x4] +
                elements[0x2] * other.elements[0x8] +
                elements[0x3] * other.elements[0xC]
        val r01 = elements[0x0] * other.elements[0x1] +
                elements[0x1] * other.elements[0x5] +
                elements[0x2] * other.elements[0x9] +
                elements[0x3] * other.elements[0xD]
        val r02 = elements[0x0] * other.elements[0x2] +
                elements[0x1] * other.elements[0x6] +
                elements[0x2] * other.elements[0xA] +
                elements[0x3] * other.elements[0xE]
        val r03 = elements[0x0] * other.elements[0x3] +
                elements[0x1] * other.elements[0x7] +
                elements[0x2] * other.elements[0xB] +
                elements[0x3] * other.elements[0xF]
        val r10 = elements[0x4] * other.elements[0x0] +
                elements[0x5] * other.elements[0x4] +
                elements[0x6] * other.elements[0x8] +
                elements[0x7] * other.elements[0xC]
        val r11 = elements[0x4] * other.elements[0x1] +
                elements[0x5] * other.elements[0x5] +
                elements[0x6] * other.elements[0x9] +
                elements[0x7] * other.elements[0xD]
        val r12 = elements[0x4] * other.elements[0x2] +
                elements[0x5] * other.elements[0x6] +
                elements[0x6] * other.elements[0xA] +
                elements[0x7] * other.elements[0xE]
        val r13 = elements[0x4] * other.elements[0x3] +
                elements[0x5] * other.elements[0x7] +
                elements[0x6] * other.elements[0xB] +
                elements[0x7] * other.elements[0xF]
        val r20 = elements[0x8] * other.elements[0x0] +
                elements[0x9] * other.elements[0x4] +
                elements[0xA] * other.elements[0x8] +
                elements[0xB] * other.elements[0xC]
        val r21 = elements[0x8] * other.elements[0x1] +
                elements[0x9] * other.elements[0x5] +
                elements[0xA] * other.elements[0x9] +
                elements[0xB] * other.elements[0xD]
        val r22 = elements[0x8] * other.elements[0x2] +
                elements[0x9] * other.elements[0x6] +
                elements[0xA] * other.elements[0xA] +
                elements[0xB] * other.elements[0xE]
        val r23 = elements[0x8] * other.elements[0x3] +
                elements[0x9] * other.elements[0x7] +
                elements[0xA] * other.elements[0xB] +
                elements[0xB] * other.elements[0xF]
        val r30 = elements[0xC] * other.elements[0x0] +
                elements[0xD] * other.elements[0x4] +
                elements[0xE] * other.elements[0x8] +
                elements[0xF] * other.elements[0xC]
        val r31 = elements[0xC] * other.elements[0x1] +
                elements[0xD] * other.elements[0x5] +
                elements[0xE] * other.elements[0x9] +
                elements[0xF] * other.elements[0xD]
        val r32 = elements[0xC] * other.elements[0x2] +
                elements[0xD] * other.elements[0x6] +
                elements[0xE] * other.elements[0xA] +
                elements[0xF] * other.elements[0xE]
        val r33 = elements[0xC] * other.elements[0x3] +
                elements[0xD] * other.elements[0x7] +
                elements[0xE] * other.elements[0xB] +
                elements[0xF] * other.elements[0xF]

        // Writes begin only after all 16 sums are read, so passing this matrix as other squares it
        // rather than mixing old and new values.
        elements[0x0] = r00
        elements[0x1] = r01
        elements[0x2] = r02
        elements[0x3] = r03
        elements[0x4] = r10
        elements[0x5] = r11
        elements[0x6] = r12
        elements[0x7] = r13
        elements[0x8] = r20
        elements[0x9] = r21
        elements[0xA] = r22
        elements[0xB] = r23
        elements[0xC] = r30
        elements[0xD] = r31
        elements[0xE] = r32
        elements[0xF] = r33
    }

    /**
     * Inverts this matrix in place.
     */
    fun invert() {
        // Computes the inverse as the adjugate (the cofactors of the original) multiplied by 1 /
        // determinant. A singular matrix gives a determinant of 0, so inverseDet becomes infinite
        // and the method still writes infinite or NaN values into all 16 slots.
        val inverseDet = 1.0f / determinant()
        // Each slot feeds several cofactors, so every cofactor is kept in a local and reads only
        // original values. Example: a diagonal (2, 4, 5, 1) has determinant 40, so c00 = 4*5*1/40
        // = 0.5 and c11 = 2*5*1/40 = 0.25.
        val c00 = (elements[0x5] * elements[0xA] * elements[0xF] -
                elements[0x5] * elements[0xB] * elements[0xE] -
                elements[0x6] * elements[0x9] * elements[0xF] +
                elements[0x6] * elements[0xB] * elements[0xD] +
                elements[0x7] * elements[0x9] * elements[0xE] -
                elements[0x7] * elements[0xA] * elements[0xD]) * inverseDet
        val c01 = (-elements[0x1] * elements[0xA] * elements[0xF] +
                elements[0x1] * elements[0xB] * elements[0xE] +
                elements[0x2] * elements[0x9] * elements[0xF] -
                elements[0x2] * elements[0xB] * elements[0xD] -
                elements[0x3] * elements[0x9] * elements[0xE] +
                elements[0x3] * elements[0xA] * elements[0xD]) * inverseDet
        val c02 = (elements[0x1] * elements[0x6] * elements[0xF] -
                elements[0x1] * elements[0x7] * elements[0xE] -
                elements[0x2] * elements[0x5] * elements[0xF] +
                elements[0x2] * elements[0x7] * elements[0xD] +
                elements[0x3] * elements[0x5] * elements[0xE] -
                elements[0x3] * elements[0x6] * elements[0xD]) * inverseDet
        val c03 = (-elements[0x1] * elements[0x6] * elements[0xB] +
                elements[0x1] * elements[0x7] * elements[0xA] +
                elements[0x2] * elements[0x5] * elements[0xB] -
                elements[0x2] * elements[0x7] * elements[0x9] -
                elements[0x3] * elements[0x5] * elements[0xA] +
                elements[0x3] * elements[0x6] * elements[0x9]) * inverseDet

        val c10 = (-elements[0x4] * elements[0xA] * elements[0xF] +
                elements[0x4] * elements[0xB] * elements[0xE] +
                elements[0x6] * elements[0x8] * elements[0xF] -
                elements[0x6] * elements[0xB] * elements[0xC] -
                elements[0x7] * elements[0x8] * elements[0xE] +
                elements[0x7] * elements[0xA] * elements[0xC]) * inverseDet
        val c11 = (elements[0x0] * elements[0xA] * elements[0xF] -
                elements[0x0] * elements[0xB] * elements[0xE] -
                elements[0x2] * elements[0x8] * elements[0xF] +
                elements[0x2] * elements[0xB] * elements[0xC] +
                elements[0x3] * elements[0x8] * elements[0xE] -
                elements[0x3] * elements[0xA] * elements[0xC]) * inverseDet
        val c12 = (-elements[0x0] * elements[0x6] * elements[0xF] +
                elements[0x0] * elements[0x7] * elements[0xE] +
                elements[0x2] * elements[0x4] * elements[0xF] -
                elements[0x2] * elements[0x7] * elements[0xC] -
                elements[0x3] * elements[0x4] * elements[0xE] +
                elements[0x3] * elements[0x6] * elements[0xC]) * inverseDet
        val c13 = (elements[0x0] * elements[0x6] * elements[0xB] -
                elements[0x0] * elements[0x7] * elements[0xA] -
                elements[0x2] * elements[0x4] * elements[0xB] +
                elements[0x2] * elements[0x7] * elements[0x8] +
                elements[0x3] * elements[0x4] * elements[0xA] -
                elements[0x3] * elements[0x6] * elements[0x8]) * inverseDet

        val c20 = (elements[0x4] * elements[0x9] * elements[0xF] -
                elements[0x4] * elements[0xB] * elements[0xD] -
                elements[0x5] * elements[0x8] * elements[0xF] +
                elements[0x5] * elements[0xB] * elements[0xC] +
                elements[0x7] * elements[0x8] * elements[0xD] -
                elements[0x7] * elements[0x9] * elements[0xC]) * inverseDet
        val c21 = (-elements[0x0] * elements[0x9] * elements[0xF] +
                elements[0x0] * elements[0xB] * elements[0xD] +
                elements[0x1] * elements[0x8] * elements[0xF] -
                elements[0x1] * elements[0xB] * elements[0xC] -
                elements[0x3] * elements[0x8] * elements[0xD] +
                elements[0x3] * elements[0x9] * elements[0xC]) * inverseDet
        val c22 = (elements[0x0] * elements[0x5] * elements[0xF] -
                elements[0x0] * elements[0x7] * elements[0xD] -
                elements[0x1] * elements[0x4] * elements[0xF] +
                elements[0x1] * elements[0x7] * elements[0xC] +
                elements[0x3] * elements[0x4] * elements[0xD] -
                elements[0x3] * elements[0x5] * elements[0xC]) * inverseDet
        val c23 = (-elements[0x0] * elements[0x5] * elements[0xB] +
                elements[0x0] * elements[0x7] * elements[0x9] +
                elements[0x1] * elements[0x4] * elements[0xB] -
                elements[0x1] * elements[0x7] * elements[0x8] -
                elements[0x3] * elements[0x4] * elements[0x9] +
                elements[0x3] * elements[0x5] * elements[0x8]) * inverseDet

        val c30 = (-elements[0x4] * elements[0x9] * elements[0xE] +
                elements[0x4] * elements[0xA] * elements[0xD] +
                elements[0x5] * elements[0x8] * elements[0xE] -
                elements[0x5] * elements[0xA] * elements[0xC] -
                elements[0x6] * elements[0x8] * elements[0xD] +
                elements[0x6] * elements[0x9] * elements[0xC]) * inverseDet
        val c31 = (elements[0x0] * elements[0x9] * elements[0xE] -
                elements[0x0] * elements[0xA] * elements[0xD] -
                elements[0x1] * elements[0x8] * elements[0xE] +
                elements[0x1] * elements[0xA] * elements[0xC] +
                elements[0x2] * elements[0x8] * elements[0xD] -
                elements[0x2] * elements[0x9] * elements[0xC]) * inverseDet
        val c32 = (-elements[0x0] * elements[0x5] * elements[0xE] +
                elements[0x0] * elements[0x6] * elements[0xD] +
                elements[0x1] * elements[0x4] * elements[0xE] -
                elements[0x1] * elements[0x6] * elements[0xC] -
                elements[0x2] * elements[0x4] * elements[0xD] +
                elements[0x2] * elements[0x5] * elements[0xC]) * inverseDet
        val c33 = (elements[0x0] * elements[0x5] * elements[0xA] -
                elements[0x0] * elements[0x6] * elements[0x9] -
                elements[0x1] * elements[0x4] * elements[0xA] +
                elements[0x1] * elements[0x6] * elements[0x8] +
                elements[0x2] * elements[0x4] * elements[0x9] -
                elements[0x2] * elements[0x5] * elements[0x8]) * inverseDet

        // Assignment waits until all cofactors exist, since writing c00 early would change slot 0,
        // which c11 to c33 still read.
        elements[0x0] = c00
        elements[0x1] = c01
        elements[0x2] = c02
        elements[0x3] = c03
        elements[0x4] = c10
        elements[0x5] = c11
        elements[0x6] = c12
        elements[0x7] = c13
        elements[0x8] = c20
        elements[0x9] = c21
        elements[0xA] = c22
        elements[0xB] = c23
        elements[0xC] = c30
        elements[0xD] = c31
        elements[0xE] = c32
        elements[0xF] = c33
    }

    /**
     * Sets the diagonal elements of this matrix and clears all others.
     */
    fun setDiagonal(x: Float, y: Float, zNear: Float, zFar: Float) {
        // x, y, zNear and zFar land in slots 0, 5, A and F; with transformPoint, setDiagonal(2, 3,
        // 4, 1) maps (1, 1, 1) to (2, 3, 4). zFar only reaches the w value that scale writes when
        // its output has a fourth slot.
        elements[0x0] = x
        elements[0x1] = 0.0f
        elements[0x2] = 0.0f
        elements[0x3] = 0.0f
        elements[0x4] = 0.0f
        elements[0x5] = y
        elements[0x6] = 0.0f
        elements[0x7] = 0.0f
        elements[0x8] = 0.0f
        elements[0x9] = 0.0f
        elements[0xA] = zNear
        elements[0xB] = 0.0f
        elements[0xC] = 0.0f
        elements[0xD] = 0.0f
        elements[0xE] = 0.0f
        elements[0xF] = zFar
    }

    /**
     * Sets this matrix from a 4x3 matrix.
     */
    fun fromMatrix(source: Matrix43) {
        // Each group of three fields fills the first three slots of one group of four, and the
        // fourth slot gets 0, 0, 0 and finally 1. The D fields land in C to E, which
        // transformPoint adds as translation, and slot F = 1 makes the w output of scale equal 1.
        elements[0x0] = source.xA
        elements[0x1] = source.yA
        elements[0x2] = source.zA
        elements[0x3] = 0.0f // The w components for the first three columns
        elements[0x4] = source.xB
        elements[0x5] = source.yB
        elements[0x6] = source.zB
        elements[0x7] = 0.0f
        elements[0x8] = source.xC
        elements[0x9] = source.yC
        elements[0xA] = source.zC
        elements[0xB] = 0.0f
        elements[0xC] = source.xD
        elements[0xD] = source.yD
        elements[0xE] = source.zD
        elements[0xF] = 1.0f
    }

    /**
     * Sets an orthographic matrix.
     */
    fun setOrtho(x: Float, width: Float, y: Float, height: Float, viewRangeStart: Float, viewRangeEnd: Float) {
        // The parameters act as edges, not sizes: x and width are the low and high X bounds, y and
        // height the low and high Y bounds. Each axis maps [low, high] onto [-1, 1]; x = 0 and
        // width = 800 give slot 0 = 2/800 = 0.0025, so 800 scales to 2 before the offset. Equal
        // bounds divide by zero and give infinite or NaN slots.
        elements[0x0] = 2.0f / (width - x)
        elements[0x1] = 0.0f
        elements[0x2] = 0.0f
        elements[0x3] = 0.0f

        elements[0x4] = 0.0f
        elements[0x5] = 2.0f / (height - y)
        elements[0x6] = 0.0f
        elements[0x7] = 0.0f

        elements[0x8] = 0.0f
        elements[0x9] = 0.0f
        // Depth uses the same mapping: viewRangeStart 1 and viewRangeEnd 100 give 2/99 here and
        // -101/99 in slot E, so z = 1 maps to -1 and z = 100 to 1.
        elements[0xA] = 2.0f / (viewRangeEnd - viewRangeStart)
        elements[0xB] = 0.0f

        // The offsets move the low edge onto -1: in the example above -(800 + 0)/(800 - 0) = -1,
        // so 0 maps to -1 and 800 to 0.0025*800 - 1 = 1.
        elements[0xC] = -(width + x) / (width - x)
        elements[0xD] = -(height + y) / (height - y)
        elements[0xE] = -(viewRangeEnd + viewRangeStart) / (viewRangeEnd - viewRangeStart)
        elements[0xF] = 1.0f
    }

    /**
     * Calculates and updates the matrix for a perspective projection.
     */
    fun setPerspective(
        centerX: Float,
        centerY: Float,
        focalX: Float,
        focalY: Float,
        viewRangeStart: Float,
        viewRangeEnd: Float,
        width: Float,
        height: Float
    ) {
        // Slots 0 and 5 scale by twice the focal length over the viewport size. Slots 8 and 9 are
        // multiplied by z, so after the divide by w they shift the image by 2*centre/size - 1;
        // with width 800 and centerX 400 that shift is 0.
        elements[0x0] = focalX * 2.0f / width
        elements[0x1] = 0.0f
        elements[0x2] = 0.0f
        elements[0x3] = 0.0f

        elements[0x4] = 0.0f
        elements[0x5] = focalY * 2.0f / height
        elements[0x6] = 0.0f
        elements[0x7] = 0.0f

        elements[0x8] = centerX * 2.0f / width - 1.0f
        elements[0x9] = centerY * 2.0f / height - 1.0f
        // Slot B = 1 and slot F = 0 make the w output equal z, which the later divide uses. Depth
        // maps viewRangeStart to -1 and viewRangeEnd to 1 after that divide: with 1 and 100, slot
        // A = 101/99 and slot E = -200/99, so z = 1 gives (101 - 200)/99 = -1 over w = 1, and z =
        // 100 gives 9900/99 = 100 over w = 100, which is 1.
        elements[0xA] = (viewRangeEnd + viewRangeStart) / (viewRangeEnd - viewRangeStart)
        elements[0xB] = 1.0f

        elements[0xC] = 0.0f
        elements[0xD] = 0.0f
        elements[0xE] = 2.0f * viewRangeEnd * viewRangeStart / (viewRangeStart - viewRangeEnd)
        elements[0xF] = 0.0f
    }

    /**
     * Sets an orthographic matrix from a viewport and focal length.
     */
    fun setOrthoFromViewport(
        originX: Float,
        originY: Float,
        focalX: Float,
        focalY: Float,
        viewRangeStart: Float,
        viewRangeEnd: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        scale: Float
    ) {
        // Converts pixel distances from the origin into view-space bounds by dividing by the focal
        // length and multiplying by scale. Example: originX 400, viewportWidth 800, focalX 400 and
        // scale 1 give left -1 and right 1. A zero focal value divides by zero.
        val left = -(originX * scale) / focalX
        val right = scale * (viewportWidth - originX) / focalX
        val bottom = -(originY * scale) / focalY
        val top = scale * (viewportHeight - originY) / focalY

        // Passes the bounds in setOrtho's order (low X, high X, low Y, high Y), which matches how
        // setOrtho uses its width and height parameters as upper edges.
        setOrtho(left, right, bottom, top, viewRangeStart, viewRangeEnd)
    }

    /**
     * Checks if the matrix is the identity matrix.
     */
    fun isIdentity(): Boolean {
        // Exact float comparison, so a product that carries rounding error, such as 0.99999994 in
        // slot 0, returns false. Comparing Float values follows IEEE rules, so -0.0f counts as
        // 0.0f.
        return elements[0x0] == 1.0f && elements[0x1] == 0.0f && elements[0x2] == 0.0f && elements[0x3] == 0.0f &&
                elements[0x4] == 0.0f && elements[0x5] == 1.0f && elements[0x6] == 0.0f && elements[0x7] == 0.0f &&
                elements[0x8] == 0.0f && elements[0x9] == 0.0f && elements[0xA] == 1.0f && elements[0xB] == 0.0f &&
                elements[0xC] == 0.0f && elements[0xD] == 0.0f && elements[0xE] == 0.0f && elements[0xF] == 1.0f
    }

    /**
     * Transforms a point by this matrix, including translation, writing the result into the output array.
     */
    fun scale(x: Float, y: Float, z: Float, output: FloatArray) {
        // Applies the full transform to the point (x, y, z, 1), adding translation slot C, D or E
        // to each output. output needs at least 3 slots; a fourth slot, if present, receives w
        // from slots 3, 7, B and F, which is z after setPerspective and 1 after fromMatrix or
        // setRotatedTranslation.
        output[0x0] = elements[0x0] * x + elements[0x4] * y + elements[0x8] * z + elements[0xC]
        output[0x1] = elements[0x1] * x + elements[0x5] * y + elements[0x9] * z + elements[0xD]
        output[0x2] = elements[0x2] * x + elements[0x6] * y + elements[0xA] * z + elements[0xE]
        if (output.size > 3) {
            output[0x3] = elements[0x3] * x + elements[0x7] * y + elements[0xB] * z + elements[0xF]
        }
    }

    /**
     * Transforms a point by this matrix.
     * @param point The point to transform.
     */
    fun transformPoint(point: FloatArray) {
        // x, y and z are copied first because the array is overwritten in place; without the
        // locals point[1] would be computed from the already transformed point[0]. Only three
        // slots are read and written and w is not computed, so no perspective divide happens here.
        val x = point[0]
        val y = point[1]
        val z = point[2]
        point[0] = elements[0x0] * x + elements[0x4] * y + elements[0x8] * z + elements[0xC]
        point[1] = elements[0x1] * x + elements[0x5] * y + elements[0x9] * z + elements[0xD]
        point[2] = elements[0x2] * x + elements[0x6] * y + elements[0xA] * z + elements[0xE]
    }

    /**
     * Transforms a vector by this matrix without translation, writing the result into the output array.
     */
    fun multiply(x: Float, y: Float, z: Float, output: FloatArray) {
        // Same as scale but without slots C to E, so only the linear part acts: a matrix that is a
        // pure translation returns (x, y, z) unchanged.
        output[0x0] = elements[0x0] * x + elements[0x4] * y + elements[0x8] * z
        output[0x1] = elements[0x1] * x + elements[0x5] * y + elements[0x9] * z
        output[0x2] = elements[0x2] * x + elements[0x6] * y + elements[0xA] * z
        if (output.size > 3) {
            output[0x3] = elements[0x3] * x + elements[0x7] * y + elements[0xB] * z
        }
    }

    /** [multiply] for a whole-number direction, written (truncated) into [output] (x, y, z). */
    fun projectDirection(x: Int, y: Int, z: Int, output: IntArray) {
        // Float results are truncated toward zero by toInt, so 2.7 becomes 2 and -2.7 becomes -2;
        // NaN becomes 0 and values beyond the Int range are clamped. The integer inputs are
        // multiplied as Float, so magnitudes above 2^24 can lose precision.
        output[0] = (elements[0x0] * x + elements[0x4] * y + elements[0x8] * z).toInt()
        output[1] = (elements[0x1] * x + elements[0x5] * y + elements[0x9] * z).toInt()
        output[2] = (elements[0x2] * x + elements[0x6] * y + elements[0xA] * z).toInt()
    }

    /**
     * Returns a copy of the rotation part of this matrix.
     * The output array will have its translation components set to zero.
     */
    fun extractRotationInto(output: FloatArray): FloatArray {
        // output needs at least 16 slots. After the copy, slots 3, 7 and B (the w inputs) and C to
        // E (translation) are cleared and F is set to 1, leaving the upper 3x3 block, including
        // any scale, as it was.
        System.arraycopy(elements, 0, output, 0, MATRIX_ELEMENT_COUNT)
        output[0x3] = 0.0f
        output[0x7] = 0.0f
        output[0xB] = 0.0f
        output[0xC] = 0.0f
        output[0xD] = 0.0f
        output[0xE] = 0.0f
        output[0xF] = 1.0f
        return output
    }

    /**
     * Copies the upper-left 3x3 part of this matrix into the provided array.
     * The rest of the provided array is not affected.
     * @param matrix The 3x3 matrix to copy into.
     * @return The modified 3x3 matrix.
     */
    fun copy3x3NearMatrixInto(matrix: FloatArray): FloatArray {
        // The nine values come from slots 0 to 2, 4 to 6 and 8 to A, packed without gaps in the
        // same order, so translation and the w inputs do not appear; matrix needs at least 9
        // slots.
        matrix[0x0] = elements[0x0]
        matrix[0x1] = elements[0x1]
        matrix[0x2] = elements[0x2]

        matrix[0x3] = elements[0x4]
        matrix[0x4] = elements[0x5]
        matrix[0x5] = elements[0x6]

        matrix[0x6] = elements[0x8]
        matrix[0x7] = elements[0x9]
        matrix[0x8] = elements[0xA]
        return matrix
    }

    /**
     * Copies this matrix into the provided array in transposed order.
     * @param matrix The 4x4 matrix to copy into.
     * @return The modified 4x4 matrix.
     */
    fun copyFullyInto(matrix: FloatArray): FloatArray {
        // Result slot i*4+j takes element j*4+i, so each output group of four holds the
        // coefficients one transformPoint output uses. matrix must be a separate array from
        // elements: writing slot 1 first would overwrite the value that slot 4 still needs.
        matrix[0x0] = elements[0x0]
        matrix[0x1] = elements[0x4]
        matrix[0x2] = elements[0x8]
        matrix[0x3] = elements[0xC]

        matrix[0x4] = elements[0x1]
        matrix[0x5] = elements[0x5]
        matrix[0x6] = elements[0x9]
        matrix[0x7] = elements[0xD]

        matrix[0x8] = elements[0x2]
        matrix[0x9] = elements[0x6]
        matrix[0xA] = elements[0xA]
        matrix[0xB] = elements[0xE]

        matrix[0xC] = elements[0x3]
        matrix[0xD] = elements[0x7]
        matrix[0xE] = elements[0xB]
        matrix[0xF] = elements[0xF]
        return matrix
    }

    /**
     * Copies the first two rows of this matrix, in transposed order, into the provided array.
     * The rest of the provided array is not affected.
     * @param matrix The array to copy into.
     * @return The modified array.
     */
    fun copyXYInto(matrix: FloatArray): FloatArray {
        // These are the first two groups of the layout copyFullyInto writes: matrix[0..3] are the
        // coefficients of output x and matrix[4..7] of output y, so x' = m[0]*x + m[1]*y + m[2]*z
        // + m[3]. Needs at least 8 slots, and the same separate-array rule as copyFullyInto
        // applies.
        matrix[0x0] = elements[0x0]
        matrix[0x1] = elements[0x4]
        matrix[0x2] = elements[0x8]
        matrix[0x3] = elements[0xC]

        matrix[0x4] = elements[0x1]
        matrix[0x5] = elements[0x5]
        matrix[0x6] = elements[0x9]
        matrix[0x7] = elements[0xD]
        return matrix
    }

    /**
     * Copies the X and Y components of the first two columns and the translation of this matrix
     * into the provided array, clearing the remaining elements and setting the last one to 1.
     * @param copyInto The 4x4 matrix to copy into.
     * @return The modified 4x4 matrix.
     */
    fun partialCopyInto(copyInto: FloatArray): FloatArray {
        // Keeps the 2x2 XY block (slots 0, 1, 4, 5) and moves translation C to E into slots 8 to
        // A. In the layout transformPoint uses, slots 8 to A multiply z, so a point with z = 1
        // picks up the original translation, x' = e0*x + e4*y + eC. All other slots are cleared, F
        // is set to 1, and copyInto needs 16 slots.
        copyInto[0x0] = elements[0x0]
        copyInto[0x1] = elements[0x1]
        copyInto[0x2] = 0.0f
        copyInto[0x3] = 0.0f

        copyInto[0x4] = elements[0x4]
        copyInto[0x5] = elements[0x5]
        copyInto[0x6] = 0.0f
        copyInto[0x7] = 0.0f

        copyInto[0x8] = elements[0xC]
        copyInto[0x9] = elements[0xD]
        copyInto[0xA] = elements[0xE]
        copyInto[0xB] = 0.0f

        copyInto[0xC] = 0.0f
        copyInto[0xD] = 0.0f
        copyInto[0xE] = 0.0f
        copyInto[0xF] = 1.0f
        return copyInto
    }

    /**
     * Sets this matrix to a scaled rotation about the Z axis followed by a translation.
     * @param rotation The angle of rotation.
     * @param scaleX The scale applied along the X axis.
     * @param scaleY The scale applied along the Y axis.
     * @param translateX The translation along the X axis.
     * @param translateY The translation along the Y axis.
     * @param translateZ The translation along the Z axis.
     */
    fun setRotatedTranslation(rotation: Int, scaleX: Int, scaleY: Int, translateX: Float, translateY: Float, translateZ: Float) {
        // rotation and 16383 keeps the low 14 bits, so indexes wrap: 16384 reads index 0 and -1
        // reads 16383. A rotation of exactly 0 skips the table reads and writes the scales
        // directly.
        if (rotation != 0) {
            val cosAngle = MatrixRotations.COS[rotation and 16383]
            val sinAngle = MatrixRotations.SIN[rotation and 16383]
            // Slots 0 and 1 are scaled by scaleX and slots 4 and 5 by scaleY, so transformPoint
            // gives x' = cos*scaleX*x - sin*scaleY*y + translateX and y' = sin*scaleX*x +
            // cos*scaleY*y + translateY, with cos and sin read from MatrixRotations; z passes
            // through because slot A = 1.
            elements[0x0] = cosAngle * scaleX
            elements[0x5] = cosAngle * scaleY
            elements[0x1] = sinAngle * scaleX
            elements[0x4] = -sinAngle * scaleY
            elements[0xA] = 1.0f
            elements[0x6] = 0.0f
            elements[0x9] = 0.0f
            elements[0x8] = 0.0f
            elements[0x2] = 0.0f
        } else {
            elements[0x0] = scaleX.toFloat()
            elements[0x5] = scaleY.toFloat()
            elements[0xA] = 1.0f
            elements[0x6] = 0.0f
            elements[0x9] = 0.0f
            elements[0x8] = 0.0f
            elements[0x4] = 0.0f
            elements[0x2] = 0.0f
            elements[0x1] = 0.0f
        }
        // Either branch together with these seven writes sets all 16 slots, so nothing from the
        // previous state survives; slot F = 1 keeps w at 1 for the fourth output of scale.
        elements[0xB] = 0.0f
        elements[0x7] = 0.0f
        elements[0x3] = 0.0f
        elements[0xF] = 1.0f
        elements[0xC] = translateX
        elements[0xD] = translateY
        elements[0xE] = translateZ
    }

    /**
     * Returns the determinant of this matrix.
     */
    fun determinant(): Float {
        // Full expansion into 24 signed products, each taking one element from every group of four
        // and one from every position, signed by the permutation's parity. For a diagonal matrix
        // only the first term survives, e.g. diagonal (2, 4, 5, 1) gives 40. invert divides by
        // this value.
        return elements[0x0] * elements[0x5] * elements[0xA] * elements[0xF] -
                elements[0x0] * elements[0x5] * elements[0xB] * elements[0xE] -
                elements[0x0] * elements[0x6] * elements[0x9] * elements[0xF] +
                elements[0x0] * elements[0x6] * elements[0xB] * elements[0xD] +
                elements[0x0] * elements[0x7] * elements[0x9] * elements[0xE] -
                elements[0x0] * elements[0x7] * elements[0xA] * elements[0xD] -
                elements[0x1] * elements[0x4] * elements[0xA] * elements[0xF] +
                elements[0x1] * elements[0x4] * elements[0xB] * elements[0xE] +
                elements[0x1] * elements[0x6] * elements[0x8] * elements[0xF] -
                elements[0x1] * elements[0x6] * elements[0xB] * elements[0xC] -
                elements[0x1] * elements[0x7] * elements[0x8] * elements[0xE] +
                elements[0x1] * elements[0x7] * elements[0xA] * elements[0xC] +
                elements[0x2] * elements[0x4] * elements[0x9] * elements[0xF] -
                elements[0x2] * elements[0x4] * elements[0xB] * elements[0xD] -
                elements[0x2] * elements[0x5] * elements[0x8] * elements[0xF] +
                elements[0x2] * elements[0x5] * elements[0xB] * elements[0xC] +
                elements[0x2] * elements[0x7] * elements[0x8] * elements[0xD] -
                elements[0x2] * elements[0x7] * elements[0x9] * elements[0xC] -
                elements[0x3] * elements[0x4] * elements[0x9] * elements[0xE] +
                elements[0x3] * elements[0x4] * elements[0xA] * elements[0xD] +
                elements[0x3] * elements[0x5] * elements[0x8] * elements[0xE] -
                elements[0x3] * elements[0x5] * elements[0xA] * elements[0xC] -
                elements[0x3] * elements[0x6] * elements[0x8] * elements[0xD] +
                elements[0x3] * elements[0x6] * elements[0x9] * elements[0xC]
    }

    /**
     * Copies the X and Y components of each column of this matrix into the provided array.
     * @param matrixXY The array to copy into.
     * @return The modified array.
     */
    fun getComponentsXY(matrixXY: FloatArray): FloatArray {
        // Takes the first two slots of each group of four: the x and y contributions of input x, y
        // and z, and in slots 6 and 7 the translation from C and D. Needs at least 8 slots.
        matrixXY[0x0] = elements[0x0]
        matrixXY[0x1] = elements[0x1]

        matrixXY[0x2] = elements[0x4]
        matrixXY[0x3] = elements[0x5]

        matrixXY[0x4] = elements[0x8]
        matrixXY[0x5] = elements[0x9]

        matrixXY[0x6] = elements[0xC]
        matrixXY[0x7] = elements[0xD]
        return matrixXY
    }

    /**
     * Transposes this matrix in-place.
     */
    fun transpose() {
        // All sixteen values are read into locals before any write, since swapping in place would
        // overwrite slot 1 before slot 4 copies it. Diagonal slots 0, 5, A and F end where they
        // started.
        val xA = elements[0x0]
        val yA = elements[0x4]
        val zNearA = elements[0x8]
        val zFarA = elements[0xC]
        val xB = elements[0x1]
        val yB = elements[0x5]
        val zNearB = elements[0x9]
        val zFarB = elements[0xD]
        val xC = elements[0x2]
        val yC = elements[0x6]
        val zNearC = elements[0xA]
        val zFarC = elements[0xE]
        val xD = elements[0x3]
        val yD = elements[0x7]
        val zNearD = elements[0xB]
        val zFarD = elements[0xF]

        elements[0x0] = xA
        elements[0x1] = yA
        elements[0x2] = zNearA
        elements[0x3] = zFarA
        elements[0x4] = xB
        elements[0x5] = yB
        elements[0x6] = zNearB
        elements[0x7] = zFarB
        elements[0x8] = xC
        elements[0x9] = yC
        elements[0xA] = zNearC
        elements[0xB] = zFarC
        elements[0xC] = xD
        elements[0xD] = yD
        elements[0xE] = zNearD
        elements[0xF] = zFarD
    }

    /**
     * Calculates the distance of the near clip plane.
     */
    fun getNearClipDistance(): Float {
        // Recovers the start of the depth range from slots A, B, E and F. For a setPerspective
        // matrix with range 1 to 100, slot E = -200/99, F = 0, A = 101/99 and B = 1, giving
        // (200/99) / (200/99) = 1; for a setOrtho matrix the same formula also returns
        // viewRangeStart.
        return -(elements[0xF] + elements[0xE]) / (elements[0xB] + elements[0xA])
    }

    /**
     * Calculates the depth perspective value.
     */
    fun getDepthPerspectiveCD(): Float {
        // Recovers the end of the depth range the same way: with the setPerspective values above,
        // (-200/99 - 0) / (1 - 101/99) = (-200/99) / (-2/99) = 100. A setOrtho matrix also yields
        // viewRangeEnd here.
        return (elements[0xE] - elements[0xF]) / (elements[0xB] - elements[0xA])
    }

    /**
     * Extracts a normalized plane by adding or subtracting the given row to or from the fourth row.
     */
    private fun extractPlane(plane: FloatArray, row: Int, subtract: Boolean): FloatArray {
        // Combines the w coefficients (slots 3, 7, B, F) with those of output x, y or z (row 0, 1
        // or 2, stepping by 4): adding gives the plane where that output equals -w, subtracting
        // the plane where it equals w. A point p lies on the inner side when plane[0]*p.x +
        // plane[1]*p.y + plane[2]*p.z + plane[3] >= 0.
        val nx = if (subtract) elements[0x3] - elements[row] else elements[0x3] + elements[row]
        val ny = if (subtract) elements[0x7] - elements[row + 0x4] else elements[0x7] + elements[row + 0x4]
        val nz = if (subtract) elements[0xB] - elements[row + 0x8] else elements[0xB] + elements[row + 0x8]

        // Dividing by the normal's length scales plane[3] to match a unit normal; a zero-length
        // normal gives NaN or infinite values. With the identity matrix the left plane is (1, 0,
        // 0, 1), meaning x >= -1, and the right plane is (-1, 0, 0, 1), meaning x <= 1.
        val length = sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat()

        plane[0] = nx / length
        plane[1] = ny / length
        plane[2] = nz / length
        plane[3] = (if (subtract) elements[0xF] - elements[row + 0xC] else elements[0xF] + elements[row + 0xC]) / length
        return plane
    }

    /**
     * Extracts the bottom clipping plane.
     */
    fun extractBottomPlane(plane: FloatArray) = extractPlane(plane, 0x1, false)

    /**
     * Extracts the left clipping plane.
     */
    fun extractLeftPlane(plane: FloatArray) = extractPlane(plane, 0x0, false)


    /**
     * Extracts the right clipping plane.
     */
    fun extractRightPlane(plane: FloatArray) = extractPlane(plane, 0x0, true)

    /**
     * Extracts the top clipping plane.
     */
    fun extractTopPlane(plane: FloatArray) = extractPlane(plane, 0x1, true)

    /**
     * Extracts the near clipping plane.
     */
    fun extractNearPlane(plane: FloatArray) = extractPlane(plane, 0x2, false)

    /**
     * Extracts the far clipping plane.
     */
    fun extractFarPlane(plane: FloatArray) = extractPlane(plane, 0x2, true)

    /**
     * Compares all 16 slots with Float !=, so two matrices holding NaN in the same slot are not
     * equal, and any other type or null returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Matrix44) {
            return false
        }
        for (index in 0 until MATRIX_ELEMENT_COUNT) {
            if (elements[index] != other.elements[index]) {
                return false
            }
        }
        return true
    }

    /**
     * Depends only on the array contents through contentHashCode, so matrices with bit-identical
     * elements hash alike.
     */
    override fun hashCode(): Int {
        val prime = 0x1f
        var result = 0x1
        result = prime * result + elements.contentHashCode()
        return result
    }

    /**
     * Prints four lines of four tab-separated values, each line one consecutive group (slots 0 to
     * 3, then 4 to 7, and so on), with a newline after every line including the last.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        for (row in 0 until 0x4) {
            for (col in 0 until 0x4) {
                if (col > 0) {
                    stringBuilder.append("\t")
                }
                stringBuilder.append(elements[col + row * 0x4])
            }
            stringBuilder.append("\n")
        }
        return stringBuilder.toString()
    }

    companion object {
        /**
         * Sixteen slots; used as the array size and copy length, so arrays passed to copyInto and
         * extractRotationInto must be at least this long.
         */
        val MATRIX_ELEMENT_COUNT = 0x10
    }
}
