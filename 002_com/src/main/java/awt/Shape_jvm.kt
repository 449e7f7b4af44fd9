/*
 * Lets code name java.awt.Shape and java.awt.Polygon without the java prefix; both are plain
 * aliases.
 */
package awt

typealias Shape = java.awt.Shape
typealias Polygon = java.awt.Polygon
