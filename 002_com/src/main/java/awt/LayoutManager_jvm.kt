/*
 * Names AWT's LayoutManager2, the layout interface that takes constraints, as this package's
 * LayoutManager.
 */
package awt

typealias LayoutManager = java.awt.LayoutManager2
