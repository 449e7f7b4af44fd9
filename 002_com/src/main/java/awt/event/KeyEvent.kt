/*
 * Lets code name java.awt.event.KeyEvent as KeyEvent through a type alias.
 */
package awt.event

typealias KeyEvent = java.awt.event.KeyEvent
