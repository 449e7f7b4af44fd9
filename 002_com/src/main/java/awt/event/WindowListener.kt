/*
 * Lets code name java.awt.event.WindowListener as WindowListener through a type alias.
 */
package awt.event

typealias WindowListener = java.awt.event.WindowListener
