/*
 * Lets code name java.awt.Window as Window; it is only a type alias.
 */
package awt

typealias Window = java.awt.Window
