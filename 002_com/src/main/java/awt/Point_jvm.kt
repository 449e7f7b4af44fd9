/*
 * Gives Point px and py properties that read and write its x and y fields.
 */
package awt

import java.awt.Point

typealias Point = java.awt.Point

var Point.px: Int
    get() = x
    set(value) {
        x = value
    }

var Point.py: Int
    get() = y
    set(value) {
        y = value
    }
