/*
 * Gives Dimension read-write width and height properties backed by its public AWT fields.
 */
package awt

import java.awt.Dimension

typealias Dimension = java.awt.Dimension

var Dimension.width: Int
    get() = width
    set(value) {
        width = value
    }

var Dimension.height: Int
    get() = height
    set(value) {
        height = value
    }
