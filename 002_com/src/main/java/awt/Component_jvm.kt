/*
 * Adds pixel-size and repaint-ignore properties to any AWT component; the setter goes through
 * setIgnoreRepaint.
 */
package awt

import java.awt.Component

val Component.pxWidth: Int
    get() = width

val Component.pxHeight: Int
    get() = height

var Component.ignoreRepaint: Boolean
    get() = ignoreRepaint
    set(value) {
        setIgnoreRepaint(value)
    }
