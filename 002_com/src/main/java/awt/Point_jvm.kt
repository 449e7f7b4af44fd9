package awt

import java.awt.Point

actual typealias Point = java.awt.Point

/**
 * Writes change the shared Point in place.
 */
actual var Point.px: Int
    get() = x
    set(value) {
        x = value
    }

actual var Point.py: Int
    get() = y
    set(value) {
        y = value
    }
