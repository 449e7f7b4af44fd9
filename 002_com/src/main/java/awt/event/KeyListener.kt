/*
 * Lets code name java.awt.event.KeyListener as KeyListener through a type alias.
 */
package awt.event

typealias KeyListener = java.awt.event.KeyListener
