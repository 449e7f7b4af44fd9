/*
 * Lets code name java.awt.event.MouseWheelEvent as MouseWheelEvent through a type alias.
 */
package awt.event

typealias MouseWheelEvent = java.awt.event.MouseWheelEvent
