/*
 * Lets code name java.awt.event.FocusEvent as FocusEvent through a type alias.
 */
package awt.event

typealias FocusEvent = java.awt.event.FocusEvent
