/*
 * Re-exports three AWT colours and the plain, bold and italic font style flags as top-level
 * values.
 */
package awt

import java.awt.Color

// Color
typealias Color = java.awt.Color

val COLOR_BLACK: Color = Color.BLACK

val COLOR_WHITE: Color = Color.WHITE

val COLOR_RED: Color = Color.RED

val FONT_PLAIN: Int = java.awt.Font.PLAIN

val FONT_BOLD: Int = java.awt.Font.BOLD

val FONT_ITALIC: Int = java.awt.Font.ITALIC
