/*
 * Re-exports AWT's frame state constants for normal, iconified and maximized windows.
 */
package awt

// Frame
typealias Frame = java.awt.Frame

val FRAME_NORMAL: Int = java.awt.Frame.NORMAL

val FRAME_ICONIFIED: Int = java.awt.Frame.ICONIFIED

val FRAME_MAXIMIZED_BOTH: Int = java.awt.Frame.MAXIMIZED_BOTH
