package com.allabex.game.runetek5.plugin.api

/** plugin drawing surface. */
interface Graphics {
    /**
     * All colours are packed ARGB, so a zero alpha byte draws nothing.
     */
    fun line(x1: Int, y1: Int, x2: Int, y2: Int, argb: Int)

    fun fillRect(x: Int, y: Int, width: Int, height: Int, argb: Int)

    fun drawRect(x: Int, y: Int, width: Int, height: Int, argb: Int)

    fun text(x: Int, y: Int, text: String, argb: Int, shadowArgb: Int)

    fun textCentered(x: Int, y: Int, text: String, argb: Int, shadowArgb: Int)

    fun textRight(x: Int, y: Int, text: String, argb: Int, shadowArgb: Int)

    fun textWidth(text: String): Int
    /**
     * Only meaningful once fontReady() is true.
     */
    fun fontHeight(): Int

    /** whether the text renderer is ready. */
    fun fontReady(): Boolean

    /** strokes a line [width] pixels across. */
    fun thickLine(x1: Int, y1: Int, x2: Int, y2: Int, width: Int, argb: Int)

    fun fillCircle(x: Int, y: Int, radius: Int, argb: Int)

    /** draws an outline of the first [count] points. */
    fun polygon(xs: IntArray, ys: IntArray, count: Int, argb: Int)

    /** fills the polygon of the first [count] points. */
    fun fillPolygon(xs: IntArray, ys: IntArray, count: Int, argb: Int)

    /**
     * Draws outside the rectangle are dropped until unclip().
     */
    fun clip(x: Int, y: Int, width: Int, height: Int)

    /** removes the clip. */
    fun unclip()

    /** sets the [Font] id for the next text calls. */
    fun font(font: Int)

    /** draws client sprite [id] at `(x, y)`. */
    fun sprite(id: Int, x: Int, y: Int): Boolean

    /** draws client sprite [id] scaled to `width`×`height`. */
    fun spriteScaled(id: Int, x: Int, y: Int, width: Int, height: Int): Boolean

    /** the width of client sprite [id]. */
    fun spriteWidth(id: Int): Int

    /** the height of client sprite [id]. */
    fun spriteHeight(id: Int): Int

    /** draws the inventory icon of [itemId] at `(x, y)`. */
    fun itemIcon(itemId: Int, quantity: Int, x: Int, y: Int): Boolean

    /** draws an item icon at `(x, y)` with an alpha. */
    fun itemIconAlpha(itemId: Int, quantity: Int, x: Int, y: Int, alpha: Int): Boolean

    /** offsets subsequent draws by (dx, dy). */
    fun translate(dx: Int, dy: Int)

    /** draws an image at its pixel size; returns true when drawn. */
    fun image(image: Image, x: Int, y: Int): Boolean

    /** draws an image scaled to a destination rectangle. */
    fun imageScaled(image: Image, x: Int, y: Int, width: Int, height: Int): Boolean
}
