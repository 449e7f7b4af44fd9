/*
 * Lets code name java.awt.event.MouseMotionListener as MouseMotionListener through a type alias.
 */
package awt.event

typealias MouseMotionListener = java.awt.event.MouseMotionListener
