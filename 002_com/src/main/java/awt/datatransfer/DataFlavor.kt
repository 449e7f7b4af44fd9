/*
 * Aliases java.awt.datatransfer.DataFlavor and keeps its string flavor in a top-level value read
 * once at load.
 */
package awt.datatransfer

typealias DataFlavor = java.awt.datatransfer.DataFlavor

val STRING_FLAVOR: DataFlavor = DataFlavor.stringFlavor
