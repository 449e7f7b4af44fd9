/*
 * Exposes a Canvas's repaint-ignore flag and its pixel width and height as Kotlin properties.
 */
package awt

import java.awt.Canvas

// Canvas
typealias Canvas = java.awt.Canvas

var Canvas.ignoreRepaint: Boolean
    get() = ignoreRepaint
    set(value) {
        ignoreRepaint = value
    }

val Canvas.pxWidth: Int
    get() = width

val Canvas.pxHeight: Int
    get() = height
