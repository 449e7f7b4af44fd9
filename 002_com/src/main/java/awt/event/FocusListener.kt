/*
 * Lets code name java.awt.event.FocusListener as FocusListener through a type alias.
 */
package awt.event

typealias FocusListener = java.awt.event.FocusListener
