/*
 * Lets code name java.awt.event.MouseEvent as MouseEvent through a type alias.
 */
package awt.event

typealias MouseEvent = java.awt.event.MouseEvent
