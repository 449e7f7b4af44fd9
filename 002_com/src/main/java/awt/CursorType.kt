package awt

/**
 * Each value is the matching java.awt.Cursor constant, so it can go straight to
 * getPredefinedCursor; CUSTOM_CURSOR is a type tag rather than a predefined cursor.
 */
actual object CursorType {
    actual val DEFAULT_CURSOR: Int = java.awt.Cursor.DEFAULT_CURSOR
    actual val CROSSHAIR_CURSOR: Int = java.awt.Cursor.CROSSHAIR_CURSOR
    actual val TEXT_CURSOR: Int = java.awt.Cursor.TEXT_CURSOR
    actual val WAIT_CURSOR: Int = java.awt.Cursor.WAIT_CURSOR
    actual val SW_RESIZE_CURSOR: Int = java.awt.Cursor.SW_RESIZE_CURSOR
    actual val SE_RESIZE_CURSOR: Int = java.awt.Cursor.SE_RESIZE_CURSOR
    actual val NW_RESIZE_CURSOR: Int = java.awt.Cursor.NW_RESIZE_CURSOR
    actual val NE_RESIZE_CURSOR: Int = java.awt.Cursor.NE_RESIZE_CURSOR
    actual val N_RESIZE_CURSOR: Int = java.awt.Cursor.N_RESIZE_CURSOR
    actual val S_RESIZE_CURSOR: Int = java.awt.Cursor.S_RESIZE_CURSOR
    actual val W_RESIZE_CURSOR: Int = java.awt.Cursor.W_RESIZE_CURSOR
    actual val E_RESIZE_CURSOR: Int = java.awt.Cursor.E_RESIZE_CURSOR
    actual val HAND_CURSOR: Int = java.awt.Cursor.HAND_CURSOR
    actual val MOVE_CURSOR: Int = java.awt.Cursor.MOVE_CURSOR
    actual val CUSTOM_CURSOR: Int = java.awt.Cursor.CUSTOM_CURSOR
}
