/*
 * Lets code name java.awt.datatransfer.Transferable as Transferable through a type alias.
 */
package awt.datatransfer

typealias Transferable = java.awt.datatransfer.Transferable
