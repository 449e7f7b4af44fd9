package awt

import java.awt.Component

actual val Component.pxWidth: Int
    get() = width

actual val Component.pxHeight: Int
    get() = height

/**
 * When true, paint requests from the windowing system are skipped.
 */
actual var Component.ignoreRepaint: Boolean
    get() = ignoreRepaint
    set(value) {
        setIgnoreRepaint(value)
    }
