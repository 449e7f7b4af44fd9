package awt

import java.awt.Color

// Color
actual typealias Color = java.awt.Color

/**
 * Shared platform constants; treat them as immutable.
 */
actual val COLOR_BLACK: Color = Color.BLACK

actual val COLOR_WHITE: Color = Color.WHITE

actual val COLOR_RED: Color = Color.RED

actual val FONT_PLAIN: Int = java.awt.Font.PLAIN

actual val FONT_BOLD: Int = java.awt.Font.BOLD

actual val FONT_ITALIC: Int = java.awt.Font.ITALIC
