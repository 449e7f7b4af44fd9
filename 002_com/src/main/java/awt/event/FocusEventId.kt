/*
 * Holds focus gained and lost ids as plain Int properties, not compile-time constants, so
 * annotations cannot use them.
 */
package awt.event

object FocusEventId {
	val FOCUS_GAINED = 1004
	val FOCUS_LOST = 1005
}
