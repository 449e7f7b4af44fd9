/*
 * Lets code name java.awt.event.MouseListener as MouseListener through a type alias.
 */
package awt.event

typealias MouseListener = java.awt.event.MouseListener
