/*
 * Read-only view of an AWT Insets; each edge getter reads the wrapped object on every access.
 */
package awt

class Insets(internal val delegate: java.awt.Insets) {
    val left: Int
        get() = delegate.left
    val right: Int
        get() = delegate.right
    val top: Int
        get() = delegate.top
    val bottom: Int
        get() = delegate.bottom
}
