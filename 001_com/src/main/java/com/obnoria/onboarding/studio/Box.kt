/*
 * Float rectangle with derived edges and centre, half-open point tests, and inset on every side.
 */
package com.obnoria.onboarding.studio

/** An axis-aligned rectangle. */
data class Box(val x: Float, val y: Float, val w: Float, val h: Float) {
    val right: Float get() = x + w
    val bottom: Float get() = y + h
    val cx: Float get() = x + w / 2f
    val cy: Float get() = y + h / 2f
    /**
     * Right and bottom edges are excluded, so touching boxes never share a point.
     */
    fun contains(px: Float, py: Float): Boolean = px >= x && px < right && py >= y && py < bottom
    /** [contains] for pixel coordinates. */
    fun contains(px: Int, py: Int): Boolean = contains(px.toFloat(), py.toFloat())
    /**
     * Box(0,0,10,10).inset(2) gives Box(2,2,6,6).
     */
    fun inset(d: Float): Box = Box(x + d, y + d, w - d * 2f, h - d * 2f)
}
