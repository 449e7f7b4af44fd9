/*
 * Lets code name java.awt.event.MouseWheelListener as MouseWheelListener through a type alias.
 */
package awt.event

typealias MouseWheelListener = java.awt.event.MouseWheelListener
