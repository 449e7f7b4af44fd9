/*
 * Holds seven window event ids, running in sequence from 200 to 206, as plain Int properties.
 */
package awt.event

object WindowEventId {
	val WINDOW_OPENED = 200
	val WINDOW_CLOSING = 201
	val WINDOW_CLOSED = 202
	val WINDOW_ICONIFIED = 203
	val WINDOW_DEICONIFIED = 204
	val WINDOW_ACTIVATED = 205
	val WINDOW_DEACTIVATED = 206
}
