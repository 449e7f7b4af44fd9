/*
 * Lets code name java.awt.event.WindowEvent as WindowEvent through a type alias.
 */
package awt.event

typealias WindowEvent = java.awt.event.WindowEvent
