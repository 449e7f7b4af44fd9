/*
 * Lets code name java.awt.datatransfer.ClipboardOwner as ClipboardOwner through a type alias.
 */
package awt.datatransfer

typealias ClipboardOwner = java.awt.datatransfer.ClipboardOwner
