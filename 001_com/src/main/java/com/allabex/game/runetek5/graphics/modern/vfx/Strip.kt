package com.allabex.game.runetek5.graphics.modern.vfx

/**
 * A polyline strip source for the effect renderer: points with a half width, alpha and
 * along-strip uv, expanded into ribbon vertices by [VfxMeshes.expand].
 *
 * The storage is reused: [reset] a strip, [add] points along the path, optionally give each
 * point a [side] axis, then hand it to [VfxMeshes.expand].
 *
 * @property capacity hard cap on points per strip; [add] returns false once full.
 */
class Strip(val capacity: Int = VfxMeshes.MAX_POINTS) {
    // Structure-of-arrays so the per-point loops in VfxMeshes stay flat float sweeps.
    val px = FloatArray(capacity)
    val py = FloatArray(capacity)
    val pz = FloatArray(capacity)
    val half = FloatArray(capacity) // world-space half width
    val alpha = FloatArray(capacity)
    val u = FloatArray(capacity) // along-strip uv (unit = one ribbon width)
    val sx = FloatArray(capacity) // optional per-point side axis; only read when flat
    val sy = FloatArray(capacity)
    val sz = FloatArray(capacity)

    /**
     * Number of valid points. Entries at count and above hold stale data from earlier use.
     */
    var count = 0

    // Camera-facing by default. A flat strip carries a face normal in `normalX/Y/Z` and takes its
    // side axis from `sx/sy/sz`, blended toward the camera-facing side as the plane turns edge-on.
    var flat = false
    var normalX = 0f
    var normalY = 0f
    var normalZ = 0f

    /**
     * Packed 0xRRGGBB; expand splits it into three channels in the 0..1 range.
     */
    var core = 0xFFFFFF
    var edge = 0xFFFFFF
    var style = 0
    var scroll = 0f
    var additive = true

    fun reset(core: Int, edge: Int, style: Int, additive: Boolean = true, scroll: Float = 0f): Strip {
        count = 0
        flat = false
        normalX = 0f
        normalY = 0f
        normalZ = 0f
        this.core = core
        this.edge = edge
        this.style = style
        this.additive = additive
        this.scroll = scroll
        return this
    }

    /** Adds a strip point. Returns false once [capacity] points are reached. */
    fun add(x: Float, y: Float, z: Float, halfWidth: Float, alpha: Float, along: Float): Boolean {
        // Full strips refuse extra points without error. Callers that need to know check the
        // result.
        if (count >= capacity) return false
        px[count] = x
        py[count] = y
        pz[count] = z
        half[count] = halfWidth
        this.alpha[count] = alpha
        u[count] = along
        count++
        return true
    }

    /** Sets the side axis of the most recently added point (only consulted for [flat] strips). */
    fun side(x: Float, y: Float, z: Float) {
        val i = count - 1
        // Called before any add, this does nothing. sx/sy/sz for points with no side call keep
        // stale values.
        if (i < 0) return
        sx[i] = x
        sy[i] = y
        sz[i] = z
    }
}
