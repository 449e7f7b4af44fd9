package awt

import java.awt.Dimension

actual typealias Dimension = java.awt.Dimension

/**
 * Writes go straight to the platform field, so shared Dimension instances change for all holders.
 */
actual var Dimension.width: Int
    get() = width
    set(value) {
        width = value
    }

actual var Dimension.height: Int
    get() = height
    set(value) {
        height = value
    }
