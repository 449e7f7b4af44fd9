/*
 * Lets code in this package name java.awt.Robot as Robot, with no wrapper or extra behaviour.
 */
package awt

typealias Robot = java.awt.Robot
