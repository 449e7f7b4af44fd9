package awt

import java.awt.Canvas

// Canvas
actual typealias Canvas = java.awt.Canvas

/**
 * Maps to the platform ignoreRepaint flag, which suppresses only system-triggered paints.
 */
actual var Canvas.ignoreRepaint: Boolean
    get() = ignoreRepaint
    set(value) {
        ignoreRepaint = value
    }

actual val Canvas.pxWidth: Int
    get() = width

actual val Canvas.pxHeight: Int
    get() = height
