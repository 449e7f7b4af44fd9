package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Client-side emulation of the `GL_MODELVIEW`, `GL_PROJECTION` and `GL_TEXTURE` matrix stacks.
 *
 * The current matrix is the top of a per-mode stack; `push` duplicates the top, `pop` discards it,
 * and transforms post-multiply the top. The concatenated model-view-projection matrix is cached and
 * invalidated by per-mode version counters.
 */
class MatrixStack {

    /**
     * Index 0 is model-view, 1 is projection, and each texture unit takes its own slot from 2; a
     * stack is created only when first used.
     */
    private val stacks = arrayOfNulls<ArrayDeque<FloatArray>>(2 + MAX_TEXTURE_MATRIX_UNITS)
    private val versions = IntArray(2 + MAX_TEXTURE_MATRIX_UNITS)

    /** Current stack, one of [GL_MODELVIEW], [GL_PROJECTION], [GL_TEXTURE_MATRIX]. */
    var mode = GL_MODELVIEW

    /** Active texture-matrix unit; only meaningful while [mode] is [GL_TEXTURE_MATRIX]. */
    var textureUnit = 0

    /**
     * Product cached by mvp(), valid while both recorded versions still equal the live counters;
     * -1 forces the first call to compute it.
     */
    private var mvpCache: FloatArray? = null
    private var mvpModelViewVersion = -1
    private var mvpProjectionVersion = -1

    /**
     * Any mode other than model-view or projection is treated as a texture unit; a unit of 32 or
     * more falls outside the arrays.
     */
    private fun slot(mode: Int, unit: Int): Int = when (mode) {
        GL_MODELVIEW -> 0
        GL_PROJECTION -> 1
        else -> 2 + unit
    }

    /**
     * A new stack starts holding one identity matrix, so last() on it never fails.
     */
    private fun stack(slot: Int): ArrayDeque<FloatArray> =
        stacks[slot] ?: ArrayDeque<FloatArray>().apply {
            addLast(Mat4.identity())
            stacks[slot] = this
        }

    private fun current(): ArrayDeque<FloatArray> = stack(slot(mode, textureUnit))

    /**
     * Every change to a stack bumps its counter, including a pop that leaves the base matrix in
     * place.
     */
    private fun bump() {
        versions[slot(mode, textureUnit)]++
    }

    /** Invalidation counter for one stack. */
    fun version(mode: Int, unit: Int = 0): Int = versions[slot(mode, unit)]

    /** The current matrix (top of the active stack), live reference. */
    fun top(): FloatArray = current().last()

    /**
     * Replaces the top with a new array rather than writing into it, so a matrix returned earlier
     * by top() or mvp() keeps its old values.
     */
    private fun setTop(m: FloatArray) {
        val s = current()
        s.removeLast()
        s.addLast(m)
        bump()
    }

    fun push() {
        val s = current()
        // Copied so that later transforms on the new top do not alter the saved matrix below it.
        s.addLast(top().copyOf())
        bump()
    }

    fun pop() {
        val s = current()
        // The base matrix is never popped, so the stack never becomes empty.
        if (s.size > 1) s.removeLast()
        bump()
    }

    fun loadIdentity() = setTop(Mat4.identity())

    fun loadMatrix(m: FloatArray) {
        // copyOf(16) truncates a longer array and pads a shorter one with zeros.
        setTop(m.copyOf(16))
    }

    /** Post-multiply: `current = current * m`. */
    fun mult(m: FloatArray) {
        setTop(Mat4.multiply(top(), m))
    }

    fun translate(x: Float, y: Float, z: Float) {
        setTop(Mat4.translateBy(top(), x, y, z))
    }

    fun scale(x: Float, y: Float, z: Float) {
        setTop(Mat4.scaleBy(top(), x, y, z))
    }

    fun rotate(angle: Float, x: Float, y: Float, z: Float) {
        mult(Mat4.rotate(angle, x, y, z))
    }

    fun ortho(l: Double, r: Double, b: Double, t: Double, n: Double, f: Double) {
        mult(Mat4.ortho(l, r, b, t, n, f))
    }

    fun frustum(l: Double, r: Double, b: Double, t: Double, n: Double, f: Double) {
        mult(Mat4.frustum(l, r, b, t, n, f))
    }

    fun modelview(): FloatArray = stack(slot(GL_MODELVIEW, 0)).last()

    fun projection(): FloatArray = stack(slot(GL_PROJECTION, 0)).last()

    /** Top of the texture-matrix stack of [unit]. */
    fun textureMatrix(unit: Int = 0): FloatArray = stack(slot(GL_TEXTURE_MATRIX, unit)).last()

    /**
     * The model-view-projection matrix, `projection * modelview`.
     *
     * Recomputed only when either underlying stack changed version since the last call.
     */
    fun mvp(): FloatArray {
        val mv = versions[slot(GL_MODELVIEW, 0)]
        val proj = versions[slot(GL_PROJECTION, 0)]
        val cached = mvpCache
        if (cached != null && mv == mvpModelViewVersion && proj == mvpProjectionVersion) {
            return cached
        }
        // Projection on the left, so vertices are transformed by the model-view first.
        val result = Mat4.multiply(projection(), modelview())
        mvpCache = result
        mvpModelViewVersion = mv
        mvpProjectionVersion = proj
        return result
    }

    private companion object {
        const val MAX_TEXTURE_MATRIX_UNITS = 32
    }
}

const val GL_MODELVIEW = 0x1700

const val GL_PROJECTION = 0x1701

const val GL_TEXTURE_MATRIX = 0x1702
