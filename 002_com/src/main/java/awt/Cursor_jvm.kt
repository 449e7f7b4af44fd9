/*
 * Wraps AWT's cursor factory, which looks up a predefined cursor by a CursorType code or returns
 * the default cursor.
 */
package awt

import java.awt.Cursor

// Cursor
typealias Cursor = java.awt.Cursor

fun getPredefinedCursor(type: Int): Cursor = java.awt.Cursor.getPredefinedCursor(type)

fun getDefaultCursor(): Cursor = java.awt.Cursor.getDefaultCursor()

@get:JvmName("defaultCursorValue")
val defaultCursor: Cursor
    get() = java.awt.Cursor.getDefaultCursor()
