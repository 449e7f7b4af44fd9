/*
 * Lets code name java.awt.datatransfer.StringSelection as StringSelection through a type alias.
 */
package awt.datatransfer

typealias StringSelection = java.awt.datatransfer.StringSelection
