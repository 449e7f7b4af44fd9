/*
 * Groups the integer cursor type codes of java.awt.Cursor under one object, so callers can name a
 * cursor type without touching AWT directly. The codes are the values that getPredefinedCursor
 * accepts.
 */
package awt

object CursorType {
    val DEFAULT_CURSOR: Int = java.awt.Cursor.DEFAULT_CURSOR
    val CROSSHAIR_CURSOR: Int = java.awt.Cursor.CROSSHAIR_CURSOR
    val TEXT_CURSOR: Int = java.awt.Cursor.TEXT_CURSOR
    val WAIT_CURSOR: Int = java.awt.Cursor.WAIT_CURSOR
    val SW_RESIZE_CURSOR: Int = java.awt.Cursor.SW_RESIZE_CURSOR
    val SE_RESIZE_CURSOR: Int = java.awt.Cursor.SE_RESIZE_CURSOR
    val NW_RESIZE_CURSOR: Int = java.awt.Cursor.NW_RESIZE_CURSOR
    val NE_RESIZE_CURSOR: Int = java.awt.Cursor.NE_RESIZE_CURSOR
    val N_RESIZE_CURSOR: Int = java.awt.Cursor.N_RESIZE_CURSOR
    val S_RESIZE_CURSOR: Int = java.awt.Cursor.S_RESIZE_CURSOR
    val W_RESIZE_CURSOR: Int = java.awt.Cursor.W_RESIZE_CURSOR
    val E_RESIZE_CURSOR: Int = java.awt.Cursor.E_RESIZE_CURSOR
    val HAND_CURSOR: Int = java.awt.Cursor.HAND_CURSOR
    val MOVE_CURSOR: Int = java.awt.Cursor.MOVE_CURSOR
    /**
     * AWT's getPredefinedCursor rejects this code with an IllegalArgumentException, because it
     * lies outside the predefined range.
     */
    val CUSTOM_CURSOR: Int = java.awt.Cursor.CUSTOM_CURSOR
}
