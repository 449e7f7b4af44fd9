package awt

// Frame
actual typealias Frame = java.awt.Frame

/**
 * Values match java.awt.Frame extended-state bits for getExtendedState.
 */
actual val FRAME_NORMAL: Int = java.awt.Frame.NORMAL

actual val FRAME_ICONIFIED: Int = java.awt.Frame.ICONIFIED

actual val FRAME_MAXIMIZED_BOTH: Int = java.awt.Frame.MAXIMIZED_BOTH
