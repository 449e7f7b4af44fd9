package awt

import java.awt.Cursor

// Cursor
actual typealias Cursor = java.awt.Cursor

/**
 * Throws IllegalArgumentException for a type outside the predefined range.
 */
actual fun getPredefinedCursor(type: Int): Cursor = java.awt.Cursor.getPredefinedCursor(type)

actual fun getDefaultCursor(): Cursor = java.awt.Cursor.getDefaultCursor()
