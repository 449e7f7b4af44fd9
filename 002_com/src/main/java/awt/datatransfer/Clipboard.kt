/*
 * Lets code name java.awt.datatransfer.Clipboard as Clipboard through a type alias.
 */
package awt.datatransfer

typealias Clipboard = java.awt.datatransfer.Clipboard
